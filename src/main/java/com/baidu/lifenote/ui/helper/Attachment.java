/*
 * Describes one attachment picked by Uri and prepares image files for it. The constructor resolves
 * the mime type, then the resource type from it, and, when the Uri matches that media kind, reads
 * title, duration and mime type from the content resolver. The setters then fill the
 * ResourceAttributes object that getAttributes returns. The static helpers resolve a Uri to a file
 * path, then either copy the file to imagePath or decode it with a 960 pixel limit and save it as
 * JPEG, returning the resulting size.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.ImageUtil.Options;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.util.StorageUtils;

/**
 * 表示附件对象
 */
public class Attachment {

    public static final String LOG_TAG = Attachment.class.getSimpleName();

    private Uri uri;
    private String title;
    private String mimeType;

    /**
     * Never null once the constructor ends, which matters because isResourceAvailable and
     * getMediaProjection switch on it.
     */
    private Resource.ResourceType type;
    /**
     * Receives every value passed to the setters below; getAttributes hands out this same
     * instance, so later setter calls show through it.
     */
    private ResourceAttributes attributes;
    /**
     * Not computed here; it stays null until setFileHash is called.
     */
    private String fileHash;
    private EmptyHelper[] slots;
    private Context context;

    /**
     * 根据给出的uri创建声、相附件
     *
     * @param mimeType 如果mime为空，则实现检测
     * @param type     如果type为空，则检测类型
     */
    public Attachment(Context context, Uri uri, String title, String mimeType, Resource.ResourceType type) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.mimeType = mimeType;
        this.context = context;
        attributes = new ResourceAttributes();
        slots = new EmptyHelper[4];

        // 如果mimetype为空，则根据uri检测mimetype
        if (StringUtils.isBlank(mimeType)) {
            // Must run before type detection, because detectResourceType reads the mimeType field
            // rather than the parameter.
            this.mimeType = NoteUtils.resolveMimeType(context, uri);
        }

        // A null or UNKNOWN type is replaced by detection from the mime type, so the switches
        // below never see null.
        if (type == null || type == Resource.ResourceType.UNKNOWN) {
            this.type = detectResourceType();
        }

        // 获取附件的标题和持续时间
        if (isResourceAvailable()) {
            // Only reached for VIDEO, AUDIO or IMAGE, so the projection is non-null here.
            String[] projection = getMediaProjection();
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null) {
                // An empty cursor leaves the caller's title and the mime type resolved above
                // unchanged.
                if (c.moveToFirst() && c.getCount() > 0) {
                    // The provider's title overrides the title argument; a blank one falls back to
                    // the display name.
                    this.title = c.getString(c.getColumnIndex("title"));
                    if (StringUtils.isBlank(this.title)) {
                        this.title = c.getString(c.getColumnIndex("_display_name"));
                    }
                    // This checks the resolved type, so a detected AUDIO or VIDEO type also
                    // reads the duration.
                    if (this.type == Resource.ResourceType.AUDIO || this.type == Resource.ResourceType.VIDEO) {
                        int duration = c.getInt(c.getColumnIndex("duration"));
                        // A zero or negative duration is not stored, leaving the attribute
                        // untouched.
                        if (duration > 0) {
                            setDuration(duration);
                        }
                    }

                    // The provider's mime type replaces whatever was passed in or resolved
                    // earlier, but the resource type chosen above is not re-detected from it.
                    this.mimeType = c.getString(c.getColumnIndex("mime_type"));
                }
                c.close();
            }
        }

        if (Config.enabled) {
            NoteLog.info(LOG_TAG, toString());
        }
    }

    /**
     * @return the uri
     */
    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Overrides the value resolved in the constructor; the resource type is not re-detected.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the fileHash
     */
    public String getFileHash() {
        return fileHash;
    }

    /**
     * @param fileHash the fileHash to set
     */
    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    @Override
    public String toString() {
        return "Attachment Type=" + type + " Title=" + title +
                " Attributes =" + attributes.toString() +
                " MimeType=" + mimeType + " HashCode=" + fileHash;
    }

    /**
     * 获取附件的属性
     */
    public ResourceAttributes getAttributes() {
        return attributes;
    }

    public void setRotation(int rotate) {
        attributes.setWidth(rotate);
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size) {
        attributes.setHeight(size);
    }

    /**
     * 设置媒体文件的持续时间
     */
    public void setDuration(int duration) {
        attributes.setDuration(duration);
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        attributes.setLatitude(latitude);
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        attributes.setLongitude(longitude);
    }

    /**
     * @param altitude the altitude to set
     */
    public void setAltitude(double altitude) {
        attributes.setAltitude(altitude);
    }

    public void setLocationName(String locationName) {
        attributes.setAddress(locationName);
    }

    public void setCity(String city) {
        attributes.setCity(city);
    }

    public void setCountry(String country) {
        attributes.setCountry(country);
    }

    public void setAddress(String address) {
        attributes.setAddress(address);
    }

    public void setRadius(double radius) {
        attributes.setRadius(radius);
    }

    public void setProvince(String province) {
        attributes.setProvince(province);
    }

    public void setDistrict(String district) {
        attributes.setDistrict(district);
    }

    public void setStreet(String street) {
        attributes.setStreet(street);
    }

    public void setDescription(String description) {
        attributes.setDescription(description);
    }

    public void setAuthor(String author) {
        attributes.setProvince(author);
    }

    public void setSourceUrl(String sourceUrl) {
        attributes.setExtendedParams(sourceUrl);
    }

    /**
     * Writes the image behind uri to imagePath, rotated by degrees, and returns its final size, or
     * null when context is null or the size cannot be read. A large or rotated image is decoded
     * and saved as JPEG at quality 100; a small unrotated one is copied as is.
     */
    public static ImageSize saveRotatedImage(Context context, Uri uri, String imagePath,
                                             int degrees) {
        if (context == null) {
            return null;
        }

        ImageSize imageSize = ImageUtil.getImageSize(context, uri);
        if (imageSize == null) {
            return null;
        }

        Bitmap bmp = null;
        try {
            String filePath = uri.getPath();
            // A path starting with /notes is mapped through path segments 1 and 3; any other path
            // is replaced by the provider's _data column when present, and otherwise the Uri's own
            // path is used.
            if (!StringUtils.isBlank(filePath)) {
                // Segments 1 and 3 must exist, so such a Uri needs at least four path segments.
                if (filePath.startsWith("/notes")) {
                    filePath = StorageUtils.getDataFilePath(uri.getPathSegments().get(1),
                            uri.getPathSegments().get(3));
                } else {
                    String[] projection = new String[]{"_data"};
                    Cursor cursor = context.getContentResolver().query(uri, projection,
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex("_data");
                            if (columnIndex >= 0) {
                                filePath = cursor.getString(columnIndex);
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // Normalises to 0..359 only for the decision below: -90 gives (-90 + 360) % 360 = 270,
            // 450 gives 90 and 360 gives 0, so a full turn counts as no rotation; the decoder
            // still receives the raw degrees.
            int degree = (degrees % 360 + 360) % 360;
            // Either side over 960 pixels or any real rotation forces a decode; for example
            // 800x600 at 0 degrees is copied, while 800x600 at 90 degrees is decoded.
            if (imageSize.width > 960 || imageSize.height > 960 ||
                    degree != 0) {
                bmp = ImageUtil.decodeSampledFile(filePath, 960, 960, degrees);
                // If decoding returns null, nothing is written and the size read from the source
                // is returned.
                if (bmp != null) {
                    // The returned size is the decoded bitmap's, which can differ from the source
                    // after sampling or a quarter turn.
                    imageSize.width = bmp.getWidth();
                    imageSize.height = bmp.getHeight();

                    ImageUtil.saveBitmap(bmp, Bitmap.CompressFormat.JPEG, 100, imagePath);

                    // Recycled right after saving, since the bitmap is not returned.
                    bmp.recycle();
                }
            } else {
                StorageUtils.copyPath(filePath, imagePath);
            }
        } catch (OutOfMemoryError error) {
            // Out of memory is swallowed: the bitmap is recycled if still live, a collection is
            // requested, and the size read before decoding is returned even though imagePath may
            // not have been written.
            error.printStackTrace();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            System.gc();
        }

        return imageSize;
    }

    /**
     * Like saveRotatedImage without rotation, but it also re-encodes images of small dimensions
     * whose file is 204800 bytes or more. Returns null when context is null or the size cannot be
     * read.
     */
    public static ImageSize saveCompressedImage(Context context, Uri uri, String imagePath) {
        if (context == null) {
            return null;
        }

        ImageSize imageSize = ImageUtil.getImageSize(context, uri);
        if (imageSize == null) {
            return null;
        }

        // Oversized images go straight to decodeScaledBitmap without resolving a file path; if
        // that decode fails, nothing is written and the source size is returned.
        if (imageSize.width > 960 ||
                imageSize.height > 960) {
            Bitmap bmp = decodeScaledBitmap(context, uri, imageSize);
            if (bmp != null) {
                ImageUtil.saveBitmap(bmp, Bitmap.CompressFormat.JPEG,
                        100, imagePath);

                imageSize.width = bmp.getWidth();
                imageSize.height = bmp.getHeight();
            }
        } else {
            String filePath = uri.getPath();
            if (!StringUtils.isBlank(filePath)) {
                if (filePath.startsWith("/notes")) {
                    filePath = StorageUtils.getDataFilePath(uri.getPathSegments().get(1),
                            uri.getPathSegments().get(3));
                } else {
                    String[] projection = new String[]{"_data"};
                    Cursor cursor = context.getContentResolver().query(uri, projection,
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex("_data");
                            if (columnIndex >= 0) {
                                filePath = cursor.getString(columnIndex);
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // Example: an 800x600 file of 150000 bytes is copied unchanged, while the same image
            // at 300000 bytes is decoded and saved as JPEG at quality 100.
            if (StorageUtils.getPathSize(filePath) < 204800L) {
                StorageUtils.copyPath(filePath, imagePath);
            } else {
                Bitmap bmp = decodeScaledBitmap(context, uri, imageSize);
                if (bmp != null) {
                    ImageUtil.saveBitmap(bmp, Bitmap.CompressFormat.JPEG,
                            100, imagePath);

                    imageSize.width = bmp.getWidth();
                    imageSize.height = bmp.getHeight();
                } else {
                    // A failed decode in this branch reports a 0x0 size instead of the source
                    // size.
                    imageSize = new ImageSize(0, 0);
                }
            }
        }

        return imageSize;
    }

    /**
     * Constrains one side to 960 with aspect-fit scaling: 1200x1600 is portrait, so reqHeight is
     * 960, while a square or landscape image sets reqWidth instead. The other requirement keeps
     * its Options default, and the result may be null, which both save methods check.
     */
    public static Bitmap decodeScaledBitmap(Context context, Uri uri, ImageSize imageSize) {
        Bitmap bmp = null;
        Options options = new Options();
        if (imageSize.width < imageSize.height) {
            options.reqHeight = 960;
        } else {
            options.reqWidth = 960;
        }
        options.scaleType = Options.ScaleType.SCALE_ASPECT_FIT;
        bmp = ImageUtil.loadUriBitmap(context, uri, options);

        return bmp;
    }

    /**
     * 指示Uri对应的资源是否可用
     */
    private boolean isResourceAvailable() {
        // Only the three media types can be available, and only when the Uri is of that same kind;
        // FILE and any other type give false, which skips the media query in the constructor.
        boolean available = false;
        switch (type) {
            case VIDEO:
                available = NoteUtils.isVideoUri(uri);
                break;
            case AUDIO:
                available = NoteUtils.isAudioUri(uri);
                break;
            case IMAGE:
                available = NoteUtils.isImageUri(uri);
                break;
            default:
                break;
        }

        return available;
    }

    /**
     * 将多媒体附件识别为声、视、图片类型，默认为文件类型
     */
    private Resource.ResourceType detectResourceType() {
        // Checked image, then audio, then video; a blank or unrecognised mime type leaves FILE.
        Resource.ResourceType resType = Resource.ResourceType.FILE;

        if (!StringUtils.isBlank(mimeType)) {
            if (NoteUtils.isImageMime(mimeType)) {
                resType = Resource.ResourceType.IMAGE;
            } else if (NoteUtils.isAudioMime(mimeType)) {
                resType = Resource.ResourceType.AUDIO;
            } else if (NoteUtils.isVideoMime(mimeType)) {
                resType = Resource.ResourceType.VIDEO;
            }
        }

        return resType;
    }

    /**
     * Returns null for non-media types; the constructor calls it only after isResourceAvailable
     * succeeds.
     */
    private String[] getMediaProjection() {
        String[] projection = null;
        switch (type) {
            case VIDEO:
                projection = MediaProjections.VIDEO_PROJECTION;
                break;
            case AUDIO:
                projection = MediaProjections.AUDIO_PROJECTION;
                break;
            case IMAGE:
                projection = MediaProjections.IMAGE_PROJECTION;
                break;
            default:
                break;

        }
        return projection;
    }
}

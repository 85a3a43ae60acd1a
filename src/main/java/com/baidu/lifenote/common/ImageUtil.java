/*
 * Decodes, resizes, crops, rotates, tints, pixelates and saves Android bitmaps taken from content
 * URIs, file paths, app assets and views. Most loaders work in two passes: a bounds-only decode
 * reads the source size, then calcTargetSize, calcInSampleSize or calcSampleSize turn that size
 * and the requested size into a target size and a sample factor, and a second decode on a freshly
 * opened stream produces pixels that are then scaled, cropped or rotated. The nested Options
 * object carries request and decode settings in. The loaders write the source size back into it,
 * and center crop also writes back a clamped request size. Decode exceptions and OutOfMemoryError
 * are caught and mostly turn into a null result, and a static map shared by all callers caches
 * asset directory listings.
 */
package com.baidu.lifenote.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.baidu.lifenote.provider.ContentGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImageUtil {

    public static final String TAG = ImageUtil.class.getSimpleName();

    // 1024 * 1024 * 12
    private static final int MAX_PIXEL_SIZE = 12582912;

    /**
     * Bounds used by compressUriToFile. A source no larger than 960 in either direction and
     * needing no rotation is copied as is, and anything else is resampled toward these limits.
     */
    private static final int IMG_MAX_WIDTH = 960;

    private static final int IMG_MAX_HEIGHT = 960;

    /**
     * Raw map from a namespace string to the List of file names under that namespace's asset
     * directory. It is read and filled only inside synchronized(assetListCache) in
     * loadRandomAsset, and entries are only ever added.
     */
    private static final Map assetListCache = new HashMap(4);

    /**
     * 判断是否超大图
     *
     * @param widthPixel
     *            图像像素宽度
     * @param heightPixel
     *            图像像素高度
     */
    public static boolean isOversized(int widthPixel, int heightPixel) {
        // Strictly greater than the limit, so 4096x3072 (exactly 12,582,912 pixels) is not
        // oversized, while 4096x3073 is.
        return widthPixel * heightPixel > MAX_PIXEL_SIZE;
    }

    /**
     * 判断是否为有效的图片 简单的判断图片宽高即可
     */
    public static boolean isValidImage(Context context, Uri uri) {
        // A null context or URI counts as invalid and nothing is opened.
        if (context == null || uri == null) {
            return false;
        }

        // getImageSize returns null when the stream cannot be opened, and -1 dimensions when the
        // bytes are not a decodable image, so the null check and both > 0 checks are all needed.
        ImageSize size = getImageSize(context, uri);
        return size != null && size.width > 0 && size.height > 0;
    }

    /**
     * 获取图像原始尺寸
     */
    public static ImageSize getImageSize(Context context, Uri uri) {
        InputStream input = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decode: BitmapFactory fills outWidth and outHeight without allocating
            // pixels.
            opt.inJustDecodeBounds = true;
            input = ContentGateway.getInstance(context).openInputStream(uri);
            BitmapFactory.decodeStream(input, null, opt);
            // If the stream opened but could not be decoded, outWidth and outHeight are -1, so
            // callers must check the values as well as the null.
            return new ImageSize(opt.outWidth, opt.outHeight);
        } catch (Exception e) {
            // Any exception, including failure to open the URI, gives null instead of a size.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取Bitmap的字节数
     */
    public static int getBitmapByteSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // Row stride times row count. For example, a 100x50 ARGB_8888 bitmap has 400 bytes per
        // row, so 400 * 50 = 20,000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Full-resolution decode with no sampling. It returns null when the file is missing,
     * unreadable or undecodable, and also when memory runs out during decoding.
     */
    public static Bitmap decodeFile(String filePath) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = new FileInputStream(new File(filePath));
            bitmap = BitmapFactory.decodeStream(input, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            // 内存不足时返回已解析的结果
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 拉伸/压缩图像
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The X and Y factors are independent, so the aspect ratio is not kept. For example,
        // 200x100 to 100x100 gives scales of 0.5 and 1.0. The source bitmap is left for the caller
        // to recycle.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBmp;
    }

    /**
     * 将图片保存到目标路径，需要缩放或旋转时以JPEG的形式保存
     */
    public static ImageSize compressUriToFile(Context context, Uri srcUri, String destPath, int angle) {
        // Returns the size of what was written to destPath, or null when the context or the source
        // size is unavailable.
        if (context == null) {
            return null;
        }

        // Reading the size first validates the source before destPath is touched.
        ImageSize imageSize = getImageSize(context, srcUri);
        if (imageSize == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {

            // A content URI's path is usually not a readable file path, so the branches below try
            // to resolve a real path when this one does not exist.
            String srcPath = srcUri.getPath();
            if (!FileUtil.fileExists(srcPath)) {
                // For a path such as /notes/a/b/c, the segments are [notes, a, b, c], so "a" and
                // "c" are passed to FileUtil.getDataFilePath.
                if (srcPath.startsWith("/notes")) {
                    // 从笔记数据目录中获取
                    srcPath = FileUtil.getDataFilePath(srcUri.getPathSegments().get(1), srcUri.getPathSegments().get(3));
                } else {
                    // Otherwise the media "_data" column of the first row is used. If the cursor
                    // is null, empty, or lacks the column, srcPath keeps the URI path.
                    String[] filePathColumn = {"_data"};
                    Cursor cursor = context.getContentResolver().query(srcUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (columnIndex >= 0) {
                                srcPath = cursor.getString(columnIndex);
                            }
                        }
                        // Closed whenever the query returned a cursor, whether or not a row was
                        // read.
                        cursor.close();
                    }
                }
            }
            // The angle is normalised into 0..359 so negative and multiple turns compare
            // correctly. For example, -90 becomes 270 and 720 becomes 0, so only an effective zero
            // rotation allows a plain copy.
            if (imageSize.width <= IMG_MAX_WIDTH && imageSize.height <= IMG_MAX_HEIGHT && (((angle % 360) + 360) % 360) == 0) {
                FileUtil.copyPath(srcPath, destPath);
            } else {
                // Example: a 2000x1500 source at angle 90 is measured as 1500x2000. The sample
                // sizes are 2 and 4, so the max is 4; the decode gives 500x375, and rotation gives
                // 375x500.
                bitmap = decodeSampledFile(srcPath, IMG_MAX_WIDTH, IMG_MAX_HEIGHT, angle);
                if (bitmap != null) {
                    // The returned size is overwritten with the decoded, rotated dimensions. If
                    // the decode yields null, nothing is written and the source size is returned.
                    imageSize.width = bitmap.getWidth();
                    imageSize.height = bitmap.getHeight();

                    // Always written as JPEG at quality 100, whatever the source format, and the
                    // bitmap is recycled right after because only the file is kept.
                    saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, destPath);
                    bitmap.recycle();
                }
            }
        } catch (OutOfMemoryError oom) {
            // On OutOfMemoryError any partial bitmap is recycled and a collection is requested.
            // The method still returns imageSize.
            oom.printStackTrace();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
        }
        return imageSize;
    }

    /**
     * 从Uri解析一张图像
     */
    public static Bitmap decodeUri(Context context, Uri uri) {
        // Full-resolution decode through ContentGateway. Any exception or OutOfMemoryError leaves
        // bmp null, and the stream is closed in every case.
        Bitmap bmp = null;
        InputStream input = null;
        try {
            input = ContentGateway.getInstance(context).openInputStream(uri);
            bmp = BitmapFactory.decodeStream(input, null, null);
        } catch (Exception e) {
            // 输入流在 finally 中关闭
        } catch (OutOfMemoryError oom) {
            // 输入流在 finally 中关闭
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * 随机加载一张assets图片<br>
     * 随机图位于 assets 的 random 目录下按名空间划分的子目录中
     *
     * @param namespace
     *            随机图名空间
     * @param param
     *            用于选取图片的序号
     */
    public static Bitmap loadRandomAsset(Context context, String namespace, int param, ImageUtil.Options options) {
        Bitmap bitmap = null;
        // A blank namespace skips everything and returns null.
        if (!StringUtils.isBlank(namespace)) {
            // The asset directory is a fixed prefix, then "random", then the namespace, joined
            // with File.separator.
            StringBuilder localProtPath = new StringBuilder().append("note.baidu.com").append(File.separator)
                    .append("random").append(File.separator).append(namespace);
            List rndList;

            try {
                // Lookup and listing happen under one lock so concurrent callers do not list the
                // same directory twice. An empty listing is stored but fails the size check, so an
                // empty directory is listed again on every call.
                synchronized (assetListCache) {
                    rndList = (List) assetListCache.get(namespace);
                    if (rndList == null || rndList.size() <= 0) {
                        String[] files = context.getAssets().list(localProtPath.toString());
                        if (files != null) {
                            rndList = Arrays.asList(files);
                            if (rndList != null) {
                                assetListCache.put(namespace, rndList);
                            }
                        }
                    }
                }
                if (rndList != null && rndList.size() > 0) {
                    // A non-negative param picks a file cyclically. For example, param 7 with 3
                    // files gives index 1.
                    int index = param % rndList.size();
                    localProtPath.append(File.separator).append((String) rndList.get(index));
                    // The chosen asset is decoded and resized with the caller's options, which may
                    // be null.
                    bitmap = loadAssetBitmap(context, localProtPath.toString(), options);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 解析Asset图像资源文件
     *
     * @param context
     *            上下文对象
     * @param assetPath
     *            资源文件路径
     * @param options
     *            额外的加载项
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath, ImageUtil.Options options) {
        Bitmap bitmap = null;
        Bitmap bitmapTmp = null;
        InputStream input = null;
        try {
            input = context.getAssets().open(assetPath);
            // An asset whose stream reports no available bytes yields null without decoding.
            if (input != null && input.available() > 0) {
                if (options == null) {
                    // Defaults mean no requested size, so newSize is null and the asset decodes at
                    // full size with sample size 1.
                    options = new ImageUtil.Options();
                }

                // 先只解析图片尺寸
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(input, null, opt);
                ImageSize size = new ImageSize(opt.outWidth, opt.outHeight);
                // The source size is written into the caller's Options so calcTargetSize can read
                // it, and the caller sees these values afterwards.
                options.srcWidth = size.width;
                options.srcHeight = size.height;

                // 计算目标参数
                ImageSize newSize = calcTargetSize(options);
                // Replaces the bounds-only options with the decode flags copied from Options.
                // inSampleSize is set on the next line.
                opt = toDecodeOptions(options);

                // 有按比例取样（加速缩放）
                opt.inSampleSize = calcInSampleSize(size, newSize);
                // 解析图片内容
                input.close();
                // The bounds pass consumed the stream, so the asset is opened again for the real
                // decode.
                input = context.getAssets().open(assetPath);
                bitmapTmp = BitmapFactory.decodeStream(input, null, opt);
                if (bitmapTmp != null && newSize != null) {
                    // Brings the sampled bitmap to the exact target. For center crop this is the
                    // full scaled size, not yet the crop.
                    bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, newSize.width, newSize.height, true);
                    if (newSize.left > 0 || newSize.top > 0) {
                        // Crops reqWidth x reqHeight at the offset. Both were clamped by
                        // calcTargetSize so the rectangle fits inside the scaled bitmap.
                        bitmap = Bitmap.createBitmap(bitmapTmp, newSize.left, newSize.top, options.reqWidth, options.reqHeight);
                    } else {
                        bitmap = bitmapTmp;
                    }
                } else {
                    bitmap = bitmapTmp;
                }
            }
        } catch (Exception e) {
            // 解析失败时返回 null
        } catch (OutOfMemoryError oom) {
            // On OutOfMemoryError the intermediate bitmap is recycled, the result is null, and a
            // collection is requested.
            if (bitmapTmp != null && !bitmapTmp.isRecycled()) {
                bitmapTmp.recycle();
            }
            bitmap = null;
            System.gc();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 加载和处理Uri来的Bitmap资源
     */
    public static Bitmap loadUriBitmap(Context context, Uri rawUri, ImageUtil.Options options) {
        Bitmap bitmap = null;
        InputStream input = null;
        // A null context or URI returns null without opening anything.
        if (context != null && rawUri != null) {
            try {
                if (options == null) {
                    options = new ImageUtil.Options();
                }
                // 第一遍只获取图片尺寸，为计算目标尺寸做准备
                ImageSize size = getImageSize(context, rawUri);
                // The first pass runs through getImageSize, so a URI that cannot be opened ends
                // here with a null result.
                if (size != null) {
                    options.srcWidth = size.width;
                    options.srcHeight = size.height;

                    // 计算目标参数
                    ImageSize newSize = calcTargetSize(options);
                    BitmapFactory.Options opt = toDecodeOptions(options);
                    // 有按比例取样（加速缩放）
                    opt.inSampleSize = calcInSampleSize(size, newSize);
                    // A fresh stream is opened for the pixel decode because getImageSize closed
                    // its own.
                    input = ContentGateway.getInstance(context).openInputStream(rawUri);
                    Bitmap bitmapTmp = BitmapFactory.decodeStream(input, null, opt);
                    if (bitmapTmp != null && newSize != null) {
                        // 按照目标尺寸缩放图像
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapTmp, newSize.width, newSize.height, true);
                        // createScaledBitmap returns the same instance when no scaling is needed,
                        // so recycling is done only when a new bitmap was produced, or the result
                        // would be destroyed.
                        if (scaledBitmap != bitmapTmp) {
                            bitmapTmp.recycle();
                        }
                        bitmapTmp = scaledBitmap;
                        // newSize.left 与 newSize.top 为裁剪所得 Rect 的偏移量
                        if (newSize.left > 0 || newSize.top > 0) {
                            // 按照目标尺寸裁剪图像
                            Bitmap clipped = Bitmap.createBitmap(bitmapTmp,
                                    newSize.left, newSize.top,
                                    options.reqWidth,
                                    options.reqHeight);
                            // Same guard for the crop: Bitmap.createBitmap can hand back its input
                            // when the rectangle covers it entirely.
                            if (clipped != bitmapTmp) {
                                bitmapTmp.recycle();
                            }
                            bitmapTmp = clipped;
                        }
                    }
                    // When no target size was requested, the decoded bitmap is returned unscaled.
                    bitmap = bitmapTmp;
                }
            } catch (Exception e) {
                // 输入流在 finally 中关闭
            } catch (OutOfMemoryError oom) {
                // 输入流在 finally 中关闭
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * 将位图另存为指定文件
     */
    public static File saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String saveFilePath) {
        File saveFile = null;
        // A null bitmap returns null and leaves any existing file untouched.
        if (bitmap != null) {
            saveFile = new File(saveFilePath);
            // An existing file is deleted before writing, so a failed write leaves no old content
            // behind.
            if (saveFile.exists()) {
                saveFile.delete();
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(saveFile);
                // quality runs from 0 to 100 and is ignored by the PNG format. Any exception or
                // OutOfMemoryError makes the method return null.
                bitmap.compress(format, quality, output);
            } catch (Exception e) {
                saveFile = null;
            } catch (OutOfMemoryError oom) {
                saveFile = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return saveFile;
    }

    /**
     * 将扩展参数转换为Android解码参数
     */
    @SuppressLint("NewApi")
    private static BitmapFactory.Options toDecodeOptions(ImageUtil.Options options) {
        // Copies the decode flags from Options one to one. inJustDecodeBounds stays false, and
        // callers set inSampleSize afterwards.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = options.dither;
        opt.inPurgeable = options.purgeable;
        opt.inTempStorage = options.tempStorage;
        opt.inPreferredConfig = options.preferredConfig;
        opt.inInputShareable = options.inputShareable;

        // inMutable exists only from API 11, so the assignment is skipped on older platforms.
        if (AppInfoUtil.isHoneycombOrLater()) {
            opt.inMutable = options.mutable;
        }
        return opt;
    }

    /**
     * 根据参数计算按比例采样的大小
     */
    private static int calcInSampleSize(ImageSize srcSize, ImageSize newSize) {
        // Defaults to 1 (no sampling) when either size is missing.
        int inSampleSize = 1;
        if (srcSize != null && newSize != null) {
            // Integer ratios per axis, taking the smaller one. For example, source 1000x800 with
            // target 200x300 gives 5 and 2, so the ratio is 2.
            int ratio = Math.min(srcSize.width / newSize.width, srcSize.height / newSize.height);
            if (ratio > 1) {
                if (ratio > 8) {
                    // Above 8, the factor is ((ratio + 7) / 8) * 2. For example, a ratio of 20
                    // gives 27 / 8 = 3, then 6.
                    inSampleSize = ((ratio + 7) / 8) * 2;
                } else {
                    while (inSampleSize < ratio) {
                        // Doubles up to the first power of two not below the ratio. For example, a
                        // ratio of 3 becomes 4 and a ratio of 5 becomes 8.
                        inSampleSize <<= 1;
                    }
                }
            }
        }
        return inSampleSize;
    }

    /**
     * 根据资源尺寸和参数计算目标尺寸
     * <p/>
     * 根据不同缩放模式计算出的返回参数含义: SCALE_CENTER_CROP 返回的left和top为裁剪所得 Rect 的偏移量，width和height为缩放后的宽高
     * OTHER 返回大小为缩放后的宽高
     *
     * @param options
     * @return targetSize
     */
    public static ImageSize calcTargetSize(ImageUtil.Options options) {
        // Returns null when neither requested dimension is positive, which the loaders treat as
        // "decode at natural size".
        ImageSize targetSize = null;
        // 如果设置了目标尺寸
        if (options.reqWidth > 0 || options.reqHeight > 0) {
            // Width-to-height ratio of the source. For example, 400x200 gives 2.0.
            float srcScale = (float) options.srcWidth / options.srcHeight;

            // 仅设置高度尺寸，按比例计算宽度
            if (options.reqWidth <= 0) {
                // Only a height was requested. With a source ratio of 2.0 and reqHeight 100, the
                // target is 200x100.
                targetSize = new ImageSize((int) (options.reqHeight * srcScale), options.reqHeight);
            }
            // 仅设置宽度尺寸，按比例计算高度
            else if (options.reqHeight <= 0) {
                // Only a width was requested. With a source ratio of 2.0 and reqWidth 100, the
                // target is 100x50.
                targetSize = new ImageSize(options.reqWidth, (int) (options.reqWidth / srcScale));
            }
            // 设置了目标宽度和高度
            else {
                // 源尺寸有效时按缩放模式计算
                if (options.srcWidth > 0 && options.srcHeight > 0) {
                    switch (options.scaleType) {
                        // 调整图片的尺寸自适应imageView的裁剪
                        case SCALE_CENTER_CROP: {
                            float rate, dx = 0, dy = 0;
                            // 目的图片较窄
                            if (options.srcWidth * options.reqHeight > options.reqWidth * options.srcHeight) {
                                rate = (float) options.reqHeight / (float) options.srcHeight;
                                // Half the overflow, so the crop is centred. For example, source
                                // 400x200 with request 100x100 gives rate 0.5 and dx = round((200
                                // - 100) * 0.5) = 50.
                                dx = Math.round((options.srcWidth * rate - options.reqWidth) * 0.5f);
                            } else {
                                rate = (float) options.reqWidth / (float) options.srcWidth;
                                dy = Math.round((options.srcHeight * rate - options.reqHeight) * 0.5f);
                            }
                            int scaledWidth = (int) (options.srcWidth * rate);
                            int scaledHeight = (int) (options.srcHeight * rate);
                            // 裁剪框偏移量
                            int scaledClipX = (dx > 0 ? (dx > scaledWidth ? scaledWidth : (int) dx) : 0);
                            int scaledClipY = (dy > 0 ? (dy > scaledHeight ? scaledHeight : (int) dy) : 0);

                            // 调整目标尺寸的大小
                            options.reqWidth = (options.reqWidth > scaledWidth - scaledClipX ? scaledWidth
                                    - scaledClipX : options.reqWidth);
                            // The request is shrunk so offset plus request never exceeds the
                            // scaled size. This writes into the caller's Options, so reusing the
                            // object carries the clamped values into later calls.
                            options.reqHeight = (options.reqHeight > scaledHeight - scaledClipY ? scaledHeight
                                    - scaledClipY : options.reqHeight);

                            // For the 400x200 to 100x100 example, this is offset (50, 0) with
                            // scaled size 200x100. The loaders then scale to 200x100 and cut
                            // 100x100 starting at x = 50.
                            targetSize = new ImageSize(scaledClipX, scaledClipY, scaledWidth, scaledHeight);
                            break;
                        }
                        // 图像被按比例撑满指定尺寸
                        case SCALE_ASPECT_FILL: {
                            // Fill matches the dimension that makes the image at least as large as
                            // the request. For example, source ratio 2.0 with request 300x100
                            // (ratio 3.0) gives 300x150, and no crop offset is set here.
                            if ((float) options.reqWidth / options.reqHeight > srcScale) {
                                targetSize = new ImageSize(options.reqWidth, (int) (options.reqWidth / srcScale));
                            } else {
                                targetSize = new ImageSize((int) (options.reqHeight * srcScale), options.reqHeight);
                            }
                            break;
                        }
                        case SCALE_ASPECT_FIT: {
                            // Fit matches the dimension that keeps the image inside the request.
                            // For example, source ratio 2.0 with request 300x100 gives 200x100.
                            if ((float) options.reqWidth / options.reqHeight > srcScale) {
                                targetSize = new ImageSize((int) (options.reqHeight * srcScale), options.reqHeight);
                            } else {
                                targetSize = new ImageSize(options.reqWidth, (int) (options.reqWidth / srcScale));
                            }
                            break;
                        }
                        // 图像按目标尺寸拉伸或压缩
                        case SCALE_TO_FILL:
                        default: {
                            // Stretches to exactly the requested size, ignoring the source aspect.
                            targetSize = new ImageSize(options.reqWidth, options.reqHeight);
                            break;
                        }
                    }
                } else {
                    // With an unknown source size no mode can be applied, so the request is used
                    // as is.
                    targetSize = new ImageSize(options.reqWidth, options.reqHeight);
                }
            }
        }
        return targetSize;
    }

    /**
     * 获取图像依文件元信息所需旋转角度
     */
    public static int getExifRotation(String imagePath) {
        // Returns 0 for an empty path, on IOException, and for every orientation other than the
        // three plain rotations, including mirrored ones.
        int rotation = 0;
        if (!TextUtils.isEmpty(imagePath)) {
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                // 读取图片中相机方向信息
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        rotation = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        rotation = 180;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        rotation = 270;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotation;
    }

    /**
     * 根据源尺寸和目标尺寸计算取样值
     *
     * @param src
     *            源尺寸
     * @param dest
     *            目标尺寸
     */
    public static int calcSampleSize(int src, int dest) {
        int ratio = 1;
        // Returns 1 when either size is not positive. For example, a failed bounds decode reports
        // -1, so the image is decoded unsampled.
        if (dest > 0 && src > 0) {
            // 根据平均尺寸按比率进行采样，做最大比率限制128
            ratio = ((src % dest) == 0) ? (src / dest) : (src / dest + 1);
            // Example: src 1000 and dest 300 give 3 + 1 = 4 after the remainder round-up. The
            // ratio is capped at 128.
            ratio = ratio <= 128 ? ratio : 128;
            int inSampleSize = 1;
            if (ratio <= 8) {
                while (inSampleSize < ratio) {
                    // Up to 8, the factor is the next power of two not below the ratio. For
                    // example, 3 becomes 4 and 5 becomes 8.
                    inSampleSize <<= 1;
                }
            } else {
                // From 9 up, the factor is ((ratio + 7) / 8) * 2. For example, 9 gives 4, 30 gives
                // 8 and the cap of 128 gives 32.
                inSampleSize = ((ratio + 7) / 8) * 2;
            }
            ratio = inSampleSize;
        }
        return ratio;
    }

    /**
     * 旋转图像
     */
    public static Bitmap rotateBitmap(Bitmap originalImage, int rotation, boolean autoRecycle) {
        // A null or already recycled input returns null.
        if (originalImage != null && !originalImage.isRecycled()) {
            Bitmap tempBitmap = originalImage;
            // Zero rotation returns the input itself, so callers must not recycle the input and
            // then use the result.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                tempBitmap = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(),
                        originalImage.getHeight(), matrix, true);
                // The original is recycled only on request and only when a new bitmap was created,
                // so the returned bitmap is never one that was recycled.
                if (autoRecycle && tempBitmap != originalImage) {
                    originalImage.recycle();
                }
            }
            originalImage = tempBitmap;
        } else {
            originalImage = null;
        }
        return originalImage;
    }

    /**
     * 从本地解析出等比率的位图
     *
     * @param angle
     *            图像本身应有的角度，自动使用矩阵平衡过来了
     */
    public static Bitmap decodeSampledFile(String imagePath, int reqWidth, int reqHeight, int angle) {
        Bitmap bitmap = null;
        // A null or missing path returns null.
        if (imagePath != null && new File(imagePath).exists()) {
            // 先只解析图片尺寸
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Bounds-only pass over the file to get the stored dimensions.
            BitmapFactory.decodeFile(imagePath, opt);

            int imageWidth = opt.outWidth;
            int imageHeight = opt.outHeight;

            // 如果图像被旋转过，需要将宽高纠正过来
            int newAngle = (((angle % 360) + 360) % 360);
            // The request describes the image after rotation, so for 90 or 270 degrees the stored
            // width is compared with reqHeight and the stored height with reqWidth.
            if (newAngle == 90 || newAngle == 270) {
                imageWidth = opt.outHeight;
                imageHeight = opt.outWidth;
            }

            int widthRatio = 1;
            if (reqWidth > 0) {
                widthRatio = calcSampleSize(imageWidth, reqWidth);
            }

            int heightRatio = 1;
            if (reqHeight > 0) {
                heightRatio = calcSampleSize(imageHeight, reqHeight);
            }

            // 计算采样比，按照大的采样（看起来边缘完整）
            opt.inSampleSize = Math.max(widthRatio, heightRatio);
            opt.inJustDecodeBounds = false;
            opt.inPurgeable = true;
            opt.inInputShareable = true;

            Bitmap rawBitmap = BitmapFactory.decodeFile(imagePath, opt);
            // Rotation runs on the sampled bitmap, and the unrotated intermediate is recycled when
            // a new one is created.
            bitmap = rotateBitmap(rawBitmap, angle, true);
        }
        return bitmap;
    }

    /**
     * 从Uri解析出等比率的位图
     *
     * @param angle
     *            图像本身应有的角度，自动使用矩阵平衡过来了
     */
    public static Bitmap decodeSampledUri(Context context, Uri imageUri, int reqWidth, int reqHeight, int angle) {
        Bitmap bitmap = null;
        // A null URI returns null.
        if (imageUri != null) {
            // 先只解析图片尺寸
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            InputStream inStream = null;
            try {
                inStream = ContentGateway.getInstance(context).openInputStream(imageUri);
                BitmapFactory.decodeStream(inStream, null, opt);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Only a URI that cannot be opened aborts here. An undecodable stream leaves -1
                // sizes, which leads to sample size 1.
                return null;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // 开始解析图片
            int imageWidth = opt.outWidth;
            int imageHeight = opt.outHeight;

            // 如果图像被旋转过，需要将宽高纠正过来
            int newAngle = (((angle % 360) + 360) % 360);
            // Same rotation-aware swap as decodeSampledFile: the request applies to the rotated
            // image.
            if (newAngle == 90 || newAngle == 270) {
                imageWidth = opt.outHeight;
                imageHeight = opt.outWidth;
            }

            int widthRatio = 1;
            if (reqWidth > 0) {
                widthRatio = calcSampleSize(imageWidth, reqWidth);
            }

            int heightRatio = 1;
            if (reqHeight > 0) {
                heightRatio = calcSampleSize(imageHeight, reqHeight);
            }

            // 计算采样比，按照大的采样（看起来边缘完整）
            opt.inSampleSize = Math.max(widthRatio, heightRatio);
            opt.inJustDecodeBounds = false;
            opt.inPurgeable = true;
            opt.inInputShareable = true;

            try {
                // The bounds pass closed its stream, so the URI is opened again for the pixel
                // decode.
                inStream = ContentGateway.getInstance(context).openInputStream(imageUri);
                Bitmap rawBitmap = BitmapFactory.decodeStream(inStream, null, opt);
                // A FileNotFoundException on this second open returns null.
                bitmap = rotateBitmap(rawBitmap, angle, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * 对图片着色
     *
     * @param bitmap
     *            源图片
     * @param color
     *            着色
     * @return 着色后图片
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        // Produces a new ARGB_8888 bitmap of the same size in which each pixel takes the given
        // colour, weighted by the source pixel's alpha. The source is left untouched.
        Bitmap destBitmap = null;
        try {
            if (bitmap != null) {
                Bitmap srcBitmap = bitmap;
                destBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                // extractAlpha gives an alpha-only bitmap, and drawing such a bitmap takes its
                // colour from the Paint, so the paint colour appears wherever the source was
                // opaque.
                Bitmap alphaBitmap = srcBitmap.extractAlpha();
                // If no alpha bitmap is produced, the blank transparent destination is returned.
                if (alphaBitmap != null) {
                    Canvas canvas = new Canvas(destBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(color);
                    canvas.drawBitmap(alphaBitmap, 0f, 0f, paint);
                }
            }
        } catch (OutOfMemoryError oom) {
            // Any OutOfMemoryError returns null and requests a collection.
            destBitmap = null;
            System.gc();
        }
        return destBitmap;
    }

    /**
     * 截取View快照
     *
     * @param view
     *            控件
     * @param config
     *            快照位图格式
     * @return Bitmap
     */
    public static Bitmap captureView(View view, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            // The view must already have a non-zero measured size, which Bitmap.createBitmap
            // requires.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), config);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            // draw renders the view and its children into the bitmap-backed canvas, without
            // changing what is on screen.
            view.draw(canvas);
        } catch (OutOfMemoryError oom) {
            // 内存不足时返回已创建的位图（可能为 null）
        }
        return bitmap;
    }

    /**
     * 像素化图像(马赛克效果)
     *
     * @param srcBitmap
     *            (该bitmap不会被销毁,最终需要回收外部自行处理)
     * @param blockSize
     *            马赛克块的尺寸
     * @param iteration
     *            模糊迭代次数，数值越大越模糊
     * @param config
     *            输出位图格式
     * @return Bitmap
     */
    public static Bitmap pixelate(Bitmap srcBitmap, int blockSize, int iteration, Bitmap.Config config) {
        Bitmap destBitmap = null;
        // A null or recycled source returns null. The output is the reduced grid size, not the
        // source size, so callers scale it back up if needed.
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            int srcW = srcBitmap.getWidth();
            int srcH = srcBitmap.getHeight();

            // One output pixel per whole block. The remainder columns and rows are split evenly on
            // both sides.
            int newW = srcW / blockSize;
            int newH = srcH / blockSize;

            // For example, width 103 with block 10 gives newW 10 and xOffset 3 >> 1 = 1, so the
            // sampled columns are 1, 11, ..., 91.
            int xOffset = (srcW % blockSize) >> 1;
            int yOffset = (srcH % blockSize) >> 1;

            int[] srcPixels = new int[newW * newH];
            // Row-major walk: x counts output columns, and y advances by blockSize each time a row
            // of newW samples is done, so each block contributes one source pixel.
            for (int i = 0, x = 0, y = 0; i < srcPixels.length; i++) {
                srcPixels[i] = srcBitmap.getPixel(x * blockSize + xOffset, y + yOffset);
                x++;
                if (x >= newW) {
                    y += blockSize;
                    x = 0;
                }
            }

            int[] pixels = srcPixels;
            for (int i = 0; i < iteration; i++) {
                // Each pass is a 3x3 average over the reduced grid, so more iterations spread
                // colours further.
                pixels = blurPixels(pixels, newW);
            }

            destBitmap = Bitmap.createBitmap(newW, newH, config);
            // The int[] overload draws the pixel array row-major with stride newW, and true marks
            // the data as carrying alpha.
            new Canvas(destBitmap).drawBitmap(pixels, 0, newW, 0, 0, newW, newH, true, null);
        }
        return destBitmap;
    }

    /**
     * 模糊图像像素
     */
    private static final int[] blurPixels(int[] pixels, int width) {
        // 3x3 box average over a row-major pixel array with the given row width. It returns a new
        // array, and the input is only read.
        int dataLength = pixels.length;
        int[] dstPixels = new int[dataLength];
        // Starting from a copy means any position the loops below do not write keeps its original
        // colour.
        System.arraycopy(pixels, 0, dstPixels, 0, dataLength);

        int[] rgb = new int[9];
        // count is the index where the last row starts. The first loop covers interior pixels
        // only, from row 1 column 1 up to, but not including, the last row.
        int count = dataLength - width;
        for (int i = width + 1, nextPix = 1; i < count; i++) {
            rgb[0] = pixels[i];
            rgb[1] = pixels[i - width - 1];
            rgb[2] = pixels[i - width];
            rgb[3] = pixels[i - width + 1];
            rgb[4] = pixels[i - 1];
            rgb[5] = pixels[i + 1];
            rgb[6] = pixels[i + width - 1];
            rgb[7] = pixels[i + width];
            rgb[8] = pixels[i + width + 1];
            dstPixels[i] = averagePixel(rgb);

            // nextPix tracks the column. After column width-2 the extra i += 2 skips the right
            // edge and the next row's left edge. For example, with width 5 the loop visits 6, 7,
            // 8, then 11, 12, 13.
            if (nextPix + 2 >= width) {
                i += 2;
                nextPix = 1;
            } else {
                nextPix++;
            }
        }

        // count now equals the array length, and the second loop fills the border pixels that the
        // interior pass skipped.
        count += width;
        for (int i = 0; i < count; ) {
            // Top row: each neighbour outside the image is replaced by the centre pixel, so border
            // averages weight the centre more heavily.
            if (i < width) {
                if (i == 0) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i];
                    rgb[2] = pixels[i];
                    rgb[3] = pixels[i];
                    rgb[4] = pixels[i];
                    rgb[5] = pixels[i + 1];
                    rgb[6] = pixels[i];
                    rgb[7] = pixels[i + width];
                    rgb[8] = pixels[i + width + 1];
                    dstPixels[i] = averagePixel(rgb);
                } else if (i == width - 1) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i];
                    rgb[2] = pixels[i];
                    rgb[3] = pixels[i];
                    rgb[4] = pixels[i - 1];
                    rgb[5] = pixels[i];
                    rgb[6] = pixels[i + width - 1];
                    rgb[7] = pixels[i + width];
                    rgb[8] = pixels[i];
                    dstPixels[i] = averagePixel(rgb);
                } else {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i];
                    rgb[2] = pixels[i];
                    rgb[3] = pixels[i];
                    rgb[4] = pixels[i - 1];
                    rgb[5] = pixels[i + 1];
                    rgb[6] = pixels[i + width - 1];
                    rgb[7] = pixels[i + width];
                    rgb[8] = pixels[i + width + 1];
                    dstPixels[i] = averagePixel(rgb);
                }
                i++;
            } else if (i > count - width - 1) {
                if (i % width == 0) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i];
                    rgb[2] = pixels[i - width];
                    rgb[3] = pixels[i - width + 1];
                    rgb[4] = pixels[i];
                    rgb[5] = pixels[i + 1];
                    rgb[6] = pixels[i];
                    rgb[7] = pixels[i];
                    rgb[8] = pixels[i];
                    dstPixels[i] = averagePixel(rgb);
                } else if (i == count - 1) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i - width - 1];
                    rgb[2] = pixels[i - width];
                    rgb[3] = pixels[i];
                    rgb[4] = pixels[i - 1];
                    rgb[5] = pixels[i];
                    rgb[6] = pixels[i];
                    rgb[7] = pixels[i];
                    rgb[8] = pixels[i];
                    dstPixels[i] = averagePixel(rgb);
                } else {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i - width - 1];
                    rgb[2] = pixels[i - width];
                    rgb[3] = pixels[i - width + 1];
                    rgb[4] = pixels[i - 1];
                    rgb[5] = pixels[i + 1];
                    rgb[6] = pixels[i];
                    rgb[7] = pixels[i];
                    rgb[8] = pixels[i];
                    dstPixels[i] = averagePixel(rgb);
                }
                i++;
            } else {
                // 中间行只处理左右边缘像素
                if (i % width == 0) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i];
                    rgb[2] = pixels[i - width];
                    rgb[3] = pixels[i - width + 1];
                    rgb[4] = pixels[i];
                    rgb[5] = pixels[i + 1];
                    rgb[6] = pixels[i];
                    rgb[7] = pixels[i + width];
                    rgb[8] = pixels[i + width + 1];
                    dstPixels[i] = averagePixel(rgb);
                    // After the left edge of a middle row, the index jumps straight to that row's
                    // right edge, and the i++ after the right edge moves on to the next row's left
                    // edge.
                    i += width - 1;
                } else if (i % width == width - 1) {
                    rgb[0] = pixels[i];
                    rgb[1] = pixels[i - width - 1];
                    rgb[2] = pixels[i - width];
                    rgb[3] = pixels[i];
                    rgb[4] = pixels[i - 1];
                    rgb[5] = pixels[i];
                    rgb[6] = pixels[i + width - 1];
                    rgb[7] = pixels[i + width];
                    rgb[8] = pixels[i];
                    dstPixels[i] = averagePixel(rgb);
                    i++;
                }
            }
        }

        return dstPixels;
    }

    /**
     * 计算平均色
     */
    private static final int averagePixel(int[] pixels) {
        // Expects exactly nine pixels, since the sums are divided by a fixed 9. Alpha is forced to
        // fully opaque whatever the inputs.
        int a, r, g, b;
        a = 0xff << 24;
        r = 0;
        g = 0;
        b = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Channels are summed in place without shifting. Nine red values of 0xff sum to
            // 150,994,944, which still fits in an int.
            r += (pixels[i] & 0xff0000);
            g += (pixels[i] & 0x00ff00);
            b += (pixels[i] & 0x0000ff);
        }
        // Dividing leaves low bits below each channel. For example, reds of 0x10 sum to 0x900000,
        // and / 9 gives 0x100000.
        r /= 9;
        g /= 9;
        b /= 9;
        // Masking keeps each channel's own byte and drops the bits that fell below it after
        // division.
        r = r & 0xff0000;
        g = g & 0x00ff00;
        b = b & 0x0000ff;

        return a | r | g | b;
    }

    /**
     * 将图片插入到系统图库中
     */
    public static void notifyMediaScanner(Context context, String fileName) {
        // A null or empty path returns without doing anything.
        if (fileName == null || "".equals(fileName)) {
            return;
        }

        // Before KitKat a MediaStore row is inserted directly, always labelled image/png whatever
        // the file's actual format.
        if (!AppInfoUtil.isKitKatOrLater()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.DATA, fileName);

            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(fileName));
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);

    }

    public static Drawable createLineDrawable(Context context, int left, int width, int color) {
        Drawable drawable = null;
        // Returns null when width is 0 or left lies beyond width.
        if (width != 0 && left <= width) {
            // A one-pixel-tall ARGB_8888 strip starts fully transparent, so pixels left of "left"
            // stay transparent.
            Bitmap srcBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(srcBitmap);
            Paint paint = new Paint();
            paint.setColor(color);
            // Draws along the single row from x = left to x = width. For example, left 20 and
            // width 100 colour columns 20 to 99.
            canvas.drawLine(left, 0, width, 0, paint);
            drawable = new BitmapDrawable(context.getResources(), srcBitmap);
        }
        return drawable;
    }

    /**
     * Request and decode settings passed into the loaders. The loaders overwrite srcWidth and
     * srcHeight, and center crop may shrink reqWidth and reqHeight, so reusing one instance
     * carries these values into the next call.
     */
    public static class Options {

        /**
         * 目标宽度 <=0忽略
         */
        public int reqWidth;

        /**
         * 目标高度 <=0忽略
         */
        public int reqHeight;

        /**
         * 是否抖动
         */
        public boolean dither = false;

        /**
         * 解码后的像素是否可被系统回收
         */
        public boolean purgeable;

        /**
         * 独占缓冲区空间
         */
        public byte[] tempStorage;

        /**
         * 解码后是否可变
         */
        public boolean mutable;

        /**
         * 解码色彩模式
         */
        public Bitmap.Config preferredConfig;

        /**
         * 是否共享输入源数据
         */
        public boolean inputShareable;

        /**
         * 源图片宽度
         */
        public int srcWidth;

        /**
         * 源图片高度
         */
        public int srcHeight;

        /**
         * 缩放模式
         */
        public ScaleType scaleType;

        /**
         * Other fields keep Java defaults: zero request sizes mean no resizing, and null
         * tempStorage lets the decoder allocate its own buffer.
         */
        public Options() {
            scaleType = ScaleType.SCALE_TO_FILL;
            preferredConfig = Bitmap.Config.ARGB_8888;
        }

        /**
         * Only SCALE_CENTER_CROP makes calcTargetSize set crop offsets. The other modes give a
         * plain size, and any unlisted mode falls through to stretching.
         */
        public enum ScaleType {
            /**
             * 拉伸目标尺寸
             */
            SCALE_TO_FILL,

            /**
             * 源图像按目标尺寸缩放
             */
            SCALE_ASPECT_FIT,

            /**
             * 源图像按比例撑满目标尺寸
             */
            SCALE_ASPECT_FILL,

            // 裁剪模式(裁剪图像适应ImageView宽高)

            // 将源图像的中心与目标图像的中心对齐，并剪切主，使源的几何体撑满目标。仅保持源比例的图像的2D变换。
            SCALE_CENTER_CROP,
        }
    }
}

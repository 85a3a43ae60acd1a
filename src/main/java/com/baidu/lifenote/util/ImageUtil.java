/*
 * Decodes Android bitmaps from files, content URIs and bundled assets, and scales, crops, rotates,
 * tints, captures and pixelates them. The loaders first read only the image bounds and store them
 * as the source size in an Options object. calcTargetSize then picks the scaled size and crop
 * offset, and calcSampleSize turns that into an inSampleSize. The stream is reopened to decode,
 * and the result is scaled and cropped to the exact target. Most I/O and decode failures become a
 * null result instead of propagating, and the only shared state is a synchronized cache of asset
 * directory listings used by loadRandomAsset.
 */
package com.baidu.lifenote.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图像基础操作工具类
 */
public final class ImageUtil {

    public static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Pixel-count ceiling of 4096 × 3072 = 12,582,912 checked by isTooLarge; a 4000×3200 image
     * (12,800,000 pixels) exceeds it.
     */
    private static final int MAX_DECODE_PIXELS = 4096 * 3072;

    /**
     * Asset file-name lists keyed by the subdir argument, so each directory is usually listed
     * once; every read and write happens while synchronized on this map.
     */
    private static final Map assetListCache = new HashMap(4);

    /**
     * Only compares width × height with MAX_DECODE_PIXELS; nothing is decoded here.
     */
    public static boolean isTooLarge(int width, int height) {
        return (width * height) > MAX_DECODE_PIXELS;
    }

    /**
     * A null context or uri gives false without opening anything; otherwise both decoded bounds
     * must be positive.
     */
    public static boolean isValidImage(Context context, Uri uri){
        boolean bValid = false;
        if(context != null && uri != null){
            ScreenMetrics size = getImageDimensions(context, uri);
            bValid = (size != null) && size.width > 0 && size.height > 0;
        }
        return bValid;
    }

    /**
     * Reads only the header through inJustDecodeBounds, so no pixel memory is allocated. An
     * unreadable image still yields a non-null result whose dimensions are not positive, which is
     * why isValidImage checks them.
     */
    public static ScreenMetrics getImageDimensions(Context context, Uri uri) {
        ScreenMetrics size = null;
        InputStream is = null;
        try {
            BitmapFactory.Options bmpOption = new BitmapFactory.Options();
            bmpOption.inJustDecodeBounds = true;
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, bmpOption);
            size = new ScreenMetrics(bmpOption.outWidth, bmpOption.outHeight);
        } catch (Exception e) {
            // Any exception, such as a URI that cannot be opened, makes the result null.
            size = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Logger.e(TAG, "Error: getImageDimensions close failed!!");
                }
            }
        }

        return size;
    }

    /**
     * Counts rowBytes × height, so any row padding is included; e.g. a 100×50 ARGB_8888 bitmap has
     * 400 row bytes, giving 20,000. A null bitmap counts as 0.
     */
    public static int getBitmapSize(Bitmap bm) {
        if (bm == null) {
            return 0;
        }
        return (bm.getRowBytes() * bm.getHeight());
    }

    /**
     * Decodes at full resolution with no sampling; exceptions are printed, OutOfMemoryError is
     * swallowed, and both return null.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            bitmap = BitmapFactory.decodeStream(in, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Logger.e(TAG, "Error: getBitmap() close failed!!");
                }
            }
        }

        return bitmap;
    }

    /**
     * Scales the axes independently, so the aspect ratio is not preserved: 200×100 to 100×100
     * gives sx 0.5 and sy 1.0. bm must be non-null with non-zero size, and it is not recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        //计算缩放
        float sx = ((float) newWidth / width);
        float sy = ((float) newHeight / height);
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        //创建新图
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Full-size decode through the content resolver; every failure, including running out of
     * memory, silently returns null.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, null);
        } catch (Exception e) {

        } catch (OutOfMemoryError e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Logger.e(TAG, "Error: getBitmap(,) close failed!!");
                }
            }
        }

        return bitmap;
    }

    /**
     * Lists the asset directory made of a fixed prefix, "random" and subdir, then picks entry seed
     * % count; with 7 files and seed 23 the index is 2. An empty subdir returns null without
     * touching assets.
     */
    public static Bitmap loadRandomAsset(Context ctx, String subdir, int seed, Options codeOpts) {
        Bitmap bmp = null;

        if (!StringUtil.isEmpty(subdir)) {
            StringBuilder sbDir = new StringBuilder();
            sbDir.append("note.baidu.com").append(File.separator).append("random").append(File.separator).append(subdir);

            try {
                List<String> listFiles = null;
                // Lookup and listing happen under one lock, so concurrent callers see a completed
                // list or list it themselves inside the lock.
                synchronized (assetListCache) {
                    //try to retrieve from cache
                    listFiles = (List<String>) assetListCache.get(subdir);
                    // An empty cached list counts as a miss, so an empty directory is listed again
                    // on every call.
                    if (listFiles == null || listFiles.size() <= 0) {
                        //otherwise query and update cache
                        String[] files = ctx.getAssets().list(sbDir.toString());
                        if (files != null) {
                            listFiles = Arrays.asList(files);
                            if (listFiles != null) {
                                assetListCache.put(subdir, listFiles);
                            }
                        }
                    }

                }

                // With no files, nothing is decoded and null is returned.
                if (listFiles != null && listFiles.size() > 0) {
                    int idx = seed % listFiles.size();
                    sbDir.append(File.separator).append(listFiles.get(idx));
                    bmp = loadAssetBitmap(ctx, sbDir.toString(), codeOpts);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    /**
     * Two passes over the asset. The first reads bounds into codeOpts, then the target size and
     * sample size are computed. The stream is reopened and decoded, then scaled and, for center
     * crop, cropped. The caller's Options is modified: its source size is overwritten and center
     * crop may shrink its target size.
     */
    public static Bitmap loadAssetBitmap(Context ctx, String filename, Options codeOpts) {
        Bitmap bmp = null;
        InputStream is = null;

        try {
            is = ctx.getAssets().open(filename);
            // An asset reporting no available bytes yields null.
            if (is != null && is.available() > 0) {
                //获取图片长宽
                ScreenMetrics sizeOriginal = null;
                BitmapFactory.Options opt = null;
                if (codeOpts == null) {
                    codeOpts = new Options();
                }
                opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opt);
                sizeOriginal = new ScreenMetrics(opt.outWidth, opt.outHeight);

                //解码
                codeOpts.sourceWidth = sizeOriginal.width;
                codeOpts.sourceHeight = sizeOriginal.height;
                // Null when neither target dimension is positive; the sample size is then 1 and
                // the bitmap is returned unscaled.
                ScreenMetrics sizeScaled = calcTargetSize(codeOpts);
                opt = toDecodeOptions(codeOpts);
                opt.inSampleSize = calcSampleSize(sizeOriginal, sizeScaled);
                //重新打开输入流进行解码
                is.close();
                is = ctx.getAssets().open(filename);

                bmp = BitmapFactory.decodeStream(is, null, opt);

                if (bmp != null && sizeScaled != null) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, sizeScaled.width, sizeScaled.height, true);
                    bmp = scaled;

                    // Only center crop produces a non-zero offset; calcTargetSize has already
                    // clamped targetWidth/targetHeight so this rectangle fits inside the scaled
                    // bitmap.
                    if (sizeScaled.x > 0 || sizeScaled.y > 0) {
                        Bitmap cropped = Bitmap.createBitmap(bmp, sizeScaled.x, sizeScaled.y, codeOpts.targetWidth, codeOpts.targetHeight);
                        bmp = cropped;
                    }
                }
            }
        } catch (Exception ex) {
            bmp = null;
        } catch (OutOfMemoryError ofm) {
            // On OutOfMemoryError, any bitmap held so far is recycled and a collection requested
            // before returning null.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            System.gc();
            bmp = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Logger.e(TAG, "Error: getBitmap close failed!!");
                }
            }
        }

        return bmp;
    }

    /**
     * 同时支持带裁剪/缩放和原始size读取
     */
    public static Bitmap loadScaledBitmapFromUri(Context ctx, Uri uri, Options codeOpts) {
        // Same pipeline as loadAssetBitmap, but bounds come from getImageDimensions, which opens
        // and closes its own stream. Each intermediate bitmap is recycled only when scaling or
        // cropping returned a different object, because createBitmap may return the source itself
        // when nothing changes.
        Bitmap bmp = null;

        InputStream is = null;
        if (ctx != null && uri != null) {
            try {
                if (codeOpts == null) {
                    codeOpts = new Options();
                }
                //获取图片长宽
                ScreenMetrics sizeOriginal = null;
                sizeOriginal = getImageDimensions(ctx, uri);

                // If the bounds lookup threw, nothing is decoded and null is returned.
                if (sizeOriginal != null) {
                    //解码
                    codeOpts.sourceWidth = sizeOriginal.width;
                    codeOpts.sourceHeight = sizeOriginal.height;
                    ScreenMetrics sizeScaled = calcTargetSize(codeOpts);

                    BitmapFactory.Options opt = toDecodeOptions(codeOpts);
                    opt.inSampleSize = calcSampleSize(sizeOriginal, sizeScaled);
                    is = ctx.getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(is, null, opt);

                    if (bmp != null && sizeScaled != null) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bmp, sizeScaled.width, sizeScaled.height, true);
                        if (scaled != bmp) {
                            bmp.recycle();
                        }
                        bmp = scaled;

                        if (sizeScaled.x > 0 || sizeScaled.y > 0) {
                            Bitmap cropped = Bitmap.createBitmap(bmp, sizeScaled.x, sizeScaled.y, codeOpts.targetWidth, codeOpts.targetHeight);
                            if (cropped != bmp) {
                                bmp.recycle();
                            }
                            bmp = cropped;
                        }
                    }
                }
            } catch (Exception ex) {
                bmp = null;
            } catch (OutOfMemoryError ofm) {
                bmp = null;
            } finally {

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    if (DebugFlags.enabled) {
                        Logger.e(TAG, "Error: getBitmap close failed!!");
                    }
                }
            }
        }

        return bmp;
    }


    /**
     * Deletes any existing file first, then compresses into it. Returns the File on success;
     * returns null if compress reports false, if writing throws or runs out of memory, or if bmp
     * is null.
     */
    public static File saveBitmap(Bitmap bmp, Bitmap.CompressFormat format, int quality, String filepath) {
        File file = null;
        if (bmp != null) {
            file = new File(filepath);
            if (file.exists()) {
                file.delete();
            }

            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                if (!bmp.compress(format, quality, out)) {
                    file = null;
                }
            } catch (Exception e) {
                file = null;
            } catch (OutOfMemoryError e) {
                file = null;
            } finally {

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    if (DebugFlags.enabled) {
                        Logger.e(TAG, "Error: getBitmap() close failed!!");
                    }
                }
            }
        }

        return file;
    }


    /**
     * Copies the decode flags from Options; inMutable is only set on API 11 or later, where the
     * field exists.
     */
    @SuppressLint("NewApi")
    private static BitmapFactory.Options toDecodeOptions(Options opts) {
        BitmapFactory.Options decOpt = new BitmapFactory.Options();
        decOpt.inDither = opts.dither;
        decOpt.inPurgeable = opts.purgeable;
        decOpt.inTempStorage = opts.tempStorage;
        decOpt.inPreferredConfig = opts.preferredConfig;
        decOpt.inInputShareable = opts.inputShareable;
        if (DeviceUtil.isSdkAtLeast11()) {
            decOpt.inMutable = opts.mutable;
        }
        return decOpt;
    }

    /**
     * Each axis ratio uses integer division, and the smaller one is kept. Up to 8 it is rounded up
     * to a power of two: ratio 3 gives 4, ratio 5 gives 8. Above 8 it becomes 2 × ceil(ratio / 8):
     * ratio 20 gives 2 × 3 = 6. Ratios of 1 or less keep 1.
     */
    private static int calcSampleSize(ScreenMetrics original, ScreenMetrics target) {
        int inSampleSize = 1;
        if (original != null && target != null) {
            int xScale = original.width / target.width;
            int yScale = original.height / target.height;
            int maxScale = Math.min(xScale, yScale);

            if (maxScale > 1) {
                // round up power of 2 value
                if (maxScale > 8) {
                    inSampleSize = 2 * ((maxScale + 7) / 8);
                } else {
                    while (inSampleSize < maxScale) {
                        inSampleSize <<= 1;
                    }
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the scaled size, plus a crop offset for center crop, or null when neither target
     * dimension is positive. If one target is 0 or less it is derived from the source ratio:
     * source 400×300 (ratio 1.333) with target 200×0 gives 200×150. Center crop also rewrites
     * opt.targetWidth and opt.targetHeight.
     */
    public static ScreenMetrics calcTargetSize(Options opt) {
        ScreenMetrics size = null;
        if (opt.targetWidth > 0 || opt.targetHeight > 0) {
            float originalRatio = (float) opt.sourceWidth / (float) opt.sourceHeight;
            if (opt.targetWidth <= 0) {
                size = new ScreenMetrics((int) (opt.targetHeight * originalRatio), opt.targetHeight);
            } else if (opt.targetHeight <= 0) {
                size = new ScreenMetrics(opt.targetWidth, (int) ((float) opt.targetWidth / originalRatio));
            } else {
                // With an unknown source size, the exact target is returned whatever the scale
                // type.
                if (opt.sourceWidth > 0 && opt.sourceHeight > 0) {

                    switch (opt.scaleType) {
                        // Aspect fill makes both sides reach the target: source 400×300 into
                        // 300×300 has target ratio 1.0 < 1.333, so height drives and the size is
                        // 400×300.
                        case SCALE_ASPECT_FILL:
                            if ((float) opt.targetWidth / (float) opt.targetHeight > originalRatio) {
                                size = new ScreenMetrics(opt.targetWidth, (int) ((float) opt.targetWidth / originalRatio));
                            } else {
                                size = new ScreenMetrics((int) (opt.targetHeight * originalRatio), opt.targetHeight);
                            }
                            break;

                        // Aspect fit keeps both sides within the target: the same 400×300 into
                        // 300×300 becomes 300×225.
                        case SCALE_ASPECT_FIT:
                            if ((float) opt.targetWidth / (float) opt.targetHeight > originalRatio) {
                                size = new ScreenMetrics((int) (opt.targetHeight * originalRatio), opt.targetHeight);
                            } else {
                                size = new ScreenMetrics(opt.targetWidth, (int) ((float) opt.targetWidth / originalRatio));
                            }
                            break;

                        // Worked case: source 400×300 into 200×200 is too wide, so scale = 0.667,
                        // the scaled size is 266×200 and overlapX = round((266.7 − 200) × 0.5) =
                        // 33. The target stays 200×200 because 266 − 33 ≥ 200.
                        case SCALE_CENTER_CROP:
                            int overlapX = 0;
                            int overlapY = 0;
                            float scale = 0;
                            // Cross-multiplying compares the two aspect ratios without float
                            // division.
                            if (opt.sourceWidth * opt.targetHeight > opt.targetWidth * opt.sourceHeight) {
                                //source图片太宽了，以height scale为标准，横向需要裁减
                                scale = (float) opt.targetHeight / (float) opt.sourceHeight;
                                overlapX = Math.round((scale * (float) opt.sourceWidth - (float) opt.targetWidth) * 0.5f);
                                overlapY = 0;
                            } else {
                                //source图片太长了，以width scale为标准，纵向需要裁减
                                scale = (float) opt.targetWidth / (float) opt.sourceWidth;
                                overlapX = 0;
                                overlapY = Math.round((scale * (float) opt.sourceHeight - (float) opt.targetHeight) * 0.5f);
                            }

                            int scaleWidth = (int) ((float) opt.sourceWidth * scale);
                            int scaleHeight = (int) ((float) opt.sourceHeight * scale);

                            //修正裁减边界
                            overlapX = (overlapX > 0 ? (overlapX <= scaleWidth ? overlapX : scaleWidth) : 0);
                            overlapY = (overlapY > 0 ? (overlapY <= scaleHeight ? overlapY : scaleHeight) : 0);
                            //targetX + overlapX 应<= scaleWidth && target_Y + overlapY <= scaleHeight
                            opt.targetWidth = (opt.targetWidth > (scaleWidth - overlapX) ? (scaleWidth - overlapX) : opt.targetWidth);
                            opt.targetHeight = (opt.targetHeight > (scaleHeight - overlapY) ? (scaleHeight - overlapY) : opt.targetHeight);
                            // Carries the crop offset alongside the scaled size; the loaders read
                            // it back as x and y.
                            size = new ScreenMetrics(overlapX, overlapY, scaleWidth, scaleHeight);
                            break;

                        case SCALE_TO_FILL:
                        default:
                            // Stretches to the exact target, ignoring aspect ratio.
                            size = new ScreenMetrics(opt.targetWidth, opt.targetHeight);
                            break;
                    }

                } else {
                    size = new ScreenMetrics(opt.targetWidth, opt.targetHeight);
                }
            }
        } else {
            // Both targets not positive means no scaling; callers treat the null result as "decode
            // at original size".
            if (DebugFlags.enabled) {
                Logger.e(TAG, "calcScaleSize() inWidth or inHeight must != 0");
            }
        }

        return size;
    }

    /**
     * 获取Exif Orientation角度信息
     */
    public static int getExifRotation(String filepath) {
        // Only the 90, 180 and 270 orientation tags map to an angle; flipped or transposed
        // orientations, a missing tag, an empty path or an I/O error all give 0.
        int degree = 0;

        if (!TextUtils.isEmpty(filepath)) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
                // We only recognize a subset of orientation tag values.
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;

                    default:
                        break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return degree;
    }

    /**
     * Takes ceil(source / target), capped at 128. Up to 8 it rounds up to a power of two: 1000 to
     * 300 gives ceil 4, so 4. Above 8 it uses 2 × ceil(r / 8): 3000 to 100 gives r = 30 and a
     * result of 8, and the cap makes the largest result 32. Non-positive inputs give 1.
     */
    public static int computeSampleSize(int sourceSize, int targetSize) {
        int inSampleSize = 1;

        if (targetSize > 0 && sourceSize > 0) {


            int roundedSize = sourceSize % targetSize == 0 ? (sourceSize / targetSize) : (sourceSize / targetSize) + 1;

            if (roundedSize > 128) {
                roundedSize = 128;
            }

            if (roundedSize <= 8) {
                while (inSampleSize < roundedSize) {
                    inSampleSize <<= 1;
                }
            } else {
                inSampleSize = 2 * ((roundedSize + 7) / 8);
            }
        }

        return inSampleSize;
    }

    /**
     * Rotation 0 returns the same instance, and null or recycled input returns null. With
     * bRecyleSource, the source is recycled only when a new bitmap was produced, so callers must
     * stop using it afterwards.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final int rotation, final boolean bRecyleSource) {
        Bitmap result = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                result = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                if (bRecyleSource && result != bitmap) {
                    bitmap.recycle();
                }
            } else {
                result = bitmap;
            }
        }

        return result;
    }

    /**
     * 按目标宽高采样解码文件，并旋转指定角度
     */
    public static Bitmap loadScaledFile(String filepath, int width, int height, int degree) {
        // The width and height arguments describe the rotated image, so the bounds are swapped for
        // quarter turns before sampling.
        Bitmap bm = null;
        if (filepath != null && new File(filepath).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);
            int w = options.outWidth;
            int h = options.outHeight;

            // Normalizes negative angles too: −90 becomes (−90 + 360) % 360 = 270.
            if ((degree % 360 + 360) % 360 == 90 || (degree % 360 + 360) % 360 == 270) {
                w = options.outHeight;
                h = options.outWidth;
            }

            // Compute the sampling

            int sampleSizeX = 1;
            int sampleSizeY = 1;
            if (width > 0) {
                sampleSizeX = ImageUtil.computeSampleSize(w, width);
            }

            if (height > 0) {
                sampleSizeY = ImageUtil.computeSampleSize(h, height);
            }

            // The larger sample wins, so the tighter axis drives: 4000×3000 into 1000×1000 gives 4
            // for x and 3 rounded up to 4 for y, so 4.
            options.inSampleSize = Math.max(sampleSizeX, sampleSizeY);

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bm = BitmapFactory.decodeFile(filepath, options);
            // If decodeFile returned null, rotateBitmap also returns null; the unrotated decode is
            // recycled once a rotated copy exists.
            bm = ImageUtil.rotateBitmap(bm, degree, true);
        }

        return bm;
    }

    /**
     * 讲bitmap 转换为单一颜色，不带阴影效果的bitmap
     */
    public static Bitmap tintBitmap(Bitmap src, int color) {
        // Draws the source's alpha channel with the paint colour, so every pixel takes the given
        // colour and the source's alpha. On OutOfMemoryError, null is returned after requesting a
        // collection.
        Bitmap tinted = null;

        if (src != null) {
            try {
                tinted = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap alpha = src.extractAlpha();
                if (alpha != null) {
                    Canvas canvas = new Canvas(tinted);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(color);
                    canvas.drawBitmap(alpha, 0, 0, paint);
                }
            } catch (OutOfMemoryError ex) {
                tinted = null;
                System.gc();
            }
        }

        return tinted;
    }

    /**
     * The view must already have a positive width and height, since createBitmap rejects zero
     * sizes; only OutOfMemoryError is caught and turned into null.
     */
    public static Bitmap captureView(View v, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), config);
            Canvas c = new Canvas();
            c.setBitmap(bitmap);
            v.draw(c);
        } catch (OutOfMemoryError e) {

        }

        return bitmap;
    }
    /**
     * 马赛克方块大小为n个像素，pass为马赛克模糊次数
     */
    public static Bitmap pixelate(Bitmap source, int n, int pass, Bitmap.Config config) {
        // Keeps one pixel per n×n block, inset by half the leftover margin; width 103 with n = 10
        // gives hRange 10, hMargin 1 and samples at x = 1, 11, …, 91. The result is hRange×vRange
        // and is not scaled back up.
        Bitmap pixelated = null;

        if (source != null && !source.isRecycled()) {
            // pixelate
            int width = source.getWidth(), height = source.getHeight();
            int hRange = width / n, vRange = height / n;
            int hMargin = (width % n) >> 1, vMargin = (height % n) >> 1;
            int[] pixels = new int[hRange * vRange];
            int position = 0;
            int k = vMargin;
            //get pixels
            for (int i = 0, length = pixels.length; i < length; i++) {
                // position walks the block columns and k the block rows, stepping n pixels.
                int argb = source.getPixel(position * n + hMargin, k);
                pixels[i] = argb;
                //next horizontal index
                position++;
                if (position >= hRange) {
                    k += n;
                    position = 0;
                }
            }

            //blur pixels
            for (int i = 0; i < pass; i++) {
                // Each pass blurs the previous pass's output.
                pixels = boxBlur(pixels, hRange);
            }
            pixelated = Bitmap.createBitmap(hRange, vRange, config);
            Canvas canvas = new Canvas(pixelated);
            canvas.drawBitmap(pixels, 0, hRange, 0, 0, hRange, vRange, true, null);
        }
        return pixelated;
    }

    //box blur
    private static final int[] boxBlur(int[] src, int width) {
        // 3×3 mean over a row-major array. The first loop covers interior pixels. The second
        // covers the border rows and columns, replacing missing neighbours with the centre pixel.
        // Reads always come from src and writes go to the copy, so one pass never feeds on its own
        // output.
        int length = src.length;
        //copy source to target
        int[] trg = new int[length];
        System.arraycopy(src, 0, trg, 0, length);
        //temp
        int[] bitBlock = new int[9];
        //column of target within the row

        int position = 1;

        // Starts at row 1, column 1 and stops before the last row.
        for (int i = width + 1, end = length - width; i < end; i++) {

            bitBlock[0] = src[i];
            bitBlock[1] = src[i - width - 1];
            bitBlock[2] = src[i - width];
            bitBlock[3] = src[i - width + 1];
            bitBlock[4] = src[i - 1];
            bitBlock[5] = src[i + 1];
            bitBlock[6] = src[i + width - 1];
            bitBlock[7] = src[i + width];
            bitBlock[8] = src[i + width + 1];

            trg[i] = averagePixel(bitBlock);

            //next index
            if (position + 2 >= width) {
                i++;
                i++;
                position = 1;
            } else {
                position++;
            }
        }

        // end equals length; for middle rows j visits only column 0 and then jumps to the last
        // column.
        for (int j = 0, end = width + length - width; j < end; j++) {
            // Top row: the missing row above is filled with the centre pixel.
            if (j < width) {//top
                if (j == 0) {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j];
                    bitBlock[2] = src[j];
                    bitBlock[3] = src[j];
                    bitBlock[4] = src[j];
                    bitBlock[5] = src[j + 1];
                    bitBlock[6] = src[j];
                    bitBlock[7] = src[j + width];
                    bitBlock[8] = src[j + width + 1];
                    trg[j] = averagePixel(bitBlock);

                } else if (j == width - 1) {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j];
                    bitBlock[2] = src[j];
                    bitBlock[3] = src[j];
                    bitBlock[4] = src[j - 1];
                    bitBlock[5] = src[j];
                    bitBlock[6] = src[j + width - 1];
                    bitBlock[7] = src[j + width];
                    bitBlock[8] = src[j];
                    trg[j] = averagePixel(bitBlock);
                } else {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j];
                    bitBlock[2] = src[j];
                    bitBlock[3] = src[j];
                    bitBlock[4] = src[j - 1];
                    bitBlock[5] = src[j + 1];
                    bitBlock[6] = src[j + width - 1];
                    bitBlock[7] = src[j + width];
                    bitBlock[8] = src[j + width + 1];
                    trg[j] = averagePixel(bitBlock);
                }
            } else if (j > end - width - 1) {//bottom
                if (j % width == 0) {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j];
                    bitBlock[2] = src[j - width];
                    bitBlock[3] = src[j - width + 1];
                    bitBlock[4] = src[j];
                    bitBlock[5] = src[j + 1];
                    bitBlock[6] = src[j];
                    bitBlock[7] = src[j];
                    bitBlock[8] = src[j];
                    trg[j] = averagePixel(bitBlock);
                } else if (j == end - 1) {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j - width - 1];
                    bitBlock[2] = src[j - width];
                    bitBlock[3] = src[j];
                    bitBlock[4] = src[j - 1];
                    bitBlock[5] = src[j];
                    bitBlock[6] = src[j];
                    bitBlock[7] = src[j];
                    bitBlock[8] = src[j];
                    trg[j] = averagePixel(bitBlock);
                } else {
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j - width - 1];
                    bitBlock[2] = src[j - width];
                    bitBlock[3] = src[j - width + 1];
                    bitBlock[4] = src[j - 1];
                    bitBlock[5] = src[j + 1];
                    bitBlock[6] = src[j];
                    bitBlock[7] = src[j];
                    bitBlock[8] = src[j];
                    trg[j] = averagePixel(bitBlock);
                }
            } else {
                if (j % width == 0) {//left
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j];
                    bitBlock[2] = src[j - width];
                    bitBlock[3] = src[j - width + 1];
                    bitBlock[4] = src[j];
                    bitBlock[5] = src[j + 1];
                    bitBlock[6] = src[j];
                    bitBlock[7] = src[j + width];
                    bitBlock[8] = src[j + width + 1];
                    trg[j] = averagePixel(bitBlock);
                    //jump to the right column of this line
                    j += width - 2;
                } else if (j % width == width - 1) { //right
                    bitBlock[0] = src[j];
                    bitBlock[1] = src[j - width - 1];
                    bitBlock[2] = src[j - width];
                    bitBlock[3] = src[j];
                    bitBlock[4] = src[j - 1];
                    bitBlock[5] = src[j];
                    bitBlock[6] = src[j + width - 1];
                    bitBlock[7] = src[j + width];
                    bitBlock[8] = src[j];
                    trg[j] = averagePixel(bitBlock);
                }
            }
        }

        return trg;
    }

    /**
     * Sums each channel while it stays at its bit position; nine 0xff0000 values still fit in an
     * int. Masking after dividing by 9 drops the remainder bits that would leak into the channel
     * below, and alpha is forced opaque.
     */
    private static final int averagePixel(int[] bit9) {
        int rSum = 0, gSum = 0, bSum = 0;
        for (int x = 0; x < 9; x++) {
            rSum += (bit9[x] & 0x00ff0000);
            gSum += (bit9[x] & 0x0000ff00);
            bSum += (bit9[x] & 0x000000ff);
        }

        return 0xff000000 | (((rSum / 9) & 0x00ff0000)) | (((gSum / 9) & 0x0000ff00)) | (((bSum / 9) & 0x000000ff));
    }


    /**
     * Input to the scaled loaders: target size, scale type and decode flags. sourceWidth and
     * sourceHeight are overwritten by the loaders, and center crop may lower targetWidth and
     * targetHeight.
     */
    public static class Options {

        /**
         * Fill stretches, fit stays inside the target, aspect fill covers it, and center crop
         * covers it and cuts the overflow equally from both sides.
         */
        public enum ScaleType {
            SCALE_TO_FILL,
            SCALE_ASPECT_FIT,
            SCALE_ASPECT_FILL,
            SCALE_CENTER_CROP
        }


        public boolean dither = false;
        /**
         * A value of 0 or less is derived from the other target axis; when both are 0 or less, no
         * scaling happens.
         */
        public int targetWidth;
        public int targetHeight;
        public int sourceWidth;
        public int sourceHeight;
        public ScaleType scaleType = ScaleType.SCALE_TO_FILL;
        public Bitmap.Config preferredConfig = Bitmap.Config.ARGB_8888;
        public boolean purgeable;
        /**
         * Passed as inTempStorage; null lets the decoder allocate its own buffer.
         */
        public byte[] tempStorage;
        public boolean inputShareable;

        /**
         * Only applied on API 11 or later.
         */
        public boolean mutable;
    }
}

/*
 * Builds the page in two passes: it first sums the text block's height and each picture's height
 * scaled to the inner width, each followed by one padding, then allocates a bitmap of that total
 * and draws the parts in the same order while advancing a top offset.
 */
package com.baidu.lifenote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws a note as one image for sharing: its text, then its pictures scaled to the width, on a
 * white page.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * null when the note has neither text nor pictures.
     */
    public static Bitmap load(Context context, String noteGuid) {
        NoteHelper helper = NoteHelper.getNoteHelper(context);
        CharSequence text = helper.formatContent(noteGuid);
        Map pictures = helper.getResourceBitmapMap(noteGuid);

        int width = AppInfoUtil.getDisplayWidth(context);
        int padding = AppInfoUtil.dipToPx(context, 16);
        // Padding sits on both sides, so a width of 720 with padding 32 gives innerWidth 656.
        int innerWidth = width - 2 * padding;

        StaticLayout layout = null;
        // Blank text makes no layout, so the page then holds only pictures.
        if (text != null && !StringUtils.isBlank(text.toString())) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(AppInfoUtil.dipToPx(context, 16));
            layout = new StaticLayout(text, paint, innerWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        }

        List<Bitmap> images = new ArrayList<Bitmap>();
        if (pictures != null) {
            // Pictures follow the map's iteration order.
            for (Object picture : pictures.values()) {
                images.add((Bitmap) picture);
            }
        }
        if (layout == null && images.isEmpty()) {
            return null;
        }

        int height = padding;
        if (layout != null) {
            height += layout.getHeight() + padding;
        }
        for (Bitmap image : images) {
            // Multiplying before dividing keeps integer precision: a 1000x500 picture at
            // innerWidth 656 gives 500*656/1000 = 328; this must match the draw loop so the last
            // picture fits the page.
            height += image.getHeight() * innerWidth / image.getWidth() + padding;
        }

        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        int top = padding;
        if (layout != null) {
            canvas.save();
            canvas.translate(padding, top);
            layout.draw(canvas);
            canvas.restore();
            top += layout.getHeight() + padding;
        }
        for (Bitmap image : images) {
            int imageHeight = image.getHeight() * innerWidth / image.getWidth();
            canvas.drawBitmap(image, null, new Rect(padding, top, padding + innerWidth, top + imageHeight), null);
            top += imageHeight + padding;
            // Each picture from the map is recycled once drawn, so callers cannot reuse those
            // bitmaps afterwards.
            image.recycle();
        }
        return page;
    }
}

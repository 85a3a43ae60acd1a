/*
 * Computes, once per display, the pixel sizes that note layouts share: grid padding, tag margin, a
 * 5dp small margin, the side inset and a square content area. It is a lazily created singleton,
 * and initialize(Context) must run before the getters return real values; until then the int
 * fields are 0 and both sizes are freshly constructed ImageSize objects. The side inset comes from
 * fitting a card whose width is at most 0.618 of the usable height inside the screen width minus
 * 16dp on each side.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageSize;

/**
 * Layout Metrics for display elements.
 */
public class LayoutMetrics {

    /**
     * Created on the first getInstance call; the check-then-create has no locking.
     */
    private static LayoutMetrics instance;

    private int gridPadding;

    /**
     * Replaced by a new object on each initialize, so a reference taken from getScreenSize earlier
     * keeps the old size.
     */
    private ImageSize screenSize;

    // Left and right margins shared by whole layouts
    private int sideInset;

    private int tagMargin;
    /**
     * Kept as one object whose fields initialize overwrites, so a reference from getContentSize
     * stays current.
     */
    private ImageSize contentSize;

    private int smallMargin;

    private LayoutMetrics() {
        this.screenSize = new ImageSize();
        this.contentSize = new ImageSize();
    }

    public static LayoutMetrics getInstance() {
        if (instance == null) {
            instance = new LayoutMetrics();
        }
        return instance;
    }

    public void initialize(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        screenSize = AppInfoUtil.getRealDisplayInfo(context);

        gridPadding = res.getDimensionPixelSize(R.dimen.grid_label_cell_padding);
        tagMargin = res.getDimensionPixelSize(R.dimen.note_view_tag_margin);
        // Truncates toward zero: at 3.0 density, 5dp gives 15px.
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        // calculate the side inset dimension of the whole layout
        float borderLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        int boundaryX = (int) (screenSize.width - borderLeft * 2.0F);

        int topMargin = res.getDimensionPixelSize(R.dimen.note_show_card_top_margin);
        int bottomMargin = res.getDimensionPixelSize(R.dimen.note_show_card_bottom_margin);
        // Vertical room left for a card: the screen height minus AppInfoUtil.counter and the
        // card's top and bottom margins.
        int boundaryY = screenSize.height - AppInfoUtil.counter - topMargin - bottomMargin;

        // golden ratio
        int rectWidth = (int) Math.min(boundaryY * 0.618F, boundaryX);

        // Example: width 1080, height 1920, density 3, counter 60 and margins totalling 120 give
        // boundaryX = 1080 - 96 = 984 and boundaryY = 1740. Then 1740 * 0.618 = 1075.3, so min
        // picks 984 and sideInset = (1080 - 984) / 2 = 48.
        sideInset = (screenSize.width - rectWidth) / 2;


        // calculate content width and height
        contentSize.width = screenSize.width - 2 * sideInset - 2 * smallMargin;
        // With the example above, the width is 1080 - 96 - 30 = 954, and the height copies it so
        // the content area is square.
        contentSize.height = contentSize.width;
    }


    public int getTagMargin() {
        return tagMargin;
    }

    public int getGridPadding() {
        return gridPadding;
    }

    public int getSmallMargin() {
        return smallMargin;
    }

    public int getSideInset() {
        return sideInset;
    }

    public ImageSize getScreenSize() {
        return screenSize;
    }

    public ImageSize getContentSize() {
        return contentSize;
    }

}

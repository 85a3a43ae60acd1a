/*
 * Feeds a grid with a fixed number of image slots. The first visibleCount slots show picked
 * ImageItems with a delete icon and a cover, and the rest show numbered placeholder drawables.
 * Delete taps go through DeleteClickListener to the shared ItemClickListener. On the first filled
 * slot, a one-time editing hint is scheduled through ShowHintRunnable, which clears the preference
 * that enables it.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.gallery.ExtendedImageView;
import com.baidu.lifenote.gallery.ImageLoader;
import com.baidu.lifenote.ui.widget.ImageDeleteIcon;
import com.baidu.lifenote.ui.widget.SplashHintView;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;

class ImagePanelAdapter extends BaseAdapter {

    Context context;

    /**
     * Number of filled slots: the item count capped at maxCount. Positions below it are enabled
     * and show images.
     */
    private int visibleCount;

    private int maxCount;

    private ArrayList items;

    final ItemClickListener listener;

    private final ImageLoader imageLoader;

    public ImagePanelAdapter(Context context,
                             ArrayList items,
                             ImageLoader imageLoader,
                             int maxCount,
                             ItemClickListener listener) {
        this.context = context;
        this.maxCount = maxCount;
        this.items = items;
        this.listener = listener;
        this.imageLoader = imageLoader;
        // Example: 5 items with maxCount 4 give visibleCount 4, while 2 items give 2; setItems
        // applies the same cap.
        if (this.items.size() > this.maxCount) {
            this.visibleCount = this.maxCount;
        } else {
            this.visibleCount = this.items.size();
        }
    }

    public void setItems(ArrayList items) {
        this.items = items;
        // With a null list, visibleCount keeps its previous value.
        if (this.items != null) {
            if (this.items.size() > this.maxCount) {
                this.visibleCount = this.maxCount;
            } else {
                this.visibleCount = this.items.size();
            }
        }
    }

    @Override
    public int getCount() {
        // The grid always has maxCount cells, filled or not. getItem returns null, so callers work
        // from the position.
        return this.maxCount;
    }

    /**
     * 获取已填充的图片数
     */
    public int getVisibleCount() {
        return this.visibleCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Placeholder slots cannot be selected.
        return position < this.visibleCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout layout = null;

        if (convertView == null) {
            layout = (FrameLayout)LayoutInflater.from(this.context).inflate(R.layout.panel_image_item, parent, false);
            ImageDeleteIcon delIcon = (ImageDeleteIcon)layout.findViewById(R.id.ItemDelete);
            // The tag is set again on every bind, including reused views, so DeleteClickListener
            // reads the slot currently shown. The listener is attached only once, when the view is
            // inflated.
            delIcon.setTag(Integer.valueOf(position));
            delIcon.setOnClickListener(new DeleteClickListener(this));
        } else {
            layout = (FrameLayout)convertView;
            ImageDeleteIcon delIcon = (ImageDeleteIcon)layout.findViewById(R.id.ItemDelete);
            delIcon.setTag(Integer.valueOf(position));
        }
        if (Config.enabled) {
            NoteLog.debug("imagePanel adapter getView position = " + position + ", convertView = "
                    + convertView + ", imageItem = " + layout);
        }
        ExtendedImageView image = (ExtendedImageView)layout.findViewById(R.id.ItemImage);

        ImageDeleteIcon delIcon = (ImageDeleteIcon)layout.findViewById(R.id.ItemDelete);
        ImageView imageCover = (ImageView)layout.findViewById(R.id.ImageCover);

        // Placeholders are looked up by drawable name: position 0 uses pic_1 and position 3 uses
        // pic_4, so one such drawable is expected per slot.
        String imageName = "pic_" + String.valueOf(position + 1);
        int resId = this.context.getResources().getIdentifier(imageName, "drawable",
                this.context.getPackageName());
        if (position < this.visibleCount) {
            ImageItem item = (ImageItem)this.items.get(position);
            image.setParams(item.path);
            // Only the user-applied extraRotation is passed to the loader, not baseRotation.
            imageLoader.displayImage(item.uri, item.extraRotation, image, R.drawable.empty_icon);
            delIcon.setVisibility(View.VISIBLE);
            imageCover.setVisibility(View.VISIBLE);
        } else {
            image.setParams(null);
            // Cancels any load still pending for a reused view, so a late image does not land on a
            // placeholder.
            ImageLoader.cancelLoading(image);
            image.setImageDrawable(this.context.getResources().getDrawable(resId));
            delIcon.setVisibility(View.GONE);
            imageCover.setVisibility(View.GONE);
        }

        final SplashHintView hintView = (SplashHintView)layout.findViewById(R.id.hintView);
        // Hidden on every bind so that a reused view does not keep a hint shown for another slot.
        hintView.setVisibility(View.GONE);
        if(position == 0 && this.visibleCount > 0) {
            PreferenceStore prefStore = PreferenceStore.getInstance(context);
            boolean firstShowImageEditHint = prefStore.getBoolean("image_edit_guide", true);
            if(firstShowImageEditHint) {
                // Posted 200 ms later. The preference is cleared only when the runnable runs, so
                // several binds before then can each schedule a hint.
                layout.postDelayed(new ShowHintRunnable(this, hintView), 200L);
            }
        }
        return layout;
    }
}

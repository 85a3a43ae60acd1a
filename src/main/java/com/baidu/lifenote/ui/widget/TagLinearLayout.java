/*
 * Shows up to six tag images in a horizontal row, each a TagImageView optionally paired with a
 * delete button. Tags arrive one at a time through addTag, or as a batch through setTags or
 * setTagIcons, which clear the row first. The string overload looks up the bitmap through
 * TagManager, and the bitmap overload builds the views. The tags list mirrors the added tags in
 * order and enforces the cap. The layout listens to every tag image and forwards the end of each
 * animation to the TagListener as onClear.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.ui.helper.TagManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TagLinearLayout extends LinearLayout implements AnimatedEndListener {

    public static final String TAG = TagLinearLayout.class.getSimpleName();

    /**
     * Tag strings in the order they were added; its size is what is checked against the cap of
     * six.
     */
    ArrayList tags = new ArrayList();

    TagListener tagChangeListener;

    private View.OnClickListener deleteClickListener = new TagRemoveClickListener(this);

    public TagLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TagLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * 设置Tag有被改变时的动作监听
     * 
     * @param tagChangeListener
     */
    public void setOnTagChangeListener(TagListener tagChangeListener) {
        this.tagChangeListener = tagChangeListener;
    }

    /**
     * 添加一个标签
     * 
     * @param tag 标签
     * @param animated 是否有动画
     * @param deletable 是否要删除按钮
     * @return 是否添加成功
     */
    public boolean addTag(String tag, LinearLayout.LayoutParams params, boolean animated,
                          boolean deletable) {
        boolean ret = false;
        // Blank tags and a full row are rejected. The listener hears onAdd before the bitmap
        // lookup, so it is called even when the second overload then returns false for a null
        // bitmap.
        if (!StringUtils.isBlank(tag) && tags.size() != 6) {
            if (tagChangeListener != null) {
                tagChangeListener.onAdd(tag);
            }
            ret = addTag(tag, TagManager.getInstance(getContext()).getBitmap(tag), params,
                animated, deletable);

        }
        return ret;
    }

    /**
     * 添加一个标签
     * 
     * @param tag 标签
     * @param animated 是否有动画
     * @param deletable 是否要删除按钮
     * @return 是否添加成功
     */
    public boolean addTag(String tag, Bitmap icon,
                          LinearLayout.LayoutParams params, boolean animated, boolean deletable) {
        boolean ret = false;
        if (null != icon && tags.size() != 6) {
            Context context = getContext();
            Resources resources = context.getResources();

            TagImageView tagImage = new TagImageView(context);
            tagImage.setOnAnimatedEndListner(this);

            // Without caller params each tag wraps its content, with a right margin from
            // AppInfoUtil.pxToDip applied to 16 separating neighbouring tags.
            if (null == params) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, AppInfoUtil.pxToDip(context, 16.0F), 0);
            }

            if (deletable) {
                RelativeLayout tmpRelativeLayout = new RelativeLayout(context);

                int margin = (int) resources.getDimensionPixelSize(R.dimen.delete_button_margin);
                // 新加显示标签的imageview
                RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The tag image is centered and pulled up by the delete margin; the delete button
                // below sits to its right, offset by the same margin from the left and bottom.
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                lp.setMargins(0, -margin, 0, 0);
                tmpRelativeLayout.addView(tagImage, lp);

                // 增加删除按钮
                tagImage.setId(R.id.tag_image_view_tmp);
                ImageView tagDeleteImage = new ImageView(context);
                tagDeleteImage.setOnClickListener(deleteClickListener);
                // Every delete button shares one listener instance; the tag string stored here is
                // the per-button value readable from the clicked view.
                tagDeleteImage.setTag(tag);
                lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.RIGHT_OF, tagImage.getId());
                lp.setMargins(margin, 0, 0, margin);
                tmpRelativeLayout.addView(tagDeleteImage, lp);
                // 显示在容器中
                addView(tmpRelativeLayout, params);
            } else {
                addView(tagImage, params);
            }
            // The bitmap is handed over after the view is attached; an animated start draws its
            // first frame change 150 ms later.
            tagImage.setAnimated(icon, animated);
            tags.add(tag);
            ret = true;
        }
        return ret;
    }

    /**
     * 设置要显示的一组标签
     * 
     * @param tags 标签
     * @param animated 是否有动画
     * @param deletable 是否要删除按钮
     */
    public void setTags(List tags, LinearLayout.LayoutParams params, boolean animated,
                        boolean deletable) {
        // Views and tag strings are cleared together so the list keeps matching the children.
        // Blank entries and those past the sixth are dropped by addTag without notice.
        removeAllViews();
        this.tags.clear();

        if (null != tags && !tags.isEmpty()) {
            Iterator it = tags.iterator();
            while (it.hasNext()) {
                String tag = (String) it.next();
                addTag(tag, params, animated, deletable);
            }
        }
    }

    /**
     * 设置要显示的一组标签
     * 
     * @param icons
     * @param animated 是否有动画
     * @param deletable 是否要删除按钮
     */
    public void setTagIcons(LinkedHashMap icons, LinearLayout.LayoutParams params,
                            boolean animated, boolean deletable) {
        removeAllViews();
        this.tags.clear();

        // LinkedHashMap iteration follows insertion order, so tags appear in the map's order;
        // entries with null bitmaps are skipped.
        if (null != icons && !icons.isEmpty()) {
            Iterator it = icons.keySet().iterator();
            while (it.hasNext()) {
                String tag = (String) it.next();
                Bitmap icon = (Bitmap) icons.get(tag);
                addTag(tag, icon, params, animated, deletable);
            }
        }
    }

    @Override
    public void onAnimatedEnd() {
        // Called by each animated TagImageView when it finishes, so setting several animated tags
        // produces one onClear per tag.
        if (tagChangeListener != null) {
            tagChangeListener.onClear();
        }
    }
}

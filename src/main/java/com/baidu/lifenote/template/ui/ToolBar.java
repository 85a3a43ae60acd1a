/*
 * Builds and drives a horizontal bar of clickable items, one per non-null ToolBarItem passed to
 * setItems. onCreateView inflates the layout and finds the bar, label and hide controls, so it
 * must run before setItems or the setters that use those fields without null checks. setItems
 * fills two parallel lists, itemLayouts and arrowViews, in item order, and the lookup methods find
 * a view by counting only the non-null items before the match. Each item view carries its
 * ToolBarItem as its tag, and onClick passes that tag to the registered BarItemClickListener.
 * Panels call selectItemsByType, clearItemsByType, setTitle, setBarVisible and
 * setHideButtonVisible to adapt the bar while shown.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.NoteLog;

import java.util.LinkedList;
import java.util.List;

/**
 * 工具条用户交互
 */
public class ToolBar extends Fragment implements View.OnClickListener {
    /**
     * Used as the log tag for the verbose messages in setItems.
     */
    public static final String TAG = ToolBar.class.getSimpleName();

    /**
     * item点击事件接口监听
     */
    private BarItemClickListener itemClickListener;

    /**
     * Dark grey text, with red, green and blue all 0x33.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);
    /**
     * 工具条显示的子项控件信息（与setItems搭配使用）
     */
    private List items;

    /**
     * 控件响应的事件源
     */
    private Context context;

    /**
     * Set in onCreateView; setItems and the image setters read colors from it.
     */
    private Resources resources;

    /**
     * 工具条布局
     */
    private LinearLayout barLayout;

    /**
     * Shows the text passed to setTitle.
     */
    private TextView labelView;

    /**
     * 工具条收起控件区域
     */
    private View hideBarView;

    /**
     * 工具条收回控件
     */
    private View toolBarHideView;

    /**
     * 工具条收回文字控件
     */
    private TextView toolBarHideText;

    /**
     * One RelativeLayout per non-null entry of items, in the same order; null entries get no view,
     * so an item's index here is the count of non-null items before it.
     */
    private List itemLayouts;

    /**
     * Arrow image of each item layout, kept in step with itemLayouts.
     */
    private List arrowViews;


    /**
     * 初始化工具条子项控件，由使用者向容器中传入一组以ToolBarItem为项的集合来初始化子项。
     *
     * @param value 组合项的集合
     */
    public void setItems(List value) {
        // A null list is stored and nothing is built, so views from an earlier call stay on
        // screen.
        items = value;
        if (items == null) {
            return;
        }
        // Without an attached activity the new list is kept but no views are built.
        this.context = getActivity();
        if (context == null) {
            return;
        }

        // 初始化子项view集合为空
        itemLayouts = new LinkedList();
        arrowViews = new LinkedList();

        // 清空可能已经存在在布局中的子项控件
        barLayout.removeAllViews();
        for (Object obj : items) {
            ToolBarItem barExtra = (ToolBarItem) obj;
            if (barExtra == null) {
                continue;
            }

            // dip
            int imgLen = AppInfoUtil.dipToPx(context, 33);
            int marginLen = AppInfoUtil.dipToPx(context, 4);

            // The icon and its mask share these params, so the mask sits exactly over the icon,
            // centered with the same margin.
            RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(imgLen, imgLen);
            ivLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            ivLp.setMargins(0, marginLen, 0, 0);

            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // getIndex is passed as a RelativeLayout rule verb for the text; -1 means no rule was
            // given, so the text is centered.
            if (barExtra.getIndex() != -1) {
                tvLp.addRule(barExtra.getIndex());
            } else {
                tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            RelativeLayout item = new RelativeLayout(context);
            TextView textView = new TextView(context);
            textView.setTextSize(18);
            textView.setTextColor(DEFAULT_TEXT_COLOR);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setId(R.id.toolbar_item_text);
            item.addView(textView, tvLp);
            textView.setVisibility(View.GONE);

            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setId(R.id.toolbar_item_image);

            ImageView maskImageView = new ImageView(context);
            maskImageView.setScaleType(ImageView.ScaleType.CENTER);
            maskImageView.setBackgroundResource(R.drawable.mask);

            item.addView(imageView, ivLp);
            item.addView(maskImageView, ivLp);
            imageView.setVisibility(View.GONE);
            // Image source in order of preference: bitmap icon, then selected bitmap, then
            // drawable resource from getCode; 0 counts as no resource, leaving the view empty but
            // still made visible.
            if (barExtra.getIcon() != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), barExtra.getIcon());
                imageView.setImageDrawable(drawable);
            } else if (barExtra.getSelectedIcon() != null) {
                imageView.setImageBitmap(barExtra.getSelectedIcon());
            } else if (barExtra.getCode() != 0) {
                imageView.setImageResource(barExtra.getCode());
            }
            imageView.setVisibility(View.VISIBLE);


            // A visible item shows the badge when its count is above 0, a hidden one only above 1.
            // Example: badge 1 on a hidden item draws nothing; badge 2 draws an overlay reading 2.
            int flag = barExtra.isVisible() ? 0 : 1;
            if (barExtra.getBadge() > flag) {
                TextView badgeOverlay = new TextView(context);
                badgeOverlay.setTextSize(10);
                badgeOverlay.setTextColor(Color.WHITE);
                badgeOverlay.setGravity(Gravity.CENTER);
                badgeOverlay.setText(String.valueOf(barExtra.getBadge()));
                badgeOverlay.setBackgroundResource(R.drawable.toolbar_multi_image_count_bg);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Pinned to the icon's top-right corner by its id, then pulled 5 dp right and 3 dp
                // up with negative margins so it overlaps the corner.
                param.addRule(RelativeLayout.ALIGN_TOP, R.id.toolbar_item_image);
                param.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toolbar_item_image);
                param.rightMargin = -AppInfoUtil.dipToPx(context, 5);
                param.topMargin = -AppInfoUtil.dipToPx(context, 3);
                item.addView(badgeOverlay, param);
            }

            // Only items without a bitmap icon get a background: the pressed color when checked,
            // otherwise the normal one.
            if (barExtra.getIcon() == null) {
                if (barExtra.isChecked()) {
                    imageView.setBackgroundColor(resources.getColor(R.color.pressed_background));
                } else {
                    imageView.setBackgroundColor(resources.getColor(R.color.normal_background));
                }
            }

            NoteLog.verbose(TAG, "barExtra.isIchangeBack():" + barExtra.isChecked());
            NoteLog.verbose(TAG, "barExtra.title():" + barExtra.getText());

            if (resources != null) {
                item.setBackgroundColor(resources.getColor(R.color.clear));
            }
            // The tag lets onClick recover this ToolBarItem without a lookup.
            item.setOnClickListener(this);
            item.setTag(barExtra);

            // Weight 1 for every item splits the bar width equally; with four items each takes a
            // quarter.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            ImageView arrowImageView = new ImageView(context);
            arrowImageView.setBackgroundResource(R.drawable.toolbar_arrow);
            // The arrow starts out matching the item's enabled flag; selectItemsByType and
            // clearItemsByType change it later.
            if (barExtra.isEnabled()) {
                arrowImageView.setVisibility(View.VISIBLE);
            } else {
                arrowImageView.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            arrowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            arrowLayoutParams.setMargins(0, 0, 0, -AppInfoUtil.dipToPx(context, 2));
            item.addView(arrowImageView, arrowLayoutParams);


            // Both lists grow only here, once per non-null item, which keeps their indexes aligned
            // with each other.
            barLayout.addView(item, lp);
            arrowViews.add(arrowImageView);
            itemLayouts.add(item);
        }
    }

    /**
     * 设置工具条的隐藏与可见
     *
     * @param value true:显示工具条 false:隐藏工具条
     */
    public void setBarVisible(boolean value) {
        // Exactly one of the hide area and the item strip is visible after each call.
        if (value) {
            hideBarView.setVisibility(View.GONE);
            barLayout.setVisibility(View.VISIBLE);
        } else {
            hideBarView.setVisibility(View.VISIBLE);
            barLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置图标按钮隐藏与显示
     */
    public void setHideButtonVisible(boolean value) {
        // true shows the text form of the hide control, false the icon form; one of the two is
        // always gone.
        if (value) {
            toolBarHideView.setVisibility(View.GONE);
            toolBarHideText.setVisibility(View.VISIBLE);
        } else {
            toolBarHideView.setVisibility(View.VISIBLE);
            toolBarHideText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_function_bar, container, false);
        resources = getResources();
        barLayout = (LinearLayout) view.findViewById(R.id.functionLinearLayout);

        /*
         * 初始化功能表的固定子项，用来控制功能表显示或隐藏。
         */
        ToolBarItem barHideImage = new ToolBarItem();
        barHideImage.setCode(R.drawable.selector_tool_bar_hide);
        barHideImage.setValue(PanelType.SAVE);
        // 功能表隐藏区域
        hideBarView = view.findViewById(R.id.hide_bar);
        // 功能表隐藏用的可点击图标
        toolBarHideView = view.findViewById(R.id.tool_bar_hide);
        toolBarHideView.setTag(barHideImage);
        toolBarHideView.setOnClickListener(this);

        // 功能表隐藏用的可点击文字图标
        toolBarHideText = (TextView) view.findViewById(R.id.tool_bar_hide_tv);
        toolBarHideText.setTag(barHideImage);
        toolBarHideText.setOnClickListener(this);

        labelView = (TextView) view.findViewById(R.id.tool_bar_label);

        // 默认bar显示
        setBarVisible(true);
        return view;
    }

    /**
     * Enables every item of this type and disables all others. arrowViews holds one entry per
     * non-null item, in the same order.
     */
    public void selectItemsByType(PanelType panelType) {
        if (items != null) {
            // j counts the non-null items seen so far and indexes arrowViews. Example: items [A,
            // null, B] give B the arrow at index 1.
            int j = 0;
            for (int i = 0; i < items.size(); i++) {
                ToolBarItem item = (ToolBarItem) items.get(i);
                if (item != null) {
                    if (item.getType() == panelType) {
                        item.setEnabled(true);
                        View arrowImageView = (View) arrowViews.get(j);
                        arrowImageView.setVisibility(View.VISIBLE);
                    } else {
                        item.setEnabled(false);
                        View arrowImageView = (View) arrowViews.get(j);
                        arrowImageView.setVisibility(View.GONE);
                    }
                    j++;
                }
            }
        }
    }

    /**
     * 去掉指定类型选中状态
     */
    public void clearItemsByType(PanelType Type) {
        // Unlike selectItemsByType, items of other types are left as they are.
        if (items != null) {
            int j = 0;
            for (int i = 0; i < items.size(); i++) {
                ToolBarItem item = (ToolBarItem) items.get(i);
                if (item != null && item.getType() == Type) {
                    item.setEnabled(false);
                    View arrowImageView = (View) arrowViews.get(j);
                    if (arrowImageView != null) {
                        arrowImageView.setVisibility(View.GONE);
                    }
                }
                // j advances for every non-null item, matched or not, to stay aligned with
                // arrowViews.
                if (item != null) {
                    j++;
                }
            }
        }
    }


    /**
     * 设置标题
     *
     * @param title 显示文字
     */
    public void setTitle(String title) {
        labelView.setText(title);
    }

    /**
     * 设置选中工具条项图标
     *
     * @param data     用于匹配的数据参考对象
     * @param bitmapId 设置的图标id
     */
    public void setItemImage(Object data, int bitmapId) {
        // 集合为空，或者点击的目标控件为空不处理
        if (items == null || items.size() == 0 || itemLayouts == null || itemLayouts.size() == 0) {
            return;
        }
        // Matches by reference on getValue, not equals, and stops at the first match; layoutIndex
        // counts the non-null items skipped so it points at the right entry in itemLayouts.
        int layoutIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ToolBarItem item = (ToolBarItem) items.get(i);
            if (item == null || item.getValue() != data) {
                if (item != null) {
                    layoutIndex++;
                }
                continue;
            }
            View view = (View) itemLayouts.get(layoutIndex);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.toolbar_item_image);
                if (imageView != null) {
                    // The background is reset to normal and the text hidden, so the new image
                    // replaces any pressed look.
                    imageView.setBackgroundColor(resources.getColor(R.color.normal_background));
                    imageView.setImageResource(bitmapId);
                    imageView.setVisibility(View.VISIBLE);
                }
                TextView txt = (TextView) view.findViewById(R.id.toolbar_item_text);
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * 控制某个按钮的按下状态
     *
     * @param object  标识item
     * @param pressed 是否按下
     */
    public void setItemPressed(Object object, boolean pressed) {
        // 集合为空，或者点击的目标控件为空不处理
        if (items == null || items.size() == 0 || itemLayouts == null || itemLayouts.size() == 0) {
            return;
        }
        // Same reference match and index counting as setItemImage; only the image background
        // changes.
        int layoutIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ToolBarItem barExtra = (ToolBarItem) items.get(i);
            if (barExtra == null || barExtra.getValue() != object) {
                if (barExtra != null) {
                    layoutIndex++;
                }
                continue;
            }
            View view = (View) itemLayouts.get(layoutIndex);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.toolbar_item_image);
                if (imageView != null) {
                    if (pressed) {
                        imageView.setBackgroundColor(resources.getColor(R.color.pressed_background));
                    } else {
                        imageView.setBackgroundColor(resources.getColor(R.color.normal_background));
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // 没有监听，或者点击的目标控件没有tag不处理
        if (itemClickListener == null || view.getTag() == null) {
            return;
        }
        Object object = view.getTag();
        if (!(object instanceof ToolBarItem)) {
            return;
        }

        ToolBarItem toolBarItem = (ToolBarItem) object;
        itemClickListener.onBarItemClick(toolBarItem);
    }

    /**
     * 设置图标项点击侦听
     *
     * @param listener 外部接口侦听当前工具条点击事件
     */
    public void setItemClickListener(BarItemClickListener listener) {
        // Replaces any earlier listener; null turns click forwarding off.
        itemClickListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

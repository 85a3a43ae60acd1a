/*
 * Shows a wrap-content popup holding three theme buttons; a tap on any of them goes to the
 * listener given to setThemeClickListener, if one is set, and then closes the popup. The content
 * view is made focusable in touch mode so MenuKeyDismissListener can receive its key events.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.baidu.lifenote.R;

public class ThemePopupWindow extends PopupWindow implements View.OnClickListener {
    private View.OnClickListener themeClickListener;

    public ThemePopupWindow(Context context) {
        super(context);
        View dropdown = LayoutInflater.from(context).inflate(R.layout.menu_popup_window, null,
                false);
        View red = dropdown.findViewById(R.id.btn_theme_red);
        red.setOnClickListener(this);
        View blue = dropdown.findViewById(R.id.btn_theme_blue);
        blue.setOnClickListener(this);
        View white = dropdown.findViewById(R.id.btn_theme_white);
        white.setOnClickListener(this);
        dropdown.setFocusableInTouchMode(true);
        dropdown.setOnKeyListener(new MenuKeyDismissListener(this));
        setAnimationStyle(R.style.menu_popup_anim_style);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setClippingEnabled(true);
        setContentView(dropdown);
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void setThemeClickListener(View.OnClickListener themeClickListener) {
        this.themeClickListener = themeClickListener;
    }

    @Override
    public void onClick(View v) {
        if (themeClickListener != null) {
            themeClickListener.onClick(v);
        }
        // Dismisses after every theme tap, whether or not a listener is set; the clicked view is
        // passed on so the listener can tell the buttons apart by id.
        dismiss();
    }
}

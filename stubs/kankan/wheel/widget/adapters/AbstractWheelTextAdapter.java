/*
 * Stand-in for the android-wheel library (kankan.wheel.widget.adapters): the
 * base of the text adapters. Each item is a single-line, centred TextView with the item's text;
 * configureTextView styles it and setTextSize sets its text size (sp).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    private static final int TEXT_COLOR = 0xFF585858;

    protected Context context;

    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Number of items. */
    public abstract int getItemsCount();

    /** Text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    /** Text size of the items, in sp. */
    public void setTextSize(int size) {
        textSize = size;
    }

    /** The view of the item at index (convertView is reused when it is a TextView), or null. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(context);
        view.setText(getItemText(index));
        configureTextView(view);
        return view;
    }

    /** Styles an item's view. */
    protected void configureTextView(TextView view) {
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setSingleLine(true);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}

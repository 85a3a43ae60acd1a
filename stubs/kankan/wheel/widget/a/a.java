/*
 * Stand-in for the obfuscated android-wheel library (kankan.wheel.widget.a = its adapters): the
 * base of the text adapters. Each item is a single-line, centred TextView with the item's text;
 * a(TextView) styles it and b(int) sets its text size (sp).
 */
package kankan.wheel.widget.a;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class a {

    private static final int TEXT_COLOR = 0xFF585858;

    protected Context b;

    private int textSize = 24;

    protected a(Context context) {
        b = context;
    }

    /** Number of items. */
    public abstract int getItemsCount();

    /** Text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    /** Text size of the items, in sp. */
    public void b(int size) {
        textSize = size;
    }

    /** The view of the item at index (convertView is reused when it is a TextView), or null. */
    public View a(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(b);
        view.setText(getItemText(index));
        a(view);
        return view;
    }

    /** Styles an item's view. */
    protected void a(TextView view) {
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setSingleLine(true);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}

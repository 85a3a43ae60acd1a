/*
 * Stand-in for the obfuscated android-wheel library: the adapter over an array of items.
 */
package kankan.wheel.widget.a;

import android.content.Context;

public class c extends a {

    private final Object[] items;

    public c(Context context, Object[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        Object item = items[index];
        return item == null ? "" : item.toString();
    }
}

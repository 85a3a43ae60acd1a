/*
 * Stand-in for the android-wheel library: the adapter over an array of items.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter extends AbstractWheelTextAdapter {

    private final Object[] items;

    public ArrayWheelAdapter(Context context, Object[] items) {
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

/*
 * Stand-in for the obfuscated android-wheel library: the adapter over the numbers min..max.
 */
package kankan.wheel.widget.a;

import android.content.Context;

public class d extends a {

    private final int min;

    private final int max;

    public d(Context context, int min, int max) {
        super(context);
        this.min = min;
        this.max = max;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return Integer.toString(min + index);
    }
}

/*
 * Orders TemplateItem objects by ascending ratio. compare casts both arguments, so any other type
 * throws ClassCastException.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.ui.helper.TemplateItem;

import java.util.Comparator;

class PointComparator implements Comparator {
    
    final ShowActivity activity;
    PointComparator(ShowActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public int compare(Object first, Object second) {
        return compareByValue(
                (TemplateItem) first, (TemplateItem) second);
    }

    public int compareByValue(TemplateItem pre, TemplateItem cur) {
        // The sign of the float difference gives the result. For example, 0.3 against 0.5 gives
        // -0.2 and so -1. A NaN ratio fails both tests and gives 0.
        float result = pre.getRatio() - cur.getRatio(); 
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        } else {
            return 0;
        }
    }
}

/*
 * Interface over raw Lists: findIndex returns an int for a position, and updateItems takes
 * elements.
 */
package com.baidu.lifenote.ui.widget;

import java.util.List;

public interface ListProcessor {

    int findIndex(int position, List items);

    void updateItems(List elements);
}

/*
 * Read-only iterator over a PatternLockView path. The wrapped iterator yields Points used as cell
 * indices, x first and y second, and each becomes the center of view.cells[x][y]; remove throws.
 */
package com.baidu.lifenote.ui.widget;

import android.graphics.Point;

import java.util.Iterator;

class PatternCellIterator implements Iterator {

    final PatternLockView view;

    private Iterator iterator;

    public PatternCellIterator(PatternLockView view, Iterator iterator) {
        this.view = view;
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return nextCell();
    }

    public Point nextCell() {
        Point element = (Point) iterator.next();
        return view.cells[element.x][element.y].getCenter();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Toggles the top and bottom fade masks of the note-type list as it scrolls. Each mask is hidden
 * only when its edge of the content is fully on screen. Nothing changes while the list has no
 * children.
 */
package com.baidu.lifenote.ui.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;

class NoteTypeListScrollListener implements AbsListView.OnScrollListener {
    final UserHomeView owner;

    NoteTypeListScrollListener(UserHomeView homeView) {
        owner = homeView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (owner.noteTypeList.getChildAt(0) != null) {
            // Fully scrolled up means item 0 is first and its top sits exactly at 0; a scroll of
            // even one pixel shows the mask.
            if (owner.noteTypeList.getChildAt(0).getTop() == 0 && 0 == firstVisibleItem) {
                owner.maskLayerTop.setVisibility(View.INVISIBLE);
            } else {
                owner.maskLayerTop.setVisibility(View.VISIBLE);
            }

            // The bottom mask can only hide once the last item is among the visible ones.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                Rect rect = new Rect();
                int lastView = view.getLastVisiblePosition() - view.getFirstVisiblePosition();
                View lastChild = view.getChildAt(lastView);
                lastChild.getGlobalVisibleRect(rect);
                // Compares the last child's full height with its on-screen height. For example,
                // height 120 with a visible rect of 100 means it is clipped, so the mask stays.
                if (lastChild.getHeight() == rect.bottom - rect.top) {
                    owner.maskLayerBottom.setVisibility(View.INVISIBLE);
                } else {
                    owner.maskLayerBottom.setVisibility(View.VISIBLE);
                }
            } else {
                owner.maskLayerBottom.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Callback for a tap on an image panel slot; it receives the tapped view and the slot position.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, int position);

}

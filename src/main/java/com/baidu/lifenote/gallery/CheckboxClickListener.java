/*
 * Flips the holder's CheckBox each time the surrounding click area is tapped, so a tap anywhere on
 * the area toggles the box.
 */
package com.baidu.lifenote.gallery;

import android.view.View;

class CheckboxClickListener implements View.OnClickListener
{
    
    final ImageGridViewHolder holder;
    
    CheckboxClickListener(ImageGridViewHolder holder)
    {
        this.holder = holder;
    }
    
    @Override
    public void onClick(View v)
    {
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }
}

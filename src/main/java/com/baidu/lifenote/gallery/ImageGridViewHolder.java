/*
 * Caches a grid cell's thumbnail, checkbox and checkbox click area. At construction it makes a tap
 * on the area toggle the checkbox through CheckboxClickListener.
 */
package com.baidu.lifenote.gallery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.baidu.lifenote.R;

class ImageGridViewHolder
{
    
    ImageView thumbView;
    
    View checkboxArea;
    
    CheckBox checkBox;
    
    ImageGridViewHolder(View view)
    {
        thumbView = (ImageView)view.findViewById(R.id.image_thumb);
        checkboxArea = view.findViewById(R.id.checkbox_clickarea);
        checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        
        checkboxArea.setOnClickListener(new CheckboxClickListener(this));
    }
}

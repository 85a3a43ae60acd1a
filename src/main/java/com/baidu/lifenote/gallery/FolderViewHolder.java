/*
 * Looks up a folder row's thumbnail, name and count views once, so FolderListAdapter.getView can
 * rebind a recycled row from its tag without searching again.
 */
package com.baidu.lifenote.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;

class FolderViewHolder
{
    
    ImageView thumbView;
    
    TextView nameView;
    
    TextView countView;
    
    FolderViewHolder(View view)
    {
        thumbView = (ImageView)view.findViewById(R.id.folder_thumb);
        nameView = (TextView)view.findViewById(R.id.name);
        countView = (TextView)view.findViewById(R.id.count);
    }
}

/*
 * Opens NotebookEditActivity for a notebook row of the classify list when that row's edit button
 * is clicked, and passes the NoteType under the "NOTEBOOK" extra.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.view.View;

import com.baidu.lifenote.type.NoteType;

class ClassifyEditClickListener implements View.OnClickListener {
    final ClassifySelAdapter adapter;
    final int position;
    
    ClassifyEditClickListener(ClassifySelAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    
    @Override
    public void onClick(View v) {
       // getItem returns null for a position outside the list, so this instanceof test also skips
       // stale positions as well as the option rows.
       if(adapter.getItem(position) instanceof NoteType) {
           NoteType noteType = (NoteType)adapter.getItem(position);
           Intent intent = new Intent(adapter.context, NotebookEditActivity.class);
           intent.putExtra("NOTEBOOK", noteType);
           adapter.context.startActivity(intent);
       }
    }
}

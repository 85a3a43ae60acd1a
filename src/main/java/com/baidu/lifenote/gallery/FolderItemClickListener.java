/*
 * When a folder row is tapped, marks that position as selected in the activity's folder adapter,
 * refreshes the list, then hides the folder list.
 */
package com.baidu.lifenote.gallery;

import android.view.View;
import android.widget.AdapterView;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
	
	final ImageSelectorActivity activity;
	
	FolderItemClickListener(ImageSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView av, View view, int pos, long id) {
		activity.folderAdapter.selectFolder(pos);
		activity.folderAdapter.notifyDataSetChanged();
		activity.hideFolderList();
	}

}

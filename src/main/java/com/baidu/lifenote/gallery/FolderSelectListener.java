package com.baidu.lifenote.gallery;

/**
 * FolderListAdapter calls this when the selection changes, including its initial choice of the
 * first folder.
 */
public interface FolderSelectListener
{
    
    /**
     * Triggered when selected new folder
     */
    void onSelectedFolder(FolderInfo folder);
    
}

/*
 * Feeds the folder list. Each row shows a folder's cover through the shared ImageLoader, its
 * display name and its image count, and the one selected row gets a tinted background. The
 * selection is held as an index, and moving it to a new index reports that folder to the
 * FolderSelectListener. The constructor always selects index 0 for a non-empty list. setFolders
 * selects index 0 only when the current index is unset or out of range.
 */
package com.baidu.lifenote.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.lifenote.R;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter
{
    private Context context;
    
    private LayoutInflater inflater;
    
    private ImageLoader imageLoader;
    
    /**
     * -1 means nothing is selected yet, which makes the first selectFolder(0) count as a change
     * and fire.
     */
    private int selectedPosition = -1;
    
    private FolderSelectListener listener;
    
    private ArrayList folders;
    
    @Override
    public Object getItem(int position)
    {
        return getFolder(position);
    }
    
    FolderListAdapter(Context context, ArrayList folders, ImageLoader imageLoader,
            FolderSelectListener listener)
    {
        this.context = context;
        this.folders = folders;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
        
        // The listener is assigned above, so this first selection reaches it during construction.
        // The caller must have its folder data ready before creating the adapter.
        if (folders != null && folders.size() > 0)
        {
            selectFolder(0);
        }
    }
    
    public void selectFolder(int position)
    {
        // Re-selecting the current index does nothing, so the listener hears each change only
        // once.
        if (selectedPosition != position)
        {
            selectedPosition = position;
            if (listener != null)
            {
                listener.onSelectedFolder((FolderInfo)folders.get(position));
            }
        }
    }
    
    public void setFolders(ArrayList folders)
    {
        this.folders = folders;
        // An index still in range is kept even if the list changed under it, and the listener is
        // not told. Only an unset or out-of-range index resets to 0: old index 4 with a 3-folder
        // list becomes 0.
        if (folders != null && folders.size() > 0
                && (selectedPosition < 0 || selectedPosition >= folders.size()))
        {
            selectFolder(0);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return folders == null ? 0 : folders.size();
    }
    
    public FolderInfo getFolder(int position)
    {
        return (FolderInfo)folders.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FolderViewHolder holder;
        View view = convertView;
        // Rows are recycled: a new row is inflated and tagged with its holder once, and later
        // binds reuse that holder from the tag.
        if (view == null)
        {
            view = inflater.inflate(R.layout.gallery_image_folder_item, parent, false);
            holder = new FolderViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (FolderViewHolder)view.getTag();
        }
        
        FolderInfo item = getFolder(position);
        
        // setup item
        imageLoader.displayImage(item.coverImage.path, holder.thumbView);
        holder.nameView.setText(item.getDisplayName(context));
        holder.countView.setText(context.getString(R.string.gallery_count, item.imageCount));
        
        // setup selected state
        if (selectedPosition == position)
        {
            view.setBackgroundColor(0xCC2587F5);
        }
        else
        {
            view.setBackgroundDrawable(null);
        }
        
        return view;
    }
}

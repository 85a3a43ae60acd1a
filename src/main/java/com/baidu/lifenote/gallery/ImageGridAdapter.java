/*
 * Feeds the image grid. Each cell shows one image's thumbnail through the shared ImageLoader and a
 * checkbox whose state comes from the ImageSelectionListener. Taps on a cell's checkbox area come
 * to this adapter. It follows a chain of tags from the area to its CheckBox and from the CheckBox
 * to its ImageInfo. The listener then accepts or refuses the change before the box is checked or
 * cleared. A null image list shows an empty grid.
 */
package com.baidu.lifenote.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.baidu.lifenote.R;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter implements View.OnClickListener
{
    private final LayoutInflater inflater;
    
    private final ImageLoader imageLoader;
    
    private final ImageSelectionListener listener;
    
    private ArrayList images;
    
    @Override
    public Object getItem(int position)
    {
        return getImage(position);
    }
    
    public ImageGridAdapter(Context context, ArrayList images, ImageLoader imageLoader,
            ImageSelectionListener listener)
    {
        this.images = images;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
    }
    
    public void setImages(ArrayList images)
    {
        this.images = images;
        notifyDataSetChanged();
    }
    
    public ArrayList getImages()
    {
        return images;
    }
    
    @Override
    public int getCount()
    {
        return images == null ? 0 : images.size();
    }
    
    public ImageInfo getImage(int position)
    {
        return (ImageInfo)images.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageGridViewHolder holder;
        View view = convertView;
        if (view == null)
        {
            view = inflater.inflate(R.layout.gallery_image_folder_preview_item, parent, false);
            holder = new ImageGridViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ImageGridViewHolder)view.getTag();
        }
        
        ImageInfo image = getImage(position);
        imageLoader.displayImage(image.path, holder.thumbView);
        
        // The check state is set on every bind, in both branches, because a recycled cell keeps
        // the state of the image it showed before. With no listener, every box shows unchecked.
        if (listener != null && listener.isSelectedImage(image))
        {
            holder.checkBox.setChecked(true);
        }
        else
        {
            holder.checkBox.setChecked(false);
        }
        
        // The tags are rebound on every bind for the same reason: a recycled cell's area must
        // point at its current image, not at the one it last showed.
        holder.checkBox.setTag(image);
        holder.checkboxArea.setTag(holder.checkBox);
        // This replaces the toggle listener that the holder constructor installed, so taps go
        // through onClick below and the listener decides the new state.
        holder.checkboxArea.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.checkbox_clickarea:
                Object obj = v.getTag();
                if (obj instanceof CheckBox)
                {
                    CheckBox checkBox = (CheckBox)obj;
                    obj = checkBox.getTag();
                    // A missing or wrong tag, or no listener, leaves the box untouched.
                    if (!(obj instanceof ImageInfo) || listener == null)
                    {
                        return;
                    }
                    
                    // The box's current state picks the request: unchecked asks to select, checked
                    // asks to unselect. The box changes only if the listener returns true. At the
                    // selection limit, onSelectImage returns false and the box stays clear.
                    if (!checkBox.isChecked())
                    {
                        if (listener.onSelectImage((ImageInfo)obj))
                        {
                            checkBox.setChecked(true);
                        }
                    }
                    else
                    {
                        if (listener.onUnselectImage((ImageInfo)obj))
                        {
                            checkBox.setChecked(false);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
}

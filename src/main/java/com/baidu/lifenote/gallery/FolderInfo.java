/*
 * Holds one image folder's name, cover image and image count, and orders folders for the folder
 * list. The "Camera" folder sorts first, then the folder named by the Chinese literal, then the
 * rest by cover timestamp, newest first. getDisplayName swaps "Camera" for a localized label. The
 * name must be set before either method is called.
 */
package com.baidu.lifenote.gallery;

import android.content.Context;

import com.baidu.lifenote.R;

public class FolderInfo implements Comparable
{
    private String name;
    
    ImageInfo coverImage;
    
    int imageCount;
    
    @Override
    public int compareTo(Object another)
    {
        return compareFolder((FolderInfo)another);
    }
    
    void setName(String name)
    {
        this.name = name;
    }
    
    String getName()
    {
        return name;
    }
    
    public String getDisplayName(Context context)
    {
        return name.equals("Camera") ? context.getString(R.string.gallery_my_camera) : name;
    }
    
    /**
     * Traced: if this folder is "Camera" it returns -1 whatever the other is, and if only the
     * other is "Camera" it returns 1. The Chinese-named folder is handled the same way next.
     * Otherwise the covers decide: this 100 against other 200 returns 1, putting the other first,
     * and equal timestamps return 0. Both covers must be non-null.
     */
    public int compareFolder(FolderInfo another)
    {
        if (!name.equals("Camera"))
        {
            if (another.name.equals("Camera"))
            {
                return 1;
            }
            
            if (!name.equals("我的照片"))
            {
                if (another.name.equals("我的照片"))
                {
                    return 1;
                }
                if (another.coverImage.timestamp > coverImage.timestamp)
                {
                    return 1;
                }
                if (another.coverImage.timestamp == coverImage.timestamp)
                {
                    return 0;
                }
            }
        }
        return -1;
    }
}

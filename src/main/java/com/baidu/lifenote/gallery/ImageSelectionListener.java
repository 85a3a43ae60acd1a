/*
 * The grid's selection contract: the boolean results say whether a select or unselect was
 * accepted.
 */
package com.baidu.lifenote.gallery;

public interface ImageSelectionListener
{
    
    boolean onSelectImage(ImageInfo image);
    
    boolean onUnselectImage(ImageInfo image);
    
    boolean isSelectedImage(ImageInfo image);
    
}

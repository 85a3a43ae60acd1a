/*
 * Holds a LoadImageTask weakly for an ImageView tag; getTask returns null once the task has been
 * collected.
 */
package com.baidu.lifenote.gallery;

import java.lang.ref.WeakReference;

class TaskReference
{
    private final WeakReference taskRef;
    
    TaskReference(LoadImageTask task)
    {
        taskRef = new WeakReference(task);
    }
    
    public LoadImageTask getTask()
    {
        return (LoadImageTask)taskRef.get();
    }
}

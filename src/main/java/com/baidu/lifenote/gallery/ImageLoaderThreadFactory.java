/*
 * Names each loader pool thread "ImageLoaderTask #n", counting from 1. The atomic counter keeps
 * names distinct when threads are created concurrently.
 */
package com.baidu.lifenote.gallery;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class ImageLoaderThreadFactory implements ThreadFactory
{
    
    private final AtomicInteger threadCount = new AtomicInteger(1);
    
    @Override
    public Thread newThread(Runnable r)
    {
        return new Thread(r, "ImageLoaderTask #"
                + threadCount.getAndIncrement());
    }
}

/*
 * Fixed StoragePaths built by setUserDirectory: getRootDir returns the resolved storage base,
 * getCacheDir returns the per-user folder, and getDataDir always returns null.
 */
package com.baidu.lifenote.util;

import com.baidu.lifenote.common.StoragePaths;

class StorageConfig implements StoragePaths
{
    private String rootDir;
    private String userDir;
    
    public void setRootDir(String root)
    {
        rootDir = root;
    }
    
    public void setUserDir(String folder)
    {
        userDir = folder;
    }

    @Override
    public String getRootDir()
    {
        return rootDir;
    }

    @Override
    public String getCacheDir()
    {
        return userDir;
    }

    @Override
    public String getDataDir()
    {
        return null;
    }

}

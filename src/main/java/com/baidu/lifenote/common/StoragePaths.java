/*
 * Supplies the root, cache and data directory paths that FileUtil builds on.
 */
package com.baidu.lifenote.common;

public interface StoragePaths {

	public String getRootDir();
	public String getCacheDir();
	public String getDataDir();
}

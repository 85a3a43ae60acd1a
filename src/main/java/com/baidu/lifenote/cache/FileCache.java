package com.baidu.lifenote.cache;

import com.baidu.lifenote.common.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persisted with Java serialization: open reads a saved instance back and save writes one out.
 */
public class FileCache implements Serializable{
	private int entryCount = 0; 
	private long totalBytes = 0;
	private File cacheDir;
	private int nextKey = 0;
	private int maxSize; // cache最大不能超过的大小
	private final int maxEntries = 32;
	/**
	 * Access-ordered (third argument true), so iteration starts at the least recently accessed
	 * entry, and evict removes from that end. add also locks this map so its counter updates
	 * happen together with the put.
	 */
	private final Map entries = Collections
			.synchronizedMap(new LinkedHashMap(maxEntries, 0.75F, true));
	
	
      public FileCache() {
		super();
	}
	// 创建一个保存缓存文件的类

	/**
	 * @param cacheTilesDir 缓存文件的文件夹
	 * @param cacheSize 分配的缓存大小
	 */
	private FileCache(File cacheTilesDir, int cacheSize) {
		cacheDir = cacheTilesDir;
		maxSize = cacheSize;
	}

	/**
	 * @param cacheTilesDir:缓存文件的文件夹
	 * @param cacheSize:分配的缓存大小，不大于0时使用16M
	 * @param filename:保存缓存信息的文件名
	 * @return:读出或新建的缓存，可能为null
	 */
	public static FileCache open(File cacheTilesDir, int cacheSize,	File filename) {
		// A cacheSize of 0 is allowed and becomes 16 MB below; only negative sizes are rejected.
		if (cacheTilesDir == null || cacheSize < 0 || filename == null) {
			throw new IllegalArgumentException(
					"check if filename exsits or wrong cache size "); 
		}

		FileCache cache = null;
		
		// Any read failure, including a missing file on first run, leaves cache null so that a new
		// one may be built.
		FileInputStream fileInputStream = null;
		try { // 把这个 文件 的信息 读出来
			fileInputStream = new FileInputStream(filename);
			ObjectInputStream objectInputStream = new ObjectInputStream(
					fileInputStream);
			cache = (FileCache) objectInputStream.readObject();
			objectInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        
		//没有读出已保存的缓存，并且可用空间大于设定的缓存大小
		if (cache == null && cacheTilesDir.isDirectory()
				&& cacheTilesDir.canWrite()
				&& FileUtil.getAvailableSpace(cacheTilesDir.toString()) > cacheSize) {
			cache = new FileCache(cacheTilesDir,
					(cacheSize > 0 ? cacheSize : 16 * 1024 * 1024));// 16M
		}

		// Null when nothing was read and the directory was missing, not writable or short of
		// space; callers must handle it.
		return cache;
	}

	public void add(File file) {
		synchronized (entries) {
			// Keys come from a rising counter, so adding the same file twice makes two entries and
			// counts its length twice.
			entries.put(nextKey, file.toString());
			++nextKey; //记录下一个键
			++entryCount;
			totalBytes += file.length();
			evict();
		}

	}

	/**
	 * 回收文件
	 */
	private void evict() {
		// Each pass removes the eldest entry or, when its file is already gone, clears the whole
		// directory and resets both counters.
		while (entryCount > maxEntries || totalBytes > maxSize) {
			Map.Entry<Integer, String> eldest = (Map.Entry<Integer, String>) entries
					.entrySet().iterator().next();
			if (new File((String) eldest.getValue()).exists()) { // 文件存在
				File file = new File((String) eldest.getValue());
				long len = file.length();
				entries.remove(eldest.getKey());
				file.delete();
				// Recounted from the map rather than decremented.
				entryCount = entries.size();
				totalBytes -= len;
			} else {	//文件不存在，清空文件夹
				clear();
			}

		}
	}

	/**
	 * 清除文件
	 */
	public void clear() {
		clearDirectory(cacheDir);// 删除文件夹中的文件
	}

	private void clearDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		entries.clear();
		entryCount = 0;
		totalBytes = 0;

	}

	/**
	 * Returns false for a null fileName or when writing fails.
	 */
	public static boolean save(File fileName, FileCache cache) {
		boolean saved = true;

		if (fileName == null) {
			saved = false;
		} else {
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(fileName);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(
						fileOutputStream);
				objectOutputStream.writeObject(cache);
				objectOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				saved = false;
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return saved;
	}

}

/*
 * Lays out the app's files on disk and provides file, directory and stream helpers around that
 * layout. Every directory getter starts from a StoragePaths object installed through setProvider,
 * so setProvider must run first or the getters throw NullPointerException; most getters then
 * create their directory if it is absent. Note paths nest as notes/<first three chars of id>/<id>
 * under the cache root, with a draft folder, content.ntml and <type>.dat files inside. The other
 * helpers copy, move, delete, read and write files, mostly reporting failure as false or null
 * after printing the stack trace, and they probe external storage volumes and free space.
 */
package com.baidu.lifenote.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileUtil {

	/**
	 * Shared by all the static path getters; it is null until setProvider is called, and each
	 * later call replaces it.
	 */
	private static StoragePaths provider = null;

	public static void setProvider(StoragePaths provider) {
		FileUtil.provider = provider;
	}

	public static StoragePaths getProvider() {
		return FileUtil.provider;
	}
	final public static String getRootDir() {
		// Throws when setProvider has not been called yet; the tmp, cache, log, private and public
		// getters inherit this.
		if (provider == null)
			throw new NullPointerException();
		return provider.getRootDir();
	}

	final public static String getCacheRoot() {
		if (provider == null)
			throw new NullPointerException();
		return provider.getCacheDir();
	}

	final public static String getDataRoot() {
		if (provider == null)
			throw new NullPointerException();
		return provider.getDataDir();
	}

	final public static String getTmpDir() {
		// Built under the root rather than the cache root, so this is a different folder from
		// getNotesTmpDir; a failed mkdirs is ignored and the path is returned anyway.
		String dir = getRootDir() + File.separator + "tmp";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

	final public static String getCacheDirectory() {
		String dir = getRootDir() + File.separator + "cache";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

    final public static String getLogDir() {
        String dir = getRootDir() + File.separator + "log";
        File path = new File(dir);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        return dir;
    }

	/********* notes dir *********/
	final public static String getNotesDir() {
		// Notes live under the provider's cache directory, not its data directory.
		String dir = getCacheRoot() + File.separator + "notes";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

	final public static String getNotesTmpDir() {
		String dir = getCacheRoot() + File.separator + "tmp";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

    /** 生成新的图片文件存放路径 **/
    final public static Uri newPhotoUri() {
        // Names the photo after the current local time to the second, so a photo taken at 09:05:07
        // gets a name ending in _09_05_07.jpg, and two calls in the same second give the same
        // name. Only the Uri is built; no file or folder is created.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String photoName = dateFormat.format(calendar.getTime()) + ".jpg";
        File file = new File(Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), photoName);
        return Uri.fromFile(file);
    }

	final public static String getNoteDir(String nid) {
		// Passes flag 1 so the note folder is created on disk.
		return ensureNoteDir(nid, 1);
	}

	final public static String ensureNoteDir(String nid, int flag) {
		StringBuilder dir = new StringBuilder(getNotesDir());
		dir.append(File.separator).append(getNoteBucketPath(nid));

		// Bit 0x01 of flag asks for the folder to be created; with flag 0 the path is only
		// computed. Any error during creation is swallowed and the path is still returned.
		if ((flag & 0x01) != 0) {
			try {
				File path = new File(dir.toString());
				if (!path.exists() || !path.isDirectory()) {
					path.mkdirs();
				}
			} catch (Exception e) {
			}
		}
		return dir.toString();
	}

	final public static String getNoteBucketPath(String nid) {
		// Buckets notes by the first three characters of the id, so "abc123" becomes abc/abc123;
		// an id shorter than three characters throws StringIndexOutOfBoundsException.
		return nid.substring(0, 3) + File.separator + nid;
	}

	final public static String getDraftDir(String did) {
		return ensureDraftDir(did, 1);
	}

	final public static String ensureDraftDir(String did, int flag) {
		// Passing the same flag on means the note folder and its draft subfolder are either both
		// created or both left alone.
		StringBuilder dir = new StringBuilder(ensureNoteDir(did, flag));
		dir.append(File.separator).append("draft");
		if ((flag & 0x01) != 0) {
			try {
				File path = new File(dir.toString());
				if (!path.exists() || !path.isDirectory()) {
					path.mkdirs();
				}
			} catch (Exception e) {
			}
		}
		return dir.toString();
	}

	final public static String getContentFile(String nid) {
		return ensureContentFile(nid, 1);
	}

	final public static String ensureContentFile(String nid, int flag) {
		// At most the parent note folder is created; content.ntml itself is never created here.
		StringBuilder dir = new StringBuilder(ensureNoteDir(nid, flag));
		dir.append(File.separator).append("content.ntml");
		return dir.toString();
	}

	final public static String getDataFilePath(String id, String type) {
		// Always creates the note folder; for example id "abc123" with type "img" gives
		// .../notes/abc/abc123/img.dat.
		StringBuilder path = new StringBuilder(getNoteDir(id));
		path.append(File.separator).append(toDataFileName(type));
		return path.toString();
	}

	final public static String getDataFileBucketPath(String id, String type) {
		// Returns a path relative to the notes directory without touching the disk.
		StringBuilder path = new StringBuilder(getNoteBucketPath(id));
		path.append(File.separator).append(toDataFileName(type));
		return path.toString();
	}

	final public static String toDataFileName(String type) {
		return type + ".dat";
	}

	final public static String getContentFileName() {
		return "content.ntml";
	}

	public static String getPrivateDir() {
		String dir = getRootDir() + File.separator + "private";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

	public static String getPublicDir() {
		String dir = getRootDir() + File.separator + "public";
		File path = new File(dir);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		return dir;
	}

	/********* end notes dir *********/

	final public static String getFileExtension(String file) {
		String ext = "";
		if (StringUtils.isBlank(file)) {
			return ext;
		}

		// Returns an empty string when there is no dot or the dot is the last character, as in
		// "readme" or "photo."; "a.B.JPG" gives "jpg".
		int index = file.lastIndexOf('.');
		if (index == -1 || index >= file.length() - 1) {
			return ext;
		}

		ext = file.substring(index + 1).toLowerCase(Locale.getDefault());
		return ext;
	}

	public static boolean fileExists(String filename) {
		if (filename == null) {
			return false;
		}
		File file = new File(filename);
		return file.exists();
	}

	public static void createFile(String path) {
		File f = new File(path);
		try {
			if (!f.exists()) {
				// Parent directories are not created; an IOException, such as one from a missing
				// parent, is only printed.
				f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean ensureDirectory(String path) {
		File dir = new File(path);
		// Reports true when anything exists at the path, even a regular file.
		if (dir.exists())
			return true;
		else
			return dir.mkdirs();
	}

	public static boolean deleteRecursively(File path) {
		boolean ok = false;
		if (path.exists()) {
			// listFiles returns null for a plain file, so a file goes straight to its own delete.
			File[] files = path.listFiles();

			if (files != null) {
				final int N = files.length;
				for (int i = 0; i < N; i++) {
					// Children are removed first because a directory can only be deleted once it
					// is empty. Their results are not checked, so the return value reflects only
					// the top-level delete.
					if (files[i].isDirectory()) {
						deleteRecursively(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
			ok = path.delete();
		}
		return ok;
	}

	public static boolean deletePath(String path) {
		return deleteRecursively(new File(path));
	}

	public static boolean deleteChild(String path, String child) {
		return deleteRecursively(new File(path, child));
	}

	public static boolean renameFile(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		if (!oldFile.exists()) {
			return false;
		}
		return oldFile.renameTo(new File(newPath));
	}

	public static boolean copyPath(String from, String to) {
		if (from == null || to == null) {
			return false;
		}
		File fromFile = new File(from);
		File toFile = new File(to);
		return copyPath(fromFile, toFile);
	}

	public static boolean copyPath(File from, File to) {
		if (from == null || to == null || !from.exists()) {
			return false;
		}

		// A plain string comparison of the paths as given; equal paths count as success and
		// nothing is copied.
		if (from.getPath().equals(to.getPath())) {
			return true;
		}

		if (from.isDirectory())
			return copyDirectory(from, to);
		else
			return copyFileContents(from, to);
	}

	public static boolean copyStream(InputStream fis, OutputStream fos) {
		if (fis == null || fos == null) {
			return false;
		}
		boolean ok = true;
		byte[] buffer = new byte[1024];
		try {
			int len = fis.read(buffer);
			// Stops at the first read that returns zero or end of stream.
			while (len > 0) {
				fos.write(buffer, 0, len);
				len = fis.read(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		} finally {
			// Both streams are closed here whatever happened, so callers must not reuse them; a
			// close failure is printed but does not change the result.
			try {
				fis.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	private static boolean copyFileContents(File from, File to) {
		if (from == null || to == null) {
			return false;
		}

		if (!from.exists()) {
			return false;
		}

		if (from.getPath().equals(to.getPath())) {
			return true;
		}

		// Refuses a directory on either side; copyDirectory handles directories by recursing down
		// to files.
		if (from.isDirectory() || to.isDirectory()) {
			return false; // don't copy contents from directories
		}

		FileChannel source = null;
		FileChannel destination = null;
		try {
			// The FileOutputStream then truncates any existing target, and transferFrom copies
			// source.size() bytes starting at position 0.
			if (!to.exists()) {
				to.createNewFile();
			}
			source = new FileInputStream(from).getChannel();
			destination = new FileOutputStream(to).getChannel();
			destination.transferFrom(source, 0, source.size());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (source != null) {
					source.close();
				}
				if (destination != null) {
					destination.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean moveChildren(File from, File to) {
		// Moves by renaming each child into the target, creating the target first if needed;
		// returns false when the source is missing, not a directory or empty.
		if (from.exists() && from.isDirectory()) {
			File[] files = from.listFiles();
			if (files != null && files.length > 0) {
				if (!to.exists()) {
					to.mkdirs();
				}

				for (File file : files) {
					// Stops at the first failed rename, and the children already moved stay in the
					// destination.
					if (!file.renameTo(new File(to.getAbsolutePath()
							+ File.separator + file.getName()))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	private static boolean copyDirectory(File from, File to) {
		boolean ok = false;
		if (from == null || to == null || !from.exists()) {
			return false;
		}

		String src = from.getPath();
		String dest = to.getPath();

		if (src.equals(dest)) {
			return true;
		}

		if (from.isDirectory()) {
			if (!to.exists()) {
				to.mkdirs();
			} else if (!to.isDirectory()) {
				return false;
			}

			String[] files = from.list();
			if (files != null && files.length > 0) {
				final int N = files.length;
				for (int i = 0; i < N; i++) {
					File nFrom = new File(src + File.separator + files[i]);
					File nTo = new File(dest + File.separator + files[i]);
					if (nFrom.isDirectory()) {
						// Failures in nested copies are ignored; the directory still reports
						// success once every child has been attempted.
						copyDirectory(nFrom, nTo);
					} else {
						copyFileContents(nFrom, nTo);
					}
				}
				ok = true;
			} else
				ok = true;
		}
		return ok;
	}

	public static final boolean writeBytes(String name, byte[] buffs) {
		FileOutputStream fos = null;
		boolean status = true;
		try {
			File file = new File(name);
			// Any existing file is removed first so the new content fully replaces it; any
			// exception, including one from a null buffer, gives false.
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
			fos.write(buffs);
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	public static final boolean writeText(String path, String text) {
		boolean status = true;
		BufferedWriter out = null;
		try {
			// FileWriter overwrites the file and encodes text in the platform default charset.
			out = new BufferedWriter(new FileWriter(path));
			out.write(text);
		} catch (IOException e) {
			status = false;
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return status;
	}


	public static byte[] readBytes(String path) throws IOException {
		File file = new File(path);
		return FileUtil.readBytes(file);
	}

	public static byte[] readBytes(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}
	
	/**
	 * Reads until read returns zero or less. The stream is closed when reading finishes, whether
	 * or not an exception was thrown.
	 */
	public static byte[] readStream(InputStream fis) throws IOException {
		byte[] buffer = new byte[8192];
		int byteCount = 0;

		// Closing this wrapper in the finally block also closes the caller's stream.
		fis = new BufferedInputStream(fis);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			while ((byteCount = fis.read(buffer, 0, buffer.length)) > 0)
				baos.write(buffer, 0, byteCount);
		} finally {
			fis.close();
		}
		return baos.toByteArray();
	}

	public static long getPathSize(String path) {
		return getDirSize(new File(path));
	}

	public static long getDirSize(File file) {
		long size = 0;

		if (file != null && file.exists()) {
			// Starts with the entry's own length, then adds each file's length and recurses into
			// subdirectories; for a plain file, listFiles returns null, so only its own length
			// counts.
			size = file.length();
			File[] files = file.listFiles();
			if (files != null) {
				for (final File child : files) {
					if (child.isDirectory()) {
						size += getDirSize(child);
					} else {
						size += child.length();
					}
				}
			}
		}
		return size;
	}

	public static byte[] readFileBytes(String filePath) {
		byte[] buffer = null;

		File file = new File(filePath);
		// Returns null for a missing path, for a directory, or for a file whose available()
		// reports zero.
		if (!file.exists() || !file.isFile()) {
			return buffer;
		}

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filePath);
			// Sizes the buffer from available() and fills it with a single read call.
			int length = fin.available();
			if (length > 0) {
				buffer = new byte[length];
				fin.read(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	public static boolean bytesEqual(byte[] b1, byte[] b2) {
		// Both arrays must be non-null; the lengths are compared before any element.
		int l1 = b1.length;
		if (l1 != b2.length) {
			return false;
		}

		for (int i = 0; i < l1; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean isInExternalStorage(Context context, String file) {
		if (file == null) {
			return false;
		}

		File[] roots = getStorageVolumes(context);
		if (roots != null && roots.length > 0) {
			for (File root : roots) {
				// A plain string-prefix test against each volume's absolute path; the file path is
				// not normalized first.
				if (file.startsWith(root.getAbsolutePath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 估算文件目录下的剩余空间
	 * 
	 * @return 剩余空间：单位 byte
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static long getAvailableSpace(String path) {
		// Stays -1 when the path is null, external storage is not mounted, or StatFs throws.
		long availBytes = -1;
		if (path != null && isExternalStorageMounted()) {
			try {
				StatFs stat = new StatFs(path);
				// getAvailableBytes is used when AppInfoUtil.isJellyBeanMr2OrLater() is true;
				// otherwise the result is block size times available blocks.
				if (AppInfoUtil.isJellyBeanMr2OrLater()) {
					availBytes = stat.getAvailableBytes();
				} else {
					// Casting the block size to long before multiplying avoids int overflow:
					// 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which is
					// above Integer.MAX_VALUE.
					availBytes = ((long)stat.getBlockSize())
							* stat.getAvailableBlocks();
				}
			} catch (Exception e) {
			}
		}
		return availBytes;
	}

	/**
	 * Lists the roots of the storage volumes, or returns null when context is null or external
	 * storage is not mounted.
	 */
	@SuppressLint("NewApi")
	public static File[] getStorageVolumes(Context context) {
		if (context == null || !isExternalStorageMounted()) {
			return null;
		}

        StorageManager smg = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        // Query for the various volumes available
        try {
            // Looks up getVolumePaths on StorageManager by reflection and turns its String[]
            // result into File roots.
            Method paramsMethod = StorageManager.class
                    .getMethod("getVolumePaths");
            paramsMethod.setAccessible(true);
            Object params = paramsMethod.invoke(smg);
            File[] roots = new File[((String[]) params).length];

            for (int i = 0; i < ((String[]) params).length; i++) {
                String root = ((String[]) params)[i];
                File rootFile = new File(root);
                roots[i] = rootFile;
            }
            return roots;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

		// Reached only after a reflection failure; falls back to the single primary external
		// storage directory.
		File externalStorage = Environment.getExternalStorageDirectory();
		if (externalStorage != null) {
			return new File[] { externalStorage };
		}
		
		return null;
	}

	public static boolean isExternalStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount reports false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}

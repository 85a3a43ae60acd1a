/*
 * Decides where the app keeps its files and builds paths inside that location. resolveBaseDir
 * chooses external or internal storage and persists storage_type and storage_dir in
 * PreferenceStore; later calls reread that choice and adjust it. setUserDirectory then creates a
 * user-<id> folder under the base and installs a StorageConfig as the inherited path provider.
 * Most other getters join fixed folder and file names onto the inherited roots or the external
 * storage directory, creating folders where needed. The storage queries report the chosen
 * location's free space and availability.
 */
package com.baidu.lifenote.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public final class StorageUtils extends FileUtil
{
    public static final String TAG = StorageUtils.class.getSimpleName();

 

    public static void setUserDirectory(Context context, String userID)
    {
        // The old provider is cleared first, and the new one is installed only at the end, after
        // the folder exists.
        setProvider(null);
        
        // A null id is only logged, and only when Config.enabled; the code continues, and string
        // concatenation yields a folder named "user-null".
        if (userID == null && Config.enabled)
        {
            NoteLog.error(TAG, "Error: setUserDirectory() userID must != null!!!!");
        }
        String root = resolveBaseDir(context);
        // Example: root ".../files" and userID "42" give ".../files/user-42".
        String folderName = root + File.separator + "user-" + userID;
        File userFolder = new File(folderName);

        if (!userFolder.exists() || !userFolder.isDirectory())
        {
            userFolder.mkdirs();
        }
        
        StorageConfig config = new StorageConfig();
        config.setRootDir(root);
        config.setUserDir(folderName);

        setProvider(config);
    }

    public static String getTmpDirectory(Context context)
    {
        String cacheDirectory = null;
        File[] externalVolumes = AppInfoUtil.getExternalStorageVolumes(context);
        if (externalVolumes != null)
        {
            for (int i = 0; i < externalVolumes.length; i++)
            {
                File volume = externalVolumes[i];
                // The threshold is 50 * 1024 * 1024 = 52,428,800 bytes. The first volume in array
                // order that meets it is used, not the one with the most space. Null is returned
                // when the volume list is null or no volume qualifies.
                if (AppInfoUtil.getAvailableBytesAtPath(volume.getAbsolutePath()) >= 50 * 1024 * 1024)
                {
                    cacheDirectory = volume.getAbsolutePath() + File.separator + "Android"
                            + File.separator + "data" + File.separator + context.getPackageName()
                            + File.separator + "tmp";
                    File tmpFile = new File(cacheDirectory);
                    if (!tmpFile.exists())
                    {
                        // mkdirs also creates any missing parent folders.
                        tmpFile.mkdirs();
                    }
                    cacheDirectory = tmpFile.getAbsolutePath();
                    break;
                }

            }
        }
        return cacheDirectory;
    }

    public static String getUpdateDirectory(Context context)
    {
        String cacheDirectory = null;
        File[] externalVolumes = AppInfoUtil.getExternalStorageVolumes(context);
        if (externalVolumes != null)
        {
            for (int i = 0; i < externalVolumes.length; i++)
            {
                File volume = externalVolumes[i];
                // Same selection as getTmpDirectory, but ending in an "update" folder.
                if (AppInfoUtil.getAvailableBytesAtPath(volume.getAbsolutePath()) >= 50 * 1024 * 1024)
                {
                    cacheDirectory = volume.getAbsolutePath() + File.separator + "Android"
                            + File.separator + "data" + File.separator + context.getPackageName()
                            + File.separator + "update";
                    File tmpFile = new File(cacheDirectory);
                    if (!tmpFile.exists())
                    {
                        tmpFile.mkdirs();
                    }
                    cacheDirectory = tmpFile.getAbsolutePath();
                    break;
                }

            }
        }
        return cacheDirectory;
    }

    public static String getImageShareCacheDir(Context context){
        // Points into the app's internal files area; the folder itself is not created here.
        return context.getFilesDir().toString() + File.separator + "imagesharecache";
    }

    public static String getDatabasePath(Context context)
    {
        PreferenceStore preference = PreferenceStore.getInstance(context);
        // Example: with the default id "unlogin", the file is "unlogin_note.db" in the app's
        // database folder.
        String userId = preference.getString("user_id", "unlogin");
        return context.getDatabasePath(getDatabaseFileName(userId)).getAbsolutePath();
    }
    
    public static String getDatabaseDirectory(Context context)
    {
        String databasePath = getDatabasePath(context);
        // Cuts at the last "/", so the result is the parent folder without a trailing separator.
        return databasePath.substring(0, databasePath.lastIndexOf("/"));
    }

    public static String getDatabaseFileName(String userId)
    {
        return userId + "_note.db";
    }

    public static String getConfigDirectory()
    {
        String fileDir = getCacheRoot() + File.separator + "config";
        File file = new File(fileDir);
        if (!file.exists() || !file.isDirectory())
        {
            file.mkdirs();
        }
        return fileDir;
    }

    public static String getUserConfigPath()
    {
        // Same file name as getConfigFilePath, but under the inherited notes temp dir instead of
        // the config folder.
        return new StringBuilder(getNotesTmpDir()).append(File.separator)
                .append("user.config").toString();
    }

    public static String getConfigFilePath()
    {
        return new StringBuilder(getConfigDirectory()).append(File.separator)
                .append("user.config").toString();
    }
    
    public static String getShareImageFile()
    {
        String localImgPath = null;
        String folderPath = Environment.getExternalStorageDirectory() + "/LIFENOTE/";
        boolean existHas = ensureDirectory(folderPath);
        // Null is returned when the inherited ensureDirectory reports false.
        if (!existHas)
        {
            return null;
        }
        localImgPath = folderPath + File.separator + "share_image.png";
        
        File file = new File(localImgPath);
        // An existing share_image.png is removed, so the caller gets a path to write a fresh image
        // to.
        if (file.exists())
        {
            file.delete();
        }

        return localImgPath;
    }
    
    public static String createTempShareImage()
    {
        String filePath = null;
        String sourceFolderPath = Environment.getExternalStorageDirectory() + "/LIFENOTE/";
        String folderPath = Environment.getExternalStorageDirectory() + "/LIFENOTE/.temp/";
        boolean existHas = ensureDirectory(folderPath);
        if (!existHas)
        {
            return null;
        }
        
        String sourceFilePath = sourceFolderPath + File.separator + "share_image.png";
        // The timestamp has 14 digits from year to second, so two copies made within the same
        // second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        final String date = dateFormat.format(calendar.getTime());
        filePath = folderPath + File.separator + "share_image" + date + ".png";
        // Copies from the fixed share_image.png in the parent LIFENOTE folder into .temp, leaving
        // the source in place.
        copyPath(sourceFilePath, filePath);
        
        return filePath;
    }

    public static String createShareImage()
    {
        String filePath = null;
        String fileFolderPath = Environment.getExternalStorageDirectory() + "/LIFENOTE/";
        boolean existHas = ensureDirectory(fileFolderPath);
        if (!existHas)
        {
            return null;
        }
        
        String sourceFilePath = fileFolderPath + "share_image.png";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        final String date = dateFormat.format(calendar.getTime());
        filePath = Environment.getExternalStorageDirectory() + "/LIFENOTE/share_" + date + ".png";

        // Unlike createTempShareImage this renames, so on success share_image.png is gone
        // afterwards; a failed rename yields null.
        boolean success = renameFile(sourceFilePath, filePath);
        
        return success ? filePath : null;
    }
    
    public static String getPhotoPath()
    {
        return new StringBuilder(getConfigDirectory()).append(File.separator)
                .append("photo.png").toString();
    }

    public static String getNoteFilePath(String fileName)
    {
        // Notes always go under the "unlogin" user folder, whatever user id is stored; the
        // inherited getNoteBucketPath supplies the part after the notes folder.
        return new StringBuilder(getUnloggedNotesDir()).append(File.separator)
                .append(getNoteBucketPath(fileName)).toString();
    }

    public static String getUnloggedNotesDir()
    {
        // Example: root R gives R/user-unlogin/notes.
        return new StringBuilder(getRootDir()).append(File.separator).append("user-")
                .append("unlogin").append(File.separator).append("notes")
                .toString();
    }

    public static String getUnloggedConfigDir()
    {
        return new StringBuilder(getRootDir()).append(File.separator).append("user-")
                .append("unlogin").append(File.separator).append("config")
                .toString();
    }
    
    @SuppressLint("NewApi") private static String resolveBaseDir(Context context)
    {
        File largestDir = null;
        
        PreferenceStore preference = PreferenceStore.getInstance(context);
        String storageType = preference.getString("storage_type", "none");
        // Selection runs only while storage_type is "none"; once external or internal is stored,
        // later calls go straight to building the base directory.
        if ("none".equals(storageType))
        {
            if (AppInfoUtil.isExternalStorageMounted())
            {
                // KitKat and later use the app-specific folders from getExternalFilesDirs, while
                // older releases build Android/data/<package>/files on the roomiest volume. Either
                // way, a volume needs at least 512 MB free.
                if (AppInfoUtil.isKitKatOrLater())
                {
                    largestDir = findLargestExternalFilesDir(context);
                }
                else
                {
                    largestDir = findLargestStorageDir(context);
                }
                
                if (largestDir != null)
                {
                    storageType = "external";
                    preference.putString("storage_dir", largestDir.getAbsolutePath());
                }
            }
            
            // Internal storage is chosen only when the data partition has at least 512 * 1024 *
            // 1024 = 536,870,912 bytes free. Otherwise the type stays "none" and is stored as
            // such, so the next call tries again.
            if ("none".equals(storageType))
            {
                final long AVAILABLE_SIZE_MIN = 512 * 1024 * 1024;
                long availableBytes = AppInfoUtil.getDataPartitionFreeSpace();
                if (availableBytes >= AVAILABLE_SIZE_MIN)
                {
                    storageType = "internal";
                }
            }
            
            preference.putString("storage_type", storageType);
        }
        
        String baseDir = "";
        if ("external".equals(storageType))
        {
            baseDir = getStorageDir(context);
            if (baseDir != null) 
            {
                File filesFolder = new File(baseDir);
                // A stored path not ending in "files" is treated as a volume root. Its
                // Android/data/<package> contents are moved into the chosen files folder and
                // storage_dir is rewritten to a path ending in "files", so later calls skip this
                // branch.
                if (!baseDir.endsWith("files")) 
                {
                    StringBuilder baseBuilder = new StringBuilder(baseDir.length() + 32);
                    baseBuilder.append(baseDir).append(File.separator)
                               .append("Android").append(File.separator)
                               .append("data").append(File.separator)
                               .append(context.getPackageName());
                    String oldFilesPath = baseBuilder.toString();
                    File oldFilesFolder = new File(oldFilesPath);
                    
                    // Uses <package>/files when the package folder already exists or the device is
                    // pre-KitKat; otherwise it uses the largest app-specific external dir, or
                    // <package>/files when none qualifies.
                    if (oldFilesFolder.exists() || !AppInfoUtil.isKitKatOrLater())
                    {
                        baseBuilder.append(File.separator).append("files");
                        filesFolder = new File(baseBuilder.toString());
                    }
                    else
                    {
                        filesFolder = findLargestExternalFilesDir(context);
                        if (filesFolder == null)
                        {
                            baseBuilder.append(File.separator).append("files");
                            filesFolder = new File(baseBuilder.toString());
                        }
                    }
                    
                    moveChildren(oldFilesFolder, filesFolder);

                    baseDir = filesFolder.getAbsolutePath();
                    preference.putString("storage_dir", baseDir);
                }

                // On the app's first launch, any existing files folder is deleted recursively; the
                // flag is then cleared so this happens once.
                if (preference.getBoolean("app_first_launch", true))
                {
                    if (filesFolder.exists() && filesFolder.isDirectory())
                    {
                        deleteRecursively(filesFolder);
                    }
                    preference.putBoolean("app_first_launch", false);
                }
                
                // Created last, so the folder exists after a first-launch wipe or a move to a new
                // location.
                if (!filesFolder.isDirectory())
                {
                    filesFolder.mkdirs();
                }
            }
            else
            {
                // An external type without a stored directory yields an empty base, as does a type
                // still "none".
                baseDir = "";
            }
        }
        else if ("internal".equals(storageType))
        {
            // Internal storage uses the app's private files folder; the size check is not repeated
            // here.
            File filesDir = context.getFilesDir();
            baseDir = filesDir.getAbsolutePath();
        }
        
        return baseDir;
    }

    private static File findLargestStorageDir(Context context)
    {
        File largestDir = null;
        long maxAvailableMBytes = 0;
        
        File[] externalVolumes = null;
        externalVolumes = AppInfoUtil.getExternalStorageVolumes(context);
        if (externalVolumes != null)
        {
            for (File volume : externalVolumes) 
            {
                long availableBytes = AppInfoUtil.getAvailableBytesAtPath(volume.getAbsolutePath());
                // The comparison is strictly greater, so on ties the earlier volume wins, and a
                // volume reporting 0 bytes is never picked.
                if (availableBytes > maxAvailableMBytes)
                {
                    maxAvailableMBytes = availableBytes;
                    largestDir = volume;
                }
            }
            
            final long AVAILABLE_SIZE_MIN = 512 * 1024 * 1024;
            // Even the largest volume is rejected below 512 MB, giving null.
            if (maxAvailableMBytes < AVAILABLE_SIZE_MIN)
            {
                largestDir = null;
            }
        }

        if (largestDir != null) 
        {
            StringBuilder baseBuilder = new StringBuilder(largestDir.getAbsolutePath().length() + 64);
            baseBuilder.append(largestDir.getAbsolutePath())
                       .append(File.separator).append("Android")
                       .append(File.separator).append("data")
                       .append(File.separator).append(context.getPackageName());
            // Returns the app's files folder on that volume rather than the volume root.
            baseBuilder.append(File.separator).append("files");
            largestDir = new File(baseBuilder.toString());
        }
        
        return largestDir;
    }

    @SuppressLint("NewApi") private static File findLargestExternalFilesDir(Context context)
    {
        File largestDir = null;

        long maxAvailableMBytes = 0;

        File[] externalVolumes = null;
        externalVolumes = context.getExternalFilesDirs(null);
        if (externalVolumes != null)
        {
            for (File volume : externalVolumes) 
            {
                // getExternalFilesDirs leaves null entries for storage that is not currently
                // available, so those are skipped.
                if (volume == null)
                {
                    continue;
                }
                
                long availableBytes = AppInfoUtil.getAvailableBytesAtPath(volume.getAbsolutePath());
                if (availableBytes > maxAvailableMBytes)
                {
                    maxAvailableMBytes = availableBytes;
                    largestDir = volume;
                }
            }
            
            final long AVAILABLE_SIZE_MIN = 512 * 1024 * 1024;
            if (maxAvailableMBytes < AVAILABLE_SIZE_MIN)
            {
                largestDir = null;
            }
        }
        
        return largestDir;
    }

    /**
     * 获取当前启用存储空间的可用大小
     * @param context
     * @return 可用存储空间字节数
     */
    public static long getStorageSize(Context context)
    {
        PreferenceStore preference = PreferenceStore.getInstance(context);
        String storageType = preference.getString("storage_type", "none");

        long storageSize = 0;

        // Gives 0 when no type is chosen or when the external directory is unknown.
        if ("external".equals(storageType))
        {
            String storageDir = getStorageDir(context);
            if (storageDir != null)
            {
                storageSize = AppInfoUtil.getAvailableBytesAtPath(storageDir);
            }
        }
        else if ("internal".equals(storageType))
        {
            storageSize = AppInfoUtil.getDataPartitionFreeSpace();
        }

        return storageSize;
    }

    /**
     * 当前存储空间是否可用
     * 
     * @param context
     * @return 是否可用
     */
    public static boolean isStorageAvailable(Context context)
    {
        PreferenceStore preference = PreferenceStore.getInstance(context);
        String storageType = preference.getString("storage_type", "none");

        boolean available = false;
        if (!"none".equals(storageType))
        {
            // External counts only when storage is mounted and the stored directory still exists;
            // any chosen type other than external counts as available.
            if ("external".equals(storageType))
            {
                if (AppInfoUtil.isExternalStorageMounted())
                {
                    String specificDir = getStorageDir(context);
                    if (specificDir != null)
                    {
                        File filesDir = new File(specificDir);
                        available = filesDir.exists();
                    }
                }
            }
            else
            {
                available = true;
            }
        }

        return available;
    }

    public static boolean hasStorageType(Context context)
    {
        PreferenceStore preference = PreferenceStore.getInstance(context);
        String storageType = preference.getString("storage_type", "none");

        // True once resolveBaseDir has stored external or internal.
        return !"none".equals(storageType);
    }


    /**
     * Read text from a file in assets folder
     * 
     * @param filename the path of file and file name
     * @param charset the encoding of charset
     * @return the content of the file
     */
    public static String readAssetText(Context context, String filename, String charset)
    {
        // A null context or file name gives an empty string, not null.
        if (context == null || filename == null)
        {
            return "";
        }

        String text = null;
        InputStream is = null;

        try
        {
            is = context.getResources().getAssets().open(filename);
            if (is == null)
            {
                return null;
            }
            // The buffer is sized from available(). The loop reads until that many bytes arrive or
            // read returns 0 or -1, and only the bytes read are decoded.
            int size = is.available();
            byte[] buffer = new byte[size];
            int offset = 0;
            int count;
            while (offset < size && (count = is.read(buffer, offset, size - offset)) > 0)
            {
                offset += count;
            }
            text = EncodingUtils.getString(buffer, 0, offset, charset);
            return text;
        }
        catch (Exception e)
        {
            // On any failure text stays null, the stream is closed in finally, and the method
            // returns an empty string.
            if (Config.enabled)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException e)
            {
                if (Config.enabled)
                {
                    e.printStackTrace();
                }
            }
        }

        return text == null ? "" : text;
    }

    private static String getStorageDir(Context context)
    {
        PreferenceStore preference = PreferenceStore.getInstance(context);
        // storage_dir is written by resolveBaseDir and is null until a directory has been chosen.
        return preference.getString("storage_dir", null);
    }
}

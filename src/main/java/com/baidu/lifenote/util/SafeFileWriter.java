/*
 * Writes bytes to one file, creating it and its parent directories in the constructor, and reports
 * failures through an optional IOErrorListener instead of throwing. If creation fails, file
 * becomes null: write then reports an error, getUri returns null and deleteFile returns true. The
 * output stream opens on the first write and stays open across writes until close or an error.
 */
package com.baidu.lifenote.util;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafeFileWriter {

    private File file;
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;
    private IOErrorListener errorListener;
    
    public void setErrorListener(IOErrorListener errorListener) {
        this.errorListener = errorListener;
    }
    
    public SafeFileWriter(String path, String fileName) {
        file = new File(path, fileName);
        // The listener can only be set after construction, so creation failures here are never
        // reported to it.
        if(!createFile()) {
            file = null;
        }
    }
    
    public boolean deleteFile() {
        if(file != null) {
            return file.delete();
        }
        // A writer with no file counts as already deleted.
        return true;
    }
    
    public Uri getUri() {
        if(file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }
    
    public boolean createFile() {
        boolean ret = false;
        try {
            if(file != null) {
                if(file.exists()) {
                    // A directory at the path counts as a failure and is reported with type 0.
                    if(!file.isFile()) {
                        if(errorListener != null) {
                            errorListener.onIOError(new IOException(file.getPath() + " is not file!"),0);
                        }
                        return ret;
                    }
                }else {
                    // The result of mkdirs is ignored; if the parent is still missing,
                    // createNewFile throws and the catch below reports it.
                    file.getParentFile().mkdirs();
                    if(!file.createNewFile()) {
                        if(errorListener != null) {
                            errorListener.onIOError(new IOException("Create file " + file.getPath() + " fail!"),0);
                        }
                        return ret;
                    }
                }
                ret = true;
            }else {
                if(errorListener != null) {
                    errorListener.onIOError(new IOException("File is null!"),0);
                }
            }
        } catch (IOException e) {
            if(errorListener != null) {
                errorListener.onIOError(e,0);
            }
            e.printStackTrace();
        }
        return ret;
    }
    
    public void write(byte[] buffer, int offset, int size) {
        try {
            if(outputStream == null) {
                if(file == null) {
                    throw new IOException("File is null!");
                }
                // Opening truncates the file; later writes reuse this stream, so writing 3 bytes
                // and then 2 leaves 5 bytes.
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }
            outputStream.write(buffer, offset, size);
            // Flushing each call puts the bytes in the file at once instead of leaving them in the
            // buffer.
            outputStream.flush();
        } catch (IOException e) {
            if(errorListener != null) {
                errorListener.onIOError(e,2);
            }
            e.printStackTrace();
            // Closing after a failure means the next write reopens the file, which truncates it.
            close();
        }
    }
    
    public void close() {
        try {
            if(outputStream != null) {
                // If this close throws, inputStream is not closed and outputStream stays set.
                outputStream.close();
                outputStream = null;
            }
            if(inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            if(errorListener != null) {
                errorListener.onIOError(e,3);
            }
            e.printStackTrace();
        }
    }
    
}

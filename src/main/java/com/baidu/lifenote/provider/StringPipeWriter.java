/*
 * Runnable that writes a string into the write end, fds[1], of a descriptor pair and then closes
 * it. Closing the write end lets a reader on the other end reach end of stream.
 */
package com.baidu.lifenote.provider;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 字符串写入线程
 * 
 */
class StringPipeWriter implements Runnable {
    final NoteContentProvider provider;
    // 管道两端，写入第二个
    final ParcelFileDescriptor[] fds;
    // 要写入的字符串
    final String content;

    StringPipeWriter(NoteContentProvider provider, ParcelFileDescriptor[] inFds, String str) {
        this.provider = provider;
        fds = inFds;
        content = str;
    }

    @Override
    public void run() {
        FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(fds[1]);
        try {
            // getBytes uses the platform default charset.
            fos.write(content.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                // Closed again after the stream; fds[0] is never touched here and is left to the
                // reader.
                fds[1].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Downloads one url either straight into a file, resuming from the file's current length, or into
 * memory and then into a local file. It reports the outcome to its ResultListener as a success
 * flag and a path.
 */
package com.baidu.lifenote.task;

import com.baidu.lifenote.common.FileUtil;

import java.io.File;

public final class FileDownloadTask extends AbsLinkHandler {

    private boolean  canResume;

    private String   tempPath = null;

    private String[] messages = new String[2];

    public FileDownloadTask(ResultListener listener, byte messageType, String url, String path, boolean slowMode,
            boolean bufferInMemory) {
        super(listener);

        this.messageType = messageType;
        this.url = url;
        // canResume follows the mode: file mode sends a RANGE header, memory mode does not.
        if (!bufferInMemory) {
            filePath = path;
        }
        else {
            // path == local file
            tempPath = path;
        }
        this.canResume = !bufferInMemory;
        this.slowMode = slowMode;
    }

    @Override
    protected String[][] getHeaders() {
        String[][] headers = null;
        if (canResume) {
            File localFile = new File(filePath);
            headers = new String[1][2];
            headers[0][0] = "RANGE";
            // A 1024-byte partial file gives "bytes=1024-", which asks only for the rest.
            headers[0][1] = "bytes=" + localFile.length() + "-";
        }

        return headers;
    }

    @Override
    protected final void parseResponse(byte[] responseBytes) {
        // messages is reused across calls; [0] is "false" only when writing the buffered bytes
        // fails, which also deletes the temp file, and [1] is the path.
        messages[0] = "true";

        if (tempPath != null) {
            if (!FileUtil.writeBytes(tempPath, responseBytes)) {
                messages[0] = "false";
                FileUtil.deletePath(tempPath);
            }

            messages[1] = tempPath;
        }
        else {
            messages[1] = filePath;
        }

        listener.toUI(messageType, messages);
    }
}

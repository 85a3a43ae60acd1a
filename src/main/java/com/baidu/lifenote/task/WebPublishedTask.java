/*
 * Requests the web-published entry from the URL in ServerConfig with a cookie and a device header,
 * parses the JSON reply and passes its title, content and url to the listener under message type
 * 79.
 */
package com.baidu.lifenote.task;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.util.ServerConfig;

import java.net.URLDecoder;

import org.json.JSONObject;

public class WebPublishedTask extends AbsLinkHandler {

    public WebPublishedTask(ResultListener listener) {
        super(listener);

        messageType = 79;
        url = ServerConfig.getInstance(appContext).getWebPublishedUrl();
    }

    private String fetch(String xFsUid) {
        // Wraps the value as a cookie pair: fetch("abc") returns "NOTETOKEN=abc;".
        StringBuilder buf = new StringBuilder();

        buf.append("NOTETOKEN=");
        buf.append(xFsUid);
        buf.append(";");

        return buf.toString();
    }

    @Override
    protected String[][] getHeaders() {
        String[][] headers = new String[2][2];

        headers[0][0] = "cookie";
        headers[0][1] = fetch("eyJyIjoiI14vKGJjc3xzcWwvLykjIiwidyI6IiNeLyhzcWwvL3xsb2cvWzAtOV17NH0vWzAtOV17MSwyfS9bMC05XXsxLDJ9LykjIiwicyI6IjFiZjUyNDQ1ZGE5NjBmMWVlZTUxYTZmMDAyMDMxZDhmM2QzMzhlNDAifQ");

        headers[1][0] = "x-lifenote-ua";
        headers[1][1] = AppInfoUtil.getDeviceInfo(appContext);

        return headers;
    }

    @Override
    protected void parseResponse(byte[] responseBytes) {
        String[] messages = null;
        try {
            // The bytes are decoded with the platform default charset; a missing title, content or
            // url key makes getString throw, which is rethrown unchecked and skips the listener.
            JSONObject jo = new JSONObject(new String(responseBytes));
            if (jo != null) {
                String title = jo.getString("title");
                String content = jo.getString("content");
                String jUrl = jo.getString("url");
                // Only when all three are non-blank are they URL-decoded as UTF-8 into messages;
                // otherwise the listener receives null.
                if (!StringUtils.isBlank(title) && !StringUtils.isBlank(content) && !StringUtils.isBlank(jUrl)) {
                    messages = new String[3];
                    messages[0] = URLDecoder.decode(title, "utf-8");
                    messages[1] = URLDecoder.decode(content, "utf-8");
                    messages[2] = URLDecoder.decode(jUrl, "utf-8");
                }
            }

            // With no listener the parsed result is dropped.
            if (listener != null) {
                listener.toUI(messageType, messages);
            }

        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

package com.baidu.lifenote.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * A key=value text file (java.util.Properties syntax) read as UTF-8.
 */
public class ConfigFile {

    private final Properties properties = new Properties();

    public void load(InputStream stream) throws IOException {
        properties.load(new InputStreamReader(stream, "UTF-8"));
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void putString(String key, String value) {
        properties.setProperty(key, value);
    }

    public java.util.Set<String> keys() {
        return properties.stringPropertyNames();
    }

    public void save(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, "UTF-8");
        properties.store(writer, null);
        writer.flush();
    }
}

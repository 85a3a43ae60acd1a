/*
 * Item for one image resource of a draft. XmlDataSource.loadResources sets its uri, stores the
 * resource hash as the path, and copies width, height and extended parameters only when the
 * resource has attributes; otherwise the sizes stay zero and the parameters stay null.
 */
package com.baidu.lifenote.template.items;

import android.net.Uri;

/**
 * 图片数据项目
 * 
 */
public class ImageDataItem extends DataItem {
    /** 路径 */
    private String path;

    /** Uri */
    private Uri uri;

    /** 宽度 */
    private int width;

    /** 高度 */
    private int height;

    /** 拓展参数 */
    private String extendedParams;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getExtendedParams() {
        return extendedParams;
    }

    public void setExtendedParams(String extendedParams) {
        this.extendedParams = extendedParams;
    }

    /**
     * Wraps the base string and adds only uri and extended parameters; path, width and height are
     * not printed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ImageDataItem(");
        builder.append(super.toString());
        builder.append(", ");
        builder.append("uri:");
        builder.append(uri);
        builder.append(", ");
        builder.append("extendedParams:");
        builder.append(extendedParams);
        builder.append(")");
        return builder.toString();
    }
}

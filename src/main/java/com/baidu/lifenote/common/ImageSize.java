package com.baidu.lifenote.common;

/**
 * A width and height, with an optional top-left offset (a crop rectangle).
 */
public class ImageSize {

    public int width;
    public int height;
    public int left;
    public int top;

    public ImageSize() {
    }

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageSize(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}

/*
 * Stand-in for the outside social-share library (com.baidu.cloudsdk), written from this project's
 * calls: what is to be shared. The per-network request types are kept but the plain Android share
 * does not use them.
 */
package com.baidu.cloudsdk.social.share;

import android.net.Uri;

public class ShareContent {

    private String content;

    private Uri imageUri;

    private String linkUrl;

    private int wxMediaObjectType;

    private int qqRequestType;

    private int qzoneRequestType;

    public ShareContent() {
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setWXMediaObjectType(int type) {
        this.wxMediaObjectType = type;
    }

    public void setQQRequestType(int type) {
        this.qqRequestType = type;
    }

    public void setQZoneRequestType(int type) {
        this.qzoneRequestType = type;
    }
}

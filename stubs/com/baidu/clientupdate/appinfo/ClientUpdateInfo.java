/*
 * Stand-in for the outside update-check library (com.baidu.clientupdate): the update the server
 * describes. Every field is the string the answer gives for it: status "1" means a newer version
 * is offered, "0" none; isforce "0" means the user may skip it.
 */
package com.baidu.clientupdate.appinfo;

import java.io.Serializable;

public class ClientUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mStatus;

    public String mVercode;

    public String mDownurl;

    public String mSize;

    public String mApkMd5;

    public String mChangelog;

    public String mIsForceUpdate = "0";

    @Override
    public String toString() {
        return "ClientUpdateInfo[status=" + mStatus + ", vercode=" + mVercode + ", downurl="
                + mDownurl + ", size=" + mSize + ", md5=" + mApkMd5 + ", force=" + mIsForceUpdate
                + ", changelog=" + mChangelog + "]";
    }
}

/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2), written from this project's calls:
 * the third-party account kinds the login page offers, each with its code and display name.
 */
package com.baidu.sapi2.utils.enums;

public enum SocialType {

    WEIBO(1, "Weibo"),

    QQ(2, "QQ");

    private final int type;

    private final String name;

    SocialType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The kind with this code, or null. */
    public static SocialType getSocialType(int type) {
        for (SocialType value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2): the signed-in account (the session).
 */
package com.baidu.sapi2;

import com.baidu.sapi2.utils.enums.SocialType;

public class SapiAccount {

    public String uid;

    public String displayname;

    public String bduss;

    SocialType socialType;

    /** The third-party kind the account signed in with; null for a plain account. */
    public SocialType getSocialType() {
        return socialType;
    }
}

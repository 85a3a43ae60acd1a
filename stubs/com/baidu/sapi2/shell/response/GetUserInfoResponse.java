/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2): the user info of a session. The
 * stand-in keeps no pictures, so portrait is empty.
 */
package com.baidu.sapi2.shell.response;

public class GetUserInfoResponse extends SapiResponse {

    public String uid;

    public String username;

    public String portrait = "";
}

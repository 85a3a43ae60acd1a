/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2): hears the outcome of a sign-in on
 * the login page.
 */
package com.baidu.sapi2.shell.listener;

public abstract class AuthorizationListener {

    public AuthorizationListener() {
    }

    /** The account typed on the page is now the session (SapiAccountManager.getSession). */
    public abstract void onSuccess();

    public abstract void onFailed(int errorNumber, String errorMsg);

    /** The page's "forgot password" was chosen; true when the app handles it itself. */
    public boolean onForgetPwd() {
        return false;
    }
}

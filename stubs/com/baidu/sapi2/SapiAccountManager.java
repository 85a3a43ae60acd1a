/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2), written from this project's calls.
 * It holds the session: the account signed in on the login page (SapiWebView), kept in the
 * library's own SharedPreferences file "sapi_account" so that it outlives the process. The
 * application context is taken from the first SapiWebView, or else from the running application.
 */
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.sapi2.utils.enums.SocialType;

public class SapiAccountManager {

    private static final String PREFS = "sapi_account";

    private static SapiAccountManager instance;

    private static Context appContext;

    private final SapiAccountService accountService = new SapiAccountService(this);

    private SapiAccount session;

    private boolean loaded;

    private SapiAccountManager() {
    }

    public static synchronized SapiAccountManager getInstance() {
        if (instance == null) {
            instance = new SapiAccountManager();
        }
        return instance;
    }

    static synchronized void setContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }

    public synchronized boolean isLogin() {
        return getSession() != null;
    }

    /** The signed-in account, or null. */
    public synchronized SapiAccount getSession() {
        if (!loaded) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                loaded = true;
                String uid = prefs.getString("uid", null);
                if (uid != null) {
                    SapiAccount account = new SapiAccount();
                    account.uid = uid;
                    account.displayname = prefs.getString("displayname", null);
                    account.bduss = prefs.getString("bduss", null);
                    account.socialType = SocialType.getSocialType(prefs.getInt("social_type", 0));
                    session = account;
                }
            }
        }
        return session;
    }

    /** Ends the session. */
    public synchronized void logout() {
        session = null;
        loaded = true;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }

    synchronized void setSession(SapiAccount account) {
        session = account;
        loaded = true;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit()
                    .putString("uid", account.uid)
                    .putString("displayname", account.displayname)
                    .putString("bduss", account.bduss)
                    .putInt("social_type",
                            account.socialType == null ? 0 : account.socialType.getType())
                    .commit();
        }
    }

    private static SharedPreferences prefs() {
        if (appContext == null) {
            setContext(currentApplication());
        }
        return appContext == null ? null : appContext.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

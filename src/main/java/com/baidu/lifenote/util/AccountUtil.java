package com.baidu.lifenote.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.ui.activity.TransparentActivity;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.utils.enums.SocialType;

/**
 * The account: the sign-in SDK's session, and this app's current user ("user_id" in
 * PreferenceStore, "unlogin" when nobody is signed in to the app).
 */
public final class AccountUtil {

    public enum LoginMode {
        USER_LOGIN, SILENT_LOGIN
    }

    public enum LoginState {
        LOGIN, LOGOUT, UNCHANGE
    }

    private AccountUtil() {
    }

    /** True while this app has no user of its own. */
    public static boolean isUnlogin(Context context) {
        return "unlogin".equals(PreferenceStore.getInstance(context).getString("user_id", "unlogin"));
    }

    /** True while the sign-in SDK holds an account. */
    public static boolean isLoggedIn() {
        return SapiAccountManager.getInstance().isLogin();
    }

    public static String getUid() {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        return session == null ? null : session.uid;
    }

    public static String getDisplayName() {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        return session == null ? null : session.displayname;
    }

    public static String getBduss() {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        return session == null ? null : session.bduss;
    }

    /** null for a Baidu account. */
    public static SocialType getSocialType() {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        return session == null ? null : session.getSocialType();
    }

    /**
     * Makes uid the app's user: stores it (the provider switches its database), moves the
     * storage to the user's folder and lets NoteService take over the unsigned notes. NoteService
     * answers with LOGIN_DONE.
     */
    public static void onLoginSuccess(Context context, String uid, boolean silent) {
        PreferenceStore.getInstance(context).putString("user_id", uid);
        StorageUtils.setUserDirectory(context, uid);
        Intent intent = new Intent(context, NoteService.class);
        intent.setAction("com.baidu.lifenote.action.LOG_IN");
        context.startService(intent);
    }

    /**
     * Offers the SDK's account to this app. False when the SDK holds none (the caller then opens
     * the login screen).
     */
    public static boolean trySilentLogin(Context context, byte from) {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        if (!isLoggedIn() || session == null) {
            return false;
        }
        SocialType socialType = session.getSocialType();
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.setAction("com.baidu.lifenote.intent.action.SILENT_LOGIN");
        intent.putExtra("user_id", session.uid);
        intent.putExtra("type", from);
        intent.putExtra("user_name", session.displayname);
        intent.putExtra("social_type", socialType == null ? (String) null : socialType.getName());
        intent.putExtra("user_bduss", session.bduss);
        context.startActivity(intent);
        return true;
    }

    /**
     * Signs the user out of the SDK and the app: back to the "unlogin" user and folder, then
     * NoteService LOG_OUT with the signed-out user's folder, then the LOGOUT broadcast.
     */
    public static void logout(Context context, LoginMode mode, byte from) {
        String userDirectory = FileUtil.getCacheRoot();
        SapiAccountManager.getInstance().logout();
        PreferenceStore.getInstance(context).putString("user_id", "unlogin");
        StorageUtils.setUserDirectory(context, "unlogin");
        Intent intent = new Intent(context, NoteService.class);
        intent.setAction("com.baidu.lifenote.action.LOG_OUT");
        intent.putExtra("user_directory", userDirectory);
        context.startService(intent);
        broadcastLoginState(context, mode, LoginState.LOGOUT, from);
    }

    public static void broadcastLoginState(Context context, LoginMode mode, LoginState state, byte from) {
        Intent intent = new Intent("com.baidu.lifenote.action.LOGIN_STATE_CHANGED");
        intent.putExtra("login_state", state);
        intent.putExtra("login_mode", mode);
        intent.putExtra("login_from", from);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2), written from this project's calls:
 * answers questions about the session, on the main thread.
 */
package com.baidu.sapi2;

import android.os.Handler;
import android.os.Looper;

import com.baidu.sapi2.shell.callback.GetUserInfoCallBack;
import com.baidu.sapi2.shell.response.GetUserInfoResponse;

public class SapiAccountService {

    private final SapiAccountManager manager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    SapiAccountService(SapiAccountManager manager) {
        this.manager = manager;
    }

    /** The user info of the session whose token is bduss; onBdussInvalid for any other token. */
    public void getUserInfo(final GetUserInfoCallBack callback, final String bduss) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SapiAccount session = manager.getSession();
                if (session != null && bduss != null && bduss.equals(session.bduss)) {
                    GetUserInfoResponse response = new GetUserInfoResponse();
                    response.uid = session.uid;
                    response.username = session.displayname;
                    callback.onSuccess(response);
                } else {
                    callback.onBdussInvalid();
                }
                callback.onFinish();
            }
        });
    }
}

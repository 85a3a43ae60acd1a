/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2): hears the answer of
 * SapiAccountService.getUserInfo. Exactly one of the outcome methods is called, then onFinish.
 */
package com.baidu.sapi2.shell.callback;

import com.baidu.sapi2.shell.response.SapiResponse;

public abstract class GetUserInfoCallBack {

    public abstract void onSuccess(SapiResponse response);

    public abstract void onSystemError(int code);

    public abstract void onBdussInvalid();

    public abstract void onNetworkFailed();

    public abstract void onFinish();
}

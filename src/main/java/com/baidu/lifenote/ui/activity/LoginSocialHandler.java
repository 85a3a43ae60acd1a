/*
 * Turns each message into a social login: msg.what is mapped by SocialType.getSocialType and
 * passed as the social_type extra to SocialLoginActivity. That activity is started for request
 * code 1001, so its result returns to LoginActivity.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.baidu.sapi2.utils.enums.SocialType;

class LoginSocialHandler extends Handler {
    final LoginActivity activity;

    LoginSocialHandler(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Intent intent = new Intent(activity, SocialLoginActivity.class);
        intent.putExtra("social_type", SocialType.getSocialType(msg.what));
        activity.startActivityForResult(intent, 1001);
    }
}

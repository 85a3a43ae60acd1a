/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2), written from this project's calls.
 * A WebView (so layouts can hold it at its id) whose login page is a plain form of Android views:
 * an account-name field, a "Sign in" button, one button per third-party account kind (login page
 * only) and a "Cancel" button. "Sign in" makes the typed name the session and reports onSuccess to
 * the AuthorizationListener; the same name always gets the same uid. A third-party button hands its
 * SocialType code to the social-login handler as Message.what. "Cancel" goes to the back callback
 * when one is set, else to the finish callback.
 * The views carry the tags TAG_ACCOUNT, TAG_SUBMIT, TAG_CANCEL and TAG_SOCIAL + code.
 */
package com.baidu.sapi2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.baidu.sapi2.utils.enums.SocialType;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SapiWebView extends WebView {

    public interface OnFinishCallback {
        void onFinish();
    }

    public interface OnBackCallback {
        void onBack();
    }

    public static final String TAG_ACCOUNT = "sapi_account";

    public static final String TAG_SUBMIT = "sapi_submit";

    public static final String TAG_CANCEL = "sapi_cancel";

    public static final String TAG_SOCIAL = "sapi_social_";

    private OnFinishCallback finishCallback;

    private OnBackCallback backCallback;

    private AuthorizationListener authorizationListener;

    private Handler socialLoginHandler;

    public SapiWebView(Context context) {
        super(context);
        SapiAccountManager.setContext(context);
    }

    public SapiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SapiAccountManager.setContext(context);
    }

    public SapiWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SapiAccountManager.setContext(context);
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
        this.finishCallback = callback;
    }

    public void setOnBackCallback(OnBackCallback callback) {
        this.backCallback = callback;
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        this.authorizationListener = listener;
    }

    public void setSocialLoginHandler(Handler handler) {
        this.socialLoginHandler = handler;
    }

    /** Shows the login form, with the third-party buttons. */
    public void loadLogin() {
        showForm("Sign in", null);
    }

    /** Shows the login form for one third-party account kind. */
    public void loadSocialLogin(SocialType socialType) {
        showForm("Sign in with " + socialType.getName(), socialType);
    }

    /**
     * Result of a third-party sign-in started from this page. That sign-in already stored the
     * session in the shared SapiAccountManager, so nothing is left to carry over.
     */
    public void onAuthorizedResult(int requestCode, int resultCode, Intent data) {
    }

    private void showForm(String title, final SocialType socialType) {
        removeAllViews();
        Context context = getContext();
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        form.setBackgroundColor(0xFFFFFFFF);

        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextSize(20);
        form.addView(heading, matchWidth());

        final EditText account = new EditText(context);
        account.setTag(TAG_ACCOUNT);
        account.setHint("Account name");
        account.setSingleLine(true);
        account.setInputType(InputType.TYPE_CLASS_TEXT);
        account.setImeOptions(EditorInfo.IME_ACTION_DONE);
        form.addView(account, matchWidth());

        Button submit = new Button(context);
        submit.setTag(TAG_SUBMIT);
        submit.setText("Sign in");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(account, socialType);
            }
        });
        form.addView(submit, matchWidth());
        account.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                submit(account, socialType);
                return true;
            }
        });

        if (socialType == null) {
            for (final SocialType type : SocialType.values()) {
                Button social = new Button(context);
                social.setTag(TAG_SOCIAL + type.getType());
                social.setText("Sign in with " + type.getName());
                social.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (socialLoginHandler != null) {
                            socialLoginHandler.sendEmptyMessage(type.getType());
                        }
                    }
                });
                form.addView(social, matchWidth());
            }
        }

        Button cancel = new Button(context);
        cancel.setTag(TAG_CANCEL);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backCallback != null) {
                    backCallback.onBack();
                } else if (finishCallback != null) {
                    finishCallback.onFinish();
                }
            }
        });
        form.addView(cancel, matchWidth());

        addView(form, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void submit(EditText field, SocialType socialType) {
        String name = field.getText().toString().trim();
        if (name.length() == 0) {
            field.setError("Enter an account name");
            return;
        }
        SapiAccount account = new SapiAccount();
        account.uid = uidOf((socialType == null ? "" : socialType.getType() + ":")
                + name.toLowerCase(Locale.US));
        account.displayname = name;
        account.bduss = new BigInteger(256, new SecureRandom()).toString(16);
        account.socialType = socialType;
        SapiAccountManager.getInstance().setSession(account);
        if (authorizationListener != null) {
            authorizationListener.onSuccess();
        }
    }

    /** A decimal uid from the first 48 bits of the name's SHA-256. */
    private static String uidOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            long value = 0;
            for (int i = 0; i < 6; i++) {
                value = (value << 8) | (digest[i] & 0xff);
            }
            return String.valueOf(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

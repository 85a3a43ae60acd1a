/*
 * Shows a pattern-lock screen in one of three modes chosen from the launching intent's action:
 * create a pattern, check it, or check the old one before editing. handleIntent runs from both
 * onCreate and onNewIntent, keeps the intent in lastIntent and rearranges the shared
 * PatternLockView and header views for the mode. A per-mode listener then handles the drawn
 * pattern. Bits of the "flag" extra control the back button and whether checking is skipped. Exits
 * go through finishActivity, which uses its argument as the result code.
 */
package com.baidu.lifenote.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.widget.CircularImageView;
import com.baidu.lifenote.ui.widget.PatternLockView;
import com.baidu.lifenote.ui.widget.SmallPatternView;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;
import com.baidu.lifenote.util.PreferenceManager;
import com.baidu.lifenote.util.PreferenceStore;

public class PatternLockActivity extends BaseThemeActivity implements View.OnClickListener {
    /**
     * Set when the user chose to log in again after forgetting the pattern; saved across
     * recreation so the login result still sends the user home.
     */
    private boolean forgetPassword;
    int currentMode;
    private String action;
    private TextView headerTitle;
    /**
     * Bit field from the "flag" extra: bit value 2 shows the back button and lets back finish
     * during a check, and bit value 4 skips the check when no active pattern is stored.
     */
    int flag;
    /**
     * The intent that chose the current mode; goHome copies its extras, and it is saved for
     * recreation.
     */
    private Intent lastIntent;
    private RelativeLayout setTopLayout;
    private RelativeLayout checkTopLayout;
    PatternLockView patternView;
    SmallPatternView smallPatternView;
    PreferenceStore preferences;
    private TextView forgetText;
    private CircularImageView portraitView;
    private TextView backButton;
    TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pattern_lock);
        preferences = PreferenceStore.getInstance(getApplicationContext());
        headerTitle = (TextView) findViewById(R.id.pattern_lock_header_title);
        portraitView = (CircularImageView) findViewById(R.id.pattern_lock_portrait);
        forgetText = (TextView) findViewById(R.id.pattern_lock_forget);
        checkTopLayout = (RelativeLayout) findViewById(R.id.pattern_lock_check_top);
        setTopLayout = (RelativeLayout) findViewById(R.id.pattern_lock_set_top);
        backButton = (TextView) findViewById(R.id.pattern_lock_header_back_btn);
        smallPatternView = (SmallPatternView) findViewById(R.id.pattern_lock_small);
        patternView = (PatternLockView) findViewById(R.id.pattern_lock);
        backButton.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        Intent intent = getIntent();
        // After recreation, the saved intent rather than the launching one decides the mode.
        if (savedInstanceState != null) {
            intent = savedInstanceState.getParcelable("last_intent");
            forgetPassword = savedInstanceState.getBoolean("forget_password", false);
        }
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        outState.putParcelable("last_intent", lastIntent);
        outState.putBoolean("forget_password", forgetPassword);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // During a check without flag bit 2, back does not finish: the task moves to the
        // background and this activity stays in place. Otherwise it finishes with result 3.
        if ("com.baidu.lifenote.action.PATTERN_CHECK".equals(action) && ((flag & 2) == 0)) {
            moveTaskToBack(true);
        } else {
            finishActivity(3);
        }
    };

    private void handleIntent(Intent newIntent) {
        // Reset on every intent before the mode is chosen.
        currentMode = 5;
        Bitmap bp = PreferenceManager.getInstance(this).getUserPhoto(this);
        if (bp != null) {
            portraitView.setImageBitmap(bp);
        }
        lastIntent = newIntent;
        action = newIntent.getAction();
        flag = newIntent.getIntExtra("flag", 0);
        // Explicit actions pick the mode; any other action checks when a "golden_pattern" is
        // stored and creates one otherwise.
        if ("com.baidu.lifenote.action.PATTERN_CREATE".equals(action)) {
            showCreateView();
        } else if ("com.baidu.lifenote.action.PATTERN_CHECK".equals(action)) {
            // With flag bit 4, the check is skipped unless a pattern is stored and
            // "patternlock_state" is true. Example: flag 4 with no stored pattern goes home and
            // finishes with result 2, while flag 0 always shows the check view.
            if ((flag & 4) != 0 &&
                    !(!TextUtils.isEmpty(PreferenceStore.getInstance(this).getString(
                            "golden_pattern", null)) && PreferenceStore.getInstance(
                            this).getBoolean("patternlock_state", false))) {
                goHome(false);
                finishActivity(2);
            } else {
                showCheckView();
            }
        } else if ("com.baidu.lifenote.action.PATTERN_EDIT".equals(action)) {
            showEditView();
        } else if (!TextUtils.isEmpty(PreferenceStore.getInstance(getApplicationContext()).getString(
                "golden_pattern", null))) {
            showCheckView();
        } else {
            showCreateView();
        }
    }

    /**
     * Check mode: the verify listener handles drawn patterns, the back button appears only with
     * flag bit 2, and the forget link is offered.
     */
    private void showCheckView() {
        patternView.setCheckMode(true);
        patternView.setPatternLockCallback(new PatternLockVerifyListener(this));
        tipView = (TextView) findViewById(R.id.pattern_lock_check_tip);
        tipView.setText(R.string.pl_draw_pattern);
        headerTitle.setText(R.string.app_name);
        checkTopLayout.setVisibility(View.VISIBLE);
        setTopLayout.setVisibility(View.GONE);
        backButton.setVisibility(((flag & 2) != 0)
                ? View.VISIBLE : View.GONE);
        forgetText.setVisibility(View.VISIBLE);
    }

    /**
     * Setup mode uses the separate set-up tip and header, always shows the back button and hides
     * the forget link.
     */
    private void showCreateView() {
        patternView.setCheckMode(false);
        patternView.setPatternLockCallback(new PatternLockSetupListener(this));
        tipView = (TextView) findViewById(R.id.pattern_lock_set_tip);
        tipView.setText(R.string.pl_draw_pattern);
        headerTitle.setText(R.string.pl_title_set_pattern);
        checkTopLayout.setVisibility(View.GONE);
        setTopLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forgetText.setVisibility(View.GONE);
    }

    /**
     * Editing first checks the old pattern in check mode, with no back button; its listener
     * decides what follows.
     */
    private void showEditView() {
        patternView.setCheckMode(true);
        patternView.setPatternLockCallback(new PatternLockCallback(this));
        tipView = (TextView) findViewById(R.id.pattern_lock_check_tip);
        tipView.setText(R.string.pl_draw_old_pattern);
        headerTitle.setText(R.string.app_name);
        checkTopLayout.setVisibility(View.VISIBLE);
        setTopLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forgetText.setVisibility(View.VISIBLE);
    }

    /**
     * Opens HomeActivity with the original extras but without the action and the "flag" extra;
     * CLEAR_TOP removes activities above an existing HomeActivity. "auto_sync" is only added when
     * true.
     */
    void goHome(boolean autoSync) {
        Intent intent = new Intent(lastIntent);
        intent.setClass(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(null);
        intent.removeExtra("flag");
        if (autoSync) {
            intent.putExtra("auto_sync", autoSync);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pattern_lock_header_back_btn:
            finishActivity(3);
            break;
        // Forgetting the pattern logs the user out and opens login for request 4; forgetPassword
        // makes that result route home with auto sync.
        case R.id.pattern_lock_forget:
            AccountUtil.logout(this, LoginMode.USER_LOGIN, (byte) 8);
            Toast.makeText(this, getResources().getString(R.string.login_again_msg),
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("login_from", (byte) 8);
            startActivityForResult(intent, 4);
            forgetPassword = true;
            SplashActivity.launchHelper = null;
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Login result: after a forgotten pattern, home is opened with auto sync first; then this
        // screen closes with result 2 on RESULT_OK and 3 otherwise.
        case 4:
            if (forgetPassword) {
                goHome(true);
            }
            if (resultCode == Activity.RESULT_OK) {
                if ((flag & 1) != 0) {
                    finishActivity(2);
                } else {
                    finishActivity(2);
                }
            } else {
                finishActivity(3);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Overrides the framework method of the same name: instead of finishing a child activity, it
     * sets the argument as this activity's result code and finishes.
     */
    @Override
    public void finishActivity(int requestCode) {
        setResult(requestCode);
        finish();
    }
}

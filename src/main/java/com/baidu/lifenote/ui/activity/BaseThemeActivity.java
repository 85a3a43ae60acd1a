/*
 * Applies one of three themes from the "theme" preference before the activity builds its views.
 * The chosen style is kept in themeRes and saved with the instance state so that a recreated
 * activity keeps it. When the preference no longer matches themeRes on resume, or switchToTheme
 * changes it, reload restarts the activity so the new theme takes effect.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.util.PreferenceStore;

/**
 * 主题支持
 */
public abstract class BaseThemeActivity extends BaseActivity {

    protected int themeRes = R.style.AppTheme_Red;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fresh start reads the preference; a recreation reuses the saved style, falling back to
        // red.
        if (savedInstanceState == null) {
            themeRes = getAppTheme();
        } else {
            themeRes = savedInstanceState.getInt("theme", R.style.AppTheme_Red);
        }
        // setTheme must come before super.onCreate and any content view for the style to apply.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Catches a theme changed on another screen while this one was in the background.
        if (getAppTheme() != themeRes) {
            reload();
        }
    }

    /**
     * @return Application current theme
     */
    public int getAppTheme() {
        String current = PreferenceStore.getInstance(this).getString("theme", "red");
        // Any stored value other than blue or white, including unknown ones, maps to the red
        // style.
        return "blue".equals(current)
        	   ? R.style.AppTheme_Blue 
        	   : "white".equals(current)
        	       ? R.style.AppTheme_White
        	       : R.style.AppTheme_Red;
    }

    public void switchToTheme(String theme) {
        if (!PreferenceStore.getInstance(this).getString("theme", "red").equals(theme)) {
            // A blank or unknown name is stored as red, so switchToTheme("green") while blue is
            // stored saves red and reloads.
            if (!StringUtils.isBlank(theme)
            		&& ("blue".equals(theme) || "white".equals(theme))
            		) {
                PreferenceStore.getInstance(this).putString("theme", theme);
            } else {
                theme = "red";
                PreferenceStore.getInstance(this).putString("theme", theme);
            }
            reload();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("theme", themeRes);
    }

    /**
     * The restart reuses this activity's own intent with its extras, only overwriting the action.
     * The same scale-fade transition is applied after both finish and startActivity.
     */
    protected void reload() {
        finish();
        overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
        Intent intent = getIntent();
        intent.setAction("com.baidu.lifenote.action.CHANGE_THEME");
        startActivity(intent);
        overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
    }
}

/*
 * Builds the settings screen by inflating a layout into this RelativeLayout and wiring a click
 * handler on each row. The two toggle rows flip a Switcher, and one shared listener writes a
 * reported state change to PreferenceUtil under that switch's key. refreshSwitchState reloads both
 * switches from the same keys. The back and update rows delegate to the parent view, which must be
 * a UserHomeView. The other rows start activities from the view's context.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.PreferenceUtil;

public class SettingView extends RelativeLayout {

    private RelativeLayout topLayout;
    private RelativeLayout photoAlbumLayout;
    private RelativeLayout fakeCardLayout;
    private RelativeLayout functionLayout;
    private RelativeLayout saveLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout aboutLayout;
    Switcher photoAlbumSwitch;
    Switcher fakeCardSwitch;

    public SettingView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Re-reads both flags from preferences. The default of true must match the one in initViews,
     * so an unset key shows the same state in both places.
     */
    public void refreshSwitchState() {
        PreferenceUtil mPreferenceUtil = PreferenceUtil.getInstance(getContext());
        photoAlbumSwitch.setChecked(mPreferenceUtil.getBoolean("photo_album_state", true));
        fakeCardSwitch.setChecked(mPreferenceUtil.getBoolean("fake_note_enabled", true));
    }

    /**
     * Casts the parent, so this view only works when added directly to a UserHomeView; any other
     * parent throws ClassCastException at the cast.
     */
    final void returnToUserHome() {
        ((UserHomeView) getParent()).resetToUserHome();
    }

    /**
     * Has the same parent requirement as returnToUserHome; the update check itself runs in the
     * parent.
     */
    final void requestCheckUpdate() {
        ((UserHomeView) getParent()).checkUpdate();
    }

    /**
     * Runs from the constructor, and the inflate must come first because every findViewById below
     * looks inside the inflated layout. switcherListener is already assigned by this point,
     * because field initializers run right after super() returns and before the constructor calls
     * this method.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_setting, this);
        PreferenceUtil mPreferenceUtil = PreferenceUtil.getInstance(getContext());
        topLayout = (RelativeLayout) findViewById(R.id.settingTopRelativelayout);
        photoAlbumLayout = (RelativeLayout) findViewById(R.id.photoAlbumRelativelayout);
        fakeCardLayout = (RelativeLayout) findViewById(R.id.fakeCardRelativelayout);
        functionLayout = (RelativeLayout) findViewById(R.id.functionRelativelayout);
        saveLayout = (RelativeLayout) findViewById(R.id.saveRelativelayout);
        updateLayout = (RelativeLayout) findViewById(R.id.updateRelativelayout);
        aboutLayout = (RelativeLayout) findViewById(R.id.aboutRelativelayout);

        //photoAlbumSwitch
        photoAlbumSwitch = (Switcher) findViewById(R.id.photoAlbumSwitch);
        photoAlbumSwitch.setChecked(mPreferenceUtil.getBoolean("photo_album_state", true));
        photoAlbumSwitch.setOnSwitcherChangeListener(switcherListener);
        // Touch on the switch itself is turned off, so the only way to toggle it is a click on the
        // whole row below.
        photoAlbumSwitch.setTouchable(false);
        photoAlbumLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the visible state; saving the new value is left to switcherListener when
                // it is notified.
                photoAlbumSwitch.setChecked(!photoAlbumSwitch.isChecked());
            }
        });
        //fakeCardSwitch
        fakeCardSwitch = (Switcher) findViewById(R.id.fakeCardSwitch);
        fakeCardSwitch.setChecked(mPreferenceUtil.getBoolean("fake_note_enabled", true));
        fakeCardSwitch.setOnSwitcherChangeListener(switcherListener);
        fakeCardSwitch.setTouchable(false);
        fakeCardLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fakeCardSwitch.setChecked(!fakeCardSwitch.isChecked());
            }
        });
        topLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToUserHome();
            }
        });
        functionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.Intent intent = new android.content.Intent(SettingView.this.getContext(), FunctionIntroduceActivity.class);
                SettingView.this.getContext().startActivity(intent);
            }
        });
        saveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.Intent intent = new android.content.Intent(SettingView.this.getContext(), SearchPathActivity.class);
                SettingView.this.getContext().startActivity(intent);
            }
        });
        updateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCheckUpdate();
            }
        });
        aboutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.Intent intent = new android.content.Intent(SettingView.this.getContext(), AboutUsActivity.class);
                SettingView.this.getContext().startActivity(intent);
            }
        });
        // A clickable root consumes taps that land between rows, so they do not fall through to
        // views underneath this one.
        this.setClickable(true);
    }

    /**
     * Both switches share this listener. It tells them apart by equals on the reporting view and
     * ignores any other Switcher.
     */
    private OnSwitcherChangeListener switcherListener = new OnSwitcherChangeListener() {

        @Override
        public void onChanged(Switcher view, boolean state) {
            PreferenceUtil mPreference = PreferenceUtil.getInstance(getContext());
            if (view.equals(photoAlbumSwitch)) {
                mPreference.putBoolean("photo_album_state", state);
            } else if (view.equals(fakeCardSwitch)) {
                mPreference.putBoolean("fake_note_enabled", state);
            }

        }

    };
}

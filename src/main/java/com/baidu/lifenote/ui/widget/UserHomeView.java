/*
 * Builds the side panel of the home screen: the user's head image, an editable nickname and
 * signature, a list of fixed note filters and note types with counts, and buttons for login, cloud
 * sync, type management and settings. The constructor fetches the preference stores before
 * initViews, which reads them, fills the list and builds the broadcast filter that
 * onAttachedToWindow later registers. The notify methods and attach refresh the header. A touch
 * outside a focused text field hides the keyboard and saves edits through saveUserProp. Several
 * paths cast the context to HomeActivity.
 */
package com.baidu.lifenote.ui.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NetworkUtil.NetworkType;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteTypeHelper;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.activity.ClassifySelActivity;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.LoginActivity;
import com.baidu.lifenote.ui.activity.NotebookEditFilter;
import com.baidu.lifenote.ui.activity.SettingActivity;
import com.baidu.lifenote.ui.animation.FlipAnimation;
import com.baidu.lifenote.ui.animation.InterpolatedTimeListener;
import com.baidu.lifenote.ui.helper.FilterListItem;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceManager;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserHomeView extends RelativeLayout implements View.OnClickListener, InterpolatedTimeListener {
    CircularImageView headImageView;

    EditText nameEdit;

    EditText signEdit;

    private TextView loginSocialType;

    private View cloudSyncing;

    private TextView cloudSync;

    private FlipAnimation rotateAnimation;

    private TextView settingButton;

    /**
     * Toggled by the sync button and set by setUpdateState; the sync button only starts a sync on
     * the tap that turns it true.
     */
    private boolean syncing = false;

    /**
     * Set and read only through setLogginginout and isLoginout; nothing else in this class
     * consults it.
     */
    private boolean loggingInOut = false;

    ImageView maskLayerTop;

    ImageView maskLayerBottom;

    FilterListAdapter adapter;

    ListView noteTypeList;

    View settingNews;

    /**
     * Advanced each time the flip animation reports a time of exactly 0; its parity picks which
     * head image interpolatedTime shows.
     */
    int animationCount = 0;

    /**
     * Number of enabled fixed filters at the top of the list; refreshNoteType zeroes it and
     * refreshFilterItems increments it once per enabled filter.
     */
    int filterCount = 0;

    /**
     * Number of note-type rows, which follow the fixed filters in the list.
     */
    int noteTypeCount = 0;

    private List<String> pendingList = null;

    /**
     * Rows backing the list adapter; after the first build the same list object is cleared and
     * refilled.
     */
    ArrayList filterItems;

    ArrayList noteTypes;

    /**
     * While true, refreshNoteType leaves the list untouched.
     */
    boolean noteTypeLocked = false;

    /**
     * filterKeys, filterStateKeys, filterIcons and filterTitles are parallel: index i of each
     * describes the same fixed filter. refreshFilterItems loops over filterKeys.length, so all
     * four must keep the same length and order.
     */
    private final String[] filterKeys = { "love", "slim", "durex" };

    /**
     * Preference keys; a fixed filter is shown unless its key is stored as false.
     */
    private final String[] filterStateKeys = { "love_type_state", "slim_type_state", "tt_type_state" };

    private final String[] filterIcons = { "heart", "slim", "tt" };

    /**
     * Resolved during construction; field initializers run after the superclass constructor, so
     * getContext() already returns the context.
     */
    private final String[] filterTitles = { getContext().getString(R.string.filter_love_title),
            getContext().getString(R.string.filter_slim_title), getContext().getString(R.string.filter_durex_title) };

    // Cache sized to a tenth of the app's memory class (in MB)
    LruCache bitmapCache = new LruCache<>(
            Math.round(0.1F * AppInfoUtil.getMemoryClassMb(getContext()) * 1024.0F * 1024.0F));

    public UserHomeView(Context context) {
        this(context, null);
    }

    public UserHomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The Activity cast fails for any other kind of context. prefs must be set before initViews,
     * which reads setting_news from it; the preference listener is registered here and
     * unregistered in onDetachedFromWindow.
     */
    public UserHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prefs = PreferenceStore.getInstance(context);
        userProfile = PreferenceManager.getInstance(context);
        prefsListener = new PreferenceChangeListener(this, (Activity) getContext());
        prefs.registerListener(prefsListener);
        initViews();
    }

    /**
     * Refreshes the header only when the state actually flips, so repeated calls with the same
     * value do nothing.
     */
    public void notifyLoginStateChanged(boolean loggedIn) {
        if (this.loggedIn != loggedIn) {
            this.loggedIn = loggedIn;
            refreshUserInfo();
        }
    }

    public void notifyUserProfileChanged() {
        showUserProfile();
    }

    /**
     * Reloads nickname and signature from the profile store and reapplies the focus listeners and
     * input filters on every call. Names are capped at 8 characters and signatures at 32, and both
     * also pass through NotebookEditFilter. A default head gets a transparent border and a custom
     * one a white border; a null bitmap keeps whatever image is already showing.
     */
    private void showUserProfile() {
        String nickname = userProfile.getString("nick_name", "");
        nameEdit.setText(nickname);
        nameEdit.setOnFocusChangeListener(new HintFocusListener(this));
        nameEdit.setFilters(new InputFilter[] { new NotebookEditFilter(), new InputFilter.LengthFilter(8) });
        String sign = userProfile.getString("signature", "");
        signEdit.setText(sign);
        signEdit.setOnFocusChangeListener(new FocusHintListener(this));
        signEdit.setFilters(new InputFilter[] { new NotebookEditFilter(), new InputFilter.LengthFilter(32) });
        Bitmap bmp = userProfile.getDefaultHead((HomeActivity) getContext());
        if (PreferenceManager.usingDefaultHead) {
            headImageView.setBorderColor(getResources().getColor(android.R.color.transparent));
        } else {
            headImageView.setBorderColor(getResources().getColor(R.color.white));
        }
        if (bmp != null) {
            headImageView.setImageBitmap(bmp);
        }
    }

    /**
     * Rebuilds the list from scratch with a new adapter and item listener. The counters are zeroed
     * first because refreshFilterItems only ever increments filterCount.
     */
    public void refreshNoteType() {
        if (!noteTypeLocked) {
            if (pendingList != null) {
                pendingList.clear();
            }
            filterCount = 0;
            noteTypeCount = 0;
            refreshFilterItems();
            adapter = new FilterListAdapter(this, filterItems);
            noteTypeList.setAdapter(adapter);
            noteTypeList.setOnItemClickListener(new FilterItemClickListener(this));
        }
    }

    /**
     * Produces the rows in a fixed order: enabled fixed filters, then one row per note type, then
     * a final add row with count -1. A missing count becomes 0. For example, with love and slim
     * enabled, durex disabled and two note types, the list has five rows (love, slim, both types,
     * add), with filterCount 2 and noteTypeCount 2.
     */
    final void refreshFilterItems() {
        if (filterItems != null) {
            filterItems.clear();
        } else {
            filterItems = new ArrayList();
        }
        HashMap<String, Integer> countByType = NoteTypeHelper.countByTemplate(getContext());
        HashMap<String, Integer> countByNoteType = NoteTypeHelper.countByNoteType(getContext());
        FilterListItem header = null;
        for (int i = 0; i < filterKeys.length; i++) {
            if (PreferenceStore.getInstance(getContext()).getBoolean(filterStateKeys[i], true)) {
                header = new FilterListItem();
                header.setIcon(filterIcons[i]);
                header.setTitle(filterTitles[i]);
                // Only fixed-filter rows get a filter type; note-type rows and the add row leave
                // it unset.
                header.setCount(countByType.get(filterKeys[i]) == null ? 0 : countByType.get(filterKeys[i]));
                header.setFilterType(filterKeys[i]);
                filterCount++;
                filterItems.add(header);
            }
        }
        noteTypes = NoteTypeHelper.listAll(getContext());
        // With a null or empty result, noteTypeCount is left unchanged.
        if (noteTypes != null && noteTypes.size() != 0) {
            noteTypeCount = noteTypes.size();
            NoteType noteType = null;
            for (Object o : noteTypes) {
                noteType = (NoteType) o;
                header = new FilterListItem();
                header.setIcon(noteType.getIcon());
                header.setTitle(noteType.getName());
                header.setCount(countByNoteType.get(noteType.getGuid()) == null ? 0
                        : countByNoteType.get(noteType.getGuid()));
                filterItems.add(header);
            }
        }
        // The add row is appended unconditionally, so the list always has at least one row.
        header = new FilterListItem();
        header.setIcon("add");
        header.setTitle(getResources().getString(R.string.com_add));
        header.setCount(-1);
        filterItems.add(header);
    }

    /**
     * Inflates the layout into this view and wires clicks for the head, login, manage, sync and
     * setting controls. It then builds the broadcast filter, sets the login label and fills the
     * list.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_home, this);
        headImageView = (CircularImageView) findViewById(R.id.head_image_view);
        nameEdit = (EditText) findViewById(R.id.name_edit_text);
        signEdit = (EditText) findViewById(R.id.sign_edit_text);
        headImageView.setOnClickListener(this);
        loginSocialType = (TextView) findViewById(R.id.login_social_type);
        loginSocialType.setOnClickListener(this);
        findViewById(R.id.login_social_name).setOnClickListener(this);
        TextView customManage = (TextView) findViewById(R.id.manage_card_title);
        // Each of these icons gets a pressed state drawn at half alpha; see createTintedIcon.
        customManage.setCompoundDrawablesWithIntrinsicBounds(
                createTintedIcon(R.id.manage_card_title, getContext()), null, null, null);
        customManage.setOnClickListener(this);
        maskLayerTop = (ImageView) findViewById(R.id.mask_layer_top);
        maskLayerBottom = (ImageView) findViewById(R.id.mask_layer_bottom);
        noteTypeList = (ListView) findViewById(R.id.note_type_list);
        cloudSync = (TextView) findViewById(R.id.cloud_sync);
        cloudSync.setCompoundDrawablesWithIntrinsicBounds(createTintedIcon(R.id.user_home_cloud_update,
                getContext()), null, null, null);
        cloudSync.setOnClickListener(this);
        cloudSyncing = findViewById(R.id.cloud_syncing);

        settingButton = (TextView) findViewById(R.id.user_home_setting);
        settingButton.setCompoundDrawablesWithIntrinsicBounds(createTintedIcon(R.id.user_home_setting,
                getContext()), null, null, null);
        settingButton.setOnClickListener(this);
        settingNews = findViewById(R.id.setting_news);
        // The news marker is only ever made visible here; with a stored 0 it keeps the layout's
        // own visibility.
        if (prefs.getInt("setting_news") != 0) {
            settingNews.setVisibility(VISIBLE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.DELETE_NOTE_DONE");
        filter.addAction("com.baidu.lifenote.action.SAVE_NOTE_DONE");
        filter.addAction("com.baidu.lifenote.action.LOGIN_STATE_CHANGED");
        filter.addAction("com.baidu.lifenote.action.SYNC_DONE");
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE");
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_DELETE_DONE");
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_UPDATE_DONE");
        // UserHomeReceiver is told about note, note-type, login and sync events while attached.
        receiverFilter = filter;
        updateCloudLabel();
        refreshNoteType();
        // createLineDrawable receives 72dp as its first size and the display width minus the
        // sliding-menu offset as its second.
        int divideWidth = AppInfoUtil.dipToPx(getContext(), 72.0F);
        int divideHeight = AppInfoUtil.getDisplayWidth(getContext())
                - getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
        Drawable drawable = ImageUtil.createLineDrawable(getContext(), divideWidth, divideHeight, getResources()
                .getColor(R.color.note_type_list_divider));
        noteTypeList.setDivider(drawable);
        noteTypeList.setVerticalFadingEdgeEnabled(false);
        noteTypeList.setOnScrollListener(new NoteTypeListScrollListener(this));
    }

    private boolean loggedIn;

    private IntentFilter receiverFilter;

    /**
     * Reads the login state from AccountUtil each time rather than using the cached loggedIn
     * field.
     */
    private void updateCloudLabel() {
        if (AccountUtil.isUnlogin(getContext())) {
            loginSocialType.setText(R.string.cloud_unlogin);
        } else {
            loginSocialType.setText(getResources().getString(R.string.cloud_has_logined));
        }
    }

    /**
     * A 4x5 ColorMatrix that copies red, green and blue unchanged and multiplies alpha by 0.5, so
     * an opaque pixel (alpha 255) comes out at about 128.
     */
    private static final float colorMatrix[] = { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0.5f, 0 };

    /**
     * Returns a StateListDrawable whose pressed state is a half-alpha copy of the chosen icon and
     * whose default state is the icon itself. The pressed entry is added first because
     * StateListDrawable uses the first matching entry, and the empty state set matches everything.
     * An unknown id yields an empty StateListDrawable. The icon resources must be bitmaps for the
     * BitmapDrawable cast.
     */
    private Drawable createTintedIcon(int id, Context context) {
        StateListDrawable stateDr = new StateListDrawable();
        Drawable dr = null;
        switch (id) {
        case R.id.manage_card_title:
            dr = context.getResources().getDrawable(R.drawable.note_type_manager_icon);
            break;
        case R.id.user_home_setting:
            dr = context.getResources().getDrawable(R.drawable.user_home_setting_btn);
            break;
        case R.id.user_home_cloud_update:
            dr = context.getResources().getDrawable(R.drawable.user_home_update_btn);
            break;
        default:
            break;
        }
        if (dr != null) {
            Paint p = new Paint();
            BitmapDrawable bmpDr = (BitmapDrawable) dr;
            Bitmap orig = bmpDr.getBitmap();
            Bitmap dst = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
            p.setColorFilter(cf);
            Canvas cc = new Canvas(dst);
            cc.drawBitmap(orig, 0, 0, p);
            BitmapDrawable newIconDr = new BitmapDrawable(dst);
            stateDr.addState(new int[]{ android.R.attr.state_pressed }, newIconDr);
            stateDr.addState(new int[] {}, dr);
        }
        return stateDr;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = ((HomeActivity) getContext()).getCurrentFocus();
            if (isTouchOutside(view, ev)) {
                hideKeyboard(view.getWindowToken());
                saveUserProp();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the view is an EditText and the touch point lies strictly outside the
     * rectangle taken from getLocationInWindow. A touch exactly on its edge counts as outside, and
     * any other view gives false.
     */
    private boolean isTouchOutside(View view, MotionEvent ev) {
        if ((view != null) && (view instanceof EditText)) {
            int[] location = { 0, 0 };
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void setLogginginout(boolean loginout) {
        this.loggingInOut = loginout;
    }

    public boolean isLoginout() {
        return loggingInOut;
    }

    /**
     * With a null token nothing happens, and both fields keep their focus.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            nameEdit.clearFocus();
            signEdit.clearFocus();
        }
    }

    private void refreshUserInfo() {
        showUserProfile();
        updateCloudLabel();
    }

    /**
     * Writes back any changed, trimmed values and returns a bit set: 1 when the nickname changed
     * and 2 when the signature changed, so 3 when both did and 0 when neither did. A signature
     * change also asks HomeActivity to save it into a note. The keyboard is hidden in every case.
     */
    public byte saveUserProp() {
        byte code = 0;
        String nickname = userProfile.getString("nick_name", "");
        String nickSign = userProfile.getString("signature", "");
        String name = StringUtils.trim(nameEdit.getText()).toString();
        String sign = StringUtils.trim(signEdit.getText()).toString();
        if (!nickname.equals(name)) {
            userProfile.putString("nick_name", name);
            code = 1;
        }
        if (!nickSign.equals(sign)) {
            userProfile.putString("signature", sign);
            ((HomeActivity) getContext()).saveSignToNote();
            code |= 2;
        }
        hideKeyboard(getWindowToken());
        return code;
    }

    /**
     * Opens dialog type 3 through HomeActivity with a title, a login message and login and cancel
     * buttons. loginType 1 selects the pattern-login message and any other value the general one;
     * within this class it is called only with 2. Nothing is shown without a HomeActivity context.
     */
    private void showLoginDialog(String from, byte loginType) {
        Context context = getContext();
        if (context instanceof HomeActivity) {
            Bundle args = new Bundle();
            args.putString("title", context.getString(R.string.dialog_button_title));
            args.putString("msg", getContext().getString(
                    loginType == 1 ? R.string.dialog_msg_pattern_login
                            : R.string.dialog_msg_login));
            args.putString("positive", context.getString(R.string.dialog_login_title));
            args.putString("negative", context.getString(R.string.dialog_button_cancel));
            args.putBoolean("cancelable", true);
            args.putBoolean("need_guide", true);
            ((HomeActivity) context).showCustomDialog(
                    3,
                    args,
                    new Object[]{new DeleteConfirmListener(this, loginType, from, context)});
        }
    }

    PreferenceStore prefs;

    PreferenceManager userProfile;

    private PreferenceChangeListener prefsListener;

    /**
     * Runs the head flip only while head_rotation_done is unset, and the flag is written true even
     * when the animation is skipped. The pivot comes from the current view size, so a call before
     * layout puts it at 0,0. Repeat count 1 plays the flip twice, 800 ms each, while
     * interpolatedTime swaps the image.
     */
    public void checkHeadAnimation() {

        if (!prefs.getBoolean("head_rotation_done", false)) {
            float centerX = headImageView.getWidth() / 2.0f;
            float centerY = headImageView.getHeight() / 2.0f;
            // 启动旋转动画
            rotateAnimation = new FlipAnimation(centerX, centerY, 0, true);
            rotateAnimation.setRepeatCount(1);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(800);
            rotateAnimation.setInterpolatedTimeListener(this);
            rotateAnimation.setAnimationListener(new HeadAnimationListener(this));

            headImageView.startAnimation(rotateAnimation);
        }

        prefs.putBoolean("head_rotation_done", true);

    }

    /**
     * true shows the progress view in place of the sync button; false restores the button and
     * hides the progress view with INVISIBLE, which keeps its space. Both branches update syncing,
     * so the next tap toggles from this state.
     */
    public void setUpdateState(boolean synced) {
        if (synced) {
            // sync ui
            cloudSync.setVisibility(View.GONE);
            cloudSyncing.setVisibility(View.VISIBLE);
            syncing = true;
        } else {
            // cancel sync ui
            cloudSync.setVisibility(View.VISIBLE);
            cloudSyncing.setVisibility(View.INVISIBLE);
            syncing = false;
        }
    }

    /**
     * Passes loginFrom as the login_from extra; does nothing without a HomeActivity context.
     */
    void startLoginActivity(byte loginFrom) {
        Context context = getContext();
        if (context instanceof HomeActivity) {
            Intent login = new Intent(getContext(), LoginActivity.class);
            login.putExtra("login_from", loginFrom);
            ((HomeActivity) context).startActivity(login);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loggedIn = !AccountUtil.isUnlogin(getContext());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, receiverFilter);
        refreshUserInfo();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
        if (prefs != null) {
            prefs.unregisterListener(prefsListener);
        }
    }

    private BroadcastReceiver syncReceiver = new UserHomeReceiver(this);

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (context != null && context instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) context;
            switch (v.getId()) {
            case R.id.head_image_view: {
                home.handleImagePick(true);
                break;
            }
            case R.id.manage_card_title: {
                Intent intent = new Intent(home, ClassifySelActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.user_home_setting: {
                Intent intent = new Intent(home, SettingActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.cloud_sync: {
                // When logged in, each tap flips syncing, and only a tap that sets it true while
                // no sync is running starts one. On 2G a confirmation dialog comes first and
                // SyncConfirmListener handles the answer; on other networks the sync starts at
                // once. The break keeps logged-in taps away from the login path below.
                if (!AccountUtil.isUnlogin(getContext())) {
                    syncing = !syncing;
                    if (syncing && !SyncService.isSyncing() && context instanceof HomeActivity) {
                        if (NetworkUtil.getNetworkType(context) == NetworkType.TYPE_2G) {
                            Bundle args = new Bundle();
                            args.putString("msg", context.getString(R.string.sync_2g_warning));
                            args.putString("positive", context.getString(R.string.dialog_button_continue));
                            args.putString("negative", context.getString(R.string.dialog_button_cancel));
                            ((HomeActivity) context).showCustomDialog(3,
                                    args, new Object[]{new SyncConfirmListener(this)});
                        } else {
                            SyncService.startSyncManually(getContext());
                        }
                    }
                    break;
                }
                // When not logged in and silent login fails, the first two taps show the login
                // dialog and count it, and later taps open the login screen. For example, stored
                // counts 0 and 1 show the dialog and store 1 and 2; from 2 on, the login activity
                // starts.
                if (!AccountUtil.trySilentLogin(getContext(), (byte) 2)) {
                    int guideCount = prefs.getIntOrDefault("sync_login_guide", 0);
                    // show the login guide dialog for the first two attempts
                    if (guideCount < 2) {
                        showLoginDialog("sync_button", (byte) 2);
                        guideCount++;
                        prefs.putInt("sync_login_guide", guideCount);
                        break;
                    }
                    startLoginActivity((byte) 2);
                    StatisticManager.appendType(getContext(), "300016", "sync_button");
                }
                break;
            }
            case R.id.login_social_type:
            case R.id.login_social_name: {
                // Does nothing for a logged-in user; otherwise a silent login is tried before the
                // login screen opens.
                if (!loggedIn && !AccountUtil.trySilentLogin(getContext(), (byte) 0)) {
                    startLoginActivity((byte) 0);
                    StatisticManager.appendType(getContext(), "300016", "login_button");
                }
                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public void interpolatedTime(float alpha) {
        if (alpha > .5f) {
            if (animationCount % 2 == 0) {
                headImageView.setBorderColor(getResources().getColor(android.R.color.transparent));
                headImageView.setImageResource(R.drawable.head_self);
            } else {
                Bitmap bmp = userProfile.getDefaultHead((HomeActivity) getContext());
                if (bmp != null) {
                    headImageView.setImageBitmap(bmp);
                }
            }
        }
        if (alpha == 0.0f) {
            animationCount++;
        }
    }

}

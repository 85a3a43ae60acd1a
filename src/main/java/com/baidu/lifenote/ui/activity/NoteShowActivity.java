/*
 * Shows notes one per page in an ImageViewPager and acts on the current page: edit, share, delete,
 * and opening ShowActivity by over-scrolling the griphook panel. The note to show arrives as a
 * guid in message 1 to messageHandler, sent from onCreate and again after a save broadcast. Loaded
 * page data comes back through notifyNoteDataReady, which updates the blurred background and
 * template mask and shows the griphook only for notes with a source. currentIndex ties these
 * callbacks to the visible page. In onDestroy, viewedNotes is reported as a count together with
 * fromSource.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.animation.view.PageTransformHelper;
import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.common.AsyncMessageHandler;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.helper.NoteSorter;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.ui.adapter.NoteEditData;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;
import com.baidu.lifenote.ui.helper.LayoutMetrics;
import com.baidu.lifenote.ui.widget.BlurImageView;
import com.baidu.lifenote.ui.widget.ImageViewPager;
import com.baidu.lifenote.ui.widget.OverScrollListener;
import com.baidu.lifenote.ui.widget.OverScrollView;
import com.baidu.lifenote.util.StorageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 笔记查看界面
 */
public class NoteShowActivity extends BaseNoteActivity implements View.OnClickListener,
        OverScrollListener {
    /**
     * Simple class name, usable as a log tag.
     */
    public static final String TAG = NoteShowActivity.class.getSimpleName();

    /**
     * Stays null until notes load; onSaveInstanceState and the edit and share buttons check for
     * null before using it.
     */
    NoteHelper notesHelper;

    NoteViewPagerAdapter pagerAdapter;

    ImageViewPager pager;

    /**
     * Index of the visible page. notifyNoteDataReady drops data for any other index, and
     * onOverScroll reads the note at this index.
     */
    int currentIndex;

    /**
     * The griphook panel; hideBottomPanel and showBottomPanel slide it out and in.
     */
    OverScrollView scrollView;

    private String selection;

    private String searchSelection;

    private String fromSource;

    /**
     * Holds Integer keys, so revisiting a note does not raise the count reported in onDestroy.
     */
    Set<Integer> viewedNotes;

    ImageView maskLayer;

    private BlurImageView blurBackground;

    /** 顶栏 */
    View topPanel;

    /** 顶栏状态 */
    private boolean topPanelEnabled = false;

    /** 状态改变的监听 */
    private ViewPager.OnPageChangeListener pageChangeListener = new NoteShowPageChangeListener(this, this);

    /** 处理异步消息的Handler */
    @SuppressLint("HandlerLeak")
    Handler handler = new NoteShowHandler(this);

    private Animation.AnimationListener hideAnimationListener = new NoteShowTopAnimationListener(this);

    private Animation.AnimationListener showAnimationListener = new NoteShowBottomAnimationListener(this);

    /** 滑动手势的监听 */
    private GestureDetector.OnGestureListener gestureListener = new NoteShowGestureListener(this);

    /** 笔记加载和分享的消息处理 */
    private AsyncMessageHandler messageHandler = new NoteShowImageShareHandler(this);

    /**
     * 切换顶布局的状态
     */
    public void toggleTopPanel() {
        // Has no effect unless topPanelEnabled is true; otherwise visibility decides whether to
        // hide or show.
        if (topPanelEnabled) {
            if (topPanel.getVisibility() == View.VISIBLE) {
                hideTopPanel();
            } else if (topPanel.getVisibility() != View.VISIBLE) {
                showTopPanel();
            }
        }
    }

    /**
     * 收起顶布局
     */
    private void hideTopPanel() {
        // A running animation is cleared first, so the new one starts from the view's resting
        // state instead of mid-slide.
        Animation rollOutAnimation = topPanel.getAnimation();

        if (rollOutAnimation != null) {
            if (!rollOutAnimation.hasEnded()) {
                topPanel.clearAnimation();
            }
        }

        // Only the animation starts here; the panel stays VISIBLE, and any change at the end is
        // left to hideAnimationListener.
        if (topPanel.getVisibility() == View.VISIBLE) {
            rollOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            rollOutAnimation.setDuration(300);
            rollOutAnimation.setAnimationListener(hideAnimationListener);
            topPanel.startAnimation(rollOutAnimation);
        }
    }

    /**
     * 打开顶布局
     */
    private void showTopPanel() {
        Animation rollOutAnimation = topPanel.getAnimation();

        if (rollOutAnimation != null) {
            if (!rollOutAnimation.hasEnded()) {
                topPanel.clearAnimation();
            }
        }

        if (topPanel.getVisibility() != View.VISIBLE) {
            // Made visible before the slide-in starts, because an invisible view would not draw
            // the animation.
            topPanel.setVisibility(View.VISIBLE);

            rollOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
            rollOutAnimation.setDuration(300);
            topPanel.startAnimation(rollOutAnimation);
        }
    }

    /**
     * Mirrors hideTopPanel for the griphook: clear any unfinished animation, then slide out only
     * if visible, with showAnimationListener notified.
     */
    private void hideBottomPanel() {
        Animation rollOutAnimation = scrollView.getAnimation();

        if (rollOutAnimation != null) {
            if (!rollOutAnimation.hasEnded()) {
                scrollView.clearAnimation();
            }
        }

        if (scrollView.getVisibility() == View.VISIBLE) {
            rollOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
            rollOutAnimation.setDuration(300);
            rollOutAnimation.setAnimationListener(showAnimationListener);
            scrollView.startAnimation(rollOutAnimation);
        }
    }

    /**
     * Mirrors showTopPanel for the griphook; it is made visible first so the slide-in is drawn.
     */
    private void showBottomPanel() {
        Animation rollOutAnimation = scrollView.getAnimation();

        if (rollOutAnimation != null) {
            if (!rollOutAnimation.hasEnded()) {
                scrollView.clearAnimation();
            }
        }

        if (scrollView.getVisibility() != View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);

            rollOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            rollOutAnimation.setDuration(300);
            scrollView.startAnimation(rollOutAnimation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the layout is used, because the griphook's left margin below reads
        // getSideInset().
        LayoutMetrics.getInstance().initialize(this);

        setContentView(R.layout.activity_note_show);

        topPanel = findViewById(R.id.note_view_top_control_pannel);
        scrollView = (OverScrollView) findViewById(R.id.griphook);
        scrollView.setMaxOverScrollDistance(getResources().getDimensionPixelSize(
                R.dimen.griphook_max_overscroll_distance));
        scrollView.setOverScrollListener(this);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        // The griphook's left edge is the shared side inset plus its own dimen offset.
        mp.leftMargin = LayoutMetrics.getInstance().getSideInset()
                + getResources().getDimensionPixelSize(R.dimen.note_show_griphook_left_margin);
        scrollView.setLayoutParams(mp);
        maskLayer = (ImageView) findViewById(R.id.template_mask_layer);

        blurBackground = (BlurImageView) findViewById(R.id.note_view_container_bg);

        findViewById(R.id.note_view_back_btn).setOnClickListener(this);
        findViewById(R.id.note_view_edit_btn).setOnClickListener(this);
        findViewById(R.id.note_view_share_btn).setOnClickListener(this);
        findViewById(R.id.note_view_delete_btn).setOnClickListener(this);

        pager = (ImageViewPager) findViewById(R.id.noteViewPager);
        // Keeps one page built on each side of the current one, so swipes show neighbours that are
        // already laid out.
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnGestureListener(gestureListener);

        Intent intent = getIntent();
        // The note to open comes from saved state when there is one, otherwise from the intent.
        // Message 1 loads the note with the given guid.
        if (savedInstanceState != null) {
            selection = savedInstanceState.getString("note_selection");
            searchSelection = savedInstanceState.getString("note_selection_search");
            String noteGuid = savedInstanceState.getString("note_guid");
            if (noteGuid == null && intent != null) {
                // Saved before the notes loaded: the note from the intent is still the one shown.
                noteGuid = intent.getStringExtra("note_guid");
            }
            messageHandler.obtainMessage(1, noteGuid).sendToTarget();
            fromSource = savedInstanceState.getString("into_from");
        } else if (intent != null) {
            selection = intent.getStringExtra("note_selection");
            searchSelection = intent.getStringExtra("note_selection_search");
            String noteGuid = intent.getStringExtra("note_guid");
            messageHandler.obtainMessage(1, noteGuid).sendToTarget();

            fromSource = intent.getStringExtra("into_from");
        }

        viewedNotes = new HashSet<Integer>();
        // Message 5 is posted one second after creation; onDestroy clears it if it is still
        // pending.
        handler.sendEmptyMessageDelayed(5, 1000);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isFinishing()) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (notesHelper != null) {
            // The value from getGroupTitle is saved under "note_guid", and onCreate later sends it
            // back in message 1.
            String noteGuid = notesHelper.getGroupTitle(pager.getCurrentItem());
            outState.putString("note_guid", noteGuid);
        }
        outState.putString("note_selection", selection);
        outState.putString("note_selection_search", searchSelection);
        outState.putString("into_from", fromSource);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending message and callback stops delayed work, such as message 5, from
        // running on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        AudioPlayer.getInstance(this).release();

        if (pagerAdapter != null) {
            pagerAdapter.release();
        }

        // The count falls back to 0 when viewedNotes was never created; it is reported under
        // "300010" with fromSource.
        final int viewedCount = viewedNotes != null ? viewedNotes.size() : 0;
        StatisticManager.appendInt(this, "300010",
                fromSource, viewedCount);
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AudioPlayer is a shared instance, so it is released here to stop playback once the
        // screen is no longer visible.
        AudioPlayer.getInstance(this).release();
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // Returns true only for the two actions below; any other broadcast is left unhandled.
        String action = intent.getAction();
        boolean handled = false;

        if ("com.baidu.lifenote.action.SAVE_NOTE_DONE".equals(action)) {
            handled = true;
            // A missing extra counts as success, which triggers a reload.
            boolean success = intent.getBooleanExtra("save_result", true);
            boolean silent = intent.getBooleanExtra("save_silent", false);
            if (success) {
                if (messageHandler != null) {
                    String groupTitle = intent.getStringExtra("note_guid");
                    // Pending loads are dropped first, so the reload of the saved note is the last
                    // load queued.
                    messageHandler.removeCallbacksAndMessages(null);
                    messageHandler.obtainMessage(1, groupTitle)
                            .sendToTarget();
                }
            } else if (!silent) {
                showToast(R.string.note_save_failed, Toast.LENGTH_SHORT);
            }
        } else if ("com.baidu.lifenote.action.DELETE_NOTE_DONE".equals(action)) {
            handled = true;
            finishIfAlive();
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Every button except back needs available storage. When storage is unavailable, the toast
        // depends on hasStorageType: one message when a storage type exists, another when none was
        // set up.
        if (id != R.id.note_view_back_btn && !StorageUtils.isStorageAvailable(this)) {
            if (StorageUtils.hasStorageType(this)) {
                Toast.makeText(this, R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.init_storage_erroe, Toast.LENGTH_SHORT).show();
            }
        } else {
            switch (id) {

                case R.id.note_view_back_btn:
                    finishIfAlive();
                    break;

                // 编辑
                case R.id.note_view_edit_btn:
                    if (notesHelper != null) {
                        String noteGuid = notesHelper.getGroupTitle(pager.getCurrentItem());
                        Intent intent = new Intent();
                        intent.setAction("com.baidu.lifenote.intent.action.NOTE_EDIT");
                        intent.putExtra("note_guid", noteGuid);
                        intent.setClass(this, NoteEditActivity.class);
                        // Audio is released before NoteEditActivity starts, so playback from this
                        // screen does not continue into the editor.
                        AudioPlayer.getInstance(this).release();
                        startActivity(intent);
                    }
                    break;
                case R.id.note_view_share_btn:

                    if (!AppInfoUtil.isExternalStorageMounted()) {
                        showToast(getResources().getString(R.string.sdcard_not_available),
                                Toast.LENGTH_LONG);
                        break;
                    }
                    // Gives the base class's autoLockSeconds 60 seconds (1 × 60) before message 2
                    // goes to messageHandler.
                    autoLockSeconds = 1L * 60L;
                    messageHandler.sendEmptyMessage(2);
                    if(notesHelper != null) {
                        // The reported template name falls back to "custom" when the note has a
                        // type guid, and to "normal" otherwise.
                        String templateName = notesHelper.getTemplateName(pager.getCurrentItem());
                        if (templateName == null) {
                            String noteType = notesHelper.getNoteTypeGuid(pager.getCurrentItem());
                            if (noteType != null) {
                                templateName = "custom" ;
                            } else {
                                templateName = "normal";
                            }
                        }
                        StatisticManager.appendType(this, "300020", templateName);
                    }
                    break;
                // 删除
                case R.id.note_view_delete_btn:
                    Bundle args = new Bundle();
                    args.putString("msg", getString(R.string.dialog_msg_delete_note));
                    args.putString("positive",
                            getString(R.string.dialog_button_confirm));
                    args.putString("negative", getString(R.string.dialog_button_cancel));

                    // NoteDeleteDialogListener is passed as the dialog's listener; dialog 3 gets
                    // the message and the confirm and cancel labels in args.
                    final Object[] listeners = {
                            new NoteDeleteDialogListener(this)
                    };

                    showCustomDialog(3, args, listeners);
                    break;

                default:
                    break;
            }
        }
    }

    public void notifyNoteDataReady(int index, NoteEditData data) {
        // Loads for neighbouring pages finish at other times; only data for the visible page
        // changes the background and panels.
        if (index != currentIndex) {
            return;
        }
        if (data.selected) {
            try {
                // The thumbnail is used only when it is still usable and has a transform;
                // otherwise the previous background stays.
                if (data.thumbnail != null && !data.thumbnail.isRecycled() && data.transform != null) {
                    blurBackground.setAnimationDuration(300);
                    blurBackground.setScaleMatrix(data.transform);
                    blurBackground.setImageBitmap(data.thumbnail);
                }

                // The old mask is cleared first, so a note without a matching drawable shows no
                // mask.
                maskLayer.setImageDrawable(null);

                if (!TextUtils.isEmpty(data.source)) {
                    // Example: source "travel" looks up drawable "mask_travel"; getIdentifier
                    // returns 0 when no such drawable exists, so only ids above 0 are applied.
                    int id = getResources().getIdentifier("mask_" + data.source, "drawable",
                            getPackageName());
                    if (id > 0) {
                        maskLayer.setImageResource(id);
                    }
                }
            } catch (OutOfMemoryError e) {
                if (Config.enabled) {
                    e.printStackTrace();
                }
                System.gc();
            } finally {
                // The finally block sets griphook visibility even after an out-of-memory error:
                // shown when the note has a source, hidden when it has none.
                if (data.source != null) {
                    showBottomPanel();
                } else {
                    hideBottomPanel();
                }
            }
        }
    }

    final void finishIfAlive() {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onOverScroll(int distance, boolean triggered) {
        // Only a completed over-scroll acts; the distance updates during the drag are ignored.
        if (triggered) {
            Note note = notesHelper.getFullNote(currentIndex);
            if (note != null) {
                String templateName = note.getTemplateName();

                // Notes without a template name do nothing. Otherwise ShowActivity opens, filtered
                // by that template and positioned on this note, and this screen's audio stops.
                if (!TextUtils.isEmpty(templateName)) {
                    String noteGuid = note.getGuid();

                    Intent intent = new Intent(this, ShowActivity.class);
                    intent.putExtra("filter", templateName);
                    intent.putExtra("selection", selection);
                    intent.putExtra("noteId", noteGuid);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_show_in, R.anim.slide_show_out);
                    AudioPlayer.getInstance(NoteShowActivity.this).stop();
                    StatisticManager.appendType(this, "300024", templateName);
                }
            }
        }
    }

    @Override
    protected NoteHelper createNotesHelper() {
        // Sort mode 4 is set, then at most one key source: searchSelection wins over selection,
        // and with both blank the helper keeps its unfiltered source. reload() runs before the
        // helper is returned.
        NoteHelper helper = NoteHelper.getNoteHelper(getApplicationContext());
        NoteSorter sorter = new NoteSorter(4);
        helper.setSorter(sorter);

        if (!StringUtils.isBlank(searchSelection)) {
            helper.setKeySource(helper.createKeySource(searchSelection));
        } else if (!StringUtils.isBlank(selection)) {
            helper.setKeySource(helper.createKeySource(selection));
        }
        helper.reload();
        return helper;
    }

    /**
     * position is the page's offset from the centre in page widths: 0 is centred, -1 is one page
     * left, 1 is one page right.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @SuppressLint("NewApi")
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                PageTransformHelper.setAlpha(view, 0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                PageTransformHelper.setAlpha(view, 1);
                PageTransformHelper.setTranslationX(view, 0);
                PageTransformHelper.setScaleX(view, 1);
                PageTransformHelper.setScaleY(view, 1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                PageTransformHelper.setAlpha(view, 1 - position);

                // Counteract the default slide transition
                PageTransformHelper.setTranslationX(view, pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                PageTransformHelper.setScaleX(view, scaleFactor);
                PageTransformHelper.setScaleY(view, scaleFactor);

            } else {
                // This page is way off-screen to the right.
                PageTransformHelper.setAlpha(view, 0);
            }
        }
    }

    /**
     * Both neighbouring pages shrink to at least MIN_SCALE and fade towards MIN_ALPHA as they move
     * away from the centre.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                                 // This page is way off-screen to the left.
                PageTransformHelper.setAlpha(view, 0);

            } else if (position <= 1) { // a页滑动至b页 ； a页从 0.0 -1.0 ；
                                         // b页从1.0 ~ 0.0
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The shift pulls each shrunken page back towards the centre: pages on the left
                // move right and pages on the right move left.
                if (position < 0) {
                    PageTransformHelper.setTranslationX(view, horzMargin - vertMargin / 2);
                } else {
                    PageTransformHelper.setTranslationX(view, -horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                PageTransformHelper.setScaleX(view, scaleFactor);
                PageTransformHelper.setScaleY(view, scaleFactor);

                // Fade the page relative to its size.
                PageTransformHelper.setAlpha(view,
                        MIN_ALPHA +
                                (scaleFactor - MIN_SCALE) /
                                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                     // This page is way off-screen to the right.
                PageTransformHelper.setAlpha(view, 0);
            }

        }
    }
}

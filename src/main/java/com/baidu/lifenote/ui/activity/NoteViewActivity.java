/*
 * Shows notes as pager cards over a blurred background, with a template mask, a top control panel
 * and a bottom over-scroll panel. onCreate sends message 1 with a guid, taken from saved state or
 * else the intent, to messageHandler. notifyNoteDataReady applies a card's background, mask and
 * bottom-panel state only for the current, ready card. The back, edit, share and delete buttons
 * share one click handler, and every button except back needs storage to be ready. Save or delete
 * completion broadcasts reload the notes through message 1. An upward over-scroll opens
 * ShowActivity for the current note, and voice playback is released on stop and destroy.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.player.VoicePlayer;
import com.baidu.lifenote.stats.Analytics;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.ui.adapter.CardData;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;
import com.baidu.lifenote.ui.helper.NoteFilter;
import com.baidu.lifenote.ui.helper.NoteQueryHelper;
import com.baidu.lifenote.ui.widget.BlurImageView;
import com.baidu.lifenote.ui.widget.ImageViewPager;
import com.baidu.lifenote.ui.widget.OverScrollListener;
import com.baidu.lifenote.ui.widget.OverScrollView;
import com.baidu.lifenote.util.DeviceUtil;
import com.baidu.lifenote.util.SafeHandler;
import com.baidu.lifenote.util.StorageUtil;
import com.baidu.lifenote.util.StringUtil;

public class NoteViewActivity extends BaseNoteActivity implements View.OnClickListener, OverScrollListener {
    public static final String TAG = NoteViewActivity.class.getSimpleName();
    private String noteGuid;

    /**
     * selection comes from the intent or saved state, narrows the query in createNotesHelper and
     * is passed on to ShowActivity. filter is taken from the current note on over-scroll.
     */
    private String filter;
    private String selection;

    ImageViewPager imagePager;
    NoteQueryHelper notesHelper;

    ImageView maskLayer;

    NoteViewPagerAdapter adapter;

    private BlurImageView blurBackground;

    View topPanel;
    /**
     * notifyNoteDataReady ignores cards for any other position, and onOverScroll reads the note at
     * this position.
     */
    int currentPosition;
    /**
     * toggleTopPanel acts only while this is true.
     */
    private boolean topPanelShown = false;

    OverScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_view);

        topPanel = findViewById(R.id.note_view_top_control_pannel);
        scrollView = (OverScrollView) findViewById(R.id.griphook);
        scrollView.setMaxOverScrollDistance(getResources().getDimensionPixelSize(
                R.dimen.griphook_max_overscroll_distance));
        scrollView.setOverScrollListener(this);
        maskLayer = (ImageView) findViewById(R.id.template_mask_layer);
        blurBackground = (BlurImageView) findViewById(R.id.note_view_container_bg);
        findViewById(R.id.note_view_back_btn).setOnClickListener(this);
        findViewById(R.id.note_view_edit_btn).setOnClickListener(this);
        findViewById(R.id.note_view_share_btn).setOnClickListener(this);
        findViewById(R.id.note_view_delete_btn).setOnClickListener(this);
        imagePager = (ImageViewPager) findViewById(R.id.noteViewPager);
        // Keeps one page on each side of the current page alive.
        imagePager.setOffscreenPageLimit(1);
        imagePager.setOnPageChangeListener(pageChangeListener);
        imagePager.setOnGestureListener(gestureListener);

        Intent intent = getIntent();
        // Saved state takes precedence. The guid reloaded here is the page showing at save time,
        // and the noteGuid field is not set on this path.
        if (savedInstanceState != null) {
            selection = savedInstanceState.getString("note_selection");
            String guid = savedInstanceState.getString("note_guid");
            messageHandler.obtainMessage(1, guid).sendToTarget();
        } else if (intent != null) {
            selection = intent.getStringExtra("note_selection");
            noteGuid = intent.getStringExtra("note_guid");

            // Message 1 loads notes for the guid. The intent is consulted only when there is no
            // saved state.
            messageHandler.obtainMessage(1, noteGuid).sendToTarget();
        }

        // Message 5 reaches handler one second after creation unless onDestroy has already cleared
        // the queue.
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
        // The saved guid is the current page's note, not the launch guid, so recreation returns to
        // the page being viewed.
        outState.putString("note_guid", notesHelper.getNoteGuid(imagePager.getCurrentItem()));
        outState.putString("note_selection", selection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed message 5 and anything else queued on handler so none of it runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        VoicePlayer.getInstance(this).release();
        if (adapter != null) {
            adapter.release();
        }
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops whenever the screen is no longer visible, not only on destroy.
        VoicePlayer.getInstance(this).release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        boolean done = false;
        String action = intent.getAction();
        // Save and delete completions are handled the same way. save_result defaults to true, so a
        // broadcast without the extra counts as success and triggers a reload.
        if ("com.baidu.lifenote.action.SAVE_NOTE_DONE".equals(action)
                || "com.baidu.lifenote.action.DELETE_NOTE_DONE".equals(action)) {
            done = true;
            boolean result = intent.getBooleanExtra("save_result", true);
            if (result) {
                SafeHandler handler = messageHandler;
                if (handler != null) {
                    String guid = intent.getStringExtra("note_guid");
                    // Clears pending messageHandler work first, so only the reload for this
                    // broadcast's guid stays queued.
                    handler.removeCallbacksAndMessages(null);
                    handler.obtainMessage(1, guid).sendToTarget();
                }
            } else {
                Toast.makeText(this, R.string.note_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
        return done;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back always works. Every other button needs storage to be ready; otherwise one of two
        // toasts says whether the sdcard is unavailable or storage failed to initialise.
        if (id == R.id.note_view_back_btn || StorageUtil.isStorageReady(this)) {
            switch (id) {
            case R.id.note_view_back_btn: {
                finish();
                break;
            }
            case R.id.note_view_edit_btn: {
                int position = imagePager.getCurrentItem();
                String guid = notesHelper.getNoteGuid(position);
                Intent intent = new Intent();
                intent.putExtra("note_guid", guid);
                intent.setClass(NoteViewActivity.this, CreateNoteActivity.class);
                VoicePlayer.getInstance(this).release();
                // Request code 5. onActivityResult only passes the result to super.
                startActivityForResult(intent, 5);
                break;
            }
            case R.id.note_view_share_btn: {
                if (!DeviceUtil.isExternalStorageMounted()) {
                    showToast(getResources().getString(R.string.sdcard_not_available),
                            1);
                } else {
                    messageHandler.sendEmptyMessage(2);
                    // The stats label comes from the page showing when share was pressed.
                    Analytics.onEvent(this, "300020", notesHelper
                            .getStatLabel(imagePager.getCurrentItem()));
                }
                break;
            }
            case R.id.note_view_delete_btn: {
                Bundle args = new Bundle();
                args.putString("msg", getString(R.string.dialog_msg_delete_note));
                args.putString("positive", getString(R.string.dialog_button_confirm));
                args.putString("negative", getString(R.string.dialog_button_cancel));
                // Dialog id 3 reads the msg, positive and negative strings from args, and both
                // callbacks receive this activity.
                showCustomDialog(3, args, new ConfirmDeleteCallback(this), new CancelDeleteCallback(this));
                break;
            }
            default:
                break;
            }
        } else if (StorageUtil.isSdcardUnavailable(this)) {
            Toast.makeText(this, R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.init_storage_erroe, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new NoteViewHandler(this);

    public void notifyNoteDataReady(int position, CardData data) {
        // Drops cards that are stale or not ready. For example, data for position 2 arriving while
        // position 3 is showing changes nothing, so a neighbouring page cannot overwrite the
        // background.
        if (position != currentPosition || !data.ready) {
            return;
        }
        // A recycled bitmap cannot be drawn, so the previous background stays in that case.
        if (data.blurBitmap != null && !data.blurBitmap.isRecycled() && data.scaleMatrix != null) {
            blurBackground.setAnimationDuration(300);
            blurBackground.setScaleMatrix(data.scaleMatrix);
            blurBackground.setImageBitmap(data.blurBitmap);
        }
        // A maskResId of 0 or less clears the mask.
        if (data.maskResId > 0) {
            maskLayer.setImageResource(data.maskResId);
        } else {
            maskLayer.setImageDrawable(null);
        }
        // Whether the card has a brand decides if the bottom over-scroll panel shows.
        if (data.brand != null) {
            showBottomPanel();
        } else {
            hideBottomPanel();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new NoteViewPageChangeListener(this, this);
    private Animation.AnimationListener hideTopPanelListener = new TopPanelHideListener(this);
    private Animation.AnimationListener hideBottomPanelListener = new BottomPanelHideListener(this);
    private GestureDetector.OnGestureListener gestureListener = new PanelGestureListener(this);

    /**
     * A visible panel is hidden; any other visibility shows it.
     */
    public void toggleTopPanel() {
        if (topPanelShown) {
            if (topPanel.getVisibility() == View.VISIBLE) {
                hideTopPanel();
            } else if (topPanel.getVisibility() != View.VISIBLE) {
                showTopPanel();
            }
        }
    }

    private void hideTopPanel() {
        // Cancels an animation still running so the new slide starts from a clean state. The panel
        // stays VISIBLE while slide_out_down plays, and hideTopPanelListener receives its end.
        final Animation currentAnim = topPanel.getAnimation();
        if (currentAnim != null && !currentAnim.hasEnded()) {
            topPanel.clearAnimation();
        }
        if (topPanel.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            anim.setDuration(300);
            anim.setAnimationListener(hideTopPanelListener);
            topPanel.startAnimation(anim);
        }
    }

    private void showTopPanel() {
        final Animation currentAnim = topPanel.getAnimation();
        if (currentAnim != null && !currentAnim.hasEnded()) {
            topPanel.clearAnimation();
        }
        if (topPanel.getVisibility() != View.VISIBLE) {
            // The view is made visible before the slide starts so the slide-in is drawn.
            topPanel.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
            anim.setDuration(300);
            topPanel.startAnimation(anim);
        }
    }

    private void hideBottomPanel() {
        final Animation currentAnim = scrollView.getAnimation();
        if (currentAnim != null && !currentAnim.hasEnded()) {
            scrollView.clearAnimation();
        }
        // Runs the slide-out only while the panel is visible; hideBottomPanelListener receives its
        // end.
        if (scrollView.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
            anim.setDuration(300);
            anim.setAnimationListener(hideBottomPanelListener);
            scrollView.startAnimation(anim);
        }
    }

    private void showBottomPanel() {
        final Animation currentAnim = scrollView.getAnimation();
        if (currentAnim != null && !currentAnim.hasEnded()) {
            scrollView.clearAnimation();
        }
        if (scrollView.getVisibility() != View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            anim.setDuration(300);
            scrollView.startAnimation(anim);
        }
    }

    private SafeHandler messageHandler = new NoteViewMessageHandler(this);

    @Override
    public void onOverScroll(int distance, boolean upward) {
        if (upward) {
            Intent intent = new Intent(this, ShowActivity.class);
            Note note = notesHelper.getNote(currentPosition);
            if (note != null) {
                filter = note.getFilter();
                noteGuid = note.getGuid();
                intent.putExtra("filter", filter);
                intent.putExtra("selection", selection);
                intent.putExtra("noteId", noteGuid);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_show_in, R.anim.slide_show_out);
                // Stops playback without releasing the player, since this activity stays in the
                // back stack.
                VoicePlayer.getInstance(this).stop();
                Analytics.onEvent(this, "300024", filter);
            }
        }
    }

    @Override
    protected NoteQueryHelper createNotesHelper() {
        NoteQueryHelper helper = new NoteQueryHelper(getApplicationContext());
        helper.setFilter(new NoteFilter(4));
        // The selection string is parsed only when it is non-empty. load() runs before the helper
        // is returned, so callers get a populated helper.
        if (!StringUtil.isEmpty(selection)) {
            helper.setSelection(helper.parseSelection(selection));
        }
        helper.load();
        return helper;
    }
}

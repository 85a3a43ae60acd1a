/*
 * Runs the note editor: it builds a Draft from the saved state or the launch extras, binds a
 * NoteTemplate that supplies cards, panels and toolbar items, and writes text, tags and images
 * from the template back into the draft through the edit and view callback methods. onCreate finds
 * the views and calls restoreState. On a fresh launch, the first onResumeFragments opens the image
 * or voice panel or the keyboard. Saving runs through saveNote, which is reached from
 * onSaveInstanceState, from back and from exitCleanup. Showing a panel or finishing depends on
 * keyboardPending: while it is set, the keyboard is hidden first and the panel or the finish is
 * parked in pendingPanel or finishPending.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.Draft;
import com.baidu.lifenote.R;
import com.baidu.lifenote.stats.Analytics;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.VoiceService;
import com.baidu.lifenote.template.core.NoteEditCallback;
import com.baidu.lifenote.template.core.NoteTemplate;
import com.baidu.lifenote.template.core.TemplateBinder;
import com.baidu.lifenote.template.model.TemplateInfo;
import com.baidu.lifenote.template.ui.BarItem;
import com.baidu.lifenote.template.ui.Card;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.NoteViewCallback;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelProxy;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ToolBar;
import com.baidu.lifenote.template.ui.VoicePanel;
import com.baidu.lifenote.ui.helper.NoteTemplateManager;
import com.baidu.lifenote.ui.widget.CustomLinearLayout;
import com.baidu.lifenote.ui.widget.CustomScrollView;
import com.baidu.lifenote.ui.widget.NoteImageBGView;
import com.baidu.lifenote.util.ContentUtils;
import com.baidu.lifenote.util.DateUtil;
import com.baidu.lifenote.util.DebugFlags;
import com.baidu.lifenote.util.DeviceUtil;
import com.baidu.lifenote.util.LocationInfo;
import com.baidu.lifenote.util.Logger;
import com.baidu.lifenote.util.PreferenceUtil;
import com.baidu.lifenote.util.StorageUtil;
import com.baidu.lifenote.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class CreateNoteActivity extends BaseNoteActivity implements NoteEditCallback, NoteViewCallback {
    public static final String TAG = CreateNoteActivity.class.getSimpleName();

    private CustomLinearLayout cardContainer;
    private CustomLinearLayout profileContainer;
    private CustomScrollView scrollView;
    private RelativeLayout navBar;
    private ToolBar toolBar;
    PanelProxy panelProxy;

    EditText editText;
    Draft draft;
    VoiceService voiceService;

    private TemplateInfo currentTemplate;
    private NoteTemplate noteTemplate;
    private CreateNoteParam.Type createType;
    private Uri outputUri;
    /**
     * Editor content captured by the first appendText call after appendInitialized is cleared;
     * each appended value is built on top of it.
     */
    private Editable appendBase;
    /**
     * Content as last loaded or saved; isTextChanged compares the current draft content against
     * it.
     */
    private String savedText;

    /**
     * Panel that showPanel held back because the keyboard was still up; hidePanel drops it.
     */
    Panel pendingPanel;
    boolean keyboardPending;
    /**
     * Set before a forced keyboard hide when the activity is meant to finish once the keyboard is
     * gone.
     */
    boolean finishPending;
    /**
     * While true, exitCleanup copies the collected tags into the draft instead of sending the
     * typed text to VoiceService for recognition.
     */
    private boolean parsingTags = false;
    /**
     * Holds the return value of bindService, so unbinding happens at most once per successful
     * bind.
     */
    private boolean serviceBound = false;
    /**
     * Cleared whenever the voice toolbar item is clicked, so the next appended text starts again
     * from the editor content at that moment.
     */
    private boolean appendInitialized = false;
    /**
     * Set only when state comes from the launch intent, and consumed by the first
     * onResumeFragments.
     */
    private boolean pendingIntentOpen;
    int imeShowThreshold;
    private NoteImageBGView backgroundView;
    private View navBarDivider;
    /**
     * Untyped list stored by updateTags; exitCleanup casts each element to String.
     */
    ArrayList tags;

    ServiceConnection serviceConnection = new VoiceServiceConnection(this);
    // Message 0 retries showing the input method, message 1 retries hiding it
    private Handler handler = new InputHandler(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // With no saved state, the launch extras act as the restore bundle. Passing a note_guid
        // marks the draft as an edit scene, and restoreState then locks the draft.
        if (bundle == null) {
            Intent intent = getIntent();
            if (intent != null) {
                bundle = intent.getExtras();
                bundle.putBoolean("edit_scene", bundle.getString("note_guid") != null);
                pendingIntentOpen = true;
            }
        }

        setContentView(R.layout.activity_create_note);
        backgroundView = (NoteImageBGView) findViewById(R.id.create_note_bg);
        scrollView = (CustomScrollView) findViewById(R.id.create_note_scrollview);
        toolBar = (ToolBar) getSupportFragmentManager().findFragmentById(R.id.tool_bar);

        navBar = (RelativeLayout) findViewById(R.id.create_note_nav_bar);
        navBar.findViewById(R.id.nav_bar_back).setOnClickListener(new BackClickListener(this));
        navBar.findViewById(R.id.nav_bar_save).setOnClickListener(new SaveClickListener(this));
        navBarDivider = findViewById(R.id.nav_bar_divider);

        cardContainer = (CustomLinearLayout) findViewById(R.id.card_container);
        cardContainer.setOnClickListener(new CardClickListener(this));
        profileContainer = (CustomLinearLayout) findViewById(R.id.card_top_container);

        editText = (EditText) findViewById(R.id.edit_text);
        editText.addTextChangedListener(new TextWatcherAdapter(this));

        pendingPanel = null;
        panelProxy = (PanelProxy) getSupportFragmentManager().findFragmentById(R.id.panel_proxy);
        // Panel height is half of what remains after displayScale is taken from the display
        // height, less the function bar, in integer pixels; for example, a height of 1920, a
        // displayScale of 40 and a bar of 100 give (1920 - 40) / 2 - 100 = 840.
        panelProxy.setPanelHeight((DeviceUtil.getDisplayHeight(this) - DeviceUtil.displayScale) / 2
                - getResources().getDimensionPixelSize(R.dimen.function_bar_height));
        imeShowThreshold = getResources().getDimensionPixelSize(R.dimen.ime_show_threshold);

        observeLayout();
        // restoreState must run after the views above are found, because it writes to
        // navBarDivider, scrollView, backgroundView, navBar and editText.
        restoreState(bundle);
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        return false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Only the first resume after a launch opens the panel matching the create type; text and
        // other types show the template default. Every later resume just brings the keyboard back.
        if (pendingIntentOpen) {
            if (createType == CreateNoteParam.Type.IMAGE) {
                noteTemplate.openPanel(PanelType.IMAGE);
            } else if (createType == CreateNoteParam.Type.VOICE) {
                noteTemplate.openPanel(PanelType.VOICE);
            } else {
                noteTemplate.showDefault();
                showInputMethod();
            }

            pendingIntentOpen = false;
        } else {
            showInputMethod();
        }
    }

    @Override
    public void onBackPressed() {
        // autoSave is true here, so an empty draft that reaches the empty check in saveNote is
        // stored under a placeholder title instead of being dropped.
        exitCleanup(true, true);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys are read back by restoreState. The capture URI is copied into the bundle and
        // the field keeps it.
        bundle.putInt("create_type", createType.ordinal());
        // The lock flag is saved under the same key that onCreate derives from note_guid, so a
        // recreated screen keeps the same edit-scene state.
        bundle.putBoolean("edit_scene", draft.isLocked());
        bundle.putParcelable("output", outputUri);

        final String content = draft.getContent();
        // Saving happens only for a draft no longer in create mode, or one with unsaved or changed
        // content. empty_draft is read before saveNote may write a placeholder title, so
        // restoreState knows to clear that placeholder again.
        if (draft.getMode() != Draft.DraftMode.CREATE || shouldSaveDraft(content)) {
            bundle.putBoolean("empty_draft", draft.isEmpty());
            bundle.putString("note_guid", draft.getGuid());
            saveNote(true, false);
        }
    }

    private void observeLayout() {
        final View rootView = findViewById(R.id.create_note_root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, rootView));
    }

    @Override
    public void showInputMethod() {
        // Both kinds of pending retry are dropped so an older hide retry cannot undo this show
        // request.
        handler.removeMessages(0);
        handler.removeMessages(1);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            editText.requestFocus();
            final boolean result = imm.showSoftInput(editText, 0);
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "showInputMethod: " + result);
            }

            if (!result) {
                // A refused show request is retried after 200 ms.
                handler.sendEmptyMessageDelayed(0, 200);
            }
        }
    }

    public void hideInputMethod(boolean forced) {
        handler.removeMessages(0);
        handler.removeMessages(1);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Unless forced, the keyboard is hidden only when editText is the active input target. A
        // failed hide is retried after 200 ms, and the forced flag travels as the message object.
        if (imm != null && (forced || isInputMethodActive())) {
            final boolean result = imm.hideSoftInputFromWindow(editText.getWindowToken(), 0, null);
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "hideInputMethod: " + result);
            }
            if (!result) {
                final Message message = handler.obtainMessage(1, forced);
                handler.sendMessageDelayed(message, 200);
            }
        }
    }

    private boolean isInputMethodActive() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return imm != null && imm.isActive(editText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every queued retry keeps the handler from touching editText after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        if (noteTemplate != null) {
            noteTemplate.release();
        }
        if (voiceService != null) {
            voiceService.setOnVoiceDataListener(null);
        }

        if (serviceBound) {
            unbindVoiceService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (panelProxy != null) {
            // A recording in progress is stopped whenever the activity stops.
            final Panel panel = panelProxy.getCurrentPanel();
            if (panel != null && panel.getType() == PanelType.VOICE) {
                ((VoicePanel) panel).stopRecording();
            }
        }
    }

    private void unbindVoiceService() {
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBarItemClick(BarItem item) {
        if (item != null) {
            final PanelType panelType = item.getPanelType();
            if (panelType != PanelType.INVALID) {
                final Panel panel = noteTemplate.getPanel(panelType);
                if (panel != null) {
                    if (togglePanel(panel)) {
                        showInputMethod();
                    }
                } else if (panelType == PanelType.SAVE) {
                    hidePanel();
                }
            }
            if (panelType == PanelType.VOICE) {
                appendInitialized = false;
            }
        }
    }

    final void finishAfterHide() {
        // While the keyboard is pending, the finish is recorded in finishPending and the keyboard
        // is forced down instead of finishing now.
        if (keyboardPending) {
            finishPending = true;
            hideInputMethod(true);
        } else {
            finish();
        }
    }

    final void finishWithSave() {
        // autoSave is false here, so an empty draft is not stored. If an emptied draft is in edit
        // mode, saveNote deletes the note.
        exitCleanup(false, true);

        if (keyboardPending) {
            finishPending = true;
            hideInputMethod(true);
        } else {
            finish();
        }
    }

    /**
     * Closes the current panel, stopping a voice panel only when its state is 100 and calling
     * onClose on any other panel. It then either adds the collected tags or sends non-blank editor
     * text to VoiceService, and ends with saveNote. An unlocked draft with no editor saves without
     * autoSave, finishes and returns early, skipping the final save.
     */
    private void exitCleanup(boolean autoSave, boolean reportAnalytics) {
        if (panelProxy != null) {
            Panel panel = panelProxy.getCurrentPanel();
            if (panel != null) {
                if (panel instanceof VoicePanel) {
                    VoicePanel voicePanel = (VoicePanel) panelProxy.getCurrentPanel();
                    if (voicePanel.getState() == 100) {
                        ((VoicePanel) panel).stopRecording();
                    }
                } else {
                    panel.onClose();
                }
            }
        }

        if (parsingTags) {
            if (tags != null) {
                for (Object loopTag : tags) {
                    String tag = (String) loopTag;
                    draft.addTag(tag);
                }
            }
        } else {
            if (!draft.isLocked()) {
                if (editText != null) {
                    String text = editText.getEditableText().toString().trim();
                    if (text != null && text.trim().length() != 0) {
                        // The trimmed text goes to VoiceService under the text-recognition action.
                        // The bind is attempted only while no binding is held, so repeated exits
                        // do not stack bindings.
                        final Intent intent0 = new Intent("com.baidu.lifenote.action.TEXT_RECOGNITION", null, this,
                                VoiceService.class);
                        intent0.putExtra("voice_text", text);
                        if (!serviceBound) {
                            serviceBound = bindService(intent0, serviceConnection, BIND_AUTO_CREATE);
                        }
                    }
                } else {
                    saveNote(false, reportAnalytics);
                    finish();
                    return;
                }
            }
        }

        saveNote(autoSave, reportAnalytics);
    }

    /**
     * Does nothing for a null bundle. create_type falls back to TEXT when absent, and a missing
     * note_guid gives a new draft. Edit-mode drafts keep their own template. Other drafts get the
     * default template for the create type, a timestamp if none is set, and the current location
     * data.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            outputUri = bundle.getParcelable("output");
            createType =
                    CreateNoteParam.Type.values()[bundle.getInt("create_type", CreateNoteParam.Type.TEXT.ordinal())];

            boolean editScene = bundle.getBoolean("edit_scene");
            String guid = bundle.getString("note_guid");
            draft = new Draft(getApplicationContext(), guid, null);

            if (draft.getMode() == Draft.DraftMode.EDIT) {
                currentTemplate = draft.getTemplate();
            } else {
                currentTemplate = NoteTemplateManager.getInstance(this).getDefaultTemplate(createType);

                if (draft.getUpdated() <= 0) {
                    draft.setUpdated(System.currentTimeMillis());
                }
                draft.setTemplate(currentTemplate);
                applyLocation(this, draft);
            }

            draft.setLocked(editScene);
            // savedText is taken before the empty_draft check may clear the content, and dirty is
            // reset last, so restored values do not count as unsaved changes.
            savedText = draft.getContent();
            if (bundle.getBoolean("empty_draft")) {
                draft.setContent((String) null);
            }
            draft.setDirty(false);

            noteTemplate = NoteTemplateManager.getInstance(this).createTemplate(this, draft.getTemplate());
            if (noteTemplate != null) {
                new TemplateBinder(Objects.requireNonNull(noteTemplate)).bind(this, draft);
            }

            if (currentTemplate == null) {
                navBarDivider.setVisibility(View.VISIBLE);
            } else {
                navBarDivider.setVisibility(View.INVISIBLE);
                scrollView.setDivider(navBarDivider);
            }

            // The background image may use the display height minus the navigation bar, the
            // function bar and displayScale.
            backgroundView.setMaxImageHeight(DeviceUtil.getDisplayHeight(this)
                    - getResources().getDimensionPixelSize(R.dimen.navigation_bar_height)
                    - getResources().getDimensionPixelSize(R.dimen.function_bar_height)
                    - DeviceUtil.displayScale);
            backgroundView.setImageResource(noteTemplate.getBackgroundResource());

            TextView titleView = (TextView) navBar.findViewById(R.id.nav_bar_title);
            titleView.setText(noteTemplate.getTitle());

            CharSequence content = draft.getFormattedContent();
            // The caret is placed after any restored text.
            if (content != null && content.length() > 0) {
                editText.setText(content);
                editText.setSelection(content.length());
            }

            // An image_uri extra is attached to the draft as a resource with MIME type image/jpeg,
            // and the keyboard is requested.
            String mediaUri = bundle.getString("image_uri");
            if (mediaUri != null) {
                Uri uri = Uri.parse(mediaUri);
                draft.addResource(uri);
                draft.putResourceString(uri, "image/jpeg");
                showInputMethod();
            }

            resetToolBar();
        }
    }

    /**
     * Returns true only when draft.save ran. It stops with a toast when storage is unavailable.
     * Otherwise a draft proceeds if it is in create mode with a template, or if shouldSaveDraft
     * reports changes. For example, an unchanged edit-mode draft is skipped, and the "cannot save"
     * toast appears only on a manual save of a draft with no template.
     */
    private boolean saveNote(boolean autoSave, boolean reportAnalytics) {
        boolean result = false;
        final Context context = getApplicationContext();

        if (context == null) {
            if (DebugFlags.DEBUG) {
                Logger.error(TAG, "saveNote getApplicationContext() == null");
            }
        } else {
            if (!StorageUtil.isStorageAvailable(context)) {
                if (StorageUtil.isSdcardUnavailable(context)) {
                    showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                }
            } else {
                final String content = draft.getContent();
                final TemplateInfo template = draft.getTemplate();

                if ((draft.getMode() != Draft.DraftMode.CREATE || template == null) && !shouldSaveDraft(content)) {
                    if (!autoSave) {
                        if (template == null) {
                            showToast(R.string.note_cannot_save, Toast.LENGTH_SHORT);
                        }
                    }
                } else {

                    if (template != null) {
                        final NoteTemplateManager manager = NoteTemplateManager.getInstance(this);
                        manager.markUsed(template.getPath());
                    }

                    if (draft.findLastValidResource() != null) {
                        // An unset replay_hint_done counts as true. So the first save that carries
                        // a valid resource sets check_create_first_image and clears
                        // replay_hint_done, and later saves leave both alone.
                        if (PreferenceUtil.getInstance(this).getBoolean("replay_hint_done", true)) {
                            PreferenceUtil.getInstance(this).putBoolean("check_create_first_image", true);
                            PreferenceUtil.getInstance(this).putBoolean("replay_hint_done", false);
                        }
                    }

                    // Analytics events are sent only when reporting is requested and the draft is
                    // not locked.
                    if (reportAnalytics && !draft.isLocked()) {
                        Analytics.onEventWithLabel(context, "300006",
                                String.valueOf(DateUtil.currentPeriod()));

                        if (createType == CreateNoteParam.Type.IMAGE) {
                            if (content != null && content.length() > 0) {
                                Analytics.onEvent(context, "300009");
                            }
                        }
                        List<String> tags = draft.getTags();
                        for (String tagString : tags) {
                            Analytics.onEventWithExtra(context, "300008", null, tagString);
                        }

                        String templatePath = null;
                        if (template != null) {
                            templatePath = template.getPath();
                            Analytics.onEventWithLabel(context, "300017", templatePath);
                        }
                        // A failure while building the template JSON is swallowed, and the stack
                        // trace is printed only in debug builds.
                        try {
                            JSONObject result1 = noteTemplate.toJson();
                            JSONObject paramsType = new JSONObject();
                            paramsType.put("json", result1);
                            Analytics.onEventWithJson(context, "300018", templatePath, paramsType);
                        } catch (Exception e) {
                            if (DebugFlags.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // An empty draft is given a placeholder title on autosave. On a manual save it
                    // is not stored, the call returns false, and an edit-mode note is also deleted
                    // through NoteService.
                    if (draft.isEmpty()) {
                        if (autoSave) {
                            draft.setContent(getString(R.string.auto_save_empty_title));
                        } else {
                            if (draft.getMode() == Draft.DraftMode.EDIT) {
                                deleteNote();
                            }
                            return result;
                        }
                    }


                    // A new note takes the last stored weather info as its place name only when
                    // its timestamp falls on today; otherwise the place name is cleared.
                    if (draft.getMode() == Draft.DraftMode.CREATE) {
                        if (DateUtil.isToday(draft.getUpdated())) {
                            String weatherInfo = PreferenceUtil.getInstance(context).getString(
                                    "last_weather_info", null);
                            draft.setPlaceName(weatherInfo);
                        } else {
                            draft.setPlaceName((String) null);
                        }
                    }

                    draft.save(context);
                    // Once saved, the draft is switched to edit mode and savedText is updated, so
                    // later saves take the edit-mode branches and compare against this content.
                    draft.setMode(Draft.DraftMode.EDIT);
                    savedText = content;

                    if (autoSave) {
                        Toast.makeText(this, R.string.auto_save_note, Toast.LENGTH_SHORT).show();
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    private void deleteNote() {
        Intent intent = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null, this, NoteService.class);
        intent.putExtra("note_guid", draft.getGuid());
        startService(intent);
    }

    /**
     * Reports a change unless both texts are empty, or the content is non-empty and equal to
     * savedText. For example, saved "a" with content "a" gives false, saved "a" with content ""
     * gives true, and saved "" with content "b" gives true.
     */
    private boolean isTextChanged(String content) {
        boolean result = true;
        if (StringUtil.isEmpty(savedText) && StringUtil.isEmpty(content)) {
            result = false;
        } else {
            if (!StringUtil.isEmpty(content) && content.equals(savedText)) {
                result = false;
            }
        }

        return result;
    }

    private boolean shouldSaveDraft(String content) {
        return draft.hasUnsavedChanges() || isTextChanged(content);
    }

    /**
     * Copies position, country, region, weather, mood and tag from the LocationInfo instance into
     * the draft. It is skipped when either argument is null.
     */
    private void applyLocation(Context context, Draft draft) {
        if (context != null && draft != null) {
            LocationInfo locationInfo = LocationInfo.getInstance(context);
            draft.setLatitude(Double.valueOf(locationInfo.getLatitude()).doubleValue());
            draft.setLongitude(Double.valueOf(locationInfo.getLongitude()).doubleValue());
            draft.setAltitude(Double.valueOf(locationInfo.getAltitude()).doubleValue());
            draft.setCountry(locationInfo.getCountry());
            draft.setRegion(locationInfo.getRegion());
            draft.setWeather(locationInfo.getWeather());
            draft.setMood(locationInfo.getMood());
            draft.setTag(locationInfo.getTag());
        }
    }

    @Override
    public void showCard(Card card) {
        if (cardContainer == null) {
            throw new IllegalStateException("Called showCard while cardContainer is empty!");
        }

        View cardView = card.getView();
        if (cardView != null) {
            if (card.getType() == CardType.PROFILE) {
                profileContainer.addView(cardView);
            } else {
                cardContainer.addView(cardView);
            }
        }
    }

    @Override
    public void hideCard(Card card) {
        if (cardContainer == null) {
            throw new IllegalStateException("Called hideCard while cardContainer is empty!");
        }
        View cardView = card.getView();
        if (cardView != null) {
            if (card.getType() == CardType.PROFILE) {
                profileContainer.removeView(cardView);
            } else {
                cardContainer.removeView(cardView);
            }
        }
    }

    @Override
    public void showPanel(Panel panel) {
        if (panelProxy == null) {
            throw new IllegalStateException("Called showPanel while panelProxy is empty!");
        }

        panel.attachToolBar(toolBar);
        if (keyboardPending) {
            hideInputMethod(false);
            pendingPanel = panel;
        } else {
            panelProxy.showPanel(panel, false);
        }
    }

    /**
     * Unlike showPanel, switching does not wait for the keyboard.
     */
    public void switchPanel(Panel panel) {
        if (panelProxy == null) {
            throw new IllegalStateException("Called swithPanel while panelProxy is empty!");
        }

        panel.attachToolBar(toolBar);
        panelProxy.switchPanel(panel, false);
    }

    @Override
    public void hidePanel() {
        if (panelProxy == null) {
            throw new IllegalStateException("Called hidePanel while panelProxy is empty!");
        }

        pendingPanel = null;
        panelProxy.hidePanel(false);
        resetToolBar();
    }

    @Override
    public boolean togglePanel(Panel panel) {
        boolean result = false;
        if (panelProxy != null && panel != null) {
            if (!panelProxy.isVisible()) {
                showPanel(panel);
            } else {
                Panel currentPanel = panelProxy.getCurrentPanel();
                if (currentPanel != null && currentPanel.getType() == panel.getType()) {
                    hidePanel();
                    result = true;
                } else {
                    switchPanel(panel);
                }
            }
        }

        return result;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Request codes 100 and 101 deliver an image to the image panel
        switch ((byte) requestCode) {
            case 100:
            case 101:
                outputUri = intent.getParcelableExtra("output");
                break;
            default :
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch ((byte) requestCode) {
            case 100:
            case 101:
                if (noteTemplate != null) {
                    Panel panel = noteTemplate.getPanel(PanelType.IMAGE);
                    if (panel != null) {
                        showPanel(panel);
                        if (outputUri != null) {
                            if (data == null) {
                                data = new Intent();
                            }
                            data.setData(outputUri);
                        }
                        panel.onActivityResult(this, requestCode, resultCode, data);
                    }
                }
                break;
        }
    }

    @Override
    public void updateText(String value) {
        Editable editable;
        int start, end;

        if (!TextUtils.isEmpty(value) && editText != null) {
            editable = editText.getEditableText();
            start = editText.getSelectionStart();
            end = editText.getSelectionEnd();
            if (start >= 0 && end >= start) {
                if (start == 0) {
                    value = value.replaceFirst("^(\r\n|\r|\n|\n\r)", "");
                }

                if (editable.length() - (end - start) + value.length() > ContentUtils.MAX_LENGTH) {
                    showToast(String
                            .format(getString(R.string.note_truncate_warning), ContentUtils.MAX_LENGTH),
                            Toast.LENGTH_SHORT);
                } else {
                    editable.replace(start, end, value);
                    editText.setText(editable);
                    Selection.setSelection(editText.getText(), start + value.length());
                }
            } else {
                if (editable.length() + value.length() > ContentUtils.MAX_LENGTH) {
                    showToast(String
                            .format(getString(R.string.note_truncate_warning), ContentUtils.MAX_LENGTH),
                            Toast.LENGTH_SHORT);
                } else {
                    editable.append(value);
                    editText.setText(editable);
                    Selection.setSelection(editText.getText(), editText.getText().length());
                }
            }
        }
    }

    @Override
    public void updateTags(ArrayList tags) {
        this.tags = tags;
    }

    @Override
    public void updateTime(long time) {
    }

    @Override
    public void appendText(String value) {
        if (!TextUtils.isEmpty(value) && editText != null) {
            if (!appendInitialized) {
                appendInitialized = true;
                appendBase = editText.getEditableText();
            }

            SpannableStringBuilder text = new SpannableStringBuilder(appendBase);
            text.append(value);

            editText.setText(text);
            Selection.setSelection(editText.getText(), editText.getText().length());
        }
    }

    @Override
    public void resetToolBar() {
        toolBar.setCallback(this);
        toolBar.setItems(noteTemplate.getBarItems());
        toolBar.setItemsEnabled(true);
    }

    @Override
    public void parseTag(boolean isParsing) {
        parsingTags = isParsing;
        if (!parsingTags) {
            tags = null;
        }
    }
}

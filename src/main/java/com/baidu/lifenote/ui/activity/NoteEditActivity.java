/*
 * Hosts the editor for creating or re-editing a single note draft. onCreate binds the views and
 * sizes the panel area, then handleIntent builds a Bundle from saved state or from the launching
 * intent's action, and restoreDraft turns it into a Draft, a TemplateController with its
 * presenter, and the editor's starting text. Tool bar clicks and the TemplateView callbacks move
 * panels, cards and text between the controller and the views; panelModeEnabled decides whether a
 * panel is shown at once or only remembered while the keyboard is hidden. Saving runs
 * closePanelAndSave, then saveNote, then doSaveNote, which hands the draft to NoteCreateHelper. A
 * recording voice panel defers that save until voiceSaveDone, and handleSyncEvent reports the
 * finished save.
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.SyncPhotoService;
import com.baidu.lifenote.service.VoiceService;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.scene.TemplateController;
import com.baidu.lifenote.template.scene.TemplatePresenter;
import com.baidu.lifenote.template.scene.TemplateView;
import com.baidu.lifenote.template.ui.BarItemClickListener;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.ImagePanel;
import com.baidu.lifenote.template.ui.NoteTypePanel;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelProxy;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.TemplateCard;
import com.baidu.lifenote.template.ui.ToolBar;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.template.ui.VoicePanel;
import com.baidu.lifenote.template.ui.VoiceSaveListener;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.helper.NoteCreateHelper;
import com.baidu.lifenote.ui.helper.SyncHelper;
import com.baidu.lifenote.ui.helper.TemplateManager;
import com.baidu.lifenote.ui.widget.CustomLinearLayout;
import com.baidu.lifenote.ui.widget.CustomScrollView;
import com.baidu.lifenote.ui.widget.NoteImageBGView;
import com.baidu.lifenote.ui.widget.RichEditView;
import com.baidu.lifenote.util.LocationHelper;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class NoteEditActivity extends BaseNoteActivity implements View.OnClickListener, TemplateView,
        BarItemClickListener, VoiceSaveListener {

    public static final String TAG = NoteEditActivity.class.getSimpleName();

    /**
     * Reason a save was requested. doSaveNote branches on it: ON_SAVE_INSTANCE_STATE keeps an
     * empty draft by giving it placeholder text, and ON_SAVE_BUTTON_PRESS changes which toasts
     * appear.
     */
    public enum SaveType {
        ON_SAVE_BUTTON_PRESS, ON_BACK_BUTTON_PRESS, ON_SAVE_INSTANCE_STATE, ON_LIST_BUTTON_PRESS
    }

    /**
     * Receives a maximum image height and an image resource from the controller's state in
     * restoreDraft.
     */
    private NoteImageBGView imageBackground;
    private CustomScrollView scrollView;
    private ToolBar toolBar;
    private RelativeLayout navBar;
    /**
     * noteListButton is made visible only for create intents whose "from" is "com.baidu.input",
     * and that visibility also changes how doSaveNote reports a save. navBarDivider is visible
     * only when the draft has no template.
     */
    private View noteListButton, navBarDivider;
    /**
     * showCard and hideCard put every card that is not of type PROFILE here, and a click on it
     * brings up the keyboard.
     */
    private CustomLinearLayout cardContainer;
    /**
     * Holds only cards of type PROFILE.
     */
    private CustomLinearLayout profileCardContainer;
    /**
     * Editor whose text is the note body: updateText and appendText write into it, and saveNote
     * and the undo and redo buttons act on it.
     */
    RichEditView editText;
    /**
     * Inflated from its ViewStub only when a create intent from "com.baidu.input" carries
     * create_is_guide = true; otherwise it stays null.
     */
    View guideLayout;

    /**
     * 笔记内容对象
     */
    Draft draft;

    /**
     * 笔记最近一次保存的文
     */
    private String lastSavedText;

    /**
     * 笔记创建类型
     */
    private CreateNoteParam.Type createType;

    /**
     * 是否首次进入笔记编辑页面
     */
    private boolean needsInitialPanel;

    /**
     * 笔记模板
     */
    private Template noteTemplate;

    /**
     * 当前打开的案板，可能为空
     */
    Panel currentPanel;

    /**
     * 面板代理
     */
    PanelProxy panelProxy;

    /**
     * 笔记模板面板控制器
     */
    TemplateController panelController;

    /**
     * 图片URI
     */
    private Uri imageUri;

    /**
     * 标签
     */
    List tags;

    /**
     * 面板模式
     */
    boolean panelModeEnabled;

    /**
     * 关闭面板返回时，是否finish()
     */
    boolean finishAfterHide;

    /**
     * 标签panel模式
     */
    private boolean tagParsingMode = false;

    /**
     * Set from bindService's return value. It blocks a second bind while one is active and lets
     * unbindVoiceService run only once.
     */
    private boolean serviceBound = false;

    /**
     * While false, the next appendText takes a fresh snapshot of the editor text. Clicking the
     * VOICE tool bar item sets it back to false.
     */
    private boolean appendInitialized = false;

    /**
     * Base text captured by the first appendText after a reset. Each later call copies this
     * snapshot and appends to the copy.
     */
    private Editable cachedEditable;

    /**
     * 语音服务
     */
    VoiceService voiceService;

    /**
     * Passed to bindService and unbindService, so the same instance must serve both calls.
     */
    ServiceConnection serviceConnection = new NoteVoiceServiceConnection(this);

    /**
     * 软键盘弹出阈值
     */
    int imeShowThreshold;

    /**
     * Source label sent with the save statistics. It is "input" for the input-method source and
     * the "into_from" extra for other create intents, and it stays null for send and edit intents.
     */
    private String intoFrom;

    /**
     * Receives the delayed messages 0 and 1 posted by showInputMethod and hideInputMethod.
     * onDestroy clears all of its pending messages.
     */
    private Handler handler = new NoteEditHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_note_edit);

        imageBackground = (NoteImageBGView) findViewById(R.id.create_note_bg);
        scrollView = (CustomScrollView) findViewById(R.id.create_note_scrollview);
        // The tool bar is a fragment, so it is looked up through the fragment manager rather than
        // findViewById.
        toolBar = (ToolBar) getSupportFragmentManager().findFragmentById(R.id.tool_bar);
        navBar = (RelativeLayout) findViewById(R.id.create_note_nav_bar);
        noteListButton = findViewById(R.id.note_list_btn);
        View backBtn = navBar.findViewById(R.id.nav_bar_back);
        backBtn.setOnClickListener(this);
        View save = navBar.findViewById(R.id.nav_bar_save);
        save.setOnClickListener(this);
        navBarDivider = findViewById(R.id.nav_bar_divider);
        cardContainer = (CustomLinearLayout) findViewById(R.id.card_container);
        cardContainer.setOnClickListener(this);
        profileCardContainer = (CustomLinearLayout) findViewById(R.id.card_top_container);
        View undo = findViewById(R.id.undo);  //初始化撤销键
        undo.setOnClickListener(this);
        View redo = findViewById(R.id.redo);    //初始化恢复键
        redo.setOnClickListener(this);

        editText = (RichEditView) findViewById(R.id.edit_text);
        editText.addTextChangedListener(new NoteTextWatcher(this));

        currentPanel = null;
        panelProxy = (PanelProxy) getSupportFragmentManager().findFragmentById(R.id.panel_proxy);
        // Panel height is half of the display height less AppInfoUtil.counter, minus the tool bar
        // height; for example, 1920 and 60 give 930, and a 144 px bar leaves 786.
        int displayHeight = AppInfoUtil.getDisplayHeight(this);
        int statusBarHeight = AppInfoUtil.counter;
        int maxHeight = (displayHeight - statusBarHeight) / 2;
        int toolBarHeight = getResources().getDimensionPixelSize(R.dimen.function_bar_height);
        panelProxy.resizeTo(maxHeight - toolBarHeight);

        imeShowThreshold = getResources().getDimensionPixelSize(R.dimen.ime_show_threshold);

        setupLayoutListener();//初始化layout

        // Must come after every view lookup above, because restoreDraft writes to editText,
        // navBarDivider, scrollView, navBar and imageBackground.
        handleIntent(getIntent(), savedInstanceState);//意图判断

        Intent intent = new Intent("com.baidu.lifenote.action.SYNC_PHOTO", null,
                NoteEditActivity.this, SyncPhotoService.class);
        // The photo sync service is stopped here and again on every resume, so it does not run
        // while a note is open in this editor.
        this.stopService(intent);//停掉相册同步服务

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = new Intent("com.baidu.lifenote.action.SYNC_PHOTO", null,
                NoteEditActivity.this, SyncPhotoService.class);
        this.stopService(intent);//停掉相册同步服务

        // needsInitialPanel is set only on a fresh start, not on recreation. The first resume
        // therefore opens the panel that matches the create type, and later resumes skip this
        // branch because the flag is cleared.
        if (needsInitialPanel) {//menu对应的面板
            if (createType == CreateNoteParam.Type.IMAGE) {
                panelController.openPanel(PanelType.IMAGE);
            } else if (createType == CreateNoteParam.Type.VOICE) {
                panelController.openPanel(PanelType.VOICE);
            } else {
                panelController.hidePanel();
                // Resume with keyboard
                showInputMethod();
            }
            needsInitialPanel = false;
        } else {
            // On later resumes the keyboard comes back unless an image panel or a note type panel
            // is showing, since those cover the keyboard area.
            Panel panel = panelProxy.getCurrentChild();
            if (!(panel instanceof ImagePanel) && !(panel instanceof NoteTypePanel)) {
                showInputMethod();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // System back saves with statistics before the superclass finishes the activity, unlike
        // the nav-bar back in handleBack.
        closePanelAndSave(SaveType.ON_BACK_BUTTON_PRESS, true);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the create type as its enum ordinal; restoreDraft turns it back with
        // values()[type].
        outState.putInt("create_type", createType.ordinal());
        outState.putBoolean("edit_scene", draft.isEditScene());
        outState.putParcelable("image_uri", imageUri);
        // The URI now lives in the bundle. restoreDraft reads it from there only while this field
        // is null.
        imageUri = null;
        //检查用户是否修改过笔记内容
        String content = draft.getContent();
        // Saves only if the draft was stored before (mode is not CREATE) or its text differs from
        // lastSavedText. note_guid lets restoreDraft reopen the same stored draft, and empty_draft
        // makes it clear the content again.
        if ((draft.getMode() != Draft.DraftMode.CREATE || shouldSave(content))) {
            outState.putBoolean("empty_draft", draft.isEmpty());
            outState.putString("note_guid", draft.getGuid());
            doSaveNote(SaveType.ON_SAVE_INSTANCE_STATE, false);
        }
    }

    /**
     * Initialize basic content for creating note using bundle provided
     */
    private void handleIntent(Intent intent, Bundle savedState) {
        // Saved state wins over the intent. An action that is not matched leaves bundle null, and
        // restoreDraft then does nothing.
        Bundle bundle = null;
        if (savedState != null) {//重新创建笔记编辑
            bundle = savedState;
        } else {//判断进入笔记编辑的方式
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_SEND.equals(action)) {//安卓标准的分享机制
                    bundle = bundleFromSendIntent(intent);
                } else if ("com.baidu.lifenote.intent.action.NOTE_EDIT".equals(action)) {//笔记重编辑
                    bundle = bundleFromEditIntent(intent);
                } else if ("com.baidu.lifenote.intent.action.NOTE_CREATE".equals(action)) {
                    bundle = bundleFromCreateIntent(intent);
                }
            }
            needsInitialPanel = true;
        }
        restoreDraft(bundle);
        if (savedState != null) {
            // After recreation the panel proxy may already hold a child panel, and it is handed to
            // the new controller.
            Panel panel = panelProxy.getCurrentChild();
            if (panel != null) {
                panelController.setNoteTypePanel(panel);
            }
        }
    }

    /**
     * Restore draft from bundle<br>
     * If draft mode is EDIT, the template is taken from the draft<br>
     * Otherwise the template is chosen by the create type
     */
    private void restoreDraft(Bundle bundle) {
        if (bundle != null) {
            // Missing create_type falls back to TEXT. The stored value is an ordinal, so it must
            // stay within the enum's range.
            int type = bundle.getInt("create_type",
                    CreateNoteParam.Type.TEXT.ordinal());
            createType = CreateNoteParam.Type.values()[type];

            String noteGuid = bundle.getString("note_guid");
            // A null guid gives a new draft. A stored guid reopens that note, and the draft's own
            // mode then says whether it was already saved.
            draft = new Draft(getApplicationContext(), noteGuid, null);

            // A saved draft keeps its own template. A new one takes the template for its create
            // type, a timestamp if it has none (Long.MIN_VALUE means unset), the current location
            // data and a copy of any note type passed in, with the original kept for comparison.
            if (draft.getMode() == Draft.DraftMode.EDIT) {//编辑草稿
                noteTemplate = draft.getTemplate();
            } else {//创建草稿
                TemplateManager manager = TemplateManager.getInstance(this);
                noteTemplate = manager.getTemplateByType(createType);
                if (draft.getTimestamp() == Long.MIN_VALUE) {
                    draft.setTimestamp(System.currentTimeMillis());
                }
                draft.setTemplate(noteTemplate);
                applyLocation(this, draft);
                NoteType originalNoteType = bundle.getParcelable("note_type");
                if (originalNoteType != null) {
                    draft.setOriginalNoteType(originalNoteType);
                    draft.setNoteType(originalNoteType.copy());
                }
            }
            draft.setEditScene(bundle.getBoolean("edit_scene"));

            // Order matters: intent text first replaces the content, then an empty_draft flag
            // clears it again. Only intent text marks the draft changed, because nothing else here
            // has been altered since the last save.
            String extraText = bundle.getString(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(extraText)) {
                draft.setContent(extraText);
            }
            if (bundle.getBoolean("empty_draft")) {
                draft.setContent(null);
            }
            // Text brought in by the intent is not saved yet, so it counts as a change.
            draft.setChanged(!TextUtils.isEmpty(extraText));
            // The controller is built from the draft's template after it has been set above. The
            // presenter links it to this view and the draft.
            panelController = TemplateManager.getInstance(this).createTemplateView(this,
                    draft.getTemplate());
            if (panelController != null) {
                TemplatePresenter presenter = new TemplatePresenter(
                        Objects.requireNonNull(panelController));
                presenter.attach(this, draft);
            }
            if (noteTemplate == null) {
                navBarDivider.setVisibility(View.VISIBLE);
            } else {
                navBarDivider.setVisibility(View.INVISIBLE);
                scrollView.setDivider(navBarDivider);
            }
            // Image height is capped at display minus AppInfoUtil.counter, the navigation bar and
            // the tool bar; for example 1920 − 60 − 144 − 144 = 1572.
            int displayHeight = AppInfoUtil.getDisplayHeight(this);
            int statusBarHeight = AppInfoUtil.counter;
            int navigationBarHeight = getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
            int toolBarHeight = getResources().getDimensionPixelSize(R.dimen.function_bar_height);
            int maxHeight = displayHeight - statusBarHeight - navigationBarHeight - toolBarHeight;
            imageBackground.setMaxImageHeight(maxHeight);
            imageBackground.setImageResource(panelController.getState());

            TextView title = (TextView) navBar.findViewById(R.id.nav_bar_title);
            title.setText(panelController.getTitle());

            // lastSavedText is the baseline that isTextChanged compares against, so it must hold
            // the text as loaded, before any edit.
            CharSequence formattedText = draft.getFormattedContent();
            if (formattedText != null) {
                lastSavedText = formattedText.toString();
            }

            // Sets the text only when it is non-empty and puts the cursor at its end.
            if ((formattedText != null) && (formattedText.length() > 0)) {
                editText.setText(formattedText);
                editText.setSelection(formattedText.length());
            }

            // A file: URI whose file no longer exists is dropped, while content URIs are kept
            // without a check.
            if (imageUri == null) {
                imageUri = bundle.getParcelable("image_uri");
            }
            if (imageUri != null && imageUri.toString().startsWith("file")) {
                File file = new File(imageUri.getPath());
                if (!file.exists()) {
                    imageUri = null;
                }
            }
            // A shared or restored image becomes the draft's first resource with MIME type
            // image/png and the draft's guid.
            if (imageUri != null) {
                // First image must be added to draft
                Resource resource = new Resource();
                resource.setUri(imageUri);
                resource.setMimeType("image/png");
                resource.setNoteGuid(draft.getGuid());
                draft.addResource(resource);
                showInputMethod();
            }

            resetToolBar();
        }
    }

    /**
     * 验证普通分享的内容
     */
    private Bundle bundleFromSendIntent(Intent intent) {
        // Plain text returns the extras as they are, and restoreDraft reads EXTRA_TEXT from them.
        // Any image type copies EXTRA_STREAM under "image_uri". Every other type, or missing
        // extras, yields null.
        String mimeType = intent.getType();
        Bundle extras = intent.getExtras();
        if (Config.enabled) {
            NoteLog.debug(TAG, "Receive ACTION_SEND: " + intent);
        }

        if (extras != null) {
            if ("text/plain".equals(mimeType)) {
                return extras;
            } else if (mimeType.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                extras.putParcelable("image_uri", imageUri);
                return extras;
            }
        }
        return null;
    }

    private Bundle bundleFromEditIntent(Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra == null) {
            return null;
        } else {
            // edit_scene is true only when the intent names an existing note through note_guid.
            extra.putBoolean("edit_scene", extra.getString("note_guid") != null);
            return extra;
        }
    }

    /**
     * 判断启动笔记编辑的动作对应的参数
     */
    private Bundle bundleFromCreateIntent(Intent intent) {
        Bundle extra = intent.getExtras();
        String from;
        if (extra == null) {
            return null;
        } else {
            from = extra.getString("from");
            // Launch from the input method: asks the main screen to start, calls
            // disableLockCheck(true), shows the note list button, starts a sync, may show the
            // guide, and relabels the source as "input" for statistics.
            if ("com.baidu.input".equals(from)) {
                // open MainActivity first
                Intent mainLaunchIntent = new Intent("com.baidu.lifenote.intent.action.MAIN_LAUNCH");
                sendBroadcast(mainLaunchIntent);
                disableLockCheck(true);
                noteListButton.setVisibility(View.VISIBLE);
                noteListButton.setOnClickListener(this);
                SyncHelper.getInstance(getApplicationContext()).startSync();
                boolean createIsGuide = extra.getBoolean("create_is_guide");
                //打开用户引导
                if (createIsGuide) {
                    guideLayout = ((ViewStub) findViewById(R.id.guide_layout)).inflate();
                    if (guideLayout != null) {
                        guideLayout.setVisibility(View.VISIBLE);
                        // The hint is cleared while the guide overlay covers the editor.
                        editText.setHint("");
                        guideLayout.setOnTouchListener(new NoteEditTouchListener(this));
                    }
                }
                from = "input";
                StatisticManager.appendType(this, "300028", from);
            } else {
                from = extra.getString("into_from");
            }
            intoFrom = from;
            //笔记类别
            int type = extra.getInt("create_type",
                    CreateNoteParam.Type.TEXT.ordinal());
            // Maps the create type to its statistics label. Any type not listed leaves the label
            // empty.
            CreateNoteParam.Type createType = CreateNoteParam.Type.values()[type];
            String statType = "";
            switch (createType) {
                case TEXT:
                    statType = "text";
                    break;
                case IMAGE:
                    statType = "image";
                    break;
                case VOICE:
                    statType = "voice";
                    break;
                case SLIM:
                    statType = "slim";
                    break;
                case DUREX:
                    statType = "durex";
                    break;
                case LOVE:
                    statType = "love";
                    break;
                case CUSTOM:
                    statType = "custom";
                    break;
                default:
                    break;
            }
            StatisticManager.appendTypesContent(this, "300007", statType,
                    from, null);

            // check if an audio file was passed in
            Uri audioUri = extra.getParcelable("audio_uri");
            // Each audio parameter defaults to -1 when absent. Only a format that
            // VoiceService.supportAudioFormat accepts shows the loading dialog and binds the
            // service with mode 4. Anything else shows a toast, and the extras are still returned.
            if (audioUri != null) {
                int bitPerSample = extra.getInt("audio_bit_per_sample", -1);
                int sampleRate = extra.getInt("audio_sample_rate", -1);
                int channels = extra.getInt("audio_channels", -1);
                if (VoiceService.supportAudioFormat(sampleRate, channels, bitPerSample)) {
                    Bundle args = new Bundle();
                    args.putString("msg", getString(R.string.encode_loading));
                    showCustomDialog(2, args, null);
                    Intent serviceIntent = new Intent("com.baidu.lifenote.action.START_TASK", null, this, VoiceService.class);
                    serviceIntent.putExtra("mode", 4);
                    serviceIntent.putExtra("voice_uri", audioUri);
                    serviceIntent.putExtra("voice_bit_per_sample", bitPerSample);
                    serviceIntent.putExtra("voice_sample_rate", sampleRate);
                    serviceIntent.putExtra("voice_channels", channels);
                    bindVoiceService(serviceIntent);
                } else {
                    showToast(R.string.error_audio_format_unsupport, Toast.LENGTH_SHORT);
                }
            }
            return extra;
        }
    }

    private void setupLayoutListener() {
        View scrollContainer = findViewById(R.id.create_note_root);
        // KeyboardLayoutListener is notified on every global layout pass of the root view.
        scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardLayoutListener(this, scrollContainer));
    }

    /**
     * 展示输入法
     */
    @Override
    public void showInputMethod() {
        // Clears any message 0 or 1 left by an earlier failed call, so a stale one is not
        // delivered after this request.
        handler.removeMessages(0);
        handler.removeMessages(1);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            editText.requestFocus();
            // A false result posts message 0 to the handler after 200 ms.
            boolean success = imm.showSoftInput(editText, 0);
            if (Config.enabled) {
                NoteLog.debug(TAG, "showInputMethod: " + success);
            }
            if (!success) {
                handler.sendEmptyMessageDelayed(0, 200);
            }
        }
    }

    /**
     * Without force it acts only while the input method is active for editText. A failed hide
     * posts message 1, carrying the force flag, after 200 ms.
     */
    public void hideInputMethod(boolean force) {
        handler.removeMessages(0);
        handler.removeMessages(1);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && (force || isInputMethodActive())) {
            boolean success = imm.hideSoftInputFromWindow(editText.getWindowToken(), 0, null);
            if (Config.enabled) {
                NoteLog.debug(TAG, "hideInputMethod: " + success);
            }
            if (!success) {
                Message message = handler.obtainMessage(1, force);
                handler.sendMessageDelayed(message, 200);
            }
        }
    }

    private boolean isInputMethodActive() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return imm != null && imm.isActive(editText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops delayed keyboard messages from reaching a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (panelController != null) {
            panelController.onDestroy();
        }
        if (voiceService != null) {
            // Detaches this activity from the service before unbinding.
            voiceService.setOnVoiceCallbackListener(null);
        }
        if (serviceBound) {
            unbindVoiceService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (panelProxy != null) {
            Panel panel = panelProxy.getCurrentChild();
            // A voice panel left open is told to stop whenever the activity leaves the foreground.
            if (panel != null && panel.getType() == PanelType.VOICE) {
                VoicePanel voicePanel = (VoicePanel) panel;
                voicePanel.stopCurrent();
            }
        }
    }

    /**
     * Does nothing while a binding is active, so the intent's extras reach the service only on the
     * first bind.
     */
    private void bindVoiceService(Intent intent) {
        if (!serviceBound) {
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindVoiceService() {
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBarItemClick(ToolBarItem item) {
        if (item != null) {
            PanelType type = item.getType();
            if (type != PanelType.INVALID) {
                // A tool bar item with a panel toggles it, and the keyboard returns only when the
                // toggle closed the panel. SAVE has no panel: it closes the panel area, and the
                // keyboard returns only if an image panel was showing.
                Panel panel = panelController.getPanel(type);
                if (panel != null) {
                    if (togglePanel(panel)) {
                        showInputMethod();
                    }
                } else if (type == PanelType.SAVE) {
                    Panel currentPanel = panelProxy.getCurrentChild();
                    if (currentPanel instanceof ImagePanel) {
                        hidePanel();
                        showInputMethod();
                    } else {
                        hidePanel();
                    }
                }
            }
            if (type == PanelType.VOICE) {
                // Makes the next appendText take a new snapshot of the editor text.
                appendInitialized = false;
                // 到语音面板后 重置语音执行的记录参数
            } else if (type == PanelType.IMAGE) {
            } else if (type == PanelType.TAG) {
            }
        }
    }

    private void handleBack() {
        // Delete draft if back while in draft mode.
        if (draft != null && !draft.isEditScene()
                && draft.getMode() == Draft.DraftMode.EDIT) {
            deleteDraftNote();
        }
        if (panelModeEnabled) {
            // In panel mode it sets finishAfterHide and forces the keyboard hidden instead of
            // finishing here.
            finishAfterHide = true;
            hideInputMethod(true);
        } else {
            finish();
        }
    }

    private void openNoteList() {
        // Saves first, then opens the pattern lock screen with a check action and flag values of 4
        // before finishing.
        closePanelAndSave(SaveType.ON_LIST_BUTTON_PRESS, true);
        Intent listIntent = new Intent(this, PatternLockActivity.class);
        listIntent.setAction("com.baidu.lifenote.action.PATTERN_CHECK");
        listIntent.putExtra("flag", 4);
        listIntent.putExtra("launch_from", (byte) 4);
        startActivity(listIntent);
        finish();
    }

    private void saveAndExit() {
        // Same exit path as handleBack, but it saves with ON_SAVE_BUTTON_PRESS instead of
        // deleting.
        closePanelAndSave(SaveType.ON_SAVE_BUTTON_PRESS, true);
        if (panelModeEnabled) {
            finishAfterHide = true;
            hideInputMethod(true);
        } else {
            finish();
        }
    }

    private void closePanelAndSave(SaveType type, boolean hint) {
        boolean needToSave = true;
        if (panelProxy != null) {
            Panel panel = panelProxy.getCurrentChild();
            if (panel != null) {
                if (panel instanceof VoicePanel) {
                    VoicePanel currentPanel = (VoicePanel) panelProxy.getCurrentChild();
                    VoicePanel.ShowState state = currentPanel.ensureState();
                    // While recording, the save is postponed: recording stops and this activity
                    // becomes the callback, so voiceSaveDone performs the save later.
                    if (state == VoicePanel.ShowState.RECORD) {
                        // 停止录音，并设置回调
                        VoicePanel voicePanel = (VoicePanel) panel;
                        voicePanel.stopCurrent();
                        voicePanel.setCallback(this);
                        // 录音过程中保存笔记
                        // 因为笔记保存是异步的，应该放到语音识别成功以后再进行
                        needToSave = false;
                    }
                } else {
                    // Any other panel gets onSetup before the save, giving it a chance to write
                    // its state into the draft.
                    panel.onSetup();
                }
            }
        }
        if (needToSave) {
            saveNote(type, hint);
        }
    }

    private void saveNote(SaveType saveType, boolean statistics) {
        // In tag mode, tags parsed from the text are added to the draft instead of sending the
        // text anywhere.
        if (tagParsingMode) {
            if (tags != null) {
                for (Object tag : tags) {
                    draft.addNewTag((String) tag);
                }
            }
        } else if (!draft.isEditScene()) {
            // Without an editor, the draft is saved and the activity finishes.
            if (editText == null) {
                doSaveNote(SaveType.ON_SAVE_BUTTON_PRESS, statistics);
                finish();
                return;
            }
            String content = editText.getEditableText().toString().trim();
            // Non-blank text of a new note is sent to VoiceService with mode 2 through a bind.
            if (content != null && content.trim().length() != 0) {
                Intent intent = new Intent("com.baidu.lifenote.action.START_TASK", null,
                        this, VoiceService.class);
                intent.putExtra("mode", 2);
                intent.putExtra("voice_text", content);
                bindVoiceService(intent);
            }
        }
        // The result is ignored.
        if (doSaveNote(saveType, statistics)) {

        }
    }

    /**
     * 笔记保存
     */
    private boolean doSaveNote(SaveType saveType, boolean statistics) {
        // Returns true only when the draft was handed to NoteCreateHelper. A null context or
        // unavailable storage gives a toast (storage only) and false.
        boolean ret = false;
        Context context = getApplicationContext();
        if (context == null) {
            if (Config.enabled) {
                NoteLog.error(TAG, "saveNote getApplicationContext() == null");
            }
        } else if (!StorageUtils.isStorageAvailable(context)) {
            if (StorageUtils.hasStorageType(context)) {
                showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
            } else {
                showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
            }
        } else {
            String content = draft.getContent();
            Template template = draft.getTemplate();
            // Only save draft when note changed
            if (shouldSave(content)
                    && !(draft.getMode() == Draft.DraftMode.CREATE && draft.isEmpty())) {
                if (template != null) {
                    TemplateManager.getInstance(this).saveTemplate(template.getName());
                }
                if ((draft.getImageResources() != null)) {
                    // Flags are flipped only while replay_hint_done reads true (its default), so
                    // they are set once, on the first save that has an image list.
                    if (PreferenceStore.getInstance(this).getBoolean("replay_hint_done", true)) {
                        PreferenceStore.getInstance(this).putBoolean("check_create_first_image", true);
                        PreferenceStore.getInstance(this).putBoolean("replay_hint_done", false);
                    }
                }
                // Statistics are recorded only for notes created here, not for notes being
                // re-edited.
                if (statistics && !draft.isEditScene()) {
                    String timeInterval = String.valueOf(TimeUtil.getCurrentHalfHourSlot());
                    //笔记保存量
                    StatisticManager.appendType(context, "300006",
                            timeInterval);
                    //添加照片增加量
                    if (createType == CreateNoteParam.Type.IMAGE && content != null && content.length() > 0) {
                        StatisticManager.appendId(context, "300009");
                    }
                    //添加标签量
                    for (String tag : (List<String>) draft.getNewTags()) {
                        StatisticManager.appendTypeContent(context,
                                "300008", null, tag);
                    }
                    // Label order: the template name, else "custom" if the draft carries an
                    // original note type, else "normal".
                    String type;
                    if (template != null) {
                        type = template.getName();
                    } else if (draft.getOriginalNoteType() != null) {
                        type = "custom";
                    } else {
                        type = "normal";
                    }
                    //笔记类型及来源
                    StatisticManager.appendTypesContent(context,
                            "300017", type, intoFrom, null);
                    try {
                        // A failure while building the change summary is swallowed (printed only
                        // when Config.enabled) so statistics can never block the save.
                        JSONObject log = panelController.getChangeSummary();
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("json", log);
                        StatisticManager.appendJson(context, "300018",
                                type, jsonParam);
                    } catch (Exception e) {
                        if (Config.enabled) {
                            e.printStackTrace();
                        }
                    }
                }
                boolean autoSaved = false;
                // An empty draft saved for instance state gets placeholder text until after
                // saveDraft and then gets back its old content. Any other save deletes a stored
                // empty draft and returns false.
                if (draft.isEmpty()) {
                    if (saveType == SaveType.ON_SAVE_INSTANCE_STATE) {//自动保存笔记
                        draft.setContent(getString(R.string.auto_saved_note));
                        autoSaved = true;
                    } else {
                        // onDelete draft while mode is EDIT, then return
                        if (draft.getMode() == Draft.DraftMode.EDIT) {
                            deleteDraftNote();
                        }
                        return false;
                    }
                }
                if (statistics) {
                    List<Resource> imgs = draft.getImageResources();
                    if (imgs != null && imgs.size() > 0) {
                        StatisticManager.appendTypesContent(context, "300025",
                                String.valueOf(imgs.size()), String.valueOf(draft.imageOpType), null);
                    }
                    // STAT: Content changed summarize
                    String type = template != null ? template.getName() : "normal";
                    int size = content == null ? 0 : content.length();
                    StatisticManager.appendInt(context, "300029",
                            type, size);
                }
                if (draft.getMode() == Draft.DraftMode.CREATE) {
                    // For a new draft, the author field gets the stored last_weather_info only
                    // when the draft's timestamp is today; otherwise it is cleared.
                    if (TimeUtil.isToday(draft.getTimestamp())) {
                        draft.setAuthor(PreferenceStore.getInstance(context)
                                .getString("last_weather_info", null));
                    } else {
                        draft.setAuthor(null);
                    }
                }
                NoteCreateHelper.getInstance().saveDraft(draft, context);
                // After the first save the draft is in EDIT mode, so later saves update the same
                // note, and lastSavedText becomes the new baseline.
                draft.setMode(Draft.DraftMode.EDIT);
                lastSavedText = content;
                if (autoSaved) {
                    draft.setContent(content);
                }
                // Feedback is skipped for a plain save-button press and while a panel is
                // launching. With the note list button visible, receiverRegistered is cleared so
                // handleSyncEvent reports the result; otherwise a saving toast appears at once.
                if (saveType != SaveType.ON_SAVE_BUTTON_PRESS ||
                        noteListButton.getVisibility() == View.VISIBLE) {
                    Panel panel = panelProxy.getCurrentChild();
                    if (panel == null || !panel.isLaunching()) {
                        if (noteListButton.getVisibility() == View.VISIBLE) {
                            receiverRegistered = false;
                        } else {
                            showToast(R.string.note_saving, Toast.LENGTH_SHORT);
                        }
                    }
                }
                ret = true;
            } else if (saveType == SaveType.ON_SAVE_BUTTON_PRESS &&
                    draft.getMode() != Draft.DraftMode.EDIT &&
                    (draft.getNewTags() == null || draft.getNewTags().size() == 0)) {
                // show toast that empty note cannot be saved only when user
                // explicitly click confirm button
                showToast(R.string.note_save_forbidden, Toast.LENGTH_SHORT);
            }
        }
        return ret;
    }

    /**
     * 删除笔记草稿
     */
    private void deleteDraftNote() {
        // Deletion runs in NoteService and is keyed only by the draft's guid.
        Intent intent = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null,
                this, NoteService.class);
        intent.putExtra("note_guid", draft.getGuid());
        startService(intent);
    }

    /**
     * 文本内容已改变
     */
    private boolean isTextChanged(String text) {
        // Blank counts as unchanged only against a blank baseline, and non-blank text only when it
        // equals the baseline exactly. For example, "abc" against "abc" gives false, "  " against
        // null gives false, and "" against "abc" gives true.
        boolean result = true;
        if (StringUtils.isBlank(lastSavedText) && StringUtils.isBlank(text)) {
            result = false;
        } else if (!StringUtils.isBlank(text) && text.equals(lastSavedText)) {
            result = false;
        }
        return result;
    }

    /**
     * 笔记已修改，或者文本内容已经改变
     */
    private boolean shouldSave(String content) {
        // Draft-level changes such as resources or tags count as well as text changes.
        return draft.isModified() || isTextChanged(content);
    }

    /**
     * 应用地址
     */
    private void applyLocation(Context context, Draft draft) {
        if (context == null) {
            return;
        }
        if (draft == null) {
            return;
        }
        // Location values are copied field by field as the setters are named: address into source
        // URL, street into source, district into source application, city into place and province
        // into city.
        LocationHelper locationHelper = LocationHelper.getInstance(context);
        draft.setLatitude(Double.valueOf(locationHelper.getLatitude()).doubleValue());
        draft.setLongitude(Double.valueOf(locationHelper.getLongitude()).doubleValue());
        draft.setAltitude(Double.valueOf(locationHelper.getAltitude()).doubleValue());
        draft.setSourceUrl(locationHelper.getAddress());
        draft.setSource(locationHelper.getStreet());
        draft.setSourceApplication(locationHelper.getDistrict());
        draft.setPlace(locationHelper.getCity());
        draft.setCity(locationHelper.getProvince());
    }

    @Override
    public void showCard(TemplateCard card) {
        // Called before onCreate has bound the containers, this fails at once rather than dropping
        // the card. A card without a view is ignored.
        if (cardContainer == null) {
            throw new IllegalStateException("Called showCard while cardContainer is empty!");
        }
        View view = card.getCardView();
        if (view != null) {
            CardType type = card.getCardType();
            if (type == CardType.PROFILE) {
                profileCardContainer.addView(view);
            } else {
                cardContainer.addView(view);
            }
        }
    }

    @Override
    public void hideCard(TemplateCard card) {
        // Mirrors showCard, so a card is removed from the same container it was added to.
        if (cardContainer == null) {
            throw new IllegalStateException("Called hideCard while cardContainer is empty!");
        }
        View view = card.getCardView();
        if (view != null) {
            CardType type = card.getCardType();
            if (type == CardType.PROFILE) {
                profileCardContainer.removeView(view);
            } else {
                cardContainer.removeView(view);
            }
        }
    }

    @Override
    public void showPanel(Panel panel) {
        if (panelProxy == null) {
            throw new IllegalStateException("Called showPanel while panelProxy is empty!");
        }
        // Every shown panel gets the shared tool bar. In panel mode the panel is only stored as
        // currentPanel while the keyboard is asked to hide, and the proxy does not show it.
        panel.setToolBar(toolBar);
        if (panelModeEnabled) {
            hideInputMethod(false);
            currentPanel = panel;
        } else {
            panelProxy.showPanel(panel, false);
        }
    }

    public void switchPanel(Panel panel) {
        if (panelProxy == null) {
            throw new IllegalStateException("Called swithPanel while panelProxy is empty!");
        }
        panel.setToolBar(toolBar);
        // Replaces the visible child without closing and reopening the panel area.
        panelProxy.showChild(panel, false);
    }

    @Override
    public void hidePanel() {
        if (panelProxy == null) {
            throw new IllegalStateException("Called hidePanel while panelProxy is empty!");
        }
        // Clearing the panel also restores the template's own tool bar items.
        currentPanel = null;
        panelProxy.hidePanel(false);
        resetToolBar();
    }

    @Override
    public boolean togglePanel(Panel panel) {
        boolean ret = false;
        if (panelProxy != null && panel != null) {
            if (!panelProxy.isVisible()) {
                showPanel(panel);
            } else {
                Panel curPanel = panelProxy.getCurrentChild();
                if (curPanel != null && curPanel.getType() == panel.getType()) {
                    hidePanel();
                    ret = true;
                } else {
                    switchPanel(panel);
                }
            }
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (panelController != null) {
            // Every result, whatever its request code, goes to the image panel, which is shown
            // before it handles the result.
            Panel panel = panelController.getPanel(PanelType.IMAGE);
            if (panel != null) {
                showPanel(panel);
                panel.onLaunchResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // Reacts only while receiverRegistered is false and only to the first save-done or
        // delete-done event, which sets the flag and unregisters the receiver. save_result
        // defaults to success, and save_silent suppresses the toast.
        if (!receiverRegistered) {
            String action = intent.getAction();
            if ("com.baidu.lifenote.action.DELETE_NOTE_DONE".equals(action)
                    || "com.baidu.lifenote.action.SAVE_NOTE_DONE".equals(action)) {
                receiverRegistered = true;
                boolean success = intent.getBooleanExtra("save_result", true);
                boolean silent = intent.getBooleanExtra("save_silent", false);
                if (!silent) {
                    showToast(success ?
                                    R.string.note_save_successfull : R.string.note_save_failed,
                            Toast.LENGTH_SHORT);
                }
                unregisterNoteSyncReceiver();
            }
        }
        return false;
    }

    @Override
    public void updateText(String text) {
        if (TextUtils.isEmpty(text) || editText == null) {
            return;
        }
        Editable editable = editText.getEditableText();
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();

        // With no valid selection, the text is appended only if the total stays within 1000
        // characters. For example, 990 + 15 = 1005, so only the truncation warning is shown.
        if ((selectionStart < 0) || (selectionEnd < selectionStart)) {
            int length = editable.length() + text.length();
            if (length > 1000) {
                showToast(String.format(getString(R.string.note_truncate_warning),
                        1000), Toast.LENGTH_SHORT);
            } else {
                editable.append(text);
                editText.setText(editable);
                Selection.setSelection(editText.getText(), editText.getText().length());
            }
        } else {
            if (selectionStart == 0) {
                // remove new line at Head
                text = text.replaceFirst("^(\r\n|\r|\n|\n\r)", "");
            }
            // The length counts the selection as replaced: 1000 characters with 20 selected plus
            // 15 new gives 995, which is allowed. The cursor then lands just after the inserted
            // text.
            int length = editable.length() - (selectionEnd - selectionStart) + text.length();
            if (length > 1000) {
                showToast(String.format(getString(R.string.note_truncate_warning),
                        1000), Toast.LENGTH_SHORT);
            } else {
                editable.replace(selectionStart, selectionEnd, text);
                editText.setText(editable);
                Selection.setSelection(editText.getText(), selectionStart + text.length());
            }
        }
    }

    @Override
    public void appendText(String text) {
        if (TextUtils.isEmpty(text) || editText == null) {
            return;
        }
        // The snapshot is taken once per reset. The SpannableStringBuilder is a copy, so appending
        // never changes cachedEditable itself.
        if (!appendInitialized) {
            appendInitialized = true;
            cachedEditable = editText.getEditableText();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(cachedEditable);
        ssb.append(text);
        editText.setText(ssb);
        Selection.setSelection(editText.getText(), editText.getText().length());
    }

    @Override
    public void resetToolBar() {
        // Called after restore and after every hidePanel, so the tool bar always shows the
        // controller's current items with this activity as listener.
        toolBar.setItemClickListener(this);
        toolBar.setItems(panelController.getToolbarItems());
        toolBar.setBarVisible(true);
    }

    @Override
    public void parseTag(boolean enableTagParsing) {
        tagParsingMode = enableTagParsing;
        // Leaving tag mode drops the parsed tags, so saveNote cannot add stale ones.
        if (!enableTagParsing) {
            tags = null;
        }
    }

    @Override
    public void updateTags(ArrayList results) {
        tags = results;
    }

    @Override
    public void updateTime(long triggerTime) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_container:
                showInputMethod();
                break;
            case R.id.note_list_btn:
                openNoteList();
                break;
            case R.id.undo:    //撤销编辑
                // Undo and redo run only when the editor's undo manager reports something to undo
                // or redo.
                if (editText.getTextUndoManager().canUndo()) {
                    editText.getTextUndoManager().undo();
                }
                break;
            case R.id.redo:    //恢复编辑
                if (editText.getTextUndoManager().canRedo()) {
                    editText.getTextUndoManager().redo();
                }
                break;
            case R.id.nav_bar_back:    //返回
                handleBack();
                break;
            case R.id.nav_bar_save:    //保存
                saveAndExit();
                break;
            default:
                break;
        }
    }

    @Override
    public void voiceSaveDone() {
        // The deferred save from closePanelAndSave always runs as a save-button press with
        // statistics, whatever reason started it.
        saveNote(SaveType.ON_SAVE_BUTTON_PRESS, true);
    }
}

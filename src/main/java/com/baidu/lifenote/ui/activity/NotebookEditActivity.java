/*
 * Lets the user name a notebook and pick its category icon from a four-column grid, then creates,
 * updates or deletes it. A NoteType passed as the "NOTEBOOK" extra switches the screen from
 * creating to editing. onCreate sends message 0 through uiHandler. handleMessage case 0 loads the
 * category list, finds the current icon's position and posts message 1 through handler, and case 1
 * builds the grid adapter. submit reads the adapter's selection and the trimmed name, so saving
 * depends on that adapter already existing.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AsyncMessageHandler;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteTypeHelper;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.helper.Classify;
import com.baidu.lifenote.ui.helper.ClassifyManager;
import com.baidu.lifenote.ui.helper.NoteTypeIntents;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;

import java.util.List;

public class NotebookEditActivity extends BaseNoteActivity implements Handler.Callback,
        View.OnClickListener, AdapterView.OnItemClickListener, TopBarListener {
    /**
     * Chooses what submit does with the entered data; submit only reads it when its result
     * argument is true.
     */
    enum Action
    {
      EDIT, DELETE;
    }

    /**
     * Created in the field initializer, so it is bound to the looper of the thread constructing
     * the activity; message 1 travels through it to build the grid.
     */
    private Handler handler = new Handler(this);
    /**
     * Carries message 0, the category lookup; both handlers call back into handleMessage with this
     * activity as callback.
     */
    private AsyncMessageHandler uiHandler = new AsyncMessageHandler(this);

    /**
     * Grid position of the edited notebook's current icon; stays -1 when creating or when no
     * category name matches, and case 1 then selects position 0.
     */
    private int selectedIndex = -1;
    private View deleteButton;
    GridView notebookGrid;
    private NotebookGridAdapter classifyAdapter;
    private EditText nameEditText;
    private TopBarRelativelayout topBar;
    private NoteType noteType;
    private String createFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAutoHideInputOutside(true);
        setContentView(R.layout.activity_notebook_edit);
        nameEditText = (EditText) findViewById(R.id.notebook_editor);
        // The custom filter runs before the 15-character cap, so longer input is cut off.
        nameEditText.setFilters(new InputFilter[] { new NotebookEditFilter(),
                new InputFilter.LengthFilter(15) });
        notebookGrid = (GridView) findViewById(R.id.notebook_grid);
        notebookGrid.setNumColumns(4);
        notebookGrid.setOnItemClickListener(this);
        deleteButton = findViewById(R.id.delete_button);
        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setOnTopBarListener(this);
        // Reads the theme's confirm-button drawable, falling back to the red title bar background
        // when the theme defines none; the array must be recycled after use.
        TypedArray ta = obtainStyledAttributes(new int[] {
            R.attr.title_bar_ok_btn
        });
        int functionBg = ta.getResourceId(0, R.drawable.title_bar_bg_red);
        ta.recycle();
        topBar.setFunction(functionBg, 0, this);

        deleteButton.setOnClickListener(this);

        // Null means a new notebook: focus the name field, show the keyboard and remember the
        // "create_from" extra, which is only used in the creation statistic.
        noteType  = getIntent().getParcelableExtra("NOTEBOOK");
        if (noteType == null) {
            nameEditText.requestFocus();
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            createFrom = getIntent().getStringExtra("create_from");
            topBar.setTitle(R.string.add_type_text);
        } else {
            String name = noteType.getName();
            nameEditText.setText(name);
            deleteButton.setVisibility(View.VISIBLE);
            topBar.setTitle(R.string.edit_type_text);
        }
        // Starts the two-step grid load; noteType may be null, in which case case 0 skips the icon
        // search.
        uiHandler.obtainMessage(0, noteType).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if the grid was never built.
        if (classifyAdapter != null) {
            classifyAdapter.release();
        }
        // Dropping pending messages keeps a late message 1 from creating an adapter and touching
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * With result false it only finishes, so callers may pass a null action. With result true, a
     * blank trimmed name shows a toast and keeps the screen open. Otherwise the selected grid
     * position picks the Classify whose name becomes the icon. If the adapter does not exist yet,
     * the index is -1 and the activity finishes without saving.
     */
    final void submit(boolean result, NotebookEditActivity.Action action) {
        if (result) {
            int index = classifyAdapter != null ? classifyAdapter.getSelectedPosition() : -1;
            String name = (String) StringUtils.trim(nameEditText.getText().toString());
            if (StringUtils.isBlank(name)) {
                showToast(R.string.toast_note_type_null, 0);
                return;
            }
            if (index != -1) {
                List<Classify> list = ClassifyManager.getInstance(this).getClassifyList();
                // The selection is a position in the same list the adapter was built from, so it
                // indexes this list directly.
                Classify classify = list.get(index);
                switch (action) {
                case EDIT:
                    // EDIT covers both cases: with no NoteType it creates and logs statistic
                    // 300036 with the creation source; otherwise it updates by GUID.
                    if (noteType == null) {
                        NoteTypeIntents.createNoteType(this, name, classify.getName());
                        StatisticManager.appendTypesContent(getApplicationContext(),
                                "300036", createFrom,
                                classify.getName(), null);
                    } else {
                        NoteTypeIntents.updateNoteType(this, noteType.getGuid(),
                                name, classify.getName());
                    }
                    break;
                case DELETE:
                    if (noteType != null) {
                        NoteTypeIntents.deleteNoteType(this, noteType.getGuid());
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Reached on every path except the blank-name toast.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves without saving.
        submit(false, null);
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // do nothing
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The button is only made visible when editing, and the null check guards the create case;
        // the deletion itself is left to the dialog listener.
        case R.id.delete_button:
            if (noteType != null) {
                Bundle params = new Bundle();
                params.putString("msg",
                        String.format(getString(R.string.dialog_msg_delete_note_type), noteType.getName()));
                params.putString("positive",
                        getString(R.string.dialog_button_confirm));
                params.putString("negative",
                        getString(R.string.dialog_button_cancel));
                // Dialog id 3 receives its message and button labels through the Bundle keys
                // "msg", "positive" and "negative".
                showCustomDialog(3, params,
                        new Object[] { new NotebookDeleteDialogListener(this) });
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (classifyAdapter != null) {
            // After the grid is built, only the adapter tracks the selection; selectedIndex is
            // used only as the starting value.
            classifyAdapter.setSelectedPosition(position);
        }
    }

    /**
     * 消息0：取得所有分类数据和该笔记分类所在的位置；消息1：设置分类表格的适配器
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            List<Classify> list = ClassifyManager.getInstance(this).getClassifyList();
            NoteType noteType = (NoteType) msg.obj;
            if (noteType != null) {
                // The record is reloaded by GUID and its icon is matched against category names,
                // first match wins. Example: categories [a, b, c] with stored icon b give
                // selectedIndex 1.
                NoteType temp = NoteTypeHelper.findByGuid(this, noteType.getGuid());
                if (temp != null) {
                    int size = list.size();
                    for (int i = 0; i < size; ++i) {
                        if (((Classify) list.get(i)).getName().equals(temp.getIcon())) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }
            // selectedIndex goes in arg1 and the list in obj.
            handler.obtainMessage(1, selectedIndex, 0, list).sendToTarget();
            break;
        case 1:
            // Skip building the adapter if the activity is already closing.
            if (isFinishing()) {
                break;
            }
            if (msg.obj != null && msg.obj instanceof List<?>) {
                List<Classify> arg = (List<Classify>) msg.obj;
                int idx = msg.arg1;
                classifyAdapter = new NotebookGridAdapter(this, getLayoutInflater(),
                        (List<Classify>) arg);
                // No match (-1) falls back to the first category, so a new notebook always has a
                // selection.
                classifyAdapter.setSelectedPosition(idx == -1 ? 0 : idx);
                notebookGrid.setAdapter(classifyAdapter);
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onReturnPressedListener() {
        // The top bar's return button also leaves without saving.
        submit(false, null);
    }

    @Override
    public void onFunctionPressedListener() {
        // The top bar's function button confirms: create or update.
        submit(true, NotebookEditActivity.Action.EDIT);
    }
}

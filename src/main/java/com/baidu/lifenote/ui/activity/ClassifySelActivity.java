/*
 * Lists note templates to choose from. It starts with three fixed options ("heart", "slim", "tt"),
 * each enabled according to a PreferenceStore flag that defaults to true, followed by each
 * NoteType that NoteTypeHelper.listAll returns. loadItems appends the fixed entries, and
 * refreshAdapter appends the stored types and binds the list to a ClassifySelAdapter, which it
 * creates on the first call and otherwise updates and notifies. Broadcasts for note-type create,
 * update and delete clear and rebuild the list. The top bar's function button opens
 * NotebookEditActivity, and the adapter is released in onDestroy.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ListView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.helper.NoteTypeHelper;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.helper.ItemOption;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;

/**
 * 模板选择页
 */
public class ClassifySelActivity extends BaseNoteActivity implements TopBarListener {
    private TopBarRelativelayout topBar;
    ListView classifyListView;
    /**
     * Untyped list that mixes ItemOption entries with NoteType objects; the adapter is given this
     * same list.
     */
    private ArrayList items;
    private ClassifySelAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify_sel);
        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setOnTopBarListener(this);
        topBar.setTitle(R.string.classify_sel_title);
        // Reads the theme's add_type_btn attribute and falls back to ic_add_btn_red when the theme
        // does not define it; the TypedArray is recycled right after the single read.
        TypedArray array = this.obtainStyledAttributes(new int[]{R.attr.add_type_btn});
        int localDrawableId = array.getResourceId(0, R.drawable.ic_add_btn_red);
        array.recycle();
        topBar.setFunction(localDrawableId, 0, this);
        classifyListView = (ListView) findViewById(R.id.classifyListview);
        // The divider is a line drawable built from 18dp converted to pixels and the full display
        // width, coloured with classify_sel_list_sep.
        int padding = AppInfoUtil.dipToPx(this, 18.0F);
        int winWith = AppInfoUtil.getDisplayWidth(this);
        classifyListView.setDivider(ImageUtil.createLineDrawable(this, padding, winWith, getResources().getColor(
                R.color.classify_sel_list_sep)));

        items = new ArrayList();
        loadItems();
    }

    /**
     * Only appends and never clears, so a caller must empty items first or the fixed entries
     * appear twice; handleSyncEvent clears before calling.
     */
    private void loadItems() {
        ItemOption heart = new ItemOption();
        String title = getString(R.string.love_templet_button_tile);
        boolean defaultVisible = PreferenceStore.getInstance(this).getBoolean("love_type_state", true);
        heart.setSummary(title);
        // The title holds a fixed key ("heart", "slim" or "tt") while the summary holds the label
        // string from resources.
        heart.setTitle("heart");
        heart.setEnabled(defaultVisible);

        ItemOption slim = new ItemOption();
        String titleSlim = getString(R.string.slim_templet_button_tile);
        boolean defaultSlimVisible = PreferenceStore.getInstance(this).getBoolean("slim_type_state", true);
        slim.setSummary(titleSlim);
        slim.setTitle("slim");
        slim.setEnabled(defaultSlimVisible);

        ItemOption tt = new ItemOption();
        String titleTt = getString(R.string.durex_templet_button_tile);
        boolean defaultTtVisible = PreferenceStore.getInstance(this).getBoolean("tt_type_state", true);
        tt.setSummary(titleTt);
        tt.setTitle("tt");
        tt.setEnabled(defaultTtVisible);
        items.add(heart);
        items.add(slim);
        items.add(tt);
        refreshAdapter();
    }

    private void refreshAdapter() {
        // A null or empty result leaves only the three fixed options.
        ArrayList list = NoteTypeHelper.listAll(this);
        if (list != null && list.size() != 0) {
            for (NoteType nt : (ArrayList<NoteType>) list) {
                items.add(nt);
            }
        }
        // The adapter is built once; later calls give the same adapter the updated list and ask it
        // to redraw.
        if (adapter == null) {
            adapter = new ClassifySelAdapter(this, items, this);
            classifyListView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE".equals(action)
                || "com.baidu.lifenote.action.NOTE_TYPE_UPDATE_DONE".equals(action)
                || "com.baidu.lifenote.action.NOTE_TYPE_DELETE_DONE".equals(action)) {
            // The guard recreates the list if it is null, so the clear and reload that follow
            // still have a list to fill.
            if (items == null) {
                items = new ArrayList();
            }
            items.clear();
            loadItems();
        }
        // false is returned for every action, whether it was handled or not.
        return false;
    }

    @Override
    public void onReturnPressedListener() {
        // Sends RESULT_OK with an empty intent back to the activity that started this one.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onFunctionPressedListener() {
        Intent intent = new Intent(this, NotebookEditActivity.class);
        intent.putExtra("create_from", "management_page");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check covers an activity destroyed before any adapter was built.
        if (adapter != null) {
            adapter.release();
        }
    }
}

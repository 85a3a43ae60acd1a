/*
 * Shows note types as a paged grid that ends with an item for creating a new one, and reports
 * which type the user picks. onAttach sets a 3 by 2 grid with spacing taken from dimension
 * resources. onCreate refits the rows to the panel height, starts an asynchronous load and
 * registers a local broadcast receiver. The load result goes into loadItems, which builds the item
 * list, splits it into pages and chooses the page to show. A tap opens NotebookEditActivity for
 * the create item, or otherwise toggles the selected NoteType and reports it through the listener;
 * the selected type, page and height are kept in the saved instance state.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.TemplateList;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.activity.NotebookEditActivity;

import java.util.ArrayList;
import java.util.List;

public class NoteTypePanel extends GridPanel {
    /**
     * Appended last by loadItems and recognised in onItemClick by reference, so it must stay the
     * same instance across reloads.
     */
    com.baidu.lifenote.template.items.DataItem emptyItem = new com.baidu.lifenote.template.items.DataItem();
    private AsyncTask loadTask;
    private NoteType noteType;
    private int leftPadding;
    private int rightPadding;

    /**
     * Page index read from saved state; -1 means none, and loadItems resets it to -1 once used so
     * later reloads fall back to the selected item's page.
     */
    private int restorePage = -1;
    private BroadcastReceiver createReceiver;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Resources resources = activity.getResources();
        verticalSpacing = resources.getDimensionPixelSize(R.dimen.grid_note_type_vertical_space);
        itemHeight = resources.getDimensionPixelSize(R.dimen.grid_note_type_item_height);
        // Default grid of 3 columns by 2 rows; onCreate may lower the row count or spread the
        // spacing again when the panel is short.
        numColumns = 3;
        numRows = 2;
        leftPadding = resources.getDimensionPixelSize(R.dimen.grid_note_type_left_padding);
        topPadding = resources.getDimensionPixelSize(R.dimen.grid_note_type_top_padding);
        rightPadding = resources.getDimensionPixelSize(R.dimen.grid_note_type_right_padding);
        bottomPadding = resources.getDimensionPixelSize(R.dimen.grid_note_type_bottom_padding);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int height = 0;
        // After recreation the height comes from the saved bundle, because getHeight reads it from
        // the proxy, which is held only in memory and yields 0 when absent.
        if (savedInstanceState != null) {
            height = savedInstanceState.getInt("panel_height");
            noteType = savedInstanceState.getParcelable("note_type");
            restorePage = savedInstanceState.getInt("restore_last_page");
        } else {
            height = getHeight();
        }

        // 根据实际高度重新设置行数／行距／留白
        int spacing = verticalSpacing;
        // Rows that fit: n rows need n*itemHeight + (n-1)*spacing, so adding one spacing and
        // dividing by itemHeight+spacing counts them. Example: height 250, paddings 20 and 20,
        // reserved 0, itemHeight 100, spacing 20 gives leftSpace 210 and rows (210+20)/120 = 1.
        int leftSpace = height - topPadding - bottomPadding - reservedHeight;
        int rows = (leftSpace + spacing) / (itemHeight + spacing);

        if (rows < numRows) {
            // 计算之后的空余高度
            int gap = height - reservedHeight - numRows * itemHeight;
            // Even with no padding and no spacing the default rows do not fit, so the row count
            // drops to the computed value and a single row is centred vertically.
            if (gap < 0) { // 实在塞不下了
                numRows = rows;
                if (numRows == 1) {
                    topPadding = (height - reservedHeight - itemHeight) >> 1;
                    bottomPadding = 0;
                }
            } else if (numRows == 1) { // 只有1行时，都留在上下留白
                topPadding = gap >> 1;
                bottomPadding = 0;
            } else {
                // 按比例分配空余高度
                float ratio = topPadding * 1.0f / spacing;
                // The free gap is shared so top padding, spacing and bottom padding keep their
                // original proportions. Continuing the example: ratio 1, gap 250-200 = 50,
                // newSpacing 50/(1+1+1) = 16, topPadding 16, and bottomPadding takes the remainder
                // 50-16-16 = 18, absorbing rounding.
                int newSpacing = (int) (gap / (bottomPadding * 1.0f / spacing + (numRows - 1 + ratio)));
                topPadding = (int) (ratio * newSpacing);
                bottomPadding = gap - (numRows - 1) * newSpacing - topPadding;

                verticalSpacing = newSpacing;
            }
        }

        // Loading starts here, after the grid size is final, because loadItems pages the list by
        // numColumns * numRows.
        startLoad();
        createReceiver = new NoteTypeCreateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE");
        // Registered on the local broadcast manager for the note-type-created action and
        // unregistered in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The height and page saved here are what onCreate and loadItems read back after
        // recreation.
        outState.putInt("panel_height", getHeight());
        if (pager != null) {
            outState.putInt("restore_last_page", pager.getCurrentItem());
        }
        outState.putParcelable("note_type", noteType);
    }

    public final void startLoad() {
        // Starts a new load only if none exists or the last one finished, so repeated calls while
        // loading do not run two tasks.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new NoteTypeLoadTask(this);
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * Build template list from note type list
     *
     * @param customTemplates
     */
    void loadItems(ArrayList customTemplates) {
        TemplateList templateList = new TemplateList(getActivity());

        // 确定选中条目
        int selectedIndex = -1;
        // With a null list only the create item is shown and nothing is selected.
        if (customTemplates != null) {
            int size = customTemplates.size();
            for (int i = 0; i < size; i++) {
                DataItem item = new DataItem();
                NoteType template = (NoteType) customTemplates.get(i);
                item.setName(template.getName());
                item.setIcon(template.getIcon());
                item.setIdentifier(template.getGuid());
                templateList.addItem(item);

                // Remembers the first item whose guid matches the current NoteType; its index
                // later picks the starting page.
                if (noteType != null && selectedIndex == -1 && template.getGuid().equals(noteType.getGuid())) {
                    selectedIndex = i;
                }
            }
        }

        // Here be a template for creating new notebook
        templateList.addItem(emptyItem);

        // Set datasource
        setData(templateList);

        // Adapters of the previous pages are released before new pages are built, since setPages
        // gets fresh adapters through createAdapter.
        releaseAdapters();
        List<TemplateList> pages = splitPages(getActivity(), numColumns * numRows);
        setPages(pages);

        // 重拾页面
        int indexItem = selectedIndex;

        // 如果有故事要讲，就讲故事
        if (restorePage > -1 && restorePage < adapter.getCount()) {
            // A saved page wins if it is inside the adapter's count and is consumed once;
            // otherwise the page holding the selection is used, e.g. selected index 7 with 6 items
            // per page gives page 1, and no selection gives page 0.
            indexItem = restorePage;
            restorePage = -1;
        } else {
            // 根据当前selected情况设置默认页
            indexItem = indexItem == -1 ? 0 : indexItem / (numColumns * numRows);
        }

        // Set current page
        setPage(indexItem);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (loadTask != null) {
            // Cancels any load still running, allowing its thread to be interrupted.
            loadTask.cancel(true);
        }
        if (createReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createReceiver);
        }
        releaseAdapters();
    }

    private void releaseAdapters() {
        // Only NoteTypeGridAdapter instances, the kind createAdapter makes, get released; other
        // adapters are left alone.
        List<BaseAdapter> adapters = getAdapters();
        if (adapters != null) {
            for (BaseAdapter adapter : adapters) {
                if (adapter instanceof NoteTypeGridAdapter) {
                    ((NoteTypeGridAdapter) adapter).release();
                }
            }
        }
    }

    @Override
    public void onItemClick(int pagePosition, View sender, int position, long id) {
        // Nothing happens without a listener, not even for the create item.
        PanelCallback listener = getListener();
        if (listener != null) {
            DataItem item = getItemAt(pagePosition, position);
            if (item != null) {
                if (item == emptyItem) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, NotebookEditActivity.class);
                        // Marks the edit screen as opened from this panel; startActivity is the
                        // Panel override, which also sets the launching flag.
                        intent.putExtra("create_from", "edit_page");
                        startActivity(intent);
                    }

                } else {
                    // Tapping the selected type again clears the selection; any other item becomes
                    // the new selection, built from its name, icon and identifier used as guid.
                    if (isSelected(item)) {
                        // 取消当前选择，改为none
                        selectNoteType(null);
                    } else {
                        // 设置当前选择
                        NoteType noteType = new NoteType();
                        noteType.setName(item.getName());
                        noteType.setIcon(item.getIcon());
                        noteType.setGuid(item.getIdentifier());
                        selectNoteType(noteType);
                    }
                    // The tapped page is marked as the selected page in both cases.
                    setSelectedPage(pagePosition);
                }
            }
        }
    }

    /**
     * 设置当前notetype
     *
     * @param template
     */
    void selectNoteType(NoteType template) {
        // Stores the choice and reports it with result code 0; a null template reports that no
        // type is selected.
        noteType = template;
        PanelCallback listener = getListener();
        if (listener != null) {
            listener.onResult(this, 0, noteType);
        }
    }

    @Override
    public View onCreateView(ViewGroup container) {
        Context context = container.getContext();
        return LayoutInflater.from(context).inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    protected GridView createGridView(View container, BaseAdapter adapter, int heightSpec) {
        // Applies the column count, spacing and paddings worked out in onAttach and onCreate to
        // each page's grid.
        GridView gridView = super.createGridView(container, adapter, heightSpec);
        if (gridView != null) {
            gridView.setNumColumns(numColumns);
            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }
        return gridView;
    }

    @Override
    protected BaseAdapter createAdapter(Context context, List pages) {
        // Each page gets a NoteTypeGridAdapter, which is what releaseAdapters later releases.
        return new NoteTypeGridAdapter(this, pages);
    }

    @Override
    public View getCellView(int pagePosition, DataItem item, View cellView, ViewGroup parent) {
        return null;
    }

    @Override
    public void onSetup() {

    }

    @Override
    public void showToolBar() {
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            // When a back control is shown, the bar is hidden and only the title is set; otherwise
            // this panel's items are selected by its PanelType.
            if (isBackVisible()) {
                toolBar.setTitle(getTitle());
                toolBar.setBarVisible(false);
            } else {
                toolBar.selectItemsByType(getType());
            }
        }
    }

    @Override
    public void hideToolBar() {
        ToolBar toolBar = getToolBar();
        // Clears this panel's items only in the mode where showToolBar selected them.
        if (toolBar != null && !isBackVisible()) {
            toolBar.clearItemsByType(getType());
        }
    }

    /**
     * 直接设置当前notetype对象
     * @param noteType
     */
    public void setNoteType(NoteType noteType) {
        // Unlike selectNoteType, this sets the choice silently without notifying the listener.
        this.noteType = noteType;
    }

    /**
     * 判断当前项是否为用户选择
     *
     * @param item
     * @return
     */
    boolean isSelected(DataItem item) {
        // Matches by guid; the current NoteType must have a non-null guid when set.
        return noteType != null && noteType.getGuid().equals(item.getIdentifier());
    }
}

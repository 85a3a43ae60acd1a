/*
 * Click handler for the owner's combined list. Positions fall into three ranges, in this order:
 * filter items, custom note types, then a trailing new-category row. Example: with filterCount 3
 * and noteTypeCount 2, position 1 filters by filter item 1, position 4 picks noteTypes index 1,
 * and position 5 opens NotebookEditActivity.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NotebookEditActivity;
import com.baidu.lifenote.ui.helper.FilterListItem;

class FilterItemClickListener implements AdapterView.OnItemClickListener {
    final UserHomeView owner;

    FilterItemClickListener(UserHomeView homeView) {
        owner = homeView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both checks read the owner's current counts, so these counts must match the lists the
        // adapter is showing.
        if (position < owner.filterCount) {
            // 点击了筛选的ITEM
            String filterKey = ((FilterListItem) owner.filterItems.get(position)).getFilterKey();
            ((HomeActivity)owner.getContext()).filterTemplateNoteList(filterKey);
            // The statistic label is the filter key itself.
            StatisticManager.appendType(owner.getContext(), "300019",
                    filterKey);
        } else if (position < owner.filterCount + owner.noteTypeCount) {
            // 点击了自定义分类
            ((HomeActivity)owner.getContext()).filterNoteTypeNotelist(((NoteType) owner.noteTypes.get(position - owner.filterCount)).getGuid(), 
                    (NoteType) owner.noteTypes.get(position - owner.filterCount));
            // Every custom type is logged under one label, not by its guid.
            StatisticManager.appendType(owner.getContext(), "300019", "custom");
        } else {
            // 点击了新建分类
            Intent intent = new Intent(owner.getContext(), NotebookEditActivity.class);
            // Tells the editor the create request came from the personal page.
            intent.putExtra("create_from", "personal_page");
            owner.getContext().startActivity(intent);
        }
    }
}

/*
 * Tag card in the note template. It inflates the tag layout and shows a given tag list in its tag
 * container. A tap on its add button becomes a card callback carrying the button's tag, after
 * which the note editor's scroll view scrolls to the bottom.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.scene.TemplateProvider;
import com.baidu.lifenote.ui.widget.CustomScrollView;
import com.baidu.lifenote.ui.widget.TagLinearLayout;

import java.util.List;

/**
 * 标签卡片
 * 
 */
public class TagCard extends TemplateCard implements View.OnClickListener {

    private TagLinearLayout tagContainer;
    private View addTagButton;

    public TagCard(Context context, TemplateProvider template) {
        super(context, template);
    }

    /* (non-Javadoc)
     * @see com.baidu.lifenote.template.ui.TemplateCard#initView(com.baidu.lifenote.template.scene.TemplateProvider)
     */
    @Override
    public void initView(TemplateProvider template) {
        // This runs from the TemplateCard constructor, before this class's field initializers run,
        // so tagContainer and addTagButton must keep no initializers or those would overwrite what
        // is set here.
        this.cardView = LayoutInflater.from(this.context).inflate(R.layout.card_tag, null);
        this.cardView.setTag(R.id.tag_view_flag, 4);
        this.cardView.setFocusable(true);
        this.cardView.setFocusableInTouchMode(true);

        tagContainer = (TagLinearLayout)cardView.findViewById(R.id.tag_container);
        addTagButton = cardView.findViewById(R.id.add_tag);
        // The click callback passes this tag as its data, so the listener receives
        // ProfileCard.CardTag.TAG.
        addTagButton.setTag(ProfileCard.CardTag.TAG);
        addTagButton.setOnClickListener(this);
    }

    /**
     * 设置其上标签列表
     * 
     * @param tags 标签列表
     */
    public void setTags(List tags) {
        tagContainer.setTags(tags, null, false, false);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Without a callback, a tap does nothing, not even the scroll. The scroll view is looked
        // up from the root view, and a null result skips the scroll.
        if (callback != null) {
            callback.onCardResult(this, 0, view.getTag());
            CustomScrollView scrollView = (CustomScrollView)view.getRootView().findViewById(R.id.create_note_scrollview);
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    }
}

/*
 * Holds the template views of a note card and fills them in. bindViews must be called first: it
 * looks up the emotion image, event label and index badge views in the given layout and stores the
 * holder as that view's tag. Each setter then fills one of these views and makes it visible.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.LayoutMetrics;

class NoteTemplateViewHolder {
    private ImageView emotionView;
    private TextView eventView;
    private View indexView;
    private TextView indexLabelView;
    private ImageView indexBgView;

    final NoteShowFragmnet fragment;

    NoteTemplateViewHolder(NoteShowFragmnet noteShowFragmnet) {
        fragment = noteShowFragmnet;
    }

    public void bindViews(View view) {
        emotionView = (ImageView)view.findViewById(R.id.template_emotion);
        eventView = (TextView)view.findViewById(R.id.template_event);
        indexView = view.findViewById(R.id.template_index);
        indexLabelView = (TextView)view.findViewById(R.id.template_index_label);
        indexBgView = (ImageView)view.findViewById(R.id.template_index_bg);
        // Storing the holder as the tag lets it be recovered from the view with getTag.
        view.setTag(this);
    }

    public void setEmotionBitmap(Bitmap bitmap) {
        emotionView.setImageBitmap(bitmap);
        emotionView.setVisibility(View.VISIBLE);
    }

    public void setEventText(CharSequence text, String templateName) {
        // Every template except slim gets the label background plus horizontal padding equal to
        // LayoutMetrics' grid padding, keeping the existing top and bottom padding; slim shows the
        // text with no background.
        if (!"slim".equals(templateName)) {
            eventView.setBackgroundResource(R.drawable.cell_label_bg);
            int paddingH = LayoutMetrics.getInstance().getGridPadding();
            eventView.setPadding(paddingH, eventView.getPaddingTop(), paddingH, eventView.getPaddingBottom());
        } else {
            eventView.setBackgroundDrawable(null);
        }

        eventView.setText(text);
        eventView.setVisibility(View.VISIBLE);
    }

    /**
     * resId is the drawable shown behind the index text in the badge.
     */
    public void setIndex(CharSequence index, int resId) {
        indexLabelView.setText(index);
        indexBgView.setImageResource(resId);
        indexView.setVisibility(View.VISIBLE);
    }
}

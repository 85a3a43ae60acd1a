/*
 * A card at the top of the note-creation page that shows the chosen note type and date; tapping
 * either reports a choice through the card callback. initView schedules DelayedStartRunnable to
 * scroll the page past this card 1.5 s later, and any click before then removes that runnable.
 * animateCardIn drives the scroll with a ValueAnimator fed to ScrollUpdateListener, while
 * AnimatorStateListener keeps scrollAnimator set during the run.
 */
package com.baidu.lifenote.template.ui;

import com.nineoldandroids.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.scene.TemplateProvider;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.helper.ClassifyManager;
import com.baidu.lifenote.ui.widget.CustomScrollView;

public class NoteTypeCard extends TemplateCard implements View.OnClickListener{

    private TextView nameView;

    private ImageView iconView;

    private TextView dateView;

    /**
     * Non-null only while the delayed scroll is still waiting. A click or the runnable itself sets
     * it to null, so the scroll starts at most once.
     */
    Runnable pendingRunnable;

    /**
     * The scroll animator currently running, or null.
     */
    ValueAnimator scrollAnimator;

    public NoteTypeCard(Context context, TemplateProvider provider) {
        super(context, provider);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(TemplateProvider provider){
        cardView = LayoutInflater.from(this.context).inflate(R.layout.card_note_type, null);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setTag(R.id.tag_note_type_card, this);

        pendingRunnable = new DelayedStartRunnable(this);
        cardView.postDelayed(pendingRunnable, 1500);

        nameView = (TextView) cardView.findViewById(R.id.note_type_tv);
        iconView = (ImageView) cardView.findViewById(R.id.icon);

        View typeClick = cardView.findViewById(R.id.note_type);
        // A click reports the tag of the tapped area, NOTE_TYPE or DATE, as its result data.
        typeClick.setTag(ProfileCard.CardTag.NOTE_TYPE);
        typeClick.setOnClickListener(this);

        dateView = (TextView)cardView.findViewById(R.id.note_date_tv);

        View dateClick = cardView.findViewById(R.id.note_date);
        dateClick.setTag(ProfileCard.CardTag.DATE);
        dateClick.setOnClickListener(this);
    }

    public void bindNoteType(NoteType nt) {
        String name = null;
        // A null type shows the no-type label and hides the icon.
        if (nt == null) {
            name = cardView.getResources().getString(R.string.note_no_type);
            iconView.setImageBitmap(null);
            iconView.setVisibility(View.GONE);
        } else {
            name = nt.getName();
            String icon = nt.getIcon();
            Bitmap rounded = ClassifyManager.getInstance(this.context).createCircleIcon(icon, false, true);
            iconView.setImageBitmap(rounded);
            iconView.setVisibility(View.VISIBLE);
        }
        nameView.setText(name);
    }

    public void bindDate(long currentTime) {
        Time time = new Time();
        time.set(currentTime);
        // Formats the time in the device's local time zone as year.month.day, with month and day
        // zero-padded to two digits.
        String formattedDate = time.format("%Y.%m.%d");
        dateView.setText(formattedDate);
    }

    @Override
    public void onClick(View v) {
        // Any tap cancels the pending scroll-in before the result is reported.
        if(pendingRunnable != null) {
            cardView.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        if (callback != null) {
            // The result code is always 0; the receiver tells the choices apart by the tag.
            callback.onCardResult(this, 0, v.getTag());
        }
    }

    final void animateCardIn() {
        // The scroll view is looked up from the root view. If the card's hierarchy does not
        // contain it, nothing happens.
        CustomScrollView scrollView = (CustomScrollView)cardView
                .getRootView().findViewById(R.id.create_note_scrollview);
        if(scrollView == null){
            return;
        }
        int startY = scrollView.getScrollY();
        // The scroll target equals the card's height dimension, so the page scrolls down by
        // exactly the card's height from the top.
        int endY = cardView.getResources().getDimensionPixelSize(R.dimen.create_note_type_card_height);

        // Scrolls only when the page is still at the top and no scroll is running. scrollAnimator
        // is set in AnimatorStateListener.onAnimationStart and cleared in onAnimationEnd.
        if(startY <= 0 && scrollAnimator == null){
            ValueAnimator animator = ValueAnimator.ofInt(
                    new int[] {
                            startY, endY });
            animator.setDuration(200L);
            animator.addUpdateListener(new ScrollUpdateListener(this,scrollView));
            animator.addListener(new AnimatorStateListener(this,animator));
            animator.start();
        }
    }
}

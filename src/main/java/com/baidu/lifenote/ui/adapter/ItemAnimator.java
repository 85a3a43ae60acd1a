/*
 * Runs the note list adapter's row animations: collapsing and expanding a row's expandable
 * section, sliding in an added row, and fading in images. Height changes use ValueAnimators whose
 * update listeners rewrite layout params on every frame. When the row's voice button is visible,
 * its top margin is animated with the height so it follows the section edge. animateAddition keeps
 * the added row weakly, and takeAddedGuid later claims it once by matching its guid tag.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;

import java.lang.ref.WeakReference;

class ItemAnimator {

    final NoteListAdapter adapter;

    ItemAnimator(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Climbs parents until reaching the direct child of listView, which is the row. startView must
     * lie inside listView, or the climb runs off the top of the view tree and fails.
     */
    private View findListItem(View startView, AbsListView listView) {
        View itemLayout = startView;
        View parent = (View) itemLayout.getParent();
        while (parent != listView) {
            itemLayout = parent;
            parent = (View) parent.getParent();
        }

        return itemLayout;
    }

    private ValueAnimator createHeightAnimator(View view,int heightFrom, int heightTo, int
            duration) {
        ValueAnimator animator = ValueAnimator.ofInt(heightFrom, heightTo);
        animator.setDuration(duration);
        animator.addUpdateListener(new HeightUpdateListener(this, view));
        return animator;
    }

    /**
     * Animates only the height; ExpandUpdateListener derives the voice button's margin from each
     * height value.
     */
    private ValueAnimator createVoiceAnimator(View view, View voiceBtn,
                                          int heightFrom, int topMarginFrom,
                                          int heightTo, int topMarginTo,
                                          int duration) {
        ValueAnimator animator = ValueAnimator.ofInt(heightFrom, heightTo);
        animator.setDuration(duration);
        animator.addUpdateListener(new ExpandUpdateListener(this, view, voiceBtn,
                topMarginFrom, topMarginTo, heightFrom, heightTo));
        return animator;
    }

    /**
     * staticMargin captures the view's current top margin when it is positive.
     * TopMarginUpdateListener adds it to each value, so the margin runs from
     * staticMargin+startMargin to staticMargin+endMargin. A view without a positive margin is not
     * moved.
     */
    private ValueAnimator createMarginAnimator(View view, int startMargin,
                                          int endMargin, int duration) {
        ValueAnimator animator = ValueAnimator.ofInt(startMargin, endMargin);
        animator.setDuration(duration);
        int staticMargin = 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) lp;
        if (rlParam.topMargin > 0) {
            staticMargin = rlParam.topMargin;
        }
        animator.addUpdateListener(new TopMarginUpdateListener(this, view, staticMargin));
        return animator;
    }

    public void collapse(int duration, View view, AbsListView listView) {

        int finalMargin = 0;
        int animateHeight = view.getHeight();
        // A section with no laid-out height is hidden at once, with no animation.
        if (animateHeight <= 0) {
            view.setVisibility(View.GONE);
        } else {
            int dValue = view.getResources().getDimensionPixelSize(R.dimen
                    .note_list_card_voice_btn_offset);
            // Half the create-info height minus the voice button offset. For example, 40 and 6
            // give 20 - 6 = 14.
            final int voiceTextOffset = (view.getResources()
                    .getDimensionPixelSize(R.dimen.note_list_card_create_info_height)
                    >> 1) - dValue;

            View listItem = findListItem(view, listView);
            View voiceBtn = listItem.findViewById(R.id.note_list_card_voice_btn);
            ValueAnimator animator = null;
            if (voiceBtn != null
                    && voiceBtn.getVisibility() == View.VISIBLE) {
                // Padding is saved and restored because setBackgroundResource can replace it with
                // the drawable's own padding.
                int paddingLeft = voiceBtn.getPaddingLeft();
                int paddingRight = voiceBtn.getPaddingRight();
                int paddingTop = voiceBtn.getPaddingTop();
                int paddingBottom = voiceBtn.getPaddingBottom();
                voiceBtn.setBackgroundResource(R.drawable.voice_button_bg);
                voiceBtn.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)
                        voiceBtn.getLayoutParams();

                // The margin grows by the height plus the offset. For example, m=-100, height 86
                // and offset 14 end at 0. The section shrinks to 0 and is then hidden.
                animator = createVoiceAnimator(view, voiceBtn,
                        animateHeight, marginParams.topMargin,
                        finalMargin, marginParams.topMargin + animateHeight + voiceTextOffset,
                        duration);

            } else {
                animator = createHeightAnimator(view, animateHeight, finalMargin, duration);
            }
            animator.addListener(new HideOnEndListener(this, view));
            animator.start();
        }

    }

    /**
     * Measures the hidden section's natural height and grows it from 0 to that height, moving the
     * voice button up by the same amount plus the offset.
     */
    public void expand(int duration, View view, AbsListView listView) {

        ImageView editView = (ImageView) view.findViewById(R.id.note_list_expand_edit);
        ImageView delView = (ImageView) view.findViewById(R.id.note_list_expand_delete);
        ImageView shareView = (ImageView) view.findViewById(R.id.note_list_expand_share);

        // The icons start invisible so ExpandAnimListener can reveal them once the height
        // animation ends.
        if (editView != null) {
            editView.setVisibility(View.INVISIBLE);
        }

        if (delView != null) {
            delView.setVisibility(View.INVISIBLE);
        }

        if (shareView != null) {
            shareView.setVisibility(View.INVISIBLE);
        }

        view.setVisibility(View.VISIBLE);

        View viewGroup = (View) view.getParent();
        // AT_MOST the parent's inner width with an UNSPECIFIED height yields the height the
        // content wants at that width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                viewGroup.getMeasuredWidth() - viewGroup.getPaddingLeft()
                        - viewGroup.getPaddingRight(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        final int contractHeight = view.getMeasuredHeight();

        final int dValue = view.getResources().getDimensionPixelSize(R.dimen
                .note_list_card_voice_btn_offset);
        final int voiceTextOffset = (view.getResources()
                .getDimensionPixelSize(R.dimen.note_list_card_create_info_height)
                >> 1) - dValue;

        int startHeight = 0;
        int endHeight = contractHeight;

        View listItem = findListItem(view, listView);
        View voiceBtn = listItem.findViewById(R.id.note_list_card_voice_btn);
        ValueAnimator animator = null;
        if (voiceBtn != null
                && voiceBtn.getVisibility() == View.VISIBLE) {
            int paddingLeft = voiceBtn.getPaddingLeft();
            int paddingRight = voiceBtn.getPaddingRight();
            int paddingTop = voiceBtn.getPaddingTop();
            int paddingBottom = voiceBtn.getPaddingBottom();
            voiceBtn.setBackgroundResource(R.drawable.voice_button_bg_noborder);
            voiceBtn.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)
                    voiceBtn.getLayoutParams();

            // The reverse of collapse: the margin goes from m to m - height - offset.
            animator = createVoiceAnimator(view, voiceBtn,
                    startHeight, marginParams.topMargin,
                    endHeight, marginParams.topMargin - endHeight - voiceTextOffset,
                    duration);

        } else {
            animator = createHeightAnimator(view, startHeight, endHeight, duration);
        }

        // The measured height is passed so the listener can scroll the list to keep the full
        // expanded row in view.
        animator.addListener(new ExpandAnimListener(this, listView, listItem,
                contractHeight, duration,
                editView, delView, shareView));
        animator.start();
    }

    /**
     * Held weakly so a detached row can still be collected. animateAddition sets it and
     * takeAddedGuid clears it.
     */
    WeakReference animatedView = null;

    /**
     * Measures the row, remembers it, and, when it has a positive top margin, slides it in from
     * above. A row without a positive margin is remembered but not animated.
     */
    public void animateAddition(View view, int duration) {
        View viewGroup = (View) view.getParent();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                viewGroup.getMeasuredWidth() - viewGroup.getPaddingLeft() - viewGroup
                        .getPaddingRight(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        int height = view.getMeasuredHeight();
        animatedView = new WeakReference(view);
        int staticMargin = 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) lp;
        if (rlParam.topMargin > 0) {
            staticMargin = rlParam.topMargin;
        }

        if (staticMargin != 0) {
            // Example: a static margin of 20 and a height of 120 run the margin from -100 to 20,
            // so the row enters from above its place.
            ValueAnimator animator = createMarginAnimator(view, 0 - height, 0, duration);
            animator.addListener(new AnimEndListener(this, view, staticMargin));
            animator.start();

        }
    }

    /**
     * Returns the argument only if the remembered row still exists and its R.id.list_anim_task tag
     * is non-blank and equal to it. It then stops the row's animation and clears the tag and the
     * reference, so each row is claimed at most once. Otherwise it returns null and changes
     * nothing.
     */
    public String takeAddedGuid(String string) {
        String ref = null;
        if (null != animatedView) {
            View view = (View) animatedView.get();
            if (null != view) {
                String newRef = (String) view.getTag(R.id.list_anim_task);
                if (!StringUtils.isBlank(newRef)) {
                    if (newRef.equals(string)) {
                        view.clearAnimation();
                        view.setTag(R.id.list_anim_task, null);
                        ref = newRef;
                        animatedView = null;
                    }
                }
            }
        }
        return ref;
    }

    /**
     * Shows the bitmap and fades the view in from transparent over 500 ms.
     */
    public void fadeInImage(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        imageView.startAnimation(anim);
    }

    public void fadeIn(View imageView) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        imageView.startAnimation(anim);
    }
}

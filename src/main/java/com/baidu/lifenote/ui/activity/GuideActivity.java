/*
 * Shows a three-page image guide in a ViewPager with a row of dot indicators, or goes straight to
 * PatternLockActivity. onCreate clears "is_guide_done" when bit 2 of the version check result is
 * set. It shows the guide when the intent sets "action_in_app" or the flag is false, and marks the
 * guide done at once. Page selection and dot taps both go through setCurrentPage, which keeps
 * exactly one dot disabled to mark the current page. The skip button appears only on the last
 * page, and only for launches from outside the app; a long leftward drag on that page also leaves
 * the guide.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.adapter.ViewPagerAdapter;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseNoteActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnTouchListener {
    public static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * One page and one dot are made per entry, and the bounds in setCurrentPage and the last-page
     * checks all derive from this array's length.
     */
    private static final int[] guideImages = {R.drawable.bgnew1, R.drawable.bgnew2, R.drawable.bgnew3};
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private List pages;
    private ImageView[] dots;
    private ImageButton skipButton;
    private int currentPage;
    /**
     * True when the guide is opened from inside the app; the skip button then stays hidden and a
     * final swipe only finishes, without starting the lock screen.
     */
    boolean fromApp = false;
    /**
     * X coordinate of the last ACTION_DOWN on the pager, which onTouch uses to measure drag
     * distance.
     */
    private int touchStartX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen and no-title settings come before setContentView, because
        // requestWindowFeature must be called before content is set.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_guide);
        fromApp = false;
        if (getIntent() != null) {
            fromApp = getIntent().getBooleanExtra("action_in_app", false);
        }

        // bit 2 of the version check result: reset the guide flag
        if ((PreferenceStore.getInstance(this).checkAppVersion(false) & 2) != 0) {
            PreferenceStore.getInstance(this).putBoolean("is_guide_done", false);
        }

        // This is read after the possible reset above, so the reset takes effect in this same
        // launch.
        boolean isGuideDone = PreferenceStore.getInstance(this)
                .getBoolean("is_guide_done", false);

        if (fromApp || !isGuideDone) {
            pages = new ArrayList();

            for (int i = 0; i < guideImages.length; i++) {
                ImageView view = new ImageView(this);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                view.setImageResource(guideImages[i]);
                view.setLayoutParams(lp1);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pages.add(view);
            }

            // 初始化
            skipButton = (ImageButton) findViewById(R.id.skipButton);
            skipButton.setOnClickListener(new GuideStartClickListener(this));
            skipButton.setVisibility(View.GONE);
            viewPager = (ViewPager) findViewById(R.id.guideViewPager);
            pagerAdapter = new ViewPagerAdapter(pages);
            viewPager.setOnTouchListener(this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            initDots();
            // The guide is marked done as soon as it is shown, so leaving it early still counts as
            // completed.
            PreferenceStore.getInstance(this).putBoolean("is_guide_done", true);
        } else {
            // Otherwise the guide is skipped, and launchPatternLock also closes this activity.
            launchPatternLock();
        }
    }

    private void initDots() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.pointLinearlayout);
        dots = new ImageView[guideImages.length];

        for (int i = 0; i < guideImages.length; i++) {

            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;

            // 5dp is converted to pixels and halved for each side; for example, if dipToPx returns
            // 10, each dot gets 5 px per side and neighbouring dots sit 10 px apart.
            int margin = AppInfoUtil.dipToPx(this, 5.0F) / 2;

            dots[i].setLayoutParams(lp);
            dots[i].setPadding(margin, 0, margin, 0);
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(this);
            // The tag stores the page index that onClick reads back.
            dots[i].setTag(i);
            dots[i].setImageResource(R.drawable.dot);

            linearLayout.addView(dots[i]);
        }

        currentPage = 0;
        // A disabled dot marks the current page, and page 0 starts selected.
        dots[currentPage].setEnabled(false);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onClick(View v) {
        // Tapping a dot only updates the dots through setCurrentPage; the pager itself does not
        // change page.
        int position = (Integer) v.getTag();
        setCurrentPage(position);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentPage(position);
        // Only the last page (index 2 with three images) can show the skip button.
        if (position == guideImages.length - 1) {
            if (!fromApp) {
                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.GONE);
            }
        } else {
            skipButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentPage(int position) {
        // Indexes outside 0..length-1 and the current page are ignored. This keeps dots[] in
        // bounds and makes a repeated selection a no-op.
        if (position < 0 || position > guideImages.length - 1 || currentPage == position) {
            return;
        }

        // The new dot is disabled before the old one is re-enabled; the earlier return when
        // position equals currentPage stops these two steps cancelling each other out.
        dots[position].setEnabled(false);
        dots[currentPage].setEnabled(true);
        currentPage = position;
    }

    /**
     * Starts PatternLockActivity with the PATTERN_CHECK action and fixed flag and launch_from
     * extras, then finishes so the guide is not on the back stack.
     */
    final void launchPatternLock() {
        Intent intent = new Intent(this, PatternLockActivity.class);
        intent.setAction("com.baidu.lifenote.action.PATTERN_CHECK");
        intent.putExtra("flag", 4);
        intent.putExtra("launch_from", (byte) 2);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // Reports true for every sync event without acting on it.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_MOVE:
                // A drag of more than 100 px to the left of the touch-down point on the last page
                // ends the guide; for example, down at x=400 and a move to x=250 gives 150 > 100.
                // The lock screen starts only for launches from outside the app, and the guide
                // then finishes with a slide-left transition.
                if (touchStartX - motionEvent.getX() > 100 && currentPage == pages.size() - 1) {
                    if (!fromApp) {
                        launchPatternLock();
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) motionEvent.getX();
                break;
        }
        // Returning false lets the ViewPager still process the touch and page normally.
        return false;
    }
}

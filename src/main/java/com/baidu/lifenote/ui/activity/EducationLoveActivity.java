/*
 * Plays the intro animations and then opens NoteEditActivity in create mode with the same create
 * type. The jump happens either immediately on a touch, or from a delayed runnable scheduled
 * through scheduleJump; either way this screen finishes with a zoom transition.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.R;

/**
 * Animated intro screen that opens NoteEditActivity with the create type it was launched with.
 */
public class EducationLoveActivity extends BaseNoteActivity {
    public static final String TAG = EducationLoveActivity.class.getSimpleName();

    private ImageView titleImage;
    private ImageView taglineImage;
    private ImageView btnImage;
    private ImageView bgImage;

    CreateNoteParam.Type createType;
    /**
     * Set once the jump has started.
     */
    boolean jumped;

    private Handler handler;
    private Runnable jumpRunnable;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_education_love);
        bgImage = (ImageView) findViewById(R.id.loveBg2Imageview);
        btnImage = (ImageView) findViewById(R.id.loveBtnImageview);
        taglineImage = (ImageView) findViewById(R.id.loveTaglineImageview);
        titleImage = (ImageView) findViewById(R.id.loveTitleImageview);

        // createType is read from the intent extras on every launch, including recreation.
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            // A missing create_type extra falls back to TEXT.
            createType = CreateNoteParam.Type.values()
                    [extras.getInt("create_type", CreateNoteParam.Type.TEXT.ordinal())];
        }

        handler = new Handler();
        jumpRunnable = new JumpRunnable(this);
        jumped = false;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.education_slide_fade_in_right);
        taglineImage.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.education_slide_fade_in_left);
        titleImage.startAnimation(animation);

        Animation btnAnimation = AnimationUtils.loadAnimation(this, R.anim.education_fade_in);
        btnImage.startAnimation(btnAnimation);

        animation = AnimationUtils.loadAnimation(this, R.anim.education_fade_in_out);
        bgImage.startAnimation(animation);

        // Only the button animation gets an end listener, so its end is the only animation event
        // handled.
        btnAnimation.setAnimationListener(new AnimationEndListener(this));
    }

    /**
     * A delay of 0 starts the editor now, removes any queued jump, marks the jump done and
     * finishes. Any other delay queues jumpRunnable on the handler after that many milliseconds.
     */
    final void scheduleJump(long delay) {
        if (delay == 0) {
            final Intent intent = new Intent(this, NoteEditActivity.class);
            intent.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE");
            intent.putExtra("create_type", createType.ordinal());
            startActivity(intent);

            if (handler != null && jumpRunnable != null) {
                handler.removeCallbacks(jumpRunnable);
            }
            jumped = true;
            finish();
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        } else if (handler != null && jumpRunnable != null) {
            handler.postDelayed(jumpRunnable, delay);
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touching down anywhere skips the remaining animation and jumps at once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scheduleJump(0);
        }

        return super.onTouchEvent(event);
    }
}

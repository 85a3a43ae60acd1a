/*
 * Runs an intro screen that slides two images toward their layout positions from opposite sides
 * and flips the title, then opens NoteEditActivity's create action with the same create type.
 * Views are measured by hand in onCreate because layout has not run yet, and the slide distances
 * come from those sizes and the display height. openCreateNote(0) launches the editor at once and
 * finishes. Any other delay posts openNoteRunnable on the handler, and a touch-down always takes
 * the immediate path.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.animation.FlipAnimation;

/**
 * Intro screen: two images slide into place and the title rotates. A tap, or openNoteRunnable,
 * then opens NoteEditActivity with the same create type.
 */
public class EducationSlimActivity extends BaseNoteActivity {
	public static final String TAG = EducationSlimActivity.class.getSimpleName();
	CreateNoteParam.Type createType;

	private ImageView women1Image, women2Image, slimTitleImage;

	private Handler handler;
	private Runnable openNoteRunnable;
	boolean opened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_education_slim);
		women1Image = (ImageView) findViewById(R.id.women1Imageview);
		women2Image = (ImageView) findViewById(R.id.women2Imageview);
		slimTitleImage = (ImageView) findViewById(R.id.slimTitleImageview);

		// create_type is read on every launch, including recreation, and defaults to TEXT's
		// ordinal. The int indexes Type.values(), so it must be a valid ordinal.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			createType = CreateNoteParam.Type.values()[extras.getInt("create_type",
					CreateNoteParam.Type.TEXT.ordinal())];
		}

		handler = new Handler();
		openNoteRunnable = new SlimEducationRunnable(this);
		opened = false;

		// UNSPECIFIED specs let each image report its natural size. Without this explicit measure,
		// getMeasured* would still be 0 this early in onCreate.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		women1Image.measure(w, h);
		women2Image.measure(w, h);
		slimTitleImage.measure(w, h);

		// The full display height; the offsets below use half of it.
		int topDistance = AppInfoUtil.getDisplayHeight(this);
		int w1Height = women1Image.getMeasuredHeight();
		int w2Height = women2Image.getMeasuredHeight();
		// The pivot is the title's centre, half its measured width and height.
		FlipAnimation an = new FlipAnimation(slimTitleImage.getMeasuredWidth() / 2.0f,
				slimTitleImage.getMeasuredHeight() / 2.0f, 3, false);
		// All three animations last 700 ms, so they start and end together.
		an.setDuration(700);
		slimTitleImage.startAnimation(an);

		// women1 starts above its place by half the screen minus women2's height and slides down
		// to rest. With a 1280 px display and women2 at 400 px, it starts 240 px higher.
		TranslateAnimation w1An = new TranslateAnimation(0, 0, -(topDistance / 2 - w2Height),
				0);
		w1An.setDuration(700);
		women1Image.startAnimation(w1An);
		
		// women2 starts below its place by half the screen minus women1's height. With a 1280 px
		// display and women1 at 300 px, it starts 340 px lower and slides up.
		TranslateAnimation w2An = new TranslateAnimation(0, 0, topDistance / 2 - w1Height,
				0);
		w2An.setDuration(700);
		women2Image.startAnimation(w2An);
		// The listener goes on the title flip only, not on the two slides.
		an.setAnimationListener(new SlimAnimationListener(this));
	}

	/**
	 * A timeout of 0 starts the editor, cancels any posted open, marks opened and finishes with a
	 * zoom. Any other value posts openNoteRunnable after that many milliseconds.
	 */
	final void openCreateNote(long timeout) {
		if (timeout == 0) {
			Intent intent = new Intent(EducationSlimActivity.this, NoteEditActivity.class);
			intent.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE");
			intent.putExtra("create_type", createType.ordinal());
			startActivity(intent);

			// Removes a pending delayed open so the runnable cannot start a second editor.
			if (handler != null && openNoteRunnable != null) {
				handler.removeCallbacks(openNoteRunnable);
			}
			opened = true;
			finish();
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		} else {
			if (handler != null && openNoteRunnable != null) {
				handler.postDelayed(openNoteRunnable, timeout);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch-down opens the editor immediately, without waiting for the animations.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			openCreateNote(0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean handleSyncEvent(Context context, Intent intent) {
		return false;
	}
}

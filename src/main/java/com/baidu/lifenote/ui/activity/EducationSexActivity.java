/*
 * Runs an intro screen that animates four images and then hands the create type over to
 * NoteEditActivity's create action. openCreateNote is the single exit. A delay of 0 launches the
 * editor at once and finishes this screen; any other delay posts openNoteRunnable on the handler
 * built in onCreate. A touch-down always takes the immediate path, and the opened flag records
 * that the launch happened.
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
 * Intro screen that plays its entry animations and then opens NoteEditActivity with the same
 * create type. It opens on a tap, or when openNoteRunnable fires.
 */
public class EducationSexActivity extends BaseNoteActivity {
	public static final String TAG = EducationSexActivity.class.getSimpleName();
	/**
	 * Filled in onCreate from the create_type extra and passed on to the editor as its ordinal.
	 */
	CreateNoteParam.Type createType;

	private ImageView sexBg2Image, sexBtnImage, sexTaglineImage, sexTitleImage;

	private Handler handler;
	private Runnable openNoteRunnable;
	/**
	 * Reset to false in onCreate and set to true only after openCreateNote(0) has started the
	 * editor.
	 */
	boolean opened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_education_sex);
		sexBg2Image = (ImageView) findViewById(R.id.sexBg2Imageview);
		sexBtnImage = (ImageView) findViewById(R.id.sexBtnImageview);
		sexTaglineImage = (ImageView) findViewById(R.id.sexTaglineImageview);
		sexTitleImage = (ImageView) findViewById(R.id.sexTitleImageview);

		// create_type is read on every launch, including recreation. If the extra is absent, it
		// defaults to TEXT's ordinal.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			// The stored int indexes Type.values(), so any value outside 0 to values().length - 1
			// throws here.
			createType = CreateNoteParam.Type.values()[extras.getInt("create_type",
					CreateNoteParam.Type.TEXT.ordinal())];
		}

		// Built on the main thread in onCreate, so the posted openNoteRunnable runs on the UI
		// thread.
		handler = new Handler();
		openNoteRunnable = new SexEducationRunnable(this);
		opened = false;

		Animation taglineAn = AnimationUtils.loadAnimation(EducationSexActivity.this,
				R.anim.education_slide_fade_in_right);
		sexTaglineImage.startAnimation(taglineAn);

		Animation titleAn = AnimationUtils.loadAnimation(EducationSexActivity.this,
				R.anim.education_slide_fade_in_left);
		sexTitleImage.startAnimation(titleAn);

		Animation btnAn = AnimationUtils.loadAnimation(this, R.anim.education_fade_in);
		sexBtnImage.startAnimation(btnAn);

		Animation bg2An = AnimationUtils.loadAnimation(this, R.anim.education_fade_in_out);
		sexBg2Image.startAnimation(bg2An);

		// Only the button's fade-in gets a listener; the other three animations end without
		// callbacks.
		btnAn.setAnimationListener(new SexAnimationListener(this));
	}

	/**
	 * Any timeout other than 0, negative included, goes to postDelayed as milliseconds. For
	 * example, openCreateNote(1500) schedules the open, and a tap before then calls
	 * openCreateNote(0), which removes that post.
	 */
	final void openCreateNote(long timeout) {
		if (timeout == 0) {
			Intent intent = new Intent(EducationSexActivity.this, NoteEditActivity.class);
			intent.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE");
			intent.putExtra("create_type", createType.ordinal());
			startActivity(intent);

			// Drops a scheduled open so the runnable cannot start a second NoteEditActivity
			// after this one.
			if (handler != null && openNoteRunnable != null) {
				handler.removeCallbacks(openNoteRunnable);
			}
			opened = true;
			finish();
			// Called right after finish() so the zoom pair replaces the default exit transition.
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		} else {
			if (handler != null && openNoteRunnable != null) {
				handler.postDelayed(openNoteRunnable, timeout);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN opens the editor, so a single tap triggers it once and not again on
		// move or up.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			openCreateNote(0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean handleSyncEvent(Context context, Intent intent) {
		// Reports every sync event as not handled by this screen.
		return false;
	}
}

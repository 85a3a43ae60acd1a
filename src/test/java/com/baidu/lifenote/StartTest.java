/*
 * Checks the launch chain end to end: a first run lands on Home with its empty view shown, a note
 * stored between runs is listed on the second run, and a debug broadcast switches the logging flag
 * on and off.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.lifenote.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher chain reaches Home, which lists the provider's notes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class StartTest {

	@Test
	public void firstLaunchShowsEmptyHomeAndSecondLaunchListsSavedNote() throws Exception {
		Activity home = StartApp.run(8);
		assertTrue(home instanceof HomeActivity);
		// A fresh application holds no notes, so Home shows its empty view.
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());

		// Stored directly, with no screen involved, between the two launch chains.
		NoteStorageTest.saveNewNote(RuntimeEnvironment.getApplication(), "shopping list", "life");

		home = StartApp.run(8);
		assertTrue(home instanceof HomeActivity);
		// Any state other than VISIBLE passes, GONE as well as INVISIBLE.
		assertTrue(home.findViewById(R.id.empty_view).getVisibility() != View.VISIBLE);
		assertTrue(StartApp.shows(home.findViewById(R.id.note_list), "shopping list"));
	}

	@Test
	public void debugBroadcastSwitchesLogging() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to receivers in the app's own package.
		app.sendBroadcast(new Intent("com.baidu.lifenote.action.DEBUG").putExtra("level", "verbose")
				.setPackage(app.getPackageName()));
		// Runs the main looper so onReceive has run before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(com.baidu.lifenote.common.Config.enabled);

		app.sendBroadcast(new Intent("com.baidu.lifenote.action.DEBUG").putExtra("level", "error")
				.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(com.baidu.lifenote.common.Config.enabled);
	}
}

package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.baidu.lifenote.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 10: the launcher chain reaches Home, which lists the provider's notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.ParcelingContext.class)
public class StartTest {

	@Test
	public void firstLaunchShowsEmptyHomeAndSecondLaunchListsSavedNote() throws Exception {
		Activity home = StartApp.run(8);
		assertTrue(home instanceof HomeActivity);
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());

		NoteStorageTest.saveNewNote(RuntimeEnvironment.getApplication(), "shopping list", "life");

		home = StartApp.run(8);
		assertTrue(home instanceof HomeActivity);
		assertTrue(home.findViewById(R.id.empty_view).getVisibility() != View.VISIBLE);
		assertTrue(StartApp.shows(home.findViewById(R.id.note_list), "shopping list"));
	}
}

/*
 * Checks screens that tests open directly by intent rather than by navigating to them. The first
 * test starts each of the three template intro screens with a create_type extra, once fresh and
 * once recreated. After five seconds of main-looper time, each intro must have started the note
 * editor with the note-create action and the same template ordinal. The second test opens the
 * image viewer on a freshly saved note and checks that it stays open. It then sends plain text to
 * the share picker and checks that the text is passed on inside a chooser intent.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.lifenote.ui.activity.EducationLoveActivity;
import com.baidu.lifenote.ui.activity.EducationSexActivity;
import com.baidu.lifenote.ui.activity.EducationSlimActivity;
import com.baidu.lifenote.ui.activity.ImageShowActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.ShareActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screens that no route reaches open, and the template intros lead to the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class ScreensTest {

	/**
	 * Taken once per test instance from Robolectric's runtime and used as the context for every
	 * Intent built in this class.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void templateIntrosOpenTheEditorForTheirTemplate() {
		StartApp.host();
		// Each row pairs an intro activity class with the template it must pass on. Keeping the
		// pairs in one Object table is why the loop below has to cast both elements.
		Object[][] intros = { { EducationLoveActivity.class, CreateNoteParam.Type.LOVE },
				{ EducationSexActivity.class, CreateNoteParam.Type.DUREX },
				{ EducationSlimActivity.class, CreateNoteParam.Type.SLIM } };
		for (Object[] intro : intros) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) intro[0];
			CreateNoteParam.Type template = (CreateNoteParam.Type) intro[1];
			// also when the intro is recreated, as after a rotation
			for (boolean recreated : new boolean[] { false, true }) {
				// setup() drives the activity through create, start and resume. The template
				// travels as its enum ordinal, so LOVE, DUREX and SLIM each make the round trip as
				// a plain int.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
						new Intent(app, type).putExtra("create_type", template.ordinal())).setup();
				// recreate() tears the activity down and builds a new one. get() then returns that
				// new instance, and its started intents are the ones checked.
				Activity activity = (recreated ? controller.recreate() : controller).get();
				// Advances five seconds of fake time so that work the intro has posted with a
				// delay runs before the next started activity is read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
				Intent next = shadowOf(activity).getNextStartedActivity();
				assertEquals(NoteEditActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("com.baidu.lifenote.intent.action.NOTE_CREATE", next.getAction());
				// The -1 default makes a missing extra fail instead of matching LOVE's ordinal 0
				// by accident.
				assertEquals(template.ordinal(), next.getIntExtra("create_type", -1));
			}
		}
	}

	@Test
	public void imageViewerOpensAndSharePickerHandsOnTheText() throws Exception {
		StartApp.host();
		// The saved note's guid is the only key the viewer receives.
		String guid = NoteStorageTest.saveNewNote(app, "a day at the lake", "life");
		Activity viewer = Robolectric.buildActivity(ImageShowActivity.class,
				new Intent(app, ImageShowActivity.class).putExtra("note_guid", guid)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// isFinishing stays false only if the viewer accepted the guid rather than closing itself.
		assertFalse(viewer.isFinishing());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "shared words");
		Activity picker = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		// no app here takes the text, so the picker hands it to the system chooser
		Intent chooser = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the original send intent as EXTRA_INTENT, and the text must come
		// through that wrapping unchanged.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("shared words", shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}

/*
 * Exercises the note lifecycle from Home through the real screens with Robolectric activity
 * controllers. It covers writing, viewing in the pager, editing from a card or a page, deleting
 * after a confirm dialog, and creating notes through back, share and keyboard intents. Screens are
 * moved between by hand: followScreen takes the intent the current activity started, pauses and
 * stops that activity, and builds the next one; back restarts an earlier screen once the one in
 * front has finished. Every controller goes through open into OPENED, so tearDown closes them all.
 * After a save, runServices performs the NoteService intents and waitFor keeps idling until the
 * list shows the expected row. Results are read both from the Notes provider and from the visible
 * rows.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;
import com.baidu.lifenote.ui.fragment.NoteShowFragmnet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Write, view, edit and delete a note, driven from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class NoteEditTest {

	/**
	 * The test's application, used as the context for NoteHelper and for every provider query.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Kept so Home can be paused, stopped and restarted around the screens opened over it.
	 */
	private ActivityController<HomeActivity> homeScreen;

	private HomeActivity home;

	@Before
	public void setUp() {
		homeScreen = startHome(app);
		home = homeScreen.get();
	}

	/**
	 * Static, because the static helpers that open screens share it. closeScreens empties it after
	 * each test.
	 */
	private static final List<ActivityController<?>> OPENED = new ArrayList<>();

	/**
	 * Records the controller before running it through create, start and resume, so tearDown can
	 * close it later.
	 */
	static <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
		OPENED.add(screen);
		return screen.setup();
	}

	/** Ends every screen a test opened, so none keeps listening into the next test. */
	static void closeScreens() {
		// Walks from newest to oldest, so screens opened on top are closed before the ones beneath
		// them.
		for (int i = OPENED.size() - 1; i >= 0; i--) {
			OPENED.get(i).close();
		}
		OPENED.clear();
	}

	@After
	public void tearDown() {
		closeScreens();
	}

	/** The home screen on a device (free storage, Wi-Fi, a bindable VoiceService). */
	static ActivityController<HomeActivity> startHome(Application app) {
		UserSteps.device();
		ActivityController<HomeActivity> home = open(Robolectric.buildActivity(HomeActivity.class));
		// Idling runs Home's start-up work; runServices then performs any NoteService intents Home
		// started.
		idle();
		runServices();
		return home;
	}

	static void idle() {
		// Each call moves the main looper's clock forward one second and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until the condition holds (the list loads on a worker thread). */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 5 s of real time without failing, so callers check the condition again
		// afterwards.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				// The short real sleep gives the worker thread that loads the list time to run
				// between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// waitFor declares no checked exceptions, so an interrupt is turned into a test
				// failure.
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the NoteService intents the app started, then lets the main looper deliver. */
	static void runServices() {
		Services.runNoteService();
		idle();
	}

	/** Opens the activity the current one started; the current one goes to the background. */
	static <T extends Activity> ActivityController<T> followScreen(ActivityController<? extends Activity> from,
			Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each started activity can
		// be followed only once.
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("no activity started", next);
		// Fails if the tap started a different screen than the test expected.
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Pausing and stopping mimics the current screen being covered; back later brings it to
		// the front again.
		from.pause().stop();
		// The next screen is built from the started intent itself, so it receives the intent's
		// action and extras.
		ActivityController<T> activity = open(Robolectric.buildActivity(type, next));
		idle();
		return activity;
	}

	static <T extends Activity> T follow(ActivityController<? extends Activity> from, Class<T> type) {
		return followScreen(from, type).get();
	}

	/** Back to an activity after the one in front of it finished. */
	static void back(ActivityController<? extends Activity> to) {
		// restart, start, resume is the lifecycle a stopped activity goes through when it returns
		// to the front.
		to.restart().start().resume();
		idle();
	}

	/** The home list row that shows the text, or null. */
	static View row(HomeActivity home, String text) {
		ListView list = home.findViewById(R.id.note_list);
		// Only the ListView's attached children are searched. A row scrolled out of view has no
		// child view, so null also means "not on screen".
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static TextView findText(View view, String text) {
		// Matches the whole text exactly and searches depth-first, returning the first matching
		// view.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Create through the home screen: add, type, save; returns the new note's guid. */
	static String writeNote(Application app, ActivityController<HomeActivity> home, String text) {
		home.get().findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(home, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText(text);
		edit.findViewById(R.id.nav_bar_save).performClick();
		assertTrue(edit.isFinishing());
		runServices();
		back(home);
		// The list reloads off the main thread, so the row is waited for before the guid is looked
		// up.
		waitFor(() -> row(home.get(), text) != null);
		return guidOf(app, text);
	}

	static String guidOf(Application app, String text) {
		NoteHelper helper = new NoteHelper(app);
		// Only active notes are scanned. Each guid's content is read through NoteHelper and
		// compared after trimming; null is returned if none matches.
		try (Cursor notes = app.getContentResolver().query(Notes.getNotesUri(), new String[] { "guid" },
				"active=1", null, null)) {
			while (notes.moveToNext()) {
				String guid = notes.getString(0);
				String content = helper.getContent(guid);
				if (content != null && content.trim().equals(text)) {
					return guid;
				}
			}
		}
		return null;
	}

	private Cursor note(String guid) {
		// Returns the cursor open, positioned on the row, for the caller's try-with-resources.
		// Fails if no row has the guid.
		Cursor cursor = app.getContentResolver().query(Notes.getNotesUri(), null, "guid=?", new String[] { guid }, null);
		assertTrue("no row for " + guid, cursor.moveToFirst());
		return cursor;
	}

	private int activeNotes() {
		try (Cursor notes = app.getContentResolver().query(Notes.getNotesUri(), null, "active=1", null, null)) {
			return notes.getCount();
		}
	}

	private String shownGuid(int position) {
		ListView list = home.findViewById(R.id.note_list);
		// ListView positions count the header views first, so the header count is added. Position
		// 0 then means the first note, whose adapter item is its guid.
		return (String) list.getItemAtPosition(list.getHeaderViewsCount() + position);
	}

	private void expandCard(String text) {
		// A long click on the title expands the card, which shows the edit and delete buttons the
		// tests tap next.
		row(home, text).findViewById(R.id.note_list_card_title).performLongClick();
		idle();
	}

	private static void confirmDialog() {
		// Uses the most recently shown dialog, the delete confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		idle();
	}

	static String pageText(NoteShowActivity show) {
		ViewPager pager = show.findViewById(R.id.noteViewPager);
		// Asks the adapter for the fragment at the pager's current item and gathers the text of
		// all its text views, one per line.
		NoteShowFragmnet page = ((NoteViewPagerAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem());
		return texts(page.getView(), new StringBuilder()).toString();
	}

	static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void writtenNoteIsStoredAndTopsTheList() {
		String guid = writeNote(app, homeScreen, "Buy milk");

		assertNotNull("note not in the provider", guid);
		try (Cursor row = note(guid)) {
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow("active")));
			// A freshly written note is active and has dirty set to 1.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow("dirty")));
		}
		// The newest note sits at list position 0.
		assertEquals(guid, shownGuid(0));
		assertNotNull(row(home, "Buy milk"));
	}

	@Test
	public void cardOpensThePagerAndSwipesToTheNextNote() {
		writeNote(app, homeScreen, "older note");
		writeNote(app, homeScreen, "newer note");

		row(home, "newer note").findViewById(R.id.note_list_card_title).performClick();
		NoteShowActivity show = follow(homeScreen, NoteShowActivity.class);
		assertTrue(pageText(show).contains("newer note"));

		((ViewPager) show.findViewById(R.id.noteViewPager)).setCurrentItem(1);
		idle();
		assertTrue(pageText(show).contains("older note"));
	}

	@Test
	public void cardEditChangesTheNoteInProviderAndList() {
		String guid = writeNote(app, homeScreen, "draft text");
		// The active-note count before editing; an edit must change the existing row, not add
		// another.
		int notes = activeNotes();

		expandCard("draft text");
		row(home, "draft text").findViewById(R.id.note_list_expand_edit).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		EditText text = edit.findViewById(R.id.edit_text);
		assertEquals("draft text", text.getText().toString());
		text.setText("final text");
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		back(homeScreen);

		assertEquals("final text", new NoteHelper(app).getContent(guid).trim());
		assertEquals(notes, activeNotes());
		waitFor(() -> row(home, "final text") != null);
		assertNotNull(row(home, "final text"));
		// The old text is gone from the list, not shown beside the new text.
		assertNull(row(home, "draft text"));
	}

	@Test
	public void pageEditShowsTheNewTextOnThePage() {
		String guid = writeNote(app, homeScreen, "page text");
		row(home, "page text").findViewById(R.id.note_list_card_title).performClick();
		ActivityController<NoteShowActivity> showScreen = followScreen(homeScreen, NoteShowActivity.class);

		showScreen.get().findViewById(R.id.note_view_edit_btn).performClick();
		NoteEditActivity edit = follow(showScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("page text, edited");
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		// Restarting the page screen must show the edited text, not the text it loaded before the
		// edit.
		back(showScreen);

		assertEquals("page text, edited", new NoteHelper(app).getContent(guid).trim());
		assertTrue(pageText(showScreen.get()).contains("page text, edited"));
	}

	@Test
	public void cardDeleteAfterConfirmSoftDeletesTheNote() {
		String guid = writeNote(app, homeScreen, "to be deleted");

		expandCard("to be deleted");
		row(home, "to be deleted").findViewById(R.id.note_list_expand_delete).performClick();
		idle();
		confirmDialog();
		runServices();

		try (Cursor row = note(guid)) {
			// A soft delete keeps the row but sets active to 0 and deleted to a value above 0.
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow("active")));
			assertTrue(row.getLong(row.getColumnIndexOrThrow("deleted")) > 0);
		}
		waitFor(() -> row(home, "to be deleted") == null);
		assertNull(row(home, "to be deleted"));
	}

	@Test
	public void expandingACardCollapsesTheOneScrolledAway() throws Exception {
		// Twelve notes are saved straight to storage through NoteStorageTest's helper, bypassing
		// the editor, so the list holds more rows than fit on screen.
		for (int i = 0; i < 12; i++) {
			NoteStorageTest.saveNewNote(app, "card " + i, "list");
		}
		waitFor(() -> row(home, "card 11") != null);
		expandCard("card 11");
		ListView list = home.findViewById(R.id.note_list);
		// Scrolling to the last row detaches the expanded "card 11" row, so row() no longer finds
		// it.
		list.setSelection(list.getCount() - 1);
		idle();
		assertNull(row(home, "card 11"));

		// the welcome note, at the bottom
		expandCard("Welcome to LifeNote. Write down a moment of your day here.");
		list.setSelection(0);
		idle();
		View edit = row(home, "card 11").findViewById(R.id.note_list_expand_edit);
		// Scrolled back into view, card 11 has no visible edit button: expanding the welcome note
		// collapsed it.
		assertFalse("still expanded", edit != null && edit.isShown());
	}

	@Test
	public void pageDeleteAfterConfirmClosesThePage() {
		String guid = writeNote(app, homeScreen, "page to delete");
		row(home, "page to delete").findViewById(R.id.note_list_card_title).performClick();
		NoteShowActivity show = follow(homeScreen, NoteShowActivity.class);

		show.findViewById(R.id.note_view_delete_btn).performClick();
		idle();
		confirmDialog();
		runServices();

		assertTrue(show.isFinishing());
		try (Cursor row = note(guid)) {
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow("active")));
		}
	}

	@Test
	public void shareSheetAndInputMethodOpenTheEditorWithTheirText() {
		// A plain-text share aimed at the editor must fill the editor with EXTRA_TEXT.
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, NoteEditActivity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "shared from a browser");
		NoteEditActivity edit = open(Robolectric.buildActivity(NoteEditActivity.class, send)).get();
		assertEquals("shared from a browser", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());

		// The keyboard's create action, marked with a "from" extra. With it the editor also shows
		// the note list button, and saving creates the note.
		Intent ime = new Intent("com.baidu.lifenote.intent.action.NOTE_CREATE").setClass(app, NoteEditActivity.class)
				.putExtra("from", "com.baidu.input").putExtra(Intent.EXTRA_TEXT, "typed in the keyboard");
		edit = open(Robolectric.buildActivity(NoteEditActivity.class, ime)).get();
		assertEquals("typed in the keyboard", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.note_list_btn).getVisibility());
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		assertNotNull(guidOf(app, "typed in the keyboard"));
	}

	@Test
	public void emptyNoteIsNotSaved() {
		int notes = activeNotes();
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("   ");
		edit.findViewById(R.id.nav_bar_save).performClick();

		// Whitespace-only text starts no NoteService intent and shows the "save forbidden" toast.
		assertTrue(Services.takeStarted(NoteService.class).isEmpty());
		assertEquals(edit.getString(R.string.note_save_forbidden), ShadowToast.getTextOfLatestToast());
		assertEquals(notes, activeNotes());
	}

	@Test
	public void backSavesTheNote() {
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("saved on back");
		// Pressing back saves the text and finishes the editor, with no tap on Save.
		edit.onBackPressed();
		runServices();

		assertTrue(edit.isFinishing());
		assertNotNull(guidOf(app, "saved on back"));
	}

	@Test
	public void textOver1000CharactersIsCutWithAWarning() {
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		StringBuilder text = new StringBuilder();
		// 1010 characters cycling a to z (i % 26); the editor keeps the first 1000.
		for (int i = 0; i < 1010; i++) {
			text.append((char) ('a' + i % 26));
		}
		((EditText) edit.findViewById(R.id.edit_text)).setText(text);

		assertEquals(text.substring(0, 1000), ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());
		// The warning text is the template filled with the limit, 1000.
		assertEquals(String.format(edit.getString(R.string.note_truncate_warning), 1000),
				ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		assertNotNull(guidOf(app, text.substring(0, 1000)));
	}

	@Test
	public void undoAndRedoStepThroughTheTyping() {
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		EditText text = edit.findViewById(R.id.edit_text);
		// Appending "milk", inserting "eggs, " at the front and appending " and bread" make three
		// separate undo steps.
		text.getText().append("milk");
		text.getText().insert(0, "eggs, ");
		// typed at the end, away from the last edit: a step of its own
		text.getText().append(" and bread");
		assertEquals("eggs, milk and bread", text.getText().toString());

		// Each undo removes the latest step: first " and bread", then "eggs, ", then "milk", down
		// to an empty text. Three redos restore all three steps.
		edit.findViewById(R.id.undo).performClick();
		assertEquals("eggs, milk", text.getText().toString());
		edit.findViewById(R.id.undo).performClick();
		assertEquals("milk", text.getText().toString());
		edit.findViewById(R.id.undo).performClick();
		assertEquals("", text.getText().toString());
		edit.findViewById(R.id.redo).performClick();
		edit.findViewById(R.id.redo).performClick();
		edit.findViewById(R.id.redo).performClick();
		assertEquals("eggs, milk and bread", text.getText().toString());

		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		assertNotNull(guidOf(app, "eggs, milk and bread"));
	}

	@Test
	public void nearlyFullStorageRefusesANewNote() {
		// Both the data and the external storage report 10,000 free blocks out of 1,000,000 (1%),
		// so storage counts as nearly full whichever one Home checks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 10000, 10000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 10000, 10000);
		home.findViewById(R.id.add).performClick();

		// No editor was started; Home refused the new note with the low-storage toast instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.low_storage_erroe), ShadowToast.getTextOfLatestToast());
	}
}

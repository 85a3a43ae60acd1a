/*
 * Robolectric tests that drive the screens with UserSteps helpers, then check NoteTypes and Notes
 * rows through the content resolver. Each test follows the same pattern: act on the UI, call
 * runServices so queued writes land, then read the provider. Lists that reload on a worker thread
 * are read only after polling with waitFor. The helpers chain: createNotebook goes through
 * manageScreen and fillInAndSave, and writeNote goes through notebookPanel, which finds its grid
 * with shownGrid.
 */
package com.baidu.lifenote;

import static com.baidu.lifenote.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.provider.NoteTypes;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NotebookEditActivity;
import com.baidu.lifenote.ui.helper.ClassifyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Notebooks (note types) made and chosen from the screens, and the home list filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class NotebookTest {

	@Before
	public void setUp() {
		// Calls UserSteps.device() before every test, ahead of any screen being opened.
		device();
	}

	/** Side menu, "Manage notebooks". */
	private static Activity manageScreen(HomeActivity home) {
		openMenu(home);
		home.findViewById(R.id.manage_card_title).performClick();
		// next(home) returns the activity that the click started.
		return next(home);
	}

	/**
	 * In the notebook editor: the name, the icon cell, then the top bar's save button. The editor
	 * reads its icon grid on a worker thread, so this waits (up to 5 s) until the grid shows.
	 */
	private static void fillInAndSave(Activity editor, String name, int icon) {
		GridView grid = editor.findViewById(R.id.notebook_grid);
		waitFor(() -> grid.getAdapter() != null);
		((EditText) editor.findViewById(R.id.notebook_editor)).setText(name);
		// The icon argument is a grid position, and it indexes the same list iconName reads; the
		// first test checks that the stored icon equals iconName(2).
		shadowOf(grid).performItemClick(icon);
		// On the manage screen this view is the "+" button; in the editor it is the save button.
		editor.findViewById(R.id.functionRelativelayout).performClick();
	}

	/** "+" on the manage screen, then the editor; returns the manage screen. */
	private static Activity createNotebook(HomeActivity home, String name, int icon) {
		Activity manage = manageScreen(home);
		manage.findViewById(R.id.functionRelativelayout).performClick();
		fillInAndSave(next(manage), name, icon);
		// Runs the services so the notebook row exists before the manage screen is returned.
		runServices();
		return manage;
	}

	/** guid, name, icon, active of the notebook rows with that name. */
	private static String[] notebook(String name) {
		try (Cursor rows = app().getContentResolver().query(NoteTypes.getNoteTypesUri(), null, "name=?",
				new String[] { name }, null)) {
			// Returns null when no row has the name, which lets callers assert that a notebook is
			// absent after a rename.
			if (!rows.moveToFirst()) {
				return null;
			}
			// Two rows with the same name fail the test. The array holds guid, name, icon and
			// active, in that order, all as strings.
			assertEquals(1, rows.getCount());
			return new String[] { rows.getString(rows.getColumnIndexOrThrow("guid")), name,
					rows.getString(rows.getColumnIndexOrThrow("icon")),
					rows.getString(rows.getColumnIndexOrThrow("active")) };
		}
	}

	private static String iconName(int index) {
		// The icon column stores the name of the classify entry at that index, not the index
		// itself.
		return ClassifyManager.getInstance(app()).getClassifyList().get(index).getName();
	}

	/** The note_type_guid of the active note with this content (fails when there is none). */
	private static String notebookOfNote(String content) {
		NoteHelper notes = new NoteHelper(app());
		// Scans active notes only and reads each note's content by guid through NoteHelper,
		// trimmed before comparing.
		try (Cursor rows = app().getContentResolver().query(Notes.getNotesUri(), null, "active=1", null, null)) {
			while (rows.moveToNext()) {
				String guid = rows.getString(rows.getColumnIndexOrThrow("guid"));
				String noteContent = notes.getContent(guid);
				if (noteContent != null && noteContent.trim().equals(content)) {
					// The result can be null for a note in no notebook; the delete test asserts
					// exactly that.
					return rows.getString(rows.getColumnIndexOrThrow("note_type_guid"));
				}
			}
		}
		throw new AssertionError(content + " not among " + noteContents());
	}

	/** The editor's notebook panel, opened from the notebook card, once it lists the notebooks. */
	private static GridView notebookPanel(Activity editor) {
		editor.findViewById(R.id.note_type).performClick();
		// Polls until a shown grid has more than one cell. Each shownGrid call is a fresh
		// depth-first search of the decor view.
		waitFor(() -> shownGrid(editor.getWindow().getDecorView()) != null
				&& shownGrid(editor.getWindow().getDecorView()).getCount() > 1);
		return shownGrid(editor.getWindow().getDecorView());
	}

	/** Home's "new note", the text, and a notebook chosen on the card's notebook panel (-1: none). */
	private static void writeNote(HomeActivity home, String text, int notebookCell) {
		home.findViewById(R.id.add).performClick();
		Activity editor = next(home);
		// Any negative cell skips the panel, so the note is saved without a notebook.
		if (notebookCell >= 0) {
			shadowOf(notebookPanel(editor)).performItemClick(notebookCell);
			idle(100);
		}
		((EditText) editor.findViewById(R.id.edit_text)).setText(text);
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		runServices();
	}

	private static GridView shownGrid(View view) {
		// isShown is true only when this view and all its ancestors are visible, so hidden grids
		// in the tree are skipped.
		if (view instanceof GridView && view.isShown()) {
			return (GridView) view;
		}
		// Depth-first search over the children; returns the first shown GridView, or null when
		// none is found.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = shownGrid(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** What Home's list shows once it shows (or no longer shows) the text; it reloads on a worker thread. */
	private static List<String> homeList(HomeActivity home, String text, boolean shown) {
		// Waits until the text's presence equals shown, so the same helper serves both a note
		// appearing and a note disappearing; the list is then read again.
		waitFor(() -> texts(home.findViewById(R.id.note_list)).contains(text) == shown);
		return texts(home.findViewById(R.id.note_list));
	}

	private static List<String> menuList(HomeActivity home) {
		return texts(home.findViewById(R.id.note_type_list));
	}

	@Test
	public void notebookIsCreatedFromTheManageScreen() {
		HomeActivity home = home();
		Activity manage = manageScreen(home);
		// Three rows exist before any notebook is made. After "Travel" there are four, and the new
		// row is child 3, the index the later tests use.
		assertEquals(3, ((ListView) manage.findViewById(R.id.classifyListview)).getCount());

		manage.findViewById(R.id.functionRelativelayout).performClick();
		Activity editor = next(manage);
		assertTrue(editor instanceof NotebookEditActivity);
		fillInAndSave(editor, "Travel", 2);
		assertTrue(editor.isFinishing());
		runServices();

		String[] travel = notebook("Travel");
		assertNotNull(travel);
		assertEquals(iconName(2), travel[2]);
		// A newly made notebook is stored with active "1".
		assertEquals("1", travel[3]);
		assertEquals(4, ((ListView) manage.findViewById(R.id.classifyListview)).getCount());
		assertTrue(texts(manage.findViewById(R.id.classifyListview)).contains("Travel"));
		openMenu(home);
		assertTrue(menuList(home).contains("Travel"));
	}

	@Test
	public void emptyNameIsRefusedAndLongNamesAreCut() {
		Activity manage = manageScreen(home());
		manage.findViewById(R.id.functionRelativelayout).performClick();
		Activity editor = next(manage);

		// A whitespace-only name gets the empty-name toast, and the editor stays open.
		fillInAndSave(editor, "   ", 0);
		assertEquals(editor.getString(R.string.toast_note_type_null), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// No start of NoteService was recorded, so nothing was written.
		assertTrue(Services.takeStarted(NoteService.class).isEmpty());

		EditText name = editor.findViewById(R.id.notebook_editor);
		name.setText("  Summer holidays 2024");
		// Worked example: the two leading spaces are dropped, and the remaining 20 characters
		// "Summer holidays 2024" are cut to their first 15, "Summer holidays".
		assertEquals("Summer holidays", name.getText().toString());
	}

	@Test
	public void notebookIsRenamedWithAnotherIcon() {
		HomeActivity home = home();
		Activity manage = createNotebook(home, "Travel", 2);
		String guid = notebook("Travel")[0];

		ListView list = manage.findViewById(R.id.classifyListview);
		// Child 3 is the fourth row, "Travel", which follows the three rows present from the
		// start.
		list.getChildAt(3).findViewById(R.id.classifyEdit).performClick();
		Activity editor = next(manage);
		assertEquals("Travel", ((EditText) editor.findViewById(R.id.notebook_editor)).getText().toString());
		fillInAndSave(editor, "Trips", 5);
		runServices();

		assertNull(notebook("Travel"));
		String[] trips = notebook("Trips");
		// The rename keeps the same guid, so the existing row was updated rather than a new one
		// inserted.
		assertEquals(guid, trips[0]);
		assertEquals(iconName(5), trips[2]);
		assertTrue(texts(list).contains("Trips"));
		openMenu(home);
		assertTrue(menuList(home).contains("Trips"));
	}

	@Test
	public void notebookIsDeletedAndItsNotesLeaveIt() {
		HomeActivity home = home();
		Activity manage = createNotebook(home, "Travel", 2);
		// Cell 0 of the editor's notebook panel is "Travel"; the editing test asserts this label
		// after clicking cell 0.
		writeNote(home, "Flights booked", 0);
		String guid = notebook("Travel")[0];
		assertEquals(guid, notebookOfNote("Flights booked"));

		((ListView) manage.findViewById(R.id.classifyListview)).getChildAt(3)
				.findViewById(R.id.classifyEdit).performClick();
		Activity editor = next(manage);
		editor.findViewById(R.id.delete_button).performClick();
		// Confirms the delete in the dialog.
		tapDialog(editor, R.id.positiveButton);
		runServices();

		// The delete is soft: the row is still found by name, with active "0".
		assertEquals("0", notebook("Travel")[3]);
		// The note is no longer in any notebook: its note_type_guid reads as null.
		assertNull(notebookOfNote("Flights booked"));
		assertEquals(3, ((ListView) manage.findViewById(R.id.classifyListview)).getCount());
		openMenu(home);
		assertFalse(menuList(home).contains("Travel"));
	}

	@Test
	public void noteIsPutIntoANotebookWhileEditing() {
		HomeActivity home = home();
		createNotebook(home, "Travel", 2);

		home.findViewById(R.id.add).performClick();
		Activity editor = next(home);
		// Until a notebook is chosen, the card shows the no-type label.
		assertEquals(editor.getString(R.string.note_no_type),
				((TextView) editor.findViewById(R.id.note_type_tv)).getText().toString());
		GridView panel = notebookPanel(editor);
		assertTrue(texts(panel).contains("Travel"));
		shadowOf(panel).performItemClick(0);
		idle(100);
		assertEquals("Travel", ((TextView) editor.findViewById(R.id.note_type_tv)).getText().toString());
		((EditText) editor.findViewById(R.id.edit_text)).setText("Flights booked");
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		runServices();

		assertEquals(notebook("Travel")[0], notebookOfNote("Flights booked"));
		openMenu(home);
		List<String> menu = menuList(home);
		// In the side menu's texts, a notebook's note count follows right after its name, so
		// "Travel" holding one note puts "1" next.
		assertEquals("1", menu.get(menu.indexOf("Travel") + 1));
	}

	@Test
	public void notebookChosenBeforeTheEditorIsLeftStaysAfterLaterEdits() {
		HomeActivity home = home();
		createNotebook(home, "Travel", 2);

		home.findViewById(R.id.add).performClick();
		Activity editor = next(home);
		shadowOf(notebookPanel(editor)).performItemClick(0);
		idle(100);
		((EditText) editor.findViewById(R.id.edit_text)).setText("Flights");
		// leaving saves the draft; the note is then written on with the same notebook
		leaveAndReturn(editor);
		((EditText) editor.findViewById(R.id.edit_text)).setText("Flights booked");
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		runServices();

		// The final save keeps the notebook chosen before the editor was left.
		assertEquals(notebook("Travel")[0], notebookOfNote("Flights booked"));
	}

	@Test
	public void choosingANotebookInTheSideMenuListsOnlyItsNotesUntilTheFilterIsCleared() {
		HomeActivity home = home();
		createNotebook(home, "Travel", 2);
		writeNote(home, "Flights booked", 0);
		writeNote(home, "Buy milk", -1);
		assertTrue(homeList(home, "Buy milk", true).contains("Buy milk"));

		openMenu(home);
		// Position 3 of the side menu list is taken to be "Travel"; the header title asserted
		// below confirms it.
		shadowOf((ListView) home.findViewById(R.id.note_type_list)).performItemClick(3);
		List<String> shown = homeList(home, "Buy milk", false);
		assertTrue(shown.toString(), shown.contains("Flights booked"));
		assertFalse(shown.contains("Buy milk"));
		assertEquals("Travel", ((TextView) home.findViewById(R.id.home_header_title_textview)).getText().toString());

		// The filter's own add button makes a note inside the current notebook, so "Hotel in Rome"
		// lands in Travel without using the panel.
		home.findViewById(R.id.filter_add).performClick();
		Activity editor = next(home);
		((EditText) editor.findViewById(R.id.edit_text)).setText("Hotel in Rome");
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		runServices();
		assertEquals(notebook("Travel")[0], notebookOfNote("Hotel in Rome"));
		assertTrue(homeList(home, "Hotel in Rome", true).contains("Hotel in Rome"));

		// The header back button clears the filter, and both notes are listed again.
		home.findViewById(R.id.home_header_back_btn).performClick();
		shown = homeList(home, "Buy milk", true);
		assertTrue(shown.contains("Buy milk"));
		assertTrue(shown.contains("Flights booked"));
	}

	@Test
	public void templateFiltersAreSwitchedOnTheManageScreenAndFilterTheList() {
		HomeActivity home = home();
		// The template_kg shortcut opens an editor whose note the slim filter later lists.
		home.findViewById(R.id.template_kg).performClick();
		Activity slim = next(home);
		((EditText) slim.findViewById(R.id.edit_text)).setText("Ran five kilometres");
		slim.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		runServices();
		writeNote(home, "Buy milk", -1);

		Activity manage = manageScreen(home);
		// Tapping row 0's switcher turns the love filter off. This is stored as love_type_state
		// false, and the side menu then drops the love title, leaving the slim title at position
		// 0.
		tap(((ListView) manage.findViewById(R.id.classifyListview)).getChildAt(0)
				.findViewById(R.id.classifySwitcher));
		assertFalse(prefs().getBoolean("love_type_state", true));
		openMenu(home);
		List<String> menu = menuList(home);
		assertFalse(menu.contains(home.getString(R.string.filter_love_title)));
		assertEquals(home.getString(R.string.filter_slim_title), menu.get(0));

		shadowOf((ListView) home.findViewById(R.id.note_type_list)).performItemClick(0);
		List<String> shown = homeList(home, "Buy milk", false);
		assertTrue(shown.toString(), shown.contains("Ran five kilometres"));
		assertFalse(shown.contains("Buy milk"));

		// Pressing back clears the filter, just as the header back button does.
		home.onBackPressed();
		assertTrue(homeList(home, "Buy milk", true).contains("Buy milk"));
	}
}

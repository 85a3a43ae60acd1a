/*
 * Drives the home, edit, show and search screens under Robolectric to check tags and search. Tags
 * picked in the edit screen's tag panel should become rows in the tags provider and icons on the
 * note card and page, untapping one should deactivate its row, and the voice service's recognized
 * keywords should become tags. Search should filter home's list and keep a keyword history. Each
 * test starts from a fresh home screen made in setUp, and the shared steps come from NoteEditTest:
 * following a started screen, idling the looper, running queued services and waiting for a row.
 * The helpers here tap tags, save a note and return its guid, read tag rows, and run one search
 * whose result is handed back to home by hand.
 */
package com.baidu.lifenote;

import static com.baidu.lifenote.NoteEditTest.follow;
import static com.baidu.lifenote.NoteEditTest.idle;
import static com.baidu.lifenote.NoteEditTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.service.VoiceService;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.activity.SearchActivity;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;
import com.baidu.lifenote.ui.widget.TagLinearLayout;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Tags and search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class TagSearchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Controller of this test's home screen; the NoteEditTest helpers take it to follow screens
	 * started from home and to go back to it.
	 */
	private ActivityController<HomeActivity> homeScreen;

	private HomeActivity home;

	@After
	public void tearDown() {
		// Runs NoteEditTest's shared cleanup of the screens the test opened before the next test
		// builds its own home.
		NoteEditTest.closeScreens();
	}

	@Before
	public void setUp() {
		// Each test gets a new home screen, so later lookups of cards by note text look at this
		// instance.
		homeScreen = NoteEditTest.startHome(app);
		home = homeScreen.get();
	}

	/** Opens the tag panel and taps the tags with these ids. */
	private static void tapTags(NoteEditActivity edit, String... ids) {
		// The panel must be opened first, because grid() returns only a GridView that is shown;
		// without this click it gives null and the loop below fails.
		TemplateNoteTest.toolbarItem(edit.getWindow().getDecorView(), PanelType.TAG).performClick();
		idle();
		GridView grid = TemplateNoteTest.grid(edit.getWindow().getDecorView());
		// Each id is matched against every cell's DataItem identifier. An id absent from the grid
		// is skipped silently, and a duplicate id clicks the same cell twice.
		for (String id : ids) {
			for (int i = 0; i < grid.getCount(); i++) {
				if (id.equals(((DataItem) grid.getItemAtPosition(i)).getIdentifier())) {
					// getChildAt(i) assumes the cell for adapter position i is child i, which
					// holds while the grid shows from its first item; the position is also passed
					// as the item id.
					grid.performItemClick(grid.getChildAt(i), i, i);
				}
			}
		}
		// Lets the work queued by the clicks run before the caller saves.
		idle();
	}

	/**
	 * The text is read before saving because the note is found on home and in the provider by its
	 * text; the guid is looked up only after the wait has seen its card on home.
	 */
	private String save(NoteEditActivity edit) {
		String text = ((EditText) edit.findViewById(R.id.edit_text)).getText().toString();
		edit.findViewById(R.id.nav_bar_save).performClick();
		// Saving goes through queued services, and running them writes the note before home is
		// checked.
		runServices();
		NoteEditTest.back(homeScreen);
		NoteEditTest.waitFor(() -> NoteEditTest.row(home, text) != null);
		return NoteEditTest.guidOf(app, text);
	}

	/** identifier -> active of the note's tag rows */
	private Map<String, Integer> tagRows(String guid) {
		// Maps each tag identifier of the note to its active flag. Rows with the same identifier
		// collapse into the last one read, and a note without rows gives an empty map.
		Map<String, Integer> rows = new HashMap<>();
		// try-with-resources closes the cursor; only the two named columns are read, by positions
		// 0 and 1.
		try (Cursor tags = app.getContentResolver().query(Tags.getTagsUri(), new String[] { "identifier", "active" },
				"note_guid=?", new String[] { guid }, null)) {
			while (tags.moveToNext()) {
				rows.put(tags.getString(0), tags.getInt(1));
			}
		}
		return rows;
	}

	/**
	 * Counts the icon views in the card's tag container; it throws if no card with this text is on
	 * home.
	 */
	private int tagIconsOnCard(String text) {
		return ((TagLinearLayout) NoteEditTest.row(home, text).findViewById(R.id.note_list_card_tag_container))
				.getChildCount();
	}

	@Test
	public void chosenTagsAreStoredAndShownOnCardAndPage() {
		// Two tags on a new note should give two active rows, two icons on the card and two on the
		// note page.
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("team lunch");
		tapTags(edit, "work", "family");

		String guid = save(edit);
		Map<String, Integer> expected = new HashMap<>();
		expected.put("work", 1);
		expected.put("family", 1);
		assertEquals(expected, tagRows(guid));
		assertEquals(2, tagIconsOnCard("team lunch"));

		NoteEditTest.row(home, "team lunch").findViewById(R.id.note_list_card_title).performClick();
		NoteShowActivity show = follow(homeScreen, NoteShowActivity.class);
		// With only this note saved, the pager's fragment at position 0 is its page.
		View page = ((NoteViewPagerAdapter) ((ViewPager) show.findViewById(R.id.noteViewPager)).getAdapter())
				.getFragmentAt(0).getView();
		TagLinearLayout pageTags = page.findViewById(R.id.note_view_tags_container);
		// The page's tags may be filled after its view exists, so the count is waited for before
		// the assert.
		NoteEditTest.waitFor(() -> pageTags.getChildCount() == 2);
		assertEquals(2, pageTags.getChildCount());
	}

	@Test
	public void untappingATagDeactivatesItsRow() {
		// The note is reopened with a long-click and the card's expand edit button. Tapping family
		// again should leave its row with active 0 rather than removing it, keep travel at 1 and
		// leave one icon on the card.
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("weekend trip");
		tapTags(edit, "travel", "family");
		String guid = save(edit);

		NoteEditTest.row(home, "weekend trip").findViewById(R.id.note_list_card_title).performLongClick();
		idle();
		NoteEditTest.row(home, "weekend trip").findViewById(R.id.note_list_expand_edit).performClick();
		edit = follow(homeScreen, NoteEditActivity.class);
		tapTags(edit, "family");
		// The return value is not needed, since the guid from the first save still names the same
		// note.
		save(edit);

		Map<String, Integer> expected = new HashMap<>();
		expected.put("travel", 1);
		expected.put("family", 0);
		assertEquals(expected, tagRows(guid));
		NoteEditTest.waitFor(() -> tagIconsOnCard("weekend trip") == 1);
		assertEquals(1, tagIconsOnCard("weekend trip"));
	}

	@Test
	public void languageStepKeywordsBecomeTagsOfTheSavedNote() throws Exception {
		// The voice service is created directly and its binder registered, so the app's bind to
		// VoiceService reaches this instance.
		VoiceService voice = Robolectric.buildService(VoiceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class),
				voice.onBind(new Intent()));
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("lunch with the team");
		// Saved without tags, so any tag rows found later come from the recognizer answer below.
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		String guid = NoteEditTest.guidOf(app, "lunch with the team");

		// what the bound service gets on a device: the text task, then the recognizer's answer
		voice.setAction(new Intent("com.baidu.lifenote.action.START_TASK").putExtra("mode", 2)
				.putExtra("voice_text", "lunch with the team"));
		// The listener is a private field; it is read by reflection so a recognizer result can be
		// fed to it as the client would.
		Field listener = VoiceService.class.getDeclaredField("recognitionListener");
		listener.setAccessible(true);
		// A JSON object whose json_res field holds a second JSON string: the raw text, and one
		// result whose object has an event of lunch and a time of 12:00.
		String answer = "{\"json_res\":\"{\\\"raw_text\\\":\\\"lunch with the team\\\",\\\"results\\\":"
				+ "[{\\\"object\\\":{\\\"event\\\":\\\"lunch\\\",\\\"time\\\":\\\"12:00\\\"}}]}\"}";
		((VoiceRecognitionClient.VoiceClientStatusChangeListener) listener.get(voice))
				.onClientStatusChange(VoiceRecognitionClient.CLIENT_STATUS_FINISH, Collections.singletonList(answer));
		runServices();

		// Both the result's event value and its time key come back as active tags.
		Map<String, Integer> expected = new HashMap<>();
		expected.put("lunch", 1);
		expected.put("time", 1);
		assertEquals(expected, tagRows(guid));
	}

	/** Home's search button, the keyword, the search button; the result goes back to home. */
	private SearchActivity search(String keyword) {
		// Home starts search for a result. The request is peeked, not taken, so follow can still
		// find the started screen, and it is kept so the result can be delivered to home below.
		home.findViewById(R.id.home_header_search_btn).performClick();
		Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
		SearchActivity search = follow(homeScreen, SearchActivity.class);
		((EditText) search.findViewById(R.id.searchEdittext)).setText(keyword);
		search.findViewById(R.id.searchBtn).performClick();
		// Search finishes only when it has a result. When it stays open, as for blank or matchless
		// input, nothing is delivered and the caller inspects the open screen.
		if (search.isFinishing()) {
			// The search's result code and intent are passed to home by hand before going back to
			// it.
			shadowOf(home).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
			NoteEditTest.back(homeScreen);
		}
		return search;
	}

	/**
	 * Collects the guid strings that home's note list gives for its items, skipping null items, so
	 * the size counts notes only.
	 */
	private Set<String> listed() {
		ListView list = home.findViewById(R.id.note_list);
		Set<String> guids = new HashSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) != null) {
				guids.add((String) list.getItemAtPosition(i));
			}
		}
		return guids;
	}

	@Test
	public void latinSearchListsExactlyTheMatchingNotesUntilBack() {
		// Matching ignores case: milk matches "Buy milk today" and "Milk tea" but not "Green tea".
		String milk = NoteEditTest.writeNote(app, homeScreen, "Buy milk today");
		String tea = NoteEditTest.writeNote(app, homeScreen, "Milk tea");
		NoteEditTest.writeNote(app, homeScreen, "Green tea");
		// Count before the search, to check that back restores the full list.
		int all = listed().size();

		search("milk");
		NoteEditTest.waitFor(() -> listed().size() == 2);
		assertEquals(new HashSet<>(Arrays.asList(milk, tea)), listed());
		// A search with matches stores its keyword as the first history entry.
		assertEquals("milk", PreferenceStore.getInstance(app).getString("search_keywords_1", null));

		// Back on home drops the search result and lists every note again.
		home.onBackPressed();
		NoteEditTest.waitFor(() -> listed().size() == all);
		assertEquals(all, listed().size());
	}

	@Test
	public void chineseSearchListsExactlyTheMatchingNotes() {
		String meeting = NoteEditTest.writeNote(app, homeScreen, "\u660e\u5929\u5f00\u4f1a");
		String summary = NoteEditTest.writeNote(app, homeScreen, "\u5f00\u4f1a\u603b\u7ed3");
		NoteEditTest.writeNote(app, homeScreen, "\u4f1a\u8bae\u7eaa\u8981");

		// Both characters of the keyword, in this order, appear only in the first two notes. The
		// third note shares just its second character, so the whole keyword must match.
		search("\u5f00\u4f1a");
		NoteEditTest.waitFor(() -> listed().size() == 2);
		assertEquals(new HashSet<>(Arrays.asList(meeting, summary)), listed());
		assertEquals("\u5f00\u4f1a", PreferenceStore.getInstance(app).getString("search_keywords_1", null));
	}

	@Test
	public void blankOrMatchlessSearchStaysOpenAndKeepsNoKeyword() {
		NoteEditTest.writeNote(app, homeScreen, "Buy milk today");

		// For blank input, search stays open and the no-result text stays invisible. A keyword
		// with no match shows that text, and neither case stores a history keyword.
		SearchActivity blank = search("   ");
		assertFalse(blank.isFinishing());
		assertEquals(View.INVISIBLE, blank.findViewById(R.id.noResultTextview).getVisibility());

		SearchActivity none = search("coffee");
		assertFalse(none.isFinishing());
		assertEquals(View.VISIBLE, none.findViewById(R.id.noResultTextview).getVisibility());
		assertNull(PreferenceStore.getInstance(app).getString("search_keywords_1", null));
	}

	@Test
	public void historyKeepsTheLastThreeKeywordsAndSearchesAgainOnTap() {
		// One note holds all four words, so each search has a match and its keyword is stored.
		NoteEditTest.writeNote(app, homeScreen, "apple banana cherry date");
		for (String keyword : new String[] { "apple", "banana", "cherry", "date" }) {
			search(keyword);
			// Back returns home to the full list before the next search.
			home.onBackPressed();
			idle();
		}
		PreferenceStore prefs = PreferenceStore.getInstance(app);
		// History keeps three entries, newest first; apple dropped out when date came in.
		assertEquals(Arrays.asList("date", "cherry", "banana"), Arrays.asList(prefs.getString("search_keywords_1", null),
				prefs.getString("search_keywords_2", null), prefs.getString("search_keywords_3", null)));

		home.findViewById(R.id.home_header_search_btn).performClick();
		SearchActivity search = follow(homeScreen, SearchActivity.class);
		ListView history = search.findViewById(R.id.historyList);
		// Position 2 is the oldest entry, banana. Tapping it finishes search with the keyword in
		// the content extra and moves it to the front of the history.
		history.performItemClick(history.getChildAt(2), 2, 2);
		assertTrue(search.isFinishing());
		assertEquals("banana", shadowOf(search).getResultIntent().getStringExtra("content"));
		assertEquals("banana", prefs.getString("search_keywords_1", null));
	}
}

/*
 * Creates love, slim and durex template notes through home's template buttons, fills each one's
 * profile card, toolbar panels and rating stars, and checks what is kept. It checks the template
 * stored with the note, the card on home, the page and timeline, and that a second edit keeps the
 * values. save reads the note row back through the notes provider and parses its template XML.
 * pageAndTimeline opens the note page, checks its template mask drawable, over-scrolls into the
 * timeline screen and backs out to home. The view-finding helpers search the decor view depth
 * first, and grid and findView return only shown views, so their result depends on which panel is
 * open.
 */
package com.baidu.lifenote;

import static com.baidu.lifenote.NoteEditTest.follow;
import static com.baidu.lifenote.NoteEditTest.followScreen;
import static com.baidu.lifenote.NoteEditTest.idle;
import static com.baidu.lifenote.NoteEditTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.SlimTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.activity.ShowActivity;
import com.baidu.lifenote.ui.widget.OverScrollListener;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Love, slim and durex template notes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class TemplateNoteTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<HomeActivity> homeScreen;

	private HomeActivity home;

	@After
	public void tearDown() {
		NoteEditTest.closeScreens();
	}

	@Before
	public void setUp() {
		// A new home screen per test, so the template buttons and note cards are looked up on this
		// instance.
		homeScreen = NoteEditTest.startHome(app);
		home = homeScreen.get();
	}

	/**
	 * Depth-first search for the first GridView that is shown. isShown needs the view and each
	 * ancestor visible, so grids of hidden panels are skipped; it returns null when none is shown.
	 * TagSearchTest uses it too.
	 */
	static GridView grid(View root) {
		if (root instanceof GridView && root.isShown()) {
			return (GridView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				GridView found = grid(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the view whose tag is a ToolBarItem of this panel type. Unlike grid
	 * it does not require the view to be shown, and it returns null when none matches.
	 */
	static View toolbarItem(View root, PanelType type) {
		if (root.getTag() instanceof ToolBarItem && ((ToolBarItem) root.getTag()).getType() == type) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = toolbarItem(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private NoteEditActivity create(int button) {
		// button is the id of a template entry on home; its click starts the edit screen that is
		// followed.
		home.findViewById(button).performClick();
		return follow(homeScreen, NoteEditActivity.class);
	}

	/** Taps a part of the profile card and picks an item in the panel it opens; returns the item's text. */
	private static String pick(NoteEditActivity edit, int cardView, int position) {
		// The card part's click opens its panel, and idle lets it show before grid() looks for a
		// shown grid.
		edit.findViewById(cardView).performClick();
		idle();
		return pickInGrid(edit, position);
	}

	private static String pickInGrid(NoteEditActivity edit, int position) {
		// The name is read before the click so it names the item actually picked.
		// getChildAt(position) assumes the grid shows from its first item.
		GridView grid = grid(edit.getWindow().getDecorView());
		View cell = grid.getChildAt(position);
		String name = ((DataItem) grid.getItemAtPosition(position)).getName();
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		idle();
		return name;
	}

	/** Touches the rating stars at the given share of their width. */
	private static void rate(NoteEditActivity edit, float share) {
		// The rating bar is taken to be the wrapper's last child.
		ViewGroup wrapper = edit.findViewById(R.id.index_wrapper);
		View bar = wrapper.getChildAt(wrapper.getChildCount() - 1);
		long now = SystemClock.uptimeMillis();
		// x is the share of the bar's width: 0.9 on a 100-pixel bar gives 90. The tests expect 0.9
		// to store 5, 0.5 to store 3 and 0.1 to store 1.
		float x = bar.getWidth() * share;
		// A down and then an up 50 ms later at the same point, with y at 5, make one tap on the
		// bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}

	/** Types the text, saves, and returns the stored template of the note. */
	private Template save(NoteEditActivity edit, String typed) {
		EditText editText = edit.findViewById(R.id.edit_text);
		// The text is appended, not set, so on a reopened note it adds to the text already there,
		// and on a slim note to the text the action pick put in.
		editText.append(typed);
		// Trimmed, because the note's card and guid are looked up by its trimmed text.
		String text = editText.getText().toString().trim();
		edit.findViewById(R.id.nav_bar_save).performClick();
		runServices();
		NoteEditTest.back(homeScreen);
		NoteEditTest.waitFor(() -> NoteEditTest.row(home, text) != null);
		try (Cursor row = app.getContentResolver().query(Notes.getNotesUri(), null, "guid=?",
				new String[] { NoteEditTest.guidOf(app, text) }, null)) {
			assertTrue(row.moveToFirst());
			// The template column holds the template as XML, and its name must equal the
			// templateName column.
			Template template = Template.fromXml(row.getString(row.getColumnIndexOrThrow("template")));
			assertEquals(template.getName(), row.getString(row.getColumnIndexOrThrow("templateName")));
			return template;
		}
	}

	private String listRow(String text) {
		// The card's texts joined into one string, for the contains checks.
		return NoteEditTest.texts(NoteEditTest.row(home, text), new StringBuilder()).toString();
	}

	/** Opens the note's page and pulls the griphook; returns what the page and the timeline show. */
	private String[] pageAndTimeline(String text, String template) {
		NoteEditTest.row(home, text).findViewById(R.id.note_list_card_title).performClick();
		ActivityController<NoteShowActivity> show = followScreen(homeScreen, NoteShowActivity.class);
		ImageView mask = show.get().findViewById(R.id.template_mask_layer);
		NoteEditTest.waitFor(() -> mask.getDrawable() != null);
		// The mask drawable must come from the drawable resource named mask_ plus the template,
		// e.g. mask_love for a love note.
		assertEquals(home.getResources().getIdentifier("mask_" + template, "drawable", home.getPackageName()),
				shadowOf(mask.getDrawable()).getCreatedFromResId());
		String page = NoteEditTest.pageText(show.get());
		((OverScrollListener) show.get()).onOverScroll(500, true);
		ShowActivity timeline = follow(show, ShowActivity.class);
		String shown = NoteEditTest.texts(timeline.getWindow().getDecorView(), new StringBuilder()).toString();
		// Each screen is finished and backed out of in turn, so home is in front again for the
		// next step.
		timeline.finish();
		NoteEditTest.back(show);
		show.get().finish();
		NoteEditTest.back(homeScreen);
		return new String[] { page, shown };
	}

	private NoteEditActivity reopen(String text) {
		// The long-click makes the card's expand edit button available, and idle lets that run
		// before the card is looked up again.
		NoteEditTest.row(home, text).findViewById(R.id.note_list_card_title).performLongClick();
		idle();
		NoteEditTest.row(home, text).findViewById(R.id.note_list_expand_edit).performClick();
		return follow(homeScreen, NoteEditActivity.class);
	}

	private String profileCard(NoteEditActivity edit) {
		return NoteEditTest.texts(edit.findViewById(R.id.card_top_container), new StringBuilder()).toString();
	}

	private String defaults(String name) {
		try {
			// Reads the template's default XML from the Templates folder in the app's files
			// directory; a read failure fails the test.
			return new String(Files.readAllBytes(new File(app.getFilesDir(), "Templates/" + name + ".xml").toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loveNoteKeepsItsEmotionEventAndRating() {
		NoteEditActivity edit = create(R.id.template_love);
		// Emotion at position 2 and event at position 1, then a tap at 0.9 of the stars, which
		// should store 5.
		String emotion = pick(edit, R.id.card_profile_emoji, 2);
		String event = pick(edit, R.id.card_profile_event, 1);
		rate(edit, 0.9f);

		LoveTemplate stored = (LoveTemplate) save(edit, "dinner for two");
		assertEquals(emotion, stored.getEmotionName());
		assertEquals(event, stored.getEventName());
		assertEquals(5, stored.getRate());
		// The picked event must be among the love template's defaults on disk.
		assertTrue(defaults("love").contains(event));

		String row = listRow("dinner for two");
		// The card on home shows the emotion and the rating.
		assertTrue(row, row.contains(emotion) && row.contains("5"));
		String[] shown = pageAndTimeline("dinner for two", "love");
		assertTrue(shown[0], shown[0].contains(event));
		assertTrue(shown[1], shown[1].contains(event));

		// After reopening, appending text must keep the emotion, event and rating unchanged.
		edit = reopen("dinner for two");
		assertTrue(profileCard(edit).contains(event));
		LoveTemplate kept = (LoveTemplate) save(edit, ", again");
		assertEquals(emotion, kept.getEmotionName());
		assertEquals(event, kept.getEventName());
		assertEquals(5, kept.getRate());
	}

	@Test
	public void slimNoteKeepsItsEmotionWeightAndAction() {
		NoteEditActivity edit = create(R.id.template_kg);
		String emotion = pick(edit, R.id.card_profile_emoji, 1);
		// The slim card's event part opens the weight wheels, not a grid, so nothing is picked
		// here.
		edit.findViewById(R.id.card_profile_event).performClick();
		idle();
		((WheelView) edit.findViewById(R.id.weight_integer)).setCurrentItem(70);
		((WheelView) edit.findViewById(R.id.weight_decimal)).setCurrentItem(5);
		// The slim action panel is opened from the toolbar, and its second item is picked.
		toolbarItem(edit.getWindow().getDecorView(), PanelType.SLIM_ACTION).performClick();
		idle();
		String action = pickInGrid(edit, 1);
		rate(edit, 0.5f);

		SlimTemplate stored = (SlimTemplate) save(edit, " after work");
		assertEquals(emotion, stored.getEmotionName());
		assertEquals("70.5", stored.getWeightValue());
		assertEquals(3, stored.getRate());
		// Picking an action puts the escaped mark, a space and the action's name into the text, so
		// the saved text is that line followed by the typed words.
		String text = "\u25cf " + action + " after work";
		assertEquals(text, new NoteHelper(app).getContent(NoteEditTest.guidOf(app, text)).trim());

		String row = listRow(text);
		assertTrue(row, row.contains("70.5"));
		String[] shown = pageAndTimeline(text, "slim");
		assertTrue(shown[0], shown[0].contains("70.5"));
		assertTrue(shown[1], shown[1].contains("70.5"));

		edit = reopen(text);
		// The reopened profile card shows the weight with a kg suffix.
		assertTrue(profileCard(edit).contains("70.5kg"));
		SlimTemplate kept = (SlimTemplate) save(edit, "!");
		assertEquals(emotion, kept.getEmotionName());
		assertEquals("70.5", kept.getWeightValue());
	}

	@Test
	public void durexNoteKeepsItsPartnerPlaceAndPosition() {
		NoteEditActivity edit = create(R.id.template_xxoo);
		// Per the getters checked below, the card's emoji part gives the someone value and its
		// event part the location.
		String someone = pick(edit, R.id.card_profile_emoji, 1);
		String place = pick(edit, R.id.card_profile_event, 2);
		toolbarItem(edit.getWindow().getDecorView(), PanelType.DUREX_ACTION).performClick();
		idle();
		// The item at index 3 of the action panel is stored as the first body position.
		String position = pickInGrid(edit, 3);
		rate(edit, 0.1f);

		DurexTemplate stored = (DurexTemplate) save(edit, "night");
		assertEquals(someone, stored.getSomeoneName());
		assertEquals(place, stored.getLocationName());
		assertEquals(position, stored.getBodyPositionName(0));
		assertEquals(1, stored.getRate());

		String row = listRow("night");
		assertTrue(row, row.contains(someone));
		String[] shown = pageAndTimeline("night", "durex");
		assertTrue(shown[0], shown[0].contains(place));
		assertTrue(shown[1], shown[1].contains(place));

		edit = reopen("night");
		assertTrue(profileCard(edit).contains(place));
		DurexTemplate kept = (DurexTemplate) save(edit, " again");
		assertEquals(someone, kept.getSomeoneName());
		assertEquals(place, kept.getLocationName());
		assertEquals(position, kept.getBodyPositionName(0));
	}

	@Test
	public void nextDaysFakeCardSuggestsTheLastTemplate() {
		// A durex note is saved first so it is the last template used.
		save(create(R.id.template_xxoo), "last night");
		// the next day: today's "no suggestion" mark of the first launch is from yesterday
		PreferenceStore.getInstance(app).putLong("fake_note_delete_time", System.currentTimeMillis() - 86400000L);
		// 86 400 000 ms is 24 hours. Home is closed and started again so it reads the changed
		// mark.
		homeScreen.close();
		homeScreen = NoteEditTest.startHome(app);
		home = homeScreen.get();
		ListView list = home.findViewById(R.id.note_list);
		// The fake card may sit past the laid-out rows, so each try scrolls to the last item
		// before looking for its title.
		NoteEditTest.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return findView(list, R.id.note_list_card_fake_title) != null;
		});

		View card = findView(list, R.id.note_list_card_fake_title);
		// Walks up from the fake title to the enclosing view with id note_list_card_title, which
		// takes the click.
		while (card.getId() != R.id.note_list_card_title) {
			card = (View) card.getParent();
		}
		card.performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		// The edit screen's title names the durex template, so the suggestion was the last
		// template used.
		assertEquals(edit.getString(R.string.durex_templet_tile),
				((TextView) edit.findViewById(R.id.nav_bar_title)).getText().toString());
	}

	/**
	 * Depth-first search for a shown view with this id; unlike findViewById it skips hidden
	 * matches and returns null when none is shown.
	 */
	private static View findView(View root, int id) {
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findView(((ViewGroup) root).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

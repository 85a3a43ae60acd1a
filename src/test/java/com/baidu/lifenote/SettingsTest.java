/*
 * Exercises the home side menu with its profile fields, the Settings screen's switches and links,
 * and the theme popup, using the UserSteps helpers after device() in setUp. Each test clicks real
 * views and reads the result back from one of several places: stored preferences, service intents
 * collected through Services, started activities, or a LoopbackServer that answers the app's web
 * requests. Several tests restart the process, or move the app to the background and back, to see
 * what is kept and which services start or stop. Waits for asynchronous work use idle or waitFor
 * rather than fixed sleeps.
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
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.lifenote.service.SyncPhotoService;
import com.baidu.lifenote.statistic.StatisticStorage;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.ui.activity.AboutActivity;
import com.baidu.lifenote.ui.activity.BrowserActivity;
import com.baidu.lifenote.ui.activity.GuideActivity;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.MusicSelActivity;
import com.baidu.lifenote.ui.activity.SettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The side menu and its profile, the Settings screen, and the themes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Runs UserSteps.device() before every test, so each test begins from the state that
		// helper sets up.
		device();
	}

	/**
	 * The profile fields belong to the home layout itself. They can be found through the home
	 * activity even while the menu is closed, only not shown.
	 */
	private static EditText nameField(Activity home) {
		return home.findViewById(R.id.name_edit_text);
	}

	private static EditText signField(Activity home) {
		return home.findViewById(R.id.sign_edit_text);
	}

	/** The header avatar slides the menu out again; closing it saves the profile. */
	private static void closeMenu(Activity home) {
		home.findViewById(R.id.home_header_avatar_btn).performClick();
		// Lets work posted by the close run before callers read the header or collect started
		// services.
		idle(500);
	}

	@Test
	public void sideMenuFromHomeShowsTheProfile() {
		HomeActivity home = home();
		// The name field exists but is hidden before the menu opens, so isShown tells an open menu
		// from a closed one.
		assertFalse(nameField(home).isShown());

		openMenu(home);

		assertTrue(nameField(home).isShown());
		assertTrue(signField(home).isShown());
		assertEquals(home.getString(R.string.cloud_unlogin),
				((TextView) home.findViewById(R.id.login_social_type)).getText().toString());
		// The whole list of texts goes into the assertion message so that a failure shows what the
		// menu did contain.
		List<String> menu = texts(home.findViewById(R.id.note_type_list));
		assertTrue(menu.toString(), menu.contains(home.getString(R.string.filter_love_title)));
		assertTrue(home.findViewById(R.id.user_home_setting).isShown());
		assertTrue(home.findViewById(R.id.cloud_sync).isShown());
	}

	@Test
	public void menuSyncAsksToLogInFirstThenSyncsByHand() {
		HomeActivity home = home();
		openMenu(home);
		home.findViewById(R.id.cloud_sync).performClick();
		// With no account, the sync entry first raises a dialog, and its positive button leads to
		// the login screen.
		tapDialog(home, R.id.positiveButton);
		Activity login = next(home);
		// The login screen must receive login_from as the byte 2. The 0 default makes a missing
		// extra fail.
		assertEquals(2, login.getIntent().getByteExtra("login_from", (byte) 0));
		signIn(login, "alice");
		runServices();
		// Object's class name matches no service, so this call only drains the started-service
		// queue left by the login. The check below then sees just the manual sync.
		Services.takeStarted(Object.class);

		openMenu(home);
		home.findViewById(R.id.cloud_sync).performClick();

		List<Intent> sync = Services.takeStarted(com.baidu.lifenote.service.SyncService.class);
		// A single tap after logging in must start exactly one SyncService intent.
		assertEquals(1, sync.size());
		assertEquals("com.baidu.lifenote.action.SYNC_FULL", sync.get(0).getAction());
		assertEquals(1, sync.get(0).getIntExtra("sync_type", 0));
	}

	@Test
	public void nicknameAndSignatureAreCutToSizeAndKeptAcrossARestart() {
		HomeActivity home = home();
		openMenu(home);
		// The ten-letter "Alexandria" comes back as "Alexandr", so the name field keeps at most
		// eight characters.
		nameField(home).setText("Alexandria");
		signField(home).setText("Every day is a small adventure worth writing down");
		assertEquals("Alexandr", nameField(home).getText().toString());
		closeMenu(home);
		// The header shows the new name as soon as the menu closes.
		assertEquals("Alexandr",
				((TextView) home.findViewById(R.id.home_header_user_name_textview)).getText().toString());

		// A process restart and a fresh home screen prove the name was stored, not just held in
		// the views.
		restartProcess();
		home = home();

		assertEquals("Alexandr",
				((TextView) home.findViewById(R.id.home_header_user_name_textview)).getText().toString());
		openMenu(home);
		assertEquals("Alexandr", nameField(home).getText().toString());
		// The 49-character signature comes back as its first 32 characters, so the signature field
		// is cut at 32 and the cut text is what gets saved.
		assertEquals("Every day is a small adventure w", signField(home).getText().toString());
	}

	@Test
	public void aNewSignatureIsAlsoSavedAsANote() {
		HomeActivity home = home();
		openMenu(home);
		signField(home).setText("Small steps every day");
		closeMenu(home);
		// Closing the menu after changing the signature queues exactly one NoteService intent, and
		// running it saves the signature as a note's content.
		assertEquals(1, Services.runNoteService());
		assertTrue(noteContents().contains("Small steps every day"));

		openMenu(home);
		closeMenu(home);
		// Opening and closing the menu again without an edit must queue no note at all.
		assertEquals(0, Services.runNoteService());
	}

	/**
	 * Collects the PanelType of each editor toolbar child whose tag is a ToolBarItem. Children
	 * with other tags, or none, are skipped.
	 */
	private static List<PanelType> toolbarPanels(Activity editor) {
		ViewGroup bar = editor.findViewById(R.id.functionLinearLayout);
		List<PanelType> panels = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i).getTag() instanceof ToolBarItem) {
				panels.add((PanelType) ((ToolBarItem) bar.getChildAt(i).getTag()).getValue());
			}
		}
		return panels;
	}

	@Test
	public void voiceRecognitionSwitchDropsTheManualTagButton() {
		HomeActivity home = home();
		Activity settings = settings(home);
		home.findViewById(R.id.add).performClick();
		// The editor that the add button opens offers the manual tag panel while voice recognition
		// is off.
		assertTrue(toolbarPanels(next(home)).contains(PanelType.TAG));

		settings.findViewById(R.id.auto_voicereg).performClick();
		assertTrue(prefs().getBoolean("voice_auto_reg", false));
		home.findViewById(R.id.add).performClick();
		// The settings screen stays open across both editor launches. The second editor is built
		// after the switch, so it reflects the new preference.
		assertFalse(toolbarPanels(next(home)).contains(PanelType.TAG));

		settings.findViewById(R.id.auto_voicereg).performClick();
		// The default is true here, so this only passes if the second tap really stored false.
		assertFalse(prefs().getBoolean("voice_auto_reg", true));
	}

	/** The app goes to the background; returns whether the photo service was started. */
	private static boolean photoServiceStartedInBackground(ActivityController<HomeActivity> home) {
		// Drains earlier started services so that only what this background transition starts is
		// counted.
		Services.takeStarted(Object.class);
		// The empty loop drains stopped services as well. The caller then reads the next stopped
		// service and must see only one caused by this transition.
		while (shadowOf(app()).getNextStoppedService() != null) {
		}
		// appInFront(false) comes before pause and stop, so the stop happens while the app counts
		// as being in the background.
		appInFront(false);
		home.pause().stop();
		boolean started = !Services.takeStarted(SyncPhotoService.class).isEmpty();
		appInFront(true);
		// The controller is brought back to resumed, so a second call starts from the same state
		// as the first.
		home.restart().start().resume();
		idle(100);
		return started;
	}

	@Test
	public void photoReminderSwitchDecidesWhetherThePhotoWatcherRunsInTheBackground() {
		home();
		// A separate HomeActivity is built here because the test needs its controller to pause,
		// stop and restart it.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(200);
		assertTrue(photoServiceStartedInBackground(home));

		Activity settings = open(new Intent(app(), SettingActivity.class));
		settings.findViewById(R.id.general_photo_album).performClick();
		// The true default means this passes only when the photo album switch wrote false.
		assertFalse(prefs().getBoolean("photo_album_state", true));

		assertFalse(photoServiceStartedInBackground(home));
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertNotNull(stopped);
		// With the switch off, no photo service starts on going to the background, and the next
		// stopped service is SyncPhotoService.
		assertEquals(SyncPhotoService.class.getName(), stopped.getComponent().getClassName());
	}

	/**
	 * A day passes: the app keeps its fake-card days as wall-clock times, which Robolectric does
	 * not move, so they are moved back a day.
	 */
	private static void nextDay() {
		// Each fake-card time that is set is moved back by 86,400,000 ms (24 × 60 × 60 × 1000).
		// Unset keys stay 0 rather than becoming a negative time.
		for (String key : new String[] { "fake_note_delete_time", "fake_note_add_time", "fake_note_disable_time" }) {
			long time = prefs().getLong(key, 0L);
			if (time != 0L) {
				prefs().putLong(key, time - 24L * 60 * 60 * 1000);
			}
		}
		// The restart makes the app read the shifted times afresh.
		restartProcess();
	}

	@Test
	public void fakeCardSwitchRemovesTheTemplateSuggestionCard() {
		HomeActivity home = home();
		home.findViewById(R.id.template_love).performClick();
		Activity editor = next(home);
		((EditText) editor.findViewById(R.id.edit_text)).setText("Dinner by the river");
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(300);
		// Services are run so that the saved note is stored before the day passes.
		runServices();

		nextDay();
		home = home();
		// After one day, the home list shows a fake card, found by its title view.
		assertNotNull(home.findViewById(R.id.note_list_card_fake_title));

		Activity settings = settings(home);
		settings.findViewById(R.id.general_fakecard).performClick();
		assertFalse(prefs().getBoolean("fake_note_enabled", true));
		nextDay();
		home = home();
		// After another day with the switch off, no fake card is shown, while the real note stays
		// in the list.
		assertNull(home.findViewById(R.id.note_list_card_fake_title));
		assertTrue(texts(home.findViewById(R.id.note_list)).contains("Dinner by the river"));
	}

	@Test
	public void settingsLinksOpenTheirScreens() throws Exception {
		// try-with-resources closes the server at the end. The links are checked against its port,
		// so the app's web addresses must lead to it.
		try (LoopbackServer server = new LoopbackServer(app())) {
			Activity settings = settings(home());
			String base = "http://127.0.0.1:" + server.server.getAddress().getPort();

			settings.findViewById(R.id.music_select_layout).performClick();
			assertTrue(next(settings) instanceof MusicSelActivity);
			settings.findViewById(R.id.about_title).performClick();
			assertTrue(next(settings) instanceof AboutActivity);

			settings.findViewById(R.id.contact_title).performClick();
			Activity feedback = next(settings);
			assertTrue(feedback instanceof BrowserActivity);
			String loaded = shadowOf((WebView) feedback.findViewById(R.id.webview)).getLastLoadedUrl();
			// The channel value is not checked, so only the prefix is compared.
			assertTrue(loaded, loaded.startsWith(base + "/feedback.php?channel="));
			settings.findViewById(R.id.qa_title).performClick();
			assertEquals(base + "/qa.php",
					shadowOf((WebView) next(settings).findViewById(R.id.webview)).getLastLoadedUrl());

			settings.findViewById(R.id.function_title).performClick();
			Activity guide = next(settings);
			assertTrue(guide instanceof GuideActivity);
			ViewPager pages = guide.findViewById(R.id.guideViewPager);
			// Jumps straight to the last page without animation. The skip button must then be
			// gone, and reaching the page must not start any activity by itself.
			pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
			idle(50);
			assertEquals(View.GONE, guide.findViewById(R.id.skipButton).getVisibility());
			assertNull(shadowOf(guide).getNextStartedActivity());
		}
	}

	@Test
	public void sendStatisticsPostsTheSavedEvents() throws Exception {
		try (LoopbackServer server = new LoopbackServer(app())) {
			// The first upload is answered with 503, so it ends without success.
			server.reply("/statistics", 503, "");
			home();
			ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
			idle(200);
			appInFront(false);
			home.pause().stop();
			// Going to the background with the app out of front must send a statistics request
			// that the server sees within the wait.
			assertNotNull(server.await("/statistics", 5));
			appInFront(true);
			home.restart().start().resume();
			Activity settings = open(new Intent(app(), SettingActivity.class));
			// Uploads from here on are accepted.
			server.reply("/statistics", 200, "");
			// the refused upload has ended (its in-progress mark is cleared)
			waitFor(() -> !StatisticStorage.getInstance(app()).getDebugEnabled());
			// Earlier requests are cleared so that the await below matches only the upload started
			// by the button.
			server.requests.clear();

			settings.findViewById(R.id.logup_title).performClick();

			LoopbackServer.Request upload = server.await("/statistics", 5);
			assertNotNull(upload);
			assertEquals("POST", upload.method);
			// A non-empty POST body shows that the saved events went out.
			assertTrue(upload.body.length > 0);
		}
	}

	@Test
	public void myArticleAppearsOnceAnArticleIsPublished() throws Exception {
		try (LoopbackServer server = new LoopbackServer(app())) {
			server.reply("/bcs/web_published.json", 200,
					"{\"title\":\"My%20trip\",\"content\":\"Read%20it\",\"url\":\"http%3A%2F%2F127.0.0.1%2Fa.html\"}");
			HomeActivity home = home();
			Activity settings = settings(home);
			// The entry stays hidden until a published article has been fetched.
			assertEquals(View.GONE, settings.findViewById(R.id.web_publish_title).getVisibility());
			// Waits until the show count has been written; the -1 default stands for absent.
			waitFor(() -> prefs().getIntOrDefault("web_publish_content_show_count", -1) >= 0);
			// The screen is brought back to the front before the entry is checked again.
			returnTo(settings);
			assertEquals(View.VISIBLE, settings.findViewById(R.id.web_publish_title).getVisibility());

			settings.findViewById(R.id.web_publish_title).performClick();
			Intent article = shadowOf(settings).getNextStartedActivity();
			// A url type of 0 and the decoded address must reach the opened screen.
			assertEquals(0, article.getIntExtra("extra_url_type", -1));
			assertEquals("http://127.0.0.1/a.html", article.getStringExtra("extra_url"));
		}
	}

	/**
	 * Reads the header bar background as a GradientDrawable and returns its default solid colour.
	 * A background of another drawable type throws ClassCastException here.
	 */
	private static int headerColour(Activity home) {
		return ((GradientDrawable) home.findViewById(R.id.home_header_bar).getBackground()).getColor()
				.getDefaultColor();
	}

	@Test
	public void aThemeChoiceRecoloursHome() {
		HomeActivity home = home();
		// Records the starting theme's header colour so the change can be shown.
		int red = headerColour(home);

		home.findViewById(R.id.home_header_right_btn).performClick();
		PopupWindow themes = shadowOf(app()).getLatestPopupWindow();
		assertTrue(themes.isShowing());
		themes.getContentView().findViewById(R.id.btn_theme_blue).performClick();

		assertEquals("blue", prefs().getString("theme", null));
		// Picking a new theme stores "blue", finishes home and starts it again with the
		// CHANGE_THEME action.
		assertTrue(home.isFinishing());
		Intent reload = shadowOf(home).getNextStartedActivity();
		assertEquals("com.baidu.lifenote.action.CHANGE_THEME", reload.getAction());
		Activity blue = open(reload);
		// The blue header must be exactly 0xFF2F7BD0.
		assertEquals(0xFF2F7BD0, headerColour(blue));
		assertTrue(red != headerColour(blue));

		blue.findViewById(R.id.home_header_right_btn).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_theme_blue).performClick();
		// Choosing the theme already in use leaves the screen running.
		assertFalse(blue.isFinishing());
	}
}

/*
 * Drives the About, agreement, experience-programme, privacy, feedback and Q&A screens from
 * Settings with Robolectric, and checks Home's published-article banner against a LoopbackServer
 * started fresh for each test. Each test taps a view, takes the activity that tap started through
 * UserSteps.next, and reads that activity's text views or the URL its web view last loaded. Every
 * expected page URL is built from base, because the server writes its own address into the app's
 * server setting when it starts. The banner tests script the server's reply and build Home. They
 * then alternate idling the main looper with real sleeps, so Home's timers fire and the server
 * thread can answer.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.lifenote.ui.activity.AboutActivity;
import com.baidu.lifenote.ui.activity.BrowserActivity;
import com.baidu.lifenote.ui.activity.ContentActivity;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.SettingActivity;
import com.baidu.lifenote.util.PreferenceStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * About, the user-experience programme and agreement pages, privacy, feedback and Q&A
 * pages, and the "my article" banner fed by a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class)
public class AboutPagesTest {

	/**
	 * Created in setUp and stopped in tearDown, so each test gets its own port and its own list of
	 * recorded requests.
	 */
	private LoopbackServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		UserSteps.device();
		// The constructor starts the server on a free loopback port and stores its address under
		// ServerConfig.KEY_BASE_URL. That is how the app's pages and requests reach this server.
		server = new LoopbackServer(RuntimeEnvironment.getApplication());
		base = "http://127.0.0.1:" + server.server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stops the server at once, so its port and handler thread do not carry over into the next
		// test.
		server.close();
	}

	@Test
	public void aboutShowsVersionAndShareLabel() {
		// Taps About in a freshly started Settings screen and returns the activity that tap
		// started.
		Activity about = open(settings(), R.id.about_title);
		assertTrue(about instanceof AboutActivity);
		assertEquals("V1.0", text(about, R.id.appVerTextView));
		assertEquals("@" + about.getString(R.string.app_name), text(about, R.id.sharetextView));
	}

	@Test
	public void experienceProgrammeShowsItsTextAndKeepsTheCheckboxChoice() {
		Activity about = open(settings(), R.id.about_title);
		Activity page = open(about, R.id.expProfileButton);
		assertTrue(page instanceof ContentActivity);
		String text = text(page, R.id.contentTextView);
		assertTrue(text, text.startsWith("User Experience Programme"));
		// The text ends with the channel title followed by the channel "1000a", the same channel
		// the feedback URL carries.
		assertTrue(text, text.endsWith(page.getString(R.string.channel_title) + "1000a"));
		CheckBox box = page.findViewById(R.id.upCheckbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		// The application starts fresh for each test, so the box begins checked.
		assertTrue("joined unless the user left", box.isChecked());

		// Unchecking must be stored, not just shown: a page newly opened from the same About
		// screen reads the choice back as unchecked.
		box.performClick();
		CheckBox again = open(about, R.id.expProfileButton).findViewById(R.id.upCheckbox);
		assertFalse(again.isChecked());
	}

	@Test
	public void agreementShowsItsText() {
		Activity page = open(open(settings(), R.id.about_title), R.id.userProfileButton);
		assertTrue(page instanceof ContentActivity);
		assertFalse(page.isFinishing());
		String text = text(page, R.id.contentTextView);
		assertTrue(text, text.startsWith("User Agreement"));
		// The agreement reuses ContentActivity but hides the programme checkbox.
		assertEquals(View.GONE, page.findViewById(R.id.upCheckbox).getVisibility());
	}

	@Test
	public void privacyOpensTheServersPageOutside() {
		Activity about = open(settings(), R.id.about_title);
		about.findViewById(R.id.security_button).performClick();
		// Privacy hands its URL to an outside viewer through ACTION_VIEW rather than the in-app
		// browser, so the test reads the started intent, not a web view.
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(base + "/privacy.html", intent.getDataString());
	}

	@Test
	public void feedbackLoadsTheFeedbackPageWithDeviceDetails() {
		Activity page = open(settings(), R.id.contact_title);
		assertTrue(page instanceof BrowserActivity);
		String url = loadedUrl(page);
		// Only the prefix and the fixed version part are checked, because cuid and ua depend on
		// the device.
		assertTrue(url, url.startsWith(base + "/feedback.php?channel=1000a&cuid="));
		assertTrue(url, url.contains("&ver=1&verName=V1.0&ua="));
	}

	@Test
	public void qaLoadsTheQaPage() {
		Activity page = open(settings(), R.id.qa_title);
		assertEquals(base + "/qa.php", loadedUrl(page));
	}

	@Test
	public void publishedArticleShowsABannerWhoseTapOpensIt() throws Exception {
		// The reply's fields are percent-encoded ("%20" for each space). The banner check below
		// expects "My first article", so the app must decode them.
		server.reply("/bcs/web_published.json", 200,
				"{\"title\":\"My%20first%20article\",\"content\":\"Read%20it\",\"url\":\"" + base + "/a/1.html\"}");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home sends the request only after its timer runs, which is why awaitRequest idles the
		// looper between its checks.
		LoopbackServer.Request request = awaitRequest("/bcs/web_published.json");
		assertNotNull(request);
		assertNotNull(request.header("x-lifenote-ua"));

		TextView tip = awaitBanner(home, "My first article");
		// The article URL is kept in preferences under "web_publish_url". Settings' "my article"
		// entry, checked at the end of this test, opens it from there.
		assertEquals(base + "/a/1.html", PreferenceStore.getInstance(home).getString("web_publish_url", null));
		tip.performClick();
		Activity article = UserSteps.next(home);
		assertTrue(article instanceof BrowserActivity);
		assertEquals(base + "/a/1.html", loadedUrl(article));
		assertEquals(home.getString(R.string.web_publish_title), text(article, R.id.titleTextview));

		// Settings' "my article" opens it too
		assertEquals(base + "/a/1.html", loadedUrl(open(settings(), R.id.web_publish_title)));
	}

	@Test
	public void anAnswerWithABlankFieldShowsNoBanner() throws Exception {
		// Here content is a single space, which counts as a blank field, so no banner may appear.
		server.reply("/bcs/web_published.json", 200, "{\"title\":\"Hello\",\"content\":\" \",\"url\":\"x\"}");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull(awaitRequest("/bcs/web_published.json"));
		// Half a second more of looper time, so a banner would already be showing if one had been
		// scheduled.
		idle(500);
		// -1 is the default returned for an absent key, so this asserts that the show count was
		// never written.
		assertEquals(-1, PreferenceStore.getInstance(home).getIntOrDefault("web_publish_content_show_count", -1));
		assertTrue(UserSteps.texts(home.getWindow().getDecorView()).stream().noneMatch(t -> t.contains("Hello")));
		// with nothing published, Settings shows no "my article" entry
		assertFalse(settings().findViewById(R.id.web_publish_title).isShown());
	}

	/**
	 * Each call builds and starts a new Settings activity, so it reads the preferences as they are
	 * at that moment.
	 */
	private static Activity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Taps the view and opens the activity it started. */
	private static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return UserSteps.next(from);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric's WebView shadow records the last URL passed to loadUrl on the R.id.webview
	 * view.
	 */
	private static String loadedUrl(Activity browser) {
		return shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Runs Home's timers until the request came in (the task asks 3 s after the start). */
	private LoopbackServer.Request awaitRequest(String path) throws InterruptedException {
		// At most 100 rounds of 100 ms looper time each: 10 s of Home time, well past the 3 s
		// delay. Returns null if nothing arrived, so the caller's assertNotNull fails.
		for (int i = 0; i < 100; i++) {
			idle(100);
			// Zero seconds makes await scan the recorded requests once (plus its own 20 ms sleep)
			// instead of blocking while the looper stands still.
			LoopbackServer.Request request = server.await(path, 0);
			if (request != null) {
				return request;
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Waits (running the banner timers) until a banner shows the text. */
	private static TextView awaitBanner(HomeActivity home, String text) throws InterruptedException {
		// The banner counts as shown only when the view exists, is visible through all its parents
		// and shows exactly the given text.
		BooleanSupplier shown = () -> {
			TextView tip = home.findViewById(R.id.floating_banner_tip);
			return tip != null && tip.isShown() && text.equals(tip.getText().toString());
		};
		// Up to 100 rounds. The real sleep lets the HTTP reply arrive on other threads, and the
		// 500 ms of looper time runs whatever banner work was posted.
		for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(500);
		}
		// Asserting after the loop means a timeout fails with the expected banner text in the
		// message.
		assertTrue("banner \"" + text + "\"", shown.getAsBoolean());
		return home.findViewById(R.id.floating_banner_tip);
	}

	private static void idle(long millis) {
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

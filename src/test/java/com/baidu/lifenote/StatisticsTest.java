/*
 * Runs Home against a LoopbackServer that records each request the app makes and can be told how
 * to answer. A tap on Home creates an event; sending the app to the background lets it upload the
 * session's batch. The tests then read the recorded requests and the batch file's length.
 * Foreground state is faked through the ActivityManager process list. Each test gets a new server
 * in setUp, and tearDown closes it.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.statistic.StatisticPrefs;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.SettingActivity;
import com.baidu.util.ChiperEncrypt;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Usage statistics reach the loopback statistics server in a batch, the activation
 * request on each return to the foreground, and the contact upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class)
public class StatisticsTest {

	/** The device's contacts: two phone numbers. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returns the same two rows for any query. The values fill the caller's projection columns
		 * in order, and the upload test reads them back as name, number and contact id.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "Ann Lee", "+1 555 0100", 7L });
			cursor.addRow(new Object[] { "Bo Chen", "+1 555 0199", 9L });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception {
		UserSteps.device();
		// Made before each test, so requests recorded by one test never reach the next.
		server = new LoopbackServer(app);
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void eventsOfTheSessionArriveInABatchAndTheFileIsEmptied() throws Exception {
		ActivityController<HomeActivity> home = useHome();
		// Leaving for the background is what prompts the batch upload here.
		toBackground(home);

		LoopbackServer.Request upload = server.await("/statistics", 5);
		assertNotNull("statistics upload", upload);
		assertEquals("POST", upload.method);
		// The body is decrypted first, because the batch travels encrypted.
		assertTrue(events(upload.body).contains("\"id\":\"300026\""));
		// await returns quietly on timeout, so the assertion after it is what fails the test.
		await(() -> batchFile().length() == 0);
		assertEquals(0, batchFile().length());
	}

	@Test
	public void aRefusedUploadKeepsTheEventsForSettingsUploadNow() throws Exception {
		// A 500 answer must leave the events in the batch file.
		server.reply("/statistics", 500, "");
		ActivityController<HomeActivity> home = useHome();
		toBackground(home);
		assertNotNull(server.await("/statistics", 5));
		// Gives the app's thread time to handle the refused answer before the file is measured.
		Thread.sleep(200);
		long kept = batchFile().length();
		assertTrue("events kept", kept > 0);

		// Cleared so the next await finds the Settings upload, not the earlier refused one.
		server.requests.clear();
		server.reply("/statistics", 200, "");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.logup_title).performClick();
		LoopbackServer.Request upload = server.await("/statistics", 5);
		assertNotNull("upload from Settings", upload);
		assertTrue(events(upload.body).contains("\"id\":\"300026\""));
		await(() -> batchFile().length() == 0);
		assertEquals(0, batchFile().length());
	}

	@Test
	public void leavingTheExperienceProgrammeStopsUploads() throws Exception {
		// Turned off before Home is built, so the whole session runs outside the programme.
		StatisticPrefs.getInstance(app).putBoolean("statistic_user_exp_project", false);
		ActivityController<HomeActivity> home = useHome();
		toBackground(home);
		// Events are still written locally even though none may be sent.
		await(() -> batchFile().length() > 0);
		assertTrue("events still saved", batchFile().length() > 0);
		Thread.sleep(300);
		// After the pause, the server must have recorded no statistics request.
		assertNull(server.await("/statistics", 0));
	}

	@Test
	public void activationIsAskedOnEachReturnToTheForeground() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		LoopbackServer.Request first = server.await("/activate", 5);
		assertNotNull(first);
		// The first start sends actype=0; a return to the front sends actype=1.
		assertEquals("actype=0", first.query);
		assertTrue(first.header("x-lifenote-ua").length() > 0);

		server.requests.clear();
		toBackground(home);
		// Marked as foreground again before restarting, so the app sees a return to the front.
		inForeground(true);
		home.restart().resume();
		LoopbackServer.Request again = server.await("/activate", 5);
		assertNotNull(again);
		assertEquals("actype=1", again.query);
	}

	@Test
	public void contactsAreUploadedAtMostOnceIn30Days() throws Exception {
		// Registered under the contacts authority so the app's contact query reaches the two fixed
		// rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Robolectric.buildActivity(HomeActivity.class).setup();
		Services.runNoteService();
		LoopbackServer.Request upload = server.await("/contacts", 5);
		assertNotNull(upload);
		JSONArray contacts = new JSONArray(upload.bodyText());
		assertEquals(2, contacts.length());
		assertEquals("Ann Lee", contacts.getJSONObject(0).getString("name"));
		assertEquals("+1 555 0100", contacts.getJSONObject(0).getString("number"));
		assertEquals(7L, contacts.getJSONObject(0).getLong("contact_id"));

		// Empties the queue of started services, so the next check sees only what the second Home
		// starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// drained
		}
		Robolectric.buildActivity(HomeActivity.class).setup();
		// A second Home right after the upload must not ask NoteService to read contacts again.
		assertTrue(Services.takeStarted(NoteService.class).stream().noneMatch(
				i -> "com.baidu.lifenote.action.READ_USER_CONTACT".equals(i.getAction())));
	}

	/** Home, with a tap that logs an event (the search button, 300026). */
	private ActivityController<HomeActivity> useHome() throws InterruptedException {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(200);
		home.get().findViewById(R.id.home_header_search_btn).performClick();
		Thread.sleep(100); // the event is built on the app's statistics thread
		return home;
	}

	/** The user leaves the app: the system no longer reports it in front, and Home stops. */
	private void toBackground(ActivityController<HomeActivity> home) {
		// Reported as in the background before pause and stop, so checks made while stopping
		// already see it.
		inForeground(false);
		home.pause().stop();
		idle(100);
	}

	private void inForeground(boolean foreground) {
		// A one-entry process list naming this app and pid; only its importance changes,
		// FOREGROUND or CACHED.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private static File batchFile() {
		// Empty after a successful upload, non-empty while events wait.
		return new File(FileUtil.getTmpDir(), "bh");
	}

	/** The uploaded batch, decrypted the way the app's storage encrypted it. */
	private static String events(byte[] body) throws Exception {
		ChiperEncrypt cipher = new ChiperEncrypt();
		// The cipher is initialised before any decryption.
		cipher.ChiperInit();
		return new String(cipher.AESDecrypt(body), "UTF-8");
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 250 times, each with 20 ms of sleep and 20 ms of looper time, so it waits
		// about 5 s of real time at most and never fails by itself.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(20);
		}
	}
}

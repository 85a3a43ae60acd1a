/*
 * Runs Settings' update check and home's quiet check against a loopback server, with storage and
 * network faked through Robolectric shadows. setUp registers free space and a mounted SD card and
 * picks a 2G mobile connection. It fills a 40000-byte seeded random APK and serves it at /apk,
 * cutting the ranged request that starts at 0 at half the file so the downloader must resume,
 * while ranges records each request's RANGE header. offer puts an update reply for version 99 at
 * /update, and the tests drive the dialog, notification 128 and the install intent. The download
 * runs off the main thread, so the tests poll with await while idling the main looper by hand.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.baidu.lifenote.task.AbsNotifyTask;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.SettingActivity;
import com.baidu.lifenote.ui.fragment.CustomDialogFragment;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings' update check against a loopback update server, the change-log dialog, the
 * resumable APK download with its MD5 check and the install intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class)
public class UpdateTest {

	/**
	 * Body of the served APK, filled from Random(7) in setUp.
	 */
	private final byte[] apk = new byte[40000];
	/** RANGE headers of the APK requests, in order (null for the size probe). */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	private LoopbackServer server;
	/** Whether the APK is sent without a length, as a server that does not know it. */
	private boolean chunked;
	/**
	 * The Settings screen built by checkUpdate, read by dialog and awaitStartedActivity.
	 */
	private SettingActivity activity;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// host: a mounted SD card with free space, and a 2G connection (a device reports a type name)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A mounted volume at the external directory, so the app finds an SD card.
		shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
				new StorageVolumeBuilder("sd", Environment.getExternalStorageDirectory(), "sd",
						Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		// Mobile with an EDGE subtype is the 2G default; the Wi-Fi tests replace it.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");

		// Seed 7 gives the same bytes, and so the same MD5, on every run.
		new Random(7).nextBytes(apk);
		server = new LoopbackServer(app);
		// The APK: the first ranged request breaks off after half the file.
		server.server.createContext("/apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("RANGE");
			ranges.add(range);
			// The start offset is the digits of the header: "bytes=20000-" gives 20000. A request
			// without the header is the size probe and starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
			// A ranged request from 0 gets only the first 20000 bytes, so the first download
			// breaks off halfway. Every other request gets the bytes up to the end.
			int to = range != null && from == 0 ? apk.length / 2 : apk.length;
			// 206 for ranged requests and 200 for the probe. With chunked set, a length of 0 makes
			// the server send the body without a Content-Length.
			exchange.sendResponseHeaders(range == null ? 200 : 206, chunked ? 0 : to - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk, from, to - from);
			}
		});
	}

	@After
	public void tearDown() {
		server.close();
		// Unregisters the notify task id 128 used by the download after each test.
		AbsNotifyTask.unregister(128);
	}

	@Test
	public void newerVersionShowsItsChangelog() throws Exception {
		// The checksum matches the served bytes, so only the dialog text is checked.
		offer(md5(apk));
		Dialog dialog = checkUpdate();
		assertNotNull("update dialog", dialog);
		String text = ((TextView) dialog.findViewById(R.id.msgTextview)).getText().toString();
		assertTrue(text, text.startsWith("Faster notes"));
	}

	@Test
	public void acceptedUpdateIsDownloadedResumedCheckedAndInstalled() throws Exception {
		offer(md5(apk));
		// Accepting the dialog starts the download.
		checkUpdate().findViewById(R.id.positiveButton).performClick();

		Intent install = awaitStartedActivity();
		assertNotNull("install intent", install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data is the file path, and the file is named after version 99.
		File file = new File(install.getData().getPath());
		assertEquals("lifenote_99.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// size probe, the broken-off first part, then the rest from where it stopped
		assertEquals(3, ranges.size());
		// Index 1 is the ranged request from 0 that is cut at half; index 2 resumes at 20000, half
		// of the 40000 bytes.
		assertEquals("bytes=0-", ranges.get(1));
		assertEquals("bytes=" + apk.length / 2 + "-", ranges.get(2));
	}

	@Test
	public void wrongMd5IsRefused() throws Exception {
		// A checksum that does not match the served bytes.
		offer("0123456789abcdef0123456789abcdef");
		checkUpdate().findViewById(R.id.positiveButton).performClick();

		assertNull("no install for a wrong checksum", awaitStartedActivity());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until notification 128 exists and is no longer ongoing, which marks the end of the
		// download.
		await(() -> shadowOf(manager).getNotification(128) != null
				&& (shadowOf(manager).getNotification(128).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		// the last notification tells of the failure, not of a finished download
		String text = String.valueOf(shadowOf(shadowOf(manager).getNotification(128)).getContentText());
		assertTrue(text, text.startsWith(activity.getString(R.string.str_network_unavailable)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateOfUnknownSizeWithoutChecksumIsInstalled() throws Exception {
		// The response carries no length and the reply no apkmd5; the download should still
		// complete and install.
		chunked = true;
		offer(null);
		checkUpdate().findViewById(R.id.positiveButton).performClick();

		Intent install = awaitStartedActivity();
		assertNotNull("install intent", install);
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void noNewerVersionSaysUpToDate() throws Exception {
		// status 0 with vercode 1 offers no newer version: no dialog, only a toast with the verNew
		// text.
		server.reply("/update", 200, "{\"clientupdate\":{\"status\":\"0\",\"vercode\":\"1\"}}");
		assertNull(checkUpdate());
		assertEquals(activity.getString(R.string.verNew), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onWifiTheUpdateDownloadsWithoutAsking() throws Exception {
		// On Wi-Fi no dialog is shown and the download starts at once, so checkUpdate returns
		// null.
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		offer(md5(apk));
		assertNull(checkUpdate());
		assertNotNull("install intent", awaitStartedActivity());
	}

	@Test
	public void homeOffersAFoundUpdateAfterANoteIsSavedOn2G() throws Exception {
		offer(md5(apk));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home's check runs only once the main clock is advanced; six seconds is enough here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotNull("quiet check", server.await("/update", 5));
		// A short real sleep lets the answer arrive off the main thread before the looper runs its
		// callback; no dialog may show yet.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(home.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.TAG));

		// A local broadcast of a created note is what makes home offer the update it found.
		Intent saved = new Intent("com.baidu.lifenote.action.SAVE_NOTE_DONE");
		saved.putExtra("save_type", NoteService.SaveType.CREATE);
		LocalBroadcastManager.getInstance(home).sendBroadcast(saved);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag(CustomDialogFragment.TAG);
		assertNotNull("update dialog after the save", fragment);
		String text = ((TextView) fragment.getDialog().findViewById(R.id.msgTextview)).getText().toString();
		assertTrue(text, text.startsWith("Faster notes"));
	}

	@Test
	public void onWifiHomeDownloadsQuietlyAndOffersTheInstallOnLeavingOnceADay() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		offer(md5(apk));
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotNull("quiet check", server.await("/update", 5));
		// Three requests (the probe, the cut first part and the resume) and task 128 no longer
		// running mean the whole file was fetched.
		await(() -> ranges.size() == 3 && !AbsNotifyTask.isRunning(128));
		File file = new File(StorageUtils.getUpdateDirectory(home), "lifenote_99.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Home's quiet download does not start the installer.
		assertNull("downloaded without installing", shadowOf(home).getNextStartedActivity());

		// Leaving the app offers the install of the downloaded file.
		leave(controller);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = shadowOf(home).getNextStartedActivity();
		assertNotNull("install offered on leaving", install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());

		// Coming back and leaving again on the same day must not offer it again; the loop waits up
		// to 30 times 50 ms for any started activity.
		controller.restart().resume();
		leave(controller);
		for (int i = 0; i < 30 && shadowOf(home).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull("once a day", shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void on2GHomeLeavesAHalfDownloadedUpdateUnfinished() throws Exception {
		offer(md5(apk));
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotNull("quiet check", server.await("/update", 5));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(StorageUtils.getUpdateDirectory(home), "lifenote_99.apk");
		// A half file is written where the download is kept, as a broken-off earlier download
		// would leave it.
		Files.write(file.toPath(), Arrays.copyOf(apk, apk.length / 2));

		// Leaving on 2G makes one resume attempt: only two requests follow and the file stays
		// short.
		leave(controller);
		// the size probe, then the resume, which stops at its first progress
		await(() -> ranges.size() == 2 && !AbsNotifyTask.isRunning(128));
		// This wait only runs out about 5 s; if any activity were started, the assert below would
		// fail.
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertNull("no install over 2G", shadowOf(home).getNextStartedActivity());
		assertTrue(file.length() < apk.length);
	}

	/** The user leaves the app: the system no longer reports it in front, and the screen stops. */
	private static void leave(ActivityController<HomeActivity> controller) {
		// The process is reported as cached while the screen pauses and stops, so the app sees
		// itself in the background. Afterwards importance is set back to foreground on the same
		// process object.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				controller.get().getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		controller.pause().stop();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	private void offer(String md5) {
		// The download URL points at this server's /apk on its real port.
		String base = "http://127.0.0.1:" + server.server.getAddress().getPort();
		// A null md5 leaves out the apkmd5 field altogether; the change log "Faster notes" is what
		// the dialog tests look for.
		server.reply("/update", 200, "{\"clientupdate\":{\"status\":\"1\",\"vercode\":\"99\",\"downurl\":\""
				+ base + "/apk\",\"size\":\"" + apk.length + (md5 == null ? "" : "\",\"apkmd5\":\"" + md5)
				+ "\",\"changelog\":\"Faster notes\",\"isforce\":\"0\"}}");
	}

	/** Taps Settings' update entry and waits for the answer; returns the dialog shown, if any. */
	private Dialog checkUpdate() throws Exception {
		// A new Settings screen on each call, kept in activity for later lookups.
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.update_title).performClick();
		assertNotNull(server.await("/update", 5));
		// Any of four outcomes ends the wait: a dialog, a started activity, the up-to-date toast,
		// or a running task 128.
		await(() -> dialog() != null || shadowOf(activity).peekNextStartedActivity() != null
				|| activity.getString(R.string.verNew).equals(ShadowToast.getTextOfLatestToast())
				|| AbsNotifyTask.isRunning(128));
		return dialog();
	}

	private Dialog dialog() {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(CustomDialogFragment.TAG);
		// null when no fragment with CustomDialogFragment.TAG has been added.
		return fragment == null ? null : fragment.getDialog();
	}

	/** Waits until the download ends: the started activity, or null when none came. */
	private Intent awaitStartedActivity() throws Exception {
		// First waits for an APK request, so the next wait cannot end before the download task has
		// started.
		await(() -> !ranges.isEmpty());
		// Then waits until an activity starts or task 128 stops; getNextStartedActivity takes the
		// intent, so later checks see only newer ones.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null || !AbsNotifyTask.isRunning(128));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms of real sleep plus 20 ms of main-looper time is about 5 s. On
		// time-out it returns without failing, and the caller's assert reports it.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void setNetwork(int type, String typeName) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection to what a device reports for this network type.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static String md5(byte[] data) throws Exception {
		// BigInteger with sign 1 keeps the digest positive, and %032x pads the hex to 32 digits,
		// putting back the leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}

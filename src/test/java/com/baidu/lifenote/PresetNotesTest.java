/*
 * Robolectric tests of work done at start and in the background: the preset notes added once on
 * the first start, and a plug-in database found in external storage that is imported, deleted and
 * announced by a local broadcast. Also covers the reminder raised for a new camera photo, which
 * leads through the lock screen and home screen to a picture note. Notes are saved by SAVE_NOTE
 * intents to NoteService, which the app starts from a worker thread. awaitSaves polls for them,
 * and Services.run performs them. Results are then read back through the content provider helpers
 * query and column.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.provider.DatabaseContextWrapper;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.NoteDbHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.SyncPhotoService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.PatternLockActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Preset notes, the input method's plug-in notes and the photo reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class PresetNotesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartListsPresetNotes() throws Exception {
		// A first start with nothing imported, so the preset notes are loaded and their saves
		// queued.
		Activity home = StartApp.run(8);
		// Waits for the three saves before running them.
		List<Intent> saves = awaitSaves(3);
		assertEquals(3, saves.size());
		Services.run(NoteService.class, saves);
		idle();

		assertEquals(3, column(Notes.getNotesUri(), "guid", "active=1").size());
		List<String> tags = column(Tags.getTagsUri(), "identifier", null);
		// Sorted because the provider's row order is not fixed.
		tags.sort(null);
		assertEquals(Arrays.asList("idea", "life", "study"), tags);
		// the welcome picture was copied into its note's folder
		try (Cursor c = query(Resources.getResourcesUri(), "note_guid", "hash", "mime")) {
			assertTrue(c.moveToFirst());
			assertEquals("image/jpeg", c.getString(2));
			assertTrue(new File(FileUtil.getNoteDir(c.getString(0)), FileUtil.toDataFileName(c.getString(1))).isFile());
		}
		// The list reloads on another thread, so listsSoon polls until all three preset texts
		// show.
		assertTrue(listsSoon(home, "Welcome to LifeNote. Write down a moment of your day here.",
				"Add a picture or a voice recording to a note with the buttons below the text.",
				"Swipe from the left to open your notebooks and settings."));

		// the presets come once: the next start adds none
		StartApp.run(8);
		// awaitSaves(1) returns empty after its rounds run out, which shows no save was queued.
		assertEquals(0, awaitSaves(1).size());
	}

	@Test
	public void pluginDatabaseIsImportedAndRemoved() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "baidu/ime/lifenote/databases");
		// Builds the plug-in database with the app's own NoteDbHelper schema, placed in the given
		// external directory by DatabaseContextWrapper.
		SQLiteDatabase db = new NoteDbHelper(new DatabaseContextWrapper(app, dir.getPath()), "lifenote.db")
				.getWritableDatabase();
		db.insert("notes", null, note("ime-1", true));
		// An inactive note, which the import must skip.
		db.insert("notes", null, note("ime-2", false));
		ContentValues content = new ContentValues();
		content.put("note_guid", "ime-1");
		content.put("content", "<div>typed on the keyboard</div>");
		db.insert("tb_notescontents", null, content);
		ContentValues tag = new ContentValues();
		tag.put("guid", "tag-1");
		tag.put("note_guid", "ime-1");
		tag.put("identifier", "idea");
		tag.put("active", 1);
		db.insert("tags", null, tag);
		ContentValues resource = new ContentValues();
		resource.put("guid", "res-1");
		resource.put("note_guid", "ime-1");
		resource.put("mime", "audio/aac");
		resource.put("hash", "0123456789abcdef0123456789abcdef");
		resource.put("active", 1);
		db.insert("resources", null, resource);
		db.close();
		File file = new File(dir, "lifenote.db");
		List<String> broadcasts = new ArrayList<>();
		// Records the actions of local broadcasts, so the test can check the done signal arrives
		// exactly once.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, new IntentFilter("com.baidu.lifenote.action.SYNC_PLUGIN_DATA_DONE"));

		StartApp.run(8);
		// Waits up to 100 rounds of 50 ms for the import to delete the file.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(50);
		}
		idle();

		assertFalse(file.exists());
		assertEquals(Arrays.asList("com.baidu.lifenote.action.SYNC_PLUGIN_DATA_DONE"), broadcasts);
		// Only the active note ime-1 is imported, and no preset note is added beside it.
		assertEquals(Arrays.asList("ime-1"), column(Notes.getNotesUri(), "guid", null));
		assertEquals(Arrays.asList("<div>typed on the keyboard</div>"), column(NoteContents.getContentsUri(), "content", null));
		assertEquals(Arrays.asList("idea"), column(Tags.getTagsUri(), "identifier", "note_guid='ime-1'"));
		// The resource row arrives with its guid and its link to ime-1.
		assertEquals(Arrays.asList("res-1"), column(Resources.getResourcesUri(), "guid", "note_guid='ime-1'"));
		// with plug-in notes present, no preset notes are added
		assertEquals(0, awaitSaves(1).size());
	}

	@Test
	public void newCameraPhotoRaisesReminderLeadingToImageNote() throws Exception {
		FakeMediaStore.register();
		// leaveApp puts the app in the background and creates the photo service. The photo added
		// just after is new enough to raise one notification.
		SyncPhotoService service = leaveApp();
		File photo = newPhoto("Camera/IMG_0001.jpg", 0);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.notification_cell, notification.contentView.getLayoutId());
		Intent lock = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PatternLockActivity.class.getName(), lock.getComponent().getClassName());
		// The notification opens the lock screen and carries the photo's path in the "launchProp"
		// extra.
		assertEquals(photo.getPath(), lock.getStringExtra("launchProp"));

		// tapping it: the pattern check lets the user through to the home screen, which opens
		// the editor with the photo
		Activity pattern = Robolectric.buildActivity(PatternLockActivity.class, lock).setup().get();
		idle();
		// The lock screen's next start is passed on to Home, which starts the editor for the
		// photo.
		Intent next = shadowOf(pattern).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle();
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(CreateNoteParam.Type.IMAGE.ordinal(), edit.getIntExtra("create_type", -1));
		Activity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
		idle();
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle();
		Services.run(NoteService.class, awaitSaves(1));

		try (Cursor c = query(Resources.getResourcesUri(), "note_guid", "hash", "width", "height")) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// 64 × 48 is the size newPhoto writes, so the photo is stored unscaled.
			assertEquals(64, c.getInt(2));
			assertEquals(48, c.getInt(3));
			assertTrue(new File(FileUtil.getNoteDir(c.getString(0)), FileUtil.toDataFileName(c.getString(1))).isFile());
		}
		// The service was built by hand, so it is also destroyed by hand.
		service.onDestroy();
	}

	@Test
	public void screenshotsAndOldPhotosRaiseNoReminder() throws Exception {
		FakeMediaStore.register();
		SyncPhotoService service = leaveApp();
		// A screenshot and a camera photo added 60 seconds ago both raise nothing, as the
		// assertion below shows.
		newPhoto("Screenshots/Screenshot_1.jpg", 0);
		newPhoto("Camera/IMG_0002.jpg", 60);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		service.onDestroy();
	}

	/** Home screen, then the user leaves the app: the photo service is started. */
	private SyncPhotoService leaveApp() {
		StartApp.host();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		// Reports the app's process as cached, so when Home stops the app sees itself out of the
		// front.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		home.pause().stop();
		// Stopping Home must start the photo service exactly once. Only onCreate runs on the
		// instance built from that intent.
		List<Intent> started = Services.takeStarted(SyncPhotoService.class);
		assertEquals(1, started.size());
		return Robolectric.buildService(SyncPhotoService.class, started.get(0)).create().get();
	}

	/** A picture file in DCIM that the media scanner adds, taken the given seconds ago. */
	private File newPhoto(String path, int secondsAgo) throws Exception {
		// Every photo is 64 × 48. DATE_ADDED is in seconds, moved back by secondsAgo.
		File photo = Images.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path), 64, 48);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - secondsAgo);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Idles so the change the insert causes reaches the service's observer on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return photo;
	}

	/**
	 * Builds a plug-in note row: the title repeats the guid, it is marked dirty, and it is tagged
	 * as coming from the input method's package.
	 */
	private static ContentValues note(String guid, boolean active) {
		ContentValues values = new ContentValues();
		values.put("guid", guid);
		values.put("title", guid);
		values.put("created", System.currentTimeMillis());
		values.put("updated", System.currentTimeMillis());
		values.put("active", active ? 1 : 0);
		values.put("dirty", 1);
		values.put("fromApp", "com.baidu.input");
		return values;
	}

	/** The list is reloaded on the home screen's work thread: waits a few seconds for its rows. */
	static boolean listsSoon(Activity home, String... texts) throws InterruptedException {
		ListView list = home.findViewById(R.id.note_list);
		// Up to 60 rounds of a 50 ms sleep and 100 ms of looper time. Each text counts once if any
		// row shows it, and every text must be found in the same round.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int found = 0;
			for (String text : texts) {
				for (int row = 0; row < list.getAdapter().getCount(); row++) {
					if (StartApp.shows(list.getAdapter().getView(row, null, list), text)) {
						found++;
						break;
					}
				}
			}
			if (found == texts.length) {
				return true;
			}
		}
		return false;
	}

	private static void idle() {
		// Two seconds of looper time, twice the idle used in PictureTest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private Cursor query(Uri uri, String... columns) {
		// Returns the open cursor, so the caller must close it, as the try blocks do.
		return app.getContentResolver().query(uri, columns, null, null, null);
	}

	/**
	 * Reads the one column as strings, and returns an empty list when no row matches.
	 */
	private List<String> column(Uri uri, String column, String selection) {
		List<String> values = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, null, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	/** The SAVE_NOTE intents started within a few seconds (the loader saves on its own thread). */
	private static List<Intent> awaitSaves(int count) throws InterruptedException {
		List<Intent> saves = new ArrayList<>();
		// Up to 40 rounds of 50 ms. Intents with other actions are left out of the result. It may
		// return more than count if one round brings several saves, and fewer if time runs out.
		for (int i = 0; i < 40 && saves.size() < count; i++) {
			for (Intent intent : Services.takeStarted(NoteService.class)) {
				if ("com.baidu.lifenote.action.SAVE_NOTE".equals(intent.getAction())) {
					saves.add(intent);
				}
			}
			if (saves.size() < count) {
				Thread.sleep(50);
			}
		}
		return saves;
	}
}

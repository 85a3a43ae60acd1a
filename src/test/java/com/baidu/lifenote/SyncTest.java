package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.bsfs.FolderStore;
import com.baidu.bsfs.StoreHttpHandler;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.ui.activity.LoginActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.activity.SplashActivity;
import com.baidu.lifenote.ui.helper.NoteCreateHelper;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.sapi2.SapiWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Cloud sync: SyncService against the bsfs store served on 127.0.0.1, two phones of one
 * user played by swapping the app's local storage between sign-outs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class SyncTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private LoopbackServer server;
	private File store;
	private File stashes;
	private String device = "A";
	private String uid;
	/** What reached the store: "METHOD uri". */
	private final List<String> storeRequests = new CopyOnWriteArrayList<>();
	/** A PUT of a key with this prefix is answered 503 once. */
	private volatile String failPutOnce;
	/** The store answers 401 (the account token is refused). */
	private volatile boolean refuseAccount;
	private final List<Intent> syncDone = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		// the host has free space and Wi-Fi (a new process per test: UserSteps.FreshApplication)
		app = RuntimeEnvironment.getApplication();
		StartApp.host();
		stashes = folder.getRoot();
		store = new File(stashes, "store");
		final StoreHttpHandler handler = new StoreHttpHandler(store);
		server = new LoopbackServer(app).mount("/bsfs", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				storeRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				if (refuseAccount) {
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
				String fail = failPutOnce;
				if (fail != null && "PUT".equals(exchange.getRequestMethod()) && query.startsWith("key=" + fail)) {
					failPutOnce = null;
					exchange.sendResponseHeaders(503, -1);
					exchange.close();
					return;
				}
				handler.handle(exchange);
			}
		});
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncDone.add(intent);
			}
		}, new IntentFilter("com.baidu.lifenote.action.SYNC_DONE"));
		// the user opens the app
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void noteWrittenAndSyncedReachesTheStore() throws Exception {
		login("alice");
		String guid = newNote("bought milk");
		assertEquals(0, runStartedSync());
		assertTrue(remoteRecord("tb_notes/?guid=" + guid).contains("\"guid\":\"" + guid + "\""));
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + guid).contains("bought milk"));
		assertEquals("0", noteColumn(guid, "dirty"));
	}

	@Test
	public void noteFromAnotherDeviceArrives() throws Exception {
		login("alice");
		String guid = newNote("written on A");
		assertEquals(0, runStartedSync());
		switchDevice("B");
		assertNull(noteColumn(guid, "guid"));
		assertEquals(0, syncNow());
		assertTrue(syncDone.get(syncDone.size() - 1).getBooleanExtra("sync_database_updated", false));
		assertEquals("1", noteColumn(guid, "active"));
		assertTrue(localContent(guid).contains("written on A"));
	}

	@Test
	public void editsAndDeletesFollowBothWays() throws Exception {
		login("alice");
		String kept = newNote("kept");
		String goneOnB = newNote("deleted on B");
		String goneOnA = newNote("deleted on A");
		assertEquals(0, runStartedSync());
		switchDevice("B");
		assertEquals(0, syncNow());
		editNote(kept, "kept, edited on B");
		deleteNote(goneOnB);
		assertEquals(0, runStartedSync());
		switchDevice("A");
		assertEquals(0, syncNow());
		assertTrue(localContent(kept).contains("kept, edited on B"));
		assertNull(noteColumn(goneOnB, "guid"));
		editNote(kept, "kept, edited on A");
		deleteNote(goneOnA);
		assertEquals(0, runStartedSync());
		switchDevice("B");
		assertEquals(0, syncNow());
		assertTrue(localContent(kept).contains("kept, edited on A"));
		assertNull(noteColumn(goneOnA, "guid"));
		assertNull(remoteRecord("tb_notes/?guid=" + goneOnA));
	}

	@Test
	public void conflictIsResolvedByTheMergeStrategy() throws Exception {
		login("alice");
		String guid = newNote("shared");
		assertEquals(0, runStartedSync());
		switchDevice("B");
		assertEquals(0, syncNow());
		editNote(guid, "B's version");
		assertEquals(0, runStartedSync());
		switchDevice("A");
		editNote(guid, "A's version");
		assertEquals(0, runStartedSync());
		// the remote entry wins the note; the local edit lives on as a note of its own
		assertTrue(localContent(guid).contains("B's version"));
		Cursor copy = app.getContentResolver().query(NoteContents.getContentsUri(), new String[] {"note_guid"},
				"note_guid<>? AND content LIKE ?", new String[] {guid, "%A's version%"}, null);
		assertTrue(copy.moveToFirst());
		String copyGuid = copy.getString(0);
		copy.close();
		assertEquals("1", noteColumn(copyGuid, "active"));
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + copyGuid).contains("A's version"));
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + guid).contains("B's version"));
	}

	@Test
	public void bodyMissingLocallyIsFetchedOnOpen() throws Exception {
		login("alice");
		// the upload breaks off after the note's row: its body stays on A for now
		failPutOnce = "tb_notescontents";
		String guid = newNote("the body");
		assertEquals(1, runStartedSync());
		switchDevice("B");
		assertEquals(0, syncNow());
		assertEquals("1", noteColumn(guid, "active"));
		assertNull(localContent(guid));
		switchDevice("A");
		assertEquals(0, syncNow());
		switchDevice("B");
		Activity show = Robolectric.buildActivity(NoteShowActivity.class,
				new Intent(app, NoteShowActivity.class).putExtra("note_guid", guid)).setup().get();
		// the page loads the note on a worker thread, which waits for the download it asked for
		Intent download = null;
		TextView content = null;
		for (int i = 0; i < 300 && (content == null || content.getText().length() == 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Intent started : Services.takeStarted(SyncService.class)) {
				if ("com.baidu.lifenote.action.DOWNLOAD_CONTENT".equals(started.getAction())) {
					download = started;
					Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
				}
			}
			content = show.findViewById(R.id.note_view_content);
		}
		assertNotNull(download);
		assertEquals("tb_notescontents/?note_guid=" + guid, download.getStringExtra("file_path"));
		assertEquals("the body", content.getText().toString());
		assertTrue(localContent(guid).contains("the body"));
	}

	@Test
	public void syncWithoutLoginIsSkipped() throws Exception {
		String guid = newNote("not signed in");
		assertEquals(9, runStartedSync());
		assertTrue(storeRequests.isEmpty());
		assertEquals("1", noteColumn(guid, "dirty"));
	}

	@Test
	public void refusedAccountEndsTheSyncWith11AndKeepsTheNote() throws Exception {
		login("alice");
		refuseAccount = true;
		String guid = newNote("kept while refused");
		assertEquals(11, runStartedSync());
		assertEquals("1", noteColumn(guid, "dirty"));
		refuseAccount = false;
		assertEquals(0, syncNow());
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + guid).contains("kept while refused"));
	}

	@Test
	public void anotherAccountOnThePhoneKeepsEachAccountsNotes() throws Exception {
		login("alice");
		String alice = uid;
		String aliceNote = newNote("alice's note");
		assertEquals(0, runStartedSync());
		AccountUtil.logout(app, AccountUtil.LoginMode.USER_LOGIN, (byte) 0);
		login("bob");
		awaitGone(app.getDatabasePath(alice + "_note.db"));
		// bob's sync runs on bob's storage, not on the client built for alice
		String bobNote = newNote("bob's note");
		assertEquals(0, runStartedSync());
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + bobNote).contains("bob's note"));
		AccountUtil.logout(app, AccountUtil.LoginMode.USER_LOGIN, (byte) 0);
		login("alice");
		// her data was cleared with its sync state: the sync brings her note back, deletes nothing
		assertEquals(0, syncNow());
		assertTrue(localContent(aliceNote).contains("alice's note"));
		assertTrue(remoteRecord("tb_notescontents/?note_guid=" + aliceNote).contains("alice's note"));
	}

	// ---- the user's steps, through the app's own classes

	/** Signs in on the login screen (the sign-in stand-in's form) and runs NoteService LOG_IN. */
	private void login(String name) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SapiWebView web = login.findViewById(R.id.sapi_webview);
		((EditText) web.findViewWithTag(SapiWebView.TAG_ACCOUNT)).setText(name);
		web.findViewWithTag(SapiWebView.TAG_SUBMIT).performClick();
		Services.runNoteService();
		shadowOf(Looper.getMainLooper()).idle();
		uid = PreferenceStore.getInstance(app).getString("user_id", null);
	}

	private String newNote(String text) {
		Draft draft = new Draft(app, null, null);
		draft.setContent(text);
		save(draft);
		return draft.getGuid();
	}

	private void editNote(String guid, String text) {
		Draft draft = new Draft(app, guid, null);
		draft.setContent(text);
		save(draft);
	}

	/** Saves as the editor does: NoteCreateHelper, then NoteService SAVE_NOTE with the parcelled draft. */
	private void save(Draft draft) {
		NoteCreateHelper.getInstance().saveDraft(draft, app);
		Services.runNoteService();
	}

	private void deleteNote(String guid) {
		Intent intent = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null, app, NoteService.class);
		intent.putExtra("note_guid", guid);
		app.startService(intent);
		Services.runNoteService();
	}

	/** The user's manual sync (UserHomeView cloud_sync, pull-to-refresh). */
	private int syncNow() throws InterruptedException {
		SyncService.startSyncManually(app);
		return runStartedSync();
	}

	/**
	 * Runs the last SYNC_FULL the app started (queued ones collapse into one, as in SyncService)
	 * on a SyncService and returns the sync_result of its SYNC_DONE.
	 */
	private int runStartedSync() throws InterruptedException {
		Intent intent = null;
		for (Intent started : Services.takeStarted(SyncService.class)) {
			if ("com.baidu.lifenote.action.SYNC_FULL".equals(started.getAction())) {
				intent = started;
			}
		}
		assertNotNull("no sync started", intent);
		int before = syncDone.size();
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, intent).create();
		service.startCommand(0, 1);
		for (int i = 0; i < 1000 && syncDone.size() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.destroy();
		assertTrue("no SYNC_DONE", syncDone.size() > before);
		return syncDone.get(syncDone.size() - 1).getIntExtra("sync_result", -1);
	}

	// ---- what the phone and the store hold

	/** A record of the user's part of the store, null when it has none (or deleted it). */
	private String remoteRecord(String key) throws IOException {
		byte[] data = new FolderStore(new File(store, "database/" + uid)).read(key);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private String noteColumn(String guid, String column) {
		return queryOne(Notes.getNotesUri(), column, "guid=?", guid);
	}

	private String localContent(String guid) {
		return queryOne(NoteContents.getContentsUri(), "content", "note_guid=?", guid);
	}

	private String queryOne(Uri uri, String column, String selection, String arg) {
		Cursor cursor = app.getContentResolver().query(uri, new String[] {column}, selection, new String[] {arg}, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** NoteService LOG_IN clears other users' data on a thread of its own. */
	private static void awaitGone(File file) throws InterruptedException {
		for (int i = 0; i < 300 && file.exists(); i++) {
			Thread.sleep(10);
		}
		assertTrue(file + " still there", !file.exists());
	}

	/**
	 * Another phone of the same user: sign out, put this phone's local storage (database, sync
	 * state, user folder) aside, bring the other phone's back (none: an empty one) and sign in.
	 */
	private void switchDevice(String to) throws IOException {
		File userDir = new File(FileUtil.getCacheRoot());
		AccountUtil.logout(app, AccountUtil.LoginMode.USER_LOGIN, (byte) 0);
		shadowOf(Looper.getMainLooper()).idle();
		File dbDir = app.getDatabasePath(uid + "_note.db").getParentFile();
		File aside = new File(stashes, device);
		File back = new File(stashes, to);
		moveAll(userDir.getParentFile(), aside, "user-" + uid);
		moveAll(dbDir, aside, uid + "_note.db");
		moveAll(back, userDir.getParentFile(), "user-" + uid);
		moveAll(back, dbDir, uid + "_note.db");
		device = to;
		login("alice");
	}

	private static void moveAll(File fromDir, File toDir, String prefix) throws IOException {
		toDir.mkdirs();
		File[] files = fromDir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith(prefix)) {
				Files.move(file.toPath(), new File(toDir, file.getName()).toPath());
			}
		}
	}
}

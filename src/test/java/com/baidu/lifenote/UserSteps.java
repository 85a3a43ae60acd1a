package com.baidu.lifenote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.service.VoiceService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.fragment.CustomDialogFragment;
import com.baidu.lifenote.util.PreferenceStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the job tests: what a user does (taps, drawing, typing in the sign-in form)
 * and what the host does (running started services and activities, a fresh process per test).
 */
final class UserSteps {

	private UserSteps() {
	}

	/**
	 * The app's Application, started the way a new process starts it: with none of the singletons
	 * a previous test left behind (Robolectric keeps one class loader for all tests).
	 */
	public static final class FreshApplication extends LifeNoteApplication {
		@Override
		protected void attachBaseContext(android.content.Context base) {
			freshProcess();
			super.attachBaseContext(base);
		}
	}

	/**
	 * The process ends and the app is started again: what it kept in memory is gone, its files
	 * and preferences stay (Robolectric keeps the one Application object, so its onCreate runs
	 * again).
	 */
	static void restartProcess() {
		freshProcess();
		((LifeNoteApplication) app()).onCreate();
	}

	private static void freshProcess() {
		String[][] fields = {
				{ "com.baidu.lifenote.util.PreferenceStore", "instance" },
				{ "com.baidu.lifenote.util.PreferenceManager", "instance" },
				{ "com.baidu.lifenote.util.DefaultSettings", "instance" },
				{ "com.baidu.lifenote.util.ServerConfig", "instance" },
				{ "com.baidu.lifenote.util.LocationHelper", "instance" },
				{ "com.baidu.lifenote.util.ContactListUploader", "instance" },
				{ "com.baidu.lifenote.provider.ContentGateway", "instance" },
				{ "com.baidu.lifenote.helper.NoteStore", "appContext" },
				{ "com.baidu.lifenote.common.FileUtil", "provider" },
				{ "com.baidu.lifenote.task.AbsLinkHandler", "appContext" },
				{ "com.baidu.lifenote.ui.helper.ResourceManager", "instance" },
				{ "com.baidu.lifenote.ui.helper.AudioFileQuery", "instance" },
				{ "com.baidu.lifenote.ui.helper.TagManager", "instance" },
				{ "com.baidu.lifenote.ui.helper.WeatherIconManager", "instance" },
				{ "com.baidu.lifenote.ui.helper.SyncHelper", "instance" },
				{ "com.baidu.lifenote.ui.helper.TemplateManager", "instance" },
				{ "com.baidu.lifenote.ui.helper.ClassifyManager", "instance" },
				{ "com.baidu.lifenote.ui.helper.NoteLoader", "instance" },
				{ "com.baidu.lifenote.template.items.TemplateCache", "instance" },
				{ "com.baidu.lifenote.client.SyncManager", "instance" },
				{ "com.baidu.lifenote.audio.AudioPlayer", "instance" },
				{ "com.baidu.lifenote.audio.SoundEffectPlayer", "instance" },
				{ "com.baidu.lifenote.statistic.StatisticPrefs", "instance" },
				{ "com.baidu.lifenote.statistic.StatisticStorage", "instance" },
				{ "com.baidu.lifenote.statistic.StatisticsUploader", "instance" },
				{ "com.baidu.lifenote.statistic.StatisticManager", "instance" },
				{ "com.baidu.lifenote.ui.activity.SplashActivity", "launchHelper" },
				{ "com.baidu.sapi2.SapiAccountManager", "instance" },
				{ "com.baidu.sapi2.SapiAccountManager", "appContext" },
				{ "com.baidu.clientupdate.ClientUpdater", "instance" },
				{ "android.support.v4.content.LocalBroadcastManager", "mInstance" } };
		for (String[] field : fields) {
			set(field[0], field[1], null);
		}
		set("com.baidu.lifenote.util.PreferenceStore", "versionState", (byte) 0);
		set("com.baidu.lifenote.ui.activity.BaseActivity", "appInForeground", false);
		set("com.baidu.lifenote.ui.activity.BaseLockableActivity", "autoLockSeconds", 5L);
		set("com.baidu.lifenote.service.SyncService", "syncing", false);
		set("com.baidu.lifenote.service.SyncService", "cancelled", false);
	}

	private static void set(String type, String name, Object value) {
		try {
			Field field = Class.forName(type).getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type + "." + name, e);
		}
	}

	/**
	 * Host part: free storage, Wi-Fi, a wall clock that shows the time the app reads (Robolectric's
	 * own starts in 1970, so the framework's DateUtils.isToday would disagree with the app's
	 * System.currentTimeMillis), and the VoiceService binder that the system hands to bindService.
	 */
	static void device() {
		StartApp.host();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		VoiceService voice = Robolectric.buildService(VoiceService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VoiceService.class),
				voice.onBind(new Intent()));
	}

	/** Whether the app's process is the one in front (another app's screen covers it when not). */
	static void appInFront(boolean front) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app().getPackageName();
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static PreferenceStore prefs() {
		return PreferenceStore.getInstance(app());
	}

	/** The app's start from the launcher, through to Home (the start chain of StartApp). */
	static HomeActivity home() {
		Activity activity = StartApp.run(8);
		assertTrue("start ended on " + activity.getClass().getSimpleName(), activity instanceof HomeActivity);
		runServices();
		return (HomeActivity) activity;
	}

	/** Taps the header avatar, which slides the side menu (UserHomeView) in. */
	static void openMenu(Activity home) {
		home.findViewById(R.id.home_header_avatar_btn).performClick();
		idle(500);
	}

	/** Side menu, then its Settings link. */
	static Activity settings(Activity home) {
		openMenu(home);
		home.findViewById(R.id.user_home_setting).performClick();
		return next(home);
	}

	/** Settings' "Log in" row, then the sign-in form with the given name, then NoteService's LOG_IN. */
	static void logIn(Activity settings, String name) {
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		signIn(next(settings), name);
		runServices();
	}

	/** Taps a button of the app's dialog (CustomDialogFragment) shown by the activity. */
	static void tapDialog(Activity activity, int buttonId) {
		idle(100);
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag(CustomDialogFragment.TAG);
		assertNotNull("no dialog shown", dialog);
		dialog.getDialog().findViewById(buttonId).performClick();
		idle(100);
	}

	/** The contents of the active notes in the database of the current user. */
	static List<String> noteContents() {
		NoteHelper notes = new NoteHelper(app());
		notes.query(Notes.getNotesUri(), "active=1", null);
		List<String> contents = new ArrayList<>();
		for (int i = 0; i < notes.getCount(); i++) {
			String content = notes.getContent(notes.getFullNote(i).getGuid());
			contents.add(content == null ? null : content.trim());
		}
		notes.close();
		return contents;
	}

	/** The texts the view shows (itself and its visible children), in layout order. */
	static List<String> texts(View view) {
		List<String> found = new ArrayList<>();
		collect(view, found);
		return found;
	}

	private static void collect(View view, List<String> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/**
	 * Lets the main looper and the app's worker threads run until the condition holds, for at most
	 * 5 s (the app loads some screens and lists on its own threads).
	 */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle(50);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the activity that the given one started last (fails when it started none). */
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		return open(intent);
	}

	static Activity open(Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				StartApp.activityClass(intent), intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		idle(50);
		return controller.get();
	}

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

	/** The activity (opened by {@link #open}) comes back to the front, as when the screen above it closes. */
	static void returnTo(Activity activity) {
		CONTROLLERS.get(activity).pause().stop().restart().start().resume();
		idle(50);
	}

	/** The user switches to another app (the activity saves its state) and comes back to it. */
	static void leaveAndReturn(Activity activity) {
		CONTROLLERS.get(activity).pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		idle(50);
	}

	/** Runs the NoteService intents the app started, then lets the main looper deliver. */
	static void runServices() {
		Services.runNoteService();
		idle(50);
	}

	/** Types the name into the sign-in form of a LoginActivity and submits it. */
	static void signIn(Activity login, String name) {
		View root = login.getWindow().getDecorView();
		((EditText) root.findViewWithTag("sapi_account")).setText(name);
		root.findViewWithTag("sapi_submit").performClick();
		idle(50);
	}

	/** A finger tap (down and up) in the middle of the view. */
	static void tap(View view) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent release = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(press);
		view.dispatchTouchEvent(release);
		press.recycle();
		release.recycle();
		idle(50);
	}

	/** Draws a line through the cells (0..8, row by row) of a 3x3 pattern view. */
	static void draw(View view, int... cells) {
		int cell = Math.min(view.getWidth(), view.getHeight()) / 3;
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, cells[0], cell);
		for (int c : cells) {
			touch(view, down, MotionEvent.ACTION_MOVE, c, cell);
		}
		touch(view, down, MotionEvent.ACTION_UP, cells[cells.length - 1], cell);
		idle(150);
	}

	private static void touch(View view, long down, int action, int index, int cell) {
		float x = (index % 3) * cell + cell / 2f;
		float y = (index / 3) * cell + cell / 2f;
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}

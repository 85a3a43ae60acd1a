/*
 * Drives the app's launch under Robolectric and prints each screen it reaches. host() gives the
 * process free storage and a connected Wi-Fi network. run() builds the launcher activity, then
 * repeatedly advances the main looper, prints the visible views and builds whatever activity the
 * current one started. On the guide screen it plays the user's swipe and tap. runStartedServices
 * mixes real sleeps with looper time so that the app's worker threads and its queued note services
 * can finish; start() chains all of this twice around a process restart.
 */
package com.baidu.lifenote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.baidu.lifenote.ui.activity.GuideActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric (the host here): launches the launcher activity, lets its
 * timers run, follows every activity it starts and prints what each screen shows.
 * Run with: mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		// Allows up to 8 screens; the chain stops earlier as soon as an activity starts nothing.
		Activity first = run(8);
		// The services the first launch queued run before printing, so the final screen shows
		// their effect.
		runStartedServices();
		print(first);
		System.out.println("first launch ends on " + first.getClass().getSimpleName());
		UserSteps.restartProcess();
		Activity second = run(8);
		System.out.println("second launch ends on " + second.getClass().getSimpleName());
	}

	/** Host part: runs the note services the app started, while its background work goes on. */
	static void runStartedServices() throws InterruptedException {
		// Ends only after three rounds in a row in which runNoteService returns 0; any nonzero
		// round resets the count. Results 2,0,0,0, for example, take four rounds.
		for (int quiet = 0; quiet < 3; ) {
			// The real sleep lets the app's own threads progress, while idleFor advances the
			// paused main looper's clock so posted and delayed messages run.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			quiet = Services.runNoteService() == 0 ? quiet + 1 : 0;
		}
		// One more second of looper time handles callbacks posted by the last services.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Host part: free space on the data folders and a connected Wi-Fi network, as a device has. */
	public static void host() {
		// Block count, free blocks and available blocks, so half of each folder is free.
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the field is set by reflection for code that reads
		// getTypeName.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** Follows the start chain from the launcher activity. */
	public static Activity run(int maxScreens) {
		// host is applied on every call, before the activity exists, so the launcher's first
		// checks already see storage and network.
		host();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				com.baidu.lifenote.ui.activity.SplashActivity.class).setup();
		Activity activity = controller.get();
		for (int i = 0; i < maxScreens; i++) {
			// One second of looper time per screen lets messages delayed by up to a second fire
			// before checking for a started activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			print(activity);
			// getNextStartedActivity consumes the intent, so each started activity is followed
			// once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Only the guide screen waits for the user; any other screen that starts nothing ends
			// the chain.
			if (next == null && activity instanceof GuideActivity) {
				// the user's part on a first run: page to the last guide page and tap start
				ViewPager pager = activity.findViewById(R.id.guideViewPager);
				// Jumps without animation to the last page; with 3 pages that is item 2.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				System.out.println("(user taps start)");
				activity.findViewById(R.id.skipButton).performClick();
				// Read again, because the click is what starts the next activity.
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null) {
				break;
			}
			Class<? extends Activity> type = activityClass(next);
			System.out.println("-> " + type.getSimpleName() + " (" + next.getAction() + ")");
			// Built from the intent itself so its action and extras reach the new screen; the
			// previous controller is left as it is.
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		// The last activity reached. If the budget runs out, this one was built in the final round
		// and never printed.
		return activity;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent must name an explicit component; the unchecked cast takes it to be an
			// activity class.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		// Starts from the decor view so the whole window is listed.
		print(activity.getWindow().getDecorView(), "  ");
	}

	/** Whether a visible text view on the screen shows the text. */
	public static boolean shows(View view, String text) {
		// Views that are not VISIBLE hide their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// Substring match: "shopping list" also matches a row reading "shopping list 2".
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only text views with non-empty text are printed; lists print their row count instead.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof AbsListView) {
			System.out.println(indent + view.getClass().getSimpleName() + " with "
					+ ((AbsListView) view).getCount() + " rows");
		}
		// List views are view groups too, so their child rows are visited after the count line.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The indent is not deepened, so the output is a flat list under the screen
				// header.
				print(group.getChildAt(i), indent);
			}
		}
	}
}

/*
 * Robolectric tests of the pattern lock: setting it from Settings by drawing twice, refusing short
 * or mismatched drawings, asking for it at start and after time away, logging out after five wrong
 * tries or a forgotten pattern, and turning it off. Most tests first call setPattern, which logs
 * "alice" in and stores PATTERN. The shared preference keys "golden_pattern" and
 * "patternlock_state" are then checked as the stored result. Each screen is followed by reading
 * the intent the previous one started and building it with next(), and returnTo lets Settings see
 * the result.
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
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.LoginActivity;
import com.baidu.lifenote.ui.activity.PatternLockActivity;
import com.baidu.lifenote.util.AccountUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The pattern lock, set and cleared from Settings and asked for on start and on return. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class PatternLockTest {

	/**
	 * Both drawings have five nodes, above the minimum of four that the refusal test expects.
	 * WRONG shares only its first and last node with PATTERN, so it is a different drawing of the
	 * same length.
	 */
	private static final int[] PATTERN = { 0, 1, 2, 5, 8 };
	private static final int[] WRONG = { 0, 3, 6, 7, 8 };

	@Before
	public void setUp() {
		// Runs before every test. patternIsSetByDrawingItTwice checks that the switch is off once
		// alice logs in, so the tests depend on no lock being set at this point.
		device();
	}

	private static View patternView(Activity lock) {
		return lock.findViewById(R.id.pattern_lock);
	}

	/**
	 * Casts the view to TextView, so the id must name one, or a ClassCastException follows.
	 */
	private static String tip(Activity lock, int id) {
		return ((TextView) lock.findViewById(id)).getText().toString();
	}

	/**
	 * Read only after returnTo, so Settings has handled the lock screen's result and redrawn its
	 * switch.
	 */
	private static boolean lockSwitchOn(Activity settings) {
		return ((Checkable) settings.findViewById(R.id.login_switcher)).isChecked();
	}

	/** A logged-in user turns the lock on in Settings and draws PATTERN twice; returns Settings. */
	private static Activity setPattern() {
		Activity settings = settings(home());
		logIn(settings, "alice");
		settings.findViewById(R.id.pattern_lock_layout).performClick();
		// next builds the activity that the row click started, which here is the create screen.
		Activity lock = next(settings);
		draw(patternView(lock), PATTERN);
		// The second, matching drawing is the one that stores the pattern and finishes the lock
		// screen.
		draw(patternView(lock), PATTERN);
		returnTo(settings);
		return settings;
	}

	@Test
	public void patternIsSetByDrawingItTwice() {
		Activity settings = settings(home());
		logIn(settings, "alice");
		assertFalse(lockSwitchOn(settings));

		settings.findViewById(R.id.pattern_lock_layout).performClick();
		// Peeks rather than takes, so the intent stays queued for next() on the following line.
		Intent create = shadowOf(settings).peekNextStartedActivity();
		assertEquals("com.baidu.lifenote.action.PATTERN_CREATE", create.getAction());
		Activity lock = next(settings);
		draw(patternView(lock), PATTERN);
		// After one drawing only the prompt to redraw appears, and nothing is stored yet.
		assertEquals(lock.getString(R.string.pl_redraw_pattern), tip(lock, R.id.pattern_lock_set_tip));
		assertNull(prefs().getString("golden_pattern", null));
		draw(patternView(lock), PATTERN);

		// The stored value is checked by its length of 32 characters, not compared with the
		// drawing.
		assertEquals(32, prefs().getString("golden_pattern", "").length());
		assertTrue(prefs().getBoolean("patternlock_state", false));
		assertTrue(lock.isFinishing());
		// Settings reads result code 2 when the lock screen finishes after a pattern has been
		// created.
		assertEquals(2, shadowOf(lock).getResultCode());
		returnTo(settings);
		assertTrue(lockSwitchOn(settings));
	}

	@Test
	public void differentSecondDrawingOrTooShortOneIsRefused() {
		Activity settings = settings(home());
		logIn(settings, "alice");
		settings.findViewById(R.id.pattern_lock_layout).performClick();
		Activity lock = next(settings);

		// Three nodes are too few. The message is formatted with 4, the smallest count the screen
		// accepts.
		draw(patternView(lock), 0, 1, 2);
		assertEquals(String.format(lock.getString(R.string.pl_err_nodes_underflow), 4),
				tip(lock, R.id.pattern_lock_set_tip));

		// After the refusal, a valid first drawing followed by a different second one is rejected
		// as not the same.
		draw(patternView(lock), PATTERN);
		draw(patternView(lock), WRONG);
		assertEquals(lock.getString(R.string.pl_err_pattern_not_same), tip(lock, R.id.pattern_lock_set_tip));
		assertNull(prefs().getString("golden_pattern", null));
		assertFalse(prefs().getBoolean("patternlock_state", false));
		// The screen stays open for another try, and neither preference key has been written.
		assertFalse(lock.isFinishing());
	}

	@Test
	public void nextStartAsksForPatternAndOpensHomeOnlyAfterTheRightOne() {
		setPattern();

		// With a pattern stored, the start opens the lock screen instead of the home screen.
		Activity lock = StartApp.run(8);
		assertTrue(lock instanceof PatternLockActivity);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.pattern_lock_check_top).getVisibility());
		draw(patternView(lock), WRONG);
		// One wrong try leaves 4. The next test shows that the fifth wrong try logs the user out.
		assertEquals(String.format(lock.getString(R.string.pl_unlock_remain_retry_times), 4),
				tip(lock, R.id.pattern_lock_check_tip));
		// A wrong drawing starts nothing.
		assertNull(shadowOf(lock).peekNextStartedActivity());

		draw(patternView(lock), PATTERN);
		assertTrue(next(lock) instanceof HomeActivity);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void fiveWrongPatternsLogOutAndGoHome() {
		setPattern();
		// Takes the starts queued while setPattern ran, so the runNoteService count asserted below
		// covers only what follows.
		Services.takeStarted(Object.class);
		Activity lock = StartApp.run(8);

		// Four wrong tries still leave the user logged in.
		for (int i = 0; i < 4; i++) {
			draw(patternView(lock), WRONG);
		}
		assertFalse(AccountUtil.isUnlogin(app()));
		draw(patternView(lock), WRONG);

		assertTrue(AccountUtil.isUnlogin(app()));
		assertFalse(AccountUtil.isLoggedIn());
		// The logout queues exactly one note-service start before the lock screen goes home with
		// result code 3.
		assertEquals(1, Services.runNoteService());
		assertTrue(next(lock) instanceof HomeActivity);
		assertEquals(3, shadowOf(lock).getResultCode());
	}

	@Test
	public void turningTheLockOffAsksForThePatternAndClearsIt() {
		Activity settings = setPattern();

		// With the lock on, the same row opens the check screen, not the create screen.
		settings.findViewById(R.id.pattern_lock_layout).performClick();
		Intent check = shadowOf(settings).peekNextStartedActivity();
		assertEquals("com.baidu.lifenote.action.PATTERN_CHECK", check.getAction());
		assertEquals(3, check.getIntExtra("flag", 0));
		Activity lock = next(settings);
		// The back button shows in this mode, unlike the check at start, which shows the top view.
		assertEquals(View.VISIBLE, lock.findViewById(R.id.pattern_lock_header_back_btn).getVisibility());
		draw(patternView(lock), PATTERN);

		// Clearing writes an empty string instead of removing the key, so the null default is not
		// returned.
		assertEquals("", prefs().getString("golden_pattern", null));
		assertFalse(prefs().getBoolean("patternlock_state", true));
		returnTo(settings);
		assertFalse(lockSwitchOn(settings));
		// With the pattern cleared, a start goes straight to the home screen.
		assertTrue(StartApp.run(8) instanceof HomeActivity);
	}

	@Test
	public void returningAfterMoreThanAutoLockSecondsAsksForThePattern() {
		setPattern();
		// Home is built directly. The idle and the clear drop anything it started during setup, so
		// later reads see only what the return starts.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(500);
		shadowOf(home.get()).clearNextStartedActivities();

		// 3 seconds away asks for nothing and 6 seconds asks for the pattern, so the auto-lock
		// time lies between the two.
		inBackground(home, 3000);
		assertNull(shadowOf(home.get()).getNextStartedActivity());

		inBackground(home, 6000);
		Intent check = shadowOf(home.get()).getNextStartedActivity();
		assertNotNull(check);
		assertEquals("com.baidu.lifenote.action.PATTERN_CHECK", check.getAction());
	}

	/**
	 * The user leaves the app (another app comes to the front) for the given time and returns. The
	 * app reads the wall clock, which Robolectric does not move, so the time away is taken off the
	 * leaving time the app recorded.
	 */
	private static void inBackground(ActivityController<HomeActivity> home, long millis) {
		// The app is marked as not in front before Home stops, so stopping counts as leaving the
		// app.
		appInFront(false);
		home.pause().stop();
		long left = prefs().getLong("app_deactivate_time", 0L);
		// Checks that the leaving time was written just now, within 2 seconds of the clock.
		assertTrue(Math.abs(System.currentTimeMillis() - left) < 2000);
		// For example, with left = T and millis = 6000, the app reads T − 6000 on return and
		// counts 6 seconds away.
		prefs().putLong("app_deactivate_time", left - millis);
		appInFront(true);
		home.restart().start().resume();
		idle(100);
	}

	@Test
	public void forgottenPatternLogsOutAndLogsInAgainThenGoesHome() {
		setPattern();
		Activity lock = StartApp.run(8);

		// Tapping "forget" logs out at once and starts the login screen.
		lock.findViewById(R.id.pattern_lock_forget).performClick();
		assertTrue(AccountUtil.isUnlogin(app()));
		Intent login = shadowOf(lock).peekNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Activity loginScreen = next(lock);
		signIn(loginScreen, "alice");
		runServices();
		assertFalse(AccountUtil.isUnlogin(app()));

		// Robolectric does not pass the login result back by itself. Feeding it to the lock screen
		// makes that screen start Home with auto_sync set.
		shadowOf(lock).receiveResult(login, shadowOf(loginScreen).getResultCode(), null);
		Intent home = shadowOf(lock).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("auto_sync", false));
	}

	@Test
	public void turningTheLockOnWhileLoggedOutLogsInFirstThenCreatesThePattern() {
		// No logIn here, so tapping the row first shows a dialog whose positive button leads to
		// login.
		HomeActivity home = home();
		Activity settings = settings(home);

		settings.findViewById(R.id.pattern_lock_layout).performClick();
		tapDialog(settings, R.id.positiveButton);
		Activity login = next(settings);
		signIn(login, "alice");
		runServices();

		// After sign-in the create screen is started from Home, so the intent is read from Home's
		// shadow, not from Settings.
		Intent create = shadowOf(home).getNextStartedActivity();
		assertEquals(PatternLockActivity.class.getName(), create.getComponent().getClassName());
		assertEquals("com.baidu.lifenote.action.PATTERN_CREATE", create.getAction());
	}
}

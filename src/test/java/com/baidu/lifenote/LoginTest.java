/*
 * Drives sign-in from Settings with Robolectric: the login screen, a third-party sign-in screen,
 * the silent-login dialog and logout. Tests start from Home and Settings and sign in through the
 * SDK page's tagged views. They then run the NoteService intents the app started, through
 * Services, and idle the main looper so results reach the screens. Checks read the stored
 * "user_id" preference, the per-user note database, AccountUtil's login state and which of
 * Settings' three account rows are visible. writeNote saves a note through the real editor, so
 * tests can follow a note across login and logout.
 */
package com.baidu.lifenote;

import static com.baidu.lifenote.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.LoginActivity;
import com.baidu.lifenote.ui.activity.TransparentActivity;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.sapi2.SapiWebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Login from Settings, the move of the notes, logout, silent login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class LoginTest {

	@Before
	public void setUp() {
		device();
	}

	/** Home's "new note" button, the text, Save, then NoteService. */
	private static void writeNote(HomeActivity home, String text) {
		home.findViewById(R.id.add).performClick();
		// next(home) returns the activity the tap started, here the note editor.
		Activity editor = next(home);
		((EditText) editor.findViewById(R.id.edit_text)).setText(text);
		editor.findViewById(R.id.nav_bar_save).performClick();
		// Idling lets the save post its work. runServices then performs the NoteService intent the
		// save started, so the note is stored before the test reads it.
		idle(300);
		runServices();
	}

	private static String menuLoginLabel(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.login_social_type)).getText().toString();
	}

	@Test
	public void userLogsInFromSettings() {
		Activity settings = settings(home());
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		Activity login = next(settings);
		assertTrue(login instanceof LoginActivity);
		signIn(login, "alice");
		// Exactly one NoteService intent ran, the one that successful sign-in started.
		assertEquals(1, Services.runNoteService());
		idle(100);

		assertTrue(login.isFinishing());
		// The login screen closes itself and reports RESULT_OK to Settings.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String uid = prefs().getString("user_id", null);
		// "unlogin" is the id kept while nobody is signed in, so after sign-in the stored id must
		// differ from it.
		assertNotEquals("unlogin", uid);
		// Each user has a database named uid + "_note.db", for example "12345_note.db" for uid
		// "12345".
		assertTrue(Arrays.asList(app().databaseList()).contains(uid + "_note.db"));
		// After login Settings shows the account and logout rows and hides the sign-in row.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_account_login).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_account_logout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.setting_account_unlogin).getVisibility());
		// The label is the account type's name, " : ", then the user name.
		assertEquals(settings.getString(R.string.social_type_baidu) + " : alice",
				((TextView) settings.findViewById(R.id.login_user_id)).getText().toString());
	}

	@Test
	public void notesWrittenBeforeLoginAreInTheUsersDatabaseAfterwards() {
		HomeActivity home = home();
		writeNote(home, "Before login");
		assertTrue(noteContents().contains("Before login"));

		logIn(settings(home), "alice");

		assertTrue(prefs().getString("user_id", "").length() > 0);
		assertFalse(AccountUtil.isUnlogin(app()));
		// The note written while signed out is still readable after login, so logging in carries
		// it into the user's notes.
		assertTrue(noteContents().contains("Before login"));
	}

	@Test
	public void homeShowsTheLoggedInStateAndSyncsSoonAfter() {
		HomeActivity home = home();
		assertEquals(home.getString(R.string.cloud_unlogin), menuLoginLabel(home));
		Activity settings = settings(home);
		logIn(settings, "alice");
		Services.takeStarted(Object.class);
		// The looper is moved forward 1.5 s so the work Home posts after login has run before the
		// label, the toast and the sync start are checked.
		idle(1500);

		assertEquals(home.getString(R.string.cloud_has_logined), menuLoginLabel(home));
		assertEquals(home.getString(R.string.sapi_login_success), ShadowToast.getTextOfLatestToast());
		List<Intent> sync = Services.takeStarted(SyncService.class);
		assertFalse(sync.isEmpty());
	}

	@Test
	public void logoutReturnsToTheNotLoggedInStateAndItsOwnNotes() {
		HomeActivity home = home();
		Activity settings = settings(home);
		logIn(settings, "alice");
		writeNote(home, "While logged in");
		assertTrue(noteContents().contains("While logged in"));

		settings.findViewById(R.id.setting_account_logout).performClick();
		// Logout asks for confirmation first; the positive button accepts.
		tapDialog(settings, R.id.positiveButton);
		// The logout itself is carried out by NoteService through the LOG_OUT action, which is run
		// by hand on the next line.
		Intent logout = Services.takeStarted(NoteService.class).get(0);
		assertEquals("com.baidu.lifenote.action.LOG_OUT", logout.getAction());
		Services.run(NoteService.class, Arrays.asList(logout));
		idle(100);

		assertTrue(AccountUtil.isUnlogin(app()));
		assertFalse(AccountUtil.isLoggedIn());
		// Once signed out, the screens read the signed-out notes, which do not include alice's.
		assertFalse(noteContents().contains("While logged in"));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_account_unlogin).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.setting_account_logout).getVisibility());
		assertEquals(home.getString(R.string.cloud_unlogin), menuLoginLabel(home));

		// Signing in again as alice brings her note back, so logout left her notes in place.
		logIn(settings, "alice");
		assertTrue(noteContents().contains("While logged in"));
	}

	/** The sign-in service already holds an account (signed in through its own page elsewhere). */
	private static String knownAccount(String name) {
		SapiWebView page = new SapiWebView(app());
		page.loadLogin();
		((EditText) page.findViewWithTag(SapiWebView.TAG_ACCOUNT)).setText(name);
		page.findViewWithTag(SapiWebView.TAG_SUBMIT).performClick();
		// The uid the SDK now knows for the account. The app's own "user_id" is still unchanged,
		// as the check after this call confirms.
		return AccountUtil.getUid();
	}

	@Test
	public void silentLoginRunsWhenTheAccountIsKnown() {
		HomeActivity home = home();
		Activity settings = settings(home);
		String uid = knownAccount("carol");
		assertTrue(AccountUtil.isUnlogin(app()));

		// With an account already known, the sign-in row opens TransparentActivity's confirmation
		// dialog instead of LoginActivity.
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		Activity silent = next(settings);
		assertTrue(silent instanceof TransparentActivity);
		tapDialog(silent, R.id.positiveButton);
		// Confirming starts one NoteService intent, which stores the known uid as the user.
		assertEquals(1, Services.runNoteService());
		idle(100);

		assertEquals(uid, prefs().getString("user_id", null));
		assertTrue(silent.isFinishing());
		// The success toast is the template filled with the account type's name.
		assertEquals(String.format(home.getString(R.string.toast_silent_login_success),
				home.getString(R.string.social_type_baidu)), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_account_logout).getVisibility());
	}

	@Test
	public void socialLoginGoesThroughItsOwnScreen() {
		Activity settings = settings(home());
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		Activity login = next(settings);
		// The tag selects the social button whose account later shows as "QQ" in the label check
		// at the end.
		login.getWindow().getDecorView().findViewWithTag(SapiWebView.TAG_SOCIAL + 2).performClick();
		idle(50);
		// Peeking leaves the started intent queued, so next(login) can still open it; the intent
		// is kept to hand the result back.
		Intent socialIntent = shadowOf(login).peekNextStartedActivityForResult().intent;
		Activity social = next(login);
		signIn(social, "bob");
		assertTrue(social.isFinishing());

		// The social screen's result is handed back to the login screen by hand, with the code the
		// social screen set.
		shadowOf(login).receiveResult(socialIntent, shadowOf(social).getResultCode(), null);
		assertEquals(1, Services.runNoteService());
		idle(100);

		assertFalse(AccountUtil.isUnlogin(app()));
		assertTrue(login.isFinishing());
		assertEquals("QQ : bob",
				((TextView) settings.findViewById(R.id.login_user_id)).getText().toString());
	}

	@Test
	public void cancelledOrFailedLoginLeavesTheStateUnchanged() {
		Activity settings = settings(home());
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		Activity login = next(settings);
		login.getWindow().getDecorView().findViewWithTag(SapiWebView.TAG_CANCEL).performClick();
		assertTrue(login.isFinishing());

		settings.findViewById(R.id.setting_account_unlogin).performClick();
		login = next(settings);
		login.getWindow().getDecorView().findViewWithTag(SapiWebView.TAG_SOCIAL + 2).performClick();
		idle(50);
		// This time the social screen is never built; its result is faked on the lines below.
		Intent social = shadowOf(login).getNextStartedActivity();
		// the third-party sign-in page reports a failure (its result 1002 with the error)
		Intent failed = new Intent().putExtra("result_code", -3).putExtra("result_msg", "refused");
		shadowOf(login).receiveResult(social, 1002, failed);
		assertTrue(login.isFinishing());
		assertEquals(login.getString(R.string.sapi_login_failed), ShadowToast.getTextOfLatestToast());

		String uid = knownAccount("dave");
		settings.findViewById(R.id.setting_account_unlogin).performClick();
		Activity silent = next(settings);
		// The negative button declines the silent login for the known account.
		tapDialog(silent, R.id.negativeButton);
		assertTrue(silent.isFinishing());

		// None of the three attempts started a LOG_IN intent.
		assertTrue(Services.takeStarted(NoteService.class).stream()
				.noneMatch(i -> "com.baidu.lifenote.action.LOG_IN".equals(i.getAction())));
		assertTrue(AccountUtil.isUnlogin(app()));
		// Declining left dave's uid unstored.
		assertNotEquals(uid, prefs().getString("user_id", null));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_account_unlogin).getVisibility());
	}
}

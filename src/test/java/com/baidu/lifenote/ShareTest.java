/*
 * Shares notes both from their home list card and from their note page, with external storage
 * mounted and a home screen started through the NoteEditTest helpers. Each share path clicks a
 * share control. shared() then polls for the started chooser and unwraps its ACTION_SEND, and
 * picture() checks that the streamed file begins with the PNG signature. The second test completes
 * a "save locally" share through ShareListener and looks for the kept file and its toast. tearDown
 * closes the screens that the NoteEditTest helpers opened.
 */
package com.baidu.lifenote;

import static com.baidu.lifenote.NoteEditTest.follow;
import static com.baidu.lifenote.NoteEditTest.followScreen;
import static com.baidu.lifenote.NoteEditTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.helper.ShareListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Share a note from its home card and from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class ShareTest {

	/**
	 * The first four bytes of every PNG file: 0x89 followed by the letters P, N and G.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Kept so that screens started from home can be followed and so that tests can go back to
	 * home.
	 */
	private ActivityController<HomeActivity> homeScreen;

	private HomeActivity home;

	@After
	public void tearDown() {
		NoteEditTest.closeScreens();
	}

	@Before
	public void setUp() {
		// Set before home starts, so the app finds mounted storage from the beginning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		homeScreen = NoteEditTest.startHome(app);
		home = homeScreen.get();
	}

	/** The ACTION_SEND inside the chooser the share panel opened (the share task runs on a worker). */
	private Intent shared() {
		Intent[] chooser = new Intent[1];
		// A one-element array lets the lambda hand out the intent it found. Each poll takes the
		// next started activity until one appears.
		NoteEditTest.waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
		// If the wait ends without a chooser, the slot is still null, hence the explicit message.
		assertNotNull("no share sheet", chooser[0]);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static File picture(Intent send) throws IOException {
		// The stream extra is read as a Uri and its path opened as a local file, so only a
		// file-path Uri passes.
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			// read must fill all four bytes, so a file shorter than the signature fails here.
			assertEquals(4, in.read(head));
		}
		assertArrayEquals("not a PNG: " + file, PNG, head);
		return file;
	}

	private Intent shareFromCard(String text) {
		NoteEditTest.row(home, text).findViewById(R.id.note_list_card_title).performLongClick();
		// The row is looked up again after idling rather than reused from the long click.
		idle();
		NoteEditTest.row(home, text).findViewById(R.id.note_list_expand_share).performClick();
		return shared();
	}

	private Intent shareFromPage(String text) {
		NoteEditTest.row(home, text).findViewById(R.id.note_list_card_title).performClick();
		// followScreen picks up the NoteShowActivity that home started for the tapped card.
		ActivityController<NoteShowActivity> show = followScreen(homeScreen, NoteShowActivity.class);
		show.get().findViewById(R.id.note_view_share_btn).performClick();
		Intent send = shared();
		show.close();
		// The page is closed and home brought back so that the next share starts from the home
		// list.
		NoteEditTest.back(homeScreen);
		return send;
	}

	@Test
	public void textAndLoveNotesShareTheirCardPictureFromCardAndPage() throws Exception {
		NoteEditTest.writeNote(app, homeScreen, "plain words");
		home.findViewById(R.id.template_love).performClick();
		NoteEditActivity edit = follow(homeScreen, NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_text)).setText("our day");
		edit.findViewById(R.id.nav_bar_save).performClick();
		NoteEditTest.runServices();
		NoteEditTest.back(homeScreen);
		// Waits until the love note's card is in the list before sharing it.
		NoteEditTest.waitFor(() -> NoteEditTest.row(home, "our day") != null);
		String love = home.getString(R.string.share_content_love);

		for (Intent send : Arrays.asList(shareFromCard("plain words"), shareFromPage("plain words"))) {
			assertTrue(picture(send).length() > 0);
			// A plain note's text is two spaces and then the link. A love note's text is
			// share_content_love, one space, then the link.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("  http"));
		}
		for (Intent send : Arrays.asList(shareFromCard("our day"), shareFromPage("our day"))) {
			assertTrue(picture(send).length() > 0);
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(love + " http"));
		}
	}

	@Test
	public void saveLocallyKeepsThePictureInTheShareFolder() throws Exception {
		NoteEditTest.writeNote(app, homeScreen, "keep this one");
		shareFromCard("keep this one");

		// the share panel's own "save locally" target reports back as custom1
		new ShareListener(app).onComplete(new JSONObject().put("mediatype", "custom1"));

		// Kept copies are share_*.png files in LIFENOTE. share_image.png is excluded, so only the
		// saved copy is counted.
		File folder = new File(Environment.getExternalStorageDirectory(), "LIFENOTE");
		File[] kept = folder.listFiles((dir, name) -> name.startsWith("share_") && name.endsWith(".png")
				&& !name.equals("share_image.png"));
		assertEquals(1, kept.length);
		// The toast names /sdcard/LIFENOTE/ as the folder.
		assertEquals(String.format(app.getString(R.string.share_save_local_success), "/sdcard/LIFENOTE/"),
				ShadowToast.getTextOfLatestToast());
	}
}

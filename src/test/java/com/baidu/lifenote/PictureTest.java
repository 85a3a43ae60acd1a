/*
 * Robolectric tests of pictures in notes: choosing album pictures for a new picture note, turning
 * one in the preview, and checking the saved resource rows and files. Also covers the five-photo
 * limit, a picture note started from the home screen with a large picture scaled down, and
 * cropping the avatar. setUp hosts the app and registers FakeMediaStore, and picture() adds each
 * file both to disk and as a media store row the album can list. Album scans, panel loading and
 * image decoding finish later. The helpers poll with short sleeps and main-looper idles, and each
 * poll has a fixed number of rounds.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.gallery.ExtendedPhotoView;
import com.baidu.lifenote.gallery.ImagePreviewActivity;
import com.baidu.lifenote.gallery.ImageSelectorActivity;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Pictures in notes (gallery, preview with rotation), image notes from home, avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class PictureTest {

	/**
	 * Set in setUp and used for the content resolver in queries and media store inserts.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StartApp.host();
		FakeMediaStore.register();
	}

	@Test
	public void twoGalleryPicturesOneRotatedAreSavedAndShown() throws Exception {
		// The sizes differ so the saved rows can be told apart when sorted by width.
		File wide = picture("wide.jpg", 60, 40);
		File small = picture("small.jpg", 30, 20);
		NoteEditActivity editor = newImageNote();

		// the album: both pictures ticked, done
		Activity selector = openGallery(editor);
		GridView grid = selector.findViewById(R.id.image_gridview);
		assertEquals(2, grid.getCount());
		// Ticks each laid-out cell of the grid, here the two pictures counted above.
		for (int i = 0; i < grid.getChildCount(); i++) {
			grid.getChildAt(i).findViewById(R.id.checkbox_clickarea).performClick();
		}
		selector.findViewById(R.id.ok).performClick();
		returnResult(editor, selector);

		// the wide picture (the older one, second in the panel) is turned once in the preview
		GridView panel = editor.findViewById(R.id.image_gridview);
		// Clicks position 1, the second picture in the panel.
		panel.performItemClick(panel.getChildAt(1), 1, 0);
		// Uses the intent the editor started for a result. It is only peeked, so returnResult can
		// take it afterwards.
		Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
				shadowOf(editor).peekNextStartedActivityForResult().intent).setup().get();
		// the user turns the picture once it is shown
		assertTrue(showsPicture(preview, ExtendedPhotoView.class));
		preview.findViewById(R.id.rotate_btn).performClick();
		preview.findViewById(R.id.save).performClick();
		returnResult(editor, preview);

		// Saving queues work for the note service, and runNoteService performs it so the rows
		// below exist.
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle();
		Services.runNoteService();

		String note = null;
		List<String> sizes = new ArrayList<>();
		// Sorted by width. The small picture stays 30x20, and the wide 60x40 one, turned once, is
		// stored as 40x60, so it comes second.
		try (Cursor c = app.getContentResolver().query(Resources.getResourcesUri(),
				new String[] {"note_guid", "hash", "width", "height"}, null, null, "width")) {
			while (c.moveToNext()) {
				// Keeps the note guid of the last row read. That guid opens the note's page below.
				note = c.getString(0);
				sizes.add(c.getInt(2) + "x" + c.getInt(3));
				// Each resource's data file, named from its hash, must exist in the note's folder.
				assertTrue(new File(FileUtil.getNoteDir(note), FileUtil.toDataFileName(c.getString(1))).isFile());
			}
		}
		assertEquals(List.of("30x20", "40x60"), sizes);
		// Saving copies the pictures, so the originals are still in the camera folder.
		assertTrue(wide.isFile() && small.isFile());

		// the card on the home screen and the note's page show the two pictures
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(showsPicture(home, R.id.note_list_card_thumbnail));
		// The card shows how many pictures the note has.
		assertEquals("2", ((TextView) home.findViewById(R.id.note_list_card_image_count)).getText().toString());
		Activity page = Robolectric.buildActivity(NoteShowActivity.class,
				new Intent().putExtra("note_guid", note)).setup().get();
		assertTrue(showsPicture(page, R.id.note_view_foreground_thumbnail));
		assertEquals("2", ((TextView) page.findViewById(R.id.note_list_card_image_count)).getText().toString());
	}

	@Test
	public void pickingMoreThanTheLimitIsRefused() throws Exception {
		// Six pictures are written, one more than the five the editor accepts.
		for (int i = 0; i < 6; i++) {
			picture("p" + i + ".jpg", 20, 20);
		}
		NoteEditActivity editor = newImageNote();
		Activity selector = openGallery(editor);
		GridView grid = selector.findViewById(R.id.image_gridview);
		for (int i = 0; i < 6; i++) {
			grid.getChildAt(i).findViewById(R.id.checkbox_clickarea).performClick();
		}
		// The sixth tick is refused with a toast, and the result carries only five paths.
		assertEquals("You can choose at most 5 photos", ShadowToast.getTextOfLatestToast());
		selector.findViewById(R.id.ok).performClick();
		assertEquals(5, shadowOf(selector).getResultIntent().getStringArrayExtra("selected_image_paths").length);
		returnResult(editor, selector);

		// with five pictures in the note, the album no longer opens
		ShadowToast.reset();
		// With five pictures already in the note, the album button shows the toast again instead
		// of starting the album.
		editor.findViewById(R.id.image_panel_choose_gallery).performClick();
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		assertEquals("You can choose at most 5 photos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imageNoteFromAPictureChosenOnTheHomeScreen() throws Exception {
		// larger than the 12-megapixel limit: it is scaled down before the note is made
		File big = picture("big.jpg", 4800, 2700);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		// Opens the photo dialog that pickFromAlbum looks for among the fragments.
		home.handleImagePick(false);
		idle();
		pickFromAlbum(home, big);
		Intent edit = null;
		// Up to 40 rounds of 50 ms plus an idle. Each round drains every intent Home has started
		// and keeps the one for the editor. If none comes, edit stays null and the next line
		// fails.
		for (int i = 0; i < 40 && edit == null; i++) {
			Thread.sleep(50);
			idle();
			Intent next;
			while ((next = shadowOf(home).getNextStartedActivity()) != null) {
				if (next.getComponent() != null
						&& NoteEditActivity.class.getName().equals(next.getComponent().getClassName())) {
					edit = next;
				}
			}
		}
		assertEquals(CreateNoteParam.Type.IMAGE.ordinal(), edit.getIntExtra("create_type", -1));
		Activity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
		idle();
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle();
		Services.runNoteService();

		try (Cursor c = app.getContentResolver().query(Resources.getResourcesUri(),
				new String[] {"note_guid", "hash", "width", "height"}, "width > 400", null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(960, c.getInt(2));
			assertEquals(540, c.getInt(3));
			assertTrue(new File(FileUtil.getNoteDir(c.getString(0)), FileUtil.toDataFileName(c.getString(1))).isFile());
		}
	}

	@Test
	public void avatarIsCroppedAndShownInTheSideMenu() throws Exception {
		File me = picture("me.jpg", 300, 300);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		home.findViewById(R.id.head_image_view).performClick();
		idle();
		pickFromAlbum(home, me);
		// The album result leads to a crop request for a 162 × 162 output of the chosen file.
		ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(me), crop.intent.getData());
		assertEquals(162, crop.intent.getIntExtra("outputX", 0));
		assertEquals(162, crop.intent.getIntExtra("outputY", 0));
		Bitmap face = Bitmap.createBitmap(162, 162, Bitmap.Config.ARGB_8888);
		// Stands in for the crop screen's reply, with the bitmap in the "data" extra.
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
		idle();

		File photo = new File(StorageUtils.getPhotoPath());
		assertTrue(photo.isFile());
		Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.head_image_view)).getDrawable()).getBitmap();
		assertEquals(162, shown.getWidth());
		// A Robolectric shadow bitmap records how it was made. The saved file's path in that
		// record shows the avatar was read back from the file, not taken from the crop reply.
		assertTrue(shadowOf(shown).getDescription().contains(photo.getPath()));
	}

	/** A JPEG in the camera folder and its media store row. */
	private File picture(String name, int width, int height) throws Exception {
		// Writes the JPEG under DCIM/Camera. Its row gives DATE_ADDED in seconds, as the media
		// store expects, so later pictures count as newer.
		File file = Images.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera/" + name), width, height);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** The editor for a new picture note; it opens with the picture panel. */
	private NoteEditActivity newImageNote() {
		// The create_type extra holds the enum's ordinal, which the editor reads to open the
		// picture panel.
		Intent create = new Intent(app, NoteEditActivity.class)
				.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE")
				.putExtra("create_type", CreateNoteParam.Type.IMAGE.ordinal());
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, create).setup().get();
		idle();
		return editor;
	}

	/** Taps the panel's album button; returns the album screen once its scan has filled the grid. */
	private static Activity openGallery(NoteEditActivity editor) throws InterruptedException {
		editor.findViewById(R.id.image_panel_choose_gallery).performClick();
		// Peeked, not taken, so returnResult can later take the same request.
		Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
		assertEquals(ImageSelectorActivity.class.getName(), intent.getComponent().getClassName());
		Activity selector = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
		GridView grid = selector.findViewById(R.id.image_gridview);
		// Waits up to 100 rounds of 20 ms. If the scan never fills the grid, the selector is
		// returned empty and the caller's checks fail.
		for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		return selector;
	}

	/** Hands the finished screen's result back to the editor and waits for the panel's loading. */
	private static void returnResult(NoteEditActivity editor, Activity finished) throws InterruptedException {
		// Takes the oldest pending request, so the editor receives results in the order it started
		// the screens.
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(started.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		// Ten rounds of a 50 ms sleep and a one-second idle give the panel time to load the
		// returned pictures.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** In the photo dialog, the album entry; the chooser returns the picture. */
	private static void pickFromAlbum(HomeActivity home, File picture) {
		DialogFragment dialog = null;
		// Keeps the last DialogFragment found. If none is showing, dialog stays null and the click
		// fails.
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment) {
				dialog = (DialogFragment) fragment;
			}
		}
		dialog.getDialog().findViewById(R.id.bottomRelativelayout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		// The request is a chooser whose wrapped intent is GET_CONTENT, and the reply hands back
		// the file's Uri.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();
	}

	/** Waits (a few seconds at most) for the first view of the type to show a picture. */
	private static boolean showsPicture(Activity activity, Class<? extends ImageView> type) throws InterruptedException {
		// Up to 40 rounds. Each round idles, then searches the whole view tree for the first view
		// of the type that has a drawable.
		for (int i = 0; i < 40; i++) {
			idle();
			ImageView view = find(activity.getWindow().getDecorView(), type);
			if (view != null && view.getDrawable() != null) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Depth-first and in child order. It returns the first match, the root itself if it matches,
	 * or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits (a few seconds at most) for the view to show a picture loaded and scaled from a file. */
	private static boolean showsPicture(Activity activity, int id) throws InterruptedException {
		// Counts only a bitmap described as "Bitmap scaled to", so a placeholder drawable is not
		// mistaken for the loaded picture. The id must exist in the activity.
		for (int i = 0; i < 40; i++) {
			idle();
			ImageView view = activity.findViewById(id);
			if (view.getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
				if (bitmap != null && shadowOf(bitmap).getDescription().startsWith("Bitmap scaled to")) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static void idle() {
		// Moves the main looper's clock on by one second and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}

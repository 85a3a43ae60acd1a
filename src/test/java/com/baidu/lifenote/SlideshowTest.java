/*
 * Tests the picture slideshow and how its music is chosen. setUp hosts the app, marks the preset
 * notes as already injected, makes every media source report 60 seconds, records each created
 * player and opens home. Notes are saved through Draft and NoteCreateHelper, and NoteService is
 * run for each. The replay button opens PicBroadcastActivity, whose SurfaceView fields title and
 * image are read by reflection. The music test adds audio files with MediaStore rows and checks
 * the list, the stored music_list choice and the data source of the player that is playing.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.MusicSelActivity;
import com.baidu.lifenote.ui.activity.PicBroadcastActivity;
import com.baidu.lifenote.ui.activity.SettingActivity;
import com.baidu.lifenote.ui.helper.NoteCreateHelper;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The picture slideshow with music, and choosing the music. What the slideshow's
 * SurfaceView draws is read from its current image and caption.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class SlideshowTest {

	/**
	 * Assigned in setUp from Robolectric's runtime before anything else uses it.
	 */
	private Application app;

	/**
	 * Every MediaPlayer created during a test, in creation order, filled by the create listener
	 * and searched by playing().
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	private HomeActivity home;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StartApp.host();
		// the preset notes were shown on an earlier start
		PreferenceStore.getInstance(app).putBoolean("app_inject_notes", false);
		// Duration 60,000 ms with no preparation delay for any source, so players can prepare and
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// One second of main-looper time lets home finish its first load.
		idle(1);
	}

	@After
	public void tearDown() {
		// The listener is static in ShadowMediaPlayer, so it is removed after each test to keep
		// later tests from adding to this instance's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void slideshowShowsTheNotesPicturesInTurnWithMusic() throws Exception {
		note("a day at the lake", 60, 40);
		note("only words", 0, 0);
		// The three notes are saved in this order, so "dinner" is the newest.
		note("dinner", 40, 60);

		PicBroadcastActivity show = startSlideshow();
		List<String> captions = new ArrayList<>();
		// Polls up to 14 times, each with a 100 ms real sleep and one second of looper time, and
		// stops at three captions. A caption equal to the last one recorded is skipped, so each
		// change counts once.
		for (int i = 0; i < 14 && captions.size() < 3; i++) {
			Thread.sleep(100);
			idle(1);
			String caption = ReflectionHelpers.getField(surface(show), "title");
			if (caption != null && (captions.isEmpty() || !caption.equals(captions.get(captions.size() - 1)))) {
				captions.add(caption);
			}
		}
		// the newest first, the note without a picture left out, then round again
		assertEquals(Arrays.asList("dinner", "a day at the lake", "dinner"), captions);
		// A caption alone is not enough: an image must be set as well.
		Bitmap shown = ReflectionHelpers.getField(surface(show), "image");
		assertNotNull(shown);

		MediaPlayer music = playing();
		assertNotNull(music);
	}

	@Test
	public void withoutPicturesThePlaceholderShows() throws Exception {
		note("only words", 0, 0);
		PicBroadcastActivity show = startSlideshow();
		Thread.sleep(100);
		idle(1);
		// With only a picture-less note, the placeholder caption and an image are shown.
		assertEquals("No pictures to show yet", ReflectionHelpers.getField(surface(show), "title"));
		assertNotNull(ReflectionHelpers.getField(surface(show), "image"));
	}

	@Test
	public void musicChosenInSettingsIsTheSlideshowsMusic() throws Exception {
		FakeMediaStore.register();
		// The 200 KiB file is above the 100 KiB limit and the 10 KiB one is below it, so only "My
		// song" is listed.
		File song = track("Music/song.mp3", "My song", 200 * 1024);
		track("Music/ringtone.mp3", "Short ring", 10 * 1024);

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.music_select_layout).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(MusicSelActivity.class.getName(), next.getComponent().getClassName());
		MusicSelActivity music = Robolectric.buildActivity(MusicSelActivity.class, next).setup().get();
		idle(1);
		ListView list = music.findViewById(R.id.musicListview);
		// the bundled track and the one song of 100 KiB or more
		assertEquals(2, list.getCount());
		assertTrue(StartApp.shows(list, "Default music"));
		assertTrue(StartApp.shows(list, "My song"));

		// tapping the song plays it as a preview
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The preview plays the song's own path.
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(playing()).getDataSource());
		// ticking the song and unticking the bundled track
		list.getChildAt(1).findViewById(R.id.musicSelImageview).performClick();
		list.getChildAt(0).findViewById(R.id.musicSelImageview).performClick();
		JSONObject chosen = new JSONObject(PreferenceStore.getInstance(app).getString("music_list", null));
		// After the two ticks, music_param holds just the song's path.
		assertEquals(song.getPath(), chosen.getJSONArray("music_param").getString(0));
		assertEquals(1, chosen.getJSONArray("music_param").length());
		// a song stored later shows after the refresh button
		track("Music/later.mp3", "Later song", 200 * 1024);
		music.findViewById(R.id.updateButton).performClick();
		idle(1);
		// Only after the refresh does the later song appear, making three rows.
		assertEquals(3, list.getCount());
		assertTrue(StartApp.shows(list, "Later song"));
		// Clearing the list makes playing() below find only the slideshow's player, not the
		// preview.
		players.clear();

		note("a day at the lake", 60, 40);
		startSlideshow();
		idle(1);
		// The slideshow plays the chosen song rather than the bundled track.
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(playing()).getDataSource());
	}

	/** The home screen's replay button; returns the slideshow it opens. */
	private PicBroadcastActivity startSlideshow() {
		home.findViewById(R.id.home_header_replay_btn).performClick();
		// Returns null if the button started nothing, which would fail on the next line.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PicBroadcastActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PicBroadcastActivity.class, intent).setup().get();
	}

	private static Object surface(Activity show) {
		// Both the field name and the field names read from its value must match the activity's
		// own.
		return ReflectionHelpers.getField(show, "surfaceView");
	}

	/** The media player that is playing now, or null. */
	private MediaPlayer playing() {
		for (MediaPlayer player : players) {
			// Returns the first recorded player in the STARTED state. An earlier started player
			// shadows any later one.
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}

	/** A note saved through the app's save path, with a picture of the given size (0: none). */
	private void note(String text, int width, int height) throws Exception {
		// A draft with no extra arguments; it gets its own guid, which the picture resource below
		// refers to.
		Draft draft = new Draft(app, null, null);
		draft.setTimestamp(System.currentTimeMillis());
		draft.setContent(text);
		if (width > 0) {
			// The picture goes to DCIM, named from the note text with spaces turned into
			// underscores.
			File file = Images.write(new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM), text.replace(' ', '_') + ".jpg"), width, height);
			Resource picture = new Resource();
			picture.setUri(Uri.fromFile(file));
			picture.setMimeType("image/jpeg");
			picture.setNoteGuid(draft.getGuid());
			draft.addResource(picture);
		}
		NoteCreateHelper.getInstance().saveDraft(draft, app);
		// NoteService runs at once so the note is stored before the next one. The 5 ms sleep gives
		// each note a distinct timestamp, so the newest-first order is well defined.
		Services.runNoteService();
		Thread.sleep(5);
	}

	/** An audio file of the given size and its MediaStore.Audio row. */
	private File track(String path, String title, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing any audio data.
			out.setLength(size);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.TITLE, title);
		row.put(MediaStore.Audio.Media.DATA, file.getPath());
		// SIZE is stored as text, the way this test builds the row.
		row.put(MediaStore.Audio.Media.SIZE, String.valueOf(size));
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	private static void idle(int seconds) {
		// Advances the main looper by whole seconds of fake time, without sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}

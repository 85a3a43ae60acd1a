package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.util.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Voice notes. The microphone is Robolectric's AudioRecord fed with a tone; the
 * recognition stand-in paces it in real time, so recordings take their length in wall time.
 * VoiceService is bound for real (robolectric.bindRealServices), so the bind intent's task
 * reaches onBind as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class VoiceTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StartApp.host();
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingIsSavedAsTheNotesAudio() throws Exception {
		microphone(Integer.MAX_VALUE);
		NoteEditActivity editor = record(3000);
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(100);
		Services.runNoteService();

		List<String> audio = audioResources();
		assertEquals(1, audio.size());
		String[] row = audio.get(0).split(" ");
		assertTrue(Integer.parseInt(row[0]) >= 2500);
		byte[] aac = Files.readAllBytes(new File(row[1]).toPath());
		assertTrue(aac.length > 1000);
		// ADTS frames: sync word 0xFFF
		assertEquals(0xFF, aac[0] & 0xFF);
		assertEquals(0xF0, aac[1] & 0xF0);
	}

	@Test
	public void recordingPlaysBackInThePanel() throws Exception {
		microphone(Integer.MAX_VALUE);
		NoteEditActivity editor = record(3000);
		File[] recorded = new File(StorageUtils.getTmpDir()).listFiles((dir, name) -> name.endsWith(".aac"));
		assertEquals(1, recorded.length);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(recorded[0])),
				new ShadowMediaPlayer.MediaInfo(2500, 10));

		// the voice item again: the panel plays the recording, its speaker animates until the end
		find(editor.getWindow().getDecorView(), PanelType.VOICE).performClick();
		idle(500);
		AnimationDrawable speaker = (AnimationDrawable) editor.findViewById(R.id.playImageview).getBackground();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.playRelative).getVisibility());
		assertTrue(speaker.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(speaker.isRunning());
	}

	@Test
	public void inputMethodAudioBecomesAVoiceNote() throws Exception {
		File wav = new File(app.getExternalFilesDir(null), "ime.wav");
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int n = 0; n < 16000 * 3; n++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
			pcm.write(v);
			pcm.write(v >> 8);
		}
		Files.write(wav.toPath(), pcm.toByteArray());
		Intent create = new Intent(app, NoteEditActivity.class)
				.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE")
				.putExtra("from", "com.baidu.input")
				.putExtra("audio_uri", Uri.fromFile(wav))
				.putExtra("audio_bit_per_sample", 16)
				.putExtra("audio_sample_rate", 16000)
				.putExtra("audio_channels", 1);
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, create).setup().get();
		// the loading dialog stays until the voice is attached
		for (int i = 0; i < 100 && draftAudio(editor); i++) {
			idle(100);
		}
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(100);
		List<Intent> saves = new ArrayList<>();
		for (Intent intent : Services.takeStarted(NoteService.class)) {
			if ("com.baidu.lifenote.action.SAVE_NOTE".equals(intent.getAction())) {
				saves.add(intent);
			}
		}
		Services.run(NoteService.class, saves);

		List<String> audio = audioResources();
		assertEquals(1, audio.size());
		assertEquals("3000", audio.get(0).split(" ")[0]);
	}

	@Test
	public void shortOrFailedRecordingsAreNotKept() throws Exception {
		// under two seconds: dropped, and the then empty note is not saved
		microphone(Integer.MAX_VALUE);
		NoteEditActivity editor = record(1000);
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(100);
		assertEquals("An empty note is not saved", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Services.takeStarted(NoteService.class).size());

		// the microphone fails after half a second: the user is told, nothing is attached
		ShadowToast.reset();
		microphone(16000);
		editor = record(1500);
		assertEquals("Recording is not permitted", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.nav_bar_save).performClick();
		idle(100);
		assertEquals(0, Services.takeStarted(NoteService.class).size());
	}

	/** A microphone hearing a 440 Hz tone, failing after the given number of bytes. */
	private static void microphone(int bytes) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;
			int left = bytes;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				if (left <= 0) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
				left -= size;
				for (int i = 0; i + 1 < size; i += 2) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	/** A new voice note: the voice panel records for the given time, then the user taps Done. */
	private NoteEditActivity record(int millis) throws InterruptedException {
		Intent create = new Intent(app, NoteEditActivity.class)
				.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE")
				.putExtra("create_type", CreateNoteParam.Type.VOICE.ordinal());
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, create).setup().get();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			idle(50);
		}
		editor.findViewById(R.id.changeLinearLayout).performClick();
		for (int i = 0; i < 10; i++) {
			idle(50);
		}
		return editor;
	}

	/** True while the editor's draft has no audio yet. */
	private static boolean draftAudio(NoteEditActivity editor) {
		View voice = find(editor.getWindow().getDecorView(), PanelType.VOICE);
		return voice == null || !((ToolBarItem) voice.getTag()).isChecked();
	}

	/** "duration path" of each saved audio resource. */
	private List<String> audioResources() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(Resources.getResourcesUri(),
				new String[] {"note_guid", "hash", "duration"}, "mime='audio/aac'", null, null)) {
			while (c.moveToNext()) {
				File file = new File(FileUtil.getNoteDir(c.getString(0)), FileUtil.toDataFileName(c.getString(1)));
				assertTrue(file.isFile());
				rows.add(c.getInt(2) + " " + file.getPath());
			}
		}
		return rows;
	}

	/** The tool bar item of the panel type. */
	private static View find(View view, PanelType type) {
		if (view.getTag() instanceof ToolBarItem && ((ToolBarItem) view.getTag()).getType() == type) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper for the given time, in real time too (the recorder threads need it). */
	private static void idle(int millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

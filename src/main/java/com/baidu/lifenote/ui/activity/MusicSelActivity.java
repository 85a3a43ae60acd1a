/*
 * Lets the user pick background music for notes from a bundled default track plus the audio files
 * found on the device, and preview a track. Choices are saved as a JSON list of paths under the
 * "music_list" preference. onCreate parses that list into musicParams, then refreshMusicList
 * builds the adapter items and marks the ones whose paths match. Each selection change from the
 * adapter comes back through onSelChanged, which rewrites the preference from the adapter's
 * current items. A single MediaPlayer field is shared by both play methods; each calls stopPlayer
 * first, and onPause calls it too.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.ui.adapter.MusicSelAdapter;
import com.baidu.lifenote.ui.adapter.OnSelChangedListener;
import com.baidu.lifenote.ui.helper.AudioFileQuery;
import com.baidu.lifenote.ui.helper.AudioItem;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSelActivity extends BaseNoteActivity implements OnSelChangedListener {

    /** 返回按钮 */
    private RelativeLayout backLayout;

    /** ListView */
    private ListView musicListView;

    /** music 将该选中的音乐写入其中 */
    private ArrayList<String> musicParams;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private BroadcastReceiver scanReceiver = new MediaScanReceiver(this);

    ProgressBar statusProgressBar;

    ImageView statusButton;

    private RelativeLayout updateButton;

    /**
     * Holds at most one player; stopPlayer stops, releases and clears it, so callers can start a
     * new one without leaking the old.
     */
    private MediaPlayer mediaPlayer;

    MusicSelAdapter musicAdapter;

    /**
     * Adapter index of the item checked for preview, or -1 for none; index 0 is always the bundled
     * track because refreshMusicList adds it first.
     */
    int pendingPosition;

    boolean playing;

    /**
     * The checked device track; refreshMusicList re-checks the track with the same path, so the
     * check survives a list rebuild.
     */
    AudioItem selectedItem;

    Handler handler;
    /**
     * onDestroy removes any pending posts of this runnable from handler.
     */
    Runnable playbackRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_replay_music);
        backLayout = (RelativeLayout) findViewById(R.id.returnRelativelayout);
        musicListView = (ListView) findViewById(R.id.musicListview);
        statusProgressBar = (ProgressBar) findViewById(R.id.statusProgressBar);
        statusButton = (ImageView) findViewById(R.id.statusButton);
        updateButton = (RelativeLayout) findViewById(R.id.updateButton);

        backLayout.setOnClickListener(new MusicSelCloseListener(this));
        updateButton.setOnClickListener(new MusicPlayClickListener(this));

        final IntentFilter mediaFilter = new IntentFilter(
                "android.intent.action.MEDIA_SCANNER_STARTED");
        mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaFilter.addDataScheme("file");
        registerReceiver(scanReceiver, mediaFilter);

        pendingPosition = -1;

        // Until saveMusicList has written the preference, this default preselects the bundled
        // track.
        String musicList = PreferenceStore.getInstance(this)
                .getString("music_list",
                        "{\"music_param\":[\"music\\/play_background.mp3\"]}");
        // Must run before refreshMusicList, which reads musicParams through isMusicSelected.
        parseMusicParams(musicList);
        refreshMusicList();

        selectedItem = null;
        playing = false;
        handler = new Handler();
        playbackRunnable = new MusicScanResetTask(this);
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // This screen consumes no sync events.
        return false;
    }

    /**
     * 发送广播，触发媒体扫描
     */
    final void sendScanBroadcast() {
        // Both branches ask for a rescan of the external storage root and switch the status view
        // to the progress bar; only the broadcast action differs by platform level.
        if (!AppInfoUtil.isKitKatOrLater()) {
            final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()));
            statusProgressBar.setVisibility(View.VISIBLE);
            statusButton.setVisibility(View.INVISIBLE);
            sendBroadcast(intent);
        } else {
            final Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()));
            statusProgressBar.setVisibility(View.VISIBLE);
            statusButton.setVisibility(View.INVISIBLE);
            sendBroadcast(intent1);
        }

    }

    /**
     * Creates a new adapter on every call, so item flags come only from musicParams,
     * pendingPosition and selectedItem. Example: with musicParams ["music/play_background.mp3"],
     * the default entry is selected and no device track is.
     */
    final void refreshMusicList() {
        final AudioFileQuery audioQuery = AudioFileQuery.getInstance(this);
        final AudioItem[] tracks = audioQuery.queryAudioFiles();
        musicAdapter = new MusicSelAdapter(this, this);
        final ArrayList<AudioItem> adapterItems = new ArrayList<AudioItem>();
        final AudioItem first = new AudioItem();
        first.setTitle(getString(R.string.default_music));
        first.setPath("music/play_background.mp3");
        if (isMusicSelected(first.getPath())) {
            first.setSelected(true);
        }
        if (pendingPosition == 0) {
            first.setChecked(true);
        }
        adapterItems.add(first);

        if (tracks != null && tracks.length != 0) {
            final int size = tracks.length;
            for (int i = 0; i < size; i++) {
                // Tracks without a title or path are skipped, so adapter positions do not match
                // indices into tracks.
                if (tracks[i] == null || TextUtils.isEmpty(tracks[i].getTitle())
                        || TextUtils.isEmpty(tracks[i].getPath())) {
                    continue;
                }
                if (isMusicSelected(tracks[i].getPath())) {
                    tracks[i].setSelected(true);
                }

                if(selectedItem != null && selectedItem.getPath().equals(tracks[i].getPath())) {
                    tracks[i].setChecked(true);
                }

                adapterItems.add(tracks[i]);
            }
        }
        musicAdapter.setItems(adapterItems);
        musicListView.setAdapter(musicAdapter);
        musicListView.setOnItemClickListener(new MusicItemClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen clears the pending preview check, so the list never shows a
        // track as checked while nothing plays (onPause stopped it).
        if (pendingPosition != -1 && musicAdapter != null) {
            AudioItem item = (AudioItem) musicAdapter.getItem(pendingPosition);
            if (item != null) {
                item.setChecked(false);
                selectedItem = null;
            }
            musicAdapter.notifyDataSetChanged();
            pendingPosition = -1;
        }
    }

    @Override
    protected void onPause() {
        stopPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        if (playbackRunnable != null) {
            handler.removeCallbacks(playbackRunnable);
        }
    }

    /**
     * 将music——list转换为数组
     * 
     * @param musicList
     */
    void parseMusicParams(String musicList) {
        // Rebuilt from scratch on each call. Malformed JSON fails in the JSONObject constructor,
        // leaving the list empty; blank entries are dropped.
        musicParams = new ArrayList<String>();
        if (!StringUtils.isBlank(musicList)) {
            try {
                JSONObject object = new JSONObject(musicList);
                JSONArray jsonArray = object.optJSONArray("music_param");
                if (jsonArray != null) {
                    String music = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        music = jsonArray.optString(i);
                        if (!StringUtils.isBlank(music)) {
                            musicParams.add(music);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exact string match on the stored path; a blank path never counts as selected.
     */
    private boolean isMusicSelected(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }

        if (musicParams != null && musicParams.size() != 0) {
            for (String param : musicParams) {
                if (!StringUtils.isBlank(param) && param.equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSelChanged() {
        saveMusicList();
    }

    final void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Example: if only the default item is selected, this stores
     * {"music_param":["music\/play_background.mp3"]}.
     */
    private void saveMusicList() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String json = "";
        if (musicAdapter != null) {
            try {
                int num = musicAdapter.getCount();
                for (int i = 0; i < num; i++) {
                    AudioItem item = (AudioItem) musicAdapter.getItem(i);
                    if (item == null || !item.isSelected() || item.getPath() == null) {
                        continue;
                    }
                    jsonArray.put(item.getPath());
                }

                jsonObject.put("music_param", jsonArray);
                json = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when musicAdapter is null, storing the empty json; parseMusicParams treats a
        // blank value as no selections.
        PreferenceStore.getInstance(this).putString("music_list", json);
    }

    final void playBackground() {
        stopPlayer();

        AssetFileDescriptor afd;
        try {
            // Assets live inside the package file, so they are opened as a descriptor plus offset
            // and length rather than by path.
            afd = MusicSelActivity.this.getAssets().openFd("music/play_background.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // MediaPlayer keeps its own reference to the descriptor, so it can be closed once
            // setDataSource returns.
            afd.close();
            mediaPlayer.setLooping(true);// 设置循环
            // prepare() blocks until the source is ready, so start() right after is valid.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    void showRefreshResult(boolean success) {
        int message;
        if (success) {
            message = R.string.refresh_success;
        } else {
            message = R.string.refresh_fail;
        }

        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Plays a device file in a loop. A null item or path leaves nothing playing because stopPlayer
     * has already run.
     */
    void playMusicItem(AudioItem item) {
        stopPlayer();

        if (item == null || item.getPath() == null) {
            return;
        }

        File file;
        try {
            mediaPlayer = new MediaPlayer();
            file = new File(item.getPath());
            // A missing file releases the new player at once, so mediaPlayer stays null and
            // stopPlayer has nothing to stop.
            if (file.exists()) {
                mediaPlayer.setDataSource(item.getPath());
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}

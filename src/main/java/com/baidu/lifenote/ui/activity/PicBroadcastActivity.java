/*
 * Plays a full-screen slideshow of note pictures with shuffled background music. onCreate builds a
 * notes helper from the "filter_extra" extra, starts a preload thread and posts slideRunnable.
 * currentIndex, downloadIndex, viewedCount, running, handler and resourceQueue are package-visible
 * so the helper classes can share them. Image downloads are chained through resourceQueue: each
 * finished image download starts loading the next queued entry. Music plays from a shuffled list,
 * each finished track starts the next, and the mute state follows the surface view's panel and
 * survives recreation.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.helper.DownloadListener;
import com.baidu.lifenote.ui.helper.ResourceManager;
import com.baidu.lifenote.ui.widget.ImageShowSurfaceView;
import com.baidu.lifenote.ui.widget.MediaPanelListener;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicBroadcastActivity extends BaseNoteActivity implements
        MediaPlayer.OnCompletionListener, DownloadListener, MediaPanelListener {

    public static final String TAG = PicBroadcastActivity.class.getSimpleName();

    boolean started = false;

    /**
     * Set to 0 in onCreate; totalCount comes from the helper's count, and viewedCount feeds the
     * statistic in onStop.
     */
    int currentIndex;
    int totalCount;
    int downloadIndex;
    int viewedCount;

    /**
     * Pending PicEntry loads; the head entry is started each time an image download finishes.
     */
    ArrayList resourceQueue;
    PicLoadTask downloadTask;
    NoteHelper notesHelper;

    /**
     * True from onCreate or onResume until onStop.
     */
    boolean running;
    Handler handler;

    private MediaPlayer player;
    /**
     * Holds parsed names only until they are shuffled into playList, so it ends empty.
     */
    private ArrayList musicList;
    private ArrayList playList;
    private boolean muted;
    private boolean autoPlayEnabled;
    /**
     * Index of the next track in playList; wraps to 0 at the end.
     */
    private int musicIndex;
       
    /**
     * These three only choose the page label for the onStop statistic.
     */
    private boolean customFilter;
    private boolean isSearchFilter;
    private String filterName;

    /**
     * Posted through scheduleSlide, which removes any pending copy first so only one is queued.
     */
    private Runnable slideRunnable = new PicSlideshowStarter(this);

    ImageUtil.Options imageOptions;

    ImageShowSurfaceView surfaceView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        surfaceView = new ImageShowSurfaceView(this);
        setContentView(surfaceView);
        
        handler = new Handler();

        Intent intent = getIntent();
        String filter = intent.getStringExtra("filter_extra");
        // Keywords are checked in order, and the first one found wins; "note_type_guid" marks a
        // custom notebook filter. The search flag is only read when a filter is present.
        if (!StringUtils.isBlank(filter)) {
            if (filter.indexOf("love") > 0) {
                filterName = "love";
            } else if (filter
                    .indexOf("slim") > 0) {
                filterName = "slim";
            } else if (filter
                    .indexOf("durex") > 0) {
                filterName = "durex";
            } else if (filter.indexOf("note_type_guid") > -1) {
                customFilter = true;
            }
          isSearchFilter = intent.getBooleanExtra("is_search_filter", false);  
        }

        notesHelper = createNotesHelperByFliter(filter);
        viewedCount = 0;

        // No matching notes: tell the user and close before any listener, thread or music is
        // started.
        if (notesHelper == null) {
            Toast.makeText(this,
                    this.getResources().getString(R.string.none_record_noti),
                    Toast.LENGTH_SHORT)
                    .show();

            finish();
            return;
        }

        ResourceManager.getInstance(this).addDownloadListener(this);

        totalCount = notesHelper.getCount();
        currentIndex = 0;
        downloadIndex = 0;

        // scheduleSlide posts to this thread's message queue, so the runnable runs after onCreate
        // returns, when resourceQueue already exists.
        running = true;
        scheduleSlide(0);      
        resourceQueue = new ArrayList();
        loadResources(this);
        surfaceView.setOnClickListener(new ToggleRectClickListener(this));
        surfaceView.setOnNotiCloseListner(this);
        musicList = new ArrayList();
        playList = new ArrayList();
        // The default list holds only the bundled asset track.
        parseMusicList(PreferenceStore.getInstance(this).getString(
                "music_list", "{\"music_param\":[\"music\\/play_background.mp3\"]}"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the existing track unless muted; with no player yet, start the next track.
        if (player != null) {
            if (!muted) {
                player.start();
            }
        } else {
            playNextMusic();
        }
        running = true;
        scheduleSlide(0);
    }

    private void loadResources(Context context) {
        PicPreloadThread downloadThread = new PicPreloadThread(this, context);
        downloadThread.start();
    }

    /**
     * Blank input leaves both lists empty, so playNextMusic does nothing. A JSON error keeps the
     * names parsed before it.
     */
    private void parseMusicList(String str) {
        if (StringUtils.isBlank(str)) {
            return;
        }
        musicList.clear();
        try {
            JSONObject json = new JSONObject(str);
            JSONArray array = json.optJSONArray("music_param");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String param = array.optString(i);
                    if (!StringUtils.isBlank(param)) {
                        musicList.add(param);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (musicList != null && musicList.size() != 0) {
            // shuffle the music list into the play list
            int size = musicList.size();
            // Each pass moves one random remaining name to playList. Example: [a, b, c] with draws
            // 1, 1, 0 gives [b, c, a].
            for (int i = 0; i < size; i++) {
                int index = randomInRange(0, musicList.size());
                playList.add(musicList.remove(index));
            }
        }
        musicIndex = 0;

    }

    private void playNextMusic() {
        if (playList == null || playList.size() == 0) {
            return;
        }
        // Wrapping makes the play list repeat.
        if (playList.size() == musicIndex) {
            musicIndex = 0;
        }
        String musicName = (String) playList.get(musicIndex);
        musicIndex++;
        // The bundled track is marked by null and read from assets; any other name is treated as a
        // file path.
        if (musicName.equals("music/play_background.mp3")) {
            musicName = null;
        }

        AssetFileDescriptor afd = null;
        try {
            if (musicName == null) {
                afd = getAssets().openFd("music/play_background.mp3");
            }
            // Every track gets a fresh player; the old one is stopped and released first.
            if (player == null) {
                player = new MediaPlayer();
            } else {
                player.stop();
                player.release();
                player = null;

                player = new MediaPlayer();
            }
            if (StringUtils.isBlank(musicName)) {
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
            } else {
                File file = new File(musicName);
                // A missing file releases the player and stops here. No completion fires, so music
                // starts again only when onResume finds no player and plays the next track.
                if (!file.exists()) {
                    player.release();
                    player = null;
                    return;
                }
                player.setDataSource(musicName);
            }

            // With looping off, completion fires and onCompletion plays the next track.
            player.setOnCompletionListener(this);
            player.setLooping(false);
            // prepare blocks until the source is ready.
            player.prepare();
            if (!muted) {
                player.start();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            if (player != null) {
                player.release();
                player = null;
            }
        } finally {
            // The asset descriptor is closed whether or not playback started.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("music_mute_state", muted);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to muted when no state was saved, and the surface view's control is synced to
        // it.
        muted = savedInstanceState.getBoolean("music_mute_state",
                true);
        if (surfaceView != null) {
            surfaceView.setMusicMute(muted);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {

        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {

        }
    }

    /**
     * Returns null when the asset cannot be opened or read.
     */
    final Bitmap loadAssetBitmap(String s) {
        AssetManager am = getResources().getAssets();
        Bitmap bm = null;
        try {
            InputStream is = am.open(s);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    void scheduleSlide(long delay) {
        // handler is nulled in onDestroy, so this does nothing afterwards.
        if (handler != null) {
            handler.removeCallbacks(slideRunnable);
            handler.postDelayed(slideRunnable, delay);
        }
    }

    @Override
    protected void onStop() {
    	// The label is filterName if set, otherwise "searching_page", "custom_page" or "homepage".
    	// The values are the viewed count and that count times 4000; for example, 5 pictures give
    	// 5 and 20000.
    	StatisticManager.appendIntPair(this, "300023",
                TextUtils.isEmpty(filterName) ? (isSearchFilter ? "searching_page" :(customFilter ? "custom_page"
                        : "homepage")) : filterName, viewedCount, viewedCount * 4000);
    	pausePlayer();
        running = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        pausePlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        // Cancelling the task and removing the slide runnable keep both from running after
        // destruction.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (handler != null) {
            handler.removeCallbacks(slideRunnable);
            handler = null;
        }

        // Unregistering stops the shared ResourceManager from calling back into this activity.
        ResourceManager.getInstance(this).removeDownloadListener(this);

        super.onDestroy();
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        return false;
    }

    @Override
    public void closeView(boolean canClose) {
        // The player is released here, in addition to finish.
        if (canClose) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            finish();
            releasePlayer();
        }
    }

    @Override
    public void moveStop() {
        // Posts ActivityFinisher to run 2000 ms after movement stops, only when autoPlayEnabled is
        // true.
        if (autoPlayEnabled) {
            Handler handler = new Handler();
            handler.postDelayed(new ActivityFinisher(this), 2000);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Returns a value in [min, max), or 0 when the range is empty; for example, (0, 3) gives 0, 1
     * or 2.
     */
    private int randomInRange(int minNumber, int maxNumber) {
        if (maxNumber <= minNumber) {
            return 0;
        }
        Random random = new Random();
        return random.nextInt(maxNumber - minNumber) + minNumber;
    }

    @Override
    public void OnDownloadResource(String noteId, String filePath, int type) {
        // Any finished image download pulls the head queued entry, whichever note it came from,
        // and removes that entry from the queue.
        if (Resource.ResourceType.IMAGE.ordinal() == type) {
            if (resourceQueue != null && resourceQueue.size() != 0) {
                PicEntry entry = (PicEntry) resourceQueue.get(0);
                ResourceManager.getInstance(this).loadResource(entry.noteId, entry.path,
                        Resource.ResourceType.IMAGE.ordinal(), imageOptions);
                resourceQueue.remove(0);
            }
        }
    }

    @Override
    public void OnDownloadError(String noteId, String filePath, int type) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNextMusic();
    }

    @Override
    public void musicState(boolean state) {
        if (state) {
            muted = false;
        } else {
            muted = true;
        }
        StatisticManager.appendType(getApplicationContext(),
                "300034", state ? "1" : "0");
        // Pausing only while playing and starting only when unmuted keep the player in step with
        // the flag.
        if (player != null) {
            if (muted && player.isPlaying()) {
                player.pause();
            }
            if (!muted) {
                player.start();
            }
        }
    }

}

package com.baidu.lifenote.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton around one MediaPlayer. Listeners are keyed by caller and only the
 * current key gets events; weak references let a listener be collected while still registered.
 */
public class AudioPlayer {
	private static final String TAG = AudioPlayer.class.getSimpleName();
	private static AudioPlayer instance = null;

	/**
	 * Replaced by a new instance on every stop, and set to null by release.
	 */
	MediaPlayer mediaPlayer = new MediaPlayer();
	private Map<String, WeakReference<PlayerListener>> listeners = new ConcurrentHashMap<String, WeakReference<PlayerListener>>();
	private String currentKey;
	private PlayState state = PlayState.READY;
	private Context context = null;

	boolean seekPending = false;
	int seekPosition = 0;

	public enum PlayState {
		UNINIT, READY, PREPARE, OPENING, PLAYING, PAUSED
	}

	/**
	 * Keeps only the application context, so passing an Activity does not hold on to it.
	 */
	public static AudioPlayer getInstance(Context context) {
		synchronized (AudioPlayer.class) {
			if (instance == null) {
				instance = new AudioPlayer(context);
			}
		}
		return instance;
	}

	private AudioPlayer(Context context) {
		this.context = context.getApplicationContext();
		initPlayer();
	}

	final void initPlayer() {
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(new CompletionListener(this));
		mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
		mediaPlayer.setOnPreparedListener(new PreparedListener(this));
		mediaPlayer.setOnInfoListener(new InfoListener(this));
		mediaPlayer.setOnErrorListener(new ErrorListener(this));
	}

	/**
	 * 添加监听
	 * 
	 * @param key
	 * @param listener
	 */
	public void addListener(String key, PlayerListener listener) {
		listeners.put(key, new WeakReference<PlayerListener>(listener));
	}

	/**
	 * 移除监听
	 * 
	 * @param key
	 */
	public void removeListener(String key) {
		listeners.remove(key);
	}

	/**
	 * @category 清除所有监听
	 */
	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(PlayState state) {
		this.state = state;
	}

	/**
	 * stop runs first and sends onStopped to the previous key's listener; currentKey must then be
	 * set before fireOpening, which looks listeners up by it.
	 */
	public void play(String key, Uri uri, PlayerListener listener) {
		stop();
		currentKey = key;
		addListener(key, listener);
		setState(PlayState.OPENING);
		fireOpening();
		// Playback itself starts in PreparedListener once asynchronous preparation finishes.
		openSource(uri);
	}

	/**
	 * 设置数据源并异步准备播放
	 * 
	 * @param uri
	 */
	private void openSource(Uri uri) {
		try {
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e1) {
			fireError(10);
			stop();
			if (Config.enabled) {
				e1.printStackTrace();
			}
		} catch (IllegalStateException e2) {
			fireError(11);
			stop();
			if (Config.enabled) {
				e2.printStackTrace();
			}
		} catch (IOException e3) {
			fireError(8);
			stop();
			if (Config.enabled) {
				e3.printStackTrace();
			}
		} catch (Exception ex) {
			stop();
			if (Config.enabled) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 停止当前的播放
	 */
	public void stop() {
		releaseAsync(true);
		fireStopped();
	}

	/**
	 * 在后台线程释放当前的MediaPlayer实例
	 * 
	 * @param create
	 */
	private void releaseAsync(boolean create) {
		// The field is swapped before the background release, so calls made afterwards use the new
		// player.
		MediaPlayer oldPlayer = mediaPlayer;

		if (create) {
			mediaPlayer = new MediaPlayer();
			initPlayer();
			setState(PlayState.READY);
		}

		new Thread(new ReleaseTask(this, oldPlayer)).start();
	}

	/**
	 * Always looks up currentKey; returns null for a blank key, no registration, or a collected
	 * listener.
	 */
	private PlayerListener getListener(String key) {
		if (!StringUtils.isBlank(currentKey)) {
			WeakReference<PlayerListener> r = listeners.get(currentKey);
			if (r != null) {
				return r.get();
			}
		}
		return null;
	}

	/**
	 * 播放开始
	 */
	final void fireStartedEvent() {
		String key = currentKey;

		PlayerListener listener = getListener(key);
		if (listener != null) {
			if (Config.enabled)
				NoteLog.debug(TAG, "fireStartedEvent key=" + key);
			listener.onStarted();
		}
	}

	/**
	 * 播放完成
	 */
	final void fireFinished() {
		String key = currentKey;

		PlayerListener listener = getListener(key);
		if (listener != null) {

			if (Config.enabled)
				NoteLog.debug(TAG, "fireFinishedEvent key=" + key);

			// Finished, stopped and error events remove the listener before calling it, so each
			// fires at most once per play; opening, started and buffering keep it registered.
			removeListener(key);
			listener.onFinished();
		}
	}

	/**
	 * 播放停止
	 */
	private void fireStopped() {
		String key = currentKey;

		PlayerListener listener = getListener(key);

		if (listener != null) {

			if (Config.enabled)
				NoteLog.debug(TAG, "fireStoppedEvent key=" + key);

			removeListener(key);
			listener.onStopped();
		}
	}

	/**
	 * 缓冲进度
	 * 
	 * @param percent
	 */
	void fireBuffering(int percent) {
		String key = currentKey;

		PlayerListener listener = getListener(key);
		if (listener != null) {

			if (Config.enabled)
				NoteLog.debug(TAG, "fireBufferingEvent key=" + key + ", percent=" + percent);

			listener.onBuffering(percent);
		}
	}

	/**
	 * 出现异常
	 * 
	 * @param errorCode
	 */
	void fireError(int errorCode) {
		String key = currentKey;

		PlayerListener listener = getListener(key);
		if (listener != null) {

			if (Config.enabled)
				NoteLog.debug(TAG, "fireErrorOccuredEvent key=" + key + ", errorCode=" + errorCode);

			removeListener(key);
			listener.onErrorOccured(errorCode);
		}
	}

	/**
	 * 正在打开
	 */
	private void fireOpening() {
		String key = currentKey;

		PlayerListener listener = getListener(key);
		if (listener != null) {

			if (Config.enabled)
				NoteLog.debug(TAG, "fireOpenedEvent key=" + key);

			listener.onOpening();
		}
	}

	/**
	 * Afterwards mediaPlayer and the singleton are null; getInstance must be called again to get a
	 * working player.
	 */
	public void release() {
		releaseAsync(false);
		fireStopped();
		clearListeners();

		mediaPlayer = null;
		instance = null;
	}
}

/*
 * Plays one audio URI at a time through a single shared MediaPlayer and reports progress to
 * listeners registered under string keys. play stops whatever is playing, records the key as
 * currentKey and starts asynchronous preparation. Every event goes only to the listener stored
 * under currentKey, which is held by a WeakReference, so a listener that has been garbage
 * collected receives nothing. stop swaps in a fresh, configured MediaPlayer and releases the old
 * one on a separate thread. release does the same without a replacement and clears the singleton.
 */
package com.baidu.lifenote.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.baidu.lifenote.util.DebugFlags;
import com.baidu.lifenote.util.Logger;
import com.baidu.lifenote.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音播放器
 */
public class VoicePlayer {
    private static final String TAG = VoicePlayer.class.getSimpleName();

    /**
     * Package-private so the player callback classes created in initPlayer can reach it; stop
     * replaces it and release sets it to null.
     */
    MediaPlayer mediaPlayer;
    private Context appContext = null;
    private static VoicePlayer instance;

    int bufferPercent = 0;
    boolean released = false;

    private Map listeners;

    private String currentKey;

    /**
     * 播放器状态
     */
    private PlayState state;

    private VoicePlayer(Context context) {
        mediaPlayer = new MediaPlayer();//创建内部数据  
        listeners = new ConcurrentHashMap();//用于存放监听器
        state = PlayState.READY;

        // Only the application context is kept, so the singleton does not hold a shorter-lived
        // Context such as the one passed in.
        appContext = context.getApplicationContext();
        initPlayer();
    }

    /**
     * Creation is synchronized on the class, so concurrent first calls build only one player.
     * After release has cleared instance, the next call creates a new one.
     */
    public static VoicePlayer getInstance(Context context) {
        synchronized (VoicePlayer.class) {
            if (instance == null) {
                instance = new VoicePlayer(context);
            }
        }
        return instance;
    }

    /**
     * Must run on every new MediaPlayer; releasePlayer calls it again after each swap so callbacks
     * keep reaching this object.
     */
    final void initPlayer() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));

        mediaPlayer.setOnBufferingUpdateListener(new PlayerBufferingListener(this));

        mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));

        mediaPlayer.setOnInfoListener(new PlayerInfoListener(this));

        mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
    }

    /**
     * 添加播放监听器
     * @param key 唯一键值
     * @param l 监听器
     */
    public void addListener(String key, VoicePlayerListener l) {
        // Stored as a WeakReference, so the player alone does not keep a listener alive; a later
        // put under the same key replaces the earlier listener.
        listeners.put(key, new WeakReference(l));
    }

    /**
     * 删除播放监听器
     * @param key 唯一键值
     */
    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * 删除所有的监听器
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * 设置播放状态
     * @param state 播放状态
     */
    public void setState(PlayState state) {
        this.state = state;
    }

    /**
     * 播放器开始播放音频
     * @param key 唯一键值
     * @param uri 媒体资源标识
     * @param l 监听器
     */
    public void play(String key, Uri uri, VoicePlayerListener l) {
        // stop runs before currentKey changes, so the previous key's listener receives onStopped
        // and is removed. The new listener is then registered and told it is opening before
        // preparation starts.
        stop();
        currentKey = key;
        addListener(key, l);
        setState(PlayState.OPENING);
        fireOpeningEvent();
        openSource(uri);
    }

    /**
     * Each exception type reports its own error code to the listener, then stops playback.
     * fireErrorEvent has already removed the listener, so that stop fires no onStopped. For any
     * other exception no error event is sent, and the listener receives onStopped instead.
     */
    private void openSource(Uri uri) {
        try {
            mediaPlayer.setDataSource(appContext, uri);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            fireErrorEvent(10);
            stop();
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        } catch (IllegalStateException e) {
            fireErrorEvent(11);
            stop();
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            fireErrorEvent(8);
            stop();
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            stop();
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 立即停止播放并释放播放器
     */
    public void stop() {
        // Leaves a fresh player in READY state, so play can be called straight after.
        releasePlayer(true);
        fireStoppedEvent();
    }

    /**
     * 启动一个线程异步释放播放器，并重置播放器
     * @param init 是否初始化播放器
     */
    private void releasePlayer(boolean init) {
        // The old player is captured before the field is replaced, and it is then released on a
        // new thread so the caller does not wait for it.
        final MediaPlayer mp = mediaPlayer;
        if (init) {
            mediaPlayer = new MediaPlayer();
            initPlayer();
            setState(PlayState.READY);
        }
        Thread releaseThread = new Thread(new PlayerReleaseTask(this, mp));
        releaseThread.start();
    }

    /**
     * Looks up the entry under currentKey, returning null when currentKey is empty, when nothing
     * is registered, or when the listener has been garbage collected.
     */
    private VoicePlayerListener getListener(String key) {
        if (StringUtil.isEmpty(currentKey) == false) {
            final WeakReference lwf = (WeakReference)listeners.get(currentKey);
            if (lwf != null) {
                return (VoicePlayerListener)lwf.get();
            }
        }
        return null;
    }

    /**
     * 在监听器中执行开始播放事件
     */
    final void fireStartedEvent() {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireStartedEvent key=" + key);
            }
            l.onStarted();
        }
    }

    /**
     * 在监听器中执行结束播放事件
     */
    final void fireFinishedEvent() {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireFinishedEvent key=" + key);
            }
            // Finished, stopped and error events unregister the listener before notifying it;
            // opening, started and buffering events leave it registered.
            removeListener(key);
            l.onFinished();
        }
    }

    /**
     * 在监听器中执行停止播放事件
     */
    private void fireStoppedEvent() {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireStoppedEvent key=" + key);
            }
            removeListener(key);
            l.onStopped();
        }
    }

    /**
     * 在监听器中执行缓冲进度更新事件
     * @param percent 缓冲进度
     */
    private void fireBufferingEvent(int percent) {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireBufferingEvent key=" + key + ", percent=" + percent);
            }
            l.onBuffering(percent);
        }
    }

    /**
     * 在监听器中执行错误事件
     * @param error 错误类型
     */
    private void fireErrorEvent(int error) {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireErrorOccuredEvent key=" + key + ", errorCode=" + error);
            }
            removeListener(key);
            l.onErrorOccured(error);
        }
    }

    /**
     * 在监听器中执行提交播放请求事件
     */
    private void fireOpeningEvent() {
        String key = currentKey;
        VoicePlayerListener l = getListener(key);
        if (l != null) {
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "fireOpenedEvent key=" + key);
            }
            l.onOpening();
        }
    }

    /**
     * 释放播放器
     */
    public void release() {
        // Passing false skips creating a replacement player, and clearing instance makes
        // getInstance build a new singleton next time.
        releasePlayer(false);
        fireStoppedEvent();
        clearListeners();
        mediaPlayer = null;
        instance = null;
    }

    /**
     * 播放状态
     */
    public enum PlayState {
        /**
         * 播放器未初始化
         */
        UNINIT,

        /**
         * 播放器初始化完成，可以开始播放
         */
        READY,

        /**
         * 播放器加载音频
         */
        PREPARE,

        /**
         * 播放器正在打开音频
         */
        OPENING,

        /**
         * 播放音频
         */
        PLAYING,

        /**
         * 暂停音频
         */
        PAUSED,
    }
}

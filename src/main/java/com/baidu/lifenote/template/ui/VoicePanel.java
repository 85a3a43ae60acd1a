/*
 * Records a new voice clip or plays an existing one inside a panel, switching the same layout
 * between the two modes. showToolBar runs once per showing: it picks PLAY when the data source's
 * first item has a uri and RECORD otherwise, then updateView swaps layouts and either sends a
 * start action to VoiceService, binding it on first use, or starts AudioPlayer with this panel as
 * listener. Delete and change clicks report to the panel callback with result code 1, mostly with
 * a Bundle describing the clip. hideToolBar stops playback, returns to IDLE, detaches the service
 * callback, unbinds and sets released, after which view updates and service actions are skipped
 * until onCreateView runs again.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.audio.PlayerListener;
import com.baidu.lifenote.service.VoiceService;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.VoiceDataItem;

public class VoicePanel extends Panel implements View.OnClickListener, PlayerListener {

    /**
     * Also passed to AudioPlayer.play as the caller's key.
     */
    public static final String TAG = VoicePanel.class.getSimpleName();
    // 是否已取消
    boolean cancelled = false;
    // 播放的uri
    Uri audioUri;
    // 当前展示状态
    ShowState showState = ShowState.IDLE;
    // 当前时间的秒数
    int elapsedSeconds;
    // 动画
    AnimationDrawable playAnimation;
    /**
     * Assigned outside this file once connected; until then startVoiceTask cannot forward actions
     * after the first bind.
     */
    VoiceService voiceService;
    /**
     * 显示时间文本
     */
    private TextView timeText;
    /**
     * 向左转动的音频图片
     */
    private ImageView recordLeftImage;
    /**
     * 向右转动的音频图片
     */
    private ImageView recordRightImage;
    /**
     * 取消按钮
     */
    private Button cancelButton;

    /**
     * 确定按钮
     */
    private Button confirmButton;

    /**
     * 删除布局容器
     */
    private RelativeLayout deleteLayout;

    /**
     * 修改布局容器
     */
    private RelativeLayout changeLayout;

    /**
     * 删除图标
     */
    private ImageView deleteImage;

    /**
     * 修改图标
     */
    private ImageView changeImage;

    /**
     * 录音布局容器
     */
    private RelativeLayout recordLayout;
    /**
     * 播放布局容器
     */
    private RelativeLayout playLayout;

    /**
     * 播放图标
     */
    private ImageView playImage;

    /**
     * an indicator showing whether VoiceService is bound
     */
    private boolean bound = false;
    /**
     * started makes showToolBar run once until resetState clears it. released stops view updates and
     * service commands after hideToolBar.
     */
    private boolean started = false;
    private boolean released = false;

    /**
     * True while recording, so onDestroy sends the stop action; playback, an explicit stop, delete
     * and change clear it so onDestroy sends no further action.
     */
    private boolean stopOnDestroy = true;
    VoiceSaveListener callback = null;
    /**
     * Created with a reference to this panel and reused for every bind and unbind.
     */
    ServiceConnection serviceConnection = new VoiceServiceConnection(this);

    /**
     * Inflate panel's layout, Initialize related UI control objects, etc.<br/>
     *
     * @param inflater           the LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return the inflated panel view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_voice, container, false);

        recordLeftImage = (ImageView) view.findViewById(R.id.recordInsideLeft);
        recordRightImage = (ImageView) view.findViewById(R.id.recordInsideRight);
        timeText = (TextView) view.findViewById(R.id.secTextView);

        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        confirmButton = (Button) view.findViewById(R.id.confirmButton);

        deleteLayout = (RelativeLayout) view.findViewById(R.id.delLinearLayout);
        changeLayout = (RelativeLayout) view.findViewById(R.id.changeLinearLayout);

        deleteImage = (ImageView) view.findViewById(R.id.delImageView);
        changeImage = (ImageView) view.findViewById(R.id.changeImageView);

        recordLayout = (RelativeLayout) view.findViewById(R.id.recordRelative);
        playLayout = (RelativeLayout) view.findViewById(R.id.playRelative);
        playImage = (ImageView) view.findViewById(R.id.playImageview);
        // 载入扬声器播放的动画
        playImage.setBackgroundResource(R.anim.voice_animation);
        // 获得扬声器动画对象
        playAnimation = (AnimationDrawable) playImage.getBackground();
        // Looping, so the speaker animation runs until stopAnimation, which onFinished calls when
        // playback ends.
        playAnimation.setOneShot(false);

        deleteLayout.setOnClickListener(this);
        changeLayout.setOnClickListener(this);

        // Clears the flag set by an earlier hideToolBar so a rebuilt view can update again.
        released = false;
        // If showToolBar ran before the view existed, this applies its state now; in IDLE only the
        // rotation starts.
        updateView();

        return view;
    }

    public void setCallback(VoiceSaveListener callback) {
        this.callback = callback;
    }

    /**
     * Returns the current state without changing it.
     */
    public ShowState ensureState() {
        return showState;
    }

    final void stopAnimation() {
        if (playAnimation != null) {
            playAnimation.stop();
        }
    }

    /**
     * bound is cleared first, even when no activity is attached, so a second call does nothing.
     */
    private void unbindVoiceService() {
        if (bound && serviceConnection != null) {
            bound = false;
            Context activity = getActivity();
            if (activity != null) {
                activity.unbindService(serviceConnection);
            }
        }
    }

    private void updateView() {
        if (released) {
            return;
        }

        Context activity = getActivity();
        // A null deleteImage means the view is not built yet. onCreateView calls updateView later
        // with the state showToolBar set.
        if (activity == null || deleteImage == null) {
            return;
        }
        switch (showState) {
            case RECORD:// 展示的是录音页面
                recordLayout.setVisibility(View.VISIBLE);
                playLayout.setVisibility(View.GONE);
                deleteImage.setVisibility(View.GONE);
                changeImage.setVisibility(View.GONE);
                cancelButton.setText(activity.getResources().getString(R.string.toolbar_title_cancel));
                confirmButton.setText(activity.getResources().getString(R.string.confirm));
                timeText.setText("00:00");
                stopOnDestroy = true;
                // Mode 1 with the start action; on the first call the service is bound with this
                // intent instead of receiving it through setAction.
                startVoiceTask("com.baidu.lifenote.action.START_TASK", 1);
                break;
            case PLAY:// 展示的是播放页面

                // No recording runs in this mode, so onDestroy must not send the stop action.
                stopOnDestroy = false;
                recordLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);

                cancelButton.setText(activity.getResources().getString(R.string.voice_del));
                confirmButton.setText(activity.getResources().getString(R.string.voice_change));

                // 延迟执行，等待页面显示
                Handler handler = new Handler();
                // A Handler on the calling thread's looper runs VoiceStartRunnable 50 ms later,
                // after the play layout is visible.
                handler.postDelayed(new VoiceStartRunnable(this), 50);

                // This panel is the PlayerListener, so onFinished stops the speaker animation when
                // the clip ends.
                AudioPlayer.getInstance(activity).play(TAG, audioUri, this);
                break;
            default:
                break;
        }

        // Runs in every state, IDLE included; both images share one Animation object.
        Animation operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        recordLeftImage.startAnimation(operatingAnim);
        recordRightImage.startAnimation(operatingAnim);
    }

    /**
     * Before binding, the intent goes to bindService and bound keeps its result, so a failed bind
     * is retried on the next call. Once bound, the intent reaches voiceService.setAction, and only
     * if voiceService has been set. After hideToolBar, released makes this return at once.
     */
    private void startVoiceTask(String action, int mode) {
        Context activity = getActivity();
        if (released || activity == null) {
            return;
        }
        Intent recordDoService = new Intent(action, null, activity, VoiceService.class);
        recordDoService.putExtra("mode", mode);
        if (!bound) {
            bound = activity.bindService(recordDoService, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (voiceService != null && bound) {
            voiceService.setAction(recordDoService);
        }
    }

    @Override
    public void onDestroy() {
        // Only a panel still recording sends the stop action here; PLAY mode and the paths that
        // already ended the recording cleared stopOnDestroy.
        if (stopOnDestroy) {
            startVoiceTask("com.baidu.lifenote.action.STOP_TASK", 0);
        }
        super.onDestroy();
    }

    public void onHide(boolean isEscape) {

    }

    @Override
    public void showToolBar() {
        // A second call while shown does nothing; resetState clears started for the next showing.
        if (started) {
            return;
        }
        started = true;
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.selectItemsByType(getType());
        }

        ItemSource dataSource = getData();
        // 有uri显示播放页面，否则显示录音页面
        if (dataSource != null && dataSource.getCount() != 0) {
            VoiceDataItem voiceDataItem = (VoiceDataItem) dataSource.getItem(0);
            if (voiceDataItem != null && voiceDataItem.getUri() != null) {
                audioUri = voiceDataItem.getUri();
                showState = ShowState.PLAY;
                updateView();
                return;
            }
        }

        showState = ShowState.RECORD;

        // With no view yet, the updateView call in onCreateView applies RECORD later.
        if (timeText != null) {
            updateView();
        }
        // Clears the flag a delete click sets.
        cancelled = false;
    }

    @Override
    public void onSetup() {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    @Override
    public void hideToolBar() {
        // 停止播放
        FragmentActivity activity = getActivity();
        // Playback stops, resetState clears the toolbar and returns to IDLE, the service loses
        // this panel's callback and is unbound, and released is set last; from then updateView,
        // startVoiceTask and updateTime return early.
        if (activity != null) {
            AudioPlayer.getInstance(activity).stop();
        }
        // 重置状态
        resetState();

        // 取消serviceCallback callback
        if (voiceService != null) {
            voiceService.setOnVoiceCallbackListener(null);
        }

        // 注销serviceConnection
        unbindVoiceService();

        released = true;
        // With playAnimation null, stopAnimation does nothing.
        playAnimation = null;
    }

    private void resetState() {
        // Runs only after showToolBar; a second call does nothing.
        if (!started) {
            return;
        }
        started = false;

        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.clearItemsByType(getType());
        }
        // Leaving PLAY also stops the player; the state is IDLE afterwards whatever it was.
        if (showState == ShowState.PLAY) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AudioPlayer.getInstance(activity).stop();
            }
        }
        showState = ShowState.IDLE;
    }

    /**
     * RECORD sends the stop action and clears stopOnDestroy so onDestroy does not repeat it; PLAY
     * stops the player and the animation; IDLE does nothing. showState is left unchanged.
     */
    public void stopCurrent() {
        switch (showState) {
            case RECORD:
                startVoiceTask("com.baidu.lifenote.action.STOP_TASK", 0);
                stopOnDestroy = false;
                break;
            case PLAY:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AudioPlayer.getInstance(activity).stop();
                }
                stopAnimation();
                break;
            default:
        }

    }

    /**
     * 更新时间显示
     */
    void updateTime(int time) {
        if (released) {
            return;
        }
        // 根据毫秒判断是否需要更新界面
        float time_f = time / 1000.0f;
        int time_i = (int) Math.floor(time_f);
        if (time_i < 0 || elapsedSeconds == time_i) {
            return;
        }
        elapsedSeconds = time_i;
        String text = formatSeconds(elapsedSeconds);
        timeText.setText(text);
    }

    /**
     * format secondes as xx:yy
     */
    private static String formatSeconds(int seconds) {
        String text;
        // Zero or negative seconds show 00:00. Minutes are not capped, so 6000 seconds gives
        // 100:00.
        if (seconds <= 0) {
            return "00:00";
        }
        int minute = seconds / 60;
        int second = seconds % 60;
        String minuteStr = minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute);
        String secondStr = second >= 10 ? String.valueOf(second) : "0" + String.valueOf(second);
        text = new StringBuilder(minuteStr).append(":").append(secondStr).toString();
        return text;
    }

    @Override
    public void onClick(View view) {
        // Clicks come only from the delete and change layouts registered in onCreateView.
        switch (view.getId()) {
            case R.id.delLinearLayout: {
                PanelCallback mCallback = getListener();
                if (mCallback != null) {
                    // The bundle carries type 4, the current state, NEED_CLOSE true and, when
                    // known, the uri, and is sent with result code 1.
                    Bundle bundle = new Bundle();
                    bundle.putInt("VOICE_RET_TYPE", 4);
                    bundle.putSerializable("show_state", showState);
                    bundle.putBoolean("NEED_CLOSE", true);
                    if (audioUri != null) {
                        bundle.putParcelable("PARSE_URI", audioUri);
                    }
                    mCallback.onResult(this, 1, bundle);
                }
                // Cancel is sent even without a listener; afterwards onDestroy sends no stop.
                startVoiceTask("com.baidu.lifenote.action.CANCEL_TASK", 0);
                cancelled = true;
                stopOnDestroy = false;
                break;
            }
            case R.id.changeLinearLayout:
                PanelCallback mCharnge_Callback = getListener();
                if (mCharnge_Callback != null) {
                    // Nothing happens without a listener, and in IDLE no branch applies.
                    switch (showState) {
                        case RECORD:// 展示的是录音页面
                            // Recording ends with the stop action, and the result carries no
                            // bundle.
                            startVoiceTask("com.baidu.lifenote.action.STOP_TASK", 0);
                            mCharnge_Callback.onResult(this, 1, null);
                            stopOnDestroy = false;
                            break;
                        case PLAY:// 展示的是播放页面
                            stopAnimation();
                            // 如果正在播放，结束播放
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                AudioPlayer.getInstance(activity).stop();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("VOICE_RET_TYPE", 4);
                            bundle.putSerializable("show_state", showState);
                            // NEED_CLOSE is false, unlike delete; the panel then switches itself
                            // to RECORD.
                            bundle.putBoolean("NEED_CLOSE", false);
                            if (audioUri != null) {
                                bundle.putParcelable("PARSE_URI", audioUri);
                            }
                            mCharnge_Callback.onResult(this, 1, bundle);
                            // updateView then shows the record layout and sends the start action,
                            // beginning a new recording.
                            showState = ShowState.RECORD;
                            updateView();
                            break;
                        default:

                            break;

                    }

                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onOpening() {
    }

    @Override
    public void onFinished() {
        stopAnimation();
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onBuffering(int per) {
    }

    @Override
    public void onErrorOccured(int error) {
    }

    /**
     * IDLE holds before showToolBar and after resetState; only RECORD and PLAY change the layout.
     */
    public enum ShowState {
        IDLE, //空闲状态
        RECORD, //录音显示状态
        PLAY    //播放显示状态
    }

}

/*
 * Draws a play or stop icon next to a duration label, centred together as one group, and toggles
 * audio playback through the shared AudioPlayer. A tap while not playing starts the stored audio
 * with this view as the PlayerListener, and the player's callbacks then switch the icon; a tap
 * while playing stops it. initParams or the three setters must supply hash, uri and duration
 * before a tap plays anything or a draw shows anything.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.audio.PlayerListener;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.statistic.StatisticManager;

public class VoiceButton extends View implements View.OnClickListener, PlayerListener {

    private Drawable playingIcon;

    private Drawable stopIcon;

    /**
     * Tracks which icon is shown; only showPlaying and showStopped change it, so the icon is
     * replaced only on real transitions.
     */
    private boolean playing;

    private Drawable currentIcon;

    private String audioHash;

    private Uri audioUri;

    private String durationText;

    private Paint textPaint;

    private Paint.FontMetrics fontMetrics;

    private int iconPadding;

    private Rect iconBounds = new Rect();

    public VoiceButton(Context context) {
        this(context, null);
    }

    public VoiceButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the first two VoiceButton styleable attributes as the playing and stop icons and falls
     * back to built-in drawables. Padding is 5dp and text size 14dp, converted to pixels: 10 px
     * and 28 px at density 2.0. The view starts with the stop icon.
     */
    public VoiceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VoiceButton);
        playingIcon = array.getDrawable(0);
        stopIcon = array.getDrawable(1);
        array.recycle();
        if (playingIcon == null) {
            playingIcon = context.getResources().getDrawable(R.drawable.voice_button_playing);
        }
        if (stopIcon == null) {
            stopIcon = context.getResources().getDrawable(R.drawable.voice_button_stop);
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm));
        textPaint.setColor(Color.rgb(0x5b, 0x5e, 0x60));
        fontMetrics = textPaint.getFontMetrics();
        setIcon(stopIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY uses the spec size; any other mode uses the background's intrinsic width, or 0 with
     * no background. measureHeight does the same for height.
     */
    private int measureWidth(int widthMeasureSpec) {
        int wResult = 0;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        if (wMode == MeasureSpec.EXACTLY) {
            wResult = wSize;
        } else {
            Drawable bgDrawable = getBackground();
            if (bgDrawable != null) {
                wResult = bgDrawable.getIntrinsicWidth();
            }
        }
        return wResult;
    }

    private int measureHeight(int heightMeasureSpec) {
        int hResult = 0;
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (hMode == MeasureSpec.EXACTLY) {
            hResult = hSize;
        } else {
            Drawable bgDrawable = getBackground();
            if (bgDrawable != null) {
                hResult = bgDrawable.getIntrinsicHeight();
            }
        }
        return hResult;
    }

    /**
     * Bounds start at 0,0 with the intrinsic size, so onDraw places the icon only by translating
     * the canvas. A null drawable is ignored.
     */
    private void setIcon(final Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            currentIcon = drawable;
            postInvalidate();
        }
    }

    /**
     * Milliseconds become whole seconds, truncated, so 4500 gives 4″. A negative value clears the
     * label.
     */
    public void setDuration(int duration) {
        if (duration >= 0) {
            durationText = (duration / 1000) + "″";
        } else {
            durationText = null;
        }
        postInvalidate();
    }

    public void setAudioUri(Uri audioUri) {
        this.audioUri = audioUri;
    }

    public void setAudioHash(String audioHash) {
        this.audioHash = audioHash;
    }

    public void initParams(String audioHash, Uri audioUri, int duration) {
        this.setAudioHash(audioHash);
        this.setAudioUri(audioUri);
        this.setDuration(duration);
    }

    /**
     * Draws nothing unless there is both an icon and a non-blank label. For example, width 200, a
     * 40 px icon, 30 px text and 10 px padding put the icon at x 60 and the text at x 110, right
     * after the icon plus padding. Subtracting the negative ascent turns the centred text box's
     * top into a baseline.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        iconBounds.setEmpty();
        if (currentIcon != null) {
            currentIcon.copyBounds(iconBounds);
            if (!StringUtils.isBlank(durationText)) {
                float textWidth = textPaint.measureText(durationText);
                float textHeight = fontMetrics.descent - fontMetrics.ascent;
                canvas.save();
                canvas.translate((getWidth() - iconBounds.width() - textWidth - iconPadding) / 2,
                        (getHeight() - iconBounds.height()) / 2);
                currentIcon.draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.translate((getWidth() + iconBounds.width() + iconPadding - textWidth) / 2,
                        (getHeight() - textHeight) / 2 - fontMetrics.ascent);
                canvas.drawText(durationText, 0, 0, textPaint);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Click handling is attached only when the view is inflated from a layout, because
        // onFinishInflate is not called for views built in code.
        setOnClickListener(this);
    }

    @Override
    public void onStarted() {
        showPlaying();
    }

    @Override
    public void onOpening() {
    }

    @Override
    public void onFinished() {
        showStopped();
    }

    @Override
    public void onStopped() {
        showStopped();
    }

    @Override
    public void onBuffering(int percent) {
    }

    /**
     * Shows an error toast and returns the icon to stop.
     */
    @Override
    public void onErrorOccured(int errorCode) {
        Toast.makeText(getContext(), getContext().getString(R.string.voic_play_error), Toast.LENGTH_SHORT).show();
        showStopped();
    }

    private void showPlaying() {
        if (!playing) {
            playing = true;
            setIcon(playingIcon);
        }
    }

    private void showStopped() {
        if (playing) {
            playing = false;
            setIcon(stopIcon);
        }
    }

    /**
     * The statistic is recorded on every tap that is not a stop, including taps where the audio
     * cannot be loaded.
     */
    @Override
    public void onClick(View v) {
        if (playing) {
            AudioPlayer player = AudioPlayer.getInstance(getContext());
            player.stop();
        } else {
            Uri audioUri = this.audioUri;
            String audioHash = this.audioHash;
            if (audioUri != null && !StringUtils.isBlank(audioHash)) {
                AudioPlayer player = AudioPlayer.getInstance(getContext());
                player.play(audioHash, audioUri, this);
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.voic_load_error), Toast.LENGTH_SHORT)
                        .show();
            }
            StatisticManager.appendType(getContext(), "300013", "homepage");
        }

    }

}

/*
 * Plays a full-screen slow pan of a picture on a background thread, cross-fading from the previous
 * picture. An optional top bar shows a title, a month and day, a close button, a music toggle and
 * a guide image that is shown once. surfaceCreated starts a thread in run() that about every 50 ms
 * locks the canvas, calls drawFrame and then updateAnimation; surfaceDestroyed stops and joins it.
 * setImageSrc, run and onDetachedFromWindow synchronise on the holder, because bitmaps and rects
 * are swapped on the caller's thread while the render thread reads them. Touches on the close and
 * music areas are reported to a MediaPanelListener.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.util.PreferenceStore;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class ImageShowSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private Context context = null;
	private SurfaceHolder holder = null;
	private Canvas canvas = null;
	/**
	 * Volatile so the render thread sees the stop flag written by surfaceDestroyed on another
	 * thread.
	 */
	private volatile boolean running = false;
	private Thread renderThread;
	private long frameStart = 0;
	private long frameDuration = 0;
	/**
	 * Target frame time in milliseconds; updateAnimation also advances animTime by 50 per frame,
	 * so animTime tracks elapsed time only while frames keep this pace.
	 */
	private long frameInterval = 50;
	private MediaPanelListener listener;
	private Random random;
	private Bitmap image;
	private Rect imageRect;
	private String title;
	private String dayText;
	private String monthText;
	private long timestamp;
	private Rect titleRect;
	private Rect replayRect;
	private Bitmap replayIcon;
	private Rect topBarRect;
	/**
	 * Controls whether the top bar and its controls are drawn; touches on the controls are handled
	 * only while it is true.
	 */
	private boolean showRect;
	private Rect dayRect;
	private Rect monthRect;
	private Rect guideRect;
	private int dateColumnWidth;
	private Paint bgPaint;
	private Paint pressedPaint;
	private Paint textPaint;
	/**
	 * Set by a touch on the music area to draw the pressed background; the next ACTION_UP clears
	 * it.
	 */
	private boolean replayPressed;
	private Bitmap replayGuide;
	private int titleX;
	/**
	 * 当前开机图的画笔
	 */
	private Paint imagePaint;
	/**
	 * 之前的开机图
	 */
	private Bitmap prevImage;
	private Rect prevRect;
	private Paint fadePaint;
	/**
	 * 开机图滚动时，起始位置的坐标
	 */
	private int baseX;
	private int baseY;
	/**
	 * 显示图片的方向
	 */
	private int dirX;
	private int dirY;
	/**
	 * 滚动时间
	 */
	private int animTime;
	/**
	 * 当前开机图位置
	 */
	private int bgX;
	private int bgY;
	/**
	 * 图片的显示尺寸
	 */
	private int bgWidth;
	private int bgHeight;
	/**
	 * 最大偏移量
	 */
	private int maxOffsetX;
	private int maxOffsetY;

	private boolean musicEnabled;
	
	private Bitmap muteIcon;
	
	private Bitmap playIcon;
	
	private Bitmap bgNormal;
	
	private Bitmap bgPressed;
	
	private Rect replayBgRect;
	
	private Rect musicRect;

	public void setOnNotiCloseListner(MediaPanelListener listener) {
		this.listener = listener;
	}

	public ImageShowSurfaceView(Context context) {
		super(context);
		this.context = context;
		musicEnabled = true;
		showRect = false;
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		initLayout();
	}

	private void initLayout() {
		replayPressed = false;
		imagePaint = new Paint();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		random = new Random();
		bgPaint = new Paint();
		fadePaint = new Paint();
		bgPaint.setColor(context.getResources().getColor(R.color.black_light));
		pressedPaint = new Paint();
		pressedPaint.setColor(context.getResources().getColor(R.color.black_pressed));
		// The bar is the full screen width and 50 dp tall; the title is clipped to the left three
		// quarters of it.
		topBarRect = new Rect(0, 0,
				AppInfoUtil.getScreenWidth(context), AppInfoUtil.dipToPx(context, 50));
		titleX = AppInfoUtil.dipToPx(context, 10);
		titleRect = new Rect(titleX, 0,
				AppInfoUtil.getScreenWidth(context) * 3 / 4,
				AppInfoUtil.dipToPx(context, 50));
		replayIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.replay_close);
		playIcon =  BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_play);
		muteIcon =  BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_mute);
		bgNormal = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_bg_nomal);
		bgPressed = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_bg_pressed);
		// The button background sits 19 dp from the bottom-right screen corner. musicRect centres
		// an icon of playIcon's size inside it, and the mute icon is drawn at the same spot.
		replayBgRect = new Rect(
				AppInfoUtil.getScreenWidth(context) - AppInfoUtil.dipToPx(context, 19) - bgNormal.getWidth(),
				AppInfoUtil.getScreenHeight(context) - AppInfoUtil.dipToPx(context, 19) - bgNormal.getHeight(),
				AppInfoUtil.getScreenWidth(context) - AppInfoUtil.dipToPx(context, 19),
				AppInfoUtil.getScreenHeight(context) - AppInfoUtil.dipToPx(context, 19));
		musicRect = new Rect(
				replayBgRect.left + (bgNormal.getWidth() - playIcon.getWidth()) / 2, 
				replayBgRect.top+ (bgNormal.getHeight() - playIcon.getHeight()) / 2,
				replayBgRect.left + (bgNormal.getWidth() + playIcon.getWidth()) / 2, 
				replayBgRect.top + (bgNormal.getHeight() + playIcon.getHeight()) / 2);
		// The close button is a square 1.2 times the icon height, or 1.2 times 28 dp if decoding
		// returned null. A 40 px icon gives 48 px, placed 10 dp from the bar's right edge and
		// centred vertically.
		int replayWidth = (replayIcon == null ? AppInfoUtil.dipToPx(context, 28) :
				replayIcon.getHeight()) * 120 / 100;
		replayRect = new Rect(
				topBarRect.width() - AppInfoUtil.dipToPx(context, 10) - replayWidth,
				(topBarRect.height() - replayWidth) / 2,
				topBarRect.width() - AppInfoUtil.dipToPx(context, 10),
				(replayWidth + topBarRect.height()) / 2);
		// The month box is 36 dp wide, 20 dp tall and 20 dp left of the close button. The day box
		// starts 15 dp below its top and ends 21 dp below its bottom, so the two overlap.
		int dateTop = (topBarRect.height() - AppInfoUtil.dipToPx(context, 28)) / 2;
		monthRect = new Rect(replayRect.left - AppInfoUtil.dipToPx(context, 20) -
				AppInfoUtil.dipToPx(context, 36), dateTop - AppInfoUtil.dipToPx(context, 5),
				replayRect.left - AppInfoUtil.dipToPx(context, 20), dateTop +
				AppInfoUtil.dipToPx(context, 15));
		dayRect = new Rect(monthRect.left, monthRect.top + AppInfoUtil.dipToPx(context, 15),
				monthRect.right, monthRect.bottom + AppInfoUtil.dipToPx(context, 21));
		dateColumnWidth = AppInfoUtil.dipToPx(context, 36);
		// The guide is loaded only while the "replay_guide" preference is true. drawFrame writes
		// false once the guide is drawn, so later instances skip loading it; guideRect is set only
		// together with the guide.
		if (PreferenceStore.getInstance(context).getBoolean("replay_guide", true)) {
			replayGuide = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.replay_guide);
			int top = AppInfoUtil.getDisplayHeight(context);
			guideRect = new Rect(AppInfoUtil.dipToPx(context, 20),
					top - replayGuide.getHeight() - AppInfoUtil.dipToPx(context, 20),
					AppInfoUtil.dipToPx(context, 20) + replayGuide.getWidth(),
					top - AppInfoUtil.dipToPx(context, 20));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag must be set before the thread starts, or run() would exit at once.
		running = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
		try {
			if (renderThread != null) {
				// Joining blocks until the current frame is posted, so the render thread never
				// draws after the surface is gone.
				renderThread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Holding the holder lock keeps the render thread from drawing a bitmap while it is
		// recycled.
		synchronized (holder) {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (prevImage != null) {
			prevImage.recycle();
			prevImage = null;
		}
		}
		System.gc();
	}

	@Override
	public void run() {
		while (running) {
			frameStart = SystemClock.uptimeMillis();
			synchronized (holder) {
				try {
					// lockCanvas can return null; drawFrame then draws nothing and unlock is
					// skipped. Exceptions are printed so the loop keeps running.
					canvas = holder.lockCanvas();
					drawFrame();
					updateAnimation();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}

			}
			// A frame that took 12 ms is followed by a 38 ms sleep; slower frames are not followed
			// by any sleep.
			frameDuration = SystemClock.uptimeMillis() - frameStart;
			try {
				if (frameDuration < frameInterval) {
					Thread.sleep(frameInterval - frameDuration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rounds each character width up before summing, so two 6.2 px characters measure 14; null or
	 * empty text measures 0.
	 */
	private int measureText(Paint paint, String str) {
		int width = 0;
		if (null != str && 0 < str.length()) {
			final int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				width += (int) Math.ceil(widths[j]);
			}
		}
		return width;
	}

	private void updateDate(long timestamp) {
		// A timestamp of 0 or less keeps the previous month and day text.
		if (timestamp > 0) {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(timestamp);
			monthText = new DateFormatSymbols().getShortMonths()[calendar.get(Calendar.MONTH)];
			dayText = "" + calendar.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * A null bitmap is ignored. The current image, its rect and paint are copied into the
	 * previous-image fields so they can fade out over the new picture.
	 */
	public void setImageSrc(Bitmap imageSrc, String title, long timestamp) {
		if (imageSrc == null) {
			return;
		}
		Context context = getContext();
		synchronized (holder) {
		if (null != context) {
			if (image != null) {
				if (prevImage != null) {
					prevImage.recycle();
					prevImage = null;
					System.gc();
				}
				prevImage = Bitmap.createBitmap(image);
				prevRect = new Rect(imageRect);
				fadePaint = new Paint(imagePaint);
			}
			this.title = title;
			this.timestamp = timestamp;
			updateDate(this.timestamp);
			this.image = imageSrc;
			// The picture is scaled to cover 1.1 times the screen, leaving 10% slack to pan. A
			// 1080x1920 screen gives a 1188x2112 area and offsets of 108 and 192.
			float multiple = 1.1f;
			int width = (int) (AppInfoUtil.getScreenWidth(context) * multiple);
			int height = (int) (AppInfoUtil.getScreenHeight(context) * multiple);
			int ivWidth = image.getWidth();
			int ivHeight = image.getHeight();
			dirX = randomDirection();
			dirY = randomDirection();
			baseX = 0;
			baseY = 0;
			bgX = 0;
			bgY = 0;
			maxOffsetX = (int) (AppInfoUtil.getScreenWidth(context) * (multiple - 1));
			maxOffsetY = (int) (AppInfoUtil.getScreenHeight(context) * (multiple - 1));
			animTime = 0;
			// Both ratios compare the image to the target area; the larger ratio decides the fit.
			// A 2000x1000 image gives 1.68 against 0.47, so it is scaled to height 2112 and width
			// 4224, and baseX = -(4224 - 1188) / 2 = -1518 centres the overflow.
			float ivRatio = (float) ivWidth / (float) width;
			float hwIvRatio = (float) ivHeight / (float) height;
			if (ivRatio > hwIvRatio) {
				// Direction +1 starts at the centred position and pans left; -1 starts maxOffsetX
				// further left and pans right back to the centre, so both cover the same range.
				if (dirX > 0) {
					baseX = -((int) ((float) ivWidth / hwIvRatio - width) / 2);
					bgX = baseX;
				} else {
					baseX = -((int) ((float) ivWidth / hwIvRatio - width) / 2) - maxOffsetX;
					bgX = baseX;
				}
				if (dirY > 0) {
					baseY = 0;
					bgY = baseY;
				} else {
					baseY = -maxOffsetY;
					bgY = baseY;
				}
				bgHeight = height;
				bgWidth = (int) (ivWidth / hwIvRatio);
			} else {
				if (dirX > 0) {
					baseX = 0;
					bgX = baseX;
				} else {
					baseX = -maxOffsetX;
					bgX = baseX;
				}
				if (dirY > 0) {
					baseY = -((int) ((float) ivHeight / ivRatio - height) / 2);
					bgY = baseY;
				} else {
					baseY = -((int) ((float) ivHeight / ivRatio - height) / 2) - maxOffsetY;
					bgY = baseY;
				}
				bgWidth = width;
				bgHeight = (int) (ivHeight / ivRatio);
			}
			imageRect = new Rect(bgX, bgY, bgX + bgWidth, bgY + bgHeight);
		}
		}
	}

	public boolean isShowRect() {
		return showRect;
	}

	public void setMusicMute(boolean isMute) {
		musicEnabled = !isMute;
	}

	public void setShowRect(boolean show) {
		showRect = show;
	}

	private int randomDirection() {
		if (random == null) {
			random = new Random();
		}
		return random.nextBoolean() ? 1 : -1;
	}

	private void drawFrame() {
		if (canvas != null && image != null) {
			// The new image is drawn first and the previous one over it, so lowering fadePaint's
			// alpha reveals the new picture.
			canvas.drawBitmap(image, null, imageRect, imagePaint);

			if (prevImage != null) {
				canvas.drawBitmap(prevImage, null, prevRect, fadePaint);
			}
			if (showRect) {
				canvas.drawRect(topBarRect, bgPaint);
				if (replayRect != null && replayIcon != null) {
					canvas.drawBitmap(replayIcon, replayRect.left, replayRect.top, null);
				}
				if (replayBgRect != null) {
					if (replayPressed) {
						if (bgPressed != null) {
							canvas.drawBitmap(bgPressed, replayBgRect.left, replayBgRect.top, null);
						}
					} else {
						if (bgNormal != null) {
							canvas.drawBitmap(bgNormal, replayBgRect.left, replayBgRect.top, null);
						}
					}
				}
				if (musicRect != null) {
					if (musicEnabled) {
						canvas.drawBitmap(playIcon, musicRect.left, musicRect.top, null);
					} else {
						canvas.drawBitmap(muteIcon, musicRect.left, musicRect.top, null);
					}
				}
				if (replayGuide != null) {
					canvas.drawBitmap(replayGuide, guideRect.left, guideRect.top, null);
					if (context != null) {
						PreferenceStore.getInstance(context).putBoolean("replay_guide", false);
					}
				}
			} else if (title != null && title.length() != 0) {
				canvas.drawRect(topBarRect, bgPaint);
			}
			Context context = getContext();
			if (context != null && title != null) {
				textPaint.setStrokeWidth(3);
				textPaint.setTextSize(AppInfoUtil.dipToPx(context, 15));
				textPaint.setColor(context.getResources().getColor(com.baidu.lifenote.R.color.white));
				Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
				// Centres the text's ascent-to-descent box in the rect: a rect from 0 to 150 px
				// with top -40 and bottom 10 gives y = (150 - 50) / 2 + 40 = 90.
				int y = titleRect.top
						+ (titleRect.bottom - titleRect.top - fontMetricsInt.bottom + fontMetricsInt.top)
						/ 2
						- fontMetricsInt.top;
				textPaint.setTextAlign(Paint.Align.LEFT);
				canvas.save();
				canvas.clipRect(titleRect);
				canvas.drawText(title, titleX, y, textPaint);
				canvas.restore();
				textPaint.setColor(context.getResources()
						.getColor(com.baidu.lifenote.R.color.white));
				textPaint.setTextSize(AppInfoUtil.dipToPx(context, 12));
				fontMetricsInt = textPaint.getFontMetricsInt();
				if (showRect && monthText != null && dayText != null) {
					y = monthRect.top
							+ (monthRect.bottom - monthRect.top - fontMetricsInt.bottom + fontMetricsInt.top)
							/ 2
							- fontMetricsInt.top;
					// Centres each text in the 36 dp date column, offset from the box's left edge.
					int x = (dateColumnWidth - measureText(textPaint, monthText)) / 2;
					canvas.drawText(monthText, x + monthRect.left, y, textPaint);

					y = dayRect.top
							+ (dayRect.bottom - dayRect.top - fontMetricsInt.bottom + fontMetricsInt.top)
							/ 2
							- fontMetricsInt.top;
					x = (dateColumnWidth - measureText(textPaint, dayText)) / 2;
					canvas.drawText(dayText, x + dayRect.left, y, textPaint);
					// The separator under the month uses textPaint, so it takes the stroke width
					// of 3 and the white colour.
					canvas.drawLine(monthRect.left, monthRect.bottom, monthRect.right,
							monthRect.bottom, textPaint);
				}
			}
		}
	}

	/**
	 * Runs once per frame. For animTime under 1000 the old image fades: at 500 the alpha is 255 -
	 * 127 = 128. From 1000 the old image is dropped, and from 4000 the pan is held at its full
	 * offset and moveStop is called on every later frame.
	 */
	private void updateAnimation() {
		if (imageRect != null) {
			if (animTime >= 4000) {
				if (listener != null) {
					listener.moveStop();
				}
				int offsetX = maxOffsetX;
				int offsetY = maxOffsetY;
				bgX = baseX - offsetX * dirX;
				bgY = baseY - offsetY * dirY;
				imageRect.left = bgX;
				imageRect.top = bgY;
				imageRect.right = bgX + bgWidth;
				imageRect.bottom = bgY + bgHeight;
				prevImage = null;
				prevRect = null;
				fadePaint.setAlpha(0);
				return;
			}
			if (animTime < 1000) {
				fadePaint.setAlpha(255 - animTime * 255 / 1000);
			} else {
				prevImage = null;
				prevRect = null;
				fadePaint.setAlpha(0);
			}
			// Offsets grow linearly with time; with maxOffsetX 108 at animTime 2000 the offset is
			// 54.
			int offsetX = maxOffsetX *  animTime / 4000;
			int offsetY = maxOffsetY * animTime / 4000;
			bgX = baseX - offsetX * dirX;
			bgY = baseY - offsetY * dirY;
			imageRect.left = bgX;
			imageRect.top = bgY;
			imageRect.right = bgX + bgWidth;
			imageRect.bottom = bgY + bgHeight;
			animTime += 50;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Controls respond only to ACTION_DOWN while the bar is shown, and the music toggle
			// needs a listener. Any such touch dismisses the guide for the rest of this view's
			// life.
			if (showRect) {
				if (replayRect != null && replayRect.contains(x, y)) {
					if (listener != null) {
						listener.closeView(true);
					}
				}
				if (musicRect != null && musicRect.contains(x, y)) {
					if (listener != null) {
						musicEnabled = !musicEnabled;
						listener.musicState(musicEnabled);
						replayPressed = true;
					}
				}
				if (replayGuide != null) {
					replayGuide = null;
				}
			}
		}
			break;

		case MotionEvent.ACTION_UP:
			// The release that follows a music press returns false without passing the event to
			// the superclass.
			if (replayPressed) {
				replayPressed = false;
				return false;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}


}

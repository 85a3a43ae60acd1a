/*
 * Displays one note as a card. A Note and its template data are turned into a CardData, then a
 * dimmed pixelated background and a cropped card bitmap are built from a chosen source image, and
 * the fragment reacts to clicks, single taps, voice playback and audio downloads. onAttach creates
 * a main-thread handler and registers for downloads. onCreateView starts a HandlerThread-backed
 * worker and posts message 1 with the position to it. loadCardImage reports to the main handler
 * with message 4 when done or message 6 on final failure, and on OutOfMemoryError posts message 2
 * back to the worker. releaseResources, run from onDetach, nulls both handler fields before
 * clearing their queues and posts message 5 to the worker, so later code that reads the fields
 * posts nothing. Layout sizes live in static fields shared by all instances.
 */
package com.baidu.lifenote.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.player.VoicePlayer;
import com.baidu.lifenote.player.VoicePlayerListener;
import com.baidu.lifenote.stats.Analytics;
import com.baidu.lifenote.template.card.DurexCardTemplate;
import com.baidu.lifenote.template.card.LoveCardTemplate;
import com.baidu.lifenote.template.card.SlimCardTemplate;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.Resource.ResourceType;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.ui.activity.ImageShowActivity;
import com.baidu.lifenote.ui.activity.NoteViewActivity;
import com.baidu.lifenote.ui.adapter.CardData;
import com.baidu.lifenote.ui.helper.NoteQueryHelper;
import com.baidu.lifenote.ui.helper.NoteTemplateManager;
import com.baidu.lifenote.ui.helper.ResourceDownloadListener;
import com.baidu.lifenote.ui.helper.ResourceManager;
import com.baidu.lifenote.ui.widget.CustomRelativeLayout;
import com.baidu.lifenote.ui.widget.CustomScrollView;
import com.baidu.lifenote.ui.widget.RoundCornerImageView;
import com.baidu.lifenote.ui.widget.SingleTapListener;
import com.baidu.lifenote.ui.widget.TagLinearLayout;
import com.baidu.lifenote.util.ContentUtils;
import com.baidu.lifenote.util.DebugFlags;
import com.baidu.lifenote.util.DeviceUtil;
import com.baidu.lifenote.util.ImageUtil;
import com.baidu.lifenote.util.ImageUtil.Options;
import com.baidu.lifenote.util.ImageUtil.Options.ScaleType;
import com.baidu.lifenote.util.Logger;
import com.baidu.lifenote.util.ScreenMetrics;
import com.baidu.lifenote.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class NoteViewFragmnet
 * 
 */
@SuppressLint("ValidFragment")
public class NoteViewFragmnet extends Fragment implements View.OnClickListener, Animation.AnimationListener,
        VoicePlayerListener, ResourceDownloadListener, SingleTapListener {

    /** The Constant TAG */
    private static final String TAG = NoteViewFragmnet.class.getSimpleName();

    /** The corner radius */
    private static float cornerRadius;

    /** The shadow height */
    private static int shadowHeight;

    /** The card top margin */
    static int cardTopMargin;

    /** The card left margin */
    private static int cardLeftMargin;

    /** The card bottom margin */
    static int cardBottomMargin;

    /** The tag margin */
    static int tagMargin;

    /** The label cell padding */
    static int labelCellPadding;

    /** The foreground thumbnail */
    RoundCornerImageView foregroundThumbnail;

    /** The scroll view */
    CustomScrollView scrollView;

    /** The card layout */
    CustomRelativeLayout cardLayout;

    /** The event text */
    TextView eventText;

    /** The emotion image */
    ImageView emotionImage;

    /** The index view */
    View indexView;

    /** The index label */
    TextView indexLabel;

    /** The index background */
    ImageView indexBackground;

    /** The loading layer */
    View loadingLayer;

    /** The voice play button */
    ImageView voicePlayButton;

    /** The create time text */
    TextView createTimeText;

    /** The bottom view */
    View bottomView;

    /** The content text */
    TextView contentText;

    /** The tags container */
    TagLinearLayout tagsContainer;

    /** The action button */
    ImageView actionButton;

    /** The from resource */
    boolean fromResource;

    /** The screen width */
    private int screenWidth;

    /** The screen height */
    int screenHeight;

    /** The status bar height */
    int statusBarHeight;

    /** The voice playing */
    private boolean voicePlaying;

    /** The context */
    Context context;

    /** The resources */
    private Resources resources;

    /** The main handler */
    Handler mainHandler;

    /** The work handler */
    Handler workHandler;

    /** The prefetched */
    boolean prefetched;

    /** The work thread */
    HandlerThread workThread = null;

    /** The template source */
    NoteQueryHelper templateSource;

    /** The position */
    int position;

    /** The card data */
    CardData cardData;

    /** The retry count */
    int retryCount;

    /** The text area height */
    int textAreaHeight;

    /** The card offset */
    int cardOffset;

    /**
     * Sets the prefetched.
     * 
     * @param prefetched
     *            the new prefetched
     */
    public void setPrefetched(boolean prefetched) {
        this.prefetched = prefetched;
    }

    /**
     * Gets the card data.
     * 
     * @return the card data
     */
    public CardData getCardData() {
        return this.cardData;
    }

    /**
     * Load dimens.
     * 
     * @param resources
     *            the resources
     */
    private static void loadDimens(Resources resources) {
        // tagMargin doubles as the loaded-once flag. While it is 0 or below, all seven dimensions
        // are read again. After one load that yields a positive margin, later calls do nothing.
        // Because the fields are static, every instance keeps the values from the first Resources
        // that loaded them.
        if (tagMargin <= 0 && resources != null) {
            cornerRadius = resources.getDimension(R.dimen.note_view_conrner_radius);
            shadowHeight = resources.getDimensionPixelSize(R.dimen.note_view_shadow_height);
            cardTopMargin = resources.getDimensionPixelSize(R.dimen.note_view_card_top_margin);
            cardLeftMargin = resources.getDimensionPixelSize(R.dimen.note_view_card_left_margin);
            cardBottomMargin = resources.getDimensionPixelSize(R.dimen.note_view_card_bottom_margin);
            labelCellPadding = resources.getDimensionPixelSize(R.dimen.grid_label_cell_padding);
            tagMargin = resources.getDimensionPixelSize(R.dimen.note_view_tag_margin);
        }
    }

    /**
     * Bind note.
     * 
     * @param note
     *            the note
     */
    private void bindNote(Note note) {
        // A null content or a null tag list leaves the matching cardData field unchanged. A
        // non-null tag list replaces cardData.tags with a fresh list holding only the tag names.
        String content = note.getContent();
        if (content != null) {
            cardData.content = ContentUtils.formatContent(content.toString());
        }
        List<Tag> tags = note.getTags();
        if (tags != null) {
            cardData.tags = new ArrayList<String>();
            for (Tag tag : tags) {
                cardData.tags.add(tag.getName());
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(note.getCreateTime());
        // The pattern gives a four-digit year, two-digit month and day, then a 24-hour hour and
        // minute, in the device default time zone from Calendar.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        cardData.createTime = format.format(calendar.getTime());
    }

    /**
     * Bind durex card
     * 
     * @param template
     *            the template data
     */
    private void bindDurexCard(DurexCardTemplate template) {
        // The three bind methods each set a mask, an index background and the index text from the
        // template. They differ in the last argument passed to getTemplateImage (3 here, 0 for
        // love, 1 for slim). Only this one also loads an item image, using argument 2.
        cardData.maskResId = R.drawable.mask_durex;
        cardData.indexBackgroundResId = R.drawable.index_lip;
        // The index becomes its decimal text, e.g. 7 becomes "7".
        cardData.indexText = Integer.valueOf(template.getIndex()).toString();
        cardData.templateImage = NoteTemplateManager.getTemplateImage(context, template.getEmotion(), 3);
        cardData.templateItemImage = NoteTemplateManager.getTemplateImage(context, template.getItem(0), 2);
        cardData.eventText = template.getEvent();
    }

    /**
     * Bind love card
     * 
     * @param template
     *            the template data
     */
    private void bindLoveCard(LoveCardTemplate template) {
        cardData.maskResId = R.drawable.mask_love;
        cardData.indexBackgroundResId = R.drawable.index_heart;
        cardData.indexText = Integer.valueOf(template.getIndex()).toString();
        cardData.templateImage = NoteTemplateManager.getTemplateImage(context, template.getEmotion(), 0);
        cardData.eventText = template.getEvent();
    }

    /**
     * Bind Slim card
     * 
     * @param template
     *            the template data
     */
    private void bindSlimCard(SlimCardTemplate template) {
        cardData.maskResId = R.drawable.mask_slim;
        cardData.indexBackgroundResId = R.drawable.index_sweat;
        cardData.indexText = Integer.valueOf(template.getIndex()).toString();
        cardData.templateImage = NoteTemplateManager.getTemplateImage(context, template.getEmotion(), 1);
        String text = template.getWeight();
        // eventText is set only for a non-empty weight. Otherwise it keeps whatever it held
        // before.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);
            String unit = "kg";
            builder.append(unit);
            // For example, weight "62.5" gives "62.5kg". Characters 0 to 4 get 24 and characters 4
            // to 6 get 10, both in dip because of the true flag, so the unit draws smaller than
            // the number. The exclusive flags keep text inserted at a span's edges out of that
            // span.
            AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(24, true);
            builder.setSpan(textSizeSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan scaledTextSizeSpan = new AbsoluteSizeSpan(10, true);
            builder.setSpan(scaledTextSizeSpan, text.length(), builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cardData.eventText = builder;
        }
    }

    /**
     * Load card image.
     * 
     * @param eventId
     *            the event id
     * @param eventIndex
     *            the event index
     * @param position
     *            the height taken by the card's other content
     */
    private void loadCardImage(String eventId, int eventIndex, int position) {
        // Picks a source image in this order: the note's stored image resource when eventId is
        // non-empty, else a template asset folder chosen by templateName, else the normal card
        // folder. Both asset lookups use the index from templateSource. The background and card
        // bitmaps are then derived from that source. The position parameter here is the height
        // already used by the card's other content, not the fragment's page position.
        Options loadOptions;
        Bitmap bitmap = null;
        try {
            loadOptions = new Options();
            loadOptions.scaleType = ScaleType.SCALE_ASPECT_FILL;
            // The card width is the screen width minus the left margin on both sides, e.g. 720 - 2
            // * 24 = 672.
            loadOptions.targetWidth = screenWidth - cardLeftMargin * 2;
            loadOptions.preferredConfig = Bitmap.Config.ARGB_8888;
            loadOptions.purgeable = true;
            loadOptions.inputShareable = true;
            if (!StringUtil.isEmpty(eventId)) {
                bitmap = ResourceManager.getInstance(context).loadBitmap(cardData.noteGuid, eventId,
                        ResourceType.IMAGE.ordinal(), loadOptions);
                // The flag is set even if loadBitmap returns null. In that case the fallback
                // branch below resets it to false.
                fromResource = true;
            }
            if (bitmap == null) {
                // A null index skips all asset loading. bitmap stays null, so no background or
                // card is built, yet message 4 is still sent.
                String index = templateSource.getImageIndex(eventIndex);
                if (index != null) {
                    if (cardData.templateName != null) {
                        if ("love".equals(cardData.templateName)) {
                            // Integer.valueOf throws NumberFormatException on a non-numeric index.
                            // The catch below handles it by only recycling bitmaps.
                            bitmap = ImageUtil.loadRandomAsset(context,
                                    "template" + File.separator + "love" + File.separator + "card",
                                    Integer.valueOf(index).intValue(), loadOptions);
                        } else if ("slim".equals(cardData.templateName)) {
                            bitmap = ImageUtil.loadRandomAsset(context,
                                    "template" + File.separator + "slim" + File.separator + "card",
                                    Integer.valueOf(index).intValue(), loadOptions);
                        } else if ("durex".equals(cardData.templateName)) {
                            bitmap = ImageUtil.loadRandomAsset(context,
                                    "template" + File.separator + "durex" + File.separator + "card",
                                    Integer.valueOf(index).intValue(), loadOptions);
                        }
                    }
                    // Reached when templateName is null, when it is none of love, slim or durex,
                    // or when the template asset came back null.
                    if (bitmap == null) {
                        bitmap = ImageUtil.loadRandomAsset(context,
                                "normal" + File.separator + "card",
                                Integer.valueOf(index).intValue(), loadOptions);
                    }
                }
                fromResource = false;
            }
            if (bitmap != null) {
                // The pixelated copy is dimmed in place below by drawing black at alpha 102 of 255
                // (40 percent) over the whole bitmap.
                cardData.backgroundBitmap = ImageUtil.pixelate(bitmap, 8, 5, Bitmap.Config.ARGB_8888);
                if (cardData.backgroundBitmap != null) {
                    int vWidth = screenWidth;
                    int vHeight = screenHeight - statusBarHeight;
                    if (DebugFlags.DEBUG) {
                        Logger.debug(TAG, "vWidth=" + vWidth + " | vHeight=" + vHeight);
                    }
                    // The matrix is worked out from the pixelated bitmap's size. It scales and
                    // centers that bitmap to cover the screen area below the status bar.
                    cardData.backgroundMatrix = centerCropMatrix(cardData.backgroundBitmap, vWidth, vHeight);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(cardData.backgroundBitmap);
                    // darken the pixelated background
                    canvas.drawARGB(102, 0, 0, 0);
                }
                // This is the space left for the card image. For example, screen height 1280,
                // bottom margin 20, top margin 20, status bar 50 and position 400 give 1280 - 20 -
                // 20 - 50 - 400 = 790.
                int maxHeight = screenHeight - cardBottomMargin - cardTopMargin
                        - statusBarHeight - position;
                // Either branch sets textAreaHeight to maxHeight, so fitCardBitmap receives the
                // same value as both its minimum and its maximum height.
                if ((cardData.content == null || StringUtil.isEmpty(cardData.content.toString()))
                        && (cardData.tags == null || cardData.tags.isEmpty())
                        && StringUtil.isEmpty(cardData.voiceResourceId) && !StringUtil.isEmpty(eventId)) {
                    textAreaHeight = maxHeight;
                } else {
                    textAreaHeight = maxHeight;
                }
                int maxWidth = screenWidth - cardLeftMargin * 2;
                fitCardBitmap(bitmap, maxHeight, textAreaHeight, maxWidth);
                // The source is recycled once the cropped card copy exists. Nulling the local lets
                // the finally block skip it.
                bitmap.recycle();
                bitmap = null;
            }
            // The field is read into a local because releaseResources may null it. A null handler
            // means the fragment has detached, and nothing is posted.
            Handler handler = mainHandler;
            if (handler != null) {
                // the card image is ready
                handler.sendEmptyMessage(4);
            }
        } catch (OutOfMemoryError e) {
            // Passing false frees the background and card bitmaps but keeps the template image set
            // by the bind methods.
            recycleBitmaps(false);
            // retry a few times before reporting the failure
            Handler worker = workHandler;
            // retryCount is post-incremented, so a retry is posted only while it was 0, 1 or 2: at
            // most three retries in this fragment's lifetime. Each re-posts message 2 after 3000
            // ms with eventIndex as arg1, position as arg2 and eventId as obj. A later failure, or
            // a null worker, sends message 6 with the load-failure string id as arg1.
            if (worker != null && retryCount++ < 3) {
                worker.sendMessageDelayed(
                        worker.obtainMessage(2, eventIndex, position, eventId), 3000);
            } else {
                Handler handler = mainHandler;
                if (handler != null) {
                    handler.obtainMessage(6,
                            R.string.note_view_card_load_fail, 0).sendToTarget();
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric index ends loading without a message: the bitmaps are freed, and
            // neither 4 nor 6 is sent.
            recycleBitmaps(false);
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // Garbage collection is requested after every attempt, whether it succeeded or failed.
            System.gc();
        }
    }

    /**
     * Center crop matrix.
     * 
     * @param b
     *            the b
     * @param vWidth
     *            the v width
     * @param vHeight
     *            the v height
     * @return the matrix
     */
    private Matrix centerCropMatrix(Bitmap b, int vWidth, int vHeight) {
        // Center-crop: the bitmap is scaled so it covers vWidth by vHeight, and the axis that
        // overflows is centered. px and py fix the offset of the matched axis at 0, and the 0.5
        // anchors center the other axis.
        float px = 0;
        float py = 0;
        float ax = 0.5F;
        float ay = 0.5F;
        int w = b.getWidth();
        int h = b.getHeight();
        float scale;
        float dx, dy;
        // Cross-multiplying compares the aspect ratios without division. When w/h is greater than
        // vWidth/vHeight, the bitmap is relatively wider, so its height is matched and its width
        // overflows. For example, 100x50 into 200x200: 100 * 200 > 200 * 50, so scale = 4, the
        // scaled width is 400, and dx = (200 - 400) * 0.5 = -100.
        if (w * vHeight > vWidth * h) {
            scale = (float) vHeight / (float) h;
            dx = (vWidth - w * scale) * ax;
            dy = py;
        } else {
            scale = (float) vWidth / (float) w;
            dx = px;
            dy = (vHeight - h * scale) * ay;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Adding 0.5 and casting to int truncates toward zero. So positive offsets round to
        // nearest, but e.g. -100.3 becomes -99.8 and then -99.
        matrix.postTranslate((int) (dx + 0.5F), (int) (dy + 0.5F));
        return matrix;
    }

    /**
     * Creates the cropped bitmap.
     * 
     * @param b
     *            the b
     * @param vWidth
     *            the v width
     * @param vHeight
     *            the v height
     * @param config
     *            the config
     * @return the bitmap
     */
    private Bitmap createCroppedBitmap(Bitmap b, int vWidth, int vHeight, Bitmap.Config config) {
        // Uses the same center-crop math as centerCropMatrix but draws the result into a new
        // vWidth by vHeight bitmap. It returns null when either size is 0 or negative.
        int w = b.getWidth();
        int h = b.getHeight();
        Bitmap cropped = null;
        if (vWidth > 0 && vHeight > 0) {
            float scale;
            float dx, dy;
            if (w * vHeight > vWidth * h) {
                scale = (float) vHeight / (float) h;
                dx = (vWidth - w * scale) * 0.5F;
                dy = 0;
            } else {
                scale = (float) vWidth / (float) w;
                dx = 0;
                dy = (vHeight - h * scale) * 0.5F;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((int) (dx + 0.5F), (int) (dy + 0.5F));
            cropped = Bitmap.createBitmap(vWidth, vHeight, config);
            // The source density is copied so the new bitmap scales like the source when drawn.
            cropped.setDensity(b.getDensity());
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas();
            canvas.setBitmap(cropped);
            // The matrix is applied to the canvas, so drawing at 0,0 places the scaled, centered
            // source and clips the overflow.
            canvas.concat(matrix);
            canvas.drawBitmap(b, 0, 0, paint);
            if (DebugFlags.DEBUG) {
                Logger.debug(TAG, "bWidth=" + w + "|bHeight=" + h + "|vWidth=" + vWidth + "|vHeight="
                        + vHeight);
            }
        }
        return cropped;
    }

    /**
     * Fit card bitmap.
     * 
     * @param bitmap
     *            the bitmap
     * @param maxHeight
     *            the max height
     * @param minHeight
     *            the min height
     * @param maxWidth
     *            the max width
     * @return true, if successful
     */
    private boolean fitCardBitmap(Bitmap bitmap, int maxHeight, int minHeight, int maxWidth) {
        boolean isCardReady = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            // calculate card's height
            int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
            height = Math.max(height, minHeight);
            height = Math.min(height, maxHeight);
            cardData.cardBitmap = createCroppedBitmap(bitmap, maxWidth, height, Bitmap.Config.ARGB_8888);
            // The result is true for any usable source, even when createCroppedBitmap returned
            // null for a non-positive size.
            isCardReady = true;
        }
        return isCardReady;
    }

    /**
     * Recycle the bitmaps.
     * 
     * @param recycleAll
     *            the recycle all
     */
    final void recycleBitmaps(boolean recycleAll) {
        // Each recycled bitmap is also nulled, so later null and isRecycled checks see it as gone.
        // The template image is freed only when recycleAll is true.
        if (cardData != null) {
            if (cardData.backgroundBitmap != null && !cardData.backgroundBitmap.isRecycled()) {
                cardData.backgroundBitmap.recycle();
                cardData.backgroundBitmap = null;
            }
            if (recycleAll) {
                if (cardData.templateImage != null && !cardData.templateImage.isRecycled()) {
                    cardData.templateImage.recycle();
                    cardData.templateImage = null;
                }
            }
            if (cardData.cardBitmap != null && !cardData.cardBitmap.isRecycled()) {
                cardData.cardBitmap.recycle();
                cardData.cardBitmap = null;
            }
        }
    }

    /**
     * Release resources.
     */
    private void releaseResources() {
        // unregister the download listener
        ResourceManager.getInstance(context).removeListener(this);
        // stop background work
        if (workHandler != null) {
            // Each field is nulled before its queue is cleared, so code that reads the field
            // afterwards, like loadCardImage, finds null and posts nothing. Clearing drops every
            // pending message and callback. On the worker, message 5 is then posted as the only
            // remaining message.
            Handler copy = workHandler;
            workHandler = null;
            copy.removeCallbacksAndMessages(null);
            copy.sendEmptyMessage(5);
        }
        if (mainHandler != null) {
            Handler copy = mainHandler;
            mainHandler = null;
            copy.removeCallbacksAndMessages(null);
        }
    }

    /**
     * New instance.
     * 
     * @param source
     *            the source
     * @param position
     *            the position
     * @return the note view fragmnet
     */
    public static NoteViewFragmnet newInstance(NoteQueryHelper source, int position) {
        // Source and position are held only in instance fields set by the private constructor.
        return new NoteViewFragmnet(source, position);
    }

    /**
     * Instantiates a new note view fragmnet.
     * 
     * @param source
     *            the source
     * @param position
     *            the position
     */
    private NoteViewFragmnet(NoteQueryHelper source, int position) {
        this.templateSource = source;
        this.position = position;
        // A CardData exists from construction, so the bind methods and loadCardImage always have a
        // target, even before onAttach.
        this.cardData = new CardData();
        if (DebugFlags.DEBUG) {
            Logger.info(TAG, "newInstance>>" + position);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DebugFlags.DEBUG) {
            Logger.info(TAG, "onAttach>>" + position);
        }
        // The main handler lives from attach until releaseResources nulls it at detach.
        mainHandler = new MainThreadHandler(this);
        resources = activity.getResources();
        loadDimens(resources);
        // The application context is kept and used for ResourceManager, template images, assets
        // and the image viewer intent.
        context = activity.getApplicationContext();
        ScreenMetrics metrics = DeviceUtil.getScreenSize(activity);
        screenWidth = metrics.width;
        screenHeight = metrics.height;
        // statusBarHeight comes from DeviceUtil.displayScale. loadCardImage subtracts it from
        // screenHeight when sizing both the background and the card.
        statusBarHeight = DeviceUtil.displayScale;
        // register the resource download listener
        ResourceManager.getInstance(context).addListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.DEBUG) {
            Logger.info(TAG, "onCreateView>>" + position);
        }
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.fragment_note_view,
                container, false);
        scrollView = (CustomScrollView) mainView.findViewById(R.id.note_card_scrollview);
        scrollView.setSingleTapListener(this);
        scrollView.setShadowHeight(shadowHeight);
        // The scroll view shadow uses opaque white, half-transparent white at alpha 127, and fully
        // transparent white.
        int unlockColor = Color.argb(255, 255, 255, 255);
        int highRiseColor = Color.argb(127, 255, 255, 255);
        int hiddenColor = Color.argb(0, 255, 255, 255);
        scrollView.setShadowsColors(unlockColor, highRiseColor, hiddenColor);
        cardLayout = (CustomRelativeLayout) mainView.findViewById(R.id.note_view_card);
        foregroundThumbnail = (RoundCornerImageView) mainView
                .findViewById(R.id.note_view_foreground_thumbnail);
        foregroundThumbnail.setCornerRadius(cornerRadius);
        foregroundThumbnail.setOnClickListener(this);
        // The thumbnail has a click listener but starts non-clickable, so taps do nothing until
        // setClickable(true) is called on it.
        foregroundThumbnail.setClickable(false);
        eventText = (TextView) mainView.findViewById(R.id.template_event);
        emotionImage = (ImageView) mainView.findViewById(R.id.template_emotion);
        indexView = mainView.findViewById(R.id.template_index);
        indexLabel = (TextView) mainView.findViewById(R.id.template_index_label);
        indexBackground = (ImageView) mainView.findViewById(R.id.template_index_bg);
        voicePlayButton = (ImageView) mainView.findViewById(R.id.note_view_voice_play);
        voicePlayButton.setOnClickListener(this);
        createTimeText = (TextView) mainView.findViewById(R.id.note_view_create_time);
        bottomView = mainView.findViewById(R.id.note_card_bottom);
        contentText = (TextView) mainView.findViewById(R.id.note_view_content);
        tagsContainer = (TagLinearLayout) mainView.findViewById(R.id.note_view_tags_container);
        actionButton = (ImageView) mainView.findViewById(R.id.note_view_action_container);
        loadingLayer = mainView.findViewById(R.id.loading_layer);
        // The loading layer stays visible until onAnimationEnd hides it.
        loadingLayer.setVisibility(View.VISIBLE);
        // create worker thread and send the message for card loading
        if (workHandler == null) {
            // A new thread is created only when no worker handler exists. After releaseResources
            // nulls it at detach, the next onCreateView starts a new thread.
            workThread = new HandlerThread("WorkThread" + position);
            workThread.start();
            workHandler = new WorkThreadHandler(this, workThread.getLooper());
        }
        // Every onCreateView posts message 1 with the page position as arg1, including when the
        // view is re-created for the same fragment.
        workHandler.obtainMessage(1, position, 0).sendToTarget();
        return mainView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (DebugFlags.DEBUG) {
            Logger.info(TAG, "onDetach>>" + position);
        }
        releaseResources();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (DebugFlags.DEBUG) {
            Logger.info(TAG, "onSaveInstanceState>>" + position);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.note_view_foreground_thumbnail: {
                Analytics.onEvent(context, "300011");
                // start the big size image browser activity
                Intent intent = new Intent();
                // Only the note guid travels to the image viewer, under the key "note_guid".
                intent.putExtra("note_guid", cardData.noteGuid);
                intent.setClass(context, ImageShowActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.note_view_voice_play: {
                // This local context, taken from the clicked view, hides the context field for the
                // rest of this case.
                Context context = v.getContext();
                if (context != null) {
                    // A tap while playing stops playback. Starting needs both a voicePath, such as
                    // the one OnDownloadResource sets, and a non-empty voice resource id.
                    // Otherwise a load-error toast is shown.
                    if (voicePlaying) {
                        VoicePlayer player = VoicePlayer.getInstance(context);
                        player.stop();
                    } else if (cardData.voicePath != null && !StringUtil.isEmpty(cardData.voiceResourceId)) {
                        // first start play
                        VoicePlayer player = VoicePlayer.getInstance(context);
                        player.play(cardData.voiceResourceId, cardData.voicePath, this);
                    } else {
                        CharSequence msg = context.getString(R.string.voic_load_error);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The null check covers an animation ending before onCreateView has set the view.
        if (loadingLayer != null) {
            loadingLayer.setVisibility(View.GONE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.baidu.lifenote.ui.helper.ResourceDownloadListener#OnDownloadResource(java.lang.String,
     * java.lang.String, int)
     */
    @Override
    public void OnDownloadResource(String guid, String rid, int type) {
        // Only audio downloads for this card's note matter here. The path is looked up with the
        // callback's guid but this card's voiceResourceId, not rid.
        if (ResourceType.AUDIO.ordinal() == type && TextUtils.equals(guid, cardData.noteGuid)) {
            ResourceManager resourceHelper = ResourceManager.getInstance(context);
            // Whatever getResourcePath returns replaces any earlier voicePath.
            cardData.voicePath = resourceHelper.getResourcePath(guid, cardData.voiceResourceId,
                    ResourceType.AUDIO.ordinal());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.baidu.lifenote.ui.helper.ResourceDownloadListener#OnDownloadError(java.lang.String,
     * java.lang.String, int)
     */
    @Override
    public void OnDownloadError(String guid, String rid, int type) {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.ui.widget.SingleTapListener#onSingleTap()
     */
    @Override
    public void onSingleTap() {
        FragmentActivity activity = getActivity();
        // The instanceof test already fails for null. The top panel is toggled only when the host
        // is a NoteViewActivity.
        if (activity != null && activity instanceof NoteViewActivity) {
            NoteViewActivity mainActivity = (NoteViewActivity) activity;
            mainActivity.toggleTopPanel();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onStarted()
     */
    @Override
    public void onStarted() {
        // The flag makes repeated start callbacks change the button drawable level only once.
        // Level 1 marks playing and 0 marks idle.
        if (!voicePlaying) {
            voicePlaying = true;
            voicePlayButton.getDrawable().setLevel(1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onOpening()
     */
    @Override
    public void onOpening() {
        // Do Nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onFinished()
     */
    @Override
    public void onFinished() {
        // Finish, stop and error all reset the flag and the drawable level the same way. They act
        // only if playback had started.
        if (voicePlaying) {
            voicePlaying = false;
            voicePlayButton.getDrawable().setLevel(0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onStopped()
     */
    @Override
    public void onStopped() {
        if (voicePlaying) {
            voicePlaying = false;
            voicePlayButton.getDrawable().setLevel(0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onBuffering(int)
     */
    @Override
    public void onBuffering(int time) {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.player.VoicePlayerListener#onErrorOccured(int)
     */
    @Override
    public void onErrorOccured(int what) {
        if (voicePlaying) {
            voicePlaying = false;
            voicePlayButton.getDrawable().setLevel(0);
        }
        // The activity, not the stored application context, is used for the toast, so nothing is
        // shown once the fragment has detached and getActivity returns null.
        Context context = getActivity();
        if (context != null) {
            CharSequence msg = context.getString(R.string.voic_play_error);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}

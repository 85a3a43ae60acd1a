/*
 * Backs a ListView of note cards: each row picks one of five layouts from the note's flags, is
 * filled on the UI thread from the note or from a cached per-note snapshot, and asks a background
 * looper for anything not yet in memory. During bind, missing pieces (thumbnail, tag icons, audio
 * Uri, weather icon) are collected as bit flags and posted with the snapshot to the worker
 * handler. The worker loads bitmaps into a shared memory cache or resolves the Uri, then posts one
 * result per category to a UI-thread handler. That handler applies a result only if the target
 * view's tag still holds the note's guid, so recycled rows keep their new content. Download
 * callbacks re-queue the same work, and clearCache, pause and swapDataSource drop queued work and
 * cached state.
 */
package com.baidu.lifenote.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.SlimTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.NoteAttributes;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.ui.helper.DownloadListener;
import com.baidu.lifenote.ui.helper.NoteCache;
import com.baidu.lifenote.ui.helper.NoteSnap;
import com.baidu.lifenote.ui.helper.ResourceManager;
import com.baidu.lifenote.ui.helper.TagManager;
import com.baidu.lifenote.ui.helper.TemplateManager;
import com.baidu.lifenote.ui.helper.WeatherIconManager;
import com.baidu.lifenote.ui.helper.WeatherInfo;
import com.baidu.lifenote.ui.widget.CircularImageView;
import com.baidu.lifenote.ui.widget.TagLinearLayout;
import com.baidu.lifenote.ui.widget.VoiceButton;
import com.baidu.lifenote.util.ImageCache;
import com.baidu.lifenote.util.ImageCacheParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Registers itself with ResourceManager in the constructor to hear about finished downloads.
 * Per-note state lives in three stores keyed by guid: the snapshot map, the content text map, and
 * the bitmap cache under the "thumb_" prefix. handleCacheChange clears all three for a changed
 * note.
 */
public class NoteListAdapter extends BaseAdapter implements DownloadListener {
    public static final String TAG = NoteListAdapter.class.getSimpleName();

    /**
     * Header-row date format; the localized "today" string is appended when the creation time
     * falls on the current day. Only bindItemView uses it.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Per-card time text, formatted only when no snapshot exists yet; later binds reuse the text
     * stored in the snapshot.
     */
    private SimpleDateFormat timeFormat;

    /**
     * 缓存笔记UI对象列表, String : note id;
     */
    private ConcurrentHashMap cardDataCache;

    /**
     * Maps a note guid to its content, trimmed at the start and wrapped in a
     * SpannableStringBuilder, so this work is done once per note rather than on every bind.
     */
    private ConcurrentHashMap spanCache;

    /**
     * 笔记数据源
     */
    private NoteCache dataSource;

    private Context context;

    /**
     * Holds positions, not guids, of expanded rows; toggleExpanded keeps at most one entry and
     * getExpandedPosition reads index 0. swapDataSource and collapseAll empty it because positions
     * stop matching once the data changes.
     */
    private List expandedPositions;

    /**
     * 图片内存缓存
     */
    private ImageCache bitmapCache;

    /**
     * When false, the image branch of bindItemView neither touches the thumbnail view nor requests
     * a thumbnail load for notes that have an image.
     */
    private boolean thumbnailEnabled;

    /**
     * Screen width minus the card margin on both sides; every thumbnail is sized to this width and
     * decoded at it.
     */
    private int cardWidth;

    /**
     * 空笔记图标
     */
    private Bitmap placeholder;

    /**
     * Shared layout params for each tag icon: wrap_content in both directions with a 2dp right
     * margin.
     */
    private LinearLayout.LayoutParams tagIconParams;

    /**
     * Lower bound for image thumbnail height: twice the card margin plus twice the placeholder's
     * decoded height, so the centered placeholder fits.
     */
    private int minCardHeight;

    /**
     * Upper bound for thumbnail height, cardWidth / 1.6, raised to minCardHeight when that is
     * larger.
     */
    private int maxCardHeight;

    /**
     * Starts at -1 and is refreshed from the data source on each getCount call.
     */
    private int count;

    /**
     * FIFO of guids whose rows should play the addition animation. bindItemView dequeues the head
     * when that guid binds, and animates only at position 0.
     */
    private Queue<String> pendingGuids;

    /**
     * Bound to the looper of the HandlerThread passed in, so bitmap decoding and Uri lookups run
     * off the UI thread.
     */
    private Handler workerHandler;

    /**
     * Taken by clearCache and swapDataSource, so emptying caches and swapping the data source do
     * not interleave.
     */
    private Object lock;

    /**
     * Used to turn adapter positions into on-screen children, and passed to the animator for
     * expand and collapse.
     */
    private ListView listView;

    private ItemAnimator animator;

    /**
     * When 2, bindItemView forwards only audio Uri work and skips thumbnail, tag and weather
     * loads; any other value forwards every missing category.
     */
    private int loadMode;

    int footerMargin;

    CardClickListener clickListener;

    NoteItemListener listener;

    /**
     * Static, and set from the platform's short animation time in each constructor; used for
     * addition, expand and collapse animations.
     */
    private static int animDuration;
    
    /**
     * Position of the previous bind; a jump of more than 20 rows from it cancels queued worker
     * loads.
     */
    private int lastPosition;

    public NoteListAdapter(Context paramContext, NoteCache paramNoteCache,
        ListView paramListView, HandlerThread paramHandlerThread,
        boolean paramBoolean) {
        // Field initializers, uiHandler among them, have already run when this body starts.
        this.lock = new Object();
        this.dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale
            .getDefault());
        this.timeFormat = new SimpleDateFormat("MM.dd HH:mm", Locale
            .getDefault());
        this.dataSource = paramNoteCache;
        this.thumbnailEnabled = paramBoolean;
        this.listView = paramListView;
        this.context = paramContext;
        this.animator = new ItemAnimator(this);
        this.clickListener = new CardClickListener(this);

        // The bitmap cache holds thumbnails, tag icons and weather icons under the "thumb_",
        // "tag_" and "weather_" key prefixes, with its memory share set to 0.1.
        ImageCacheParams cacheParams = new ImageCacheParams(context);
        cacheParams.setMemCacheSizePercent(context, 0.1F);
        this.bitmapCache = new ImageCache(cacheParams);
        this.spanCache = new ConcurrentHashMap();
        this.cardDataCache = new ConcurrentHashMap();

        this.count = -1;
        this.expandedPositions = new ArrayList();
        this.pendingGuids = new LinkedList();

        // After this registration, OnDownloadResource re-queues loads for notes that already have
        // a snapshot.
        ResourceManager.getInstance(context).addDownloadListener(this);

        this.tagIconParams = new LinearLayout.LayoutParams(-2, -2);
        this.tagIconParams.setMargins(0, 0,
            AppInfoUtil.dipToPx(context, 2.0F), 0);

        Resources mResoures = paramContext.getResources();
        int mCardLeftMargin = mResoures
            .getDimensionPixelSize(R.dimen.note_list_card_left_margin);

        // The placeholder is decoded at half resolution in ARGB_4444 to save memory. Its height
        // feeds minCardHeight below, so the decode must succeed before the size math runs.
        BitmapFactory.Options mBitmapOpts = new BitmapFactory.Options();
        mBitmapOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        mBitmapOpts.inSampleSize = 2;

        this.placeholder = BitmapFactory.decodeResource(mResoures,
            R.drawable.empty_icon, mBitmapOpts);
        // Example: a 1080 px screen with a 30 px margin gives cardWidth 1020.
        this.cardWidth = AppInfoUtil.getScreenWidth(context) - mCardLeftMargin
            * 2;
        // Example: a 30 px margin and a 100 px placeholder give 60 + 200 = 260.
        this.minCardHeight = mCardLeftMargin * 2 + placeholder.getHeight() * 2;
        // The cast truncates, so 1020 / 1.6 = 637.5 becomes 637. The max below keeps the upper
        // bound at or above the lower one on narrow screens.
        this.maxCardHeight = (int) (cardWidth / 1.6F);
        this.maxCardHeight = Math.max(maxCardHeight, minCardHeight);

        this.footerMargin = mResoures
                        .getDimensionPixelSize(R.dimen.note_list_footer_bottom_margin);
        animDuration = mResoures.getInteger(android.R.integer.config_shortAnimTime);

        // The HandlerThread must already be started, since getLooper returns null for a thread
        // that is not alive.
        this.workerHandler = new LooperMessageHandler(this, paramHandlerThread
            .getLooper());
    }

    @Override
    public void OnDownloadError(String hash, String id, int type) {
        // Only logs; a failed download causes no retry and no UI change here.
        if (Config.enabled) {
            NoteLog.warn(TAG, "download resource failed: " + hash + "|" + id);
        }
    }

    /**
     * 资源下载完成通知
     */
    @Override
    public void OnDownloadResource(String guid, String id, int type) {
        if (Config.enabled) {
            NoteLog.debug(TAG, "download resource success: " + guid + "|" + id + "|" + type);
        }
        // A download is ignored unless the note's snapshot is cached; a note without one picks up
        // the resource on its next bind.
        NoteSnap mSnap = (NoteSnap) cardDataCache.get(guid);
        if (mSnap != null) {
            // The type is compared with the enum ordinal, and other resource types are ignored.
            // These messages join the back of the worker queue, while bind requests go to the
            // front.
            if (Resource.ResourceType.IMAGE.ordinal() == type) {
                Message mMsg = workerHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_SYNC,
                                LooperMessageHandler.MSG_CATEGORY_IMG, 0, mSnap);
                mMsg.sendToTarget();
            } else if (Resource.ResourceType.AUDIO.ordinal() == type) {
                Message mMsg = workerHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_SYNC,
                                LooperMessageHandler.MSG_CATEGORY_AUDIO, 0, mSnap);
                mMsg.sendToTarget();
            }
        }
    }

    public void setListener(NoteItemListener paramNoteItemListener) {
        this.listener = paramNoteItemListener;
    }

    public void setLoadMode(int paramInt) {
        this.loadMode = paramInt;
    }

    @Override
    public int getCount() {
        // ListView calls this often, so the size is read fresh from the data source each time.
        this.count = this.dataSource.size();
        return this.count;
    }

    @Override
    public Object getItem(int paramInt) {
        // Items are guids. getItemId hashes the guid string, so a note keeps its id when it moves
        // in the list.
        return this.dataSource.getGuid(paramInt);
    }

    @Override
    public long getItemId(int paramInt) {
        return this.dataSource.getGuid(paramInt).hashCode();
    }

    @Override
    public int getItemViewType(int paramInt) {
        // Flag checks run in this order and the first match wins: 4 is the fake card layout, 1
        // audio-only, 2 image-only. When the second-flag check fails, a note with a template and
        // no first flag gets 2 and any other gets 3. A set second flag, or a missing note, stays
        // 0, the mixed image-and-text layout.
        Note mNote = this.dataSource.getNote(paramInt);

        int mType = 0;
        if (mNote != null) {
            long mNoteFlag = mNote.getFlags();
            if (NoteUtils.isMinIntValue(mNoteFlag)) {
                mType = 4;
            } else if (NoteUtils.isTypeFour(mNoteFlag)) {
                mType = 1;
            } else if (NoteUtils.isTypeTwo(mNoteFlag)) {
                mType = 2;
            } else if (!NoteUtils.isFlagTwoSet(mNoteFlag)) {
                if (mNote.getTemplate() != null && !NoteUtils.isFlagOneSet(mNoteFlag)) {
                    mType = 2;
                } else {
                    mType = 3;
                }
            }
        }
        return mType;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value returned by getItemViewType, 0 through 4, to be below this
        // count.
        return 5;
    }

    @Override
    public View getView(int paramInt, View convertView, ViewGroup parent) {
        View view = convertView;
        // Any exception while creating or binding is swallowed and printed only when
        // Config.enabled, so a bad note leaves a partly bound row instead of crashing the list.
        try {
            int mType = getItemViewType(paramInt);
            // Recycled views come from the same type bucket, so a non-null convertView already
            // carries a holder built for mType.
            if (null == view) {
                view = createItemView(LayoutInflater.from(context), parent, mType);
            }
            bindItemView(this.context, view, paramInt, mType);
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }

        return view;
    }

    private View createItemView(LayoutInflater ltInflater, ViewGroup parent, int pType) {
        // Each type inflates its own layout and binds only the views that layout has. Fields left
        // null mark absent views, and bindItemView checks for them. The lookups after the branch
        // run for every type, and avatarView is used without a null check, so each layout must
        // contain that id.
        View mView = null;
        NoteViewHolder mHolder = new NoteViewHolder(this);
        if (4 == pType) {
            mView = ltInflater.inflate(R.layout.note_list_fake_item, parent, false);
            mHolder.dateText = (TextView) mView.findViewById(R.id.note_list_card_content);
        } else if (1 == pType) {
            mView = ltInflater.inflate(R.layout.note_list_audio_only_item, parent, false);
            mHolder.badgeImage = (ImageView) mView.findViewById(R.id.note_list_card_thumbnail);
            mHolder.countText = (TextView) mView.findViewById(R.id.note_list_card_image_count);
            mHolder.voiceButton = (VoiceButton) mView.findViewById(R.id.note_list_card_voice_btn);
        } else if (2 == pType) {
            mView = ltInflater.inflate(R.layout.note_list_image_only_item, parent, false);
            mHolder.badgeImage = (ImageView) mView.findViewById(R.id.note_list_card_thumbnail);
            mHolder.countText = (TextView) mView.findViewById(R.id.note_list_card_image_count);
        } else if (3 == pType) {
            mView = ltInflater.inflate(R.layout.note_list_audio_text_item, parent, false);
            mHolder.dateText = (TextView) mView.findViewById(R.id.note_list_card_content);
            mHolder.tagLayout = (TagLinearLayout) mView
                 .findViewById(R.id.note_list_card_tag_container);
            mHolder.voiceButton = (VoiceButton) mView.findViewById(R.id.note_list_card_voice_btn);
        } else {
            // 对应图文
            mView = ltInflater.inflate(R.layout.note_list_item, parent, false);
            mHolder.badgeImage = (ImageView) mView.findViewById(R.id.note_list_card_thumbnail);
            mHolder.countText = (TextView) mView.findViewById(R.id.note_list_card_image_count);
            mHolder.dateText = (TextView) mView.findViewById(R.id.note_list_card_content);
            mHolder.voiceButton = (VoiceButton) mView.findViewById(R.id.note_list_card_voice_btn);
        }

        mHolder.divider = (View) mView
                .findViewById(R.id.note_list_card_template_tag_container);
        mHolder.footer = (View) mView.findViewById(R.id.template_tag_index);
        mHolder.moreButton = (ImageView) mView.findViewById(R.id.template_tag_index_bg);
        mHolder.hintText = (TextView) mView.findViewById(R.id.template_tag_index_label);
        mHolder.contentPanel = (View) mView.findViewById(R.id.template_tag_emotion);
        mHolder.arrowIcon = (ImageView) mView.findViewById(R.id.template_tag_emotion_icon);
        mHolder.extraText = (TextView) mView.findViewById(R.id.template_tag_emotion_label);
        mHolder.templateIcon = (ImageView) mView.findViewById(R.id.note_list_card_create_time_icon);
        mHolder.titleText = (TextView) mView.findViewById(R.id.note_list_card_create_time_info);
        mHolder.moreIcon = 
                        (ImageView) mView.findViewById(R.id.note_list_card_create_location_icon);
        mHolder.timeText = (TextView) mView.findViewById(R.id.note_list_card_create_location_info);
        mHolder.shareButton = (View) mView.findViewById(R.id.note_list_card_title);
        mHolder.actionBar = (View) mView.findViewById(R.id.note_list_card_group);
        mHolder.avatarView = (CircularImageView) mView.findViewById(R.id.note_list_time_line_point);
        mHolder.avatarView.setScaleRate(80);
        mHolder.contentText = (TextView) mView.findViewById(R.id.note_list_card_create_date);
        mHolder.expandPanel = (View) mView.findViewById(R.id.note_list_card_container);
        mHolder.stubView = (ViewStub) mView.findViewById(R.id.note_list_card_expand);
        // The expand stub inflates lazily on first expansion; the listener is built with this
        // holder.
        mHolder.stubView.setOnInflateListener(new ExpandInflateListener(this, mHolder));

        // One listener handles both clicks and long clicks; bindItemView tags this view with the
        // row position on each bind.
        mHolder.shareButton.setOnClickListener(clickListener);
        mHolder.shareButton.setOnLongClickListener(clickListener);

        // The holder rides on the root view so that recycling and findExpandedView can reach it.
        mView.setTag(mHolder);
        return mView;
    }

    /**
     * Fills a row in a fixed order: template badge, fake-card title, position and guid tags,
     * expansion state, header date and weather, snapshot or resource scan, thumbnail, tags, text,
     * voice, time and location, fallback banner, add animation, snapshot update, then at most one
     * worker request. Each missing piece sets a bit in mLoadType. Example: a note missing both its
     * thumbnail and its audio Uri ends with 1 | 4 = 5, and both go out in one message.
     */
    private void bindItemView(Context pContext, View pView, int pPos, int pType) {
        NoteViewHolder mHolder = (NoteViewHolder) pView.getTag();
        Note mNote = dataSource.getNote(pPos);
        if (mNote != null) {
            String mTemplateName = mNote.getTemplateId();
            boolean mHasTemplate = false;

            NoteCardData mTemplateData = null;
            int mBgRes = 0;
            if (mHolder.divider != null) {
                // A positive drawable id is what marks the note as templated; only the three known
                // template ids have one.
                mBgRes = getTemplateTagIcon(mTemplateName, pType);
                mHasTemplate = (mBgRes > 0);
                if (mHasTemplate) {
                    // Padding is saved and reapplied because setBackgroundResource replaces it
                    // with the drawable's own padding.
                    int mLeft = mHolder.divider.getPaddingLeft();
                    int mRight = mHolder.divider.getPaddingRight();
                    int mTop = mHolder.divider.getPaddingTop();
                    int mBottom = mHolder.divider.getPaddingBottom();

                    mHolder.divider.setBackgroundResource(mBgRes);
                    mHolder.divider.setPadding(mLeft, mTop, mRight, mBottom);

                    // The badge content is chosen by the template object's type, while the
                    // background above was chosen by the template id.
                    mTemplateData = buildTagInfo(mNote.getTemplate(), pType);
                    if (null != mTemplateData) {
                        // set hint text
                        if (mTemplateData.indexText != null && mTemplateData.indexIcon > 0) {
                            mHolder.hintText.setText(mTemplateData.indexText);
                            mHolder.moreButton.setImageResource(mTemplateData.indexIcon);
                            mHolder.footer.setVisibility(View.VISIBLE);
                        } else {
                            mHolder.footer.setVisibility(View.GONE);
                        }

                        // set icon
                        if (((mTemplateData.emotionIcon != null) && !(mTemplateData.emotionIcon.isRecycled()))
                                        || (!TextUtils.isEmpty(mTemplateData.emotionText))) {
                            if (!TextUtils.isEmpty(mTemplateData.emotionText)) {
                                mHolder.extraText.setText(mTemplateData.emotionText);
                                mHolder.arrowIcon.setVisibility(View.GONE);
                                mHolder.extraText.setVisibility(View.VISIBLE);
                            } else {
                                mHolder.arrowIcon.setImageBitmap(mTemplateData.emotionIcon);
                                mHolder.extraText.setVisibility(View.GONE);
                                mHolder.arrowIcon.setVisibility(View.VISIBLE);
                            }
                            mHolder.contentPanel.setVisibility(View.VISIBLE);
                        } else {
                            mHolder.contentPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Only notes that pass the same flag check as view type 4 get the template-specific
            // title and icon, which are looked up inside the card view.
            if (mHolder.shareButton != null && NoteUtils.isMinIntValue(mNote.getFlags())) {
                TextView mFakeTitle = (TextView) mHolder.shareButton
                                .findViewById(R.id.note_list_card_fake_title);
                if (mFakeTitle != null) {
                    mFakeTitle.setText(buildFakeTitle(mTemplateName));
                }

                ImageView mFakeIcon = (ImageView) mHolder.shareButton
                                .findViewById(R.id.note_list_card_fake_icon);
                if (mFakeIcon != null) {
                    mFakeIcon.setImageResource(getFakeNoteIcon(mTemplateName));
                }
            }

            String mGUID = mNote.getGuid();
            // Position tags let listeners map a clicked or inflated view back to its row. They are
            // reset on every bind because views are recycled.
            mHolder.shareButton.setTag(R.id.tag_position, pPos);
            mHolder.stubView.setTag(R.id.tag_position, pPos);
            if (null != mHolder.editButton) {
                if (null != mHolder.checkIcon) {
                    mHolder.checkIcon.setTag(R.id.tag_position, pPos);
                }
                if (null != mHolder.lockIcon) {
                    mHolder.lockIcon.setTag(R.id.tag_position, pPos);
                }
                if (null != mHolder.starIcon) {
                    mHolder.starIcon.setTag(R.id.tag_position, pPos);
                }
            }

            // Guid tags on each asynchronously updated view let handleUiMessage drop results for
            // rows that have since been rebound to another note.
            if (null != mHolder.badgeImage) {
                mHolder.badgeImage.setTag(mGUID);
            }
            if (null != mHolder.tagLayout) {
                mHolder.tagLayout.setTag(mGUID);
            }
            if (null != mHolder.voiceButton) {
                mHolder.voiceButton.setTag(mGUID);
            }
            if (null != mHolder.avatarView) {
                mHolder.avatarView.setTag(mGUID);
            }

            // Expanded rows inflate the stub on first use. Collapsed rows hide it and restore the
            // voice button's top margin from resources, so a recycled row doesn't keep
            // expanded-state layout.
            if (expandedPositions.contains(Integer.valueOf(pPos))) {
                if (null == mHolder.editButton) {
                    mHolder.editButton = mHolder.stubView.inflate();
                }
                mHolder.editButton.setVisibility(View.VISIBLE);
            } else {
                if (null != mHolder.editButton) {
                    mHolder.editButton.setVisibility(View.GONE);
                }

                if (null != mHolder.voiceButton) {
                    ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) mHolder.voiceButton
                                    .getLayoutParams();
                    mParams.topMargin = pContext.getResources().getDimensionPixelSize(
                                    R.dimen.note_list_card_voice_btn_top_margin);
                    mHolder.voiceButton.setLayoutParams(mParams);
                }
            }

            // Each local starts empty and is filled either from the cached snapshot or by scanning
            // the note.
            byte mLoadType = 0;
            int mSize = 0;
            int mPhotoCount = 0;
            NoteSnap mSnap = (NoteSnap) cardDataCache.get(mGUID);
            NoteAttributes mExtras = mNote.getAttributes();
            String mImgHash = null;
            String mAudioHash = null;
            String mTitle = null;
            String mAddress = null;
            String mWeather = null;
            ImageSize mImgSize = null;
            Uri mAudioUri = null;
            // Only the first row of a date group shows the header bar with date and weather; on
            // other rows mWeather stays null.
            if (dataSource.isDateHeader(pPos)) {
                mHolder.actionBar.setVisibility(View.VISIBLE);

                long mCreate = mNote.getCreateTime();
                String mTimeInfo = dateFormat.format(new Date(mCreate));
                if (TimeUtil.isToday(mCreate)) {
                    mTimeInfo += " " + pContext.getString(R.string.time_today);
                }
                mHolder.contentText.setText(mTimeInfo);

                String mWeatherAdd = null;
                if (mExtras != null) {
                    try {
                        // A JSON error leaves mWeatherAdd null, which falls back to the "default"
                        // key below.
                        WeatherInfo mWeatherInfo = WeatherInfo.fromJson(mExtras.getWeatherJson());
                        mWeatherAdd = mWeatherInfo.getInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (StringUtils.isBlank(mWeatherAdd)) {
                    mWeather = "default";
                } else {
                    mWeather = mWeatherAdd;
                }
            } else {
                mHolder.actionBar.setVisibility(View.GONE);
            }

            // For non-header rows mWeather is null, so concatenation yields the key
            // "weather_null". A cache hit sets the background color for the weather key and the
            // bitmap. A miss clears both and requests a load only when a weather key exists.
            String mKey = "weather_" + mWeather;
            Bitmap mBmp = bitmapCache.getBitmap(mKey);
            if (mBmp != null) {
                mHolder.avatarView.setBackgroundColor(WeatherIconManager.getInstance(pContext)
                                .getColor(mWeather));
                mHolder.avatarView.setImageBitmap(mBmp);
            } else {
                mHolder.avatarView.setBackgroundColor(0);
                mHolder.avatarView.setImageBitmap(null);
                if (!(StringUtils.isBlank(mWeather))) {
                    mLoadType |= LooperMessageHandler.MSG_WEATHER;
                }
            }

            // A snapshot from an earlier bind skips the resource scan; its values were stored at
            // the end of that bind.
            if (mSnap != null) {
                mTitle = mSnap.getTimeText();
                mAddress = mSnap.getLocation();
                mImgHash = mSnap.getImageHash();
                mAudioHash = mSnap.getAudioHash();
                mSize = mSnap.getAudioDuration();
                mImgSize = mSnap.getImageSize();
                mPhotoCount = mSnap.getPhotoCount();
            } else {
                long mCreate = mNote.getCreateTime();
                mTitle = timeFormat.format(new Date(mCreate));
                if (mExtras != null) {
                    mAddress = mExtras.getLocation();
                }

                // The first image supplies the hash and size, every image adds to the photo count,
                // and the first audio supplies the hash and duration.
                List<Resource> mRes = (List<Resource>) mNote.getResources();
                if (mRes != null && !(mRes.isEmpty())) {
                    for (Resource resource : mRes) {
                        if (NoteUtils.isImageMime(resource.getMimeType())) {
                            mPhotoCount++;

                            if (StringUtils.isBlank(mImgHash)) {
                                mImgHash = resource.getHash();
                                ResourceAttributes mAttr = resource.getAttributes();
                                // The default size is cardWidth by minCardHeight, kept when the
                                // attributes report no positive dimensions.
                                mImgSize = new ImageSize(this.cardWidth, this.minCardHeight);

                                int mWidth = mAttr.getWidth();
                                int mHeight = mAttr.getHeight();

                                if (mWidth > 0 && mHeight > 0) {
                                    // Scales the height to the card width, then clamps it.
                                    // Example: cardWidth 1020 and an 800x1200 image give
                                    // 1020*1200/800 = 1530, clamped to 637; a 2000x500 image gives
                                    // 255, raised to a minCardHeight of 260.
                                    mImgSize.height = (cardWidth * mHeight / mWidth);
                                    mImgSize.height = Math.max(minCardHeight,
                                        Math.min(mImgSize.height, maxCardHeight));
                                }
                            }
                        } else if (StringUtils.isBlank(mAudioHash)
                                        && NoteUtils.isAudioMime(resource.getMimeType())) {
                            mSize = resource.getAttributes().getDuration();
                            mAudioHash = resource.getHash();
                        }
                    }
                } else {
                    mSize = 0;
                    mImgHash = null;
                    mAudioHash = null;
                }
            }

            if (mHolder.countText != null) {
                // The count badge appears only for two or more images.
                if (mPhotoCount > 1) {
                    mHolder.countText.setText(String.valueOf(mPhotoCount));
                    mHolder.countText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.countText.setVisibility(View.GONE);
                }
            }

            // Until the thumbnail is cached, the placeholder is shown centered and a load is
            // requested; a cached thumbnail is center-cropped. Either way the view gets the
            // snapshot size, so the row takes its final size before the bitmap arrives.
            if (this.thumbnailEnabled && !StringUtils.isBlank(mImgHash)
                            && (mHolder.badgeImage != null)) {
                mBmp = bitmapCache.getBitmap("thumb_" + mGUID);
                if (mBmp == null || mBmp.isRecycled()) {
                    if (placeholder != null && !placeholder.isRecycled()) {
                        mHolder.badgeImage.setScaleType(ImageView.ScaleType.CENTER);
                        mHolder.badgeImage.setImageBitmap(placeholder);
                    }

                    mLoadType |= LooperMessageHandler.MSG_CATEGORY_IMG;
                } else {
                    mHolder.badgeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mHolder.badgeImage.setImageBitmap(mBmp);
                }

                RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(mImgSize.width,
                    mImgSize.height);
                mHolder.badgeImage.setLayoutParams(mParams);
                mHolder.badgeImage.setVisibility(View.VISIBLE);
            }

            // Tag names come from the snapshot when there is one, otherwise from the note's Tag
            // objects.
            List<String> mTags = null;
            if (mSnap != null) {
                mTags = mSnap.getTags();
            } else {
                List<Tag> mTagList = (List<Tag>) mNote.getTags();
                if (mTagList != null) {
                    mTags = new ArrayList<String>();
                    for (Tag tag : mTagList) {
                        mTags.add(tag.getName());
                    }
                }
            }

            LinkedHashMap<String, Bitmap> mTagMap = null;
            boolean mHasTag = false;
            // Tag icons are built only for notes without an image, and only tags known to
            // TagManager count. If any known tag's icon is not cached, the partial map is emptied
            // and one tag load is requested, so the icons appear together later.
            if (StringUtils.isBlank(mImgHash) && (mTags != null && !mTags.isEmpty())) {
                mTagMap = new LinkedHashMap<String, Bitmap>();
                for (String tag : mTags) {
                    if (TagManager.getInstance(pContext).hasTag(tag)) {
                        mHasTag = true;
                        mBmp = bitmapCache.getBitmap("tag_" + tag);
                        if (mBmp != null) {
                            mTagMap.put(tag, mBmp);
                        } else {
                            mTagMap.clear();
                            mLoadType |= LooperMessageHandler.MSG_CATEGORY_TAG;
                            break;
                        }
                    }
                }
            }

            // When a known tag exists, the layout is shown even if the map was emptied above; the
            // tag result fills it in later.
            if (null != mHolder.tagLayout) {
                if (mHasTag) {
                    mHolder.tagLayout.setTagIcons(mTagMap, tagIconParams, false, false);
                    mHolder.tagLayout.setVisibility(View.VISIBLE);
                    mTagMap.clear();
                } else {
                    mHolder.tagLayout.setVisibility(View.GONE);
                }
            }

            // A null content becomes an empty string, so the isEmpty checks below treat it as
            // having no text.
            CharSequence mSpannable = (CharSequence) spanCache.get(mGUID);
            if (mSpannable == null) {
                CharSequence mRawText = StringUtils.trimStart(mNote.getContent());
                if (mRawText == null) {
                    mRawText = "";
                }
                mSpannable = new SpannableStringBuilder(mRawText);
                spanCache.put(mGUID, mSpannable);
            }

            if (mHolder.dateText != null) {
                if (!TextUtils.isEmpty(mSpannable)) {
                    mHolder.dateText.setText(mSpannable);
                    mHolder.dateText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.dateText.setVisibility(View.GONE);
                }
            }

            // The audio Uri comes only from a snapshot. On first bind it is null, so resolution is
            // queued on the worker, which also sets the Uri on the snapshot.
            if (mHolder.voiceButton != null) {
                if (!TextUtils.isEmpty(mAudioHash)) {
                    mHolder.voiceButton.setVisibility(View.VISIBLE);

                    if (mSnap != null) {
                        mAudioUri = mSnap.getAudioUri();
                    } else {
                        mAudioUri = null;
                    }
                    mHolder.voiceButton.setDuration(mSize);
                    mHolder.voiceButton.setAudioUri(mAudioUri);
                    mHolder.voiceButton.setAudioHash(mAudioHash);

                    if (mAudioUri == null) {
                        mLoadType |= LooperMessageHandler.MSG_CATEGORY_AUDIO;
                    }
                } else {
                    // A duration of -1 and a null Uri and hash reset a recycled button before it
                    // is hidden.
                    mHolder.voiceButton.setDuration(-1);
                    mHolder.voiceButton.setAudioUri(null);
                    mHolder.voiceButton.setAudioHash(null);
                    mHolder.voiceButton.setVisibility(View.GONE);
                    mAudioUri = null;
                }
            }

            if (mHolder.titleText != null) {
                // INVISIBLE rather than GONE keeps the row's layout space when the time text is
                // blank; the location below works the same way.
                if (!StringUtils.isBlank(mTitle)) {
                    mHolder.titleText.setText(mTitle);
                    mHolder.titleText.setVisibility(View.VISIBLE);
                    mHolder.templateIcon.setVisibility(View.VISIBLE);
                } else {
                    mHolder.titleText.setVisibility(View.INVISIBLE);
                    mHolder.templateIcon.setVisibility(View.INVISIBLE);
                }
            }

            if (mHolder.timeText != null) {
                if (!StringUtils.isBlank(mAddress)) {
                    mHolder.timeText.setText(mAddress);
                    mHolder.timeText.setVisibility(View.VISIBLE);
                    mHolder.moreIcon.setVisibility(View.VISIBLE);
                } else {
                    mHolder.timeText.setVisibility(View.INVISIBLE);
                    mHolder.moreIcon.setVisibility(View.INVISIBLE);
                }
            }

            // A note with no text and no image but with audio or a template gets a banner of
            // cardWidth by 0.382 of it (1020 gives 389). Its load then draws from template or card
            // assets, because the image hash is blank.
            if ((TextUtils.isEmpty(mSpannable) && StringUtils.isBlank(mImgHash))
                && (!StringUtils.isBlank(mAudioHash) || mHasTemplate)) {
                if (mHolder.badgeImage != null) {
                    mBmp = bitmapCache.getBitmap("thumb_" + mGUID);
                    if (mBmp == null || mBmp.isRecycled()) {
                        if (this.placeholder != null && !this.placeholder.isRecycled()) {
                            mHolder.badgeImage.setScaleType(ImageView.ScaleType.CENTER);
                            mHolder.badgeImage.setImageBitmap(this.placeholder);
                        }

                        mLoadType |= LooperMessageHandler.MSG_CATEGORY_IMG;
                    } else {
                        mHolder.badgeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mHolder.badgeImage.setImageBitmap(mBmp);
                    }
                    mImgSize = new ImageSize(this.cardWidth , (int)(this.cardWidth * 0.382F));

                    RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                        mImgSize.width, mImgSize.height);
                    mHolder.badgeImage.setLayoutParams(mParams);
                    mHolder.badgeImage.setVisibility(View.VISIBLE);
                }
            } else if ((mHolder.badgeImage != null) && StringUtils.isBlank(mImgHash)) {
                mHolder.badgeImage.setVisibility(View.GONE);
            }

            // A guid handed over by the animator joins the queue. When the bound guid is at the
            // head it is dequeued, but the addition animation runs only at position 0.
            String mNewGUID = animator.takeAddedGuid(mGUID);
            if (!(StringUtils.isBlank(mNewGUID))) {
                this.pendingGuids.offer(mNewGUID);
            }

            if (mGUID.equals(this.pendingGuids.peek())) {
                this.pendingGuids.poll();

                if (0 == pPos) {
                    mHolder.expandPanel.setTag(R.id.list_anim_task, mGUID);
                    animator.animateAddition(mHolder.expandPanel, animDuration);

                    if (Config.enabled) {
                        NoteLog.debug(TAG, "animateAddition guid : " + mGUID + ", position : " + pPos);
                    }
                }
            }

            // The snapshot is created once per guid, and each field set below is overwritten on
            // every bind, so it mirrors the last bound state that the worker and UI handlers read.
            if (mSnap == null) {
                mSnap = new NoteSnap();
                cardDataCache.put(mGUID, mSnap);
            }

            mSnap.setGuid(mGUID);
            mSnap.setImageHash(mImgHash);
            mSnap.setImageSize(mImgSize);
            mSnap.setAudioHash(mAudioHash);
            mSnap.setAudioUri(mAudioUri);
            mSnap.setAudioDuration(mSize);
            mSnap.setCardIndex(mNote.getStyle());
            mSnap.setTemplateId(mTemplateName);
            mSnap.setTags(mTags);
            mSnap.setWeather(mWeather);
            mSnap.setTimeText(mTitle);
            mSnap.setLocation(mAddress);
            mSnap.setPhotoCount(mPhotoCount);

            // Views are registered by key so that async results can find them; handleUiMessage
            // still checks each view's guid tag because the holder may be rebound.
            if (null != mHolder.tagLayout) {
                mSnap.putView("tag_container", mHolder.tagLayout);
            }
            if (null != mHolder.badgeImage) {
                mSnap.putView("thumbnail", mHolder.badgeImage);
            }
            if (null != mHolder.voiceButton) {
                mSnap.putView("voice_button", mHolder.voiceButton);
            }
            if (null != mHolder.avatarView) {
                mSnap.putView("weather_icon", mHolder.avatarView);
            }

            // 快速滚动时丢弃尚未处理的加载任务
            if (Math.abs(pPos - this.lastPosition) > 20) {
                workerHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_SYNC);
            }
            // The template badge stays hidden while the thumbnail is loading, and the UI handler
            // fades it in with the image; without a template the badge is hidden.
            if (mHolder.divider != null) {
                if (mHasTemplate && ((mLoadType & LooperMessageHandler.MSG_CATEGORY_IMG) != 
                                LooperMessageHandler.MSG_CATEGORY_IMG)) {
                    if (mHolder.divider.getVisibility() != View.VISIBLE) {
                        mHolder.divider.setVisibility(View.VISIBLE);
                    }
                } else if (mHolder.divider.getVisibility() == View.VISIBLE) {
                    mHolder.divider.setVisibility(View.GONE);
                }

                if (mHasTemplate) {
                    mSnap.putView("template_tag_container", mHolder.divider);
                }
            }

            // Requests go to the front of the worker queue, so the most recently bound rows are
            // served first. With loadMode 2 only the audio bit is sent, in a request of its own.
            if (2 != this.loadMode) {
                if (mLoadType != 0) {
                    Message mMsg = workerHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_SYNC, mLoadType, 0, mSnap);
                    workerHandler.sendMessageAtFrontOfQueue(mMsg);
                }
            } else if ((mLoadType & LooperMessageHandler.MSG_CATEGORY_AUDIO) 
                            == LooperMessageHandler.MSG_CATEGORY_AUDIO) {
                Message mMsg = workerHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_SYNC,
                                LooperMessageHandler.MSG_CATEGORY_AUDIO, 0, mSnap);
                workerHandler.sendMessageAtFrontOfQueue(mMsg);
            }

            // Updated last, so the next bind measures its jump from this row.
            this.lastPosition = pPos;
        }
    }

    /**
     * Drops all per-note state: downloads tracked by ResourceManager, queued messages in both
     * handlers, snapshots, bitmaps, spans, expansion, pending animations and the audio player. All
     * of this runs under the lock, and a garbage collection is requested afterwards.
     */
    public void clearCache() {
        if (Config.enabled) {
            NoteLog.debug(TAG, "clean");
        }

        synchronized (this.lock) {
            ResourceManager.getInstance(context).clear();

            this.workerHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_SYNC);
            uiHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_ASYNC);

            cardDataCache.clear();

            bitmapCache.clearCache();
            spanCache.clear();
            expandedPositions.clear();
            pendingGuids.clear();

            AudioPlayer.getInstance(context).release();
        }

        System.gc();
    }

    public void pause() {
        if (Config.enabled) {
            NoteLog.debug(TAG, "pause");
        }

        // Unlike clearCache, snapshots and spans are kept; only queued loads and bitmaps go, so
        // the next binds request the bitmaps again.
        this.workerHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_SYNC);
        this.bitmapCache.clearCache();

        System.gc();
    }

    /**
     * 清除笔记对应的缓存数据
     * 
     * @param action
     *            通知标志
     * @param guid
     *            笔记id
     * @return 是否有缓存数据被清除
     */
    public boolean handleCacheChange(int action, String guid) {
        // The action value is only logged, and the same three removals happen for every action.
        // Returns true if any store held an entry; for example, a note with only a cached span
        // returns true.
        boolean mDispatched = false;

        if (Config.enabled) {
            NoteLog.debug(TAG, "handleCacheChanges guid=" + guid + "|action=" + action);
        }
        if (StringUtils.isBlank(guid)) {
            return mDispatched;
        }

        // The thumbnail is the only bitmap keyed by guid; tag and weather icons are shared between
        // notes and stay cached.
        mDispatched = bitmapCache.removeBitmap("thumb_" + guid);

        if (spanCache.remove(guid) != null) {
            mDispatched = true;
        }

        if (cardDataCache.remove(guid) != null) {
            mDispatched = true;
        }

        return mDispatched;
    }

    /**
     * Keeps at most one expanded row: toggling a different row collapses the current one first and
     * then expands the new one, while toggling the expanded row collapses it.
     */
    final void toggleExpanded(int position) {
        if (!(expandedPositions.isEmpty()) && !(expandedPositions.contains(Integer.valueOf(position)))) {
            collapse(((Integer) expandedPositions.get(0)).intValue());
        }

        if (expandedPositions.contains(Integer.valueOf(position))) {
            collapse(position);
        } else {
            expand(position);
        }
    }

    /**
     * Queues a guid for the addition animation; it is consumed when that guid's row binds while it
     * is at the head of the queue.
     */
    public void addPendingGuid(String guid) {
        pendingGuids.offer(guid);
    }

    /**
     * The position is recorded only when the row is on screen; for an off-screen position nothing
     * is stored and the listener is not told.
     */
    public void expand(int position) {
        View mView = findExpandedView(position);
        if (null != mView) {
            expandedPositions.add(Integer.valueOf(position));
            animator.expand(animDuration, mView, listView);
            if (this.listener != null) {
                this.listener.onItemExpanded(position);
            }
        }
    }

    /**
     * A row that is not on screen is only marked collapsed; its next bind hides the expand stub.
     */
    public void collapse(int position) {
        // The listener hears about the collapse only when the row is on screen.
        expandedPositions.remove(Integer.valueOf(position));
        View mView = findExpandedView(position);
        if (null != mView) {
            animator.collapse(animDuration, mView, listView);
            if (this.listener != null) {
                this.listener.onItemCollapsed(position);
            }
        }
    }

    /**
     * Clears the state without animating; rows on screen change on their next bind.
     */
    public void collapseAll() {
        if (expandedPositions != null) {
            expandedPositions.clear();
        }
    }

    public int getExpandedPosition() {
        // Returns -1 when nothing is expanded.
        return !(expandedPositions.isEmpty()) ? ((Integer) expandedPositions.get(0)).intValue()
            : -1;
    }

    public View findExpandedView(int position) {
        // Converts an adapter position to a child index. Example: 1 header, position 10 and first
        // visible 8 give child 1 + 10 - 8 = 3. An off-screen position has no child there, so the
        // method returns null.
        int mFirstPos = this.listView.getHeaderViewsCount() + position
                        - this.listView.getFirstVisiblePosition();
        View mView = this.listView.getChildAt(mFirstPos);
        if (mView != null) {
            Object mObj = mView.getTag();
            if ((null != mObj) && (mObj instanceof NoteViewHolder)) {
                NoteViewHolder mHolder = (NoteViewHolder) mObj;
                // Inflates the stub on first access so that the expand animation has a view to
                // work on.
                if (mHolder.editButton == null) {
                    mHolder.editButton = (mHolder.stubView.inflate());
                }
                return mHolder.editButton;
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread. For each bit in arg1 it takes the view registered in the snapshot,
     * checks that its tag still equals the guid, and applies the cached bitmap or the Uri. Results
     * for rebound views are dropped.
     */
    private void handleUiMessage(Message msg) {
        switch (msg.what) {
            case LooperMessageHandler.MSG_PROCESS_ASYNC:
                if (msg.obj != null) {
                    byte mFlag = (byte) msg.arg1;
                    NoteSnap mSnap = (NoteSnap) msg.obj;
                    String mGUID = mSnap.getGuid();

                    if (!StringUtils.isBlank(mGUID)) {
                        if ((mFlag & LooperMessageHandler.MSG_CATEGORY_IMG)
                                        == LooperMessageHandler.MSG_CATEGORY_IMG) {
                            View mThumbnail = mSnap.getView("thumbnail");
                            if ((mThumbnail != null) && (mThumbnail instanceof ImageView)
                                            && (mGUID.equals(mThumbnail.getTag()))) {
                                Bitmap mBitmap = bitmapCache.getBitmap("thumb_" + mGUID);
                                if (null != mBitmap) {
                                    animator.fadeInImage((ImageView) mThumbnail, mBitmap);
                                    // The template badge was kept hidden during loading and now
                                    // fades in with the thumbnail.
                                    View mDivider = mSnap.getView("template_tag_container");
                                    if (mDivider != null) {
                                        mDivider.setVisibility(View.VISIBLE);
                                        animator.fadeIn(mDivider);
                                    }
                                }
                            }
                        }

                        if ((mFlag & LooperMessageHandler.MSG_CATEGORY_TAG)
                                        == LooperMessageHandler.MSG_CATEGORY_TAG) {
                            View mTagPanel = (View) mSnap.getView("tag_container");
                            if ((mTagPanel != null) && (mTagPanel instanceof TagLinearLayout)
                                            && (mGUID.equals(mTagPanel.getTag()))) {
                                List<String> mTags = mSnap.getTags();
                                if ((null != mTags) && !mTags.isEmpty()) {
                                    // Only cached icons are shown; tags without an icon are
                                    // skipped.
                                    LinkedHashMap<String, Bitmap> mTagMap = new LinkedHashMap<String, Bitmap>();
                                    for (String tag : mTags) {
                                        Bitmap mBitmap = bitmapCache.getBitmap("tag_" + tag);
                                        if (null != mBitmap) {
                                            mTagMap.put(tag, mBitmap);
                                        }
                                    }

                                    if ((null != mTagMap) && !mTagMap.isEmpty()) {
                                        ((TagLinearLayout) mTagPanel).setTagIcons(mTagMap,
                                            tagIconParams, false, false);
                                    }
                                }
                            }
                        }

                        if ((mFlag & LooperMessageHandler.MSG_CATEGORY_AUDIO)
                                        == LooperMessageHandler.MSG_CATEGORY_AUDIO) {
                            View mVoiceBtn = mSnap.getView("voice_button");
                            if ((mVoiceBtn != null) && (mVoiceBtn instanceof VoiceButton)
                                            && (mGUID.equals(mVoiceBtn.getTag()))) {
                                Uri mAudioUri = mSnap.getAudioUri();
                                // Nothing changes until the worker has set a Uri on the snapshot.
                                if (mAudioUri != null) {
                                    String mAudioHash = mSnap.getAudioHash();
                                    ((VoiceButton) mVoiceBtn).setDuration(mSnap.getAudioDuration());
                                    ((VoiceButton) mVoiceBtn).setAudioHash(mAudioHash);
                                    ((VoiceButton) mVoiceBtn).setAudioUri(mAudioUri);
                                }
                            }
                        }

                        if ((mFlag & LooperMessageHandler.MSG_WEATHER) 
                                        == LooperMessageHandler.MSG_WEATHER) {
                            View mWeather = mSnap.getView("weather_icon");
                            if ((mWeather != null) && (mWeather instanceof CircularImageView)
                                            && (mGUID.equals(mWeather.getTag()))) {
                                String mAddress = mSnap.getWeather();
                                Bitmap mBitmap = bitmapCache.getBitmap("weather_" + mAddress);
                                if (null != mBitmap) {
                                    ((CircularImageView) mWeather).setBackgroundColor(WeatherIconManager
                                                    .getInstance(context).getColor(mAddress));
                                    animator.fadeInImage((CircularImageView) mWeather, mBitmap);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the HandlerThread. For each set bit it loads what is missing, caches it, and posts a
     * UI message for that category. Its inputs are read from the shared snapshot, which the UI
     * thread rewrites whenever the row binds again.
     */
    private void handleWorkerMessage(Message msg) {
        Handler mHandler = this.uiHandler;
        // Messages without a snapshot are ignored.
        if ((mHandler == null) || (msg.obj == null)) {
            return;
        }

        switch (msg.what) {
            case LooperMessageHandler.MSG_PROCESS_SYNC:
                NoteSnap mSnap = (NoteSnap) msg.obj;
                byte mFlag = (byte) msg.arg1;
                String mGUID = mSnap.getGuid();
                String mImgHash = mSnap.getImageHash();
                String mAudioHash = mSnap.getAudioHash();

                String mTemplateName = mSnap.getCardIndex();
                String mTemplateHash = mSnap.getTemplateId();
                ImageSize mImgSize = mSnap.getImageSize();
                List<String> mTags = mSnap.getTags();
                if (!StringUtils.isBlank(mGUID)) {
                    if ((mFlag & LooperMessageHandler.MSG_CATEGORY_IMG) 
                                    == LooperMessageHandler.MSG_CATEGORY_IMG && this.cardWidth > 0) {
                        Bitmap mBmp = bitmapCache.getBitmap("thumb_" + mGUID);
                        // Decoding is skipped when an earlier request has already cached this
                        // thumbnail.
                        if (mBmp == null || mBmp.isRecycled()) {
                            // Decodes to the exact size the view was given during bind,
                            // center-cropped, in RGB_565.
                            ImageUtil.Options mOpts = new ImageUtil.Options();
                            mOpts.reqWidth = mImgSize.width;
                            mOpts.reqHeight = mImgSize.height;
                            mOpts.scaleType = ImageUtil.Options.ScaleType.SCALE_CENTER_CROP;
                            mOpts.preferredConfig = Bitmap.Config.RGB_565;
                            mOpts.purgeable = true;
                            mOpts.inputShareable = true;

                            // Source order: the note's image resource; else a card asset from the
                            // template's folder; else one from the normal card folder. Here
                            // mTemplateName holds the card index (the note style) and
                            // mTemplateHash holds the template id. The index is parsed as an int,
                            // and the path is, for example, template/love/card on Android.
                            if (!StringUtils.isBlank(mImgHash)) {
                                mBmp = ResourceManager.getInstance(context).loadBitmap(mGUID, 
                                                        mImgHash, Resource.ResourceType.IMAGE.ordinal(), mOpts);
                            } else if (!StringUtils.isBlank(mTemplateHash)) {
                                if ("love".equals(mTemplateHash)) {
                                    mBmp = ImageUtil.loadRandomAsset(context, 
                                                    "template" + File.separator + "love"
                                                                    + File.separator + "card", 
                                                    Integer.valueOf(mTemplateName).intValue(), mOpts);
                                } else if ("slim".equals(mTemplateHash)) {
                                    mBmp = ImageUtil.loadRandomAsset(context, 
                                                    "template" + File.separator + "slim"
                                                                    + File.separator + "card", 
                                                    Integer.valueOf(mTemplateName).intValue(), mOpts);
                                } else if ("durex".equals(mTemplateHash)) {
                                    mBmp = ImageUtil.loadRandomAsset(context, 
                                                    "template" + File.separator + "durex"
                                                                    + File.separator + "card", 
                                                    Integer.valueOf(mTemplateName).intValue(), mOpts);
                                }
                            } else if (!StringUtils.isBlank(mTemplateName)) {
                                mBmp = ImageUtil.loadRandomAsset(context, 
                                                "normal" + File.separator + "card", 
                                                Integer.valueOf(mTemplateName).intValue(), mOpts);
                            }

                            // A failed load posts nothing, so the placeholder stays.
                            if (mBmp != null) {
                                bitmapCache.addBitmapToCache("thumb_" + mGUID, mBmp);
                                mHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_ASYNC,
                                    LooperMessageHandler.MSG_CATEGORY_IMG, 0, mSnap).sendToTarget();
                            }
                        }
                    }

                    if ((mFlag & LooperMessageHandler.MSG_CATEGORY_TAG) 
                                    == LooperMessageHandler.MSG_CATEGORY_TAG
                                    && null != mTags && !mTags.isEmpty()) {
                        // Only uncached icons are fetched. The UI message is sent even if none
                        // loaded, and the UI side shows whichever icons are cached.
                        for (String tag : mTags) {
                            if (bitmapCache.getBitmap("tag_" + tag) == null) {
                                Bitmap mBitmap = TagManager.getInstance(context).getBitmap(tag);
                                if (null != mBitmap) {
                                    bitmapCache.addBitmapToCache("tag_" + tag, mBitmap);
                                }
                            }
                        }
                        mHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_ASYNC,
                            LooperMessageHandler.MSG_CATEGORY_TAG, 0, mSnap).sendToTarget();
                    }

                    if ((mFlag & LooperMessageHandler.MSG_CATEGORY_AUDIO) 
                                    == LooperMessageHandler.MSG_CATEGORY_AUDIO
                                    && !(StringUtils.isBlank(mGUID)) && !(StringUtils.isBlank(mAudioHash))) {
                        // A null Uri posts nothing; a later OnDownloadResource call for audio
                        // queues the lookup again.
                        Uri mUri = ResourceManager.getInstance(context).getResourceUri(mGUID, mAudioHash,
                            Resource.ResourceType.AUDIO.ordinal());
                        if (null != mUri) {
                            // Setting the Uri on the shared snapshot lets the UI handler and later
                            // binds read it.
                            mSnap.setAudioUri(mUri);
                            mHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_ASYNC,
                                LooperMessageHandler.MSG_CATEGORY_AUDIO, 0, mSnap).sendToTarget();
                        }
                    }

                    if ((mFlag & LooperMessageHandler.MSG_WEATHER) 
                                    == LooperMessageHandler.MSG_WEATHER) {
                        String mAddress = mSnap.getWeather();
                        if (!(StringUtils.isBlank(mAddress))) {
                            // Icons are cached under the weather key and shared by every note with
                            // the same weather.
                            Bitmap mBitmap = WeatherIconManager.getInstance(context).getIconBitmap(
                                mAddress, false, null);
                            if (null != mBitmap) {
                                bitmapCache.addBitmapToCache("weather_" + mAddress, mBitmap);
                                mHandler.obtainMessage(LooperMessageHandler.MSG_PROCESS_ASYNC,
                                    LooperMessageHandler.MSG_WEATHER, 0, mSnap).sendToTarget();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created in a field initializer with the no-argument Handler constructor, so it binds to the
     * looper of the thread that constructs the adapter; that thread must be the UI thread for view
     * updates to work.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new MainMessageHandler(this);

    /**
     * Returns the snapshot from the last bind of the note at this position, or null if it hasn't
     * been bound since its caches were cleared.
     */
    public NoteSnap getCardData(int pos) {
        NoteSnap result = null;
        if (cardDataCache != null && dataSource != null) {
            String mGUID = dataSource.getGuid(pos);
            if (!StringUtils.isBlank(mGUID)) {
                result = (NoteSnap) cardDataCache.get(mGUID);
            }
        }
        return result;
    }

    /**
     * Cancels queued work in both handlers, then swaps the source. Expansion resets because
     * positions no longer apply, and notifyDataSetChanged runs after the lock is released.
     */
    public void swapDataSource(NoteCache cache) {
        if (Config.enabled) {
            NoteLog.debug(TAG, "notifyDataSetChanged");
        }

        synchronized (lock) {
            workerHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_SYNC);
            uiHandler.removeMessages(LooperMessageHandler.MSG_PROCESS_ASYNC);

            if (this.dataSource != null) {
                if (this.dataSource != cache) {
                    // The old cache is cleared only when it is a different object with a different
                    // source id; the same object, or one with the same id, is kept as it is.
                    if ((this.dataSource.getSourceId() != cache.getSourceId())) {
                        this.dataSource.clear();
                        this.dataSource = null;
                    }
                }
            }
            this.dataSource = cache;
            expandedPositions.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns 0 for any key other than the three template ids, which bindItemView reads as no
     * template; the text layout (type 3) gets its own drawable variant.
     */
    private int getTemplateTagIcon(String pKey, int pType) {
        int bgRes = 0;
        
        boolean isText = (3 == pType);
        
        if ("love".equals(pKey)) {
            bgRes = isText 
                            ? R.drawable.home_template_tag_love_text : R.drawable.home_template_tag_love;
        } else if ("slim".equals(pKey)) {
            bgRes = isText 
                            ? R.drawable.home_template_tag_slim_text : R.drawable.home_template_tag_slim;
        } else if ("durex".equals(pKey)) {
            bgRes = isText 
                            ? R.drawable.home_template_tag_durex_text : R.drawable.home_template_tag_durex;
        }
        return bgRes;
    }

    /**
     * Reads the icon from a theme attribute and falls back to the red drawable when the theme
     * doesn't set it; other keys return 0. Each TypedArray is recycled after use.
     */
    private int getFakeNoteIcon(String key) {
        int iconRes = 0;
        if ("love".equals(key)) {
            int[] attributes = { R.attr.fake_note_icon_love };
            TypedArray tArray = context.obtainStyledAttributes(attributes);
            iconRes = tArray.getResourceId(0, R.drawable.fake_card_icon_love_red);
            tArray.recycle();
        } else if ("slim".equals(key)) {
            int[] attributes = { R.attr.fake_note_icon_slim };
            TypedArray tArray = context.obtainStyledAttributes(attributes);
            iconRes = tArray.getResourceId(0, R.drawable.fake_card_icon_slim_red);
            tArray.recycle();
        } else if ("durex".equals(key)) {
            int[] attributes = { R.attr.fake_note_icon_durex };
            TypedArray tArray = context.obtainStyledAttributes(attributes);
            iconRes = tArray.getResourceId(0, R.drawable.fake_card_icon_durex_red);
            tArray.recycle();
        }
        return iconRes;
    }

    /**
     * Formats the card's string resource with a value from the template TemplateManager holds for
     * the key; returns null for unknown keys or when no template is loaded.
     */
    private SpannableString buildFakeTitle(String pKey) {
        SpannableString mTitle = null;
        
        if ("love".equals(pKey)) {
            LoveTemplate mLove = (LoveTemplate) TemplateManager.
                            getInstance(context).getTemplate(pKey);
            if (null != mLove) {
                String mTag = mLove.getEmotionName();
                String mText = String.format(context.getResources()
                                .getString(R.string.fake_card_love), mTag);
                mTitle = new SpannableString(mText);
            }
        } else if ("slim".equals(pKey)) {
            SlimTemplate mSlim = (SlimTemplate) TemplateManager.
                            getInstance(context).getTemplate(pKey);
            if (null != mSlim) {
                String mTag = mSlim.getWeightValue();
                String mText = String.format(context.getResources()
                                .getString(R.string.fake_card_slim), mTag);
                mTitle = new SpannableString(mText);
            }
        } else if ("durex".equals(pKey)) {
            DurexTemplate mLips = (DurexTemplate) TemplateManager.
                            getInstance(context).getTemplate(pKey);
            if (null != mLips) {
                String mTag = mLips.getSomeoneName();
                String mText = String.format(context.getResources()
                                .getString(R.string.fake_card_durex), mTag);
                mTitle = new SpannableString(mText);
            }
        }
        return mTitle;
    }

    /**
     * Picks a builder by the template's type string; other types return null, which leaves the
     * index and emotion views as they were.
     */
    private NoteCardData buildTagInfo(Template pTemplate, int pType) {
        NoteCardData mData = null;
        
        String mID = pTemplate.getType();
        if ("love".equals(mID)) {
            mData = buildHeartTagInfo((LoveTemplate) pTemplate, pType);
        } else if ("slim".equals(mID)) {
            mData = buildSweatTagInfo((SlimTemplate) pTemplate, pType);
        } else if ("durex".equals(mID)) {
            mData = buildLipsTagInfo((DurexTemplate) pTemplate, pType);
        }                
        return mData;
    }

    /**
     * The index text is the rate as a decimal string. The name serves as both emotion text and
     * summary, so when it is non-empty the bind step shows the text rather than the icon.
     */
    private NoteCardData buildLipsTagInfo(DurexTemplate pTemplate, int pType) {
        NoteCardData mHolder = new NoteCardData();
        boolean isText = (3 == pType);
        mHolder.indexIcon = isText ? R.drawable.template_tag_index_lips_text : R.drawable.template_tag_index_lips;
        mHolder.indexText = Integer.valueOf(pTemplate.getRate()).toString();
        mHolder.emotionIcon = TemplateManager.getIconImage(context, pTemplate.getSomeoneId(), 3);
        mHolder.emotionText = pTemplate.getSomeoneName();
        mHolder.summary = pTemplate.getSomeoneName();
        return mHolder;
    }

    /**
     * The emotion name is both the text and the summary, so when it is non-empty the bind step
     * shows it in place of the icon.
     */
    private NoteCardData buildHeartTagInfo(LoveTemplate pTemplate, int pType) {
        NoteCardData mHolder = new NoteCardData();
        boolean isText = (3 == pType);
        mHolder.indexIcon = isText ? R.drawable.template_tag_index_heart_text : R.drawable.template_tag_index_heart;
        mHolder.emotionText = pTemplate.getEmotionName();
        mHolder.indexText = Integer.valueOf(pTemplate.getRate()).toString();
        mHolder.emotionIcon = TemplateManager.getIconImage(context, 
                        pTemplate.getEmotionId(), 0);
        mHolder.summary = pTemplate.getEmotionName();
        return mHolder;
    }

    /**
     * The emotion text is the weight followed by "KG", so it is never empty and the bind step
     * shows it rather than the icon; the summary is left unset.
     */
    private NoteCardData buildSweatTagInfo(SlimTemplate pTemplate, int pType) {
        NoteCardData mHolder = new NoteCardData();
        boolean isText = (3 == pType);
        mHolder.indexIcon = isText ? R.drawable.template_tag_index_sweat_text : R.drawable.template_tag_index_sweat;
        mHolder.indexText = Integer.valueOf(pTemplate.getRate()).toString();
        mHolder.emotionIcon = TemplateManager.getIconImage(context, pTemplate.getEmotionId(), 1);
        mHolder.emotionText = (new StringBuilder(pTemplate.getWeightValue())).append("KG").toString();
        return mHolder;
    }

    /**
     * Static, so the handler holds the adapter through its own field instead of an implicit outer
     * reference; it forwards each message to handleUiMessage.
     */
    static class MainMessageHandler extends Handler {
        NoteListAdapter adapter;

        public MainMessageHandler(NoteListAdapter paramNoteListAdapter) {
            this.adapter = paramNoteListAdapter;
        }

        @Override
        public void handleMessage(Message paramMessage) {
            if (this.adapter != null) {
                this.adapter.handleUiMessage(paramMessage);
            }
        }
    }

    /**
     * Forwards each message to handleWorkerMessage on the looper it was given. The what codes are
     * 1 for worker requests and 2 for UI results. Category bytes are distinct bits OR-ed into
     * arg1; for example, IMG | WEATHER = 9.
     */
    static class LooperMessageHandler extends Handler {
        NoteListAdapter adapter;
        public static final int MSG_PROCESS_ASYNC = 2;
        public static final int MSG_PROCESS_SYNC = 1;
        
        public static final byte MSG_CATEGORY_IMG = 1;
        public static final byte MSG_CATEGORY_TAG = 2;
        public static final byte MSG_CATEGORY_AUDIO = 4;
        public static final byte MSG_WEATHER = 8;

        public LooperMessageHandler(NoteListAdapter paramNoteListAdapter, Looper paramLooper) {
            super(paramLooper);
            this.adapter = paramNoteListAdapter;
        }

        @Override
        public void handleMessage(Message paramMessage) {
            if (this.adapter != null) {
                this.adapter.handleWorkerMessage(paramMessage);
            }
        }
    }
}

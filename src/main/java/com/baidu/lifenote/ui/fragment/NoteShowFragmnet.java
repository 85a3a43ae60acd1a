/*
 * Renders one note as a card, splitting the work between a per-page worker thread and the UI
 * thread around the shared cardData. onAttach creates the UI handler and joins ResourceManager's
 * download listeners; onCreateView sizes the views, starts the worker once and sends message 1
 * with the position. updateDate and updateThumbnail fill cardData on the worker, and
 * updateThumbnail signals 4 or 5 back before updateCard shows the result. onDetach nulls both
 * handler fields before clearing their queues and sends 6, and worker code copies a handler field
 * into a local before posting, so a detach in between does not lead to a null dereference.
 */
package com.baidu.lifenote.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.SlimTemplate;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.ui.activity.ImageShowActivity;
import com.baidu.lifenote.ui.adapter.NoteEditData;
import com.baidu.lifenote.ui.helper.DownloadListener;
import com.baidu.lifenote.ui.helper.LayoutMetrics;
import com.baidu.lifenote.ui.helper.ResourceManager;
import com.baidu.lifenote.ui.helper.TagManager;
import com.baidu.lifenote.ui.helper.TemplateManager;
import com.baidu.lifenote.ui.widget.TagLinearLayout;
import com.baidu.lifenote.ui.widget.VoiceButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * One page of NoteShowActivity's pager: the card of the note at position. The note is loaded on
 * the page's own worker thread (NoteLoadHandler) and shown by NoteShowHandler.
 */
public class NoteShowFragmnet extends Fragment implements Animation.AnimationListener,
        View.OnClickListener, DownloadListener {

    NoteHelper dataSource;

    /**
     * Written by the worker and read on the UI thread; among its fields, path holds the note guid
     * and label the hash of the voice resource, both matched in OnDownloadResource.
     */
    NoteEditData cardData = new NoteEditData();

    /**
     * The application context, so ResourceManager and TagManager lookups do not hold on to the
     * activity.
     */
    Context context;

    Handler uiHandler;

    /**
     * Created once per fragment instance; a view recreated before onDetach reuses the same thread,
     * and after onDetach a new one is started.
     */
    Handler workHandler;

    HandlerThread workThread;

    /**
     * Counts OutOfMemoryError retries in updateThumbnail.
     */
    int retryCount;

    int position;

    boolean expanded;

    /**
     * True while the card shows an image of the note, false for a template or normal card.
     */
    boolean fromResource;

    VoiceButton voicePlayButton;

    TextView imageCountText;

    ImageView thumbnailView;

    View loadingView;

    private TextView createTimeText;

    private TextView contentText;

    private TagLinearLayout tagsContainer;

    /**
     * Receives the index, emotion bitmap and event text of a template note in updateCard.
     */
    private NoteTemplateViewHolder templateHolder;

    /**
     * The note's card index, a decimal string choosing the card picture of a note without images.
     */
    private String cardIndex;

    /**
     * The page keeps its source and position in fields. A page recreated by the pager has no
     * source, and NoteLoadHandler then loads nothing.
     */
    public static NoteShowFragmnet newInstance(NoteHelper source, int position) {
        NoteShowFragmnet fragment = new NoteShowFragmnet();
        fragment.dataSource = source;
        fragment.position = position;
        return fragment;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public NoteEditData getCardData() {
        return cardData;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // Created here, before onCreateView, so it already exists when the load starts there.
        uiHandler = new NoteShowHandler(this);
        // Paired with the removal in onDetach; in between, finished downloads reach
        // OnDownloadResource.
        ResourceManager.getInstance(context).addDownloadListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_note_view, container, false);
        LayoutMetrics metrics = LayoutMetrics.getInstance();

        // The card is as wide as the screen less the side inset on both sides, and its picture
        // is the square content size.
        View card = mainView.findViewById(R.id.note_view_card);
        ViewGroup.MarginLayoutParams cardParams =
                (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        cardParams.leftMargin = metrics.getSideInset();
        cardParams.rightMargin = metrics.getSideInset();
        card.setLayoutParams(cardParams);

        thumbnailView = (ImageView) mainView.findViewById(R.id.note_view_foreground_thumbnail);
        ViewGroup.LayoutParams imageParams = thumbnailView.getLayoutParams();
        imageParams.width = metrics.getContentSize().width;
        imageParams.height = metrics.getContentSize().height;
        thumbnailView.setLayoutParams(imageParams);
        // onClick opens the note's images.
        thumbnailView.setOnClickListener(this);
        // Taps count only once NoteShowHandler makes it clickable for a note image.
        thumbnailView.setClickable(false);

        imageCountText = (TextView) mainView.findViewById(R.id.note_list_card_image_count);
        imageCountText.setVisibility(View.GONE);
        voicePlayButton = (VoiceButton) mainView.findViewById(R.id.note_view_voice_play);
        voicePlayButton.setVisibility(View.GONE);
        createTimeText = (TextView) mainView.findViewById(R.id.note_view_create_time);
        contentText = (TextView) mainView.findViewById(R.id.note_view_content);
        tagsContainer = (TagLinearLayout) mainView.findViewById(R.id.note_view_tags_container);
        loadingView = mainView.findViewById(R.id.loading_layer);
        // Stays visible until onAnimationEnd hides it.
        loadingView.setVisibility(View.VISIBLE);

        templateHolder = new NoteTemplateViewHolder(this);
        templateHolder.bindViews(mainView);

        if (workHandler == null) {
            // Named after the page, for example "NoteShow3" for position 3.
            workThread = new HandlerThread("NoteShow" + position);
            workThread.start();
            workHandler = new NoteLoadHandler(this, workThread.getLooper());
        }
        // Sent on every onCreateView, so a recreated view loads its note again; arg1 carries the
        // position.
        workHandler.obtainMessage(1, position, 0).sendToTarget();
        return mainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ResourceManager.getInstance(context).removeDownloadListener(this);
        if (uiHandler != null) {
            Handler handler = uiHandler;
            // Nulled before its queue is cleared, so worker code that reads the field afterwards
            // finds null and posts nothing.
            uiHandler = null;
            handler.removeCallbacksAndMessages(null);
        }
        // Message 6 recycles the bitmaps and quits the worker thread.
        if (workHandler != null) {
            Handler handler = workHandler;
            workHandler = null;
            // Clearing first drops any pending load or delayed retry (message 2), so the cleanup
            // message 6 runs next.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Worker thread: the creation time, the text and the tag names of the note.
     */
    final void updateDate(Note note) {
        // Uses the default locale and a 24-hour clock; a new formatter is made per call because
        // SimpleDateFormat is not safe to share across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        cardData.title = format.format(new Date(note.getCreateTime()));
        cardData.description = note.getContent();
        List<Tag> tags = note.getTags();
        // A note without a tag list leaves cardData.tags unchanged.
        if (tags != null) {
            cardData.tags = new ArrayList<String>();
            for (Tag tag : tags) {
                // These names are the keys updateCard later uses to look up icons in TagManager.
                cardData.tags.add(tag.getName());
            }
        }
        // Parsed with Integer.valueOf in updateThumbnail, where a non-numeric style ends in the
        // NumberFormatException branch.
        cardIndex = note.getStyle();
    }

    final void updateTemplate(Context context, NoteEditData data, DurexTemplate template) {
        // The rate shown as text becomes the index that updateCard draws; each overload passes its
        // own number to getIconImage (3 here, 0 for love, 1 for slim).
        data.summary = String.valueOf(template.getRate());
        data.preview = TemplateManager.getIconImage(context, template.getSomeoneId(), 3);
        data.caption = template.getLocationName();
    }

    final void updateTemplate(Context context, NoteEditData data, LoveTemplate template) {
        data.summary = String.valueOf(template.getRate());
        data.preview = TemplateManager.getIconImage(context, template.getEmotionId(), 0);
        data.caption = template.getEventName();
    }

    final void updateTemplate(Context context, NoteEditData data, SlimTemplate template) {
        data.summary = String.valueOf(template.getRate());
        data.preview = TemplateManager.getIconImage(context, template.getEmotionId(), 1);
        // An empty weight leaves data.caption as it was.
        String weight = template.getWeightValue();
        // "65" becomes "65kg", the number at 24dip and the unit at 10dip.
        if (!TextUtils.isEmpty(weight)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(weight).append("kg");
            builder.setSpan(new AbsoluteSizeSpan(24, true), 0, weight.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(10, true), weight.length(), builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            data.caption = builder;
        }
    }

    /**
     * Worker thread: loads image data.count of the note into data.image. The first call (count
     * -1) starts at image 0, also builds the blurred background and posts 4; later calls post 5.
     * A note without images gets the card picture of its template, or the normal one.
     */
    final void updateThumbnail(NoteEditData data) {
        // A count of -1 marks the first load of the page.
        boolean first = data.count < 0;
        if (first) {
            data.count = 0;
        }
        ImageSize size = LayoutMetrics.getInstance().getContentSize();
        // The requested size is the content size with centre crop, so the decoded picture fills
        // the square thumbnail view.
        ImageUtil.Options options = new ImageUtil.Options();
        options.reqWidth = size.width;
        options.reqHeight = size.height;
        options.scaleType = ImageUtil.Options.ScaleType.SCALE_CENTER_CROP;
        Bitmap bitmap = null;
        try {
            // With no image list, or a count past its end, bitmap stays null and fromResource
            // keeps its previous value.
            if (data.images != null && data.count < data.images.size()) {
                String hash = ((Resource) data.images.get(data.count)).getHash();
                int type = Resource.ResourceType.IMAGE.ordinal();
                ResourceManager manager = ResourceManager.getInstance(context);
                // If the fetch fails, bitmap stays null, and on the first load the card picture
                // below is tried instead.
                if (manager.fetchResource(data.path, hash, type)) {
                    bitmap = manager.loadBitmap(data.path, hash, type, options);
                }
                fromResource = bitmap != null;
            }
            // The fallback runs only on the first load; a later image that fails to load leaves
            // data.image null.
            if (bitmap == null && first && !StringUtils.isBlank(cardIndex)) {
                String folder = "normal" + File.separator + "card";
                // For example, source "love" reads from template/love/card; any other source reads
                // from normal/card.
                if ("love".equals(data.source) || "slim".equals(data.source)
                        || "durex".equals(data.source)) {
                    folder = "template" + File.separator + data.source + File.separator + "card";
                }
                // A non-numeric cardIndex throws here, before data.image is assigned, so no
                // message is posted for this load.
                bitmap = ImageUtil.loadRandomAsset(context, folder, Integer.valueOf(cardIndex),
                        options);
            }
            // The shown image is not recycled here, since the view may still draw it.
            data.image = bitmap;
            if (first && bitmap != null) {
                // The background is the picture pixelated, darkened by about 40% and scaled to
                // cover the screen.
                data.thumbnail = ImageUtil.pixelate(bitmap, 8, 5, Bitmap.Config.ARGB_8888);
                if (data.thumbnail != null) {
                    ImageSize screen = LayoutMetrics.getInstance().getScreenSize();
                    // The transform is computed on the pixelated bitmap, whose size the darkening
                    // below does not change.
                    data.transform = centerCropMatrix(data.thumbnail, screen.width, screen.height);
                    new Canvas(data.thumbnail).drawARGB(102, 0, 0, 0);
                }
            }
            Handler handler = uiHandler;
            if (handler != null) {
                // 4 answers the first load and 5 a later image.
                handler.sendEmptyMessage(first ? 4 : 5);
            }
        } catch (OutOfMemoryError e) {
            // Nothing is shown before the first load, so its bitmaps can go.
            if (first) {
                // recycleBitmaps(false) frees the image and thumbnail but keeps the template icon;
                // the count is reset to -1 so the retry runs as a first load again.
                recycleBitmaps(false);
                data.count = -1;
            }
            // Three retries, 3 s apart, before the failure toast.
            Handler worker = workHandler;
            // Post-increment: the first three failures (count 0, 1 and 2) retry with message 2,
            // and the fourth one reports failure. A detached page has no worker and goes straight
            // to the report, which then finds no uiHandler and sends nothing.
            if (worker != null && retryCount++ < 3) {
                worker.sendMessageDelayed(worker.obtainMessage(2, data), 3000);
            } else {
                Handler handler = uiHandler;
                if (handler != null) {
                    // The message string's resource id travels as arg1 of message 7.
                    handler.obtainMessage(7, R.string.note_view_card_load_fail, 0).sendToTarget();
                }
            }
        } catch (NumberFormatException e) {
            // No message is posted after this, so the UI receives neither 4 nor 5 for the load.
            e.printStackTrace();
        }
    }

    /**
     * Scales b to cover vWidth x vHeight and centres the overflowing axis.
     */
    private Matrix centerCropMatrix(Bitmap b, int vWidth, int vHeight) {
        int w = b.getWidth();
        int h = b.getHeight();
        float scale;
        float dx = 0;
        float dy = 0;
        // Compares aspect ratios by cross-multiplying, without division. Example: an 80x60 bitmap
        // on a 720x1280 screen gives 102400 > 43200, so scale = 1280 / 60 ≈ 21.33, the scaled
        // width is about 1707, and dx shifts it left by about 493 so that the overflow is split
        // evenly.
        if (w * vHeight > vWidth * h) {
            scale = (float) vHeight / (float) h;
            dx = (vWidth - w * scale) * 0.5F;
        } else {
            scale = (float) vWidth / (float) w;
            dy = (vHeight - h * scale) * 0.5F;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5F), (int) (dy + 0.5F));
        return matrix;
    }

    /**
     * UI thread: shows the date, text, tags, template values and voice of the loaded note.
     */
    final void updateCard() {
        NoteEditData data = cardData;
        createTimeText.setText(data.title);
        // Empty content hides the text view instead of leaving a blank line.
        if (!TextUtils.isEmpty(data.description)) {
            contentText.setText(data.description);
            contentText.setVisibility(View.VISIBLE);
        } else {
            contentText.setVisibility(View.GONE);
        }

        // Keeps the note's tag order; tags without a TagManager icon are left out, duplicate names
        // collapse into one entry, and the row is hidden if no tag has an icon.
        LinkedHashMap<String, Bitmap> icons = new LinkedHashMap<String, Bitmap>();
        if (data.tags != null) {
            for (Object tag : data.tags) {
                Bitmap icon = TagManager.getInstance(context).getBitmap((String) tag);
                if (icon != null) {
                    icons.put((String) tag, icon);
                }
            }
        }
        if (!icons.isEmpty()) {
            // -2 is WRAP_CONTENT; the right margin spaces the icons apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, 0, LayoutMetrics.getInstance().getTagMargin(), 0);
            tagsContainer.setTagIcons(icons, params, false, false);
            tagsContainer.setVisibility(View.VISIBLE);
        } else {
            tagsContainer.setVisibility(View.GONE);
        }

        // summary is non-null once an updateTemplate overload has run; the heart index is the
        // default, used for love and any other source.
        if (data.summary != null) {
            int indexRes = R.drawable.index_heart;
            if ("slim".equals(data.source)) {
                indexRes = R.drawable.index_sweat;
            } else if ("durex".equals(data.source)) {
                indexRes = R.drawable.index_lip;
            }
            templateHolder.setIndex(data.summary, indexRes);
        }
        if (data.preview != null) {
            templateHolder.setEmotionBitmap(data.preview);
        }
        if (!TextUtils.isEmpty(data.caption)) {
            templateHolder.setEventText(data.caption, data.source);
        }

        // label and uri identify the voice; a uri still missing here is supplied later by
        // OnDownloadResource.
        voicePlayButton.initParams(data.label, data.uri, data.type);
    }

    /**
     * The template icon goes only with recycleAll.
     */
    final void recycleBitmaps(boolean recycleAll) {
        NoteEditData data = cardData;
        // The isRecycled checks make repeated calls harmless, and the fields are nulled so later
        // code sees no bitmap rather than a recycled one.
        if (data.image != null && !data.image.isRecycled()) {
            data.image.recycle();
        }
        data.image = null;
        if (data.thumbnail != null && !data.thumbnail.isRecycled()) {
            data.thumbnail.recycle();
        }
        data.thumbnail = null;
        // The OutOfMemoryError path in updateThumbnail passes false, which keeps the icon that
        // updateCard shows.
        if (recycleAll) {
            if (data.preview != null && !data.preview.isRecycled()) {
                data.preview.recycle();
            }
            data.preview = null;
        }
    }

    /**
     * Opens the note's images full size.
     */
    @Override
    public void onClick(View v) {
        // Only the thumbnail has this listener; the note guid is passed as "note_guid".
        Intent intent = new Intent(getActivity(), ImageShowActivity.class);
        intent.putExtra("note_guid", cardData.path);
        startActivity(intent);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The null check covers an animation that ends before onCreateView has bound the view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The note's voice could not be played before its download ended.
     */
    @Override
    public void OnDownloadResource(String guid, String hash, int type) {
        // Downloads of any note arrive here, so only an audio resource whose guid is this note's
        // path and whose hash is its label is taken.
        if (Resource.ResourceType.AUDIO.ordinal() == type && guid.equals(cardData.path)
                && hash.equals(cardData.label) && voicePlayButton != null) {
            // Stored in cardData as well, so a later updateCard passes the downloaded Uri to
            // initParams.
            cardData.uri = ResourceManager.getInstance(context).getResourceUri(guid, hash, type);
            voicePlayButton.setAudioUri(cardData.uri);
        }
    }

    @Override
    public void OnDownloadError(String guid, String hash, int type) {
    }
}

/*
 * Builds a card that shows a date as short month and day, an emoji image, an event value or label,
 * and a five-star rating with a title picked by the provider's class. initView inflates the
 * layout, adds the rating bar, and tags the date, emoji and event views with CardTag values; the
 * setters fill these views afterwards. Clicks report the tapped view's tag to the CardCallback
 * with code 0, and rating changes made by the user report code 2 with the rating rounded up.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.scene.DurexController;
import com.baidu.lifenote.template.scene.SlimTemplate;
import com.baidu.lifenote.template.scene.TemplateProvider;
import com.baidu.lifenote.ui.widget.DIYRatingBar;
import com.baidu.lifenote.ui.widget.RatingChangeListener;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ProfileCard extends TemplateCard implements View.OnClickListener, RatingChangeListener {
    public static final String TAG = ProfileCard.class.getSimpleName();

    private ImageView emojiView;
    private View dateView;
    private TextView eventView;
    private TextView monthView;
    private TextView dayView;
    private DIYRatingBar ratingBar;
    private TextView titleView;

    /**
     * Set in initView before titleFor and ratingDrawable run, both of which read it.
     */
    private Resources resources;

    public ProfileCard(Context context, TemplateProvider provider) {
        super(context, provider);
    }

    @Override
    public void initView(TemplateProvider provider) {
        cardView = LayoutInflater.from(context).inflate(R.layout.card_profile, null);
        resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        cardView.setTag(R.id.tag_view_flag, 0);
        cardView.setTag(R.id.tag_profile_card, true);
        titleView = (TextView) cardView.findViewById(R.id.index_title);
        titleView.setText(titleFor(provider));
        LinearLayout ratingWrapper = (LinearLayout) cardView.findViewById(R.id.index_wrapper);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingBar = new DIYRatingBar(context);
        ratingBar.setNumStars(5);
        // Left padding of 5dp converted to pixels with the display density.
        ratingBar.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics), 0, 0, 0);
        // A provider without a template yields a null drawable here.
        ratingBar.setProgressDrawable(ratingDrawable(provider));
        ratingBar.setOnRatingChangeListener(this);
        ratingWrapper.addView(ratingBar, params);

        dateView = cardView.findViewById(R.id.card_profile_date);
        monthView = (TextView) cardView.findViewById(R.id.card_profile_month);
        dayView = (TextView) cardView.findViewById(R.id.card_profile_day);
        emojiView = (ImageView) cardView.findViewById(R.id.card_profile_emoji);
        eventView = (TextView) cardView.findViewById(R.id.card_profile_event);
        // For providers other than SlimTemplate, the event view gets a fixed 70dp width and a
        // label background; a slim card keeps the layout's own width.
        if (!(provider instanceof SlimTemplate)) {
            LinearLayout.LayoutParams lpEvent = (LinearLayout.LayoutParams) eventView.getLayoutParams();
            lpEvent.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
            eventView.setLayoutParams(lpEvent);
            eventView.setBackgroundResource(R.drawable.cell_label_bg);
        }

        dateView.setTag(CardTag.DATE);
        emojiView.setTag(CardTag.EMOTION);
        eventView.setTag(CardTag.EVENT);
        // The rating bar gets a tag but no click listener; its changes come through
        // onRatingChanged.
        ratingBar.setTag(CardTag.INDEX);
        dateView.setOnClickListener(this);
        emojiView.setOnClickListener(this);
        eventView.setOnClickListener(this);
    }

    private String titleFor(TemplateProvider provider) {
        String title;

        // DurexController is checked before SlimTemplate. Anything else gets the love index
        // title.
        if (provider instanceof DurexController) {
            title = resources.getString(R.string.durex_index);
        } else if (provider instanceof SlimTemplate) {
            title = resources.getString(R.string.slim_index);
        } else {
            title = resources.getString(R.string.love_index);
        }
        return title;
    }

    private Drawable ratingDrawable(TemplateProvider provider) {
        Drawable progressDrawable = null;
        Template tp = provider.getTemplate();
        if (tp != null) {
            String type = tp.getType();
            // Resource name is "rating_" plus the template type, e.g. type "love" gives
            // "rating_love". A drawable must exist for each type used.
            String drawableName = "rating_" + type;
            // The returned id is passed to getDrawable unchecked, so the named drawable must
            // exist.
            int drawableID = AppInfoUtil.getDrawableResId(context, drawableName);
            progressDrawable = resources.getDrawable(drawableID);
        }
        return progressDrawable;
    }

    public void setRating(float value) {
        ratingBar.setRating(value);
    }

    public void setDate(long ms) {
        // Month names come from the default-locale short months indexed by Calendar.MONTH, which
        // starts at 0; the day is not padded. Example: a time on 5 March gives months[2] and "5".
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(ms);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();
        monthView.setText(months[cal.get(Calendar.MONTH)]);
        dayView.setText(cal.get(Calendar.DAY_OF_MONTH)+"");
    }

    public void setEmoji(Bitmap bmp) {
        // A null bitmap keeps whatever image was shown before.
        if (bmp != null) {
            emojiView.setImageBitmap(bmp);
        }
    }

    public void setEvent(String value) {
        // Null or empty values leave the old text. The value is drawn at 24dp and the appended
        // "kg" at 10dp; for "62.5" the spans cover characters 0 to 4 and 4 to 6.
        if (!TextUtils.isEmpty(value)) {
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder()
                    .append(value)
                    .append("kg");
            spanBuilder.setSpan(new AbsoluteSizeSpan(24, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new AbsoluteSizeSpan(10, true), value.length(), spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            eventView.setText(spanBuilder);
        }
    }

    public void setEventLabel(String value) {
        // Sets plain text without the unit; null or empty values are ignored.
        if (!TextUtils.isEmpty(value)) {
            eventView.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        // The click reports code 0 with the view's tag, one of the CardTag values set in initView.
        CardCallback callback = this.callback;
        if (callback != null) {
            callback.onCardResult(this, 0, v.getTag());
        }
    }

    @Override
    public void onRatingChanged(DIYRatingBar ratingBar, float rating, boolean fromUser) {
        CardCallback callback = this.callback;
        // Only user changes are reported, so setRating does not echo back. The rating is rounded
        // up, e.g. 3.5 reports 4 with code 2.
        if (callback != null && fromUser) {
            callback.onCardResult(this, 2, (int) Math.ceil(rating));
        }
    }

    /**
     * tags of the clickable views on the card
     */
    public enum CardTag {
        DATE,
        EMOTION,
        EVENT,
        INDEX,
        TAG,
        NOTE_TYPE
    }
}

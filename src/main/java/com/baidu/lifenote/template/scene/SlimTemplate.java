/*
 * Controls editing of a weight-loss note. onCreate binds the draft's SlimTemplate model, records
 * its starting weight and opens the profile card. Card taps (onCardResult) and panel selections
 * (onResult) then write into that model and mirror the values on the card. createPanelSource,
 * newCard and newPanel build the emotion, action and weight variants and hand every other type to
 * the base controller. The model, card, starting weight and action flag are shared state, so
 * onCreate must run before any other method here.
 */
package com.baidu.lifenote.template.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.template.items.TemplateCache;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.DatePanel;
import com.baidu.lifenote.template.ui.EmotiomPanel;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ProfileCard;
import com.baidu.lifenote.template.ui.ProjectPanel;
import com.baidu.lifenote.template.ui.TemplateCard;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.template.ui.WeightPanel;
import com.baidu.lifenote.ui.helper.TemplateManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 减肥模版Controller
 */
public class SlimTemplate extends TemplateController {
    /**
     * Set only in onCreate; stays null until then, so methods that read it must not run earlier.
     */
    com.baidu.lifenote.template.SlimTemplate template;
    /**
     * Built lazily by newCard(PROFILE) and then reused; onResult updates it only once it exists.
     */
    ProfileCard card;

    /**
     * Weight string captured in onCreate; getChangeSummary compares it by equals with the current
     * weight to set the weight flag.
     */
    private String initialWeight;
    /**
     * Set true after the first non-empty action name is appended and never reset here; reported as
     * 1 or 0 in the change summary.
     */
    private boolean hasAction;
    /**
     * 构造方法
     *
     * @param context
     */
    public SlimTemplate(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Template current = draft.getTemplate();
        // Any other template type is rejected here, because every handler below casts to and calls
        // the SlimTemplate model.
        if (current == null || !(current instanceof com.baidu.lifenote.template.SlimTemplate)) {
            throw new IllegalArgumentException("SlimTemplate:onCreate() :template can't be null!");
        }

        template = (com.baidu.lifenote.template.SlimTemplate) (current);
        // Captured before any edit so that later changes can be detected against it.
        initialWeight = template.getWeightValue();

        /** 显示card */
        openCard(CardType.PROFILE);
    }

    @Override
    public Template getTemplate() {
        return template;
    }

    @Override
    public String getTitle() {

        return context.getResources().getString(R.string.slim_templet_tile);
    }

    @Override
    public List getToolbarItems() {
        // Toolbar items are built only while the list is empty: base items first, then this sports
        // button. Later calls return the same list.
        if (toolbarItems.size() == 0) {
            super.getToolbarItems();

            ToolBarItem item = new ToolBarItem();
            // The item's value carries the SLIM_ACTION panel type and its code carries the
            // drawable resource for its icon.
            item.setValue(PanelType.SLIM_ACTION);
            item.setCode(R.drawable.sports);
            addToolbarItem(item);
        }

        return toolbarItems;
    }

    @Override
    protected ItemSource createPanelSource(PanelType type) {
        ItemSource source = null;
        switch (type) {
            case EMOTION:
                // The cached source's selection flags are recomputed on every call. Only items
                // whose name equals the model's emotion name end up selected, and a null emotion
                // name clears them all.
                source = TemplateCache.getInstance(context).getDataSource("slim_emotion");
                String emotionName = template.getEmotionName();

                if (source != null) {
                    int count = source.getCount();
                    for (int i = 0; i < count; i++) {
                        Object o = source.getItem(i);
                        if (o != null && o instanceof SelectableDataItem) {
                            SelectableDataItem item = (SelectableDataItem) o;
                            if (emotionName != null && emotionName.equals(item.getName())) {
                                item.setSelected(true);
                            } else {
                                item.setSelected(false);
                            }
                        }
                    }
                }
                break;
            case SLIM_ACTION:
                source = TemplateCache.getInstance(context).getDataSource("slim_action");
                break;
            // No source is built for the weight panel, which reads its value from the model
            // instead, so null is returned.
            case SLIM_WEIGHT:
                //Do Nothing
                break;
            default:
                source = super.createPanelSource(type);
                break;
        }
        return source;
    }

    @Override
    protected TemplateCard newCard(CardType type) {
        TemplateCard cardView = null;
        switch (type) {
            case PROFILE:
                // Date, emoji, weight text and rating are copied from the draft and model only
                // when the card is first built. After that, onResult and the rating path keep them
                // current.
                if (card == null) {
                    card = new ProfileCard(context, this);

                    Bitmap bitmap = TemplateManager.getIconImage(getContext(), template.getEmotionId(), 1);
                    card.setDate(draft.getTimestamp());
                    card.setEmoji(bitmap);
                    card.setEvent(template.getWeightValue());
                    // The integer rate is cast to float for the rating widget.
                    card.setRating((float)template.getRate());
                }

                cardView = card;
                break;
            // Action picks go into the note text rather than a card, so null is returned.
            case SLIM_ACTION:
                //Do Nothing
                break;
            default:
                cardView = super.newCard(type);
                break;
        }
        return cardView;
    }

    @Override
    protected Panel newPanel(PanelType type) {
        Panel panel = null;
        switch (type) {
            case EMOTION: {
                EmotiomPanel emotionPanel = new EmotiomPanel();
                // A grid of 4 columns by 4 rows, which gives 16 cells.
                emotionPanel.setColumns(4);
                emotionPanel.setRows(4);
                emotionPanel.setBackVisible(true);
                emotionPanel.setTitle(context.getResources().getString(R.string.toolbar_choose_emotion));
                panel = emotionPanel;
                break;
            }
            case SLIM_ACTION: {
                ProjectPanel projectPanel = new ProjectPanel();
                projectPanel.setColumns(4);
                // A grid of 4 columns by 5 rows, which gives 20 cells, filled from the SLIM_ACTION
                // source obtained through getPanelSource.
                projectPanel.setRows(5);
                projectPanel.setData(getPanelSource(PanelType.SLIM_ACTION));
                panel = projectPanel;
                break;
            }
            case SLIM_WEIGHT: {
                WeightPanel weightPanel = new WeightPanel();
                // Assigned before the try block so the panel is still returned if parsing fails. A
                // weight such as "abc" leaves the panel without a preset weight.
                panel = weightPanel;
                try {
                    weightPanel.setTitle(context.getResources().getString(R.string.toolbar_choose_weight));
                    // The weight is stored as text; "62.5" parses to 62.5f.
                    weightPanel.setWeight(Float.valueOf(template.getWeightValue()).floatValue());
                } catch (NumberFormatException e) {
                    //Do Nothing
                }
                break;
            }
            default:
                panel = super.newPanel(type);
                break;
        }
        return panel;
    }

    @Override
    public void onCardResult(TemplateCard templateCard, int what, Object obj) {
        // Code 0 is a tap on a card part identified by a CardTag; code 2 carries a new rating as
        // an Integer. Any other code goes to the base. A code 0 whose object is not a CardTag is
        // ignored.
        if (what == 0) {
            if (obj instanceof ProfileCard.CardTag) {
                switch ((ProfileCard.CardTag) obj) {
                    case DATE:
                        // The date panel is opened first and then preset to the draft's current
                        // timestamp.
                        Panel panel = switchPanel(PanelType.DATE);
                        if (panel != null && panel instanceof DatePanel) {
                            ((DatePanel) panel).setDate(draft.getTimestamp());
                        }

                        break;
                    case EMOTION:
                        switchPanel(PanelType.EMOTION);
                        break;
                    case EVENT:
                        // The EVENT part of the card shows the weight, so it opens the weight
                        // panel.
                        switchPanel(PanelType.SLIM_WEIGHT);
                        break;
                    default:
                        super.onCardResult(templateCard, what, obj);
                        break;
                }
            }

        } else if (2 == what) {
            if (obj != null && obj instanceof Integer) {
                int rate = ((Integer) obj).intValue();
                // Only the model is updated here; the card's rating is not touched.
                template.setRate(rate);
            }
        } else {
            super.onCardResult(templateCard, what, obj);
        }
    }

    @Override
    public void onResult(Panel panel, int what, Object obj) {
        // Each handled panel reports a selection with code 0. The value goes into the model or
        // draft and is mirrored on the card if the card exists.
        switch (panel.getType()) {
            case EMOTION:
                if (what == 0) {
                    if (obj != null && obj instanceof DataItem) {
                        DataItem item = (DataItem)obj;
                        template.setEmotion(item.getIdentifier(), item.getName());
                        if (card != null) {
                            // The image comes from the item's icon via getTemplateImage, whereas
                            // newCard loads it from the emotion id via getIconImage.
                            Bitmap bitmap = TemplateManager.getTemplateImage(getContext(), item.getIcon());
                            card.setEmoji(bitmap);
                        }
                    }
                }
                break;
            case SLIM_ACTION:
                if (what == 0) {
                    if (obj != null && obj instanceof DataItem) {
                        DataItem item = (DataItem)obj;
                        String text = item.getName();

                        if (!TextUtils.isEmpty(text)) {
                            // Each pick appends a new line starting with a bullet, so choosing the
                            // same action twice adds it twice.
                            updateText("\r\n● " + text);
                            hasAction = true;
                        }
                    }
                }
                break;
            case SLIM_WEIGHT: {
                if (what == 0) {
                    if (obj != null && obj instanceof Float) {
                        // The float is turned back into text, so 70f becomes "70.0".
                        String weight = String.valueOf(((Float)obj).floatValue());
                        template.setWeight(weight);
                        if (card != null) {
                            card.setEvent(weight);
                        }
                    }
                }
                break;
            }
            case DATE:
                if (what == 0) {
                    if (obj != null && obj instanceof Long) {
                        long date = (Long) obj;
                        // The draft, the card and the displayed time are all updated with the same
                        // timestamp.
                        draft.setTimestamp(date);

                        if (card != null) {
                            card.setDate(date);
                        }

                        updateTime(date);
                    }
                }
                break;
            default:
                super.onResult(panel, what, obj);
                break;

        }

    }

    @Override
    public int getState() {
        // Returns a drawable resource id, the slim background, as the state value.
        return R.drawable.template_slim_bg;
    }

    @Override
    public JSONObject getChangeSummary() {
        boolean isWeightChanged = false;
        // A plain string comparison, so any change in the text, including formatting, counts as a
        // change.
        if (!initialWeight.equals(template.getWeightValue())) {
            isWeightChanged = true;
        }

        // The base summary is extended with the rate, the emotion id, and 0/1 flags for weight
        // change and added actions.
        JSONObject json = super.getChangeSummary();
        try {
            json.put("index", template.getRate());
            json.put("emotion", template.getEmotionId());
            json.put("weight", isWeightChanged ? 1 : 0);
            json.put("action", hasAction ? 1 : 0);
        } catch (JSONException e) {
            // JSONException is checked; sneakyThrow rethrows it unchanged, and the throw keyword
            // only satisfies the compiler's flow analysis.
            throw SlimTemplate.<RuntimeException>sneakyThrow(e);
        }
        return json;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the
        // original checked exception propagates as is.
        throw (T) thrown;
    }
}

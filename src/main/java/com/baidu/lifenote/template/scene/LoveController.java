/*
 * Drives the editing screen for a LoveTemplate draft, with a profile card and two choice panels
 * for emotion and event. Picks from the panels and taps on the card come back through onResult and
 * onCardResult, which write the choice into the template and mirror it on the card.
 * createPanelSource marks the current choice in cached lists by name, and getChangeSummary reports
 * rating, emotion id and event id. onCreate must run first because it sets the template field the
 * other methods read.
 */
package com.baidu.lifenote.template.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.template.items.TemplateCache;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.DatePanel;
import com.baidu.lifenote.template.ui.EmotiomPanel;
import com.baidu.lifenote.template.ui.EventPanel;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ProfileCard;
import com.baidu.lifenote.template.ui.TemplateCard;
import com.baidu.lifenote.ui.helper.TemplateManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoveController extends TemplateController {
    /**
     * Set in onCreate from the draft; null before that.
     */
    LoveTemplate template;
    /**
     * Built lazily by newCard; onCreate does not store openCard's return, so this field is the
     * only reference kept here.
     */
    ProfileCard profileCard;

    public LoveController(Context context) {
        super(context);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Template template = this.draft.getTemplate();
        // Rejects null and any template that is not a LoveTemplate before the cast below.
        if (template == null || !(template instanceof LoveTemplate)) {
            throw new IllegalArgumentException("LoveController:onCreate() :template can\'t be null!");
        }
        this.template = ((LoveTemplate) template);
        this.openCard(CardType.PROFILE);
    }

    @Override
    public Template getTemplate() {
        return this.template;
    }

    @Override
    public String getTitle() {
        return this.context.getResources().getString(R.string.love_templet_tile);
    }

    @Override
    public List getToolbarItems() {
        // Adds no extra items: the base list is built once, while empty, and then reused.
        if (this.toolbarItems.size() == 0) {
            super.getToolbarItems();
        }

        return this.toolbarItems;
    }

    @Override
    protected ItemSource createPanelSource(PanelType type) {
        ItemSource source = null;
        // Both cases flag the entry whose name matches the template's current emotion or event and
        // clear every other selectable entry; a null name clears all, a missing list gives null,
        // and other types go to the base class.
        String selectedCode;
        switch (type) {
            case EMOTION:
                source = TemplateCache.getInstance(this.context).getDataSource("love_emotion");
                selectedCode = this.template.getEmotionName();
                if (source != null) {
                    int item = source.getCount();

                    for (int event = 0; event < item; ++event) {
                        Object object = source.getItem(event);
                        if (object != null && object instanceof SelectableDataItem) {
                            SelectableDataItem sobject = (SelectableDataItem) object;
                            // Matching is by name: the entry equal to getEmotionName() is
                            // selected, and the others are reset so earlier marks do not linger.
                            if (selectedCode != null && selectedCode.equals(sobject.getName())) {
                                sobject.setSelected(true);
                            } else {
                                sobject.setSelected(false);
                            }
                        }
                    }
                }
                break;
            case LOVE_EVENT:
                source = TemplateCache.getInstance(this.context).getDataSource("love_event");
                selectedCode = this.template.getEventName();
                if (source != null) {
                    int item = source.getCount();
                    for (int event = 0; event < item; ++event) {
                        Object object = source.getItem(event);
                        if (object != null && object instanceof SelectableDataItem) {
                            SelectableDataItem sobject = (SelectableDataItem) object;
                            if (selectedCode != null && selectedCode.equals(sobject.getName())) {
                                sobject.setSelected(true);
                            } else {
                                sobject.setSelected(false);
                            }
                        }
                    }
                }
                break;
            default:
                source = super.createPanelSource(type);
        }

        return source;
    }

    @Override
    protected TemplateCard newCard(CardType type) {
        // PROFILE is built once, seeded with the emotion icon, event name, rating and draft
        // timestamp, and the same card is returned on later calls.
        switch (type) {
            case PROFILE:
                if (this.profileCard == null) {
                    this.profileCard = new ProfileCard(this.context, this);
                    // The icon lookup uses the emotion id with 0 as the third argument, where the
                    // Durex controller passes 3 for its someone icon.
                    Bitmap icon = TemplateManager.getIconImage(this.getContext(), this.template.getEmotionId(), 0);
                    this.profileCard.setDate(this.draft.getTimestamp());
                    this.profileCard.setEmoji(icon);
                    this.profileCard.setEventLabel(this.template.getEventName());
                    this.profileCard.setRating((float) this.template.getRate());
                }

                return this.profileCard;
            default:
                return super.newCard(type);
        }

    }

    @Override
    protected Panel newPanel(PanelType type) {
        Object result = null;
        // Emotion uses a 4 by 4 grid and event a 4 by 5 grid, both with a title and a back
        // control; neither gets its data here.
        switch (type) {
            case EMOTION:
                EmotiomPanel emotiomPanel = new EmotiomPanel();
                ((EmotiomPanel) emotiomPanel).setRows(4);
                ((EmotiomPanel) emotiomPanel).setColumns(4);
                ((EmotiomPanel) emotiomPanel).setBackVisible(true);
                ((EmotiomPanel) emotiomPanel).setTitle(this.context.getResources().getString(R.string.toolbar_choose_emotion));
                result = emotiomPanel;
                break;
            case LOVE_EVENT:
                EventPanel eventPanel = new EventPanel();
                ((EventPanel) eventPanel).setRows(4);
                ((EventPanel) eventPanel).setColumns(5);
                ((EventPanel) eventPanel).setBackVisible(true);
                ((EventPanel) eventPanel).setTitle(this.context.getResources().getString(R.string.toolbar_choose_event));
                result = eventPanel;
                break;
            default:
                result = super.newPanel(type);
        }

        return (Panel) result;
    }

    @Override
    public void onCardResult(TemplateCard card, int code, Object value) {
        // Code 0 maps the tapped card field to a panel, with EMOTION opening the emotion panel and
        // EVENT the event panel; code 2 sets the rating from an Integer. Non-CardTag values under
        // code 0 are ignored, and other codes go to the base class.
        Panel panel;
        if (code == 0) {
            if (value instanceof ProfileCard.CardTag) {
                switch ((ProfileCard.CardTag) value) {
                    case DATE:
                        // Seeded with the draft timestamp so the picker opens on the stored date.
                        panel = this.switchPanel(PanelType.DATE);
                        if (panel != null && panel instanceof DatePanel) {
                            ((DatePanel) panel).setDate(this.draft.getTimestamp());
                        }
                        break;
                    case EVENT:
                        this.switchPanel(PanelType.LOVE_EVENT);
                        break;
                    case EMOTION:
                        this.switchPanel(PanelType.EMOTION);
                        break;
                    default:
                        super.onCardResult(card, code, value);
                }
            }
        } else if (2 == code) {
            if (value != null && value instanceof Integer) {
                Integer index = (Integer) value;
                this.template.setRate(index.intValue());
            }
        } else {
            super.onCardResult(card, code, value);
        }
    }

    @Override
    public void onResult(Panel panel, int code, Object value) {
        // Every handled branch needs code 0 and a value of the expected type; anything else is
        // ignored, and unlisted panel types go to the base class.
        switch (panel.getType()) {
            case EMOTION:
                if (code == 0 && value != null && value instanceof DataItem) {
                    DataItem icon = (DataItem) value;
                    // The identifier and name are saved; the card's emoji is reloaded from the
                    // picked item's icon rather than from the emotion id.
                    this.template.setEmotion(icon.getIdentifier(), icon.getName());
                    if (this.profileCard != null) {
                        Bitmap icon1 = TemplateManager.getTemplateImage(this.getContext(), icon.getIcon());
                        this.profileCard.setEmoji(icon1);
                    }
                }
                break;
            case LOVE_EVENT:
                if (code == 0 && value != null && value instanceof DataItem) {
                    DataItem icon = (DataItem) value;
                    // The card label shows the event name just stored.
                    this.template.setEvent(icon.getIdentifier(), icon.getName());
                    if (this.profileCard != null) {
                        this.profileCard.setEventLabel(icon.getName());
                    }
                }
                break;
            case DATE:
                if (code == 0 && value != null && value instanceof Long) {
                    Long spanel = (Long) value;
                    // The draft, the card and updateTime all receive the same timestamp.
                    this.draft.setTimestamp(spanel.longValue());
                    if (this.profileCard != null) {
                        this.profileCard.setDate(spanel.longValue());
                    }

                    this.updateTime(spanel);
                }
                break;
            default:
                super.onResult(panel, code, value);
        }

    }

    @Override
    public int getState() {
        // Background drawable for the love template.
        return R.drawable.template_love_bg;
    }

    @Override
    public JSONObject getChangeSummary() {
        JSONObject summary = null;
        // Extends the base summary with the rating and the chosen emotion and event ids.
        summary = super.getChangeSummary();
        try {
            summary.put("index", this.template.getRate());
            summary.put("emotion", this.template.getEmotionId());
            summary.put("event", this.template.getEventId());
        } catch (JSONException e) {
            // JSONException is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return summary;
    }
}

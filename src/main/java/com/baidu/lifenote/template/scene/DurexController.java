/*
 * Drives the editing screen for a DurexTemplate draft: it builds the profile card, the toolbar and
 * three choice panels (location, someone, body position), and writes each choice back into the
 * template. Panel and card events arrive through onResult and onCardResult, which update both the
 * template and the profile card so the card mirrors the data. createPanelSource marks the current
 * choice in cached item lists by name, and getChangeSummary reports the final state as JSON.
 * onCreate must run before the other methods, since they read the template field it sets.
 */
package com.baidu.lifenote.template.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.template.items.TemplateCache;
import com.baidu.lifenote.template.ui.ActionPanel;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.DatePanel;
import com.baidu.lifenote.template.ui.EmotiomPanel;
import com.baidu.lifenote.template.ui.EventPanel;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ProfileCard;
import com.baidu.lifenote.template.ui.TemplateCard;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.ui.helper.TemplateManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DurexController extends TemplateController {
    /**
     * Typed view of the draft's template, set in onCreate; null until then.
     */
    DurexTemplate template;
    /**
     * Single profile card, built lazily in newCard and reused afterwards.
     */
    ProfileCard profileCard;

    public DurexController(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Template template = this.draft.getTemplate();
        // The instanceof test also covers null; any other template type is rejected here, so later
        // casts and calls never see the wrong type.
        if (template == null || !(template instanceof DurexTemplate)) {
            throw new IllegalArgumentException("DurexController:onCreate() :template can\'t be null!");
        }
        this.template = ((DurexTemplate) template);
        // newCard also assigns profileCard when it builds the card; storing the returned card here
        // keeps the field set either way.
        this.profileCard = ((ProfileCard) this.openCard(CardType.PROFILE));
    }

    @Override
    public Template getTemplate() {
        return this.template;
    }

    @Override
    public String getTitle() {
        return this.context.getResources().getString(R.string.durex_templet_tile);
    }

    @Override
    public List getToolbarItems() {
        // Items are built only while the list is empty, so repeated calls return the same list
        // without appending the body-position item again.
        if (this.toolbarItems.size() == 0) {
            // Called first so that whatever base items it adds come before the body-position item.
            super.getToolbarItems();
            ToolBarItem item = new ToolBarItem();
            item.setValue(PanelType.DUREX_ACTION);
            item.setCode(R.drawable.positions_normal);
            this.addToolbarItem(item);
            String positionName = "";
            // Guards a draft whose template is missing or of another type, leaving the name empty.
            if (this.draft != null && this.draft.getTemplate() instanceof DurexTemplate) {
                positionName = ((DurexTemplate) this.draft.getTemplate()).getBodyPositionName(0);
            }
            // 1.根据已选体位设置默认状态
            if (positionName != null && positionName.trim().length() != 0) {
                // Reached only for a non-null name with visible characters; a name of only spaces
                // trims to length 0 and takes the else branch instead.
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
            // 2.加载选中状态图标bitmap并染色
            Bitmap icon = TemplateManager.getIconImage(this.getContext(), this.template.getBodyPositionId(0), 2);
            // The selected icon is set only when both the lookup and the tint succeed; otherwise
            // the item keeps its default drawable.
            if (icon != null) {
                // -1 is the ARGB int 0xFFFFFFFF, so the icon is tinted opaque white.
                Bitmap whiteIcon = ImageUtil.tintBitmap(icon, -1);
                if (whiteIcon != null) {
                    item.setSelectedIcon(whiteIcon);
                }
            }
        }

        return this.toolbarItems;
    }

    @Override
    protected ItemSource createPanelSource(PanelType type) {
        // Each Durex case fetches a shared list from TemplateCache and flags the entry whose name
        // equals the template's current choice; every other selectable entry is cleared, so marks
        // from an earlier call do not survive. Other types fall back to the base class.
        ItemSource source = null;
        String selectedName;
        switch (type) {
            case DUREX_LOCATION:
                source = TemplateCache.getInstance(this.context).getDataSource("durex_location");
                selectedName = this.template.getLocationName();
                // A missing list is returned as null; a null selected name leaves every entry
                // unselected.
                if (source != null) {
                    int item = source.getCount();
                    for (int event = 0; event < item; ++event) {
                        Object object = source.getItem(event);
                        // Entries that are not SelectableDataItem are left untouched. Matching is
                        // by name, not identifier: when the location name equals an entry's name,
                        // that entry is selected and the rest are cleared.
                        if (object != null && object instanceof SelectableDataItem) {
                            SelectableDataItem sobject = (SelectableDataItem) object;
                            if (selectedName != null && selectedName.equals(sobject.getName())) {
                                sobject.setSelected(true);
                            } else {
                                sobject.setSelected(false);
                            }
                        }
                    }
                }
                break;
            case DUREX_SOMEONE:
                source = TemplateCache.getInstance(this.context).getDataSource("durex_someone");
                selectedName = this.template.getSomeoneName();
                if (source != null) {
                    int item = source.getCount();
                    for (int event = 0; event < item; ++event) {
                        Object object = source.getItem(event);
                        if (object != null && object instanceof SelectableDataItem) {
                            SelectableDataItem sobject = (SelectableDataItem) object;
                            if (selectedName != null && selectedName.equals(sobject.getName())) {
                                sobject.setSelected(true);
                            } else {
                                sobject.setSelected(false);
                            }
                        }
                    }
                }
                break;
            case DUREX_ACTION:
                source = TemplateCache.getInstance(this.context).getDataSource("durex_action");
                // Only the first body-position slot is considered.
                selectedName = this.template.getBodyPositionName(0);
                if (source != null) {
                    int item = source.getCount();
                    for (int event = 0; event < item; ++event) {
                        Object object = source.getItem(event);
                        if (object != null && object instanceof SelectableDataItem) {
                            SelectableDataItem sobject = (SelectableDataItem) object;
                            if (selectedName != null && selectedName.equals(sobject.getName())) {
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
        // PROFILE is built once from the template's current someone, location and rating plus the
        // draft timestamp; DUREX_ACTION yields no card.
        Object card = null;
        switch (type) {
            case PROFILE:
                if (this.profileCard == null) {
                    this.profileCard = new ProfileCard(this.context, this);
                    Bitmap action = TemplateManager.getIconImage(this.getContext(), this.template.getSomeoneId(), 3);
                    this.profileCard.setDate(this.draft.getTimestamp());
                    this.profileCard.setEmoji(action);
                    this.profileCard.setEventLabel(this.template.getLocationName());
                    // The integer rate is widened to float for setRating.
                    this.profileCard.setRating((float) this.template.getRate());
                }

                card = this.profileCard;
                break;
            // Leaves card null, so the caller receives null for this type.
            case DUREX_ACTION:
                break;
            default:
                card = super.newCard(type);
        }

        return (TemplateCard) card;
    }

    @Override
    protected Panel newPanel(PanelType type) {
        Object pannel = null;
        Object source = null;
        // Location uses a 4-row by 5-column grid and someone a 4 by 4 grid, both with a title and
        // a back control. The action panel has neither and, unlike the others, receives its item
        // source here.
        switch (type) {
            case DUREX_LOCATION:
                EventPanel eventPanel = new EventPanel();
                ((EventPanel) eventPanel).setRows(4);
                ((EventPanel) eventPanel).setColumns(5);
                ((EventPanel) eventPanel).setTitle(this.context.getResources().getString(R.string.toolbar_choose_location));
                ((EventPanel) eventPanel).setBackVisible(true);
                pannel = eventPanel;
                break;
            case DUREX_SOMEONE:
                EmotiomPanel emotiomPanel = new EmotiomPanel();
                ((EmotiomPanel) emotiomPanel).setRows(4);
                ((EmotiomPanel) emotiomPanel).setColumns(4);
                ((EmotiomPanel) emotiomPanel).setTitle(this.context.getResources().getString(R.string.toolbar_choose_someone));
                ((EmotiomPanel) emotiomPanel).setBackVisible(true);
                pannel = emotiomPanel;
                break;
            case DUREX_ACTION:
                ActionPanel actionPanel = new ActionPanel();
                ((ActionPanel) actionPanel).setRows(4);
                ((ActionPanel) actionPanel).setColumns(4);
                ((ActionPanel) actionPanel).setTitle((String) null);
                ((ActionPanel) actionPanel).setBackVisible(false);
                // The panel is handed its item source at creation, so it does not need to load one
                // later.
                source = this.getPanelSource(type);
                ((ActionPanel) actionPanel).setData((ItemSource) source);
                pannel = actionPanel;
                break;
            default:
                pannel = super.newPanel(type);
        }

        return (Panel) pannel;
    }

    @Override
    public void onCardResult(TemplateCard card, int code, Object value) {
        // Code 0 carries which profile-card field was tapped and opens the matching panel; code 2
        // carries a new rating as an Integer. A code 0 value that is not a CardTag is ignored, and
        // any other code goes to the base class.
        Panel panel;
        if (code == 0) {
            if (value instanceof ProfileCard.CardTag) {
                switch ((ProfileCard.CardTag) value) {
                    case DATE:
                        // The date panel is seeded with the draft's timestamp so it opens on the
                        // stored date.
                        panel = this.switchPanel(PanelType.DATE);
                        if (panel != null && panel instanceof DatePanel) {
                            ((DatePanel) panel).setDate(this.draft.getTimestamp());
                        }
                        break;
                    case EVENT:
                        this.switchPanel(PanelType.DUREX_LOCATION);
                        break;
                    case EMOTION:
                        this.switchPanel(PanelType.DUREX_SOMEONE);
                        break;
                    default:
                        super.onCardResult(card, code, value);
                }
            }
        } else if (2 == code) {
            // A non-Integer value leaves the rate unchanged.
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
        // Each branch acts only on code 0 with a value of the expected type, except the
        // body-position branch, which also handles code 2; other panel types go to the base class.
        switch (panel.getType()) {
            case DUREX_LOCATION:
                if (code == 0 && value != null && value instanceof DataItem) {
                    DataItem icon = (DataItem) value;
                    // Both identifier and name are stored; the card shows only the name.
                    this.template.setLocation(icon.getIdentifier(), icon.getName());
                    if (this.profileCard != null) {
                        this.profileCard.setEventLabel(icon.getName());
                    }
                }
                break;
            case DUREX_SOMEONE:
                if (code == 0 && value != null && value instanceof DataItem) {
                    DataItem icon = (DataItem) value;
                    this.template.setSomeone(icon.getIdentifier(), icon.getName());
                    if (this.profileCard != null) {
                        // The emoji comes from the chosen item's own icon, whereas newCard loads
                        // it by someone id.
                        Bitmap icon1 = TemplateManager.getTemplateImage(this.getContext(), icon.getIcon());
                        this.profileCard.setEmoji(icon1);
                    }
                }
                break;
            case DUREX_ACTION:
                if (code == 0) {
                    if (value != null && value instanceof DataItem) {
                        DataItem icon = (DataItem) value;
                        // Slot 0 is overwritten when a position already exists and created
                        // otherwise, so repeated picks replace rather than accumulate.
                        if (this.template.getBodyPositionCount() > 0) {
                            this.template.setBodyPosition(icon.getIdentifier(), icon.getName(), 0);
                        } else {
                            this.template.addBodyPosition(icon.getIdentifier(), icon.getName());
                        }
                        // The toolbar shows the tinted position icon when one is found, or the
                        // plain positions drawable otherwise; the item is marked checked in both
                        // cases.
                        Bitmap icon1 = TemplateManager.getIconImage(this.getContext(), this.template.getBodyPositionId(0), 2);
                        if (icon1 != null) {
                            Bitmap whiteIcon = ImageUtil.tintBitmap(icon1, -1);
                            if (whiteIcon != null) {
                                this.updateToolbarBitmap(PanelType.DUREX_ACTION, whiteIcon, true);
                            }
                        } else {
                            this.updateToolbarItem(PanelType.DUREX_ACTION, R.drawable.positions_normal, true);
                        }
                        // Closes the chooser and then brings the input method back up.
                        this.hidePanel();
                        this.showInputMethod();
                    }
                } else if (code == 2) {
                    // Code 2 clears the position: slot 0 is removed if present, and the toolbar
                    // item reverts to the plain drawable, unchecked.
                    if (this.template.getBodyPositionCount() > 0) {
                        this.template.removeBodyPosition(0);
                    }
                    this.updateToolbarItem(PanelType.DUREX_ACTION, R.drawable.positions_normal, false);
                    this.hidePanel();
                    this.showInputMethod();
                }
                break;
            case DATE:
                if (code == 0 && value != null && value instanceof Long) {
                    Long slabels = (Long) value;
                    // The new time is applied to the draft, the card and updateTime in turn.
                    this.draft.setTimestamp(slabels.longValue());
                    if (this.profileCard != null) {
                        this.profileCard.setDate(slabels.longValue());
                    }
                    updateTime(slabels);
                }
                break;
            default:
                super.onResult(panel, code, value);
        }
    }

    @Override
    public int getState() {
        // Returns the background drawable for this template.
        return R.drawable.template_durex_bg;
    }

    @Override
    public JSONObject getChangeSummary() {
        JSONObject summary = null;
        // Starts from the base summary and adds the rating, location id and someone id.
        summary = super.getChangeSummary();
        try {
            summary.put("index", this.template.getRate());
            summary.put("where", this.template.getLocationId());
            summary.put("who", this.template.getSomeoneId());

            String strIndex = template.getBodyPositionId(0);
            // pose is a flag, not the id: 1 when slot 0 has an id, 0 when it is null.
            summary.put("pose", strIndex != null ? 1 : 0);
        } catch (JSONException e) {
            // JSONException is wrapped unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }
        return summary;
    }
}

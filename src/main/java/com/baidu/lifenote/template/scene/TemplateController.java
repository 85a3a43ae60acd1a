/*
 * Connects a note draft to its editing screen through a TemplateView proxy. It builds cards,
 * panels and toolbar items on demand and keeps them in per-type maps and a list, and it receives
 * their callbacks through the CardCallback and PanelCallback methods. A card or panel result
 * changes the draft (time, note type, tags, image and audio resources) and then refreshes the view
 * and the matching toolbar item. The draft and proxy fields must be assigned before onCreate,
 * which throws without them. While the proxy is null, every view operation is silently skipped.
 * Image thumbnails are decoded once and held weakly per Uri so they can be reused.
 */
package com.baidu.lifenote.template.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.ImageUtil.Options;
import com.baidu.lifenote.common.ImageUtil.Options.ScaleType;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.template.items.TemplateCache;
import com.baidu.lifenote.template.ui.CardType;
import com.baidu.lifenote.template.ui.CardCallback;
import com.baidu.lifenote.template.ui.DatePanel;
import com.baidu.lifenote.template.ui.ImagePanelBuilder;
import com.baidu.lifenote.template.ui.NoteTypePanel;
import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.PanelCallback;
import com.baidu.lifenote.template.ui.PanelConfig;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.template.ui.ProfileCard;
import com.baidu.lifenote.template.ui.TagCard;
import com.baidu.lifenote.template.ui.TagPanel;
import com.baidu.lifenote.template.ui.TagPanelBuilder;
import com.baidu.lifenote.template.ui.TemplateCard;
import com.baidu.lifenote.template.ui.NoteTypeCard;
import com.baidu.lifenote.template.ui.EditedImage;
import com.baidu.lifenote.template.ui.ToolBarItem;
import com.baidu.lifenote.template.ui.VoicePanel;
import com.baidu.lifenote.template.ui.VoicePanelBuilder;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.Resource.ResourceType;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.ui.helper.Attachment;
import com.baidu.lifenote.util.LocationHelper;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能场景的界面控制器
 * <p/>
 * 对用UI元素的生命周期和事件回调，由场景实现，企图代接口可以增加灵活性，并且分离各个UI组件之间的关系（通过场景完成交互）
 * <p/>需要在初始化和销毁时，关联UI各个组件的关系，例如panel的callback，card的callback
 * 处理UI组件的回调事件，传递执行结果到本地数据或者视图
 */
public class TemplateController implements TemplateProvider, PanelCallback, CardCallback {

    //==========================================================================
    // Instance Fields
    //==========================================================================
    protected Context context; // 上下文对象
    /**
     * The constructor leaves this null. It must be assigned before onCreate, getTitle,
     * getToolbarItems, newCard and the callbacks, which dereference it without a check.
     */
    protected Draft draft; // 当前的draft
    /**
     * While null, every view call below is skipped, and openCard and openPanel return null.
     */
    TemplateView  proxy; // 事务代理接口
    /**
     * Set once in onCreate. getChangeSummary compares the draft's current timestamp with it to
     * fill the "time" flag.
     */
    private long originalTime;

    /**
     * Values are Lists of cards, keyed by each card's own CardType. A list is created with
     * capacity 1 the first time a card of that type is added.
     */
    protected EnumMap cardMap; // 卡片类型/卡片类表的映射
    /**
     * Holds at most one panel per PanelType, filled by getOrCreatePanel and setNoteTypePanel.
     * Nothing here removes entries, so the same panel object is reused on every later open.
     */
    protected EnumMap panelMap; // 面板类型/面板映射
    /**
     * Filled by getToolbarItems only while empty. findToolbarItem locates items by their value,
     * which is the PanelType each item was built with.
     */
    protected LinkedList toolbarItems; // 工具栏集合
    /**
     * newCard reuses this single instance for every NOTE_TYPE card. onResult rebinds the date and
     * note type to it, so the card tracks the draft after it is first shown.
     */
    private NoteTypeCard noteTypeCard; // 笔记本卡片, 用来更新笔记本时更新笔记本名称

    /**
     * Maps a Uri to a WeakReference holding its thumbnail. The garbage collector may clear a
     * reference at any time, so loadThumbnail checks ref.get() and decodes again on a miss. Keys
     * are never removed here.
     */
    private HashMap bitmapCache = new HashMap(); // bitmap引用缓存

    //==========================================================================
    // Constructors
    //==========================================================================

    /**
     * 构造方法，传入的上下文对象必须有效
     *
     * @param context 上下文对象
     * @throws IllegalArgumentException context为null抛出此异常。
     */
    public TemplateController(Context context) {
        // Fails fast because resources, preferences, the cache and the location helper are all
        // reached through this context.
        if (context == null) {
            throw new IllegalArgumentException("TemplateController() : context can't be null!");
        }
        this.context = context;
        // EnumMap needs the enum class up front. All three containers are created empty here and
        // filled lazily by the open and getter methods.
        cardMap = new EnumMap(CardType.class);
        panelMap = new EnumMap(PanelType.class);
        toolbarItems = new LinkedList();
    }

    //==========================================================================
    // Instance Methods
    //==========================================================================

    /**
     * 控制器绑定时的回调。
     * <p/>
     * 记录初始时间并更新到视图，draft没有模板时打开笔记本卡片。
     *
     * @throws IllegalArgumentException 如果无draft数据或者事务代理对象，抛出此异常
     */
    public void onCreate() {
        // Both fields must be assigned before this call, since the time update and the card
        // opening below use them.
        if (draft == null || proxy == null) {
            throw new IllegalArgumentException(
                    "TemplateController:onCreate() : draft or transactionProxy can't be null!");
        }
        // Captured before any panel can change the date, so getChangeSummary can later tell
        // whether the time was edited.
        originalTime = draft.getTimestamp();
        updateTime(draft.getTimestamp());
        // 这个场景下，就要展示一个有关选择模板的卡片
        if (draft.getTemplate() == null) {
            // Through createCard and newCard this yields the shared noteTypeCard, bound to the
            // draft's timestamp and note type when it is first created.
            openCard(CardType.NOTE_TYPE);
        }
    }

    /**
     * 控制器销毁时的回调。
     */
    public void onDestroy() {

    }

    /**
     * 获取上下文
     *
     * @return 返回上下文
     */
    public Context getContext() {
        return context;
    }

    /**
     * 向transaction中添加一个card
     *
     * @param card 卡片对象
     */
    public void addCard(TemplateCard card) {
        // A null card, or a missing proxy, makes this a no-op. card.getCardType() must not be
        // null, because EnumMap.put rejects a null key with NullPointerException.
        if (proxy != null && card != null) {
            List cards = getCards(card.getCardType());
            if (cards == null) {
                cards = new ArrayList(1);
                cardMap.put(card.getCardType(), cards);
            }
            cards.add(card);
            // The card is stored in its type list before it is shown, so getCards already returns
            // it while the view displays it.
            proxy.showCard(card);
        }
    }

    /**
     * 在transactionView中打开指定类型的卡片，并添加的卡片列表中
     *
     * @param type 卡片的类型
     * @return 打开的卡片
     */
    public TemplateCard openCard(CardType type) {
        TemplateCard card = null;
        if (proxy != null) {
            // Returns null when the proxy is missing or when newCard does not support the type,
            // and in that case nothing is added.
            card = createCard(type);
            if (card != null) {
                addCard(card);
            }
        }
        return card;
    }

    /**
     * 在transactionView中关闭指定的卡片，同事将数据
     * 从卡片列表中移除
     *
     * @param card 卡片对象
     */
    public void removeCard(TemplateCard card) {
        if (proxy != null) {
            // card must be non-null because its type is read here. The card is hidden in the view
            // even if it was never in the list.
            List list = getCards(card.getCardType());
            if (list != null) {
                list.remove(card);
            }
            proxy.hideCard(card);
        }
    }

    /**
     * 在transactionView中显示指定的panel
     *
     * @param panel panel对象
     */
    public void showPanel(Panel panel) {
        if (proxy != null && panel != null) {
            proxy.showPanel(panel);
        }
    }

    /**
     * 在transactionView中打开指定类型的panel
     *
     * @param type 面板的类型
     * @return 打开的面板
     */
    public Panel openPanel(PanelType type) {
        Panel panel = null;
        if (proxy != null) {
            // dataSync is true, so a newly created panel without data gets its source from
            // getPanelSource. A panel already in panelMap is returned unchanged.
            panel = getOrCreatePanel(type, true);
            showPanel(panel);
        }
        return panel;
    }

    /**
     * 在transactionView中,开关指定的panel
     *
     * @param panel panel对象
     */
    public boolean togglePanel(Panel panel) {
        if (proxy != null && panel != null) {
            // Returns whatever the proxy reports for the toggle. Returns false when the proxy or
            // the panel is null.
            return proxy.togglePanel(panel);
        }
        return false;
    }

    /**
     * 在transactionView中打开/关闭指定类型的panel
     *
     * @param type 面板的类型
     * @return 对应的面板
     */
    public Panel switchPanel(PanelType type) {
        Panel panel = null;
        if (proxy != null) {
            // The toggle result is ignored. The panel is returned whether it was just opened or
            // closed, and onCardResult configures it in either case.
            panel = getOrCreatePanel(type, true);
            togglePanel(panel);
        }
        return panel;
    }

    /**
     * 在transactionView中隐藏当前面板
     */
    public void hidePanel() {
        if (proxy != null) {
            proxy.hidePanel();
        }
    }

    /**
     * 在transactionView中重置底部的工具栏
     */
    public void resetToolBar() {
        if (proxy != null) {
            proxy.resetToolBar();
        }
    }

    /**
     * 在transactionView中更新时间
     *
     * @param t 时间戳
     */
    public void updateTime(long t) {
        if (proxy != null) {
            proxy.updateTime(t);
        }
    }

    /**
     * 在transactionView中更新文本内容
     *
     * @param str 文本内容
     */
    public void updateText(String str) {
        if (proxy != null) {
            proxy.updateText(str);
        }
    }

    /**
     * 在transactionView中追加文本
     *
     * @param str 追加的文本
     */
    public void appendText(String str) {
        if (proxy != null) {
            proxy.appendText(str);
        }
    }

    /**
     * 显示输入法， 由于场景切换时，panel的背景影响了输入法的弹出时机，
     * 有时候，需要不规则的进行输入法的弹出
     */
    public void showInputMethod() {
        if (proxy != null) {
            proxy.showInputMethod();
        }
    }

    /**
     * 返回指定类型的列表
     *
     * @param type 列表的类别
     * @return 列表对象
     */
    public List getCards(CardType type) {
        // Returns null until a card of this type has been added through addCard.
        return (List) cardMap.get(type);
    }

    /*
     * 获取template
     */
    @Override
    public Template getTemplate() {
        return null;
    }

    /*
     * 获取场景的title
     */
    public String getTitle() {
        // Picks the edit-scene or create-scene title string from the draft's scene flag. The draft
        // must be non-null.
        return draft.isEditScene() ? context.getResources().getString(R.string.default_templet_edit_tile):
                context.getResources().getString(R.string.default_templet_create_tile);
    }

    /*
     * 获得工具栏的ToolBarItem集合类。
     */
    public List getToolbarItems() {
        // The items are built only on the first call, while the list is empty. Later calls return
        // the same list object in its current state, which the updateToolbar methods change in
        // place.
        if (toolbarItems.size() == 0) {

            //语音录制按钮
            ToolBarItem voiceItem = new ToolBarItem();
            voiceItem.setValue(PanelType.VOICE);
            voiceItem.setText(context.getResources().getString(R.string.toolbar_title_voice));
            voiceItem.setCode(R.drawable.voice_normal);
            // The item is added before its state is set. The list holds the same object, so the
            // setters that follow still show in the toolbar.
            addToolbarItem(voiceItem);
            // The voice button starts checked with the selected icon whenever the draft already
            // has a last attachment resource.
            if (draft.getLastAttachmentResource() != null) {
                voiceItem.setCode(R.drawable.voice_selected);
                voiceItem.setChecked(true);
            } else {
                voiceItem.setChecked(false);
            }

            //图片按钮
            ToolBarItem imageItem = new ToolBarItem();
            imageItem.setValue(PanelType.IMAGE);
            imageItem.setCode(R.drawable.photos_normal);
            addToolbarItem(imageItem);
            List images = draft.getImageResources();
            if (images != null && images.size() > 0) {
                // The icon is the thumbnail of the first image, and the badge counts every image.
                // For example, with 3 images the icon comes from image 0 and the badge shows 3. If
                // decoding fails, the default photos icon stays but the badge is still set.
                Bitmap bitmap = loadThumbnail(((Resource) images.get(0)).getUri());
                if (bitmap != null) {
                    imageItem.setIcon(bitmap);
                }
                imageItem.setBadge(images.size());
            }

            //非编辑场景且开启了语音自动识别时不显示标签按钮
            PreferenceStore ps = PreferenceStore.getInstance(context);
            // Reads "voice_auto_reg", which defaults to false. For example, in a create scene with
            // the setting on, no TAG item is added, so findToolbarItem(PanelType.TAG) returns null
            // and the TAG toolbar updates in onResult do nothing.
            boolean polyphoneRecEnable = ps.getBoolean("voice_auto_reg", false);
            if(draft.isEditScene() || !polyphoneRecEnable) {
                //标签按钮
                ToolBarItem todoItem = new ToolBarItem();
                todoItem.setValue(PanelType.TAG);
                todoItem.setText(context.getResources().getString(R.string.toolbar_title_emotion));
                todoItem.setCode(R.drawable.ic_emoji);
                addToolbarItem(todoItem);
                List tags = draft.getNewTags();
                // A null tag list leaves the badge and visibility untouched. An empty list gives
                // badge 0 and leaves the item unchecked. One or more tags check the item and
                // switch it to the filled emoji icon.
                if (tags != null) {
                    todoItem.setBadge(tags.size());
                    todoItem.setVisible(true);
                    if (tags.size() != 0) {
                        todoItem.setChecked(true);
                        todoItem.setCode(R.drawable.ic_emoji_wh);
                    }
                }
            }
        }
        return toolbarItems;
    }


    /*
     * 创建一个卡片，首先通过{@link #newCard(CardType)}
     * 创建一个card对象，如果card对象为null，return null，
     * 然后判断card是否存在callback，如果没有，则设置本事务为其callback接受者。最后为card设置卡片类型。
     */
    public TemplateCard createCard(CardType type) {
        // newCard returns null for types it does not build. That null is passed straight back and
        // the setup below is skipped.
        TemplateCard card = newCard(type);
        if (card != null) {
            // A callback the card already has is kept. Otherwise this controller receives its
            // onCardResult events.
            if (card.getCallback() == null) {
                card.setCallback((CardCallback) this);
            }
            // Setting the type here is what lets addCard and removeCard find the card's list in
            // cardMap.
            card.setCardType(type);
        }
        return card;
    }

    /*
     * 根据panel type , 返回或者创建panel实例。
     * see note
     * {@link #getOrCreatePanel(PanelType, boolean)}
     */
    public Panel getPanel(PanelType panelType) {
        // Passes dataSync false, so a panel first created here keeps only the data newPanel gave
        // it. A later openPanel or switchPanel finds it cached and does not fill in the data.
        return getOrCreatePanel(panelType, false);
    }

    /*
     * 根据panel type 创建panel的数据源
     */
    public ItemSource getPanelSource(PanelType type) {
        // Delegates to createPanelSource, which is protected and can be overridden by subclasses.
        return createPanelSource(type);
    }

    /*
     * 添加工具栏项
     */
    protected void addToolbarItem(ToolBarItem item) {
        // Null items are ignored, so the list never holds null entries added through this method.
        if (toolbarItems != null && item != null) {
            toolbarItems.add(item);
        }
    }

    /*
     * 新建一个card对象并返回。通过传入的type返回对应的card实例，如果type类型不存在或者为空，则返回null;
     */
    protected TemplateCard newCard(CardType type) {
        TemplateCard card = null;
        // A null type makes the enum switch throw NullPointerException. Any type other than the
        // three cases below yields null.
        switch (type) {
            case PROFILE:
                card = new ProfileCard(context, this);
                break;
            case TAG:
                card = new TagCard(context, this);
                ((TagCard) card).setTags(draft.getNewTags());
                break;
            case NOTE_TYPE:
                // The card is created and bound to the draft's date and note type only once. Later
                // opens return the same object without rebinding it.
                if (noteTypeCard == null) {
                    noteTypeCard = new NoteTypeCard(context, this);
                    noteTypeCard.bindDate(draft.getTimestamp());
                    noteTypeCard.bindNoteType(draft.getNoteType());
                }
                card = noteTypeCard;
                break;
            default:
                break;
        }
        return card;
    }

    /*
     * 新建一个panel对象并返回。通过传入的type返回对应的panel实例，
     * as follow:
     * <ul>
     * <li>VOICE</li>
     * <li>IMAGE</li>
     * <li>TAG</li>
     * <li>DATE</li>
     * <li>NOTE_TYPE</li>
     * </ul>
     * 如果type类型不存在或者为空，则返回null;
     */
    protected Panel newPanel(PanelType type) {
        Panel panel = null;
        switch (type) {
            case VOICE:
                // The voice and image panels each get a fresh PanelConfig. Their data is the
                // draft-specific template that TemplateCache returns for the key "voice" or
                // "image".
                PanelConfig config = new PanelConfig();
                VoicePanelBuilder b = (VoicePanelBuilder) new VoicePanelBuilder(config);
                b.setData(TemplateCache.getInstance(context).getDraftTemplate(draft, "voice"));
                /*VoicePanel*/
                panel = b.create();
                break;
            case IMAGE:
                PanelConfig panelConfig = new PanelConfig();
                ImagePanelBuilder imagePanelBuilder = (ImagePanelBuilder) new ImagePanelBuilder(panelConfig);
                imagePanelBuilder.setData(TemplateCache.getInstance(context).getDraftTemplate(draft, "image"));
                /*ImagePanel*/
                panel = imagePanelBuilder.create();
                break;
            case TAG:
                // 构造TagPanel的参数对象
                PanelConfig tagPanelConfig = new PanelConfig();
                TagPanelBuilder tagPanelBuilder = (TagPanelBuilder) new TagPanelBuilder(tagPanelConfig);
                // The tag data comes from the cache's "tag" source rather than from a draft
                // template. Because of that, the selection flags on its items are reset below to
                // match this draft.
                ItemSource tagSource = TemplateCache.getInstance(context).getDataSource("tag");
                tagPanelBuilder.setData(tagSource);
                TagPanel tagPanel = (TagPanel) tagPanelBuilder.create();
                panel = tagPanel;
                List tags = draft.getNewTags();
                // 根据draft中的标签设置数据项的选中状态
                if (tagSource != null)
                    for (int i = 0, count = tagSource.getCount(); i < count; i++) {
                        Object mo = tagSource.getItem(i);
                        if (mo != null && mo instanceof SelectableDataItem) {
                            SelectableDataItem item = (SelectableDataItem) mo;
                            item.setSelected(false);
                            if (tags != null) {
                                for (Iterator iterator = tags.iterator(); iterator.hasNext(); ) {
                                    String id = (String) iterator.next();
                                    if (id != null && id.equals(item.getIdentifier())) {
                                        item.setSelected(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                break;
            case DATE:
                // The date panel is created without a date. onCardResult sets it from the draft
                // when the DATE tag is clicked.
                panel = new DatePanel();
                break;
            case NOTE_TYPE:
                panel = new NoteTypePanel();
                NoteTypePanel notePanel = (NoteTypePanel) panel;
                // Gets the same back button and title that setNoteTypePanel applies to an
                // externally supplied note-type panel.
                notePanel.setBackVisible(true);
                notePanel.setTitle(context.getResources().getString(R.string.toolbar_choose_note_type));
                break;
            default:
                break;
        }
        return panel;
    }

    /*
     * 根据传入的panel type返回对应panel的数据源，如果panelType相关的数据源不存在，则返回null
     */
    protected ItemSource createPanelSource(PanelType type) {
        // Only VOICE and TAG have sources. Every other type returns null, so getOrCreatePanel
        // leaves those panels with null data.
        ItemSource source = null;
        switch (type) {
            case VOICE:
                source = TemplateCache.getInstance(context).getDraftTemplate(draft, "voice");
                break;
            case TAG:
                source = TemplateCache.getInstance(context).getDataSource("tag");
                List tags = draft.getNewTags();
                if (source != null)
                    for (int i = 0, count = source.getCount(); i < count; i++) {
                        Object mo = source.getItem(i);
                        if (mo != null && mo instanceof SelectableDataItem) {
                            SelectableDataItem item = (SelectableDataItem) mo;
                            item.setSelected(false);
                            if (tags != null) {
                                for (Iterator iterator = tags.iterator(); iterator.hasNext(); ) {
                                    String id = (String) iterator.next();
                                    if (id != null && id.equals(item.getIdentifier())) {
                                        item.setSelected(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                break;
            default:
                break;
        }
        return source;
    }

    //--------------------------------------------------------------------------
    // 回调接口CardCallback的实现
    //--------------------------------------------------------------------------

    /*
     * 卡片点击事件的callback，根据data值，判定点击的是那一个卡片的标签并开关对应的面板；
     * code为1时关闭卡片{@link #removeCard(TemplateCard)}。
     */
    @Override
    public void onCardResult(TemplateCard card, int code, Object data) {
        // Code 0 with a ProfileCard.CardTag toggles the matching panel. Code 0 with any other data
        // is ignored. Code 1 closes the card, and all other codes do nothing.
        switch (code) {
            case 0:
                if (data instanceof ProfileCard.CardTag) {
                    ProfileCard.CardTag tag = (ProfileCard.CardTag) data;
                    switch (tag) {
                        case TAG://事件tag
                            switchPanel(PanelType.TAG);
                            break;
                        case DATE://时间选择
                            // The date is pushed into the panel after the toggle, whether the
                            // toggle opened or closed it. This way the panel shows the draft's
                            // time the next time it appears.
                            Panel panel = switchPanel(PanelType.DATE);
                            if (panel != null && panel instanceof DatePanel) {
                                DatePanel dp = (DatePanel) panel;
                                dp.setDate(draft.getTimestamp());
                            }
                            break;
                        case NOTE_TYPE:
                            Panel notePanel = switchPanel(PanelType.NOTE_TYPE);
                            if (notePanel != null && notePanel instanceof NoteTypePanel) {
                                NoteTypePanel notePn = (NoteTypePanel) notePanel;
                                notePn.setNoteType(draft.getNoteType());
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                removeCard(card);
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------------
    // 回调接口PanelCallback的实现
    //--------------------------------------------------------------------------

    /*
     * panel结果的callback
     */
    @Override
    public void onResult(Panel panel, int code, Object data) {
        // The panel's type is set by getOrCreatePanel or setNoteTypePanel. A panel whose type is
        // null makes this switch throw NullPointerException.
        switch (panel.getType()) {
            case DATE:
                if (code == 0) {
                    // The draft, the view's time and the note-type card are updated together so
                    // all three show the same timestamp. Data that is not a Long is ignored.
                    if (data != null && data instanceof Long) {
                        long timestamp = ((Long) data).longValue();
                        draft.setTimestamp(timestamp);
                        updateTime(timestamp);
                        if(noteTypeCard != null){
                            noteTypeCard.bindDate(timestamp);
                        }
                    }
                }
                break;
            case NOTE_TYPE:
                if (code == 0) {
                    NoteType nt = null;
                    // Data that is not a NoteType leaves nt null, so the draft and the card are
                    // both set to no note type rather than left unchanged.
                    if (data != null && data instanceof NoteType) {
                        nt = (NoteType) data;
                    }
                    draft.setNoteType(nt);
                    if (noteTypeCard != null) {
                        noteTypeCard.bindNoteType(nt);
                    }
                }
                break;

            case VOICE:
                if (code == 0) {
                    if (data != null) {
                        // data must be a Bundle here, or the cast throws ClassCastException. A
                        // missing VOICE_RET_TYPE reads as 0, which matches no branch.
                        Bundle bundle = (Bundle) data;
                        int outType = bundle.getInt("VOICE_RET_TYPE");
                        // Type 1 only appends the parsed text. Type 3 also passes the tag ids to
                        // the view and, when a recording Uri is present, attaches the audio to the
                        // draft.
                        if (outType == 1) {
                            appendText(bundle.getString("PARSE_TEXT"));
                        } else if (outType == 3) {
                            // 语音解析后的返回
                            String text = bundle.getString("PARSE_TEXT"); // 文本
                            Uri uri = (Uri) bundle.getParcelable("PARSE_URI"); // uri
                            int duration = bundle
                                    .getInt("PARSE_DRUATION");
                            ArrayList<String> tagList = bundle.getStringArrayList("PARSE_TAGIDS");
                            appendText(text);
                            if (proxy != null) {
                                // The view is told to parse tags before it receives the tag id
                                // list.
                                proxy.parseTag(true);
                                proxy.updateTags(tagList);
                            }
                            if (uri != null) {
                                // The recording is stored as an AAC audio attachment carrying its
                                // duration and the current location, and is then turned into a
                                // draft resource by addAttachmentResource.
                                Attachment attach = new Attachment(context, uri,
                                        "Attach Voice", "audio/aac", ResourceType.AUDIO);
                                attach.setDuration(duration);
                                fillLocation(context, attach);
                                addAttachmentResource(attach);

                                // The panel's voice source is reloaded after the new resource is
                                // in the draft.
                                ItemSource source = TemplateCache.getInstance(context).getDraftTemplate(draft, "voice");
                                panel.setData(source);

                                //修改工具栏的按钮图标样式
                                updateToolbarItem(PanelType.VOICE, R.drawable.voice_selected, true);

                                // The panel is hidden before the input method is requested.
                                hidePanel();
                                showInputMethod();
                            }
                        }

                    }
                } else if (code == 1) {
                    if (data != null) {
                        // Every code-1 Bundle first resets the voice button to its normal icon,
                        // unchecked, with no badge, before the return type is examined.
                        updateToolbarItem(PanelType.VOICE, R.drawable.voice_normal, false);
                        Bundle bundle = (Bundle) data;
                        int type = bundle.getInt("VOICE_RET_TYPE");
                        if (type == 4) {
                            // 录音面板里面的item被点击
                            // "show_state" must be present. A null state makes the enum switch
                            // throw NullPointerException.
                            VoicePanel.ShowState state = (VoicePanel.ShowState) bundle.getSerializable("show_state");
                            switch (state) {
                                case RECORD:
                                    hidePanel();
                                    showInputMethod();
                                    break;
                                case PLAY:
                                    // In PLAY state the recording named by PARSE_URI is removed
                                    // from the draft. The panel then switches to the "voice_tag"
                                    // template, fetched with a null draft, and tag parsing is
                                    // turned off in the view.
                                    Uri uri = (Uri) bundle.getParcelable("PARSE_URI");
                                    if (uri != null) {
                                        draft.removeResource(uri);
                                    }

                                    ItemSource source = TemplateCache.getInstance(context).getDraftTemplate(null, "voice_tag");
                                    panel.setData(source);
                                    if (proxy != null) {
                                        proxy.parseTag(false);
                                    }
                                    // NEED_CLOSE reads as false when absent, so the panel stays
                                    // open unless the bundle asks for it to close.
                                    boolean needClose = bundle.getBoolean("NEED_CLOSE");
                                    if(needClose) {
                                        hidePanel();
                                        showInputMethod();
                                    }
                                    break;
                            }
                        } else {
                            // Any return type other than 4 just closes the panel and brings back
                            // the input method.
                            hidePanel();
                            showInputMethod();
                        }
                    }
                }

                break;
            case IMAGE:
                if (code == 0) {
                    // Edited images are matched to existing image resources by index. For example,
                    // with 2 existing resources and 3 checked, saved entries, indices 0 and 1
                    // update the existing ones and index 2 is appended. Entries that are unchecked
                    // or unsaved are skipped but still use up their index.
                    if (data != null && data instanceof EditedImage[]) {
                        List oldImages = draft.getImageResources();
                        EditedImage[] editedImages = (EditedImage[]) (EditedImage[]) data;
                        int length = editedImages.length;
                        for (int i = 0; i < length; i++) {
                            EditedImage image = editedImages[i];
                            if (image.saved != null && image.checked) {
                                if (oldImages == null || i >= oldImages.size()) {
                                    Attachment attach = new Attachment(context, image.saved,
                                            "Attach Image", "image/jpeg",
                                            ResourceType.IMAGE);
                                    // The image's own MIME type replaces the "image/jpeg" passed
                                    // to the constructor.
                                    attach.setMimeType(image.mimeType);
                                    attach.setLatitude(image.latitude);
                                    attach.setLongitude(image.longitude);
                                    attach.setDescription(image.description);
                                    // When bit 0 of flags is set, fillLocation overwrites the
                                    // latitude and longitude just copied from the image with the
                                    // helper's current location.
                                    if ((image.flags & 1) != 0) {
                                        fillLocation(context, attach);
                                    }
                                    addAttachmentResource(attach);
                                } else {
                                    Resource res = (Resource) oldImages.get(i);
                                    // res.getUri() must be non-null. When the saved Uri differs,
                                    // the resource takes the new Uri, MIME type, coordinates and
                                    // description, and its guid is cleared. When the Uri is the
                                    // same, only the description is updated.
                                    if (!res.getUri().equals(image.saved)) {
                                        res.setGuid((String) null);
                                        res.setUri(image.saved);
                                        res.setMimeType(image.mimeType);
                                        ResourceAttributes ra = res.getAttributes();
                                        // Attributes are created on demand, so a resource without
                                        // them can still receive coordinates and a description.
                                        if (ra == null) {
                                            ra = new ResourceAttributes();
                                            res.setAttributes(ra);
                                        }
                                        ra.setLatitude(image.latitude);
                                        ra.setLongitude(image.longitude);
                                        ra.setDescription(image.description);
                                    } else {
                                        ResourceAttributes ra = res.getAttributes();
                                        if (ra == null) {
                                            ra = new ResourceAttributes();
                                            res.setAttributes(ra);
                                        }
                                        ra.setDescription(image.description);
                                    }
                                }
                            }
                        }
                    }
                } else if (code == 2) {
                    // Code 2 removes the draft image at the given position. Data that is not an
                    // Integer is ignored.
                    if (data != null && data instanceof Integer) {
                        int position = ((Integer) data).intValue();
                        draft.removeImageResource(position);
                    }
                } else if (code == 3) {
                    Uri uri = null;
                    int imageSize = 0;
                    // An Object[] must have at least two elements or the indexing throws. Elements
                    // of the wrong type keep the defaults, null and 0. Without an array, the first
                    // draft image and the total image count are used instead.
                    if (data != null && data instanceof Object[]) {
                        Object[] temp = (Object[]) data;
                        if(temp[0] instanceof Uri)
                            uri = (Uri)temp[0];
                        if(temp[1] instanceof Integer)
                            imageSize = (Integer)temp[1];
                    }else {
                        List images = draft.getImageResources();
                        if (images != null && images.size() > 0) {
                            uri = ((Resource) images.get(0)).getUri();
                            imageSize = images.size();
                        }
                    }
                    if (uri != null) {
                        Bitmap thumb = loadThumbnail(uri);
                        // 缩略图加载失败时，根据文件名重新构造uri再加载
                        if (thumb == null && uri.toString().contains(StorageUtils.getNotesTmpDir())) {
                            List<String> segments = uri.getPathSegments();
                            String lastName = segments.get(segments.size() - 1);
                            int dot = lastName.lastIndexOf(".dat");
                            if (dot > 0) {
                                lastName = lastName.substring(0, dot);
                                Uri correctUri = draft.getResourceUri(lastName);
                                if(Config.enabled)
                                    NoteLog.debug("toolbar thumb==null build uri = " + correctUri);
                                thumb = loadThumbnail(correctUri);
                            }
                        }
                        // The thumbnail is set even when null, which clears the icon. The badge
                        // becomes imageSize, the item is unchecked and its icon code is kept.
                        updateToolbarBitmapCount(PanelType.IMAGE, thumb, false, imageSize);
                    } else {
                        // With no image Uri at all, the button returns to the default photos icon
                        // with no badge.
                        updateToolbarItem(PanelType.IMAGE, R.drawable.photos_normal, false);
                    }

                } else if (code == 4) {
                    if (data != null && data instanceof Integer) {
                        int index = ((Integer) data).intValue();
                        // Code 4 stores the Integer directly in the draft's public imageOpType
                        // field. Data that is not an Integer is ignored.
                        draft.imageOpType = index;
                    }
                }

                break;
            case TAG:
                if (code == 0) {
                    if (data != null && data instanceof List) {
                        List selectedTags = (List) data;
                        List cards = (List) cardMap.get(CardType.TAG);
                        if (cards != null && !cards.isEmpty()) {
                            // Only the first TAG card receives the new selection, and only if one
                            // is open. The draft is updated in every case.
                            TagCard card = (TagCard) cards.get(0);
                            card.setTags(selectedTags);
                        }
                        draft.setNewTags(selectedTags);
                    }
                } else if (code == 3) {
                    List tags;
                    if (data != null && data instanceof List) {
                        tags = (List) data;
                        // A non-empty list checks the item, uses the filled icon and shows the
                        // count. An empty list resets it to the plain icon with badge 0. Data that
                        // is not a List leaves the toolbar alone, but the input method is still
                        // shown.
                        if (tags != null && tags.size() != 0) {
                            updateToolbarItemCount(PanelType.TAG, R.drawable.ic_emoji_wh, tags.size(), true);
                        }else {
                            updateToolbarItemCount(PanelType.TAG, R.drawable.ic_emoji, 0, false);
                        }
                    }
                    showInputMethod();
                }
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------------
    // 更新工具栏上的项
    //--------------------------------------------------------------------------

    /**
     * 更新toolbarItem的图标及更多项是否可见
     *
     * @param key 工具栏项标识
     * @param res 工具栏项图标resId
     */
    public void updateToolbarItem(Object key, int res, boolean visible) {
        // Does nothing when no item has this key. Otherwise the thumbnail, the selected icon and
        // the badge are all cleared, so only the resource icon remains, and the toolbar is
        // redrawn.
        ToolBarItem item = (ToolBarItem) findToolbarItem(key);
        if (item != null) {
            item.setCode(res);
            item.setChecked(visible);
            item.setSelectedIcon(null);
            item.setIcon((Bitmap) null);
            item.setBadge(0);
            resetToolBar();
        }
    }

    /**
     * 更新toolbarItem的图标、更多项是否可见及数量
     *
     * @param key 工具栏项标识
     * @param res 工具栏项图标resId
     */
    public void updateToolbarItemCount(Object key, int res, int count, boolean visible) {
        // Works like updateToolbarItem, but the badge is set to count and the item is forced
        // visible.
        ToolBarItem item = (ToolBarItem) findToolbarItem(key);
        if (item != null) {
            item.setCode(res);
            item.setChecked(visible);
            item.setSelectedIcon(null);
            item.setIcon((Bitmap) null);
            item.setBadge(count);
            item.setVisible(true);
            resetToolBar();
        }
    }

    /**
     * 更新toolbarItem的更多项是否可见及更多项中的bitmap
     *
     * @param key 工具栏项标识
     * @param img 更多项中的Bitmap
     */
    public void updateToolbarBitmap(Object key, Bitmap img, boolean visible) {
        // Changes only the selected-state bitmap and the checked flag. The icon code, the
        // thumbnail and the badge stay as they were.
        ToolBarItem item = (ToolBarItem) findToolbarItem(key);
        if (item != null) {
            item.setSelectedIcon(img);
            item.setChecked(visible);
            resetToolBar();
        }
    }

    /**
     * 更新toolbarItem的缩略图、更多项是否可见及数量
     *
     * @param key 工具栏项标识
     * @param img 工具栏项缩略图Bitmap
     */
    protected void updateToolbarBitmapCount(Object key, Bitmap img, boolean visible, int count) {
        // Sets the thumbnail and the badge but keeps the icon code, so a null bitmap simply
        // removes the thumbnail.
        ToolBarItem item = (ToolBarItem) findToolbarItem(key);
        if (item != null) {
            item.setIcon(img);
            item.setChecked(visible);
            item.setBadge(count);
            resetToolBar();
        }
    }

    /**
     * 查找指定标识的工具栏项，如果不存在则返回null
     *
     * @param key 工具栏项的标识
     * @return 指定标识的工具栏项或null
     */
    protected ToolBarItem findToolbarItem(Object key) {
        // Linear search comparing each item's value with equals. The first match wins, and a null
        // key returns null.
        if (toolbarItems != null && key != null) {
            for (Iterator iterator = toolbarItems.iterator(); iterator.hasNext(); ) {
                ToolBarItem item = (ToolBarItem) iterator.next();
                if (item != null) {
                    Object k = item.getValue();
                    if (k != null && k.equals(key)) {
                        return item;
                    }
                }
            }

        }
        return null;
    }

    /**
     * 加载缩略图
     *
     * @param source 图片的uri
     * @return 缩略图，加载失败返回null
     */
    private Bitmap loadThumbnail(Uri source) {
        // A null Uri returns null before the cache is touched.
        if (source == null) {
            return null;
        }
        Bitmap out = null;
        // check cache
        if (bitmapCache.containsKey(source)) {
            WeakReference ref = (WeakReference) bitmapCache.get(source);
            if (ref != null) {
                out = (Bitmap) ref.get();
                if (out != null) {
                    return out;
                }
            }
        }
        // no cache, decode it
        int height = context.getResources().getDimensionPixelSize(
                R.dimen.function_bar_image_height);
        Options options = new Options();
        options.reqWidth = height;
        options.reqHeight = height;
        options.scaleType = ScaleType.SCALE_CENTER_CROP;
        options.preferredConfig = Bitmap.Config.RGB_565;
        out = ImageUtil.loadUriBitmap(context, source, options);

        // 按图片的方向旋转本地文件的缩略图
        if(out != null) {
            String absolutePath = source.toString();
            // Only file: Uris whose path maps to a JPEG MIME type are rotated by their EXIF
            // orientation. Content Uris are cached exactly as decoded.
            if(absolutePath.startsWith("file:")) {
                absolutePath = source.getPath();
                if("image/jpeg".equals(NoteUtils.mimeTypeFromPath(absolutePath))) {
                    int orientation = ImageUtil.getExifRotation(absolutePath);
                    if(orientation > 0) {
                        out = ImageUtil.rotateBitmap(out, orientation, true);
                    }
                }
            }
            // The rotated result is checked again before it is cached, so a null bitmap is never
            // stored.
            if(out != null)
                bitmapCache.put(source, new WeakReference(out));
        }

        return out;
    }

    /**
     * Returns the cached panel, or builds one with newPanel. A new panel keeps any listener it
     * already has and otherwise uses this controller. With dataSync it is given a source when it
     * has no data. Its type is then set and it is cached. A null from newPanel is not cached, so
     * the next call tries again.
     */
    private Panel getOrCreatePanel(PanelType type, boolean dataSync) {
        Panel panel = (Panel) panelMap.get(type);
        if (panel == null) {
            panel = newPanel(type);
            if (panel != null) {
                if (panel.getListener() == null)
                    panel.setListener(this);
                if (dataSync && panel.getData() == null)
                    panel.setData(getPanelSource(type));
                panel.setType(type);
                panelMap.put(type, panel);
            }
        }
        return panel;
    }


    /**
     * 为了支持从笔记列表直接让数据源加载完以后在跳转到笔记本面板，而不再回来再进入面板，设定面板初始化方法。
     *
     * @param panel 笔记本面板
     */
    public void setNoteTypePanel(Panel panel) {
        // Other panel types are ignored. Unlike getOrCreatePanel, this always replaces the cached
        // NOTE_TYPE panel and its listener. The panel is shown before startLoad begins loading its
        // data.
        if (panel instanceof NoteTypePanel) {
            PanelType type = PanelType.NOTE_TYPE;
            panelMap.put(type, panel);
            panel.setType(type);
            panel.setListener(this);

            NoteTypePanel notePanel = (NoteTypePanel) panel;
            notePanel.setBackVisible(true);
            notePanel.setTitle(context.getResources().getString(R.string.toolbar_choose_note_type));

            showPanel(panel);
            notePanel.startLoad();
        }
    }

    /**
     * Builds a new Resource from the attachment's Uri, title, MIME type and attributes, ties it to
     * the draft's guid and adds it to the draft. A null attachment is ignored.
     */
    public void addAttachmentResource(Attachment attach) {
        if (attach != null) {
            Uri uri = attach.getUri();
            String title = attach.getTitle();
            String mime = attach.getMimeType();
            Resource r = new Resource();
            r.setNoteGuid(draft.getGuid());
            r.setMimeType(mime);
            r.setTitle(title);
            r.setUri(uri);
            r.setAttributes(attach.getAttributes());
            draft.addResource(r);
        }
    }

    /**
     * Copies the LocationHelper's current coordinates, radius and address parts onto the
     * attachment. A null context or attachment is ignored.
     */
    public void fillLocation(Context ctx, Attachment attach) {
        if (ctx != null && attach != null) {
            LocationHelper helper = LocationHelper.getInstance(ctx);
            attach.setLatitude(Double.valueOf(helper.getLatitude()).doubleValue());
            attach.setLongitude(Double.valueOf(helper.getLongitude()).doubleValue());
            attach.setRadius(Double.valueOf(helper.getRadius()).doubleValue());
            attach.setAddress(helper.getAddress());
            attach.setProvince(helper.getProvince());
            attach.setCity(helper.getCity());
            attach.setDistrict(helper.getDistrict());
            attach.setStreet(helper.getStreet());
        }
    }

    public int getState() {
        return 0;
    }

    /**
     * 统计本次编辑的变更情况：是否含有图片、音频资源，正文是否非空，时间是否被修改。
     *
     * @return 变更情况
     */
    public JSONObject getChangeSummary() {
        // Each flag is 0 or 1, for example {"image":1,"audio":0,"text":1,"time":0}. "image" and
        // "audio" report whether the draft holds any such resource at all, not whether one was
        // added in this session. "time" compares against the timestamp captured in onCreate.
        // draft.getNewResources() must not be null.
        JSONObject data = null;
        int changeText = 0;
        int changeImage = 0;
        int changeAudio = 0;
        int changeTime = 0;

        // JSONObject.put declares the checked JSONException. Any throwable raised here is passed
        // to sneakyThrow and rethrown as it is, without being wrapped.
        try {
            data = new JSONObject();
            boolean appendImage = false;
            boolean appendAudio = false;
            // Each resource counts toward at most one flag. A MIME type that passes the image
            // check is never tested as audio.
            List oldRes = draft.getNewResources();
            for (Iterator it = oldRes.iterator(); it.hasNext(); ) {
                Resource r = (Resource) it.next();
                String type = r.getMimeType();
                if (NoteUtils.isImageMime(type))
                    appendImage = true;
                else if (NoteUtils.isAudioMime(type))
                    appendAudio = true;
            }
            changeImage = appendImage ? 1 : 0;
            data.put("image", changeImage);
            changeAudio = appendAudio ? 1 : 0;
            data.put("audio", changeAudio);
            String origin = draft.getContent();
            changeText = StringUtils.isBlank(origin) ? 0 : 1;
            data.put("text", changeText);
            long intime = draft.getTimestamp();
            // For example, onCreate records T. Picking T2 in the date panel gives 1. Picking T
            // again before this call gives 0.
            changeTime = originalTime == intime ? 0 : 1;
            data.put("time", changeTime);

            return data;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to the type parameter is erased at runtime, so the original throwable is thrown
     * unchanged. Because T is inferred as an unchecked type at the call site, the caller need not
     * declare it. The RuntimeException return type only lets the caller write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}

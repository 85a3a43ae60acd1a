/*
 * Keeps the note templates in memory by name. A background thread loads them from XML files in the
 * app's private Templates folder; when that folder is empty it builds three defaults, which it
 * then writes out. Every read goes through getTemplate, which polls loaded, so callers wait until
 * loading ends. Saving serializes a template to a temporary file, renames it over the final file,
 * and records the name as the last used template in PreferenceStore. That name drives getFakeNote,
 * which hands out at most one placeholder note per day, taken from notes built in the constructor
 * and stamped with a random slogan.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.TemplateElement;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.TemplateCache;
import com.baidu.lifenote.template.scene.DurexController;
import com.baidu.lifenote.template.scene.LoveController;
import com.baidu.lifenote.template.scene.TemplateController;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.util.ConfigFile;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 模版管理器，提供了读取和写入操作
 */
public class TemplateManager {

    private static final String TAG = TemplateManager.class.getSimpleName();

    /**
     * Icon asset folders indexed by the level passed to getIconImage; there are four entries, so
     * levels 0 to 3 resolve.
     */
    private static final String[] iconPaths = {"note.baidu.com/templates/datasource/icons/love_emotion",
            "note.baidu.com/templates/datasource/icons/slim_emotion",
            "note.baidu.com/templates/datasource/icons/durex_action",
            "note.baidu.com/templates/datasource/icons/durex_someone"};
    private static TemplateManager instance = null;

    private Context context;

    /**
     * Maps template name to Template. The loader thread writes it before loaded becomes true;
     * callers read it afterwards.
     */
    private HashMap templates;
    /**
     * Maps template name to the placeholder Note for that template; filled once by initFakeNotes.
     */
    private HashMap fakeNotes;

    volatile boolean loaded = false;
    private Note fakeNote;

    /**
     * 获取实例
     */
    public static TemplateManager getInstance(Context context) {
        // Lazy singleton built on the application context; the first call starts template loading.
        if (instance == null) {
            instance = new TemplateManager(context.getApplicationContext());
        }
        return instance;
    }

    private TemplateManager(Context context) {
        this.context = context;
        templates = new HashMap(4);
        fakeNotes = new HashMap(4);
        startLoading();
        initFakeNotes();
    }

    /**
     * 根据模版类型获取模版数据的副本
     */
    public Template getTemplateByType(CreateNoteParam.Type type) {
        String templateName = null;
        // Any other enum value leaves the name null, and templates holds no null key, so the
        // method returns null.
        switch (type) {
            case LOVE:
                templateName = "love";
                break;
            case SLIM:
                templateName = "slim";
                break;
            case DUREX:
                templateName = "durex";
                break;
        }

        Template q = getTemplate(templateName);
        if (q != null) {
            // Hands out copy() rather than the cached instance that applyDefaults and
            // writeTemplate read.
            return q.copy();
        }
        return null;
    }

    /**
     * 创建模版控制器
     */
    public TemplateController createTemplateView(Context context, Template template) {

        // A null template gets the base controller, and no defaults are applied.
        if (null == template) {
            return new com.baidu.lifenote.template.scene.TemplateController(context);
        }
        // Waits for loading, then fills in default elements from the stored template with the same
        // name.
        applyDefaults(template);

        if (template instanceof LoveTemplate) {
            return new LoveController(context);
        } else if (template instanceof com.baidu.lifenote.template.SlimTemplate) {
            return new com.baidu.lifenote.template.scene.SlimTemplate(context);
        } else if (template instanceof DurexTemplate) {
            return new DurexController(context);
        } else {
            return new TemplateController(context);
        }
    }

    /**
     * 保存模版
     */
    public void saveTemplate(String s) {
        writeTemplate(s, true);
    }

    public void writeTemplate(String s, boolean flag) {
        // A blank name, an unknown template or blank XML each return without writing anything or
        // touching preferences.
        if (!StringUtils.isBlank(s)) {
            Template template = getTemplate(s);
            if (template != null) {
                String xml = template.toXml();
                if (!StringUtils.isBlank(xml)) {
                    if (flag) {
                        // Runs before the file is written, so the preferences change even if the
                        // write then fails.
                        markLastTemplate(s);
                    }
                    String tempPath = getTemplatesDir();
                    // Files are named after template.getName(), not after s. For "love", the text
                    // goes to love_tmp.xml and is then renamed to love.xml, so a failed write
                    // leaves the previous love.xml in place.
                    String temp_templatePath = tempPath + File.separator + template.getName() + "_tmp.xml";
                    if (FileUtil.writeText(temp_templatePath, xml)) {
                        String xmlPath = tempPath + File.separator + template.getName() + ".xml";
                        FileUtil.renameFile(temp_templatePath, xmlPath);
                        return;
                    }
                }
            }
        }
    }

    public void clearFakeNote() {
        PreferenceStore ps = PreferenceStore.getInstance(context);
        // Storing the current time as the delete time makes getFakeNote return without choosing a
        // placeholder for the rest of the day.
        long gen = System.currentTimeMillis();
        ps.putLong("fake_note_delete_time", gen);
        ps.remove("fake_template_name");
        ps.remove("fake_note_add_time");
        fakeNote = null;
    }

    public void resetFakeNote() {
        // Only drops the cached note; the next getFakeNote decides afresh from preferences.
        fakeNote = null;
    }

    /**
     * 获取模版，加载完成前阻塞等待
     */
    public Template getTemplate(String s) {
        // Polls every 50 ms with no timeout; interrupts are logged and the wait continues. The
        // result is the shared instance.
        while (!loaded)
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedexception) {
                if (Config.enabled) {
                    NoteLog.formattedError(TAG, "Error : waitUntilTempalteAvailable", interruptedexception);
                }
            }
        return (Template) templates.get(s);
    }

    private void markLastTemplate(String s) {
        if (!StringUtils.isBlank(s)) {
            PreferenceStore ps = PreferenceStore.getInstance(context);
            String lastName = ps.getString("last_template_name", null);
            if (!s.equals(lastName)) {
                ps.putString("last_template_name", s);
            }
            lastName = ps.getString("fake_template_name", null);
            // Saving the template that the current placeholder stands for removes the placeholder.
            if (!StringUtils.isBlank(lastName) && s.equals(lastName)) {
                clearFakeNote();
            }
        }
    }

    public Note getFakeNote() {
        PreferenceStore ps = PreferenceStore.getInstance(context);
        // When the feature is disabled and the disable time is not today, that time is reset and
        // null is returned. A disable time from today falls through to the normal steps below.
        if (!ps.getBoolean("fake_note_enabled", true)) {
            long delayTime = ps.getLong("fake_note_disable_time", 0L);
            if (!TimeUtil.isToday(delayTime)) {
                if (delayTime != 0L) {
                    ps.putLong("fake_note_disable_time", 0L);
                }
                fakeNote = null;
                return fakeNote;
            }
        }
        // A placeholder already stamped today is returned unchanged.
        if (fakeNote != null && TimeUtil.isToday(fakeNote.getCreateTime()))
            return fakeNote;
        long delayTime = ps.getLong("fake_note_delete_time", 0L);
        // If the note was deleted today, the current field is returned as it is, possibly null,
        // and no new one is chosen.
        if (TimeUtil.isToday(delayTime))
            return fakeNote;
        String name = null;
        // A cached note from an earlier day gives way to the last used template. Otherwise a name
        // chosen today is kept, falling back to the last used name.
        if (fakeNote != null && !TimeUtil.isToday(fakeNote.getCreateTime()))
            name = ps.getString("last_template_name", null);
        else {
            long delayTime2 = ps.getLong("fake_note_add_time", 0L);
            if (TimeUtil.isToday(delayTime2))
                name = ps.getString("fake_template_name", null);
            if (name == null)
                name = ps.getString("last_template_name", null);
        }
        if (!StringUtils.isBlank(name)) {
            // Example: the first call of a day, with last_template_name "slim" and nothing added
            // today, picks "slim", stores it with the add time and resets any old delete time.
            ps.putString("fake_template_name", name);
            long gen = System.currentTimeMillis();
            ps.putLong("fake_note_add_time", gen);
            if (delayTime != 0L)
                ps.putLong("fake_note_delete_time", 0L);
        } else {
            // With no name to use, today is marked as deleted, so later calls stop at the
            // delete-time check.
            long gen1 = System.currentTimeMillis();
            ps.putLong("fake_note_delete_time", gen1);
        }
        // A null or unknown name gives null here.
        fakeNote = (Note) fakeNotes.get(name);
        // The same Note objects are reused across days; their times and content are restamped at
        // most once per day, by the first call that picks them.
        if (fakeNote != null && !TimeUtil.isToday(fakeNote.getCreateTime())) {
            long gen = System.currentTimeMillis();
            fakeNote.setCreateTime(gen);
            fakeNote.setUpdateTime(gen);
            String tag = fakeNote.getTemplateName();
            // The content becomes a random slogan for the template, or null when none is
            // configured.
            String slogan = pickSlogan(tag);
            fakeNote.setContent(slogan);
        }
        return fakeNote;
    }

    public static Bitmap getTemplateImage(Context context, String templateName) {
        // Both image helpers delegate to TemplateCache and need no instance of this class.
        return TemplateCache.getInstance(context).loadBitmap(templateName);
    }

    public static Bitmap getIconImage(Context context, String templateName, int level) {
        String fileName = buildIconPath(templateName, level);
        return TemplateCache.getInstance(context).loadBitmap(fileName);
    }

    private static String buildIconPath(String s, int j) {
        // Example: level 2 with name "x" yields the third folder, the separator, then "x". A blank
        // name or a level of 4 or more gives null, and a negative level throws.
        if (!StringUtils.isBlank(s) && j < iconPaths.length) {
            StringBuilder builder = new StringBuilder(iconPaths[j]);
            builder.append(File.separator);
            builder.append(s);
            return builder.toString();
        } else {
            return null;
        }
    }

    private void applyDefaults(Template template) {
        // Waits for loading; if no stored template has this name, nothing is applied.
        Template defaultTemplate = getTemplate(template.getName());
        if (defaultTemplate != null) {
            Set keySet = defaultTemplate.getKeys();
            if (keySet != null && keySet.size() > 0) {
                for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    TemplateElement defaultEle = defaultTemplate.getFirstElement(key);
                    if (defaultEle != null) {
                        // Only the first element for each key serves as the default.
                        template.putDefault(key, defaultEle);
                    }
                }
            }
        }
    }


    /**
     * 初始化假日记
     */
    private void initFakeNotes() {
        // The one GUID generated here is shared by all three notes. Each also gets the empty
        // notebook GUID and the same flags value.
        String gen = NoteUtils.newGuid();
        String notebookGuid = NoteUtils.emptyGuid();

        Note fake_love = new Note();
        fake_love.setGuid(gen);
        fake_love.setNotebookGuid(notebookGuid);
        fake_love.setTemplateName("love");
        fake_love.setFlags(-2147483648L);
        fakeNotes.put("love", fake_love);

        Note fake_slim = new Note();
        fake_slim.setGuid(gen);
        fake_slim.setNotebookGuid(notebookGuid);
        fake_slim.setTemplateName("slim");
        fake_slim.setFlags(-2147483648L);
        fakeNotes.put("slim", fake_slim);

        Note fake_durex = new Note();
        fake_durex.setGuid(gen);
        fake_durex.setNotebookGuid(notebookGuid);
        fake_durex.setTemplateName("durex");
        fake_durex.setFlags(-2147483648L);
        fakeNotes.put("durex", fake_durex);
    }

    private void startLoading() {
        loaded = false;
        Thread thread = new Thread(new TemplateLoadTask(this));
        thread.setName("Load Templates");
        thread.start();
    }

    final boolean loadTemplatesFromDisk() {
        String rootPath = getTemplatesDir();
        File rootFile = new File(rootPath);

        File files[] = rootFile.listFiles();
        // A missing or empty folder makes the method build the defaults in memory and return
        // false, so the loader writes them out.
        if (files == null || files.length <= 0) {
            loadDefaultTemplates();
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String xml = null;
            try {
                xml = StringUtils.readFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unreadable or unparsable files are skipped; the method still returns true even if
            // none loaded.
            if (xml != null) {
                Template template = Template.fromXml(xml);
                if (template != null) {
                    // Keyed by the name inside the XML, not by the file name; when two files share
                    // a name, whichever listFiles returns last wins.
                    templates.put(template.getName(), template);
                }
            }
        }
        return true;
    }

    private void loadDefaultTemplates() {
        LoveTemplate loveTemplate = (LoveTemplate) Template.create("love");
        // Each default gets rate 3 plus the first entry of its data sources. That entry is used
        // only when the source is non-empty and the entry is a DataItem; otherwise the field stays
        // unset.
        loveTemplate.setRate(3);
        DataItem dataItem = null;
        ItemSource emotionSource = TemplateCache.getInstance(context).getDataSource("love_emotion");
        if (emotionSource != null && emotionSource.getCount() > 0) {
            Object itemObj = emotionSource.getItem(0);
            if (itemObj != null && itemObj instanceof DataItem) {
                dataItem = (DataItem) itemObj;
                loveTemplate.setEmotion(dataItem.getIdentifier(), dataItem.getName());
            }
        }

        ItemSource actionSource = TemplateCache.getInstance(context).getDataSource("love_event");
        if (actionSource != null && actionSource.getCount() > 0) {
            Object itemObj = actionSource.getItem(0);
            if (itemObj != null && itemObj instanceof DataItem) {
                dataItem = (DataItem) itemObj;
                loveTemplate.setEvent(dataItem.getIdentifier(), dataItem.getName());
            }
        }

        this.templates.put("love", loveTemplate);

        com.baidu.lifenote.template.SlimTemplate slimTemplate = (com.baidu.lifenote.template.SlimTemplate) Template.create("slim");
        slimTemplate.setRate(3);

        emotionSource = TemplateCache.getInstance(context).getDataSource("slim_emotion");
        if (emotionSource != null && emotionSource.getCount() > 0) {
            Object itemObj = emotionSource.getItem(0);
            if (itemObj != null && itemObj instanceof DataItem) {
                dataItem = (DataItem) itemObj;
                slimTemplate.setEmotion(dataItem.getIdentifier(), dataItem.getName());
            }
        }

        slimTemplate.setWeight("45.0");
        this.templates.put("slim", slimTemplate);

        DurexTemplate durexTemplate = (DurexTemplate) Template.create("durex");
        durexTemplate.setRate(3);

        ItemSource locationSource = TemplateCache.getInstance(context).getDataSource("durex_location");
        if (locationSource != null && locationSource.getCount() > 0) {
            Object itemObj = locationSource.getItem(0);
            if (itemObj != null && itemObj instanceof DataItem) {
                dataItem = (DataItem) itemObj;
                durexTemplate.setLocation(dataItem.getIdentifier(), dataItem.getName());
            }
        }

        ItemSource someoneSource = TemplateCache.getInstance(context).getDataSource("durex_someone");
        if (someoneSource != null && someoneSource.getCount() > 0) {
            Object itemObj = someoneSource.getItem(0);
            if (itemObj != null && itemObj instanceof DataItem) {
                dataItem = (DataItem) itemObj;
                durexTemplate.setSomeone(dataItem.getIdentifier(), dataItem.getName());
            }
        }

        this.templates.put("durex", durexTemplate);
    }

    final void saveAllTemplates() {
        Set set = templates.keySet();
        if (set != null && set.size() > 0) {
            Iterator iterator = set.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                String name = (String) iterator.next();
                // Passing false leaves the last used template preference untouched.
                writeTemplate(name, false);
            } while (true);
        }
    }

    private String getTemplatesDir() {
        // Resolves to the app's files folder plus Templates, created on demand. A failed mkdirs is
        // only logged, and the path is still returned.
        String filesDirPath = context.getFilesDir().getAbsolutePath();
        String rootPath = filesDirPath + File.separator + "Templates";
        File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            if (!rootFile.mkdirs()) {
                if (Config.enabled) NoteLog.error(TAG, "error:createNewFile" + rootFile.toString());
            }
        }
        return rootPath;
    }

    private String pickSlogan(String tag) {
        InputStream stream = null;
        String slogan = null;
        try {
            // The slogan config is reopened and parsed on every call; any failure is printed and
            // leaves slogan null.
            stream = context.getAssets().open("note.baidu.com/templates/slogan.config");
            ConfigFile configFile = new ConfigFile();
            configFile.load(stream);
            slogan = configFile.getString(tag, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (StringUtils.isBlank(slogan)) {
            return null;
        } else {
            // Alternatives are separated by the two literal characters $&, which the regex
            // escapes.
            String strings[] = slogan.split("\\$\\&");
            if (strings != null && strings.length > 0) {
                double seed = Math.random();
                // Math.random lies in [0, 1), so the index runs from 0 to length-1. With "A$&B$&C"
                // and a seed of 0.7, the index is 2 and "C" is chosen.
                int idx = (int) (seed * strings.length);
                slogan = strings[idx];
            }
            return slogan;
        }
    }
}

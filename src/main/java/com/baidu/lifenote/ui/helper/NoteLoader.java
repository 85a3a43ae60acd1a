/*
 * Seeds a fresh install with preset notes. It reads config.xml, builds Note objects with tags,
 * text, media and templates, then saves each one as a Draft. startLoading decides whether to seed,
 * picks the source (packaged assets, or a notes folder under the storage root when Config.enabled
 * and that folder's config.xml exists) and starts a worker thread. On that thread NoteLoadTask
 * calls loadNotes, then createDrafts, and then clears loading. Media files are hashed and copied
 * into the notes temp directory under a name built from that hash while parsing, and the drafts
 * later point at those same paths.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.DigestUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A helper for loading preset notes and saving them as drafts.
 */
public class NoteLoader {

    public static final String TAG = NoteLoader.class.getSimpleName();

    /**
     * This is the application context, because getInstance converts whatever context it receives,
     * so the singleton does not hold an activity.
     */
    private Context context;

    private static NoteLoader instance;

    /**
     * A raw list of Note objects. It is cleared by startLoading, filled by loadNotes on the worker
     * thread and read by createDrafts on that same thread.
     */
    private ArrayList notes;

    private XmlPullParserFactory parserFactory;

    /**
     * Set true by startLoading before starting the worker and set false by NoteLoadTask after
     * createDrafts, so a second startLoading cannot start an overlapping load. Volatile so the
     * reset made on the worker is seen by the caller's thread.
     */
    volatile boolean loading = false;

    // load notes from local files instead of assets
    private boolean useLocalFiles;

    /**
     * The notes list is created before the factory. If newInstance throws, parserFactory stays
     * null, and the later parse fails inside loadNotes's catch-all, which leaves no notes to
     * draft.
     */
    private NoteLoader(Context context) {
        this.context = context;
        // initialize XmlPullParserFactory
        try {
            notes = new ArrayList();
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            // Turns DOCTYPE processing off and enables the XmlPull relaxed feature, so config and
            // template files are read leniently.
            parserFactory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

        } catch (XmlPullParserException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "Create XmlPullParserFactory Fialed!!");
            }
        }
    }

    public static NoteLoader getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used; later calls return the same loader whatever
            // context they pass.
            instance = new NoteLoader(context.getApplicationContext());
        }
        return instance;
    }

    /*
     * Injects the preset notes once while no account is logged in.
     */
    public boolean startLoading() {
        // Returns false unless a worker thread is actually started by this call.
        boolean start = false;
        if (AccountUtil.isUnlogin(context)
                && PreferenceStore.getInstance(context).getBoolean("app_inject_notes", true)) {
            // The flag defaults to true and is cleared before any other check. Injection is
            // therefore tried at most once while the stored preference persists, even if existing
            // notes or a running load then skip it.
            PreferenceStore.getInstance(context).putBoolean("app_inject_notes", false);
        } else {
            return start;
        }

        // Seeds nothing when SyncHelper reports active notes.
        if (!SyncHelper.getInstance(context).hasActiveNotes()) {
            // clear loaded notes
            notes.clear();

            // use local notes
            File configFile = new File(getConfigPath());
            // Switches every later openAsset call to the local notes folder. getConfigPath and
            // openAsset("config.xml") resolve to the same file in that mode.
            if (Config.enabled && configFile.exists()) {
                useLocalFiles = true;
            }

            if (!loading) {
                loading = true;
                // loadNotes and createDrafts run on this worker, off the caller's thread.
                Thread t = new Thread(new NoteLoadTask(this));
                t.setName("Load Note Asset");
                t.start();
                start = true;
            }
        }
        return start;
    }

    /**
     * Loads the notes listed in config.xml.
     *
     * Should be called on a background thread.
     */
    final void loadNotes() {
        BufferedReader reader = null;
        XmlPullParser parser;

        try {
            // openAsset picks the source from useLocalFiles, so config.xml and every file it names
            // come from the same place.
            reader = new BufferedReader(new InputStreamReader(openAsset("config.xml")), 1024);
            parser = newPullParser();
            parser.setInput(reader);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Lowercasing makes tag matching case-insensitive, so <ITEM> and <item>
                        // both count.
                        String name = parser.getName().toLowerCase(Locale.getDefault());

                        if ("item".equals(name)) {
                            // parseNote consumes events up to the matching </item>, so the next()
                            // below resumes after that item. A null return from a failed item is
                            // skipped.
                            Note note = parseNote(parser);
                            if (note != null) {
                                notes.add(note);
                            }
                        }
                        break;

                }
                eventType = parser.next();
            }
            if (Config.enabled) {
                NoteLog.debug(TAG, notes.toString());
            }
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error: reloadNotes close reader failed!!");
                    }
                }
            }
        }
    }

    final void createDrafts() {
        Draft draft = null;
        Note note;
        // Size is read once so that i == size - 1 identifies the last note.
        int size = notes.size();
        for (int i = 0; i < size; ++i) {
            note = (Note) notes.get(i);
            draft = new Draft(context, null, null);
            // Long.MIN_VALUE is taken as an unset timestamp and replaced with the current time.
            if (draft.getTimestamp() == Long.MIN_VALUE) {
                draft.setTimestamp(System.currentTimeMillis());
            }
            draft.setContent(note.getContent());
            List tags = note.getTags();
            for (Object tag : tags) {
                draft.addNewTag(((Tag) tag).getName());
            }
            List resources = note.getResources();
            Resource res;
            for (Object object : resources) {
                res = (Resource) object;
                // Each resource is bound to its draft's guid. Its URI is rebuilt from the hash,
                // giving the same temp path parseResource copied the file to.
                res.setNoteGuid(draft.getGuid());
                String path = new StringBuilder(StorageUtils.getNotesTmpDir())
                        .append(File.separator)
                        .append(StorageUtils.toDataFileName(res.getHash()))
                        .toString();
                res.setUri(Uri.fromFile(new File(path)));
                draft.addResource(res);
            }
            // PRECREATE mode applies only to notes from packaged assets, not to those loaded from
            // the local folder.
            if (!useLocalFiles) {
                draft.setMode(Draft.DraftMode.PRECREATE);
            }
            draft.setTemplate(note.getTemplate());
            // Only the last saved draft carries the refresh action and the others get an empty
            // action. With three notes, indices 0 and 1 get "" and index 2 gets the refresh
            // action.
            if (i == size - 1) {
                draft.setAction("com.baidu.lifenote.action.REFRESH_NOTE");
            } else {
                draft.setAction("");
            }
            NoteCreateHelper.getInstance().saveDraft(draft, context);
        }
    }

    private Note parseNote(XmlPullParser parser) {
        List tags = new ArrayList();
        List resources = new ArrayList();

        Note note = new Note();
        note.setTags(tags);
        note.setResources(resources);

        try {
            // Starts just after the <item> start tag and reads children until </item> or the
            // document ends.
            int eventType = parser.next();
            boolean end = false;
            while (eventType != XmlPullParser.END_DOCUMENT && !end) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        String name = parser.getName().toLowerCase(Locale.getDefault());
                        if ("tag".equals(name)) {
                            // parse tags
                            Tag tag = null;
                            int attributeCount = parser.getAttributeCount();
                            // Every "name" attribute on a <tag> element adds a Tag, so one element
                            // can add several. Elements without one add nothing.
                            if (attributeCount > 0) {
                                for (int i = 0; i < attributeCount; ++i) {
                                    String key = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(i);
                                    if ("name".equals(key)) {
                                        tag = new Tag();
                                        tag.setName(value);
                                        tags.add(tag);
                                    }
                                }
                            }
                        } else if ("text".equals(name)) {
                            // optional
                            int attributeCount = parser.getAttributeCount();
                            if (attributeCount > 0) {
                                for (int i = 0; i < attributeCount; ++i) {
                                    String key = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(i);
                                    // A later <text> element with a title overwrites earlier
                                    // content.
                                    if ("title".equals(key)) {
                                        note.setContent(value);
                                    }
                                }
                            }
                        } else if ("media".equals(name)) {
                            Resource resource = parseResource(parser);
                            if (resource != null) {
                                resources.add(resource);
                            }
                        } else if ("template".equals(name)) {
                            Template template = parseTemplate(parser);
                            if (template != null) {
                                // The template's name is also stored as the note's template title.
                                note.setTemplateTitle(template.getName());
                                note.setTemplate(template);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName().toLowerCase(Locale.getDefault());
                        if ("item".equals(name)) {
                            end = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any exception discards the whole item, and loadNotes skips a null result.
            note = null;
        }

        return note;
    }

    private Resource parseResource(XmlPullParser parser) {
        Resource resource = null;
        // parse media attributes
        int attributeCount = parser.getAttributeCount();
        // A <media> element with no attributes yields null. With attributes it yields a Resource
        // even if no name attribute is present.
        if (attributeCount > 0) {
            resource = new Resource();
            for (int i = 0; i < attributeCount; ++i) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);

                if ("type".equals(key)) {
                    resource.setMimeType(value);
                } else if ("name".equals(key)) {
                    // The name attribute drives three steps in order. First the file's MD5 becomes
                    // the hash, then the image bounds are read, then the file is copied to a temp
                    // name derived from that hash, so the hash must be set before the copy path is
                    // built.
                    setResourceHash(resource, value);
                    setBitmapSize(resource, value);
                    // copy asset media files to local cache
                    String fileName = StorageUtils.toDataFileName(resource.getHash());
                    copyAsset(value, new StringBuilder(StorageUtils.getNotesTmpDir())
                            .append(File.separator)
                            .append(fileName).toString());
                }
            }
        }

        return resource;
    }

    private Template parseTemplate(XmlPullParser parser) {
        Template template = null;
        // parse template attributes
        int attributeCount = parser.getAttributeCount();
        if (attributeCount > 0) {
            for (int i = 0; i < attributeCount; ++i) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                // Each "file" attribute is read as a template, so the last one wins. On an
                // IOException the stack trace is printed and that attribute contributes nothing.
                if ("file".equals(key)) {
                    try {
                        template = Template.fromXml(StringUtils.readStream(openAsset(value)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return template;
    }

    private void setResourceHash(Resource resource, String fileName) {
        InputStream inputStream;
        try {
            inputStream = openAsset(fileName);
        } catch (Exception e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "setHashcode exception: " + e.getMessage());
            }
            // If the file cannot be opened, the error is logged and the resource keeps no hash.
            return;
        }
        resource.setHash(DigestUtil.md5(inputStream));
    }

    private void setBitmapSize(Resource resource, String fileName) {

        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is decoded, so outWidth and outHeight are filled without
            // allocating the pixels.
            options.inJustDecodeBounds = true;
            inputStream = openAsset(fileName);
            BitmapFactory.decodeStream(inputStream, null, options);

            ResourceAttributes attributes = new ResourceAttributes();
            attributes.setWidth(options.outWidth);
            attributes.setHeight(options.outHeight);
            resource.setAttributes(attributes);
        } catch (Exception e) {
            // the resource keeps no size
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "Error: setBitmapSize close failed!!");
                }
            }
        }
    }

    private void copyAsset(String fileName, String path) {
        InputStream inputStream = null;
        try {
            inputStream = openAsset(fileName);
            // The destination must match the path createDrafts builds for the same hash, or the
            // draft's URI points at a missing file.
            StorageUtils.copyStream(inputStream, new FileOutputStream(new File(path)));
        } catch (Exception e) {
            // the file is not copied
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "Error: setBitmapSize close failed!!");
                }
            }
        }
    }

    private InputStream openAsset(String fileName) throws IOException {
        InputStream inputStream;
        if (useLocalFiles) {
            // Local mode reads <root>/notes/<fileName>; asset mode reads the file from a fixed
            // folder inside the APK assets.
            String localPath = new StringBuilder(getNotesDir())
                    .append(File.separator)
                    .append(fileName)
                    .toString();
            inputStream = new FileInputStream(localPath);
        } else {
            String assetPath = "app.example/notes" + File.separator + fileName;
            inputStream = context.getAssets().open(assetPath);
        }

        return inputStream;
    }

    private XmlPullParser newPullParser() throws XmlPullParserException {
        return parserFactory.newPullParser();
    }

    private static String getNotesDir() {
        return new StringBuilder(StorageUtils.getRootDir()).append(File.separator).append("notes").toString();
    }

    /**
     * startLoading's existence check on this path is what turns on local mode.
     */
    private static String getConfigPath() {
        return new StringBuilder(getNotesDir()).append(File.separator).append("config.xml").toString();
    }

}

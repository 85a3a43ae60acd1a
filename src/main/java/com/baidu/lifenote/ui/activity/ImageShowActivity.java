package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.helper.NoteQueryHelper;
import com.baidu.lifenote.ui.widget.ImageViewPager;
import com.baidu.lifenote.util.BitmapCache;
import com.baidu.lifenote.util.DeviceUtil;
import com.baidu.lifenote.util.ImageUtil;
import com.baidu.lifenote.util.SafeHandler;
import com.baidu.lifenote.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the images of one note. The note is read and bitmaps decoded through loaderHandler, and
 * results are passed to uiHandler.
 */
public class ImageShowActivity extends BaseNoteActivity implements View.OnClickListener {
    private NoteQueryHelper notesHelper;

    /**
     * Holds only IMAGE resources, in the order the helper returns them.
     */
    List imageList;
    Map pendingImageMap;

    ImageViewPager imagePager;
    ImagePagerAdapter pagerAdapter;

    private String noteGuid;
    BitmapCache bitmapCache;

    private ImageView backButtonImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        imagePager = (ImageViewPager) findViewById(R.id.image_show_container);
        backButtonImage = (ImageView) findViewById(R.id.image_show_back_btn);
        backButtonImage.setOnClickListener(this);
        bitmapCache = new BitmapCache(getApplicationContext());
        imageList = new ArrayList();
        pendingImageMap = new ConcurrentHashMap();
        Intent intent = getIntent();
        if (intent != null) {
            noteGuid = intent.getStringExtra("note_guid");
            // Loading is posted rather than run inline. A null or empty guid is ignored when the
            // message is handled.
            loaderHandler.obtainMessage(LOAD_NOTE_DATA, noteGuid).sendToTarget();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isFinishing()) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed first, so no queued load reaches the helper after it is
        // closed or the cache after it is cleared.
        loaderHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (notesHelper != null) {
            notesHelper.close();
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        return false;
    }

    /**
     * Message codes shared by both handlers must stay distinct. PREPARE_MEDIAS_DATA (2) and
     * INSTANTIATE_ITEM go to uiHandler; the LOAD codes come here.
     */
    private static final int LOAD_NOTE_DATA = 1;
    private static final int LOAD_ONE_IMAGE = 3;
    private static final int INSTANTIATE_ITEM = 4;

    /**
     * Handles loaderHandler messages: loading the note's resource list, and decoding one image
     * into bitmapCache.
     */
    final void handleMessage(Message msg) {
        switch (msg.what) {
        case LOAD_NOTE_DATA: {
            String newNoteGuid = (String) msg.obj;
            if (!StringUtil.isEmpty(newNoteGuid)) {
                // The new helper is assigned before the old one is closed, so notesHelper never
                // refers to a closed helper.
                NoteQueryHelper oldNotesHelper = notesHelper;
                notesHelper = createNotesHelper(newNoteGuid);
                if (oldNotesHelper != null) {
                    oldNotesHelper.close();
                }
                // Images are appended to imageList. A null resource list sends nothing to the UI.
                List resources = notesHelper.getNoteResources(0);
                if (resources != null) {
                    Iterator iterator = resources.iterator();
                    while (iterator.hasNext()) {
                        Resource resource = (Resource) iterator.next();
                        if (Resource.ResourceType.IMAGE == resource.getType()) {
                            imageList.add(resource);
                        }
                    }
                    uiHandler.sendEmptyMessage(PREPARE_MEDIAS_DATA);
                }
            }
            break;
        }
        case LOAD_ONE_IMAGE: {
            Resource resource = (Resource) msg.obj;
            if (resource != null) {
                String hash = resource.getHash();
                ImageUtil.Options options = new ImageUtil.Options();
                // Decoded to screen width in RGB_565, at 2 bytes per pixel. A 1080x1920 bitmap
                // then takes about 4 MB instead of about 8 MB in ARGB_8888.
                options.targetWidth = DeviceUtil.getDisplayWidth(getApplicationContext());
                options.scaleType = ImageUtil.Options.ScaleType.SCALE_ASPECT_FILL;
                options.preferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = notesHelper.loadBitmap(resource.getId(), hash, options);
                // Keyed by the resource hash, which is also what INSTANTIATE_ITEM carries, so the
                // UI looks up the same key.
                bitmapCache.put(hash, bitmap);
                uiHandler.obtainMessage(INSTANTIATE_ITEM, hash).sendToTarget();
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.image_show_back_btn: {
            finish();
            break;
        }
        default:
            break;
        }
    }

    private static final int PREPARE_MEDIAS_DATA = 2;

    SafeHandler loaderHandler = new ImageLoaderHandler(this);

    private Handler uiHandler = new ImageShowUiHandler(this);
}

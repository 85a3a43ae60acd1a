/*
 * Shows a note's images one per page in a swipeable pager, decoding each bitmap off the UI thread.
 * onCreate sends LOAD_NOTE_DATA with the note guid to loaderHandler. That handler keeps the note's
 * IMAGE resources in imageList and then sends PREPARE_MEDIAS_DATA to uiHandler, which installs
 * ImagePagerAdapter. When a page's bitmap is not in bitmapCache, the adapter parks its ImageView
 * in pendingImageMap under the resource hash and sends LOAD_ONE_IMAGE. The loader decodes and
 * caches the bitmap, then sends INSTANTIATE_ITEM back, and uiHandler fills the parked view.
 * onDestroy drops queued messages on both handlers, closes the note helper and clears the cache.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.net.Uri;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.AsyncMessageHandler;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.widget.ImageViewPager;
import com.baidu.lifenote.util.ImageCache;
import com.baidu.lifenote.util.ImageCacheParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageShowActivity extends BaseNoteActivity implements View.OnClickListener {
    private NoteHelper notesHelper;

    /**
     * Only IMAGE resources, in the order the helper returned them; the page index is the list
     * index.
     */
    List imageList;
    /**
     * Maps resource hash to the page view still waiting for its bitmap. Because it is keyed by
     * hash, two pages with the same hash keep only the later view here, and only that view is
     * filled.
     */
    Map pendingImageMap;

    ImageViewPager imagePager;
    ImagePagerAdapter pagerAdapter;

    private String noteGuid;
    /**
     * Keyed by resource hash, shared by the loader (writes) and the UI handler and adapter
     * (reads).
     */
    ImageCache bitmapCache;

    private ImageView backButtonImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        imagePager = (ImageViewPager) findViewById(R.id.image_show_container);
        backButtonImage = (ImageView) findViewById(R.id.image_show_back_btn);
        backButtonImage.setOnClickListener(this);
        bitmapCache = new ImageCache(new ImageCacheParams(getApplicationContext()));
        imageList = new ArrayList();
        pendingImageMap = new ConcurrentHashMap();
        Intent intent = getIntent();
        if (intent != null) {
            noteGuid = intent.getStringExtra("note_guid");
            // A missing guid is still sent; LOAD_NOTE_DATA then ignores it through the isBlank
            // check.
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
        // Clearing both queues first means no queued load or UI update runs after the helper is
        // closed and the cache cleared.
        loaderHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (notesHelper != null) {
            notesHelper.close();
        }
        if (bitmapCache != null) {
            bitmapCache.clearCache();
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        return false;
    }

    /**
     * LOAD_NOTE_DATA and LOAD_ONE_IMAGE go to loaderHandler; INSTANTIATE_ITEM and
     * PREPARE_MEDIAS_DATA go to uiHandler. All four what codes differ.
     */
    private static final int LOAD_NOTE_DATA = 1;
    private static final int LOAD_ONE_IMAGE = 3;
    private static final int INSTANTIATE_ITEM = 4;

    final void handleMessage(Message msg) {
        switch (msg.what) {
        case LOAD_NOTE_DATA: {
            String newNoteGuid = (String) msg.obj;
            if (!StringUtils.isBlank(newNoteGuid)) {
                // The new helper is assigned before the old one is closed, so notesHelper never
                // points at a closed helper during the swap.
                NoteHelper oldNotesHelper = notesHelper;
                notesHelper = createNotesHelper(newNoteGuid);
                if (oldNotesHelper != null) {
                    oldNotesHelper.close();
                }
                List resources = notesHelper.getResourcesByNoteGuid(newNoteGuid);
                // On a null list no PREPARE_MEDIAS_DATA is sent, so the pager never gets an
                // adapter.
                if (resources != null) {
                    Iterator iterator = resources.iterator();
                    while (iterator.hasNext()) {
                        Resource resource = (Resource) iterator.next();
                        if (Resource.ResourceType.IMAGE == resource.getResourceType()) {
                            imageList.add(resource);
                        }
                    }
                    // Sent only after imageList is fully filled, so the adapter's getCount sees
                    // every image from the start.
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
                // Decoding targets the display width. RGB_565 takes 2 bytes per pixel instead of
                // ARGB_8888's 4, so a 720x1280 bitmap needs 1,843,200 bytes instead of 3,686,400.
                options.reqWidth = AppInfoUtil.getDisplayWidth(getApplicationContext());
                options.scaleType = ImageUtil.Options.ScaleType.SCALE_ASPECT_FILL;
                options.preferredConfig = Bitmap.Config.RGB_565;
                // The resource is addressed as the helper's base URI plus
                // "<noteGuid>/resources/<hash>".
                Bitmap bitmap = ImageUtil.loadUriBitmap(getApplicationContext(), Uri.withAppendedPath(
                        notesHelper.getUri(), noteGuid + "/resources/" + hash), options);
                // The bitmap is cached before INSTANTIATE_ITEM is posted, so the UI handler finds
                // it by the same hash.
                bitmapCache.addBitmapToCache(hash, bitmap);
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

    /**
     * Field initializers run before onCreate, so loaderHandler already exists when onCreate posts
     * to it.
     */
    AsyncMessageHandler loaderHandler = new ImageLoaderHandler(this);

    /**
     * Created during construction on the main thread, so its messages run on the UI thread.
     */
    private Handler uiHandler = new ImageShowUiHandler(this);

    /**
     * Runs the LOAD messages on the shared background thread.
     */
    static class ImageLoaderHandler extends AsyncMessageHandler {
        final ImageShowActivity activity;

        ImageLoaderHandler(ImageShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleMessage(msg);
        }
    }

    /**
     * PREPARE_MEDIAS_DATA installs the pager adapter; INSTANTIATE_ITEM shows a decoded image on the
     * page that is waiting for its hash.
     */
    static class ImageShowUiHandler extends Handler {
        final ImageShowActivity activity;

        ImageShowUiHandler(ImageShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PREPARE_MEDIAS_DATA:
                activity.pagerAdapter = new ImagePagerAdapter(activity);
                activity.imagePager.setAdapter(activity.pagerAdapter);
                break;
            case INSTANTIATE_ITEM: {
                String hash = (String) msg.obj;
                // remove() both reads and unregisters the view, so each parked view is filled at
                // most once.
                ImageView imageView = (ImageView) activity.pendingImageMap.remove(hash);
                if (imageView != null) {
                    imageView.setImageBitmap(activity.bitmapCache.getBitmapFromMemCache(hash));
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * One page per image resource. A page whose bitmap is not cached yet waits in pendingImageMap
     * while the loader decodes it.
     */
    static class ImagePagerAdapter extends PagerAdapter {
        final ImageShowActivity activity;

        ImagePagerAdapter(ImageShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Resource resource = (Resource) activity.imageList.get(position);
            ImageView imageView = new ImageView(activity);
            // On a cache hit the page shows at once and no loader message is sent.
            Bitmap bitmap = activity.bitmapCache.getBitmapFromMemCache(resource.getHash());
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                activity.pendingImageMap.put(resource.getHash(), imageView);
                activity.loaderHandler.obtainMessage(LOAD_ONE_IMAGE, resource).sendToTarget();
            }
            // Each page fills the pager in both dimensions.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The ImageView is its own page key, as returned from instantiateItem.
            return view == object;
        }
    }
}

/*
 * Keeps an ordered list of ImageItem for the draft: seeded once from the panel's ItemSource, grown
 * from the gallery picker or the camera, and updated from preview results, never past
 * MAX_IMAGE_COUNT by those additions. After each accepted result it refreshes the grid adapter,
 * restarts ImageLoadTask over the list and reports the first image and the count to the listener.
 * Committing, on hideToolBar and onSetup, waits for a running load task, saves the images that
 * still lack a result and sends one EditedImage per list position. contextRef holds only an
 * application context, so a commit can save images without keeping the Activity.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.gallery.ImageInfo;
import com.baidu.lifenote.gallery.ImageLoader;
import com.baidu.lifenote.gallery.ImageSelectorActivity;
import com.baidu.lifenote.template.items.ImageDataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 图片面板：显示草稿中的图片（最多 5 张），可从相册或相机添加、预览编辑、删除。
 * <p/>
 * 回调结果：0 EditedImage[]（提交），2 删除的位置，3 Object[]{第一张图片 Uri, 图片数}，4 操作状态。
 */
public class ImagePanel extends Panel {

    /**
     * Serves as the limit for adding images in onLaunchResult and as the grid's column count, so a
     * full set fills a single row.
     */
    static final int MAX_IMAGE_COUNT = 5;

    /**
     * Matched against the request code after its low 16 bits are taken in onLaunchResult.
     */
    static final int REQUEST_GALLERY = 100;
    static final int REQUEST_CAMERA = 101;
    static final int REQUEST_PREVIEW = 103;

    /**
     * List order is the order reported to the listener and the index used by preview results and
     * by the committed array.
     */
    ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

    ImagePanelAdapter imageAdapter;

    /**
     * Non-null while a load runs; cleared in onImagesLoaded and cancelled before a new load
     * starts.
     */
    ImageLoadTask loadTask;

    WeakReference<Context> contextRef;

    // 相机照片的输出位置
    private Uri photoUri;

    // 草稿中的图片是否已读入
    private boolean itemsRead;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An application context, so the weak reference never points at the Activity itself.
        contextRef = new WeakReference<Context>(activity.getApplicationContext());
        readItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        ImageChooserClickListener chooserListener = new ImageChooserClickListener(this);
        Button galleryButton = new Button(context);
        galleryButton.setId(R.id.image_panel_choose_gallery);
        galleryButton.setText(R.string.image_source_gallery);
        galleryButton.setOnClickListener(chooserListener);
        buttons.addView(galleryButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button cameraButton = new Button(context);
        cameraButton.setId(R.id.image_panel_choose_camera);
        cameraButton.setText(R.string.image_source_camera);
        cameraButton.setOnClickListener(chooserListener);
        buttons.addView(cameraButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView gridView = new GridView(context);
        gridView.setId(R.id.image_gridview);
        gridView.setNumColumns(MAX_IMAGE_COUNT);
        imageAdapter = new ImagePanelAdapter(context, imageItems, new ImageLoader(context), MAX_IMAGE_COUNT,
                new ImageRemoveListener(this));
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new ImageItemClickListener(this));
        layout.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageAdapter = null;
    }

    /**
     * 读入面板数据（草稿中的图片）。草稿中已有的图片不再另存，它的结果就是它自己。
     */
    private void readItems() {
        // readItems is called from both onAttach and onLaunchResult; the flag stops a second call
        // from adding the draft images again.
        if (itemsRead) {
            return;
        }
        itemsRead = true;
        ItemSource source = getData();
        if (source != null) {
            for (int i = 0; i < source.getCount(); i++) {
                Object obj = source.getItem(i);
                if (obj instanceof ImageDataItem) {
                    ImageDataItem data = (ImageDataItem) obj;
                    ImageItem item = new ImageItem();
                    item.uri = data.getUri();
                    item.path = data.getExtendedParams();
                    // Because each draft image gets a result here, commitImages does not save it
                    // again.
                    EditedImage result = new EditedImage();
                    result.original = item.uri;
                    result.saved = item.uri;
                    result.sourcePath = item.path;
                    result.orientation = item.getOrientation();
                    result.width = data.getWidth();
                    result.height = data.getHeight();
                    item.putResult(result);
                    imageItems.add(item);
                }
            }
        }
    }

    void setState(int state) {
        PanelCallback callback = getListener();
        if (callback != null) {
            callback.onResult(this, 4, state);
        }
    }

    void onImagesLoaded() {
        // With the field cleared, commitImages no longer waits on this task.
        loadTask = null;
        if (imageAdapter != null) {
            imageAdapter.setItems(imageItems);
            imageAdapter.notifyDataSetChanged();
        }
        reportImages();
    }

    void reloadImages() {
        // The task gets the same list object that the panel keeps changing.
        loadTask = new ImageLoadTask(this, imageItems);
        loadTask.execute();
    }

    void chooseFromGallery(int max) {
        Intent intent = new Intent(getActivity(), ImageSelectorActivity.class);
        intent.putExtra("max_selected_count", max);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    void openCamera() {
        // The camera writes to this Uri, and the REQUEST_CAMERA branch reads it back from the
        // field.
        photoUri = StorageUtils.newPhotoUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onLaunchResult(Context context, int requestCode, int resultCode, Intent data) {
        super.onLaunchResult(context, requestCode, resultCode, data);
        // Cancelled or failed requests change nothing and report nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Takes a fresh application context from the caller, and readItems seeds the list if
        // onAttach has not done so yet.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        readItems();
        // 从面板发起的请求，高位带有 fragment 序号
        switch (requestCode & 0xffff) {
            case REQUEST_GALLERY:
                String[] paths = data != null ? data.getStringArrayExtra("selected_image_paths") : null;
                if (paths == null) {
                    return;
                }
                for (String path : paths) {
                    // Paths past the cap are dropped: with 3 images and 4 chosen, only the first 2
                    // are added.
                    if (imageItems.size() < MAX_IMAGE_COUNT) {
                        ImageItem item = new ImageItem();
                        item.uri = Uri.fromFile(new File(path));
                        imageItems.add(item);
                    }
                }
                break;
            case REQUEST_CAMERA:
                // No image is added if the list is already full or no photo Uri was recorded.
                if (photoUri == null || imageItems.size() >= MAX_IMAGE_COUNT) {
                    return;
                }
                ImageItem item = new ImageItem();
                item.uri = photoUri;
                // 刚拍的照片记录当前位置
                item.flagged = true;
                imageItems.add(item);
                // Cleared so a later camera result cannot add the same photo twice.
                photoUri = null;
                break;
            case REQUEST_PREVIEW:
                ArrayList<ImageInfo> infos = data != null ? data.<ImageInfo>getParcelableArrayListExtra("image_list") : null;
                if (infos == null) {
                    return;
                }
                for (ImageInfo info : infos) {
                    // info.total is read as the list position, info.tag as the new path and
                    // info.index as added rotation; out-of-range positions are skipped. For
                    // non-negative values % 360 keeps the sum below 360, so 270 plus 180 gives 90.
                    if (info.total >= 0 && info.total < imageItems.size()) {
                        ImageItem edited = imageItems.get(info.total);
                        edited.path = info.tag;
                        edited.extraRotation = (edited.extraRotation + info.index) % 360;
                    }
                }
                break;
            default:
                return;
        }
        // The running load works on the old list state, so it is cancelled before reloadImages
        // starts another.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The adapter is null while the view is destroyed; the list still changes and is shown
        // when the view is rebuilt.
        if (imageAdapter != null) {
            imageAdapter.setItems(imageItems);
            imageAdapter.notifyDataSetChanged();
        }
        reloadImages();
        // Reported at once, and again from onImagesLoaded when the load finishes.
        reportImages();
    }

    /**
     * 通知第一张图片和图片数（工具栏缩略图和角标）
     */
    private void reportImages() {
        PanelCallback callback = getListener();
        if (callback != null) {
            // An empty list reports a null first Uri with a count of 0.
            Uri first = imageItems.isEmpty() ? null : imageItems.get(0).uri;
            callback.onResult(this, 3, new Object[]{first, Integer.valueOf(imageItems.size())});
        }
    }

    /**
     * 提交：等待图片保存完成，把每张图片的结果按位置交给回调
     */
    private void commitImages() {
        PanelCallback callback = getListener();
        if (callback == null) {
            return;
        }
        if (loadTask != null) {
            // get blocks the calling thread until the load ends, so its results are in place
            // before they are read; a cancelled or failed load leaves its items to be saved below.
            try {
                loadTask.get();
            } catch (Exception e) {
                // cancelled or failed: the images without result are saved below
            }
        }
        // If the context has been collected, items without a result cannot be saved and fall to
        // the empty EditedImage below.
        Context context = contextRef != null ? contextRef.get() : null;
        int size = imageItems.size();
        EditedImage[] images = new EditedImage[size];
        for (int i = 0; i < size; i++) {
            ImageItem item = imageItems.get(i);
            EditedImage result = item.getResult();
            if (result == null && context != null) {
                result = item.save(context);
                if (result != null) {
                    item.putResult(result);
                }
            }
            // An empty EditedImage keeps the array the same length as the list, so each index
            // still matches its image.
            if (result == null) {
                result = new EditedImage();
            } else {
                // Only real results are marked checked, given a JPEG type when none is set, and
                // carry the item's path as description.
                result.checked = true;
                if (result.mimeType == null) {
                    result.mimeType = "image/jpeg";
                }
                result.description = item.path;
            }
            images[i] = result;
        }
        callback.onResult(this, 0, images);
        reportImages();
    }

    @Override
    public void showToolBar() {
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.selectItemsByType(getType());
        }
    }

    @Override
    public void hideToolBar() {
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.clearItemsByType(getType());
        }
        // Leaving the panel commits the images after the toolbar items for this type are cleared.
        commitImages();
    }

    @Override
    public void onSetup() {
        commitImages();
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }
}

/*
 * Reads the selection limit from the max_selected_count extra and hands image loading to an
 * ImageScanThread. On its first call, updateFolderList receives a folder-to-images map and a
 * folder list and shows the first folder's images in the grid. Selections live in selectedImages
 * in tap order, capped at maxSelected. The grid asks this activity about them through
 * ImageSelectionListener, and the ok button and preview label are enabled only while something is
 * selected. Ok returns the chosen paths; preview opens ImagePreviewActivity with request code 1
 * and takes its edited selection back.
 */
package com.baidu.lifenote.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.activity.BaseNoteActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick images from the device's image folders.
 */
public class ImageSelectorActivity extends BaseNoteActivity implements
        View.OnClickListener, FolderSelectListener, ImageSelectionListener
{
    private TextView okButton;
    
    private GridView gridView;
    
    private TextView previewText;
    
    ImageView folderArrow;
    
    TextView folderNameText;
    
    View folderContent;
    
    ListView folderListView;
    
    private ImageLoader imageLoader;
    
    // image data
    private HashMap folderImages;
    
    FolderListAdapter folderAdapter;
    
    ImageGridAdapter imageAdapter;
    
    /**
     * Kept in selection order. contains and remove rely on ImageInfo.equals, and
     * returnSelectedImages keeps this order.
     */
    private final ArrayList selectedImages = new ArrayList();
    
    private int maxSelected = 5;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.gallery_image_folder_preview_activity);
        
        // handle extras
        Intent intent = getIntent();
        // If the extra is absent, the limit stays 5.
        maxSelected = intent.getIntExtra("max_selected_count", 5);
        
        // The application context is used so that the loader, which keeps its context, holds no
        // reference to this activity.
        imageLoader = new ImageLoader(this.getApplicationContext());
        
        // initViews runs first so every view field is set before any folder data can arrive.
        initViews();
        loadImages();
    }
    
    private void initViews()
    {
        findViewById(R.id.cancel).setOnClickListener(this);
        okButton = (TextView)findViewById(R.id.ok);
        okButton.setEnabled(false);
        okButton.setOnClickListener(this);
        
        gridView = (GridView)findViewById(R.id.image_gridview);
        gridView.setOnItemClickListener(new ImageGridClickListener(this));
        
        findViewById(R.id.footer_bar).setOnClickListener(this);
        findViewById(R.id.current_folder).setOnClickListener(this);
        folderArrow = (ImageView)findViewById(R.id.folder_arrow);
        folderNameText = (TextView)findViewById(R.id.folder_name_tv);
        previewText = (TextView)findViewById(R.id.preview_tv);
        previewText.setEnabled(false);
        previewText.setOnClickListener(this);
        
        folderContent = findViewById(R.id.folder_content);
        
        folderListView = (ListView)findViewById(R.id.folder_listview);
        folderListView.setOnItemClickListener(new FolderItemClickListener(this));
        
        // Sets the disabled state and plain text for the empty selection.
        updateSelectionState();
    }
    
    private void loadImages()
    {
        new ImageScanThread(this).start();
    }
    
    void updateFolderList(HashMap data, ArrayList folders)
    {
        // folderImages must be assigned before the adapter is created. Creating FolderListAdapter
        // selects folder 0 at once, which runs onSelectedFolder and then showFolderImages, and
        // that reads folderImages. This method sets adapters, so it must run on the UI thread.
        folderImages = data;
        if (folderAdapter == null)
        {
            // init folder list
            folderAdapter = new FolderListAdapter(this, folders, imageLoader, this);
            folderListView.setAdapter(folderAdapter);
        }
        else
        {
            folderAdapter.setFolders(folders);
        }
    }
    
    @Override
    public void onSelectedFolder(FolderInfo folder)
    {
        folderNameText.setText(folder.getDisplayName(getApplicationContext()));
        showFolderImages(folder.getName());
    }
    
    private void showFolderImages(String folderName)
    {
        // A name with no entry gives null, which ImageGridAdapter treats as an empty grid. Only
        // the first call creates the adapter; later calls swap its list.
        ArrayList images = (ArrayList)folderImages.get(folderName);
        if (imageAdapter == null)
        {
            imageAdapter = new ImageGridAdapter(this, images, imageLoader, this);
            gridView.setAdapter(imageAdapter);
        }
        else
        {
            imageAdapter.setImages(images);
        }
    }
    
    @Override
    public boolean isSelectedImage(ImageInfo image)
    {
        return selectedImages.contains(image);
    }
    
    @Override
    public boolean onSelectImage(ImageInfo image)
    {
        // With maxSelected 5 and five images chosen, a sixth tap shows a toast naming the limit
        // and returns false, so the grid leaves that box unchecked.
        if (selectedImages.size() >= maxSelected)
        {
            Toast.makeText(this.getApplicationContext(),
                    getString(R.string.gallery_max_cout_text, maxSelected), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (selectedImages.add(image))
        {
            updateSelectionState();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onUnselectImage(ImageInfo image)
    {
        // Removing an image that is not selected returns false and changes nothing.
        if (selectedImages.remove(image))
        {
            updateSelectionState();
            return true;
        }
        return false;
    }
    
    private void updateSelectionState()
    {
        int n = selectedImages.size();
        // With 2 chosen and a limit of 5, gallery_finish is formatted with 2 and 5. At 0, both
        // controls are disabled and the plain finish text comes back.
        if (n > 0)
        {
            okButton.setEnabled(true);
            previewText.setEnabled(true);
            okButton.setText(getString(R.string.gallery_finish, n, maxSelected));
        }
        else
        {
            okButton.setEnabled(false);
            previewText.setEnabled(false);
            okButton.setText(R.string.gallery_finish_text);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel:
                finish();
                break;
            case R.id.ok:
                returnSelectedImages();
                break;
            case R.id.current_folder:
                // current_folder toggles the folder panel according to its current visibility.
                if (folderListView.getVisibility() == View.VISIBLE)
                {
                    hideFolderList();
                }
                else
                {
                    showFolderList();
                }
                break;
            case R.id.preview_tv:
                // Preview opens at index 0 of the current selection. previewImage also sends the
                // selection, the limit and select mode.
                previewImage(selectedImages, 0);
                break;
            case R.id.folder_content:
                // Taps on folder_content are ignored while a panel animation is running.
                if (!animating)
                {
                    hideFolderList();
                }
                break;
            default:
                break;
        }
    }
    
    private void returnSelectedImages()
    {
        Intent intent = new Intent();
        int count = selectedImages.size();
        // Paths follow selection order and go back to the caller as RESULT_OK before the activity
        // finishes.
        String[] imagePaths = new String[count];
        for (int i = 0; i < count; i++)
        {
            imagePaths[i] = ((ImageInfo)selectedImages.get(i)).path;
        }
        intent.putExtra("selected_image_paths", imagePaths);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    void previewImage(ArrayList images, int index)
    {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("image_list", images);
        intent.putExtra("display_position", index);
        intent.putExtra("is_select_mode", true);
        
        intent.putExtra("max_selected_count", maxSelected);
        intent.putExtra("selected_image_list", selectedImages);
        
        // Request code 1 matches the case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        // A returned list replaces the whole selection, and the grid then rebinds
                        // so its checkboxes match. imageAdapter must already exist by this point.
                        ArrayList temp = data
                                .getParcelableArrayListExtra("selected_image_list");
                        if (temp != null)
                        {
                            selectedImages.clear();
                            selectedImages.addAll(temp);
                            updateSelectionState();
                            imageAdapter.notifyDataSetChanged();
                        }
                        
                        // clicked_ok true finishes at once with the updated selection.
                        if (data.getBooleanExtra("clicked_ok", false))
                        {
                            returnSelectedImages();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes an open folder panel; otherwise it goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && folderListView.getVisibility() == View.VISIBLE)
        {
            hideFolderList();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    // Animation
    private Animation showAnimation;
    
    private Animation hideAnimation;
    
    boolean animating;
    
    private void showFolderList()
    {
        // Calls while animating is true are ignored.
        if (!animating)
        {
            folderListView.setVisibility(View.VISIBLE);
            
            // arrow
            folderArrow.setImageResource(R.drawable.gallery_myphoto_arrow_selected);
            // The opaque form of the colour used at 0xCC alpha for the selected folder row.
            folderNameText.setTextColor(0xFF2587F5);
            
            // Built once and reused. It starts one parent height below its place and slides up,
            // slowing at the end.
            if (showAnimation == null)
            {
                Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f);
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new PanelAnimationListener(this));
                showAnimation = anim;
            }
            folderListView.startAnimation(showAnimation);
        }
    }
    
    final void hideFolderList()
    {
        if (!animating)
        {
            // disable potential touch on content
            folderContent.setOnClickListener(null);
            folderContent.setClickable(false);
            if (hideAnimation == null)
            {
                // Built once and reused. It slides from its place down by one parent height,
                // speeding up.
                Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1f);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setAnimationListener(new ArrowAnimationListener(this));
                hideAnimation = anim;
            }
            folderListView.startAnimation(hideAnimation);
        }
    }
    
    static HashMap scanImages(Context context)
    {
        // The projection order fixes the column indices read below: 0 path, 1 bucket name, 2 row
        // id. date_added descending makes each folder's list newest first.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media._ID
                }, null, null, "date_added desc");
        
        // Null comes back both when the query fails and when there are no images, so callers must
        // handle null rather than an empty map.
        if (cursor == null)
        {
            return null;
        }
        else if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        HashMap imageFolders = new HashMap();
        while (cursor.moveToNext())
        {
            String folder = cursor.getString(1);
            String path = cursor.getString(0);
            long timestamp = cursor.getLong(2);
            
            ImageInfo image = new ImageInfo();
            image.path = path;
            image.timestamp = timestamp;
            // Images are grouped by bucket name. The first row of a name starts its list and later
            // rows append, so the descending order holds within each folder.
            if (imageFolders.containsKey(folder))
            {
                ArrayList images = (ArrayList)imageFolders.get(folder);
                images.add(image);
            }
            else
            {
                ArrayList albums = new ArrayList();
                albums.add(image);
                imageFolders.put(folder, albums);
            }
        }
        cursor.close();
        return imageFolders;
    }
    
    @Override
    protected boolean handleSyncEvent(Context context, Intent intent)
    {
        return false;
    }
}

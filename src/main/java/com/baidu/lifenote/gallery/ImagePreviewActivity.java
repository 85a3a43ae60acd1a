/*
 * Full-screen pager of images taken from the launching intent, either as ImageInfo items or as
 * plain paths. Depending on extras it runs as a plain preview with an optional rotate button, as a
 * selector with a checkbox, a selection cap and an OK button, or in crop mode with a save button.
 * Exits go through finishWithResult, which returns the selection in select mode and otherwise asks
 * the adapter to save item states and returns the image list. The page index in position drives
 * the title, the checkbox and which item is toggled or rotated.
 */
package com.baidu.lifenote.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.activity.BaseNoteActivity;
import com.baidu.lifenote.ui.widget.ImageViewPager;

import java.util.ArrayList;

/**
 * 图片预览大图
 */
public class ImagePreviewActivity extends BaseNoteActivity implements View.OnClickListener {

    /**
     * 对selector支持
     */
    boolean selectMode;// 是否为选择模式，若不是则为普通预览模式

    private TextView titleView;
    private ImageViewPager pager;
    private ImagePagerAdapter adapter;
    private ArrayList imageList;
    /**
     * Index of the shown page; onClick, updateTitle and updateSelectBox use it as an index into
     * imageList.
     */
    int position = 0;

    /**
     * 对selector支持
     */
    private CheckBox selectBox;
    private int maxSelected;
    private TextView okButton;
    private ArrayList selectedList;
    private boolean rotatable;
    private ImageView rotateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result finishes before any layout is set, so initViews never runs on a bad
        // intent.
        if (!parseIntent()) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.gallery_image_preview_activity);
            initViews();
        }

    }

    private boolean parseIntent() {
        Intent intent = getIntent();
        ArrayList list = intent.getParcelableArrayListExtra("image_list");
        // Falls back to the image_paths array, wrapping each path in an ImageInfo with a null Uri
        // and position 0; no usable list from either extra ends the activity.
        if (list == null || list.size() == 0) {
            String[] paths = intent.getStringArrayExtra("image_paths");
            if (paths == null || paths.length == 0) {
                return false;
            }

            list = new ArrayList();
            for (String path : paths) {
                ImageInfo image = new ImageInfo();
                image.path = path;
                list.add(image);
            }
        }
        imageList = list;

        position = intent.getIntExtra("display_position", 0);
        // A start index past the end resets to the first image.
        if (position >= list.size()) {
            position = 0;
        }

        /**
         * 对selector支持
         */
        selectMode = intent.getBooleanExtra("is_select_mode", false);
        if (selectMode) {
            maxSelected = intent.getIntExtra("max_selected_count", 0);
            // Select mode needs a positive limit; a missing or zero max_selected_count ends the
            // activity.
            if (maxSelected <= 0) {
                return false;
            }
            selectedList = intent.getParcelableArrayListExtra("selected_image_list");
            if (selectedList == null) {
                selectedList = new ArrayList();
            }
        }

        /**
         * 详情页是否可以旋转
         */
        rotatable = intent.getBooleanExtra("is_rotate", false);

        return true;
    }

    private void initViews() {
        findViewById(R.id.cancel).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);

        updateTitle();

        /**
         * 对selector支持
         */
        okButton = (TextView) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        if (selectMode) {
            findViewById(R.id.footer_bar).setVisibility(View.VISIBLE);
            selectBox = (CheckBox) findViewById(R.id.checkbox);
            findViewById(R.id.checkbox_clickarea).setOnClickListener(this);
            this.updateSelectBox();
            this.updateOkButton();
        } else {

            // preview
            findViewById(R.id.footer_bar).setVisibility(View.GONE);

            // 非选择状态，隐藏okButton
            okButton.setVisibility(View.GONE);

            if (rotatable) {
                rotateButton = (ImageView) findViewById(R.id.rotate_btn);
                rotateButton.setVisibility(View.VISIBLE);
                rotateButton.setOnClickListener(this);
            }
        }

        pager = (ImageViewPager) findViewById(R.id.image_preview_container);
        pager.setOnPageChangeListener(new PreviewPageListener(this));

        // step:cut picutre
        boolean isCrop = this.getIntent().getBooleanExtra("is_crop", false);
        // Crop mode swaps the cancel button for save, and the flag is also handed to the adapter.
        if (isCrop) {
            findViewById(R.id.title_bar).setBackgroundDrawable(null);
            findViewById(R.id.cancel).setVisibility(View.GONE);
            View view = findViewById(R.id.save);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        }

        adapter = new ImagePagerAdapter(ImagePreviewActivity.this, imageList, isCrop);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
    }

    final void updateTitle() {
        // Shows a one-based counter, e.g. position 2 of 10 images gives "3/10".
        titleView.setText(String.format("%d/%d", position + 1, imageList.size()));
    }

    /**
     * 对selector支持
     */
    final void updateSelectBox() {
        if (isSelected((ImageInfo) imageList.get(position))) {
            selectBox.setChecked(true);
        } else {
            selectBox.setChecked(false);
        }
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回按钮: 取消所有选中
            case R.id.cancel:
                finishWithResult(false);
                finish();
                break;

            // 完成按钮: 确定选中当前的选择
            case R.id.ok:
                finishWithResult(true);
                finish();
                break;

            // 选中按钮: 选中或去除此图片
            case R.id.checkbox_clickarea:
                ImageInfo imageInfo = (ImageInfo) imageList.get(position);
                // 已选中，则去除
                // 未选中，则选中
                if (isSelected(imageInfo)) {
                    // The checkbox changes only when the list really changed, so an add refused at
                    // the limit leaves it unchecked.
                    if (removeSelected(imageInfo)) {
                        selectBox.setChecked(false);
                    }
                } else {
                    if (addSelected(imageInfo)) {
                        selectBox.setChecked(true);
                    }
                }
                break;

            // 保存图片: 确定此图片的剪切参数
            case R.id.save:
                finishWithResult(false);
                finish();
                break;
            case R.id.rotate_btn:
                if (adapter != null) {
                    adapter.rotatePhoto(this.position);
                }
                break;

            default:
                break;
        }
    }

    private boolean isSelected(ImageInfo imageInfo) {
        // Membership relies on ImageInfo.equals, so the same image at another position does not
        // count.
        return selectedList.contains(imageInfo);
    }

    private boolean addSelected(ImageInfo imageInfo) {
        if (selectedList.size() >= maxSelected) {
            Toast.makeText(getApplicationContext(), getString(R.string.gallery_max_cout_text, maxSelected), Toast.LENGTH_SHORT).show();
        } else {
            if (selectedList.add(imageInfo)) {
                updateOkButton();
                return true;
            }
        }

        return false;
    }

    private boolean removeSelected(ImageInfo imageInfo) {
        if (selectedList.remove(imageInfo)) {
            updateOkButton();
            return true;
        }

        return false;
    }

    private void updateOkButton() {
        int count = selectedList.size();
        // With a selection the button shows the count against the limit, with none the plain
        // finish text; it stays enabled in both cases.
        if (count > 0) {
            okButton.setEnabled(true);
            okButton.setText(getString(R.string.gallery_finish, count, maxSelected));
        } else {
            okButton.setEnabled(true);
            okButton.setText(R.string.gallery_finish_text);
        }
    }

    private void finishWithResult(boolean success) {
        if (selectMode) {
            Intent data = new Intent();
            if (success) {
                data.putExtra("clicked_ok", true);
                // OK with nothing selected adds the current image through the checkbox handler
                // first, so the list put into the result below already holds it.
                if (selectedList.isEmpty()) {// 没有选中项，则添加当前
                    this.onClick(findViewById(R.id.checkbox_clickarea));
                }
            }
            // Cancel, save and back in select mode also return RESULT_OK with the list as it
            // currently stands.
            data.putParcelableArrayListExtra("selected_image_list", (ArrayList) selectedList);
            this.setResult(Activity.RESULT_OK, data);
        } else if (adapter != null) {
            adapter.saveItemStates();
            Intent data = new Intent();
            data.putExtra("image_list", imageList);
            this.setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sets the result here, before the base key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finish with no updates
            finishWithResult(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The adapter is null when parseIntent failed, since initViews never ran.
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent data) {
        return false;
    }
}

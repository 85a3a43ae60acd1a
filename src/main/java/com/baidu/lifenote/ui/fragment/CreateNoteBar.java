/*
 * Fragment for the bottom note-creation bar. It sizes the add area and the template area from the
 * screen width, wires each button to onClick, and forwards every create request to the host
 * activity through NoteCreationController. A byte mode chooses the visible panel: 0 shows the
 * normal panel, 4 hides both, and any other value shows the template panel and stores the mode and
 * an optional CreateNoteParam as tags for the filter-add button. The drawer's open state is saved
 * in onPause and read back in onCreateView. setMode touches views made in onCreateView, so it must
 * not run earlier.
 */
package com.baidu.lifenote.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.widget.CreateBarSlidingDrawer;
import com.baidu.lifenote.util.PreferenceStore;

/**
 * Fragment管理新建速记的底部按钮栏<br />
 * 
 */
public class CreateNoteBar extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach; every create button ends in its onCreateNote.
     */
    private NoteCreationController listener;

    CreateBarSlidingDrawer moreDrawer;

    View addLayout;

    /**
     * Current mode; it stays 0 until onActivityCreated or setMode changes it.
     */
    private byte mode = 0;

    private View normalCreateView, templateCreateView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time means createNote never meets a null listener.
        if (!(activity instanceof NoteCreationController)) {
            throw new UnsupportedOperationException(activity.toString()
                    + "must implement ICreatNoteController");
        }
        listener = (NoteCreationController) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_create_note_bar, container, false);
        normalCreateView = contentView.findViewById(R.id.normal_create);
        templateCreateView = contentView.findViewById(R.id.template_create);

        templateCreateView.findViewById(R.id.filter_add).setOnClickListener(this);
        contentView.findViewById(R.id.add).setOnClickListener(this);
        contentView.findViewById(R.id.template_love).setOnClickListener(this);
        contentView.findViewById(R.id.template_kg).setOnClickListener(this);
        contentView.findViewById(R.id.template_xxoo).setOnClickListener(this);
        View moreView = contentView.findViewById(R.id.more_handle);
        moreView.setOnClickListener(this);
        moreView.getPaddingLeft();

        addLayout = contentView.findViewById(R.id.add_layout);
        moreDrawer = (CreateBarSlidingDrawer) contentView.findViewById(R.id.more_layout);
        View templateLayout = contentView.findViewById(R.id.template_layout);

        Resources resources = getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;

        int templateLeftWidth = resources
                .getDimensionPixelSize(R.dimen.create_note_bar_template_left_margin);

        // Example: on a 1080-pixel-wide screen, the add area gets (int)(1080 × 0.38) = 410 pixels.
        // With a 30-pixel create_note_bar_template_left_margin, the template area then gets 1080 −
        // 410 − 30 = 640 pixels.
        int addWidth = (int) (screenWidth * 0.38f);
        int templateWidth = screenWidth - addWidth - templateLeftWidth;

        ViewGroup.LayoutParams lp = addLayout.getLayoutParams();
        lp.width = addWidth;
        addLayout.setLayoutParams(lp);

        lp = templateLayout.getLayoutParams();
        lp.width = templateWidth;
        templateLayout.setLayoutParams(lp);

        // The drawer and the scroll listener get the same template width, so BarScrollListener
        // scales its margins against the width the drawer was set up with.
        moreDrawer.initData(templateWidth, addLayout);

        moreDrawer.setOnScrollListener(new BarScrollListener(this, templateWidth, templateLeftWidth));

        final PreferenceStore pref = PreferenceStore.getInstance(getActivity());
        // If the key is present, the last saved drawer state is restored, closing the drawer
        // (argument false) when it was closed. If no state is saved yet, the guide animation is
        // scheduled 2.5 seconds later instead.
        if (pref.contains("create_note_bar_show_more")) {
            if (!pref.getBoolean("create_note_bar_show_more", false)) {
                moreDrawer.closeContent(false);
            }
        } else {
            moreDrawer.postDelayed(new ShowGuideTask(this), 2500);
        }
        
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The mode comes from saved state first, then from the arguments, and otherwise is 0.
            // A restored host has already set the mode for the filter it restored; that is kept.
            mode = savedInstanceState.getByte("mode", mode);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mode = args.getByte("mode", (byte) 0);
            } else {
                mode = 0;
            }
        }

        // onActivityCreated follows onCreateView, so the panel views that setMode toggles already
        // exist here.
        setMode(mode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves whether the drawer is open so the next onCreateView can restore it.
        PreferenceStore.getInstance(getActivity()).putBoolean("create_note_bar_show_more", moreDrawer.isOpened());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_handle:
                moreDrawer.toggleContent();
                break;
            case R.id.add:
                createNote(CreateNoteParam.Type.TEXT, null);
                break;
            case R.id.template_love:
                createNote(CreateNoteParam.Type.LOVE, null);
                break;
            case R.id.template_kg:
                createNote(CreateNoteParam.Type.SLIM, null);
                break;
            case R.id.template_xxoo:
                createNote(CreateNoteParam.Type.DUREX, null);
                break;
            // The mode tag is a Byte because setMode boxes its byte argument. Modes 1, 2, 3 and 5
            // map to template types, and any other value falls back to TEXT.
            case R.id.filter_add:
                CreateNoteParam.Type type;
                // the template view's tag holds the current mode
                switch ((Byte) templateCreateView.getTag()) {
                    case 1:
                        type = CreateNoteParam.Type.LOVE;
                        break;
                    case 2:
                        type = CreateNoteParam.Type.SLIM;
                        break;
                    case 3:
                        type = CreateNoteParam.Type.DUREX;
                        break;
                    case 5:
                        type = CreateNoteParam.Type.CUSTOM;
                        break;
                    default:
                        type = CreateNoteParam.Type.TEXT;
                        break;
                }
                // Any tag that is not a CreateNoteParam, including null, is passed on as null.
                Object param = templateCreateView.getTag(R.id.create_note_param);
                createNote(type, param instanceof CreateNoteParam ? (CreateNoteParam) param : null);
                break;
        }
    }

    private void createNote(CreateNoteParam.Type type, CreateNoteParam param) {
        listener.onCreateNote(type, param);
    }

    /**
     * Short form that clears the stored CreateNoteParam when a template mode is set.
     */
    public void setMode(byte mode) {
        setMode(mode, null);
    }

    public void setMode(byte mode, CreateNoteParam param) {
        this.mode = mode;
        // Modes 0 and 4 leave the template panel's tags as they were.
        if (mode == 0) {
            normalCreateView.setVisibility(View.VISIBLE);
            templateCreateView.setVisibility(View.GONE);
        } else if (mode == 4) {
            normalCreateView.setVisibility(View.GONE);
            templateCreateView.setVisibility(View.GONE);
        } else {
            normalCreateView.setVisibility(View.GONE);
            templateCreateView.setVisibility(View.VISIBLE);
            // Example: setMode((byte) 2, p) shows the template panel, and a filter-add click then
            // creates a SLIM note with p.
            templateCreateView.setTag(mode);
            templateCreateView.setTag(R.id.create_note_param, param);
        }
    }
}

/*
 * Hosts a single child Panel in its operation_panel container through the child fragment manager
 * and gives it a height to lay out against. showPanel installs the child with showChild and then
 * shows this fragment, while hidePanel hides it and removes the child, each step as its own
 * transaction through commitOrQueue. Every child found or installed gets this proxy set, which is
 * how the child's getHeight and resizeTo reach this class.
 */
package com.baidu.lifenote.template.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lifenote.R;

@SuppressLint("CommitTransaction")
public class PanelProxy extends Panel {
    /**
     * Last height applied by resizeTo; 0 until resizeTo changes the container's layout height.
     */
    private int height;

    @Override
    public void setPanelVisible(boolean visible) {
        // Visibility is forwarded to the current child; with no child it does nothing.
        Panel child = getCurrentChild();
        if (child != null) {
            child.setPanelVisible(visible);
        }
    }

    @Override
    public void showToolBar() {

    }

    @Override
    public void hideToolBar() {

    }

    @Override
    public void onSetup() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operation_panel, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean resizeTo(int height) {
        // Reports true as soon as the container is found, even when its height already matched;
        // the height field is written only when the value changes.
        boolean resized = false;
        View view = getView();
        if (view != null) {
            View container = view.findViewById(R.id.operation_panel);
            if (container != null) {
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                if (lp.height != height) {
                    this.height = height;
                    lp.height = this.height;
                    view.requestLayout();
                }
                resized = true;
            }
        }
        return resized;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * Show child, replacing the current child unless it has the same type
     *
     * @param child
     * @param isInit true to play the slide animation
     */
    @SuppressLint("CommitTransaction")
    public void showChild(Panel child, boolean isInit) {
        Panel currChild = getCurrentChild();
        // Same type as the current child means no transaction, so the passed instance is not used;
        // for example showing a NOTE_TYPE panel twice keeps the first one.
        if (currChild == null || currChild.getType() != child.getType()) {
            // pop ui
            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            //自定义切换动画，设置自定义的动画资源
            //依次为：新的显示Show，旧的孩子Panel退出Hide
            if (isInit) {
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
            }
            // Set before the replace so the child can read this proxy's height while it is
            // created.
            child.setProxy(this);
            ft.replace(R.id.operation_panel, child);
            commitOrQueue(ft);
        }
    }

    /**
     * Show this, and also init its child
     *
     * @param child
     * @param isInit
     */
    @SuppressLint("CommitTransaction")
    public void showPanel(Panel child, boolean isInit) {
        // The child is always installed without its slide animation; isInit only animates this
        // panel.
        showChild(child, false);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //自定义切换动画，设置自定义的动画资源
        //依次为：新的显示Show，旧的Panel退出Hide
        if (isInit) {
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
        }
        ft.show(this);
        commitOrQueue(ft);
    }

    public void hidePanel(boolean isInit) {
        // Not attached to a fragment manager, so there is nothing to hide.
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //自定义切换动画，设置自定义的动画资源
        //依次为：新的显示Show，旧的Panel退出Hide
        if (isInit) {
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
        }
        ft.hide(this);
        commitOrQueue(ft);

        // 删除孩子
        Panel currChild = getCurrentChild();
        if (currChild != null) {
            // The child is removed in a separate child-manager transaction queued after the hide.
            ft = getChildFragmentManager().beginTransaction();
            ft.remove(currChild);
            commitOrQueue(ft);
        }
    }

    public Panel getCurrentChild() {
        Panel currPanel =
                (Panel) getChildFragmentManager().findFragmentById(R.id.operation_panel);
        if (currPanel != null) {
            // Setting the proxy on each lookup links a child that the fragment manager recreated,
            // whose config starts empty.
            currPanel.setProxy(this);
        }
        return currPanel;
    }
}

package com.baidu.lifenote.template.ui;

import android.graphics.Bitmap;

/**
 * 工具栏中使用的项目
 *
 */
public class ToolBarItem {

    // 索引值
    private int index = -1;
    
    // 对象绑定的对象值
    private Object value;

    // 是否允许
    private boolean enabled = false;
    
    // 当前是否选中
    private boolean checked = false;

    // 显示的文字
    private String text;

    // 代码值
    private int code;

    // 对应的位图
    private Bitmap icon;

    // 选中时显示的位图
    private Bitmap selectedIcon;

    // 显示的徽标值
    private int badge;

    // 当前项目是否可见
    private boolean visible = false;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 获取面板类型，若不是则返回PanelType.INVALID
     */
    public PanelType getType() {
        // Null values and values of any other type both give PanelType.INVALID.
        return (this.value != null && this.value instanceof PanelType) ? (PanelType)value : PanelType.INVALID;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the icon
     */
    public Bitmap getIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * @return the selectedIcon
     */
    public Bitmap getSelectedIcon() {
        return selectedIcon;
    }

    /**
     * @param selectedIcon the selectedIcon to set
     */
    public void setSelectedIcon(Bitmap selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        // Nothing in this class assigns index, so this always returns -1.
        return index;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        // New items start disabled, unchecked and invisible until the setters change them.
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the checked
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * @param checked the checked to set
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * @return the badge
     */
    public int getBadge() {
        return badge;
    }

    /**
     * @param badge the badge to set
     */
    public void setBadge(int badge) {
        this.badge = badge;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

/*
 * Mutable holder for one audio file's title and path, plus two independent UI flags, selected and
 * checked, which stay false until set. AudioFileQuery fills only title and path.
 */
package com.baidu.lifenote.ui.helper;

public class AudioItem {

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private String title;
    private String path;
    private boolean selected;
    private boolean checked;
}

/*
 * Plain mutable holder for one option entry: a title, a summary and an enabled flag. All three are
 * filled in through setters after the empty constructor, with no validation or other logic.
 */
package com.baidu.lifenote.ui.helper;

public class ItemOption {

    private String title;
    private String summary;
    private boolean enabled;

    public ItemOption() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

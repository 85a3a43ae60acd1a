/*
 * Plain mutable holder describing a template entry: name, icon, category, description, count, a
 * ratio, level, label and list position. Every field starts at the Java default (null, 0 or 0f)
 * and changes only through its setter; nothing is validated.
 */
package com.baidu.lifenote.ui.helper;

public class TemplateItem {

    private String name;
    private String icon;
    private String category;
    private String description;
    private int count;
    private float rate;
    private int level;
    private String label;
    private int position;

    public TemplateItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The ratio accessors read and write the field named rate; there is no separate ratio field.
     */
    public float getRatio() {
        return rate;
    }

    public void setRatio(float rate) {
        this.rate = rate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

/*
 * Plain holder for the four fields every loaded template item shares: identifier, name, category
 * and icon. Subclasses add their own fields, and XmlDataSource fills these from item attributes,
 * with the icon already turned into an asset path.
 */
package com.baidu.lifenote.template.items;

/**
 * 数据源基类,包括标识，名字，种类，icon名字
 *
 */
public class DataItem {
    protected String identifier;
    protected String name;
    protected String category;
    protected String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Builds a debug string with every field in order. A null field prints as "null", and a
     * separator is left before the closing parenthesis, e.g. DataItem(identifier:a, name:b,
     * category:null, icon:null, ).
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataItem(");
        builder.append("identifier:");
        builder.append(identifier);
        builder.append(", ");
        builder.append("name:");
        builder.append(name);
        builder.append(", ");
        builder.append("category:");
        builder.append(category);
        builder.append(", ");
        builder.append("icon:");
        builder.append(icon);
        builder.append(", ");
        builder.append(")");
        return builder.toString();
    }
}

/*
 * Item whose options come from a range element nested inside an item element.
 * XmlDataSource.readRange fills unit, start, count and step from its attributes, then readItem
 * copies the identifier, name, icon and category from the enclosing item onto it. Only setters
 * exist, so in this code the range values are read back only by toString.
 */
package com.baidu.lifenote.template.items;

/**
 * 这个有范围的数据项目，数字的能有一个范围
 * 
 */
public class RangeDataItem extends DataItem {
    /** 范围单位 */
    private String unit;

    /** 范围起始数字 */
    private int start;

    /** 范围个数 */
    private int count;

    /** 步长 */
    private int step;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Writes every field itself instead of calling the base toString, so the string starts with
     * RangeItem( and ends with a separator before the closing parenthesis.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RangeItem(");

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

        builder.append("unit:");
        builder.append(unit);
        builder.append(", ");

        builder.append("start:");
        builder.append(start);
        builder.append(", ");

        builder.append("count:");
        builder.append(count);
        builder.append(", ");

        builder.append("step:");
        builder.append(step);
        builder.append(", ");

        builder.append(")");
        return builder.toString();
    }
}

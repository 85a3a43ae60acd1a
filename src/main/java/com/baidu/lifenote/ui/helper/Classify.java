/*
 * Holds a category's name, icon URL and background and text colour strings, and passes between
 * components as a Parcelable. The Parcel constructor reads the four strings in the same order
 * writeToParcel writes them, so the two must change together. The parsed int colours are not
 * parcelled and are filled only by parseColor and parseTextColor.
 */
package com.baidu.lifenote.ui.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class Classify implements Parcelable {
    public static final Parcelable.Creator<Classify> CREATOR = new ClassifyCreator();

    private String name;
    private String iconUrl;

    private String colorHex;
    private String textColorHex;

    private int colorValue;
    private int textColorValue;

    public Classify() {
    }

    Classify(Parcel in) {
        name = in.readString();
        iconUrl = in.readString();
        colorHex = in.readString();
        textColorHex = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public void setTextColorHex(String textColorHex) {
        this.textColorHex = textColorHex;
    }

    /**
     * Recomputes and caches on every call; colorHex must be set first, since parseHex reads its
     * length.
     */
    public int parseColor() {
        colorValue = parseHex(colorHex);
        return colorValue;
    }

    public int parseTextColor() {
        textColorValue = parseHex(textColorHex);
        return textColorValue;
    }

    // Parses lowercase hex digits, stopping at the first other character
    private int parseHex(String hex) {
        // Example: "ff8800" gives 0xff8800 = 16746496, while "#ff8800" stops at '#' and gives 0,
        // as does an uppercase "FF". More than eight digits overflow and keep only the low 32
        // bits.
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            int rv = 'a';
            int offset = 10;
            char ch = hex.charAt(i);
            if (ch >= '0' && ch <= '9') {
                rv = '0';
                offset = 0;
            } else if (ch < 'a' || ch > 'f') {
                break;
            }
            // Digits subtract '0'; letters subtract 'a' and add 10, so 'c' gives 2 + 10 = 12.
            int operand = ch - rv;
            operand += offset;
            value = value * 16 + operand;
        }
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(iconUrl);
        out.writeString(colorHex);
        out.writeString(textColorHex);
    }
}

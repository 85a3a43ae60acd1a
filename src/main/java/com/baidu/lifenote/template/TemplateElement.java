/*
 * One template entry: a tag plus optional name, value and id strings that map to XML attributes of
 * those names, with id held in identifier. It is built either from a parsed attribute map or field
 * by field. getEditor hands out one cached TemplateForwarder constructed with this element.
 */
package com.baidu.lifenote.template;

import com.baidu.lifenote.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TemplateElement implements Cloneable {
    protected String tag;
    protected String name;
    protected String value;
    protected String identifier;
    /**
     * Created lazily by getEditor and reset by copy, so each element instance holds at most one
     * editor.
     */
    private TemplateForwarder editor;


    @Override
    public Object clone() {
        return this.copy();
    }

    public TemplateElement() {
    }

    /**
     * attrs must be non-null; a key absent from the map leaves the matching field null.
     */
    public TemplateElement(String tag, Map attrs) {
        this.tag = tag;
        this.name = (String) attrs.get("name");
        this.value = (String) attrs.get("value");
        this.identifier = (String) attrs.get("id");
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tagName) {
        this.tag = tagName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name_) {
        this.name = name_;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value_) {
        this.value = value_;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier_) {
        this.identifier = identifier_;
    }

    public TemplateForwarder getEditor() {
        if (this.editor == null) {
            this.editor = new TemplateForwarder(this);
        }
        return this.editor;
    }

    /**
     * Fields that StringUtils.isBlank treats as blank are omitted. When all three are omitted the
     * result is null rather than an empty map.
     */
    public Map toMap() {
        Map tmp = new HashMap();
        if (!StringUtils.isBlank(this.name)) {
            tmp.put("name", this.name);
        }
        if (!StringUtils.isBlank(this.value)) {
            tmp.put("value", this.value);
        }
        if (!StringUtils.isBlank(this.identifier)) {
            tmp.put("id", this.identifier);
        }
        return tmp.size() > 0 ? tmp : null;
    }

    public TemplateElement copy() {
        try {
            TemplateElement value = (TemplateElement) super.clone();
            value.setTag(this.tag);
            value.setName(this.name);
            value.setValue(this.value);
            // The clone would otherwise share the editor constructed with the original element;
            // clearing it makes getEditor create a new one for the copy.
            value.editor = null;
            value.setIdentifier(this.identifier);
            return value;
        } catch (Exception e) {
            // Failures are printed and null is returned; Template.copy skips null copies.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TemplateElement").append("(").
                append("tag").append(":").append(this.tag).append(", ").
                append("name").append(":").append(this.name).append(", ").
                append("value").append(":").append(this.value).append(", ").
                append("identifier").append(":").append(this.identifier).append(", ").
                append(")");
        return builder.toString();
    }
}

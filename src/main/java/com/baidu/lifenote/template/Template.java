/*
 * Base for typed note templates. Elements are grouped in a map from tag name to list: tags
 * declared by the subclass in declareKeys become TemplateElement entries, and any other tag is
 * kept in extraBlocks so that toXml writes it back. Templates are built empty with create or
 * parsed with fromXml. fromXml picks the subclass from the name attribute, and that subclass's
 * constructor hands the XML to TemplateParser with itself as handler for onTemplateStart and
 * onElement. Subclass setters go through editElement, which attaches any default for the tag and
 * sets the modified flag.
 */
package com.baidu.lifenote.template;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.xml.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Template implements TemplateHandler, Cloneable {

    public static final String TAG = Template.class.getSimpleName();

    protected String name;
    protected boolean modified;
    /**
     * Tag names declared by declareKeys; tags in this set are parsed into TemplateElement objects.
     */
    protected Set requiredKeys;
    /**
     * Undeclared parsed tags, each stored as a one-entry map from tag name to its attribute map,
     * in the order they were met.
     */
    protected List extraBlocks;
    /**
     * Maps each tag name to an ArrayList of TemplateElement, which keeps insertion order within a
     * tag; the HashMap gives no order across tags.
     */
    protected Map elements;
    /**
     * Per-tag default elements set by putDefault; editElement attaches them as the editor's
     * secondary element, and copy does not carry them over.
     */
    protected Map defaults;


    protected Template() {
        this.requiredKeys = new HashSet(3);
        this.elements = new HashMap();
        this.defaults = new HashMap();
        // declareKeys runs from this base constructor before any subclass constructor body, so
        // overrides must not rely on subclass instance fields.
        this.declareKeys();
    }

    protected Template(String xml) {
        this();
        if (xml != null && xml.length() > 0) {
            TemplateParser reader = new TemplateParser(xml);
            reader.parseTemplate(this);
        }
        // Parsing adds elements through addElement, which sets the flag, so it is cleared here to
        // mark a freshly parsed template as unchanged.
        this.setModified(false);
    }

    public Object clone() {
        return this.copy();
    }

    /**
     * Returns null for any type other than the three handled here. The new template is named after
     * its type string, starts unmodified and has no elements.
     */
    public static Template create(String type) {
        Template value = null;
        if ("love".equals(type)) {
            value = new LoveTemplate();
        } else if ("slim".equals(type)) {
            value = new SlimTemplate();
        } else if ("durex".equals(type)) {
            value = new DurexTemplate();
        }

        if (value != null) {
            value.setName(type);
            value.setModified(false);
        }

        return value;
    }

    public static Template fromXml(String value) {
        Template tmp = null;
        if (value != null && value.length() > 0) {
            // These are plain substring searches, not XML parsing. "template" may appear anywhere,
            // and the first "name" anywhere in the text is used, with the slice running up to the
            // next '>'.
            if (value.indexOf("template") != -1) {
                int start = value.indexOf("name");
                if (start != -1) {
                    int end = value.indexOf('>', start);
                    if (end != -1 && end > start) {
                        // the type is picked from the name attribute, the whole xml is parsed by the constructor
                        String type = extractName(value.substring(start, end));
                        // For <template name="love"> the slice is name="love", extractName returns
                        // love, and a LoveTemplate parses the full text. A type that matches none
                        // of the three branches leaves the result null.
                        if (type != null) {
                            if ("love".equals(type)) {
                                tmp = new LoveTemplate(value);
                            } else if ("slim".equals(type)) {
                                tmp = new SlimTemplate(value);
                            } else if ("durex".equals(type)) {
                                tmp = new DurexTemplate(value);
                            }

                            if (tmp != null) {
                                tmp.setModified(false);
                            }
                        }
                    }
                }
            }
        }

        return tmp;
    }

    public Template copy() {
        try {
            TemplateElement element;
            // super.clone copies field references only, so every collection is replaced below to
            // keep the copy from sharing state with this template.
            Template value = (Template) super.clone();
            value.setModified(false);
            value.setName(this.name);
            value.requiredKeys = new HashSet(this.requiredKeys);
            // Defaults and extra blocks are not copied, so a copy has no default elements and
            // toXml writes no extra tags for it.
            value.defaults = new HashMap();
            value.elements = new HashMap();
            value.extraBlocks = null;
            Set keySet = this.elements.keySet();
            if (keySet != null && keySet.size() > 0) {
                Iterator keyIter = keySet.iterator();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    List list1 = (List) this.elements.get(key);
                    List list2 = new ArrayList(list1.size());
                    Iterator listIter = list1.iterator();
                    while (listIter.hasNext()) {
                        element = (TemplateElement) listIter.next();
                        // Each element is copied with its own editor slot; a null copy is skipped
                        // rather than stored.
                        TemplateElement elt = element.copy();
                        if (elt != null) {
                            list2.add(elt);
                        }
                    }
                    value.elements.put(key, list2);
                }
            }
            // This clears the modified flag on the source template as well as on the copy.
            this.setModified(false);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public abstract String getType();

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean flag) {
        this.modified = flag;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name_) {
        this.name = name_;
    }

    /**
     * Returns the live key view of the element map, so removing a key through it also drops that
     * tag's elements.
     */
    public Set getKeys() {
        return this.elements.keySet();
    }

    /**
     * Returns the stored list itself, or null if no element with that tag was ever added; changes
     * made to the list change the template.
     */
    public List getElementList(String key) {
        return (List) this.elements.get(key);
    }

    public TemplateElement getFirstElement(String key) {
        List subList = (List) this.elements.get(key);
        return subList != null && !subList.isEmpty() ? (TemplateElement) subList
                .get(0) : null;
    }

    /**
     * Writes an XML declaration, then a template start tag carrying only the name attribute, one
     * empty tag per element, the extra blocks and the end tag. Returns null if writing throws
     * IOException.
     */
    public String toXml() {
        StringWriter writer = new StringWriter();

        try {
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            XmlWriter.writeStartTag(writer, "template", this.toMap());
            // Tags come out in HashMap order, so the order across different tags is not stable,
            // while list order within one tag is kept.
            Iterator elements = this.elements.keySet().iterator();
            while (elements.hasNext()) {
                String key = (String) elements.next();
                List items = (List) this.elements.get(key);
                if (items != null) {
                    for (Object item : items) {
                        XmlWriter.writeEmptyTag(writer, key,
                                ((TemplateElement) item).toMap());
                    }
                }
            }

            // Extra blocks are written after all elements, in the order they were parsed.
            if (this.extraBlocks != null) {
                for (Object extraBlock : this.extraBlocks) {
                    Map tmp = (Map) extraBlock;
                    Iterator keyIter = tmp.keySet().iterator();
                    while (keyIter.hasNext()) {
                        String key = (String) keyIter.next();
                        XmlWriter.writeEmptyTag(writer, key, (Map) tmp.get(key));
                    }
                }
            }

            XmlWriter.writeEndTag(writer, "template");
        } catch (IOException e) {
            return null;
        }

        return writer.toString();
    }

    /**
     * An element with a null tag is ignored. Further elements with the same tag are appended, so
     * one tag can hold several, and each add sets modified.
     */
    public void addElement(TemplateElement element) {
        if (element != null) {
            String tagName = element.getTag();
            if (tagName != null) {
                List list = (List) this.elements.get(tagName);
                if (list == null) {
                    list = new ArrayList(1);
                    this.elements.put(tagName, list);
                }

                list.add(element);
                this.setModified(true);
            }
        }
    }

    public void putDefault(String key, TemplateElement element) {
        if (key != null && element != null) {
            this.defaults.put(key, element);
        }
    }

    @Override
    public void onTemplateStart(Map attrs) {
        // Only the name attribute is kept, so toXml does not write back other attributes of the
        // template tag.
        this.name = (String) attrs.get("name");
    }

    @Override
    public void onElement(String elementName, Map attrs) {
        // A subclass can build its own element in createElement; when that returns null, the
        // generic attribute-based parseElement is used.
        if (this.hasRequiredKey(elementName)) {
            TemplateElement value = this
                    .createElement(elementName, attrs);
            if (value == null) {
                value = this.parseElement(elementName, attrs);
            }

            if (value != null) {
                this.addElement(value);
            }
        } else {
            this.addExtra(elementName, attrs);
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Template name = ").append(this.name)
                .append("  elements = ").append(this.elements.toString());
        return builder.toString();
    }

    /**
     * A null name or null attributes are dropped. Each call appends a new one-entry map, so
     * repeated tags keep their order.
     */
    protected void addExtra(String elementName, Map attrs) {
        if (elementName != null && attrs != null) {
            if (this.extraBlocks == null) {
                this.extraBlocks = new ArrayList();
            }

            Map tmp = new HashMap(1);
            tmp.put(elementName, attrs);
            this.extraBlocks.add(tmp);
        }
    }

    /**
     * Hook that returns null in the base class, which makes onElement fall back to parseElement.
     */
    protected TemplateElement createElement(String elementName, Map attrs) {
        return null;
    }

    protected abstract void declareKeys();

    protected void addRequiredKey(String key) {
        if (key != null) {
            this.requiredKeys.add(key);
        }
    }

    protected int countElements(String key) {
        List list = this.getElementList(key);
        return list != null ? list.size() : 0;
    }

    /**
     * When template is null, a new element with this tag is appended first, so callers get an
     * editor even for a tag that was missing. The element's cached editor is returned with the
     * tag's default attached if there is one. modified is set before any value is written.
     */
    protected TemplateForwarder editElement(String key,
                                            TemplateElement template) {
        TemplateElement value = template;
        if (value == null) {
            value = this.newElement(key);
            value.setTag(key);
            this.addElement(value);
        }

        TemplateForwarder forwarder = value.getEditor();
        TemplateElement default_ = (TemplateElement) this.defaults.get(key);
        if (default_ != null) {
            forwarder.setSecondary(default_);
        }

        this.setModified(true);
        return forwarder;
    }

    /**
     * The tag argument is unused in the base class; callers set the tag on the returned element
     * themselves.
     */
    protected TemplateElement newElement(String tag) {
        return new TemplateElement();
    }

    protected TemplateElement parseElement(String elementName, Map attrs) {
        return new TemplateElement(elementName, attrs);
    }

    private boolean hasRequiredKey(String key) {
        return this.requiredKeys.contains(key);
    }

    private Map toMap() {
        Map value = new HashMap(2);
        if (this.name != null) {
            value.put("name", this.name);
        }

        return value;
    }

    /**
     * Traced for name="love": "name" is at 0 and '=' is found at 4. The first ASCII letter after
     * it is at 6, and the first non-letter after that is the closing quote at 10, so substring(6,
     * 10) gives love. Only letters are taken, so name="a-b" yields a.
     */
    private static String extractName(String value) {
        String name = null;
        int start = value.indexOf("name");
        if (start != -1) {
            char[] chars = value.toCharArray();
            start = StringUtils.indexOfChar(chars, '=',
                    start + "name".length());
            if (start != -1) {
                start = indexOfWhitespace(chars, start + 1);
                if (start != -1) {
                    int end = indexOfNonWhitespace(chars, start + 1);
                    if (end != -1 && end >= start) {
                        name = value.substring(start, end);
                    }
                }
            }
        }

        return name;
    }

    /**
     * Returns the index of the first ASCII letter at or after start, or -1 if there is none.
     */
    private static int indexOfWhitespace(char[] data, int start) {
        int index;
        int count = data.length;
        for (index = start; index < count; ++index) {
            if (StringUtils.isAsciiLetter(data[index])) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first character at or after start that is not an ASCII letter, or
     * the array length when letters run to the end.
     */
    private static int indexOfNonWhitespace(char[] data, int start) {
        int count = data.length;
        int index;
        for (index = start; index < count; ++index) {
            if (!StringUtils.isAsciiLetter(data[index])) {
                return index;
            }
        }

        return count;
    }

}

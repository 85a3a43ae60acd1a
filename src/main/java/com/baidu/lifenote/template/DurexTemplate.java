/*
 * Typed accessors for one template type, built over the base Template's tag-keyed element lists.
 * Four tags are declared: rate, location and someone are single-valued and read from their first
 * element, while body_position is a list addressed by index. The single-valued setters go through
 * editElement, which creates the element on first use and marks the template modified.
 */
package com.baidu.lifenote.template;

import java.util.List;

public class DurexTemplate extends Template {

    public static final String TAG2 = DurexTemplate.class.getSimpleName();

    protected DurexTemplate() {
        super();
    }

    protected DurexTemplate(String value) {
        super(value);
    }

    @Override
    public String getType() {
        return "durex";
    }

    /**
     * The number is passed as its decimal string, so 4 becomes "4".
     */
    public void setRate(int value) {
        TemplateForwarder forwarder = this.editElement("rate",
                this.getFirstElement("rate"));
        if (forwarder != null) {
            forwarder.dispatchSecond(String.valueOf(value));
        }
    }

    /**
     * Returns -1 when there is no rate element or it has no value. A stored "4" parses to 4, and a
     * non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public int getRate() {
        TemplateElement element = this.getFirstElement("rate");
        if (element != null) {
            String value = element.getValue();
            if (value != null) {
                return Integer.valueOf(value);
            }
        }
        return -1;
    }

    public String getLocationId() {
        TemplateElement element = this.getFirstElement("location");
        return element != null ? element.getIdentifier() : null;
    }

    public String getLocationName() {
        TemplateElement element = this.getFirstElement("location");
        return element != null ? element.getName() : null;
    }

    /**
     * If no location element exists yet, editElement appends one before the id and name are
     * dispatched.
     */
    public void setLocation(String id, String name) {
        TemplateForwarder forwarder = this.editElement("location",
                this.getFirstElement("location"));
        if (forwarder != null) {
            forwarder.dispatchThird(id);
            forwarder.dispatchFirst(name);
        }
    }

    public String getSomeoneId() {
        TemplateElement element = this.getFirstElement("someone");
        return element != null ? element.getIdentifier() : null;
    }

    public String getSomeoneName() {
        TemplateElement element = this.getFirstElement("someone");
        return element != null ? element.getName() : null;
    }

    public void setSomeone(String id, String name) {
        TemplateForwarder forwarder = this.editElement("someone",
                this.getFirstElement("someone"));
        if (forwarder != null) {
            forwarder.dispatchThird(id);
            forwarder.dispatchFirst(name);
        }
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative index; an index at or
     * past the count yields null.
     */
    public String getBodyPositionId(int index) {
        List elementList = this.getElementList("body_position");
        if (elementList != null && index < elementList.size()) {
            TemplateElement element = (TemplateElement) elementList
                    .get(index);
            if (element != null) {
                return element.getIdentifier();
            }
        }

        return null;
    }

    public String getBodyPositionName(int index) {
        List elementList = this.getElementList("body_position");
        if (elementList != null && index < elementList.size()) {
            TemplateElement element = (TemplateElement) elementList
                    .get(index);
            if (element != null) {
                return element.getName();
            }
        }

        return null;
    }

    /**
     * Unlike the single-valued setters, this edits only an existing entry; an index past the end
     * does nothing and adds no element.
     */
    public void setBodyPosition(String id, String name, int index) {
        List elementList = this.getElementList("body_position");
        if (elementList != null && index < elementList.size()) {
            TemplateForwarder forwarder = this.editElement(
                    "body_position", (TemplateElement) elementList.get(index));
            if (forwarder != null) {
                forwarder.dispatchThird(id);
                forwarder.dispatchFirst(name);
            }
        }
    }

    /**
     * Appends at the end of the body_position list, so with two entries already present the new
     * one gets index 2. addElement marks the template modified.
     */
    public void addBodyPosition(String id, String name) {
        TemplateElement element = this.newElement("body_position");
        element.setTag("body_position");
        element.setIdentifier(id);
        element.setName(name);
        this.addElement(element);
    }

    /**
     * Removes from the template's own live list, which shifts later indexes down by one; the
     * modified flag is left as it was.
     */
    public void removeBodyPosition(int index) {
        List elementList = this.getElementList("body_position");
        if (elementList != null && index < elementList.size()) {
            elementList.remove(index);
        }
    }

    /**
     * Returns 0 when no body_position element has been added.
     */
    public int getBodyPositionCount() {
        return this.countElements("body_position");
    }

    /**
     * Only these tags become typed elements when XML is parsed; any other tag is kept as an extra
     * block.
     */
    @Override
    protected void declareKeys() {
        this.addRequiredKey("rate");
        this.addRequiredKey("location");
        this.addRequiredKey("someone");
        this.addRequiredKey("body_position");
    }
}

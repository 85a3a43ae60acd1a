/*
 * Typed accessors for the "love" template over three single-valued tags: rate, emotion and event.
 * Each is read from the first element stored under its tag. The setters call editElement, which
 * appends the element when it is absent and marks the template modified.
 */
package com.baidu.lifenote.template;

public class LoveTemplate extends Template {

    public static final String TAG3 = LoveTemplate.class.getSimpleName();

    protected LoveTemplate() {
        super();
    }

    protected LoveTemplate(String value) {
        super(value);
    }

    @Override
    public String getType() {
        return "love";
    }

    /**
     * Stores the rate as its decimal string, so 7 becomes "7".
     */
    public void setRate(int value) {
        TemplateForwarder forwarder = this.editElement("rate",
                this.getFirstElement("rate"));
        if (forwarder != null) {
            forwarder.dispatchSecond(String.valueOf(value));
        }
    }

    /**
     * -1 means there is no rate element or value. A non-numeric stored value makes Integer.valueOf
     * throw NumberFormatException.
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

    public String getEmotionId() {
        TemplateElement element = this.getFirstElement("emotion");
        return element != null ? element.getIdentifier() : null;
    }

    public String getEmotionName() {
        TemplateElement element = this.getFirstElement("emotion");
        return element != null ? element.getName() : null;
    }

    /**
     * Reuses the first emotion element if one exists, so repeated calls edit that element instead
     * of adding new ones.
     */
    public void setEmotion(String id, String name) {
        TemplateForwarder forwarder = this.editElement("emotion",
                this.getFirstElement("emotion"));
        if (forwarder != null) {
            forwarder.dispatchThird(id);
            forwarder.dispatchFirst(name);
        }
    }

    public String getEventId() {
        TemplateElement element = this.getFirstElement("event");
        return element != null ? element.getIdentifier() : null;
    }

    public String getEventName() {
        TemplateElement element = this.getFirstElement("event");
        return element != null ? element.getName() : null;
    }

    public void setEvent(String id, String name) {
        TemplateForwarder forwarder = this.editElement("event",
                this.getFirstElement("event"));
        if (forwarder != null) {
            forwarder.dispatchThird(id);
            forwarder.dispatchFirst(name);
        }
    }

    /**
     * Tags other than these three are kept as extra blocks during parsing rather than as elements.
     */
    @Override
    protected void declareKeys() {
        this.addRequiredKey("rate");
        this.addRequiredKey("emotion");
        this.addRequiredKey("event");
    }
}

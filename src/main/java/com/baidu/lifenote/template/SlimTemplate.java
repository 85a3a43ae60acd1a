/*
 * Typed accessors for the "slim" template, which declares rate, emotion, weight and action as
 * element tags. Each accessor works on the first element under its tag, and the setters create
 * that element through editElement when it is absent, marking the template modified.
 */
package com.baidu.lifenote.template;

public class SlimTemplate extends Template {

    public static final String TAG4 = SlimTemplate.class.getSimpleName();

    protected SlimTemplate() {
        super();
    }

    protected SlimTemplate(String value) {
        super(value);
    }

    @Override
    public String getType() {
        return "slim";
    }

    public void setRate(int value) {
        TemplateForwarder forwarder = this.editElement("rate",
                this.getFirstElement("rate"));
        if (forwarder != null) {
            forwarder.dispatchSecond(String.valueOf(value));
        }
    }

    /**
     * Returns -1 without a rate element or value. A stored "5" parses to 5, and non-numeric text
     * throws NumberFormatException.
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

    public void setEmotion(String id, String name) {
        TemplateForwarder forwarder = this.editElement("emotion",
                this.getFirstElement("emotion"));
        if (forwarder != null) {
            forwarder.dispatchThird(id);
            forwarder.dispatchFirst(name);
        }
    }

    /**
     * Unlike setRate, the weight string is passed through unchanged, so no numeric format is
     * applied.
     */
    public void setWeight(String value) {
        TemplateForwarder forwarder = this.editElement("weight",
                this.getFirstElement("weight"));
        if (forwarder != null) {
            forwarder.dispatchSecond(value);
        }
    }

    /**
     * Returns null when there is no weight element or it has no value.
     */
    public String getWeightValue() {
        TemplateElement element = this.getFirstElement("weight");
        return element != null ? element.getValue() : null;
    }

    @Override
    protected void declareKeys() {
        this.addRequiredKey("rate");
        this.addRequiredKey("emotion");
        this.addRequiredKey("weight");
        this.addRequiredKey("action");
    }
}

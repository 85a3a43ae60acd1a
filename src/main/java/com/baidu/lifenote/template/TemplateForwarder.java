/*
 * Forwards name, value and identifier updates to a required primary TemplateElement and, when one
 * has been set, to an optional secondary one. Each dispatch method updates the secondary before
 * the primary, and a null secondary is simply skipped.
 */
package com.baidu.lifenote.template;

public class TemplateForwarder {
    final TemplateElement primary;
    TemplateElement secondary;

    public TemplateForwarder(TemplateElement primary) {
        this.primary = primary;
    }

    public void setSecondary(TemplateElement element) {
        this.secondary = element;
    }

    public void dispatchFirst(String value) {
        if(this.secondary != null) {
            this.secondary.setName(value);
        }

        this.primary.setName(value);
    }

    public void dispatchSecond(String value) {
        if(this.secondary != null) {
            this.secondary.setValue(value);
        }

        this.primary.setValue(value);
    }

    public void dispatchThird(String value) {
        if(this.secondary != null) {
            this.secondary.setIdentifier(value);
        }

        this.primary.setIdentifier(value);
    }
}

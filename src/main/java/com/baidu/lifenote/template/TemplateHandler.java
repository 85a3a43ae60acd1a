/*
 * Callbacks that receive each parsed start tag's lowercased name and its attribute map.
 */
package com.baidu.lifenote.template;

import java.util.Map;

public interface TemplateHandler {
    void onTemplateStart(Map attributes);

    void onElement(String tag, Map attributes);
}

/*
 * Gives callers access to the Template model held by an implementation.
 */
package com.baidu.lifenote.template.scene;

import com.baidu.lifenote.template.Template;

public interface TemplateProvider {
    Template getTemplate();
}

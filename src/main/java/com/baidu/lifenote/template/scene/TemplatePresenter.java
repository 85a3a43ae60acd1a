package com.baidu.lifenote.template.scene;

import com.baidu.lifenote.helper.Draft;

public class TemplatePresenter {
	final TemplateController template;
	
	public TemplatePresenter(TemplateController template) {
		this.template = template;
	}
	
	public void attach(TemplateView display, Draft draft) {
		this.template.draft = draft;
		this.template.proxy = display;
		// Draft and view are assigned to the controller before onCreate runs.
		this.template.onCreate();
	}
}

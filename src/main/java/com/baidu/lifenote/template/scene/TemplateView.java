/*
 * Display operations the template controller can call on its view: resetting the toolbar, updating
 * tags, text and time, showing or toggling panels, showing or hiding cards, and raising the input
 * method.
 */
package com.baidu.lifenote.template.scene;

import com.baidu.lifenote.template.ui.Panel;
import com.baidu.lifenote.template.ui.TemplateCard;

import java.util.ArrayList;

/**
 * TemplatePresenter.attach stores this on the controller as its proxy, before onCreate runs.
 */
public interface TemplateView {
	public void resetToolBar();
	public void updateTags(ArrayList ids);
	public void parseTag(boolean focus);
	
	public void appendText(String s);
	public void updateText(String s);
	public void updateTime(long time);
	
	public void showPanel(Panel p);
	public boolean togglePanel(Panel p);
	public void hidePanel();
	
	public void showCard(TemplateCard card);
	public void hideCard(TemplateCard card);
	
	public void showInputMethod();
}

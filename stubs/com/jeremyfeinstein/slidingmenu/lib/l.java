/*
 * Stand-in for the obfuscated SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): called
 * when the menu is fully open.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public interface l {

    void a();
}

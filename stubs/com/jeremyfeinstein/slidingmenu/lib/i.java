/*
 * Stand-in for the obfuscated SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): called
 * when the menu starts closing.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public interface i {

    void a();
}

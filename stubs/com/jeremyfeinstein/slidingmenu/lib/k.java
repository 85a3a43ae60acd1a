/*
 * Stand-in for the obfuscated SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): called
 * when the menu starts opening.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public interface k {

    void a();
}

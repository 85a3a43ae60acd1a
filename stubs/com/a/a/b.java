/*
 * Stand-in for the obfuscated NineOldAndroids animation library: the animator listener.
 * a = the animation started, b = it was cancelled, c = it ended.
 */
package com.a.a;

public interface b {

    void a(a animation);

    void b(a animation);

    void c(a animation);
}

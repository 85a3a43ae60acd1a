/*
 * Stand-in for the obfuscated NineOldAndroids animation library: the update listener, called on
 * every animation frame with the running animator.
 */
package com.a.a;

public interface u {

    void a(n animation);
}

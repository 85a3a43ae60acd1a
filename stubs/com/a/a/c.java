/*
 * Stand-in for the obfuscated NineOldAndroids animation library: a listener with empty bodies,
 * so subclasses override only what they need (a = start, b = cancel, c = end).
 */
package com.a.a;

public abstract class c implements b {

    @Override
    public void a(a animation) {
    }

    @Override
    public void b(a animation) {
    }

    @Override
    public void c(a animation) {
    }
}

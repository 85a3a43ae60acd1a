/*
 * Stand-in for the obfuscated NineOldAndroids animation library (com.a.a = its animation package),
 * written from this project's calls. a is the animator base class: listeners added with a(b) hear
 * start (b.a), cancel (b.b) and end (b.c).
 */
package com.a.a;

import java.util.ArrayList;

public abstract class a {

    final ArrayList<b> listeners = new ArrayList<b>();

    /** Adds a listener for start, cancel and end. */
    public void a(b listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}

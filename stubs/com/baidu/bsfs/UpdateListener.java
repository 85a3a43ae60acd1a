/*
 * Stand-in for the outside sync library (com.baidu.bsfs): hears what an update wrote into the
 * local storage, before the update is recorded as done. Returning false rejects the update: it
 * fails, and the next update reports the same entries again.
 */
package com.baidu.bsfs;

public interface UpdateListener {

    boolean postUpdate(Changed[] changes);
}

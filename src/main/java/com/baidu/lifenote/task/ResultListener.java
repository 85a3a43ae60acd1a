/*
 * Callback through which tasks hand a message type and string results back.
 */
package com.baidu.lifenote.task;

public interface ResultListener {
    
    public void toUI(int messageType, String[] messages);

}

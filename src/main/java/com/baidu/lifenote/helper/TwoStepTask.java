/*
 * Calling execute runs onPrepare and then onFinish in order on the calling thread.
 */
package com.baidu.lifenote.helper;

/**
 * 两步任务：先执行 onPrepare，再执行 onFinish
 */

public abstract class TwoStepTask {

    public void execute() {
        onPrepare();

        onFinish();
    }

    public abstract void onPrepare();

    public abstract void onFinish();

}

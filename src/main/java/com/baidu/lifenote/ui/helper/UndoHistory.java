/*
 * Keeps a bounded list of committed Operations and a cursor: entries before the cursor can be
 * undone, entries from the cursor on can be redone. Edits gather in one pending Operation from the
 * factory, and it joins the list only when commitPending finds it changed, which undo and
 * flushPending trigger. Committing applies it, drops the redo tail and, at capacity, the oldest
 * entry.
 */
package com.baidu.lifenote.ui.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 撤销/回退操作历史记录。同时只能有一个正在编辑的操作。
 */
public class UndoHistory {

    /** 历史记录光标 **/
    private int cursor;
    /** 历史记录最大步数 **/
    private int capacity;
    /** 历史记录 **/
    private List history;
    /** 尚未记录到历史记录中的操作 **/
    private Operation pending;
    /** 操作工厂 **/
    private OperationFactory factory;

    /** 是否正在执行撤销或重做 **/
    private volatile boolean applying;

    /**
     * 初始化。
     *
     * @param capacity   最大步数
     * @param factory    操作工厂
     */
    public UndoHistory(int capacity, OperationFactory factory) {
        this.capacity = capacity;
        this.factory = factory;
        this.cursor = 0;
        this.history = new ArrayList(capacity);
    }

    /**
     * 返回正在编辑的操作。
     *
     * @return {@link Operation}
     */
    public Operation getPendingOperation() {
        if (pending == null) {
            pending = factory.create();
        }
        return pending;
    }

    public boolean canRedo() {
        return cursor < history.size();
    }

    public boolean canUndo() {
        // A changed pending edit counts as undoable because undo commits it before stepping back.
        return cursor > 0 || pending != null && pending.isChanged();
    }

    public boolean isApplying() {
        return applying;
    }

    /**
     * 将正在编辑的操作提交到历史记录。
     */
    public void flushPending() {
        commitPending();
    }

    /**
     * 执行回退。
     */
    public void undo() {
        commitPending();

        applying = true;

        if (cursor > 0) {
            Operation operation = (Operation)history.get(cursor - 1);
            operation.undo();

            cursor--;
        }

        pending = null;

        applying = false;
    }

    /**
     * 执行前进。
     */
    public void redo() {
        applying = true;

        if (cursor < history.size()) {
            Operation operation = (Operation)history.get(cursor);
            operation.redo();

            cursor++;
        }

        // Unlike undo, redo never commits pending, so any uncommitted pending edit is dropped here
        // without apply being called.
        pending = null;

        applying = false;
    }

    /*
     * 提交编辑
     */
    private void commitPending() {
        if (pending != null && pending.isChanged()) {
            pending.apply();

            // 将游标后的记录由栈中删除
            while (cursor < history.size()) {
                history.remove(cursor);
            }
            // 栈满时，删除栈底记录
            if (history.size() == capacity) {
                // Example with capacity 3: history [A,B,C] with cursor 3; committing D removes A
                // (cursor 2), then appends D (cursor 3), giving [B,C,D].
                history.remove(0);
                cursor--;
            }
            // 将新纪录入栈
            history.add(pending);
            cursor++;

            pending = null;
        }
    }
}

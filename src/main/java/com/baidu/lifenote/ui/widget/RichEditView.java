package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.baidu.lifenote.ui.helper.UndoHistory;

/**
 * 自己实现EditText，特殊处理EditText的undo
 */
public class RichEditView extends EditText {
   
    /**
     * Constructs a new instance of {@code EditText} with the given context's
     * theme.
     * 
     * @param context the context
     */
    public RichEditView(Context context) {
        // Attributes are null here, so the default theme values apply.
        super(context, null);
        init(context);
    }

    /**
     * Constructs a new instance of {@code EditText} with the given context's
     * theme and the given attributes.
     * 
     * @param context the context
     * @param attrs the attributes
     */
    public RichEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Constructs a new instance of {@code EditText} with the given context's
     * theme, the given attributes, and default style.
     * 
     * @param context the context
     * @param attrs the attributes
     * @param defStyle the default style
     */
    public RichEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    UndoHistory undoManager;

    /**
     * All three constructors call init, so every instance has the text watcher and an UndoManager
     * from construction on.
     */
    private void init(Context context) {
        addTextChangedListener(new RichEditTextWatcher(this));
        undoManager = new UndoHistory(10, new EditHistoryFactory(this));
    }

    /**
     * Never null after construction, since init always assigns it.
     */
    public UndoHistory getTextUndoManager() {
        return undoManager;
    }

}

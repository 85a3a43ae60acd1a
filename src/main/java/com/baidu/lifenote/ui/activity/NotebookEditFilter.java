/*
 * Input filter for the notebook category name that strips leading whitespace from text inserted at
 * the start of the field.
 */
package com.baidu.lifenote.ui.activity;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;

/**
 * @ClassName NotebookEditFilter
 * @Description 分类名称输入的输入框过滤器
 */
public class NotebookEditFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        SpannableString spannablestring = null;
        if (Config.enabled) {
            NoteLog.debug("NotebookEditActivity", (new StringBuilder()).append("source=").append(source)
                    .append("|start=").append(start).append("|end=").append(end).append
                            ("|dest=").append(dest).append("|dstart=").append(dstart).append
                            ("|dend=").append(dend).toString());
        }
        // Leading whitespace is only trimmed when inserting at the beginning
        if (dstart == 0) {
            // The trimmed copy is returned in place of the inserted text, so typing a space into
            // an empty field inserts nothing.
            SpannableString spannablestring1 = new SpannableString(source);
            spannablestring = (SpannableString) StringUtils.trimStart(spannablestring1);
            // For styled input, the source's spans are copied onto the trimmed copy at offset 0,
            // shifted by f, the number of characters the trim removed.
            if (source instanceof Spanned) {
                int f = end - start - spannablestring.length();
                TextUtils.copySpansFrom((Spanned) source, start + f, end + f, null, spannablestring, 0);
                spannablestring.length();
            }
        }
        // Null tells the EditText to keep the input unchanged, which is what happens for any
        // insertion not at position 0.
        return spannablestring;
    }

}

/*
 * Single-method callback that receives a CallbackData result object.
 */
package com.baidu.lifenote.service;

import com.baidu.lifenote.ui.helper.CallbackData;

public interface ResultListener {
    void onResult(CallbackData data);
}

/*
 * Single callback through which CreateNoteBar hands each create request to its host activity.
 */
package com.baidu.lifenote.ui.fragment;

import com.baidu.lifenote.CreateNoteParam;

/**
 * 创建速记的Fragment，如果有状态改变需通过此接口实现<br />
 * 
 */
public interface NoteCreationController {

    void onCreateNote(CreateNoteParam.Type type, CreateNoteParam param);

}

/*
 * Maps each CreateNoteParam.Type constant's ordinal to a fixed case number, from TEXT 1 through
 * CUSTOM 7, so a switch on the type can use these numbers. The array is built once when the class
 * loads; any constant not listed keeps 0.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.CreateNoteParam;

class NoteTypeSwitchMap {

    static final int $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[];

    static {
        $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type = new int[CreateNoteParam.Type.values().length];
        // Each entry is set in its own try, so a NoSuchFieldError for one missing constant leaves
        // the other entries filled.
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.IMAGE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.VOICE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.SLIM.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.DUREX.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.LOVE.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$CreateNoteParam$Type[CreateNoteParam.Type.CUSTOM.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }
    }
}

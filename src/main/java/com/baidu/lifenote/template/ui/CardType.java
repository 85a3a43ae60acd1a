/*
 * Enumerates the card kinds: an INVALID value and five specific kinds.
 */
package com.baidu.lifenote.template.ui;

public enum CardType {
    INVALID, PROFILE, TAG, SLIM_ACTION, DUREX_ACTION, NOTE_TYPE
}

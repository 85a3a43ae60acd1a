/*
 * Key source that carries only a selection string: getName returns null, so queryWithSource keeps
 * its URI and uses getGuid as the selection.
 */
package com.baidu.lifenote.helper;

class CursorKeySource implements NamedEntity {
    private String key;

    final CursorHelper owner;

    public CursorKeySource(CursorHelper owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getGuid() {
        return key;
    }
}

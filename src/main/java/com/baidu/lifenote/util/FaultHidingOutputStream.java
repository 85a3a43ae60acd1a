/*
 * Wraps an editor's output stream so that write, flush and close never throw. Each IOException is
 * swallowed and instead sets the editor's hasErrors flag, which Editor.commit checks to decide
 * whether the edit succeeds.
 */
package com.baidu.lifenote.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class FaultHidingOutputStream extends FilterOutputStream {
    
    final Editor editor;
    
    FaultHidingOutputStream(Editor editor, OutputStream out) {
        super(out);
        this.editor = editor;
    }
    
    @Override
    public void write(int oneByte) {
        try {
            out.write(oneByte);
        } catch (IOException e) {
            // The caller never sees the failure; it shows only when commit discards the entry.
            editor.hasErrors = true;
        }
    }
    
    @Override
    public void write(byte[] buffer, int offset, int length) {
        try {
            out.write(buffer, offset, length);
        } catch (IOException e) {
            editor.hasErrors = true;
        }
    }
    
    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            editor.hasErrors = true;
        }
    }
    
    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            editor.hasErrors = true;
        }
    }

}

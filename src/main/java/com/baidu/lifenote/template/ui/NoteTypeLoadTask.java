/*
 * Loads every note type off the UI thread through NoteTypeHelper.listAll, then hands the list to
 * NoteTypePanel.loadItems on the UI thread. The AsyncTask callbacks delegate to loadNoteTypes and
 * showNoteTypes, which hold the actual work.
 */
package com.baidu.lifenote.template.ui;

import android.os.AsyncTask;

import com.baidu.lifenote.helper.NoteTypeHelper;

import java.util.ArrayList;

class NoteTypeLoadTask extends AsyncTask<Void, Void, ArrayList> {

    final NoteTypePanel panel;

    NoteTypeLoadTask(NoteTypePanel panel) {
        this.panel = panel;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        return loadNoteTypes(params);
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        showNoteTypes(result);
    }

    protected ArrayList loadNoteTypes(Void... args) {
        return NoteTypeHelper.listAll(panel.getActivity());
    }

    protected void showNoteTypes(ArrayList items) {
        panel.loadItems(items);
    }

}

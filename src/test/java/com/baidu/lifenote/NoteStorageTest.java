/*
 * Robolectric tests that build a Draft, pass it to NoteCreateHelper.saveDraft, and then run
 * Services.runNoteService before reading the results back through the content resolver and
 * NoteHelper. Every check depends on that order: provider rows are queried only after the service
 * has run. Deletion takes a different route, an explicit intent started on NoteService, and is
 * drained the same way.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.provider.NoteContentProvider;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.ui.helper.NoteCreateHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A Draft saved through NoteService reaches the provider; edits and deletes follow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class, shadows = Services.ParcelingContext.class)
public class NoteStorageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Saves a note with one tag and returns its guid. The guid is read from the draft before the
	 * save, and the service runs before returning, so callers can query the note's rows at once.
	 */
	static String saveNewNote(Application app, String content, String tag) throws Exception {
		Draft draft = new Draft(app, null, null);
		draft.setContent(content);
		draft.addNewTag(tag);
		String guid = draft.getGuid();
		NoteCreateHelper.getInstance().saveDraft(draft, app);
		Services.runNoteService();
		return guid;
	}

	/**
	 * A null projection returns every column, and each '?' in the selection is filled from args in
	 * order.
	 */
	private Cursor query(Uri uri, String selection, String... args) {
		return app.getContentResolver().query(uri, null, selection, args, null);
	}

	@Test
	public void savedNoteReachesProviderWithContentTagsAndResources() throws Exception {
		// Writes four bytes to a cache file so that the resource's URI points at a file that
		// exists.
		File picture = new File(app.getCacheDir(), "picture.dat");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		Draft draft = new Draft(app, null, null);
		draft.setContent("Hello \u4f60\u597d");
		draft.addNewTag("work");
		Resource resource = new Resource();
		resource.setUri(Uri.fromFile(picture));
		resource.setMime("application/octet-stream");
		// Tags the resource with the draft's guid; the note_guid query below finds it by that
		// value.
		resource.setNoteGuid(draft.getGuid());
		draft.addResource(resource);
		String guid = draft.getGuid();
		NoteCreateHelper.getInstance().saveDraft(draft, app);
		Services.runNoteService();

		try (Cursor notes = query(Notes.getNotesUri(), "guid=?", guid)) {
			assertEquals(1, notes.getCount());
		}
		// The stored content is trimmed before comparing, so leading or trailing whitespace does
		// not fail the check.
		assertEquals("Hello \u4f60\u597d", new NoteHelper(app).getContent(guid).trim());
		try (Cursor tags = query(Tags.getTagsUri(), "note_guid=?", guid)) {
			assertEquals(1, tags.getCount());
		}
		try (Cursor resources = query(Resources.getResourcesUri(), "note_guid=?", guid)) {
			assertEquals(1, resources.getCount());
		}
	}

	@Test
	public void editChangesContentAndTags() throws Exception {
		String guid = saveNewNote(app, "first", "work");

		// A Draft built with an existing guid opens that note, and the next line asserts it is in
		// EDIT mode.
		Draft draft = new Draft(app, guid, null);
		assertEquals(Draft.DraftMode.EDIT, draft.getMode());
		draft.setContent("second");
		draft.setNewTags(new java.util.ArrayList<String>(java.util.Arrays.asList("life")));
		NoteCreateHelper.getInstance().saveDraft(draft, app);
		Services.runNoteService();

		assertEquals("second", new NoteHelper(app).getContent(guid).trim());
		// Only rows with active=1 are counted, so after setNewTags replaced "work" with "life",
		// exactly one active tag, "life", may remain.
		try (Cursor tags = query(Tags.getTagsUri(), "note_guid=? AND active=1", guid)) {
			assertEquals(1, tags.getCount());
			tags.moveToFirst();
			assertEquals("life", tags.getString(tags.getColumnIndexOrThrow("identifier")));
		}
	}

	@Test
	public void deleteMarksNoteDeletedAndHelperReadsNotes() throws Exception {
		String kept = saveNewNote(app, "kept", "work");
		String gone = saveNewNote(app, "gone", "work");

		Intent delete = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null, app, NoteService.class);
		delete.putExtra("note_guid", gone);
		app.startService(delete);
		Services.runNoteService();

		try (Cursor notes = query(Notes.getNotesUri(), "guid=?", gone)) {
			notes.moveToFirst();
			// The delete is soft: the row stays, with active set to 0 and a positive deleted
			// value.
			assertEquals(0, notes.getInt(notes.getColumnIndexOrThrow("active")));
			assertTrue(notes.getLong(notes.getColumnIndexOrThrow("deleted")) > 0);
		}
		NoteHelper helper = new NoteHelper(app);
		// Of the two saved notes only "kept" is still active, so the helper holds one row, and
		// position 0 must carry kept's guid.
		assertTrue(helper.query(Notes.getNotesUri(), "active=1", null));
		assertEquals(1, helper.getCount());
		assertNotNull(helper.getFullNote(0));
		assertEquals(kept, helper.getFullNote(0).getGuid());
		assertNotNull(NoteContentProvider.getNoteContentUri(kept));
	}
}

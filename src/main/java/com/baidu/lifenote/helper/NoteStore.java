/*
 * Saves an edited Draft into the content provider's note, content, tag and resource tables, and
 * also adds tags, deletes notes and searches note text. saveDraft is the main path: it gives the
 * draft a guid if it lacks one, syncIdentifiers adds and deactivates tag rows, syncResources
 * matches the draft's media against stored resource rows and stores the resulting media list on
 * the draft, and writeDraft renders the note XML and inserts or updates the note and content rows.
 * That order matters because writeDraft and computeFlags read the media list that syncResources
 * sets. All methods share a static application context set by init and a static counter that hands
 * out increasing created timestamps.
 */
package com.baidu.lifenote.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.DigestUtil;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.ContentGateway;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.xml.MediaRef;
import com.baidu.lifenote.xml.NoteHtmlParser;
import com.baidu.lifenote.xml.NoteXmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class NoteStore {

	/**
	 * Maximum number of content rows asked for per search, sent as the "limit" query parameter.
	 */
	private static int searchLimit = 512;

	/**
	 * Returns false without touching storage when no context has been captured or the draft is
	 * null. Also returns false when writeDraft finds nothing to save, but tag and resource rows
	 * have already been synced by then.
	 */
	public static boolean saveDraft(Context context, Draft draft) {
		init(context);

		boolean ret = false;

		if (appContext != null && draft != null) {
			if (draft.getGuid() == null) {
				draft.setGuid(NoteUtils.newGuid());
			}

			// Tags go first, then resources. The media list that syncResources leaves on the draft
			// is needed by writeDraft and computeFlags.
			syncIdentifiers(draft);
			syncResources(draft);

			ret = writeDraft(draft);

			if (ret) {
				// The per-draft working directory is removed only after a successful write, so a
				// failed save keeps its files.
				FileUtil.deletePath(FileUtil.getDraftDir(draft.getGuid()));
			}
		}

		return ret;
	}

	/**
	 * Adds each tag that the note does not already have, comparing case-insensitively, so "Work"
	 * is skipped when "work" exists. Returns true if at least one row was inserted.
	 */
	public static boolean addIdentifiers(Context context, String note_guid,
			List<String> identifiers) {
		init(context);

		boolean ret = false;

		if (appContext != null && !StringUtils.isBlank(note_guid)) {

			for (String identifier : identifiers) {

				String selection = "note_guid=? AND lower(identifier) = lower(?)";

				Cursor cursor = getProvider().query(Tags.getTagsUri(),
						new String[] { "guid" }, selection,
						new String[] { note_guid, identifier }, null);

				// A null cursor is treated as "no match", so the tag is inserted.
				if (cursor == null || cursor.getCount() == 0) {
					insertIdentifier(note_guid, identifier);

					ret = true;
				}

				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return ret;
	}

	/**
	 * With physical true, the rows are removed from the notes, resources, tags and contents
	 * tables. Otherwise only the note row is soft-deleted. Either way the result reflects only the
	 * notes-table count: true when at least one note row was affected.
	 */
	public static boolean deleteNote(Context context, String note_guid,
			boolean physical) {
		init(context);

		boolean ret = false;

		if (appContext != null && !StringUtils.isBlank(note_guid)) {

			String selection = "guid=?";
			String[] selectionArgs = new String[] { note_guid };
			int count = 0;

			if (physical) {

				count = getProvider()
						.delete(Notes.getNotesUri(), selection, selectionArgs);

				selection = "note_guid=?";

				getProvider().delete(Resources.getResourcesUri(), selection,
						selectionArgs);

				selection = "note_guid=?";

				getProvider().delete(Tags.getTagsUri(), selection, selectionArgs);

				selection = "note_guid=?";

				getProvider().delete(NoteContents.getContentsUri(), selection,
						selectionArgs);

			} else {

				// Soft delete: records the deletion time and marks the note inactive and dirty.
				// Resource, tag and content rows are left as they are.
				ContentValues values = new ContentValues();

				values.put("deleted", System.currentTimeMillis());
				values.put("dirty", true);
				values.put("active", false);

				count = getProvider().update(Notes.getNotesUri(), values,
						selection, selectionArgs);
			}

			if (count > 0) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Each new tag row gets a fresh guid and the next counter value as its created time. Tags
	 * inserted in one pass therefore get increasing times in list order.
	 */
	private static void insertIdentifier(String note_guid, String identifier) {
		String guid = NoteUtils.newGuid();

		ContentValues values = new ContentValues();

		values.put("guid", guid);
		values.put("note_guid", note_guid);
		values.put("identifier", identifier);
		values.put("created", nextTimestamp());
		values.put("dirty", true);
		values.put("active", true);
		values.put("svn", 0L);

		getProvider().insert(Tags.getTagsUri(), values);
	}

	/**
	 * Marks every tag row of the note that matches case-insensitively as inactive and dirty rather
	 * than deleting it.
	 */
	private static void deactivateIdentifier(String note_guid, String identifier) {
		ContentValues values = new ContentValues();

		values.put("dirty", true);
		values.put("active", false);

		String selection = "note_guid=? AND lower(identifier) = lower(?)";

		getProvider().update(Tags.getTagsUri(), values, selection,
				new String[] { note_guid, identifier });
	}

	/**
	 * Tags in the new list but not the old one are inserted, and tags only in the old list are
	 * deactivated. This comparison is case-sensitive, unlike the case-insensitive row matching.
	 * Example: old [a, b], new [b, c] inserts c and deactivates a.
	 */
	private static void syncIdentifiers(Draft draft) {
		List<String> oldIdentifiers = draft.getOldTags();
		List<String> newIdentifiers = draft.getNewTags();

		// Restarts the counter at the current time, so the inserted tags get created values
		// starting there.
		resetClock();

		for (String identifier : newIdentifiers) {
			if (!oldIdentifiers.contains(identifier)) {
				insertIdentifier(draft.getGuid(), identifier);
			}
		}

		for (String identifier : oldIdentifiers) {
			if (!newIdentifiers.contains(identifier)) {
				deactivateIdentifier(draft.getGuid(), identifier);
			}
		}
	}

	/**
	 * Returns null and inserts nothing when the computed hash is blank, for example when
	 * hashStream could not open the URI.
	 */
	private static MediaRef insertResource(Resource resource, long timestamp) {
		MediaRef ret = null;

		// The counter is restarted per resource, and buildResourceValues draws from it for the
		// created time and the hash salt.
		resetClock();

		ContentValues values = buildResourceValues(resource);

		// A positive timestamp replaces the counter-based created value, so the row can be placed
		// before an existing resource.
		if (timestamp > 0) {
			values.put("created", timestamp);
		}

		String hash = values.getAsString("hash");

		if (!StringUtils.isBlank(hash)) {
			getProvider().insert(Resources.getResourcesUri(), values);

			ret = new MediaRef(resource.getMime(), hash);
		}

		return ret;
	}

	/**
	 * Matches by note and case-insensitive hash, and also by row guid when one is given, so only
	 * that row is affected.
	 */
	private static void deactivateResource(String note_guid, String hash, String guid) {
		ContentValues values = new ContentValues();

		values.put("dirty", true);
		values.put("active", false);

		StringBuilder selection = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();

		selection.append("note_guid").append("=?");
		selectionArgs.add(note_guid);
		selection.append(" AND lower(").append("hash")
				.append(") = lower(?)");
		selectionArgs.add(hash);

		if (guid != null) {
			selection.append(" AND ").append("guid")
					.append("=?");
			selectionArgs.add(guid);
		}

		getProvider().update(Resources.getResourcesUri(), values,
				selection.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]));
	}

	/**
	 * Row selection is the same as in deactivateResource. Only extendedParams and the dirty flag
	 * change, and the other attribute columns keep their values.
	 */
	private static void updateResourceAttributes(String note_guid, String hash, String guid,
			ResourceAttributes attributes) {
		ContentValues values = new ContentValues();

		values.put("dirty", true);
		values.put("extendedParams", attributes.getExtendedParams());

		StringBuilder selection = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();

		selection.append("note_guid").append("=?");
		selectionArgs.add(note_guid);
		selection.append(" AND lower(").append("hash")
				.append(") = lower(?)");
		selectionArgs.add(hash);

		if (guid != null) {
			selection.append(" AND ").append("guid")
					.append("=?");
			selectionArgs.add(guid);
		}

		getProvider().update(Resources.getResourcesUri(), values,
				selection.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]));
	}

	/**
	 * Returns the guids of notes whose rendered text contains the keywords, ignoring case, or null
	 * when the keywords are blank or nothing matches.
	 */
	public static String[] searchNotes(Context context, String keywords) {
		init(context);

		String[] ret = null;

		if (appContext != null && !StringUtils.isBlank(keywords)) {
			StringBuilder cjkWrap = new StringBuilder();

			// CJK characters are stored as numeric character references
			for (int i = 0; i < keywords.length(); i++) {
				if (isCjk(keywords.charAt(i))) {
					// Example: U+4E00 becomes "&#19968;". Only single chars are tested, so
					// characters outside the BMP are copied unchanged.
					cjkWrap.append("&#").append(keywords.codePointAt(i))
							.append(";");
				} else {
					cjkWrap.append(keywords.charAt(i));
				}
			}

			// The LIKE match runs on the stored markup and can hit tags or attributes. Each hit is
			// rechecked below against the note's plain text.
			String selection = "content COLLATE NOCASE LIKE ?";

			Uri uri = NoteContents.getContentsUri().buildUpon()
							.appendQueryParameter("limit", Integer.toString(searchLimit))
							.build();

			Cursor cursor = getProvider().query(uri,
					new String[] { "note_guid", "content" },
					selection, new String[] { "%" + cjkWrap.toString() + "%" }, null);

			if (cursor != null && cursor.getCount() != 0) {
				List<String> list = new ArrayList<String>();

				while (cursor.moveToNext()) {
					String guid = cursor.getString(0);
					String xml = cursor.getString(1);

					String text = "";
					try {
						// If parsing fails, text stays empty and that note is dropped from the
						// results.
						text = new NoteHtmlParser().convertString(xml);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Both sides are lowercased, matching the query's COLLATE NOCASE.
					if (text.toLowerCase().indexOf(keywords.toLowerCase()) != -1) {
						list.add(guid);
					}
				}

				if (cursor != null) {
					cursor.close();
				}

				// An empty result is returned as null, not as an empty array.
				if (list != null && list.size() != 0) {
					ret = new String[list.size()];

					for (int i = 0; i < ret.length; i++) {
						ret[i] = list.get(i);
					}
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Besides the CJK ideograph blocks, this accepts the General Punctuation and
	 * Halfwidth/Fullwidth Forms blocks, so characters such as fullwidth letters are escaped as
	 * well.
	 */
	private static boolean isCjk(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return true;
		}
		return false;
	}

	/**
	 * Walks newResources in order and matches each one by hash against the note's active stored
	 * resources. Matched rows are kept, with attributes updated when they changed. Unmatched new
	 * ones are inserted, and stored rows that nothing matched are deactivated.
	 */
	private static void syncResources(Draft draft) {
		List<MediaRef> medias = new ArrayList<MediaRef>();

		List<Resource> oldResources = draft.getOldResources();
		List<Resource> newResources = draft.getNewResources();

		String note_guid = draft.getGuid();

		List<Resource> oldResources2 = new ArrayList<Resource>();

		// Stored rows are loaded only when the draft reports old resources. Otherwise every new
		// resource is inserted and nothing is deactivated.
		if (oldResources != null && oldResources.size() > 0) {
			String selection = "note_guid=? AND active=1";

			Cursor cursor = getProvider().query(
					Resources.getResourcesUri(),
					new String[] { "guid", "hash", "created" }, selection,
					new String[] { note_guid }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					Resource oldResource = new Resource();

					oldResource.setGuid(cursor.getString(0));
					oldResource.setHash(cursor.getString(1));
					oldResource.setCreated(cursor.getLong(2));

					oldResources2.add(oldResource);
				}
				cursor.close();
			}
		}

		// new resources waiting to be inserted before the next matched one
		List<Resource> cursor = new ArrayList<Resource>();

		int c = 0;
		int n = newResources.size();

		for (int i = 0; i < n; i++) {
			Resource newResource = newResources.get(i);

			String newHash = newResource.getHash();

			// A new resource without a hash but with a content URI takes its fourth path segment
			// as the hash. For example, path segments [a, b, c, d] give d.
			if (newHash == null && "content".equals(newResource.getUri().getScheme())) {
				List<String> ss = newResource.getUri().getPathSegments();
				if (ss != null && ss.size() >= 4){
					newHash = ss.get(3);
				}
			}

			Resource oldResource = null;

			if (newHash != null) {
				// The search covers every stored row not yet matched; matched rows are removed.
				for (int j = 0, m = oldResources2.size(); j < m; j++) {
					Resource oldResource2 = oldResources2.get(j);

					if (newHash.equals(oldResource2.getHash())) {
						oldResource = oldResources2.remove(j);
						c++;
						break;
					}
				}
			}

			// A match flushes the queued unmatched resources so that their created times fall just
			// below the matched row's.
			if (oldResource != null) {
				if (cursor.size() > 0) {
					long timestamp = oldResource.getCreated();

					// k counts down from the queue size. With two queued items and a matched
					// created time of 1000, they are inserted at 998 and 999 and keep their order
					// before the match.
					int k = cursor.size();
					for (Resource resource : cursor) {
						if (resource.getMime() == null) {
							resource.setMime(guessExtension(resource.getUri()));
						}
						MediaRef ref = insertResource(resource,
								timestamp - k--);
						if (ref != null) {
							medias.add(ref);
						}
					}
					cursor.clear();
				}

				// The matched resource is not inserted again. Only a media reference with its mime
				// and hash is added, and the mime is guessed from the URI when missing.
				String mime = newResource.getMime();

				if (mime == null) {
					mime = guessExtension(newResource.getUri());
				}

				MediaRef ref = new MediaRef(mime, newHash);

				if (ref != null) {
					medias.add(ref);
				}

				ResourceAttributes oldAttrs = oldResource.getAttributes();
				ResourceAttributes newAttrs = newResource.getAttributes();

				// Attributes are written only when the draft supplies some and they differ from
				// the stored ones. Stored rows are loaded without attributes, so oldAttrs is null
				// here and any non-null newAttrs is written.
				if (newAttrs != null && !newAttrs.equals(oldAttrs)) {
					updateResourceAttributes(note_guid,
							oldResource.getHash(), oldResource.getGuid(), newAttrs);
				}
			} else {
				cursor.add(newResource);
			}
		}

		// Resources still queued after the last match are inserted with a timestamp of 0, so they
		// take counter-based created times.
		if (cursor.size() > 0) {
			for (Resource resource : cursor) {
				if (resource.getMime() == null) {
					resource.setMime(guessExtension(resource.getUri()));
				}

				MediaRef ref = insertResource(resource, 0);

				if (ref != null) {
					medias.add(ref);
				}
			}
			cursor.clear();
		}

		// Queued resources are flushed before each match is added, so the media list follows the
		// order of newResources, minus any whose insert returned null.
		draft.setMimeEntries(medias);

		// Stored rows left in oldResources2 were matched by no new resource, so they are
		// deactivated by hash and guid.
		for (int i = 0, n2 = oldResources2.size(); i < n2; i++) {
			Resource resource = oldResources2.get(i);
			deactivateResource(note_guid, resource.getHash(), resource.getGuid());
		}
	}

	/**
	 * Long.MIN_VALUE from getTimestamp means "not set", and then the created time falls back to
	 * now. Only PRECREATE mode writes the note as not dirty.
	 */
	private static void insertNote(Draft draft) {
		long timestamp = System.currentTimeMillis();
		long created = draft.getTimestamp();

		if (created == Long.MIN_VALUE) {
			created = timestamp;
		}

		long flag = computeFlags(draft);
		String guid = draft.getGuid();
		String checksum = DigestUtil.md5(draft.getNtmlContent());
		// The style column gets a random non-negative integer as text, fixed when the note is
		// first inserted.
		String style = Integer.toString((int) (Math.random() * Integer.MAX_VALUE));

		ContentValues values = new ContentValues();

		values.put("guid", guid);
		values.put("notebook_guid", draft.getNotebookGuid());
		values.put("flags", Long.valueOf(flag));
		values.put("style", style);
		values.put("svn", 0L);
		values.put("title", draft.getTitle());
		values.put("hash", checksum);
		values.put("created", Long.valueOf(created));
		values.put("updated", Long.valueOf(timestamp));
		values.put("deleted", 0L);
		values.put("dirty",
				draft.getMode() != Draft.DraftMode.PRECREATE);
		values.put("active", true);
		values.put("cached", true);
		values.put("latitude", Double.valueOf(draft.getLatitude()));
		values.put("longitude", Double.valueOf(draft.getLongitude()));
		values.put("altitude", Double.valueOf(draft.getAltitude()));

		String template = draft.getTemplateContent();
		if (template != null) {
			values.put("template", template);
		}

		String template_name = draft.getTemplateName();
		if (template_name != null) {
			values.put("templateName", template_name);
		}

		NoteType type = draft.getNoteType();
		if (type != null) {
			values.put("note_type_guid", type.getGuid());
		} else {
			values.putNull("note_type_guid");
		}

		String weather = draft.getAuthor();
		if (weather != null) {
			values.put("weather", weather);
		}

		String address = draft.getSourceUrl();
		if (address != null) {
			values.put("address", address);
		}

		String street = draft.getSource();
		if (street != null) {
			values.put("street", street);
		}

		String district = draft.getSourceApplication();
		if (district != null) {
			values.put("district", district);
		}

		String city = draft.getPlace();
		if (city != null) {
			values.put("city", city);
		}

		String province = draft.getCity();
		if (province != null) {
			values.put("province", province);
		}

		String country = draft.getCountry();
		if (country != null) {
			values.put("country", country);
		}

		String fromApp = draft.getRegion();
		if (fromApp != null) {
			values.put("fromApp", fromApp);
		}

		ContentValues values2 = new ContentValues();

		values2.put("note_guid", guid);
		values2.put("content", draft.getNtmlContent());
		values2.put("svn", 0L);

		// The content row is inserted first, and the note row is inserted only if that insert
		// returned a URI. A failed content insert therefore leaves no note row.
		Uri contentUri = getProvider().insert(
				NoteContents.getContentsUri(), values2);

		if (contentUri != null) {
			getProvider().insert(Notes.getNotesUri(), values);
		}
	}

	/**
	 * Updates the note row by guid and its content row by note_guid. guid, style, svn, deleted and
	 * active are left unchanged, and created changes only when the draft sets a timestamp.
	 */
	private static void updateNote(Draft draft) {
		long timestamp = System.currentTimeMillis();

		long flag = computeFlags(draft);
		String guid = draft.getGuid();
		String checksum = DigestUtil.md5(draft.getNtmlContent());

		ContentValues values = new ContentValues();

		values.put("notebook_guid", draft.getNotebookGuid());
		values.put("flags", Long.valueOf(flag));
		values.put("title", draft.getTitle());
		values.put("hash", checksum);
		values.put("updated", Long.valueOf(timestamp));
		values.put("dirty", true);
		values.put("cached", true);
		values.put("latitude", Double.valueOf(draft.getLatitude()));
		values.put("longitude", Double.valueOf(draft.getLongitude()));
		values.put("altitude", Double.valueOf(draft.getAltitude()));

		long created = draft.getTimestamp();
		if (created != Long.MIN_VALUE) {
			values.put("created", Long.valueOf(created));
		}

		String template = draft.getTemplateContent();
		if (template != null) {
			values.put("template", template);
		}

		NoteType type = draft.getNoteType();
		if (type != null) {
			values.put("note_type_guid", type.getGuid());
		} else {
			values.putNull("note_type_guid");
		}

		String selection = "guid=?";

		getProvider().update(Notes.getNotesUri(), values, selection,
				new String[] { guid });

		ContentValues values2 = new ContentValues();

		values2.put("content", draft.getNtmlContent());

		String selection2 = "note_guid=?";

		getProvider().update(NoteContents.getContentsUri(), values2,
				selection2, new String[] { guid });
	}

	// one bit for text, one for each kind of attached media
	private static long computeFlags(Draft draft) {
		// Example: non-blank text, two images and one audio file give 1 | 2 | 4 = 7. Media whose
		// type is none of the three add nothing.
		long flags = 0;

		if (!StringUtils.isBlank(draft.getContent())) {
			flags |= 1L;
		}

		for (MediaRef media : (List<MediaRef>) draft.getMimeEntries()) {
			if (NoteUtils.isImageMime(media.type)) {
				flags |= 2L;
			} else if (NoteUtils.isAudioMime(media.type)) {
				flags |= 4L;
			} else if (NoteUtils.isVideoMime(media.type)) {
				flags |= 8L;
			}
		}

		return flags;
	}

	/**
	 * Returns false and writes nothing when text and template are blank and there are no media
	 * entries or tags.
	 */
	private static boolean writeDraft(Draft draft) {
		FileUtil.getContentFile(draft.getGuid());
		String text = draft.getContent();
		String template = draft.getTemplateContent();

		List<String> identifiers = draft.getNewTags();
		List<MediaRef> medias = draft.getMimeEntries();

		if (StringUtils.isBlank(text) &&
				StringUtils.isBlank(template) &&
				(medias == null || medias.size() <= 0)
				&& (identifiers == null || identifiers.size() == 0)) {
			return false;
		}

		StringWriter writer = new StringWriter();

		try {
			// On an IOException the writer's partial output is still stored as the note content.
			NoteXmlWriter.write(writer, text, medias);
		} catch (IOException e) {
			e.printStackTrace();
		}

		draft.setNtmlContent(writer.toString());
		// Blank titles are replaced with a fixed default title before the row is written.
		if (StringUtils.isBlank(draft.getTitle())) {
			draft.setTitle("无标题笔记");
		}

		// Only EDIT mode updates existing rows. Every other mode, including PRECREATE, inserts.
		if (draft.getMode() == Draft.DraftMode.EDIT) {
			updateNote(draft);
		} else {
			insertNote(draft);
		}

		return true;
	}

	/**
	 * Builds the resource row and also places the data file in the note's directory. A resource
	 * without a hash is hashed and then compressed or copied. A resource with a hash is moved from
	 * the shared notes temp directory.
	 */
	private static ContentValues buildResourceValues(Resource resource) {
		String resource_guid = resource.getGuid();

		if (resource_guid == null) {
			resource_guid = NoteUtils.newGuid();
		}

		String note_guid = resource.getNoteGuid();

		ContentValues values = new ContentValues();

		values.put("guid", resource_guid);
		values.put("note_guid", note_guid);
		values.put("cached", true);
		values.put("dirty", true);
		values.put("active", true);
		values.put("recognised", false);
		// This counter-based created value is the one insertResource may replace. The counter then
		// moves on again for the hash salt below.
		values.put("created", nextTimestamp());
		values.put("mime", resource.getMime());
		values.put("svn", 0L);

		ResourceAttributes attributes = resource.getAttributes();

		if (attributes != null) {
			values.put("duration", attributes.getDuration());
			values.put("recognised", attributes.isRecognised());

			values.put("latitude",
					Double.valueOf(attributes.getLatitude()));
			values.put("longitude",
					Double.valueOf(attributes.getLongitude()));
			values.put("altitude",
					Double.valueOf(attributes.getAltitude()));

			String address = attributes.getAddress();
			if (address != null) {
				values.put("address", address);
			}

			String street = attributes.getStreet();
			if (street != null) {
				values.put("street", street);
			}

			String district = attributes.getDistrict();
			if (district != null) {
				values.put("district", district);
			}

			String city = attributes.getCity();
			if (city != null) {
				values.put("city", city);
			}

			String province = attributes.getProvince();
			if (province != null) {
				values.put("province", province);
			}

			String country = attributes.getCountry();
			if (country != null) {
				values.put("country", country);
			}

			values.put("width", attributes.getWidth());
			values.put("height", attributes.getHeight());

			values.put("extendedParams", attributes.getExtendedParams());
		}

		String hash = resource.getHash();

		// The hash is salted with the next counter value, which differs on every call, so adding
		// the same bytes twice gives separate hashes and separate data files.
		if (hash == null) {
			hash = hashStream(resource.getUri(),
					DigestUtil.longToBytes(nextTimestamp()));

			String fileName = FileUtil.toDataFileName(hash);
			String dataFile = FileUtil.getNoteDir(note_guid)
					+ File.separator + fileName;

			if (NoteUtils.isImageMime(resource.getMime())) {
				Uri imageUrl = resource.getUri();

				ImageSize size = null;
				int rotation = 0;

				// EXIF rotation is read only for existing file: URIs. Other images are compressed
				// with rotation 0.
				if (imageUrl.toString().startsWith("file:")
						&& FileUtil.fileExists(imageUrl.getPath())) {
					rotation = ImageUtil.getExifRotation(imageUrl.getPath());
				}

				size = ImageUtil.compressUriToFile(appContext, imageUrl,
						dataFile, rotation);

				// The compressed image's size replaces any width and height taken from the
				// attributes.
				if (size != null) {
					values.put("width", size.width);
					values.put("height", size.height);
				}
			} else {
				copyResource(resource.getUri(), dataFile);
			}
		} else {
			// A known hash means the data file is expected in the notes temp directory under the
			// same file name, and it is renamed into the note directory.
			String fileName = FileUtil.toDataFileName(hash);

			String dataFile = FileUtil.getNoteDir(note_guid)
					+ File.separator + fileName;
			String tmpFile = FileUtil.getNotesTmpDir() + File.separator
					+ fileName;

			FileUtil.renameFile(tmpFile, dataFile);
		}

		values.put("hash", hash);

		return values;
	}

	/**
	 * Returns an empty string when the URI cannot be opened. insertResource treats that as a blank
	 * hash and skips the row.
	 */
	private static String hashStream(Uri draftUri, byte[] salt) {
		InputStream stream = null;

		try {
			stream = getProvider().openInputStream(draftUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		return DigestUtil.md5(stream, salt);
	}

	/**
	 * Returns the URL's file extension, or the provider's reported type when there is none.
	 * Callers store either one as the resource's mime.
	 */
	private static String guessExtension(Uri draftUri) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(draftUri.toString());
		if (StringUtils.isBlank(ext)) {
			ext = getProvider().getType(draftUri);
		}
		return ext;
	}

	/**
	 * Finds a readable file path for the URI and copies it to destPath. Nothing is copied if no
	 * existing file is found.
	 */
	private static void copyResource(Uri imageUri, String destPath) {
		String path = imageUri.getPath();

		if (!FileUtil.fileExists(path)) {
			// URIs under /notes are mapped to an existing data file using path segments 1 and 3.
			// With three or fewer segments the raw path is kept.
			if (path.startsWith("/notes")) {
				if (imageUri.getPathSegments().size() > 3) {
					path = FileUtil.getDataFilePath(imageUri.getPathSegments()
							.get(1), imageUri.getPathSegments().get(3));
				}
			} else {

				// For other URIs, the provider's "_data" column is asked for a file path. Query
				// failures are printed only when Config.enabled is set.
				Cursor cursor = null;

				String[] proj = { "_data" };

				try {
					cursor = getProvider().query(imageUri, proj, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						if (cursor.getCount() > 0) {
							int columnIndex = cursor
									.getColumnIndexOrThrow("_data");
							path = cursor.getString(columnIndex);
						}
					}
				} catch (Exception e) {
					if (Config.enabled) {
						e.printStackTrace();
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		if (FileUtil.fileExists(path)) {
			FileUtil.copyPath(path, destPath);
		}
	}

	/**
	 * Counter for created values. resetClock sets it to the current time, and each nextTimestamp
	 * call returns it and then adds one. For example, after a reset at 5000 it yields 5000, then
	 * 5001.
	 */
	private static long lastTimestamp = 0;

	private static long nextTimestamp() {
		return lastTimestamp++;
	}

	private static void resetClock() {
		lastTimestamp = System.currentTimeMillis();
	}

	/**
	 * Application context captured by the first init call with a non-null context. Until then the
	 * public methods return false or null.
	 */
	private static Context appContext = null;

	/**
	 * Keeps the first application context it receives and ignores later ones, but restarts the
	 * timestamp counter on every call.
	 */
	private static void init(Context context) {
		if (appContext == null && context != null) {
			appContext = context.getApplicationContext();
		}

		resetClock();
	}

	/**
	 * Every table access goes through the gateway obtained for the captured application context.
	 */
	protected static ContentGateway getProvider() {
		return ContentGateway.getInstance(appContext);
	}
}

/*
 * An in-memory content provider for the "media" authority that stands in for the media store in
 * tests. Rows are ContentValues kept in one list. add and insert give each row an _id from the
 * list size and a volume from the URI's first path segment. query, update, delete, getType and
 * openFile all pick rows through match. match understands a volume, an optional numeric id, and a
 * selection of col=value or col=? terms joined by AND.
 */
package com.obvanex.appcloud.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** The host's media store for the ring tests: audio rows in memory, each file at its _data path. */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * Rows are kept in insertion order, and update changes them in place.
	 */
	final List<ContentValues> rows = new ArrayList<ContentValues>();

	/**
	 * Besides the "media" authority set up by Robolectric, the same instance is registered under
	 * the user-prefixed authority 0@media, so URIs of either form reach it.
	 */
	static MediaStoreProvider install() {
		MediaStoreProvider p = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowContentResolver.registerProviderInternal("0@media", p);
		return p;
	}

	/**
	 * The flag column, such as is_ringtone or is_music, is set to 1 so a selection like
	 * is_ringtone=1 finds the row. volume is "internal" or "external" in these tests, and the
	 * returned URI ends in the new _id.
	 */
	Uri add(String volume, String title, String artist, String path, String flag) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("artist", artist);
		v.put("_data", path);
		v.put("_display_name", new File(path).getName());
		v.put("mime_type", "audio/mpeg");
		v.put(flag, 1);
		return insert(MediaStore.Audio.Media.getContentUri(volume), v);
	}

	/**
	 * A row matches when its volume equals the URI's first segment and, if the last segment is all
	 * digits, its _id equals that segment. Parentheses are removed and the selection is split on "
	 * and " in any case. Each word=value part compares that column as a string, and ? takes the
	 * next arg in order. Parts of any other shape, such as LIKE or a!=b, are ignored and so match
	 * everything. For example, is_music=1 matches the integer 1 stored by add, because both
	 * compare as "1".
	 */
	private List<ContentValues> match(Uri uri, String selection, String[] args) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		String id = uri.getLastPathSegment();
		for (ContentValues row : rows) {
			boolean ok = row.getAsString("volume").equals(uri.getPathSegments().get(0)) && (!id.matches("\\d+") || id.equals(row.getAsString("_id")));
			int a = 0;
			for (String part : selection == null ? new String[0] : selection.replaceAll("[()]", "").split("(?i) and ")) {
				String[] kv = part.trim().split("=");
				if (kv.length == 2 && kv[0].matches("\\w+")) {
					ok &= (kv[1].equals("?") ? args[a++] : kv[1]).equals(row.getAsString(kv[0]));
				}
			}
			if (ok) {
				list.add(row);
			}
		}
		return list;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Without a projection the cursor has the display name, artist and path columns. A column
		// that a row lacks comes back null.
		String[] cols = projection == null ? new String[] { "_display_name", "artist", "_data" } : projection;
		MatrixCursor c = new MatrixCursor(cols);
		for (ContentValues row : match(uri, selection, args)) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				values[i] = row.get(cols[i]);
			}
			c.addRow(values);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The values are copied, then _id and volume are set. A missing _data is built by joining
		// relative_path and the display name with no separator under external storage, so Music/
		// plus a.mp3 gives <storage>/Music/a.mp3.
		ContentValues v = new ContentValues(values);
		v.put("_id", rows.size() + 1);
		v.put("volume", uri.getPathSegments().get(0));
		if (!v.containsKey("_data")) {
			v.put("_data", new File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path") + v.getAsString("_display_name")).getPath());
		}
		rows.add(v);
		// The appended id equals the new list size, which is the _id just given.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		List<ContentValues> list = match(uri, selection, args);
		for (ContentValues row : list) {
			row.putAll(values);
		}
		return list.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Returns 1 if any row was removed, not the number of rows removed.
		return rows.removeAll(match(uri, selection, args)) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		// Only whether a row exists decides the result; every row reports audio/mpeg.
		return match(uri, null, null).isEmpty() ? null : "audio/mpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opens the first matching row's _data file and creates its parent directories first, so a
		// fresh path can be written. With no matching row, get(0) throws
		// IndexOutOfBoundsException.
		File f = new File(match(uri, null, null).get(0).getAsString("_data"));
		f.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}
}

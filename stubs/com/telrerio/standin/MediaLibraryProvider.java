package com.telrerio.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for Android's media provider (authority "media") behind MediaStore: an in-memory SQLite
 * database serving the audio, genre and genre-member URIs that taptubeActivity queries, with
 * inserts on them to fill it.
 */
public class MediaLibraryProvider extends ContentProvider {
	private static final String[] TABLES = { "audio", "genres", "members" };
	private static final int MEMBERS = 2;
	private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		uris.addURI(MediaStore.AUTHORITY, "external/audio/media", 0);
		uris.addURI(MediaStore.AUTHORITY, "external/audio/genres", 1);
		uris.addURI(MediaStore.AUTHORITY, "external/audio/genres/*/members", MEMBERS);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, album_id INTEGER, title TEXT,"
				+ " artist TEXT, album TEXT, _data TEXT, duration INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE members (genre_id INTEGER, audio_id INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (match(uri) != MEMBERS)
			return db.query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = uri.getPathSegments().get(3);
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return db.query("audio JOIN members ON audio._id = members.audio_id", projection,
				"members.genre_id = ?" + (selection == null ? "" : " AND (" + selection + ")"), args,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (match(uri) == MEMBERS)
			row.put("genre_id", uri.getPathSegments().get(3));
		return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match(uri)], null, row));
	}

	private int match(Uri uri) {
		int code = uris.match(uri);
		if (code < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	/**
	 * getType gives null for every URI in this stub, unlike Android's media provider, which
	 * returns a MIME type for its audio URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Updates and deletes throw in this stub, while Android's media provider carries them out.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}
}

package com.pelroza.utils.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.utils.db.CursorUtils;

public class QueryUtils {

	/**
	 * Shared by every caller. query sets it, and queryTelephone reuses whatever it last held.
	 */
	public static SQLiteDatabase db;

	public static Cursor query(String selection, String[] selectionArgs, String[] columns, Context context) {
		Cursor cursor = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("FTSContact");
		db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();

		// Results come back ordered by fn.
		cursor = qb.query(
				db,
				columns,
				selection,
				selectionArgs,
				null,
				null,
				"fn"
		);

		if (cursor != null) {
			// An empty result is closed and returned as null. A non-null cursor is already on its
			// first row.
			if (!cursor.moveToFirst()) {
				CursorUtils.close(cursor);
				cursor = null;
			}
		}

		return cursor;
	}

	/**
	 * The FTS MATCH argument for typed text: each word is quoted, so quotes, brackets and
	 * operators in it are plain text, and the last word is a prefix. "ann sm" becomes
	 * "ann" "sm*".
	 */
	public static String prefixMatch(String text) {
		return "\"" + text.replace("\"", " ").trim().replaceAll("\\s+", "\" \"") + "*\"";
	}

	public static Cursor getSimilarFNs(String namePrefix, String[] columns, Context context) {

		String selection = "fn MATCH ?";
		// The trailing * makes this an FTS prefix match, so "ann" matches names with a token
		// starting with "ann".
		String[] selectionArgs = new String[]{prefixMatch(namePrefix)};
		return query(selection, selectionArgs, columns, context);
	}

	// Uses the database opened by the last call to query(...)
	public static Cursor queryTelephone(String selection, String[] selectionArgs, String[] columns) {
		Cursor cursor = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("FTSTelephone");

		cursor = qb.query(
				db,
				columns,
				selection,
				selectionArgs,
				null,
				null,
				"value"
		);

		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				CursorUtils.close(cursor);
				cursor = null;
			}
		}

		return cursor;
	}

	public static Cursor getSimilarTelephones(String value, String[] columns) {

		String selection = "value MATCH ?";
		// Prefix match on value, ordered by value. Returns null when nothing matches.
		String[] selectionArgs = new String[]{prefixMatch(value)};
		return queryTelephone(selection, selectionArgs, columns);
	}

}

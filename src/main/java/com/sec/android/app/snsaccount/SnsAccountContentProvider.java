/*
 * Serves two SQLite tables through content URIs: rows of sync_all_contacts_list filtered by a
 * numeric provider id in the path, and the whole polling_cycle table. Only query and update work,
 * while insert and delete always throw. Both working methods map the URI to a table and a provider
 * filter, open the database through the shared helper, and tie change notifications to the same
 * URI, so an update wakes up cursors from matching queries.
 */
package com.sec.android.app.snsaccount;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sec.android.app.snsaccount.db.SnsAccountDBHelper;

public class SnsAccountContentProvider extends ContentProvider {

	/**
	 * Code 100 stands for one provider's rows in sync_all_contacts_list, and code 200 for the
	 * polling_cycle table.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
	static {
		uriMatcher.addURI("com.sec.android.app.provider.snsaccount", "sync_all_contacts_list" + "/#", 100);
		uriMatcher.addURI("com.sec.android.app.provider.snsaccount", "polling_cycle", 200);
		uriMatcher.addURI("com.sec.android.app.provider.snsaccount", "polling_cycle" + "/update", 210);
	}
	private SnsAccountDBHelper mOpenHelper;
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int cnt = 0;
		String table = null;
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
			case 100 :

				table = "sync_all_contacts_list";
				StringBuilder where = new StringBuilder();
				where.append("service_provider" + " = ");
				where.append(uri.getPathSegments().get(1));
				// The caller's selection is put in parentheses so an OR inside it cannot escape
				// the provider filter: "a=1 OR b=2" becomes "service_provider = 3 AND (a=1 OR
				// b=2)".
				if (selection != null) {
					where.append(" AND (");
					where.append(selection + ")");
				}
				selection = where.toString();
				break;
			case 200 :
				table = "polling_cycle";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI : " + uri);
		}
		
		SQLiteDatabase db;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// If the database fails to open, the method reports 0 rows changed instead of
			// throwing.
			return cnt;
		}
		cnt = db.update(table, values, selection, selectionArgs);		
		// Observers are notified only when at least one row actually changed.
		if (cnt > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return cnt;
	}
	
	@Override
	public boolean onCreate() {
		// The helper is a shared instance, and the database itself opens only on the first query
		// or update.
		mOpenHelper = SnsAccountDBHelper.getInstance(getContext());
		return false;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereargs) {
		throw new UnsupportedOperationException("Do not support DELETE uri");
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 100 :
				// Only the per-provider URI has a MIME type; polling_cycle throws here.
				return "vnd.android.cursor.item/vnd.com.sec.app.sns.syncallcontactslist";
			default:
				throw new IllegalArgumentException("Unknown URI : " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Do not support INSERT uri");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = null;
		String sortby = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		int uriType = uriMatcher.match(uri);

		switch (uriType) {
			case 100 :
				table = "sync_all_contacts_list";
				qb.setTables(table);

				// appendWhere adds raw text, and the builder combines it with the caller's
				// selection using AND.
				qb.appendWhere("service_provider" + " = ");
				qb.appendWhere(uri.getPathSegments().get(1));

				// For polling_cycle, sortby stays null, so the caller's sortOrder is ignored
				// there.
				if (TextUtils.isEmpty(sortOrder)) {
					sortby = "";
				} else {
					sortby = sortOrder;
				}
				break;
			case 200 :
				table = "polling_cycle";
				qb.setTables(table);
				break;
			default :
				throw new IllegalArgumentException("Unknown URI : " + uri);
		}
		Cursor c = null;

		SQLiteDatabase db;
		try {
			db = mOpenHelper.getReadableDatabase();
		} catch (SQLiteException ex) {
			// If the database fails to open, the caller gets a null cursor.
			return c;
		}

		c = qb.query(db, projection, selection, selectionArgs, null, null, sortby);
		if (c != null) {
			// Registering the request URI lets this cursor see the notifyChange that update sends
			// for the same URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}
}

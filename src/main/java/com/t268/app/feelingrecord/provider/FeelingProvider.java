/*
 * Exposes the helper's five tables through content URIs under the "feeling" authority. Each of
 * query, insert, update and delete runs the URI through one static UriMatcher and switches on the
 * result to pick a table and a where clause. A collection URI passes the caller's selection
 * through unchanged. An id URI replaces the selection with "_id = n". The nested feeling/n/data
 * URI works on feeling_data, and for delete also on the handwriting rows, using the feeling id n.
 * All calls share the one writable database opened in onCreate.
 */
package com.t268.app.feelingrecord.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FeelingProvider extends ContentProvider {
	public static final String AUTHORITY = "feeling";
	
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeling");
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
    public static final Uri FONT_URI = Uri.parse("content://" + AUTHORITY + "/font");
    public static final Uri HAND_WRITE_URI = Uri.parse("content://" + AUTHORITY + "/handwrite");
	
    private static final int URI_FEELING = 100;
    private static final int URI_FEELING_ID= 101;
    private static final int URI_FEELING_DATA= 102;
    private static final int URI_FEELING_ACCOUNT= 103;
    private static final int URI_FEELING_ACCOUNT_ID = 104;
    private static final int URI_FONT= 105;
    private static final int URI_FONT_ID = 106;
    private static final int URI_HANDWRITE = 107;
    private static final int URI_HANDWRITE_ID = 108;
    
    /**
     * "#" matches only a numeric segment. A URI matching no pattern yields NO_MATCH, which hits no
     * case, so delete and update return -1 and query and insert return null.
     */
    static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
    	sUriMatcher.addURI(AUTHORITY, "feeling", URI_FEELING);
    	sUriMatcher.addURI(AUTHORITY, "feeling/#", URI_FEELING_ID);
    	sUriMatcher.addURI(AUTHORITY, "feeling/#/data", URI_FEELING_DATA);
    	sUriMatcher.addURI(AUTHORITY, "account", URI_FEELING_ACCOUNT);
    	sUriMatcher.addURI(AUTHORITY, "account/#", URI_FEELING_ACCOUNT_ID);
    	sUriMatcher.addURI(AUTHORITY, "font", URI_FONT);
    	sUriMatcher.addURI(AUTHORITY, "font/#", URI_FONT_ID);
    	sUriMatcher.addURI(AUTHORITY, "handwrite", URI_HANDWRITE);
    	sUriMatcher.addURI(AUTHORITY, "handwrite/#", URI_HANDWRITE_ID);
    }
    
    private FeelingDatabaseHelper mFeelingDBHelper;
    /**
     * Opened once in onCreate and used by every operation. It is never closed here.
     */
    private SQLiteDatabase mFeelingDB;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleteRows = -1;
		switch(sUriMatcher.match(uri)){
		case URI_FEELING:
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING, selection, selectionArgs);
			break;
		case URI_FEELING_ID:
			long feelingId = ContentUris.parseId(uri);
			// The caller's selection is ignored for id URIs, while selectionArgs are still passed
			// on.
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING, "_id = " + feelingId, selectionArgs);
			break;
		case URI_FEELING_DATA:
			long record_id = Long.valueOf(uri.getPathSegments().get(1));
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_DATA, 
					FeelingDatabaseHelper.FeelingDataColumns.FEELING_ID + " = " + record_id, selectionArgs);
			// Deleting a feeling's data also deletes its handwriting rows whose record_id equals
			// the same id.
			int deleteHandWriteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, 
					FeelingDatabaseHelper.FeelingHandsColumns.RECORD_ID + " = " + record_id, selectionArgs);
			deleteRows = deleteRows + deleteHandWriteRows;
			break;
		case URI_FEELING_ACCOUNT:
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, selection, selectionArgs);
			break;
		case URI_FEELING_ACCOUNT_ID:
			long accountId = ContentUris.parseId(uri);
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, "_id = " + accountId, selectionArgs);
			break;
		case URI_FONT:
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, selection, selectionArgs);
			break;
		case URI_FONT_ID:
			long fontId = ContentUris.parseId(uri);
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, "_id = " + fontId, selectionArgs);
			break;
		case URI_HANDWRITE:
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, selection, selectionArgs);
			break;
		case URI_HANDWRITE_ID:
			long writeId = ContentUris.parseId(uri);
			deleteRows = mFeelingDB.delete(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, "_id = " + writeId, selectionArgs);
			break;
		}
		return deleteRows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri = null;
		switch(sUriMatcher.match(uri)){
		case URI_FEELING:
			// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1.
			long rowId = mFeelingDB.insert(FeelingDatabaseHelper.Tables.FEELING, null, values);
			insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			break;
		case URI_FEELING_DATA:
			long record_id = Long.valueOf(uri.getPathSegments().get(1));
			// The id from the path overwrites any _id the caller put in values, and this mutates
			// the caller's ContentValues object.
			values.put(FeelingDatabaseHelper.FeelingDataColumns.FEELING_ID, record_id);
			mFeelingDB.insert(FeelingDatabaseHelper.Tables.FEELING_DATA, null, values);
			// The result points at the parent feeling, feeling/12, not at the new data row.
			insertUri = ContentUris.withAppendedId(CONTENT_URI, record_id);
			break;
		case URI_FEELING_ACCOUNT:
			long accountRowId = mFeelingDB.insert(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, null, values);
			insertUri = ContentUris.withAppendedId(ACCOUNT_URI, accountRowId);
			break;
		case URI_FONT:
			long fontRowId = mFeelingDB.insert(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, null, values);
			insertUri = ContentUris.withAppendedId(FONT_URI, fontRowId);
			break;
		case URI_HANDWRITE:
			long handWriteRowId = mFeelingDB.insert(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, null, values);
			insertUri = ContentUris.withAppendedId(HAND_WRITE_URI, handWriteRowId);
			break;
		}
		return insertUri;
	}

	@Override
	public boolean onCreate() {
		mFeelingDBHelper = new FeelingDatabaseHelper(getContext());
		mFeelingDB = mFeelingDBHelper.getWritableDatabase();
		return mFeelingDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch(sUriMatcher.match(uri)){
		case URI_FEELING:
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_FEELING_ID:
			long rowId = ContentUris.parseId(uri);
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING, projection, "_id = " + rowId, selectionArgs, null, null, sortOrder);
			break;
		case URI_FEELING_DATA:
			long record_id = Long.valueOf(uri.getPathSegments().get(1));
			// In feeling_data, _id is the feeling id, so this returns every data row of feeling n.
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_DATA, projection, "_id = " + record_id, selectionArgs, null, null, sortOrder);
			break;
		case URI_FEELING_ACCOUNT:
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_FEELING_ACCOUNT_ID:
			long accountId = ContentUris.parseId(uri);
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, projection, "_id = " + accountId, selectionArgs, null, null, sortOrder);
			break;
		case URI_FONT:
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_FONT_ID:
			long fontId = ContentUris.parseId(uri);
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, projection, "_id = " + fontId, selectionArgs, null, null, sortOrder);
			break;
		case URI_HANDWRITE:
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_HANDWRITE_ID:
			long handwriteId = ContentUris.parseId(uri);
			cursor = mFeelingDB.query(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, projection, "_id = " + handwriteId, selectionArgs, null, null, sortOrder);
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int updateRows = -1;
		switch(sUriMatcher.match(uri)){
		case URI_FEELING:
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING, values, selection, selectionArgs);
			break;
		case URI_FEELING_ACCOUNT:
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, values, selection, selectionArgs);
			break;
		case URI_FEELING_ACCOUNT_ID:
			long accountId = ContentUris.parseId(uri);
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_ACCOUNT, values, "_id = " + accountId, selectionArgs);
			break;
		case URI_FONT:
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, values, selection, selectionArgs);
			break;
		case URI_FONT_ID:
			long fontId = ContentUris.parseId(uri);
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_IMG_FONT, values, "_id = " + fontId, selectionArgs);
			break;
		case URI_HANDWRITE:
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, values, selection, selectionArgs);
			break;
		case URI_HANDWRITE_ID:
			long handwriterId = ContentUris.parseId(uri);
			updateRows = mFeelingDB.update(FeelingDatabaseHelper.Tables.FEELING_HAND_WRITE, values, "_id = " + handwriterId, selectionArgs);
			break;
		}
		return updateRows;
	}

}

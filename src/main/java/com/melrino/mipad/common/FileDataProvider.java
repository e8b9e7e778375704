/*
 * Serves two SQLite tables, one of global file bookkeeping and one of per-file transfer records,
 * through the ContentProvider query, insert, update and delete calls. onCreate opens a writable
 * database through DatabaseHelper and keeps it in cmnDatabase, which every later call shares. Each
 * call first maps its URI through uriMatcher and getAdvDatabase to a table name and rejects an
 * unknown URI with IllegalArgumentException. Insert, update and delete then notify the
 * ContentResolver, so cursors that query registered on the same URI can reload.
 */
package com.melrino.mipad.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.melrino.mipad.data.entity.FileGlobal;
import com.melrino.mipad.data.entity.FileTransferInfo;

public class FileDataProvider extends ContentProvider {
	/**
	 * Tag used both for log lines and as the prefix of every exception message thrown here.
	 */
	static String THIS_FILE = "FileDataProvider";
    /**
     * Authority a URI must carry for uriMatcher to recognise it.
     */
    static final String PROVIDER_NAME = "com.melrino.mipad.common.FileDataProvider";


    /**
     * Match codes returned by uriMatcher; getAdvDatabase turns each one back into a table name.
     */
    static final int GLOBAL_TABLE_NAME = 1;
    static final int INFO_NAME = 2;

    /**
     * Maps authority plus path to a code, for example a URI with this authority and path file_info
     * gives INFO_NAME (2); any other path gives NO_MATCH (-1).
     */
    static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "file_global", GLOBAL_TABLE_NAME);
        uriMatcher.addURI(PROVIDER_NAME, "file_info", INFO_NAME);
    }



    private static final String DATABASE_NAME = "com.melrino.mipad.common.file";
    private static final String FILE_GLOBAL_TABLE_NAME = "file_global";
    private static final String FILE_INFO_NAME = "file_info";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so existing tables keep
     * their current columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The unique global index means a second insert with the same value fails, cmnDatabase.insert
     * returns -1 and insert throws SQLException.
     */
    private static final String TABLE_FILE_GLOBAL_CREATE =
            "CREATE TABLE IF NOT EXISTS " + FILE_GLOBAL_TABLE_NAME + " ("
                    + FileGlobal.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + FileGlobal.FIELD_GLOBAL_INDEX + " INTEGER unique,"
                    + FileGlobal.FIELD_DATE_STR + " TEXT,"
                    + FileGlobal.FIELD_INDEX + " INTEGER,"
                    + FileGlobal.FIELD_FILE_LIMIT + " INTEGER"
                    + ");";

    /**
     * file_index is unique here as well, so one row per file index can be stored.
     */
    private static final String FILE_INFO_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + FILE_INFO_NAME + " ("
                    + FileTransferInfo.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + FileTransferInfo.FIELD_FILE_INDEX + " INTEGER unique,"
                    + FileTransferInfo.FIELD_FILE_NAME + " TEXT,"
                    + FileTransferInfo.FIELD_FILE_PATH + " TEXT,"
                    + FileTransferInfo.FIELD_FILE_SIZE + " INTEGER,"
                    + FileTransferInfo.FIELD_LAST_ACT_SEQ + " INTEGER,"
                    + FileTransferInfo.FIELD_SEND + " INTEGER"
                    + ");";

    /**
     * Opened once in onCreate and used by every query and write; it is never closed here.
     */
    private SQLiteDatabase cmnDatabase;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(THIS_FILE, "Create database table !");
            db.execSQL(TABLE_FILE_GLOBAL_CREATE);
            db.execSQL(FILE_INFO_NAME_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
        }

    }

    private FileDataProvider.DatabaseHelper databaseHelper;

    public FileDataProvider() {
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        databaseHelper = new FileDataProvider.DatabaseHelper(context);
        // On first use this creates the database file, which triggers DatabaseHelper.onCreate
        // before any query runs.
        cmnDatabase = databaseHelper.getWritableDatabase();
        return true;
    }

    /**
     * Returns the table for a URI, or null when uriMatcher finds no match; every CRUD method turns
     * that null into IllegalArgumentException.
     */
    String getAdvDatabase(Uri uri){
        switch (uriMatcher.match(uri)){
            case GLOBAL_TABLE_NAME:{
                return FILE_GLOBAL_TABLE_NAME;
            }
            case INFO_NAME:{
                return FILE_INFO_NAME;
            }

            default:{
                return null;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        String database = getAdvDatabase(uri);
        if(database == null){
            throw new IllegalArgumentException(THIS_FILE+", Unknown URI " + uri);
        }

        sqLiteQueryBuilder.setTables(database);
        // No grouping or having clause is passed; selection and selectionArgs go straight to
        // SQLite.
        Cursor c = sqLiteQueryBuilder.query(
                cmnDatabase,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Registers the cursor with the request URI so a later notifyChange on that URI, or on an
        // id appended to it, can refresh it.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String database = getAdvDatabase(uri);
        if(database == null){
            throw new IllegalArgumentException(THIS_FILE+", Unknown URI " + uri);
        }

        // insert returns the new row id, or -1 when SQLite rejects the row, for example on a
        // duplicate unique index.
        long row = cmnDatabase.insert(database, "", values);
        if(row > 0){
            // A new row id of 5 on path file_info gives the same URI with /5 appended, which is
            // both notified and returned.
            Uri _uri = ContentUris.withAppendedId(uri, row);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException(THIS_FILE+", Fail to add a new record into " + uri);

    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String database = getAdvDatabase(uri);
        if(database == null){
            throw new IllegalArgumentException(THIS_FILE+", Unknown URI " + uri);
        }

        int count = cmnDatabase.update(database, values, selection, selectionArgs);

        // Observers are notified even when count is 0 and no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String database = getAdvDatabase(uri);
        if(database == null){
            throw new IllegalArgumentException(THIS_FILE+", Unknown URI " + uri);
        }
        // A null selection deletes every row of the table.
        int count = cmnDatabase.delete(database, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

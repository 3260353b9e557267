/*
 * Keeps closed reports in the SQLite table MeasRecords, one auto-increment id and one JSON text
 * per row. queryRecords returns rows oldest id first, up to a limit, and deleteRecord removes one
 * row by its id, so a caller can send a batch and then delete what was sent. Each method checks
 * database for null first; when it is null, count gives 0, queryRecords gives an empty list and
 * deleteRecord does nothing.
 */
package com.obletia.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The local store of closed reports: table MeasRecords, one JSON text a row. database stays null
 * when the file can't be opened, and the store then holds nothing.
 */
public final class RecordDatabase extends SQLiteOpenHelper {
    public SQLiteDatabase database;

    public RecordDatabase(Context context, String name) {
        // Schema version 1; onCreate builds the table only when the file is first created.
        super(context, name, null, 1);
        try {
            // If opening throws, the exception is only logged and database stays null.
            database = getWritableDatabase();
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MeasRecords (_id INTEGER PRIMARY KEY AUTOINCREMENT, JSON TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final long count() {
        return database == null ? 0L : DatabaseUtils.queryNumEntries(database, "MeasRecords");
    }

    /** The oldest records first, at most limit of them. */
    public final ArrayList<MeasureRecord> queryRecords(int limit) {
        final ArrayList<MeasureRecord> records = new ArrayList<>();
        if (database == null) {
            return records;
        }
        try (Cursor cursor = database.query("MeasRecords", new String[] {"_id", "JSON"}, null, null, null, null,
                "_id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                final MeasureRecord record = new MeasureRecord();
                // Indexes 0 and 1 follow the projection order, _id then JSON.
                record.id = cursor.getLong(0);
                record.json = cursor.getString(1);
                records.add(record);
            }
        }
        return records;
    }

    public final void deleteRecord(MeasureRecord record) {
        if (database != null) {
            // The row is matched by id alone; the record's json plays no part.
            database.delete("MeasRecords", "_id = ?", new String[] {String.valueOf(record.id)});
        }
    }
}

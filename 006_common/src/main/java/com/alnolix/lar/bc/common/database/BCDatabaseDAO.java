/*
 * Provides one shared access point to the terminal database, so that all reads and writes go
 * through a single BCDatabaseHelper. Each public method is synchronized on the instance: it opens
 * the database from the helper, runs its statements and closes the database before returning. A
 * table load flows in three steps: writeTable stages rows into the TMP tables, setTimeStamp
 * records the version and clears the matching main rows, and writeTables appends the staged rows
 * into the main tables. clearTemporary empties the staging tables. The readers return each row as
 * a ContentValues of strings, and the acquirer 00 selects all acquirers.
 */
package com.alnolix.lar.bc.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object singleton
 * to load & store data in the database {@link BCDatabaseHelper}
 */
public final class BCDatabaseDAO {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static BCDatabaseDAO mInstance;

    private BCDatabaseHelper mDbHelper;

    private BCDatabaseDAO(Context context) {
        mDbHelper = new BCDatabaseHelper(context);
    }

    /**
     * Only the Context from the first call is used to build the helper. Later calls return the
     * same instance and ignore their argument.
     */
    public static BCDatabaseDAO getInstance(Context context) {
        if (mInstance == null)
            mInstance = new BCDatabaseDAO(context);
        return mInstance;
    }


    /**
     * Calls onUpgrade directly, which drops all eight tables, including versions and tags, and
     * recreates them empty.
     */
    public synchronized void clearTables() {
        mDbHelper.onUpgrade(mDbHelper.getWritableDatabase(), 1, 1);
        mDbHelper.getWritableDatabase().close();
    }

    /**
     * Empties only the three staging tables. The main tables, ACQINFO and ACQTAG keep their
     * contents.
     */
    public synchronized void clearTemporary() {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME, null, null);
        db.delete(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME, null, null);
        db.delete(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME, null, null);
        db.close();
    }


    /**
     * With an empty list, no database is opened. Otherwise, each ContentValues is inserted as one
     * row, and its keys must match the target table's column names.
     */
    public synchronized void writeTable(final String tableName, final List<ContentValues> cvl) {
        if (cvl.size() > 0) {
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            for (int i = 0; i < cvl.size(); i++)
                db.insert(tableName, null, cvl.get(i));
            db.close();
        }
    }

    /**
     * Appends rather than replaces. The main tables have no key, so running this twice without
     * clearing them first duplicates every row. setTimeStamp does that clearing.
     */
    public synchronized void writeTables() {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final String[] destArray = {BCDatabaseContract.AIDEntry.TABLE_NAME,
                BCDatabaseContract.PublicKeyEntry.TABLE_NAME,
                BCDatabaseContract.RevokedEntry.TABLE_NAME
        };
        final String[] sourceArray = {BCDatabaseContract.AIDEntry.TABLE_TMP_NAME,
                BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME,
                BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME
        };
        for (int i = 0; i < destArray.length; i++)
            db.execSQL("INSERT INTO " + destArray[i] + "  SELECT * FROM " + sourceArray[i]);
        db.close();
    }

    /**
     * Records the version tabver for an acquirer and deletes that acquirer's main-table rows, so
     * that writeTables can then append fresh data. For 00, the version applies to every acquirer
     * found in AIDTMP, so AIDTMP must already hold the staged rows. In that case, all main-table
     * rows are deleted.
     */
    public synchronized void setTimeStamp(String acqId, final String tabver) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null acquirer is treated as 00, the all-acquirers case.
        acqId = (acqId == null) ? "00" : acqId;
        String nidUpdate = "";
        String[] nidArgs = null;
        if (!acqId.equals("00")) {
            ContentValues cv = new ContentValues();
            cv.put(BCDatabaseContract.TimeStampEntry.COLUMN_NID, acqId);
            cv.put(BCDatabaseContract.TimeStampEntry.COLUMN_TIMESTAMP, tabver);
            // CONFLICT_REPLACE on the ACQ primary key overwrites any earlier version for this
            // acquirer.
            db.insertWithOnConflict(BCDatabaseContract.TimeStampEntry.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Example: if the 00 row holds 2301010000 and a single acquirer is loaded with
            // 2302010000, the 00 row is reset to 0000000000. A missing 00 row also reads as
            // 0000000000, so it is written only when tabver differs from that.
            if (!getTimeStamp("00", db).equals(tabver)) {
                cv = new ContentValues();
                cv.put(BCDatabaseContract.TimeStampEntry.COLUMN_NID, "00");
                cv.put(BCDatabaseContract.TimeStampEntry.COLUMN_TIMESTAMP, "0000000000");
                db.insertWithOnConflict(BCDatabaseContract.TimeStampEntry.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // With these set, the deletes below affect only rows whose ACQ equals acqId.
            nidUpdate = BCDatabaseContract.TimeStampEntry.COLUMN_NID + " = ?";
            nidArgs = new String[]{acqId};
        } else {
            // Drops the versions of acquirers that no longer appear in the staged AID data.
            db.execSQL("DELETE FROM " + BCDatabaseContract.TimeStampEntry.TABLE_NAME + " WHERE "
                    + BCDatabaseContract.TimeStampEntry.COLUMN_NID + " NOT IN ("
                    + "SELECT DISTINCT " + BCDatabaseContract.AIDEntry.COLUMN_ACQUIRER
                    + " FROM " + BCDatabaseContract.AIDEntry.TABLE_TMP_NAME + ");");
            // Writes tabver for each distinct acquirer in AIDTMP, plus the 00 row. The two
            // placeholders both receive tabver. Column order (ACQ, then TABVER) matches the
            // ACQINFO definition.
            db.execSQL("INSERT OR REPLACE INTO " + BCDatabaseContract.TimeStampEntry.TABLE_NAME + " " +
                    "SELECT DISTINCT " + BCDatabaseContract.AIDEntry.COLUMN_ACQUIRER + ", ?"
                    + " FROM " + BCDatabaseContract.AIDEntry.TABLE_TMP_NAME +
                    " UNION SELECT '00', ?;", new String[]{String.valueOf(tabver), String.valueOf(tabver)});
        }
        // In the 00 branch, the where clause and its arguments stay null, so every row of each
        // main table is deleted.
        db.delete(BCDatabaseContract.AIDEntry.TABLE_NAME, nidUpdate, nidArgs);
        db.delete(BCDatabaseContract.PublicKeyEntry.TABLE_NAME, nidUpdate, nidArgs);
        db.delete(BCDatabaseContract.RevokedEntry.TABLE_NAME, nidUpdate, nidArgs);
        db.close();
    }

    public synchronized String getTimeStamp(String acqId) {
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final String timeStamp = getTimeStamp(acqId, db);
        db.close();
        return timeStamp;
    }

    /**
     * Reuses the caller's open database instead of opening its own, so setTimeStamp can check the
     * 00 row mid-update. Returns 0000000000 when no row matches.
     */
    private String getTimeStamp(final String acqId, final SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.TimeStampEntry.TABLE_NAME
                + " WHERE "
                + BCDatabaseContract.TimeStampEntry.COLUMN_NID + "=?"
                + " LIMIT 1", new String[]{String.valueOf(acqId)});
        String ret = "0000000000";
        if (cursor.moveToFirst()) {
            ret = cursor.getString(cursor.getColumnIndexOrThrow(BCDatabaseContract.TimeStampEntry.COLUMN_TIMESTAMP));
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns null when the acquirer and tag pair is absent. Otherwise, it returns every ACQTAG
     * column of the one matching row as a string.
     */
    public synchronized ContentValues getTag(String acqId, String tag) {
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues rec = null;
        final Cursor cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.AcqTagsEntry.TABLE_NAME + " " +
                        "WHERE " + BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER + " = ? AND "
                        + BCDatabaseContract.AcqTagsEntry.COLUMN_TAG + " = ?",
                new String[]{acqId, tag});

        if (cursor.moveToFirst()) {
            rec = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String key = cursor.getColumnName(i);
                final String content = cursor.getString(i);
                rec.put(key, content);
            }
        }
        cursor.close();
        db.close();
        return rec;
    }

    /**
     * A null acquirer is stored as 00. The composite key on ACQ and TAG makes this insert replace
     * any existing value for the same pair.
     */
    public synchronized void setTag(String acqId, final String tag, final String val) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        acqId = (acqId == null) ? "00" : acqId;
        ContentValues cv = new ContentValues();
        cv.put(BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER, acqId);
        cv.put(BCDatabaseContract.AcqTagsEntry.COLUMN_TAG, tag);
        cv.put(BCDatabaseContract.AcqTagsEntry.COLUMN_VAL, val);
        db.insertWithOnConflict(BCDatabaseContract.AcqTagsEntry.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * The acquirer must not be null, since equals is called on it. Longer AIDs come first: for
     * example, a 16-character AID is listed before a 14-character one that may be its prefix.
     */
    public synchronized List<ContentValues> getAIDList(String acq) {
        final List<ContentValues> aids = new ArrayList<>();
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor;
        String query = "SELECT * FROM " + BCDatabaseContract.AIDEntry.TABLE_NAME;
        if (acq.equals("00")){
            query += " ORDER BY length(" + BCDatabaseContract.AIDEntry.COLUMN_AID + ") DESC, "
                    + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_KERNEL_MODE;
            cursor = db.rawQuery(query, null);
        } else {
            query += " WHERE " + BCDatabaseContract.AIDEntry.COLUMN_ACQUIRER  + " = ?"
                    + " ORDER BY length(" + BCDatabaseContract.AIDEntry.COLUMN_AID + ") DESC, "
                    + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_KERNEL_MODE;
            cursor = db.rawQuery(query, new String[]{acq});
        }
        // All columns are TEXT, so getString returns each value as text, or null where the column
        // is empty.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final ContentValues cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final String key = cursor.getColumnName(i);
                    final String content = cursor.getString(i);
                    cv.put(key, content);
                }
                aids.add(cv);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return aids;
    }


    /**
     * The same row-to-ContentValues conversion as getAIDList, for CAPK, with no ordering.
     */
    public synchronized List<ContentValues> getPKList(String acq) {
        final List<ContentValues> pks = new ArrayList<>();
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor;
        if (acq.equals("00"))
            cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.PublicKeyEntry.TABLE_NAME, null);
        else
            cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.PublicKeyEntry.TABLE_NAME +
                    " WHERE " + BCDatabaseContract.PublicKeyEntry.COLUMN_ACQUIRER + " = ?", new String[]{acq});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final ContentValues cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final String key = cursor.getColumnName(i);
                    final String content = cursor.getString(i);
                    cv.put(key, content);
                }
                pks.add(cv);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return pks;
    }

    /**
     * The same conversion for CERTREV rows, filtered by acquirer unless acq is 00.
     */
    public synchronized List<ContentValues> getRevokedCerts(String acq) {
        final List<ContentValues> certs = new ArrayList<>();
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        final Cursor cursor;
        if (acq.equals("00"))
            cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.RevokedEntry.TABLE_NAME, null);
        else
            cursor = db.rawQuery("SELECT * FROM " + BCDatabaseContract.RevokedEntry.TABLE_NAME +
                    " WHERE " + BCDatabaseContract.RevokedEntry.COLUMN_ACQUIRER + " = ?", new String[]{acq});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final ContentValues cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final String key = cursor.getColumnName(i);
                    final String content = cursor.getString(i);
                    cv.put(key, content);
                }
                certs.add(cv);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return certs;
    }



}

/*
 * Defines and builds the SQLite schema: three main tables, a staging twin for each, a version
 * table and a tag table. Every column is TEXT. The framework calls onCreate when the file is first
 * created, and a change to DATABASE_VERSION in either direction drops all eight tables and
 * rebuilds them empty. BCDatabaseDAO also calls onUpgrade directly to wipe the database, and reads
 * the table and column names through BCDatabaseContract, which in turn calls tmp and
 * ACQUIRER_ID_DEF here.
 */
package com.alnolix.lar.bc.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to create and reset the database.
 */
public class BCDatabaseHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Compared by SQLiteOpenHelper with the stored version on open. Any difference wipes the
     * database through onUpgrade or onDowngrade.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "BCDatabase.db";
    /**
     * Package-private name shared by every acquirer column in BCDatabaseContract, so that all
     * tables use ACQ for the acquirer.
     */
    final static String ACQUIRER_ID_DEF = "ACQ";

    BCDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Appends TMP to form the staging table name, for example CAPK becomes CAPKTMP.
     */
    static String tmp(String tableName) {
        return tableName + "TMP";
    }

    /**
     * Used for both AID and AIDTMP, so the two tables get the same columns in the same order,
     * which the DAO's positional SELECT * copy depends on. A new column added here appears in both
     * tables, but only after the database is recreated.
     */
    private static String createAIDTable(String tableName) {
        return "CREATE TABLE " + tableName + " ("
                + BCDatabaseContract.AIDEntry.COLUMN_TABLE_ID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_ACQUIRER + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_AID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_AID_TYPE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_LABEL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_STANDARD + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_AVN1 + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_AVN2 + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_AVN3 + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TERMINALCC + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TRANSACTIONCC + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TRANSACTIONCE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_MI + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_MCC + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TI + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TC + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_ATC + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TT + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TAC_DEFAULT + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TAC_DENIAL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TAC_ONLINE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TFL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TRANSCATCODE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_NULL_VALUE_ACTION + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_KERNEL_MODE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_FL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_CVM_REQUIRED_LIMIT + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_APP_VERSION_NUMBER + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_TDOL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_DDOL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_ARC_OFFLINE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_SELECTION_MODE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_DEFAULT + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_DENIAL + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_ONLINE + TEXT_TYPE
                + " )";
    }

    /**
     * Builds CAPK and CAPKTMP with identical column order, so CAPK rows can be copied across
     * positionally.
     */
    private static String createPKTable(String tableName) {
        return "CREATE TABLE " + tableName + " ("
                + BCDatabaseContract.PublicKeyEntry.COLUMN_TABLE_ID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_ACQUIRER + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_RID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKI + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKE + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKM + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_STATUS_CHECKSUM + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.PublicKeyEntry.COLUMN_CHECKSUM + TEXT_TYPE
                + " )";
    }

    /**
     * Builds CERTREV and CERTREVTMP the same way.
     */
    private static String createRevokeTable(String tableName) {
        return "CREATE TABLE " + tableName + " ("
                + BCDatabaseContract.RevokedEntry.COLUMN_TABLE_ID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.RevokedEntry.COLUMN_ACQUIRER + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.RevokedEntry.COLUMN_RID + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.RevokedEntry.COLUMN_CAPKI + TEXT_TYPE + COMMA_SEP
                + BCDatabaseContract.RevokedEntry.COLUMN_CSN + TEXT_TYPE
                + " )";
    }

    /**
     * IF EXISTS lets onUpgrade run even when some tables are missing, for example after an earlier
     * failed create.
     */
    private static String dropTable(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Creates both copies of each main table, then the two single tables. None of the tables has a
     * key, except ACQINFO and ACQTAG.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createAIDTable(BCDatabaseContract.AIDEntry.TABLE_NAME));
        db.execSQL(createPKTable(BCDatabaseContract.PublicKeyEntry.TABLE_NAME));
        db.execSQL(createRevokeTable(BCDatabaseContract.RevokedEntry.TABLE_NAME));
        db.execSQL(createAIDTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME));
        db.execSQL(createPKTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME));
        db.execSQL(createRevokeTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME));
        // These constants are declared below, but as static finals they are already set when the
        // class initializes, before any instance method runs.
        db.execSQL(SQL_CREATE_TIMESTAMP_ENTRIES);
        db.execSQL(SQL_CREATE_ACQ_TAGS_ENTRIES);
    }


    /**
     * ACQ is the primary key, so the DAO's replace-on-conflict inserts keep exactly one version
     * row per acquirer.
     */
    private static final String SQL_CREATE_TIMESTAMP_ENTRIES =
            "CREATE TABLE " + BCDatabaseContract.TimeStampEntry.TABLE_NAME + " ("
                    + BCDatabaseContract.TimeStampEntry.COLUMN_NID + " TEXT PRIMARY KEY,"
                    + BCDatabaseContract.TimeStampEntry.COLUMN_TIMESTAMP + " TEXT )";

    /**
     * The composite key on ACQ and TAG allows the same tag under different acquirers, but only one
     * value per pair.
     */
    private static final String SQL_CREATE_ACQ_TAGS_ENTRIES =
            "CREATE TABLE " + BCDatabaseContract.AcqTagsEntry.TABLE_NAME + " ("
                    + BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER + " TEXT,"
                    + BCDatabaseContract.AcqTagsEntry.COLUMN_TAG + " TEXT,"
                    + BCDatabaseContract.AcqTagsEntry.COLUMN_VAL + " TEXT,"
                    + " PRIMARY KEY (" + BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER + ","
                    + BCDatabaseContract.AcqTagsEntry.COLUMN_TAG + ") )";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all tables and their data and creates them again
        db.execSQL(dropTable(BCDatabaseContract.AIDEntry.TABLE_NAME));
        db.execSQL(dropTable(BCDatabaseContract.PublicKeyEntry.TABLE_NAME));
        db.execSQL(dropTable(BCDatabaseContract.RevokedEntry.TABLE_NAME));
        db.execSQL(dropTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME));
        db.execSQL(dropTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME));
        db.execSQL(dropTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME));
        db.execSQL(dropTable(BCDatabaseContract.TimeStampEntry.TABLE_NAME));
        db.execSQL(dropTable(BCDatabaseContract.AcqTagsEntry.TABLE_NAME));
        // Recreates the full schema, so the database is left empty but usable after every upgrade
        // or reset.
        onCreate(db);
    }

    /**
     * Overrides the SQLiteOpenHelper default, which throws on a downgrade, so that opening with a
     * lower version wipes and rebuilds the database instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}

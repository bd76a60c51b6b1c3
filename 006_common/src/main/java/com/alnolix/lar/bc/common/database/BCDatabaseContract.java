/*
 * Holds the table and column names that BCDatabaseHelper uses to build the schema and
 * BCDatabaseDAO uses to query it, so both sides spell them the same way. AID, CAPK and CERTREV
 * each get a staging twin named by BCDatabaseHelper.tmp, for example AIDTMP, with identical
 * columns. ACQINFO and ACQTAG exist only once. Every acquirer column resolves to the same name,
 * ACQ, taken from BCDatabaseHelper.ACQUIRER_ID_DEF, so the DAO can filter any of these tables by
 * acquirer in the same way.
 */
package com.alnolix.lar.bc.common.database;

import android.provider.BaseColumns;

public class BCDatabaseContract {

    /**
     * Names for the AID table, whose rows the DAO returns as maps of strings. The table name and
     * the AID column share the string AID, which SQL keeps apart by where each appears in a
     * statement.
     */
    public static abstract class AIDEntry implements BaseColumns {
        public static final String TABLE_NAME = "AID";
        /**
         * Resolves to AIDTMP. Rows are staged here and later copied into AID with SELECT *, so
         * this table must keep exactly the same column order as AID. That holds because the helper
         * builds both tables with createAIDTable.
         */
        public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);

        /**
         * Tags each row with its acquirer. When reading, the DAO treats the value 00 as meaning
         * every acquirer. When a new table version is recorded, the DAO deletes rows by this
         * column.
         */
        public static final String COLUMN_ACQUIRER = BCDatabaseHelper.ACQUIRER_ID_DEF;
        public static final String COLUMN_TABLE_ID = "RECIDX";
        public static final String COLUMN_AID = "AID";
        public static final String COLUMN_AID_TYPE = "APPTYPE";             /* application type */
        public static final String COLUMN_LABEL = "DEFLABEL";
        public static final String COLUMN_STANDARD = "ICCSTD";

        public static final String COLUMN_AVN1 = "APPVER1";
        public static final String COLUMN_AVN2 = "APPVER2";
        public static final String COLUMN_AVN3 = "APPVER3";

        public static final String COLUMN_TERMINALCC = "TRMCNTRY";
        public static final String COLUMN_TRANSACTIONCC = "TRMCURR";
        public static final String COLUMN_TRANSACTIONCE = "TRMCURREXP";      /* transaction currency exponent */
        public static final String COLUMN_MI = "MERCHID";
        public static final String COLUMN_MCC = "MCC";
        public static final String COLUMN_TI = "TRMID";
        public static final String COLUMN_TC = "TRMCAPAB";
        public static final String COLUMN_ATC = "ADDTRMCP";
        public static final String COLUMN_TT = "TRMTYPE";
        public static final String COLUMN_TAC_DEFAULT = "TACDEF";
        public static final String COLUMN_TAC_DENIAL = "TACDEN";
        public static final String COLUMN_TAC_ONLINE = "TACONL";
        public static final String COLUMN_TFL = "FLRLIMIT";               /* terminal floor limit */
        public static final String COLUMN_TRANSCATCODE = "TCC";          /* transaction category code */
        public static final String COLUMN_CTLSS_NULL_VALUE_ACTION = "CTLSZEROAM";  /* Contactless Zero Amount Action */
        /**
         * Second sort key in getAIDList: among AIDs of equal length, rows come back in ascending
         * order of this column's text.
         */
        public static final String COLUMN_CTLSS_KERNEL_MODE = "CTLSMODE";          /* Contactless Kernel Type Selection Mode */
        public static final String COLUMN_CTLSS_TL = "CTLSTRNLIM";  /* Contactless Transaction limit */
        public static final String COLUMN_CTLSS_FL = "CTLSFLRLIM";  /* Contactless Floor limit */
        public static final String COLUMN_CTLSS_CVM_REQUIRED_LIMIT = "CTLSCVMLIM";  /* Contactless CVM Required limit */
        public static final String COLUMN_CTLSS_APP_VERSION_NUMBER = "CTLSAPPVER";  /* Contactless Application Version Number */

        public static final String COLUMN_TDOL = "TDOLDEF";
        public static final String COLUMN_DDOL = "DDOLDEF";
        public static final String COLUMN_ARC_OFFLINE = "ARCOFFLN";

        public static final String COLUMN_CTLSS_SELECTION_MODE = "CTLSSELMODE";   /* C.Less Selection mode */
        public static final String COLUMN_CTLSS_TAC_DEFAULT = "CTLSTACDEF";       /* C.Less Default TACs */
        public static final String COLUMN_CTLSS_TAC_DENIAL = "CTLSTACDEN";        /* C.Less Denial TACs */
        public static final String COLUMN_CTLSS_TAC_ONLINE = "CTLSTACONL";        /* C.Less Online TACs */

    }


    /**
     * Names for the CAPK table and its CAPKTMP twin. The DAO stages and copies them like the AID
     * pair, but reads CAPK without any ordering.
     */
    public static abstract class PublicKeyEntry implements BaseColumns {
        public static final String TABLE_NAME = "CAPK";
        public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);

        public static final String COLUMN_ACQUIRER = BCDatabaseHelper.ACQUIRER_ID_DEF;
        public static final String COLUMN_TABLE_ID = "RECIDX";
        public static final String COLUMN_RID = "RID";
        public static final String COLUMN_CAPKI = "CAPKIDX";
        public static final String COLUMN_CAPKE = "EXP";
        public static final String COLUMN_CAPKM = "MOD";
        public static final String COLUMN_STATUS_CHECKSUM = "CHKSTAT";
        public static final String COLUMN_CHECKSUM = "CHCKSUM";

    }


    /**
     * Names for the CERTREV table and its CERTREVTMP twin, which are staged, copied and read the
     * same way as CAPK.
     */
    public static abstract class RevokedEntry implements BaseColumns {
        public static final String TABLE_NAME = "CERTREV";
        public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);

        public static final String COLUMN_ACQUIRER = BCDatabaseHelper.ACQUIRER_ID_DEF;
        public static final String COLUMN_TABLE_ID = "RECIDX";
        public static final String COLUMN_RID = "RID";
        public static final String COLUMN_CAPKI = "CAPKIDX";
        public static final String COLUMN_CSN = "CERTSN";
    }



    /**
     * Names for ACQINFO, which has no staging twin: setTimeStamp writes it in place, with one row
     * per acquirer plus a row under 00.
     */
    public static abstract class TimeStampEntry implements BaseColumns {
        public static final String TABLE_NAME = "ACQINFO";

        /**
         * Same ACQ string as the other acquirer columns. Here it is the primary key, so an insert
         * with replace keeps at most one version per acquirer.
         */
        public static final String COLUMN_NID = BCDatabaseHelper.ACQUIRER_ID_DEF;
        /**
         * Version text per acquirer. getTimeStamp returns 0000000000 when no row exists, and
         * setTimeStamp writes that same value into the 00 row when the 00 row no longer matches.
         */
        public static final String COLUMN_TIMESTAMP = "TABVER";
    }

    /**
     * Names for ACQTAG, a per-acquirer store of tag and value pairs, keyed on ACQ and TAG
     * together. getTag reads it and setTag upserts into it.
     */
    public static abstract class AcqTagsEntry implements BaseColumns {
        public static final String TABLE_NAME = "ACQTAG";

        public static final String COLUMN_ACQUIRER = BCDatabaseHelper.ACQUIRER_ID_DEF;
        public static final String COLUMN_TAG = "TAG";
        public static final String COLUMN_VAL = "VAL";
    }


}

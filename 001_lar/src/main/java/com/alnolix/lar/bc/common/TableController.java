package com.alnolix.lar.bc.common;

import android.content.ContentValues;
import android.content.Context;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.common.database.BCDatabaseContract;
import com.alnolix.lar.bc.common.database.BCDatabaseDAO;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.BuilderField;
import com.alnolix.lar.larlib.format.ComposedField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedFormat;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.format.function.FunctionPad;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.SizedField.fieldWithSize;

/**
 * Controls common EMV tables Loading and access.
 *
 */
public class TableController implements BuilderField.Builder {

    private static final Logger LOG = LoggerFactory.getLogger(TableController.class);

    private boolean mIsTableLoading = false;
    private String mTempTimeStamp = "0000000000";
    private String mAcquirerId = "00";
    private PinpadCallbacks mCallbacks;
    private BCDatabaseDAO dao;

    private List<ContentValues> aids;
    private List<ContentValues> keys;
    private List<ContentValues> revokeds;

    /**
     * Creates a new <code>TableController</code>.
     */
    public TableController(Context mContext, PinpadCallbacks callbacks) {
        this.mCallbacks = callbacks;
        this.dao = BCDatabaseDAO.getInstance(mContext);
    }


    /**
     * Initializes de <code>TableController</code> by loading the control information
     * from <code>input</code> and starting the record loading process.
     *
     * @param input Parameters to load data by <code>BCService.loadTableData()</code> method.
     *
     * @return A status value. Possible values are: 0 (stored timestamp matches),
     *         20 (Not current timestamp).
     */
    public int init(String input) {
        // Returns 20 when the timestamp differs or none is stored, yet loading starts either way.
        int ret = Pinpad.PP_OK;

        DataAlphaNumeric acquirerIdData = DataAlphaNumeric.A(2);
        DataAlphaNumeric timestampData = DataAlphaNumeric.A(10);

        Format initInputFormat = new Format(
                field(acquirerIdData),
                field(timestampData)
        );
        // Input is two acquirer-id characters followed by ten timestamp characters, e.g.
        // "011234567890" gives acquirer "01" and timestamp "1234567890".
        initInputFormat.feed(input);

        String result = timestampData.getString();
        mAcquirerId = acquirerIdData.getString();
        //If the timestamp is not the same, we must mark that we have to download EMV tables.
        if (!compareTableTimestamp(result, mAcquirerId)) {
            ret = Pinpad.PP_TABEXP;
        }

        // The new timestamp is only kept in memory here; it is persisted by end(), so an abandoned
        // load leaves the stored one unchanged.
        mIsTableLoading = true;
        mTempTimeStamp = timestampData.getString();
        mCallbacks.onShowMessage(PinpadCallbacks.UPDATING_TABLES, null);
        // Earlier staged records are dropped, so each init() starts a fresh batch.
        dao.clearTemporary();
        return ret;
    }


    /**
     * Loads the record(s) described in <code>input</code> and reply based on the control information
     * provided by the <code>init()</code> method.
     *
     * @param input Parameter to load data by <code>BCService.loadTableData()</code> method.
     *
     * @return A status value. Can be 0 (record loaded) or 10 (Invalid state. Must be initializes).
     * @throws RuntimeException If internal format processing error occurs.
     */
    public int load(String input) {
        // Only valid between init() and end()/stop().
        if (!mIsTableLoading) {
            return Pinpad.PP_INVCALL;
        }

        // A two-digit record count followed by that many records, each under a three-digit field.
        // After reading the one-character REG_TYPE, BuilderField calls build() to pick the body
        // layout.
        RepeatedFormat fmt = new RepeatedFormat(
                DataNumber.N(2),
                new ComposedField(DataNumber.N(3), true, true,
                        new FormatField[]{new BuilderField(this,
                                field(DataAlphaNumeric.A(1), "REG_TYPE"))}));

        // A record with an unknown type throws here, before any table write, so nothing from this
        // call is staged.
        fmt.feed(input);

        List<ContentValues> aidEntries = new ArrayList<>();
        List<ContentValues> revokedEntries = new ArrayList<>();
        List<ContentValues> publicKeyEntries = new ArrayList<>();
        mCallbacks.onShowMessage(PinpadCallbacks.UPDATING_RECORD, null);

        for (FormatField register : fmt.getFields()) {
            ComposedField row = (ComposedField) register;
            BuilderField data = (BuilderField) row.getFields().get(0);
            FixedField<DataAlphaNumeric> type = (FixedField<DataAlphaNumeric>) data.getFields().get(0);
            Format info = (Format) data.getFields().get(1);
            ContentValues registerMap = new ContentValues();
            for (FormatField field : info.getFields()) {
                // Unnamed filler fields are parsed but not stored.
                if (field.id() != null) {
                    String fieldId = field.id();
                    String fieldContent = ((DataString) field.getData()).getString();
                    registerMap.put(fieldId, fieldContent);
                }
            }

            if (type.toString().equals("1")) {
                aidEntries.add(registerMap);
            }
            else if (type.toString().equals("2")) {
                publicKeyEntries.add(registerMap);
            }
            else {
                revokedEntries.add(registerMap);
            }
        }

        // Feed the temporary tables
        dao.writeTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME, aidEntries);
        dao.writeTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME, publicKeyEntries);
        dao.writeTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME, revokedEntries);

        return Pinpad.PP_OK;
    }


    /**
     * Stops the table loading and apply settings provided by <code>init()</code> and
     * <code>load()</code> if any.
     *
     * @return A status value. Possible values are: 0 (tables loaded), 10 (Invalid state. Must be initializes)
     *         or 21 (problems commiting changes to DataBase).
     */
    public int end() {
        int ret = Pinpad.PP_OK;

        if (!mIsTableLoading) {
            return Pinpad.PP_INVCALL;
        }

        mCallbacks.onShowMessage(PinpadCallbacks.TEXT_S, null);

        // The timestamp is written before the tables, because setTimeStamp clears the live rows
        // that writeTables appends to; any exception from either gives 21.
        try {
            dao.setTimeStamp(mAcquirerId, mTempTimeStamp);
            dao.writeTables();
        }
        catch (Exception e) {
            LOG.debug("end: ", e);
            ret = Pinpad.PP_TABERR;
            try {
                // The tables were not committed, so the stored version must not count as current.
                dao.setTimeStamp(mAcquirerId, "0000000000");
            }
            catch (Exception e2) {
                LOG.debug("end: ", e2);
            }
        }
        finally {
            // Runs on failure as well, so a failed commit needs a new init() before loading again.
            stop();
        }

        return ret;
    }


    /**
     * Stops the table loading. Resets the internal state set by <code>init()</code>.
     */
    public void stop() {
        mIsTableLoading = false;
        mTempTimeStamp = null;
    }

    public String timestamp(String acquirerId) {
        String result = dao.getTimeStamp(acquirerId);

        if (result == null) {
            // Same default as the initial pending timestamp when nothing is stored for the
            // acquirer.
            return "0000000000";
        }

        return result;
    }


    /**
     * Compares the time stamp provided with the one stored in the device.
     *
     * @param target       Time stamp to compare.
     * @param acquirerId   Acquirer Id.
     * @return <code>true</code>, if both time stamp are equal, <code>false</code> otherwise
     *         (EMV tables download is pending).
     */
    public boolean compareTableTimestamp(String target, String acquirerId) {
        String result = dao.getTimeStamp(acquirerId);

        // No stored timestamp counts as a mismatch, so the first load for an acquirer is always
        // reported as pending.
        return result != null && target.equals(result);
    }


    /**
     * Returns the next sequence number to use in an EMV transaction.
     *
     * @param acquirerId Identifier of the acquirer to find the tag value for.
     *
     * @return A string with the next value of the sequence counter.
     */
    public String nextTransSeqCounter(String acquirerId) {
        // EMV tag 9F41, the transaction sequence counter, kept per acquirer. This call only
        // computes the next value; callers must save it with storeTransSeqCounter().
        ContentValues reg = dao.getTag(acquirerId, "9F41");
        int value = 0;

        if (reg != null) {
            String tagv = reg.getAsString("VAL");
            value = Integer.parseInt(tagv);
        }

        // The counter wraps from 99999999 to 1 and never yields 0. With no stored value the result
        // is "00000001"; stored "00000041" gives "00000042". A non-numeric stored value makes
        // parseInt throw.
        if (++value > 99999999) {
            value = 1;
        }

        DataNumber result = DataNumber.N(8);
        result.putInt(value);
        FunctionPad.pad('0').exec(result);
        return result.getString();
    }


    /**
     * Stores the new sequence number for the transaction.
     *
     * @param acquirerId Identifier of the acquirer to find the tag value for.
     * @param seqNumber         New value to store.
     */
    public void storeTransSeqCounter(String acquirerId, String seqNumber) {
        dao.setTag(acquirerId, "9F41", seqNumber);
    }


    /**
     * Creates the working in memory EMV data required.
     *
     * @param acquirerId The acquirer Id to use with this session.
     */
    public void prepare(String acquirerId) {
        // Must run before the filter, contactless and publicKey methods, which read these lists
        // and fail while they are null.
        aids = dao.getAIDList(acquirerId);
        keys = dao.getPKList(acquirerId);
        revokeds = dao.getRevokedCerts(acquirerId);
    }


    /**
     * Clears the application identifiers list according to the parameters specified and
     * returns it to the caller.
     *
     * @param appFilter This parameter indicates the application filter type:<br>
     *                  - 0: Filter using the acquirer indexes tag<br>
     *                  - &gt;0 && &lt;98: Filter using this value and the application type
     *                                  (refer to BCservice).<br>
     *                  - Otherwise, no filtering is made.
     *
     * @param filter Hash indicating the filter when {@code appFilter == 0}. The
     *               key of the hash is the acquirer number stored in the Applications
     *               identifiers list. The value of each pair is a set of register
     *               number to filter searched in each acquirer.
     *
     * @return A list of content values with every row resulting after applying the filter
     *         described above.
     */
    public List<ContentValues> filterApplicationIdentifiers(int appFilter, Map<Integer, HashSet<Integer>> filter) {
        // Both filters replace the working list, so successive calls narrow it further; call
        // prepare() again to restore it.
        if (appFilter == 0) {
            List<ContentValues> cleanAidsList = new ArrayList<>();
            for (ContentValues aid : aids) {
                String filterAcq = aid.getAsString("ACQ");
                String filterReg = aid.getAsString("RECIDX");
                // Keys are the parsed numbers, so ACQ "01" with RECIDX "03" is kept by filter {1:
                // {3}}. In this mode filter must not be null.
                Set<Integer> filteredRegs = filter.get(Integer.parseInt(filterAcq));
                if (filteredRegs != null && filteredRegs.contains(Integer.parseInt(filterReg))) {
                    cleanAidsList.add(aid);
                }
            }
            aids = cleanAidsList;
        }
        // If AppFilter is between 0 And 98 (exclusive), we filter application identifiers from
        // AppType = ApplicationFilter.
        else if (appFilter > 0 && appFilter < 98) {
            List<ContentValues> cleanAidsList = new ArrayList<>();
            for (int i = 0; i < aids.size(); i++) {
                ContentValues cv = aids.get(i);
                String aidType = cv.getAsString("APPTYPE");
                if (appFilter == Integer.parseInt(aidType)) {
                    cleanAidsList.add(cv);
                }
            }
            aids = cleanAidsList;
        }
// Otherwise, we don't filter application identifiers
        return aids;
    }

    /**
     * Clears the application identifiers list to return only contactless application identifiers.
     *
     * @return Cleared contactless application identifiers.
     */
    public List<ContentValues> clessApplicationIdentifiers() {
        List<ContentValues> cleanAidsList = new ArrayList<>();
        for (ContentValues aid : aids) {
            String kernelMode = aid.getAsString("CTLSMODE");
            // CTLSMODE 0 marks an AID without contactless support. This also narrows the working
            // list for later calls.
            if (Integer.parseInt(kernelMode) != 0) {
                cleanAidsList.add(aid);
            }
        }
        aids = cleanAidsList;
        return aids;
    }

    /**
     * Gets the public key stored for the Public Key Index (PKI) and Application ID
     * provided. This method uses the working in memory EMV information loaded by
     * <code>prepare()</code>.
     *
     * @param pki The Public Key Index to find the key for.
     * @param aid The Application ID to find the key for.
     *
     * @return The key {@code ContentValues} matching the search criteria or {@code null}
     *         if it could not be found.
     */
    public ContentValues publicKey(byte pki, byte[] aid) {
        ContentValues keyInfo = null;

        // The index becomes a two-character hex string to compare with CAPKIDX, e.g. 0x05 gives
        // "05".
        String selectedPKI = BytesUtil.bytes2HexString(new byte[]{pki});
        String selectedAID = BytesUtil.bytes2HexString(aid);

        for (ContentValues c : keys) {
            String caPublicKeyIndex = c.getAsString("CAPKIDX");
            String rId = c.getAsString("RID");
            LOG.trace("publicKey: comparing PKI: {} == {} and RID: {} startsWith {}", selectedPKI, caPublicKeyIndex, selectedAID, rId);
            // The RID must be a prefix of the selected AID, e.g. AID A0000000011010 matches RID
            // A000000001. The first matching key wins.
            if (selectedPKI.equals(caPublicKeyIndex) && selectedAID.startsWith(rId)) {
                LOG.trace("Selected!");
                keyInfo = c;
                break;
            }
        }

        return keyInfo;
    }

    /**
     * Gets the application identifiers previously loaded with <code>prepare()</code>.
     *
     * @return List of {@code ContentValues} with application identifiers.
     */
    public List<ContentValues> applicationIdentifiers() {
        return aids;
    }


    /**
     * Gets the public keys previously loaded with <code>prepare()</code>.
     *
     * @return List of {@code ContentValues} with public keys.
     */
    public List<ContentValues> publicKeys() {
        return keys;
    }


    /**
     * Gets the revoked certificates previously loaded with <code>prepare()</code>.
     *
     * @return List of {@code ContentValues} with revoked certificates.
     */
    public List<ContentValues> revokedCertificates() {
        return revokeds;
    }


    @Override
    @SuppressWarnings("unchecked")
    public FormatField build(BuilderField context) {
        // The first field of the context is the REG_TYPE read in load().
        String type = ((DataAlphaNumeric) context.getFields().get(0).getData()).getString();
        FormatField ret;

        // @formatter:off
        switch (type) {
            case "1":

                // Field order and widths must match the loaded record exactly; a shifted field
                // misreads every later one. Named fields become the staged column values.
                Format Aid = new Format(
                        field(DataNumber.N(2),      "ACQ"),
                        field(DataNumber.N(2),      "RECIDX"),
                        fieldWithSize(DataHex.H(32), '0', "AID"),
                        field(DataNumber.N(2),      "APPTYPE"),
                        field(DataAlphaNumeric.A(16), "DEFLABEL"),
                        field(DataNumber.N(2),      "ICCSTD"),
                        field(DataHex.H(4),         "APPVER1"),
                        field(DataHex.H(4),         "APPVER2"),
                        field(DataHex.H(4),         "APPVER3"),
                        field(DataNumber.N(3),      "TRMCNTRY"),
                        field(DataNumber.N(3),      "TRMCURR"),
                        field(DataNumber.N(1),      "TRMCURREXP"),
                        field(DataAlphaNumeric.A(15), "MERCHID"),
                        field(DataNumber.N(4),      "MCC"),
                        field(DataAlphaNumeric.A(8),  "TRMID"),
                        field(DataHex.H(6),         "TRMCAPAB"),
                        field(DataHex.H(10),        "ADDTRMCP"),
                        field(DataNumber.N(2),      "TRMTYPE"),
                        field(DataHex.H(10),        "TACDEF"),
                        field(DataHex.H(10),        "TACDEN"),
                        field(DataHex.H(10),        "TACONL"),
                        field(DataHex.H(8),         "FLRLIMIT"),
                        field(DataAlphaNumeric.A(1),  "TCC"),
                        field(DataAlphaNumeric.A(1),  "CTLSZEROAM"),
                        field(DataNumber.N(1),      "CTLSMODE"),
                        field(DataHex.H(8),         "CTLSTRNLIM"),
                        field(DataHex.H(8),         "CTLSFLRLIM"),
                        field(DataHex.H(8),         "CTLSCVMLIM"),
                        field(DataHex.H(4),         "CTLSAPPVER"),
                        field(DataNumber.N(1),      "CTLSSELMODE"),
                        field(DataHex.H(40),        "TDOLDEF"),
                        field(DataHex.H(40),        "DDOLDEF"),
                        field(DataAlphaNumeric.A(8),  "ARCOFFLN"),
                        field('0', DataHex.H(10),   "CTLSTACDEF"),
                        field('0', DataHex.H(10),   "CTLSTACDEN"),
                        field('0', DataHex.H(10),   "CTLSTACONL")
                );

                ret = Aid;
                break;

            case "2":
                ret = new Format(
                        field(DataNumber.N(2),      "ACQ"),
                        field(DataNumber.N(2),      "RECIDX"),
                        field(DataHex.H(10),        "RID"),
                        field(DataHex.H(2),         "CAPKIDX"),
                        field(DataHex.H(2)),
                        fieldWithSize(DataHex.H(6), '0', "EXP"),
                        fieldWithSize(DataHex.H(496), '0', "MOD"),
                        field(DataNumber.N(1),		"CHKSTAT"),
                        field(DataHex.H(40),		"CHCKSUM"),
                        field(DataNumber.N(42))
                );
                break;

            case "3":
                ret = new Format(
                        field(DataNumber.N(2),      "ACQ"),
                        field(DataNumber.N(2),      "RECIDX"),
                        field(DataHex.H(10),        "RID"),
                        field(DataHex.H(2),         "CAPKIDX"),
                        field(DataHex.H(6),         "CERTSN")
                );
                break;

            default:
                // Thrown from inside feed(), so load() stages nothing for the whole batch.
                throw new RuntimeException("Invalid Format fieldWithSize type");
        }
        // @formatter:on

        return ret;
    }
}

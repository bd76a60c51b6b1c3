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
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.format.function.FunctionPad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages all EMV tables during a transaction.
 */
public class TableController implements BuilderField.Builder {

    /**
     * Slf4j Logger
     */
    private final static Logger LOG = LoggerFactory.getLogger("TableController");

    /**
     * AID that only matches an exact AID entry in the table.
     */
    private static final byte[] AID_DEBIT_MASTERCARD = {(byte) 0xA0, 0, 0, 0, 4, 0x10, 0x10, (byte) 0xD0, 0x76, 0x12};

    /**
     * Business Component Database helper
     */
    private BCDatabaseDAO dao;

    /**
     * Context Pin Pad Callbacks
     */
    private PinpadCallbacks mCallbacks;

    // =======================================================================
    private List<ContentValues> aids;
    private List<ContentValues> keys;
    private List<ContentValues> revokeds;

    // =======================================================================

    /**
     * boolean to control if the table is loading from the host
     */
    private boolean mIsTableLoading = false;

    /**
     * temp time stamp to set to database at the end of a table download
     */
    private String mTempTimeStamp = "0000000000";

    /**
     * The Acquirer Id
     */
    private String mAcquirerId = "00";


    /**
     * BCDatabaseDAO.getInstance supplies the database helper; the callbacks receive the message
     * ids 13, 14 and 0 sent during table reception.
     */
    public TableController(Context mContext, PinpadCallbacks callbacks) {
        this.mCallbacks = callbacks;
        this.dao = BCDatabaseDAO.getInstance(mContext);
    }

    /**
     * Initialize tables
     *
     * @param input Response: TM (2) + Table's TimeStamp (10)
     * @return
     * <ul>
     *     <li><b>11</b> if error occurred on input.</li>
     *     <li><b>20</b> if the stored timestamp is different.</li>
     *     <li><b>0</b> Successful table initialization.</li>
     * </ul>
     */
    public int init(String input) {
        // Expected input is 12 characters: acquirer id (2) + timestamp (10), e.g. "01" +
        // "0000012345".
        LOG.debug("table.init: [" + input + "]");

        int ret = Pinpad.PP_OK;

        DataAlphaNumeric acquirerIdData = DataAlphaNumeric.A(2);
        DataAlphaNumeric timestampData = DataAlphaNumeric.A(10);

        // Parse string
        Format initInputFormat = new Format(FixedField.field(acquirerIdData), FixedField.field(timestampData));

        try {
            initInputFormat.feed(input);
        } catch(Exception e) {
            LOG.error("init (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        String result = timestampData.getString();
        mAcquirerId = acquirerIdData.getString();

        // Also returns 20 when no timestamp is stored for this acquirer. Reception starts whether
        // the result is 0 or 20.
        if(!compareTableTimestamp(result, mAcquirerId)) {
            //new version table found
            ret = Pinpad.PP_TABEXP;
        }
        mIsTableLoading = true;
        mTempTimeStamp = timestampData.getString();
        // Send message
        mCallbacks.onShowMessage(PinpadCallbacks.UPDATING_TABLES, null);
        // The temporary tables are emptied at each init; load() writes its records into them.
        dao.clearTemporary();
        return ret;
    }


    /**
     * Loads the tables
     *
     * @param input Table Value Representation
     * @return
     *          <ul>
     *              <li><b>11</b> if error occurred on input.</li>
     *              <li><b>10</b> if its not a table reception.</li>
     *              <li><b>0</b> Successful prepare.</li>
     *          </ul>
     */
    public int load(String input) {
        // Only valid between init() and end()/stop().
        if(!mIsTableLoading) {
            return Pinpad.PP_INVCALL;
        }
        LOG.debug("table.load: [" + input + "]");

        // Parse response
        RepeatedFormat fmt = new RepeatedFormat(

                // Definition of number of registers
                DataNumber.N(2),

                // Definition of registers
                // Size(3)
                new ComposedField(DataNumber.N(3), true, true,

                        // Register values
                        // REC_TYPE(1)**RECORDDATA(var)
                        new BuilderField(this, FixedField.field(DataAlphaNumeric.A(1), "REG_TYPE"))
                )
        );

        // Parse input
        try {
            fmt.feed(input);
        } catch(Exception e) {
            LOG.error("load (params problems) ", e);
            return Pinpad.PP_INVPARM;
        }

        List<ContentValues> aidEntries = new ArrayList<ContentValues>();
        List<ContentValues> revokedEntries = new ArrayList<ContentValues>();
        List<ContentValues> publicKeyEntries = new ArrayList<ContentValues>();

        // Send message
        mCallbacks.onShowMessage(PinpadCallbacks.UPDATING_RECORD, null);

        // These casts rely on the structure declared above: each row is a ComposedField holding a
        // BuilderField whose fields are [REG_TYPE, Format returned by build()].
        for(FormatField register : fmt.getFields()) {
            ComposedField row = (ComposedField) register;
            BuilderField data = (BuilderField) row.getFields().get(0);
            FixedField<DataAlphaNumeric> type = (FixedField<DataAlphaNumeric>) data.getFields().get(0);
            Format info = (Format) data.getFields().get(1);

            ContentValues registerMap = new ContentValues();
            for(FormatField field : info.getFields()) {
                // Fields declared without an id, such as NCA size and RFU, are parsed but not
                // stored.
                if(field.id() != null) {
                    String fieldId = field.id();
                    String fieldContent = ((DataString) field.getData()).getString();

                    registerMap.put(fieldId, fieldContent);
                }
            }

            // Any type other than "1" or "2" lands in the revoked list. build() throws for
            // anything other than 1 to 3, so such input already returned 11 during feed().
            if(type.toString().equals("1")) {
                aidEntries.add(registerMap);
            } else if(type.toString().equals("2")) {
                publicKeyEntries.add(registerMap);
            } else {
                revokedEntries.add(registerMap);
            }
        }

        // All three temporary tables are written even when a list is empty.
        dao.writeTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME, aidEntries);
        dao.writeTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME, publicKeyEntries);
        dao.writeTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME, revokedEntries);

        return Pinpad.PP_OK;
    }


    /**
     * Update tables version
     * @return
     * <ul>
     *     <li><b>10</b> if its not a table reception.</li>
     *     <li><b>21</b> if writing to the database failed.</li>
     *     <li><b>0</b> Successful write to database.</li>
     * </ul>
     */
    public int end() {

        int ret = Pinpad.PP_OK;

        LOG.debug("table.end");

        if(!mIsTableLoading) {
            return Pinpad.PP_INVCALL;
        }

        mCallbacks.onShowMessage(PinpadCallbacks.TEXT_S, null);
        try {
            // The timestamp is written before the tables, because setTimeStamp clears the live
            // rows that writeTables appends to. stop() runs in finally, so after a failure the
            // reception is also over and a later load() returns 10.
            dao.setTimeStamp(mAcquirerId, mTempTimeStamp);
            dao.writeTables();
        } catch(Exception e) {
            LOG.debug("end: ", e);
            ret = Pinpad.PP_TABERR;
            try {
                // The tables were not committed, so the stored version must not count as current.
                dao.setTimeStamp(mAcquirerId, "0000000000");
            } catch(Exception e2) {
                LOG.debug("end: ", e2);
            }
        } finally {
            stop();
        }
        return ret;
    }


    /**
     * Stop tables reception and discard the pending timestamp.
     */
    public void stop() {
        // With the timestamp cleared, end() returns 10 before it could store a null timestamp.
        mIsTableLoading = false;
        mTempTimeStamp = null;
    }


    /**
     * Gets the current version of the table
     *
     * @return A String representation of the timestamp
     */
    public String timestamp(String acquirerId) {
        // Falls back to the same default as the initial mTempTimeStamp.
        String result = dao.getTimeStamp(acquirerId);
        if(result == null) {
            return "0000000000";
        }
        return result;
    }


    /**
     * Verifies the current version of the table (called last version table)
     *
     * @param target
     * @return true if is the last version;
     * false if not.
     */
    public boolean compareTableTimestamp(String target, String acquirerId) {
        // A missing stored timestamp counts as "not the last version".
        String result = dao.getTimeStamp(acquirerId);
        if(result != null && target.equals(result)) return true;
        return false;
    }


    /**
     * Gets the transaction's next sequential number.
     * If no counter is stored yet, counting starts at 1.
     *
     * @param acquirerId
     * @return the next sequential value of the transaction
     */
    public String nextTransSeqCounter(String acquirerId) {
        // The counter is kept as tag 9F41 per acquirer. This method does not persist it, so two
        // calls without storeTransSeqCounter return the same value. Examples: stored "00000041"
        // gives "00000042", nothing stored gives "00000001", and 99999999 wraps to 1.
        ContentValues reg = dao.getTag(acquirerId, "9F41");
        int value = 0;
        if(reg != null) {
            String tagv = reg.getAsString("VAL");
            value = Integer.parseInt(tagv);
        }
        value++;
        if(value > 99999999) value = 1;

        DataNumber result = DataNumber.N(8);
        result.putInt(value);
        // Padded with '0' to the 8 digits of N(8).
        FunctionPad.pad('0').exec(result);
        return result.getString();
    }

    /**
     * Stores the transaction's sequential number
     *
     * @param acquirerId
     * @param seqNumber
     */
    public void storeTransSeqCounter(String acquirerId, String seqNumber) {
        dao.setTag(acquirerId, "9F41", seqNumber);
    }

    /**
     * Prepares the table for the current transaction based on the acquirer.
     * @param acquirerId
     */
    public void prepare(String acquirerId) {

        // Filter methods below overwrite aids with the narrowed list, so filters compound until
        // prepare() reloads them.
        aids = dao.getAIDList(acquirerId);
        keys = dao.getPKList(acquirerId);
        revokeds = dao.getRevokedCerts(acquirerId);
    }

    /**
     * appFilter 0 keeps AIDs whose RECIDX is listed under their ACQ in filter; an ACQ absent from
     * filter drops all its AIDs. Values 1 to 97 keep AIDs whose APPTYPE equals appFilter. Any
     * other value leaves the list unchanged.
     */
    public List<ContentValues> filterApplicationIdentifiers(int appFilter, Map<Integer, HashSet<Integer>> filter) {

        if(appFilter == 0) {
            List<ContentValues> cleanAidsList = new ArrayList<>();
            for(ContentValues aid : aids) {
                String filterAcq = aid.getAsString("ACQ");
                String filterReg = aid.getAsString("RECIDX");

                Set<Integer> filteredRegs = filter.get(Integer.parseInt(filterAcq));
                if(filteredRegs != null && filteredRegs.contains(Integer.parseInt(filterReg))) {
                    cleanAidsList.add(aid);
                }
            }
            aids = cleanAidsList;
        } else if(appFilter > 0 && appFilter < 98) {
            List<ContentValues> cleanAidsList = new ArrayList<>();
            for(int i = 0; i < aids.size(); i++) {
                ContentValues cv = aids.get(i);
                String aidType = cv.getAsString("APPTYPE");

                if(appFilter == Integer.parseInt(aidType)) {
                    cleanAidsList.add(cv);
                }
            }
            aids = cleanAidsList;
        }

        LOG.trace("New AID List: {}", aids);

        return aids;
    }


    /**
     * Keeps only ICC standard 3. Entries whose ICCSTD does not parse are logged and dropped;
     * NumberFormatException is an IllegalArgumentException.
     */
    public List<ContentValues> emvApplicationIdentifiers() {
        List<ContentValues> cleanAidsList = new ArrayList<>();
        for(ContentValues aid : aids) {

            String standard = aid.getAsString("ICCSTD");

            try {
                int w = Integer.parseInt(standard);

                // keep only AIDs with ICC standard 3
                if(w == 3) {
                    cleanAidsList.add(aid);
                }
            } catch(IllegalArgumentException ex) {
                LOG.warn("Invalid AID Standard ", ex);
                LOG.debug("AID with invalid AID Standard: {}", aid);
            }
        }
        aids = cleanAidsList;

        LOG.trace("New AID List: {}", aids);

        return aids;
    }


    /**
     * Kernel mode "0" is dropped silently and "7" is dropped with an error log. Other modes are
     * kept only if isValidCless accepts the amount.
     */
    public List<ContentValues> clessApplicationIdentifiers(long amount) {
        LOG.trace("Filtering Contactless AID...");
        //Filter here the AIDs in terms of kernel and amount
        List<ContentValues> cleanAidsList = new ArrayList<>();
        for(ContentValues aid : aids) {

            if(aid.getAsString("CTLSMODE").equals("0") || aid.getAsString("CTLSMODE").equals("7")) {
                if(aid.getAsString("CTLSMODE").equals("7")) {
                    LOG.error("AID [{}] removed because it is *invalid* as Kernel Mode is '7'", aid);
                }
            } else {
                if(isValidCless(aid, amount)) {
                    cleanAidsList.add(aid);
                } else {

                    LOG.warn("AID [{}] removed because its not valid for this amount", aid);
                }
            }
        }
        aids = cleanAidsList;

        LOG.trace("New AID List: {}", aids);

        return aids;
    }


    /**
     * Get the public key according to the RID and CAPKI.
     *
     * @param pki          Certificate Authority Public Key Index (ative public key for the selected application).
     * @param aid Card's RID (Registered Application Identifier).
     * @return ContentValues object with the required public key information, or null if the public key was not found
     */
    public ContentValues publicKey(byte pki, byte[] aid) {
        // The index becomes a two-character hex string. The RID matches as a prefix of the card
        // AID, e.g. "A0000000031010" starts with "A000000003". The first match in list order wins,
        // and null is returned when none matches.
        ContentValues keyInfo = null;
        String selectedPKI = BytesUtil.bytes2HexString(new byte[]{pki});
        String selectedAID = BytesUtil.bytes2HexString(aid);
        for(ContentValues c : keys) {
            String caPublicKeyIndex = c.getAsString("CAPKIDX");
            String rId = c.getAsString("RID");

            LOG.trace("publicKey: comparing PKI: {} == {} and RID: {} startsWith {}", selectedPKI, caPublicKeyIndex, selectedAID, rId);

            if(selectedPKI.equals(caPublicKeyIndex) && selectedAID.startsWith(rId)) {
                LOG.trace("Selected!");
                keyInfo = c;
                break;
            }

        }
        return keyInfo;
    }

    /**
     * Return the list of the File AID Loaded
     *
     * @return the current AID list
     */
    public List<ContentValues> applicationIdentifiers() {
        return aids;
    }

    public List<ContentValues> publicKeys() {
        return keys;
    }

    public List<ContentValues> revokedCertificates() {
        return revokeds;
    }

    /**
     * Get the terminal parameters according to the AID.
     *
     * @param aid Card's AID
     * @return ContentValues object with the required parameters information about the AID
     */
    public ContentValues parameters(byte[] aid) {

        // An exact match returns at once. Otherwise the first prefix match in list order is kept,
        // unless the AID demands an exact match. Returns null when nothing matches.
        String selected = BytesUtil.bytes2HexString(aid);

        ContentValues valueNotExact = null;

        boolean demandsExactAID = isExactAIDDemanded(aid);

        LOG.trace("parameters: aid={}", selected);
        for(ContentValues register : this.aids) {
            String current = register.getAsString("AID");

            if(selected.equals(current)) { //Exact AID
                LOG.trace("parameters: AID Exact = {}", current);
                return register;
            } else {
                if(!demandsExactAID && selected.startsWith(current) && valueNotExact == null) { //Not Exact AID
                    valueNotExact = register;
                }
            }
        }
        LOG.trace("parameters: AID Not Exact = {}", valueNotExact);

        return valueNotExact;
    }

    /**
     * Define the AIDs that must have Exact Correlation to AID in the database
     *
     * @param aid AID returned from card
     * @return true or false, depending on AID.
     */
    private boolean isExactAIDDemanded(byte[] aid) {
        // Compares content and length, so a longer AID with the same prefix does not demand an
        // exact match.
        if(Arrays.equals(aid, AID_DEBIT_MASTERCARD)) {
            LOG.trace("isExactAIDDemanded: AID {} demands exact match", BytesUtil.bytes2HexString(aid));
            return true;
        }
        return false;
    }

    /**
     * Zero amounts also need CTLSZEROAM other than "0". The limit is hex, e.g. "00001388" = 5000:
     * kernel 3 accepts 5000, kernel 2 only up to 4999. An unparsable limit leaves valid as true.
     */
    public boolean isValidCless(ContentValues aid, long amount) {
        boolean valid = !aid.getAsString("CTLSMODE").equals("0");

        if(valid && amount == 0) { //ZERO value selected
            valid = !aid.getAsString("CTLSZEROAM").equals("0");
        }

        if(valid) {
            try {
                String kernel = aid.getAsString("CTLSMODE");
                Long ctl = Long.parseLong(aid.getAsString("CTLSTRNLIM"), 16);

                // kernels 3, 4, 5 and 6 also accept an amount equal to the limit
                if(kernel.equals("3") || kernel.equals("4") || kernel.equals("5") || kernel.equals("6")) {
                    valid = amount <= ctl;
                } else {
                    valid = amount < ctl;
                }

            } catch(NumberFormatException ex) {
                LOG.warn("Invalid Contactless Transaction Limit. ", ex);
                LOG.debug("AID with invalid Contactless Transaction Limit: {}", aid);
            }

        }

        return valid;
    }

    /**
     * Only checks isValidCless and does not replace aids.
     */
    public boolean canEnableCless(long amount) {
        for(ContentValues aid : aids) {
            if(isValidCless(aid, amount)) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormatField build(BuilderField context) {
        //create the reg builder
        Format format;

        // The type is the REG_TYPE field already parsed ahead of this record body.
        String type = ((DataAlphaNumeric) context.getFields().get(0).getData()).getString();

        switch(type) {
            case "1":
                //Table 1: AID
                format = new Format(

                        // Register Acquirer Index
                        // ACQ(2)
                        FixedField.field(DataNumber.N(2), "ACQ"),

                        // Register index
                        // AIDX(2)
                        FixedField.field(DataNumber.N(2), "RECIDX"),

                        // AID (hexadecimal), fill with zeros to right
                        // AID(32H)
                        SizedField.fieldWithSize(DataHex.H(32), '0', "AID"),

                        // Application type
                        // APPTYPE(2)
                        FixedField.field(DataNumber.N(2), "APPTYPE"),

                        // Default tag label
                        // DEFLABEL(16)
                        FixedField.field(DataAlphaNumeric.A(16), "DEFLABEL"),

                        // ICC Standard
                        // ICCSTD(2)
                        FixedField.field(DataNumber.N(2), "ICCSTD"),

                        // Application version
                        // APPVER(4H)
                        FixedField.field(DataHex.H(4), "APPVER1"),
                        FixedField.field(DataHex.H(4), "APPVER2"),
                        FixedField.field(DataHex.H(4), "APPVER3"),

                        // Terminal country code
                        // TRMCNTRY(3N)
                        FixedField.field(DataNumber.N(3), "TRMCNTRY"),

                        // Terminal currency code
                        // TRMCURR(3N)
                        FixedField.field(DataNumber.N(3), "TRMCURR"),

                        // Terminal currency exponent
                        /// TRMCURREXP(1N)
                        FixedField.field(DataNumber.N(1), "TRMCURREXP"),

                        // Merchant identification
                        // MERCHID(15A)
                        FixedField.field(DataAlphaNumeric.A(15), "MERCHID"),

                        // Merchant Category Code
                        // MCC(4N)
                        FixedField.field(DataNumber.N(4), "MCC"),

                        // Terminal identification
                        // TRMID(8A)
                        FixedField.field(DataAlphaNumeric.A(8), "TRMID"),

                        // Terminal capabilities 9F33
                        // TRMCAPAB(6H)
                        FixedField.field(DataHex.H(6), "TRMCAPAB"),

                        // Additional terminal capabilities 9F40
                        // ADDTRMCP(10H)
                        FixedField.field(DataHex.H(10), "ADDTRMCP"),

                        // Terminal type
                        // TRMTYPE(2N)
                        FixedField.field(DataNumber.N(2), "TRMTYPE"),

                        // TAC default 9F0D
                        // TACDEF(10H)
                        FixedField.field(DataHex.H(10), "TACDEF"),

                        // TAC denial 9F0E
                        // TACDEN(10H)
                        FixedField.field(DataHex.H(10), "TACDEN"),

                        // TAC online 9F0F
                        // TACONL(10H)
                        FixedField.field(DataHex.H(10), "TACONL"),

                        // Floor limit
                        // FLRLIMIT(8H)
                        FixedField.field(DataHex.H(8), "FLRLIMIT"),

                        // TCC(1A)
                        FixedField.field(DataAlphaNumeric.A(1), "TCC"),

                        // Contactless Zero Amounts allowed
                        // CTLSZEROAM(1A)
                        FixedField.field(DataAlphaNumeric.A(1), "CTLSZEROAM"),

                        // Contactless Kernel Number
                        // CTLSMODE(1N)
                        FixedField.field(DataNumber.N(1), "CTLSMODE"),

                        // Contactless Transaction Limit
                        // CTLSTRNLIM(8H)
                        FixedField.field(DataHex.H(8), "CTLSTRNLIM"),

                        // Contactless Floor Limit
                        // CTLSFLRLIM(8H)
                        FixedField.field(DataHex.H(8), "CTLSFLRLIM"),

                        // Contactless CVM signature required Limit
                        // CTLSCVMLIM(8H)
                        FixedField.field(DataHex.H(8), "CTLSCVMLIM"),


                        // Contactless Application Version
                        // CTLSAPPVER(4H)
                        FixedField.field(DataHex.H(4), "CTLSAPPVER"),

                        // Contactless Application Select Indicator
                        // CTLSSELMODE(1N)
                        FixedField.field(DataNumber.N(1), "CTLSSELMODE"),

                        // Default TDOL
                        // TDOLDEF(40H)
                        FixedField.field(DataHex.H(40), "TDOLDEF"),

                        // Default DDOL
                        // DDOLDEF(40H)
                        FixedField.field(DataHex.H(40), "DDOLDEF"),

                        // ARCOFFLN(8A)
                        FixedField.field(DataAlphaNumeric.A(8), "ARCOFFLN"),

                        // Default TAC Default given through Contactless
                        FixedField.field('0', DataHex.H(10), "CTLSTACDEF"),

                        // Default TAC Denial given through Contactless
                        FixedField.field('0', DataHex.H(10), "CTLSTACDEN"),

                        // Default TAC Online given through Contactless
                        FixedField.field('0', DataHex.H(10), "CTLSTACONL")
                );
                break;
            // Fields without an id here (NCA size, RFU) are consumed to keep the offsets but are
            // not stored by load().
            case "2":
                //Table 2: Public Key
                format = new Format(

                        // Register Acquirer Index
                        // ACQ(2N)
                        FixedField.field(DataNumber.N(2), "ACQ"),

                        // Application index
                        // AIDX(2N)
                        FixedField.field(DataNumber.N(2), "RECIDX"),

                        // RID
                        // RID(10H)
                        FixedField.field(DataHex.H(10), "RID"),

                        // Certification authority public key index
                        // CAPKIDX(2H)
                        FixedField.field(DataHex.H(2), "CAPKIDX"),

                        // NCA Size
                        // NCA(2H)
                        FixedField.field(DataHex.H(2)),

                        // Exponent
                        // EXP(6H)
                        SizedField.fieldWithSize(DataHex.H(6), '0', "EXP"),

                        // Module
                        // MOD(496H)
                        SizedField.fieldWithSize(DataHex.H(496), '0', "MOD"),

                        // Check status
                        // CHKSTAT(1N)
                        FixedField.field(DataNumber.N(1), "CHKSTAT"),

                        // Checksum
                        // CHCKSUM(40H)
                        FixedField.field(DataHex.H(40), "CHCKSUM"),

                        // RFU
                        // (42N)
                        FixedField.field(DataNumber.N(42))
                );
                break;
            case "3":
                //Table 3: Revoked certificate recovery
                format = new Format(

                        // Register Acquirer Index
                        // ACQ(2N)
                        FixedField.field(DataNumber.N(2), "ACQ"),

                        // Application index
                        // AIDX(2N)
                        FixedField.field(DataNumber.N(2), "RECIDX"),

                        // RID
                        // RID(10H)
                        FixedField.field(DataHex.H(10), "RID"),

                        // Certification authority public key index
                        // CAPKIDX(2H)
                        FixedField.field(DataHex.H(2), "CAPKIDX"),

                        // Certificate serial number
                        // CERTSN(6H)
                        FixedField.field(DataHex.H(6), "CERTSN")
                );
                break;
            default:
                // Thrown during feed(), which makes load() return 11.
                throw new RuntimeException("Invalid Format fieldWithSize type");
        }

        return format;
    }
}

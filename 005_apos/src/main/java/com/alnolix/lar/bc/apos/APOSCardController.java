/*
 * Runs one card transaction on the EMV kernel in three host steps: get() reads a card and produces
 * GCR output, chip() continues chip processing and produces GOC output, and finish() passes the
 * host answer back and returns FNC output. Each step parses a fixed-layout input string and moves
 * the CardStateMachine, then either releases a semaphore or answers the kernel. Kernel callbacks
 * in the search listener and in emvEventHandler fill the shared output fields. State changes reach
 * on(), which formats those fields through buildOutput for the handler stored by the step. The
 * semaphore get holds back the kernel start, chip hands control from a waiting kernel callback to
 * chip(), and end lets clear() wait until onEndProcess has run.
 */
package com.alnolix.lar.bc.apos;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.CardStateMachine;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.DOLUtil;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs its own CardStateMachine with itself as listener, so every status change made here or
 * in a kernel callback comes back through on(), which is where all three outputs are built.
 */
class APOSCardController implements CardStateMachine.CardStateMachineListener, Abortable {

    private static final Logger LOG = LoggerFactory.getLogger("APOSCardController");

    /**
     * Seconds that onOnlineProcess and onEndProcess wait on the chip semaphore for a chip() call;
     * when the wait runs out they report PP_TIMEOUT instead of continuing.
     */
    private static final int TIMEOUT = 30;
    private final UEMVWrapper ew;               // Interface to EMV functionality
    private final APOSPinpadController pin;     // Interface to PIN functionality - Used for ONLINE and OFFLINE PIN
    private final TableController table;
    /**
     * Used to ask whether a card sits in the contact slot: onWaitCard skips the prompt,
     * onEndProcess picks PP_NOCARD, and GetCardResumer turns contactless off when a card is
     * already inserted.
     */
    private final UICCpuReader ic;
    /**
     * LEDs 1 to 4 are driven only through setCtlesStatus and the all-off blocks in onCardSwiped
     * and onEndProcess.
     */
    private final ULed led;

    /**
     * Receives every message and the application menu; onShowMenu answers through a MenuResult
     * that may arrive on another thread.
     */
    private PinpadCallbacks mCallbacks;

    private CardStateMachine state = new CardStateMachine(this);                                    // Card status machine
    /**
     * Read only for the "clss-ms-disabled" property in onFinalSelect, which changes several
     * contactless TLVs.
     */
    private Pinpad owner = null;
    /**
     * Stays null until the first onInitEMV, so waitEnd returns at once when no kernel run has
     * started; waitEnd sets it back to null after one acquire.
     */
    private Semaphore end = null;                                                                     // 'Semaphore' for synchronizing kernel stop
    /**
     * Released by get() when the tables are current, by resume(), and by on() for ABORT reached
     * from EXPIRED; each GetCardResumer takes exactly one permit before starting the kernel.
     */
    private Semaphore get = new Semaphore(0);                                                       // 'Semaphore' for card processing resuming
    /**
     * Replaced by setEnd at every kernel init, so a release of the previous run's semaphore does
     * not carry into the new run; stop() also releases it to free a waiting kernel callback.
     */
    private Semaphore chip = new Semaphore(0);                                                    // 'Semaphore' for go-on-chip processing

    /**
     * Set only by enableSecure and never cleared here; prepare reads it for track lengths, so it
     * has to be set before get() for the widths to match.
     */
    private boolean secure = false;

    /**
     * acquirerId, timestamp, amount, transDate and transTime are taken from the get() input and
     * read in onFinalSelect, resume() and the table lookups.
     */
    private String acquirerId = "";
    private String timestamp = "";
    /**
     * Twelve-digit string from the GCR input; chip() replaces it for contact cards but requires
     * the same value for the others.
     */
    private String amount = "";
    private String transDate = "";
    private String transTime = "";

    /**
     * Application version read in getOutput from tag 9F08, kept only when it matches one of
     * APPVER1..APPVER3 in the table row, else "0000"; chip() sends it as tag 9F09.
     */
    private String avn = "";

    /**
     * Counts offline PIN checks that failed in onVerifyOfflinePin; chipOutput reports it capped at
     * 9 because the output field holds one digit.
     */
    private int tryCount = 0;
    /**
     * Holds the kernel's remaining PIN tries from onCardHolderVerify; chipOutput marks the PIN
     * blocked only when it is exactly 0.
     */
    private int triesLeft = 0xFF;
    private int cardType = 1;                   // 1 - contact, 2 - contactless

    /**
     * Starts from the get() input flag and is narrowed by GetCardResumer; onWaitCard reads it to
     * choose the prompt.
     */
    private boolean isClessEnabled = true;

    /**
     * Derived in on() from the error of a failed get-card step (1, 2 or 0) and written into the
     * swipe output; inserts and taps reset it to 0, and prepare leaves it alone, so it carries
     * into the next get() call.
     */
    private int lastCardReadStatus = 0;

    private Bundle params;                      // Card reader configuration
    /**
     * Replaced by chip() and again by finish(); ew.processTags uses it to pick the TLVs copied
     * into the GOC and FNC outputs.
     */
    private List<String> tags;                                                                      // List of TagLengthValue(T.L.V.) to extract from output

    /**
     * Shared by buildOutput and stop(), so an output is never formatted and delivered while the
     * kernel is being stopped.
     */
    private ReentrantLock critical = new ReentrantLock();
    /**
     * GCR output fields.
     */
    private DataNumber cardTypeData;
    /**
     * Each Data field below is bound into gcrOutFormat by prepare, so a putString on the field
     * changes what that Format prints later.
     */
    private DataNumber statusReadCardData;
    private DataNumber selectedAppTypeData;
    private DataNumber selectedAcquirerIdData;
    private DataNumber selectedTableRegIdData;
    private DataAlphaNumeric track1Data;
    private DataAlphaNumeric track2Data;
    private DataAlphaNumeric track3Data;
    private DataAlphaNumeric panData;
    private DataNumber appPANSeqNumberData;
    private DataAlphaNumeric appLabelData;
    private DataNumber serviceCodeData;
    private DataAlphaNumeric cardholderNameData;
    private DataNumber expDateData;
    private DataNumber balanceData;
    private DataNumber issuerCountryCodeData;
    private DataString gcrOutIssuerSpecSizeData;
    /**
     * Rebuilt on each get() by prepare; buildOutput prints it with toString only when the result
     * code is 0.
     */
    private Format gcrOutFormat;
    /**
     * GOC output fields.
     */
    private DataNumber transactionStatusData;
    private DataNumber hasSignatureData;
    private DataNumber isPinOfflineData;
    private DataNumber pinTryNumberData;
    private DataNumber isPinBlockedData;
    private DataNumber isPinOnlineData;
    private DataHex encPinData;
    private DataHex ksnData;
    private DataNumber gocOutTagsSizeData;
    private DynamicField gocOutTagsField;
    private DataString gocOutIssuerSpecData;
    /**
     * Order of the GOC fields: six single digits, encrypted PIN block, KSN, the tag block sized by
     * gocOutTagsSizeData, then a fixed "000".
     */
    private Format gocOutFormat;
    /**
     * onlineStatus and authorizeFlag are written by finish() from the host answer and read by
     * finishOutput when the kernel ends an online transaction.
     */
    private byte onlineStatus;
    private byte authorizeFlag;
    /**
     * FNC output fields.
     */
    private DataNumber finalDecisionData;
    private DataNumber issuerScriptSizeData;
    private DynamicField fncOutIssuerScriptField;
    private DataString fncOutIssuerSpecData;
    private DataNumber fncOutTagsSizeData;
    private DynamicField fncOutTagsField;
    /**
     * The FNC output prints the decision, then the tag block, the issuer script block and a fixed
     * "000".
     */
    private Format fncOutFormat;
    /**
     * Each handler receives one result: buildOutput swaps it for NOTHING after use, and clear()
     * resets both, so late kernel events go nowhere.
     */
    private PinpadOutputHandler gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
    private PinpadOutputHandler gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
    /**
     * Set by buildOutput for every FNC result and returned by finish(); it is not cleared, so it
     * holds the latest FNC output.
     */
    private PinpadOutput fncPinpadOutput;

    /**
     * The IC reader and LED services come from the DeviceHelper singleton at construction and are
     * kept for the controller's lifetime.
     */
    APOSCardController(Pinpad owner, UEMVWrapper ew, TableController table, APOSPinpadController pin, PinpadCallbacks callbacks) {
        super();
        this.mCallbacks = callbacks;
        this.table = table;
        this.pin = pin;
        this.ew = ew;
        this.owner = owner;

        this.ic = DeviceHelper.me().getICReader();
        this.led = DeviceHelper.me().getLed();
    }

    /**
     * True only for the four contactless magnetic-stripe flows; the MSD flows are not in this set,
     * and onReadRecord rejects them before this is ever asked.
     */
    private static boolean isMagStripe(int flow) {
        return (flow == UEMVWrapper.FLOW_MS_EXPPAY_CARD) || (flow == UEMVWrapper.FLOW_MS_EXPPAY_MOBILE) || (flow == UEMVWrapper.FLOW_MS_DPAS) || (flow == UEMVWrapper.FLOW_MS_M_STRIPE);
    }

    /**
     * True only for the five contactless EMV flows; the contact flow FLOW_EMV is in neither set,
     * so getOutput checks it on its own.
     */
    private static boolean isCless(int flow) {
        return (flow == UEMVWrapper.FLOW_EMV_EXPPAY_CARD) || (flow == UEMVWrapper.FLOW_EMV_EXPPAY_MOBILE) || (flow == UEMVWrapper.FLOW_EMV_DPAS) || (flow == UEMVWrapper.FLOW_EMV_M_CHIP) || (flow == UEMVWrapper.FLOW_EMV_QVSDC);
    }

    /**
     * Turns LEDs on one step at a time without switching the others off; only NOT_READY and the
     * error states clear them. CARD_READ_OK and ERROR_GENERIC (which falls to default) schedule
     * NOT_READY 750 ms later, so they show only as a short flash.
     */
    private void setCtlesStatus(CtlessState state) {
        try {
            switch (state) {
                case NOT_READY:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);
                    break;
                case IDLE:
                case READY_TO_READ:
                    led.turnOn(1);
                    break;
                case PROCESSING:
                    led.turnOn(2);
                    break;
                case CARD_READ_OK:
                    led.turnOn(3);
                    LOG.debug("Starting counting 750 ms to switch leds off...");
                    // Posted to the main looper, so the LEDs go off even after the kernel thread
                    // that called this has moved on or ended.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LOG.debug("Time is up! Leds are off.");
                            setCtlesStatus(CtlessState.NOT_READY);
                        }
                    }, 750);
                    break;
                case ERROR_UNSASTIFIED_CONDITION:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOn(4);
                    break;
                default:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOn(4);
                    LOG.debug("Starting counting 750 ms to switch leds off...");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LOG.debug("Time is up! Leds are off.");
                            setCtlesStatus(CtlessState.NOT_READY);
                        }
                    }, 750);
            }
        } catch (RemoteException e) {
            // Service errors are only logged; any other failure tries to switch every LED off
            // instead.
            LOG.error("setCtlesStatus(" + state + ") fail! -> {" + e.getMessage() + "}\n", e);
        } catch (Exception e) {
            LOG.error("setCtlesStatus(" + state + ") fail! -> {" + e.getMessage() + "}\n", e);
            setCtlesStatus(CtlessState.NOT_READY);
        }
    }

    /**
     * Gives 0 while amount is still empty; "000000001500" yields 1500. Used for contactless
     * filters and PIN prompts.
     */
    long amount() {
        return (amount.length() == 0) ? 0 : Long.parseLong(amount);
    }

    /**
     * Resets the per-transaction values and builds new output fields and formats, so nothing
     * printed by a previous transaction can leak into the new outputs; get() calls it before the
     * kernel starts writing to these fields.
     */
    private void prepare() {
        acquirerId = "";
        timestamp = "";
        amount = "";
        transDate = "";
        transTime = "";
        avn = "";
        tryCount = 0;
        // Reset to 0xFF instead of 0 because chipOutput reports a blocked PIN only when this is
        // exactly 0.
        triesLeft = 0xFF;
        isClessEnabled = true;

        /* GCR OUT */
        /* 1 - Card Type */
        cardTypeData = DataNumber.N(2);
        /* 2 - Status Reading card */
        statusReadCardData = DataNumber.N(1);
        /* 3 - Selected App Type */
        selectedAppTypeData = DataNumber.N(2);
        /* 4 - Selected AcquirerID */
        selectedAcquirerIdData = DataNumber.N(2);
        /* 5 - Selected Table Register */
        selectedTableRegIdData = DataNumber.N(2);
        /* 6 - Track 1 Data */
        track1Data = DataAlphaNumeric.A(76);
        /* 7 - Track 2 Data */
        track2Data = DataAlphaNumeric.A(secure ? 40 : 37);
        /* 8 - Track 3 Data */
        track3Data = DataAlphaNumeric.A(104);
        /* 9 - PAN */
        panData = DataAlphaNumeric.A(19);
        /* 10 - App PAN Seq Number */
        appPANSeqNumberData = DataNumber.N(2);
        /* 11 - Application Label */
        appLabelData = DataAlphaNumeric.A(16);
        /* 12 - ServiceCode */
        serviceCodeData = DataNumber.N(3);
        /* 13 - Cardholder Name */
        cardholderNameData = DataAlphaNumeric.A(26);
        /* 14 - Expiration Date */
        expDateData = DataNumber.N(6);
        /* 15 - Balance */
        balanceData = DataNumber.N(8);
        /* 16- Issuer Country Code */
        issuerCountryCodeData = DataNumber.N(3);
        /* 17 - Size - Issuer Specific Data */
        gcrOutIssuerSpecSizeData = DataNumber.N(3).putString("000");
        /* Out */
        gcrOutFormat = new Format(FixedField.field(cardTypeData),
                FixedField.field(statusReadCardData),
                FixedField.field(selectedAppTypeData),
                FixedField.field(selectedAcquirerIdData),
                FixedField.field(selectedTableRegIdData),
                SizedField.fieldWithSize(track1Data, ' '),
                SizedField.fieldWithSize(track2Data, ' '),
                secure ? FixedField.field(track3Data, ' ') : SizedField.fieldWithSize(track3Data, ' '),
                SizedField.fieldWithSize(panData, ' '),
                FixedField.field('0', appPANSeqNumberData),
                FixedField.field(appLabelData, ' '),
                FixedField.field(serviceCodeData),
                FixedField.field(cardholderNameData, ' '),
                FixedField.field(expDateData),
                SizedField.fieldWithSize(DataAlphaNumeric.A(19), ' '),
                FixedField.field(balanceData),
                FixedField.field(issuerCountryCodeData),
                FixedField.field(gcrOutIssuerSpecSizeData)
        );

        /* GOC OUT */
        /* 1 - Transaction Status */
        transactionStatusData = DataNumber.N(1);
        /* 2 - Has Signature */
        hasSignatureData = DataNumber.N(1);
        /* 3 - Is PIN Offline */
        isPinOfflineData = DataNumber.N(1);
        /* 4 - PIN Try Number */
        pinTryNumberData = DataNumber.N(1);
        /* 5 - Is PIN Blocked */
        isPinBlockedData = DataNumber.N(1);
        /* 6 - Is PIN Online */
        isPinOnlineData = DataNumber.N(1);
        /* 7 - Encrypted PIN Data */
        encPinData = DataHex.H(16);
        /* 8 - PIN KSN */
        ksnData = DataHex.H(20);
        /* TLV */
        /* 9 - Size - Tags TLV Information */
        gocOutTagsSizeData = DataNumber.N(3);
        // Its length comes from gocOutTagsSizeData, which chipOutput sets to the byte count of the
        // hex tag string it then writes into the body.
        gocOutTagsField = new DynamicField(gocOutTagsSizeData);
        /* 10 - Size - Issuer Specific Information */
        gocOutIssuerSpecData = DataNumber.N(3).putString("000");
        /* GOC Out */
        gocOutFormat = new Format(FixedField.field('0', transactionStatusData),
                FixedField.field('0', hasSignatureData),
                FixedField.field('0', isPinOfflineData),
                FixedField.field('0', pinTryNumberData),
                FixedField.field('0', isPinBlockedData),
                FixedField.field('0', isPinOnlineData),
                FixedField.field(encPinData, '0'),
                FixedField.field(ksnData, '0'),
                gocOutTagsField,
                FixedField.field(gocOutIssuerSpecData)
        );

        /* FNC OUT */
        /* 1 - Final Decision  */
        finalDecisionData = DataNumber.N(1);
        /* 2 - Issuer Script Result(ASCII) */
        issuerScriptSizeData = DataNumber.N(2);
        // Sized by a two-digit count that finishOutput sets to the number of script result bytes,
        // while the body carries their hex form.
        fncOutIssuerScriptField = new DynamicField(issuerScriptSizeData);
        /* 3 - Issuer Specific Information */
        fncOutIssuerSpecData = DataNumber.N(3).putString("000");
        /* 4 - Size - TLV Information */
        fncOutTagsSizeData = DataNumber.N(3);
        // Like the GOC tag block: the size holds bytes and the body holds the hex text, so 20 hex
        // characters give a size of 10.
        fncOutTagsField = new DynamicField(fncOutTagsSizeData);
        /* FNC Out */
        fncOutFormat = new Format(FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', fncOutIssuerSpecData)
        );
    }

    /**
     * onCardSwiped completes a magnetic read on its own, onCardInsert and onCardPass hand the card
     * to the kernel through respondCard, and onTimeout starts a new search, so the search lasts
     * until a card, an error or stop().
     */
    private SearchCardListener listener = new SearchCardListener.Stub() {

        @Override
        public void onCardSwiped(Bundle info) {
            LOG.trace("SearchCardListener.onCardSwiped");

            cardTypeData.putString("00");                       // Cardtype of 0 is MagS.
            selectedAppTypeData.putString("00");                // 00 - AID not used
            selectedAcquirerIdData.putString("00");             // 00 - AID not used
            selectedTableRegIdData.putString("00");             // 00 - AID not used
            // A swipe after a failed get-card step reports the status that on() derived from that
            // error; an insert or tap resets it to 0.
            statusReadCardData.putInt(lastCardReadStatus);

            String track1 = info.getString("TRACK1");
            String track2 = info.getString("TRACK2");
            String track3 = info.getString("TRACK3");

            // In secure mode the PAN found in each track is replaced by the substitute from
            // pin.secure before the track enters the output; extractPAN gets the track number
            // because each track has its own layout.
            if (secure) {
                String pan = StringUtils.extractPAN(track1, 1);
                if (pan != null && track1 != null) {
                    String substitution = pin.secure(pan, true);
                    track1 = track1.replace(pan, substitution);
                }
                pan = StringUtils.extractPAN(track2, 2);
                if (secure && pan != null && track2 != null) {
                    String substitution = pin.secure(pan, true);
                    track2 = track2.replace(pan, substitution);
                }
                pan = StringUtils.extractPAN(track3, 3);
                if (pan != null && track3 != null) {
                    String substitution = pin.secure(pan, true);
                    track3 = track3.replace(pan, substitution);
                }
            }

            // Each track is stored on its own, and any exception is only logged, so a bad track
            // leaves that field as prepare left it while the others still go out.
            try {
                track1Data.putString(track1);
            } catch (Exception e) {
                LOG.error("track1Data.putString(track1) threw ", e);
            }

            try {
                track2Data.putString(track2);
            } catch (Exception e) {
                LOG.error("track2Data.putString(track2) threw ", e);
            }

            try {
                track3Data.putString(track3);
            } catch (Exception e) {
                LOG.error("track3Data.putString(track3) threw ", e);
            }
            /* panData */
            appPANSeqNumberData.putString("00");
            /* appLabelData */
            serviceCodeData.putString("000");
            /* cardholderNameData */
            expDateData.putString("000000");
            balanceData.putString("00000000");
            issuerCountryCodeData.putString("000");

            // gotCard makes on() build and send the GCR output; success then ends the transaction,
            // so a swipe never reaches chip() or finish().
            state.gotCard(CardStateMachine.CardType.MAG);
            state.success();
            try {
                led.turnOff(1);
                // A swipe needs no chip processing, so the kernel run waiting for this card is
                // halted and stopped.
                ew.emv.halt();
                ew.emv.stopEMV();
            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardSwiped: ", e);
            }
        }

        @Override
        public void onCardInsert() {
            LOG.trace("SearchCardListener.onCardInsert");
            try {
                lastCardReadStatus = 0;
                mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
                cardType = 1;

                setCtlesStatus(CtlessState.NOT_READY);
                try {
                    // A failed halt is only logged, so respondCard still runs.
                    ew.emv.halt();
                } catch (RemoteException e) {
                    LOG.error("SearchCardListener.onCardInsert#ew.emv.halt();", e);
                }
                ew.emv.respondCard();
            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardInsert: ", e);
            }
        }

        @Override
        public void onCardPass(int type) {
            LOG.trace("SearchCardListener.onCardPass({})", type);

            if (type <= 1) {
                LOG.error("RF card is Mifare");

                try {
                    // Short pause before the search restarts with the same params, so the same
                    // card is not picked up again at once.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOG.error("Thread.sleep(100)");
                    Thread.currentThread().interrupt();
                }

                try {
                    ew.emv.searchCard(params, 0, listener);
                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
                return;
            }

            try {
                lastCardReadStatus = 0;
                mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
                cardType = 2;
                setCtlesStatus(CtlessState.PROCESSING);

                try {
                    LOG.debug("Clearing Contact AID");
                    // The same call onInitEMV uses to clear AIDs; it removes the contact list
                    // loaded at init so only the contactless list submitted next stays in the
                    // kernel.
                    ew.emv.manageAID(3, null, true);
                } catch (RemoteException e) {
                    LOG.error("SearchCardListener.onCardPass: ", e);
                }

                // The contactless AIDs come from the table filtered by the current amount.
                ew.submitCless(table.clessApplicationIdentifiers(amount()));
                ew.emv.respondCard();
            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardPass: ", e);
            }
        }

        @Override
        public void onTimeout() {
            LOG.trace("timing out");
            try {
                ew.emv.searchCard(params, 0, listener);
            } catch (RemoteException e) {
                LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onError(int errCode, String error) {
            LOG.error("onError({}, '{}')", errCode, error);
            switch (errCode) {
                case APOSEventController.MAGNETIC_DATA_INVALID:
                    state.error(Pinpad.PP_MCDATAERR);
                    break;
                case APOSEventController.CONTACLESS_MULTI_CARD:
                    state.error(Pinpad.PP_CTLSSMULTIPLE);
                    break;
                default:
                    state.error(Pinpad.PP_INTERR);
            }
        }
    };

    /**
     * One handler serves every kernel run. onInitEMV resets pinBlockedNotified, triedSelect and
     * sequenceCounter, but the other members keep their values between runs.
     */
    private final EMVEventHandler.Stub emvEventHandler = new EMVEventHandler.Stub() {

        /* private members required by the state machine */
        private String pan;
        // Set when onWaitCard gets flag 3 and cleared in the next onFinalSelect; only kernel 4
        // reads it there.
        private boolean presentAgain = false;
        private boolean pinBlockedNotified;
        // Set once onFinalSelect answers the kernel; onEndProcess uses it to tell an application
        // not authorised (true) from not available (false).
        private boolean triedSelect = false;
        // Set in onFinalSelect and read by getOutput for the label charset, default label and
        // version numbers, so getOutput depends on final select having run first.
        private ContentValues aidParameters;
        // Taken from the table in onFinalSelect and stored back in onEndProcess; reset to null
        // here so a run that never reached final select stores nothing.
        private String sequenceCounter;

        @Override
        public void onInitEMV() {
            LOG.trace("EMVEventHandler.onInitEMV");
            pinBlockedNotified = false;
            triedSelect = false;
            sequenceCounter = null;

            setEnd();
            try {
                LOG.debug("clearing AIDs and Certificates");
                ew.emv.manageAID(3, null, true);
                ew.emv.manageRecCert(3, null);
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onInitEMV (problem clearing): ", e);
            }

            table.emvApplicationIdentifiers();
            ew.submitRevokedCertificates(table.revokedCertificates());
            ew.submitEMV(table.applicationIdentifiers());
        }

        @Override
        public void onWaitCard(int flag) {
            LOG.trace("onWaitCard: flag {}", flag);
            // All LEDs go off before the flag is read, and each branch sets its own state.
            setCtlesStatus(CtlessState.NOT_READY);
            if (flag == 0) {
                try {
                    // The prompt is shown only when the slot is empty, but the search below starts
                    // in both cases.
                    if (!ic.isCardIn()) {
                        if (!isClessEnabled) {
                            mCallbacks.onShowMessage(PinpadCallbacks.INSERT_SWIPE_CARD, null);
                        } else {
                            setCtlesStatus(CtlessState.READY_TO_READ);
                            mCallbacks.onShowMessage(PinpadCallbacks.TAP_INSERT_SWIPE_CARD, null);
                            // Set in the kernel only when contactless is enabled for this run.
                            ew.emv.setTLV(1, "DF928105", "01");
                        }
                    }
                    try {
                        LOG.trace("Searching for Cards");
                        ew.emv.searchCard(params, 0, listener);
                    } catch (RemoteException e) {
                        LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                } catch (RemoteException e) {
                    LOG.error("onWaitCard: ", e);
                }
            } else if (flag == 1) {
                // Flag 1 ends the read as a contactless problem.
                setCtlesStatus(CtlessState.ERROR_GENERIC);
                state.error(Pinpad.PP_CTLSSPROBLEMS);
            } else if (flag == 3) {
                presentAgain = true;        // Indicate that present card again message is required
                state.error(Pinpad.PP_CTLSSEXTCVM);
            } else if (flag == 2) {
                // Flag 2 asks for the card again: a search limited to contactless cards, with a
                // listener whose only useful event is the tap that calls respondCard.
                LOG.trace("Searching for Card to Process SecondTap");
                mCallbacks.onShowMessage(PinpadCallbacks.SECOND_TAP, null);
                try {
                    Bundle params = new Bundle();
                    params.putBoolean("supportMagCard", false);
                    params.putBoolean("supportICCard", false);
                    params.putBoolean("supportRFCard", true);   // CLess Card
                    ew.emv.searchCard(params, 0, new SearchCardListener.Stub() {
                        @Override
                        public void onCardSwiped(Bundle info) {
                            /* No behaviour defined */
                        }

                        @Override
                        public void onCardInsert() {
                            /* No behaviour defined */
                        }

                        @Override
                        public void onCardPass(int type) {
                            LOG.trace("Second Tap detected");
                            try {
                                ew.emv.respondCard();
                            } catch (RemoteException e) {
                                LOG.error("emv.respondCard() ", e);
                                state.error(Pinpad.PP_EXECERR);
                            }
                        }

                        @Override
                        public void onTimeout() {
                            // In this second search a timeout ends the transaction, unlike the
                            // main listener, which restarts.
                            state.error(Pinpad.PP_TIMEOUT); // timeout
                        }

                        @Override
                        public void onError(int errCode, String error) {
                            LOG.error("onError({}, '{}')", errCode, error);
                            state.error(Pinpad.PP_CTLSSMULTIPLE);
                            setCtlesStatus(CtlessState.ERROR_GENERIC);
                        }
                    });
                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, 0, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {
                // Any flag other than 0 to 3 ends with PP_INTERR.
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onAppSelect(boolean reselect, List<CandidateAID> list) {
            LOG.trace("EMVEventHandler.onAppSelect: reselect {}; list size {}; list {}", reselect, list.size(), list.toString());

            logCandidateList(list);
            // Only a contactless read may skip the menu; a contact read always shows it.
            boolean skipSelect = (cardType == 2);
            final List<CandidateAID> optionsList = new ArrayList<>();

            if (reselect) {
                mCallbacks.onShowMessage(PinpadCallbacks.INVALID_APP, null);
            }
            final String[] labels = new String[list.size()];

            int i = 0;
            // labels and optionsList grow together, since i counts only the candidates kept, so
            // menu position n matches optionsList entry n.
            for (CandidateAID candidate : list) {
                final ContentValues params = table.parameters(candidate.getAID());
                if (params == null) {
                    LOG.error("EMVEventHandler.onAppSelect: aidParameters is null");
                    continue;
                }
                // Cless Filter
                if (cardType == 2 && !table.isValidCless(params, amount())) {
                    continue;
                }
                LOG.info("EMVEventHandler.onAppSelect: optionsList.add({})", BytesUtil.bytes2HexString(candidate.getAID()));
                optionsList.add(candidate);

                if (cardType == 2) {
                    // The menu stays skipped only if every kept candidate has CTLSSELMODE "0"; one
                    // other value brings the menu back.
                    skipSelect &= params.getAsString("CTLSSELMODE").equals("0");
                }
                LOG.info("candidate.getLangPref = [{}]; candidate.getAppLabel = [{}]",
                        candidate.getLangPref() == null ? "<null>" : Arrays.toString(candidate.getLangPref()),
                        candidate.getAppLabel() == null ? "<null>" : Arrays.toString(candidate.getAppLabel()));
                if (candidate.getAppLabel() == null || candidate.getAppLabel().length == 0) {
                    LOG.info("Using label from table: [{}]", params.getAsString("DEFLABEL"));
                    labels[i++] = params.getAsString("DEFLABEL");
                } else {
                    // Localized labels: with ADDTRMCP bytes 3 and 4 equal to 0x01 and 0x02, tcti
                    // is 0x102 (258); a card code table index of 2 tests bit 1, 258 & 2 is
                    // non-zero, so the APN is decoded as ISO-8859-2.
                    final byte[] atc = cvhex2bytes(params, "ADDTRMCP");
                    final int tcti = (atc[3] & 0x03) << 8 | (atc[4] & 0xFF);
                    LOG.info("tcti = {}", tcti);
                    final int icti = candidate.getIssCTIndex();
                    LOG.info("icti = {}", icti);
                    if (icti > 0 && (tcti & (1 << icti - 1)) != 0) {
                        try {
                            LOG.info("Decoding from charset ISO-8859-" + icti);
                            labels[i++] = new String(candidate.getAPN(), "ISO-8859-" + icti);
                            LOG.info("Result: [{}]", labels[i-1]);
                        } catch (UnsupportedEncodingException e) {
                            LOG.error("EMVEventHandler.onAppSelect: charset error");
                        }
                    } else {
                        // Without a supported code table the card's own label bytes are used as
                        // they are.
                        labels[i++] = BytesUtil.fromBytes(candidate.getAppLabel());
                        LOG.info("Result: [{}]", labels[i-1]);
                    }
                }
            }

            // No usable candidate ends the read with the not-available error for the card type.
            if (optionsList.size() == 0) {
                LOG.error("EMVEventHandler.onAppSelect: no {} applications that matches criteria", cardType == 2 ? "cless" : "card");
                if (cardType == 2) {
                    setCtlesStatus(CtlessState.ERROR_GENERIC);
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                } else {
                    state.error(Pinpad.PP_CARDAPPNAV);
                }
                return;
            }

            if (skipSelect) {
                // The first kept candidate is the initial pick; a later one replaces it when its
                // APID is lower or its AID is longer. With A (APID 2) then B (APID 1) and equal
                // AID lengths, B is chosen.
                CandidateAID high = null;
                for (CandidateAID candidate : optionsList) {
                    if (high == null ||
                            (candidate.getAPID() < high.getAPID()) ||
                            (candidate.getAID().length > high.getAID().length)) {
                        high = candidate;
                    }
                }
                if (high == null) {
                    LOG.error("EMVEventHandler.onAppSelect: null on high priority application");
                    if (cardType == 2) {
                        setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                        state.error(Pinpad.PP_CTLSSAPPNAV);
                    } else {
                        state.error(Pinpad.PP_CARDAPPNAV);
                    }
                    return;
                }

                try {
                    ew.emv.responseEvent(TLVData.fromData("9F06", high.getAID()).toString());
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onAppSelect: ", e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {
                // The menu lists one label per kept candidate, so sel indexes both them and
                // optionsList. Any non-zero res is passed on as the error code, and a sel past the
                // end becomes 11.
                mCallbacks.onShowMenu(PinpadCallbacks.SELECT, null, Arrays.copyOf(labels, optionsList.size()), new PinpadCallbacks.MenuResult() {
                    @Override
                    public void setResult(int res, int sel) {
                        try {
                            if (sel >= optionsList.size()) {
                                LOG.error("menuResult.setResult#[sel >= labels.length]");
                                res = Pinpad.PP_INVPARM;
                            }
                            if (res == 0) {
                                ew.emv.responseEvent(TLVData.fromData("9F06", optionsList.get(sel).getAID()).toString());
                            } else {
                                state.error(res);
                            }
                        } catch (RemoteException e) {
                            LOG.error("PinpadCallbacks.setResult: ", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onFinalSelect(FinalData finalData) {
            LOG.trace("onFinalSelect: {}", USDKDescriber.describeObject(finalData));
            // A card that reached final select is reported with read status 0, whatever an earlier
            // failure left.
            statusReadCardData.putInt(0);

            aidParameters = table.parameters(finalData.getAID());
            if (aidParameters == null) {
                LOG.error("EMVEventHandler.onFinalSelect: aidParameters is null");
                if (cardType == 2) {
                    setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                } else {
                    state.error(Pinpad.PP_CARDAPPNAV);
                }
                return;
            }
            LOG.trace("onFinalSelect: aid selected: {}", aidParameters);

            // The acquirer of the chosen row replaces the one from the get() input; the sequence
            // counter below and in onEndProcess is keyed by it.
            acquirerId = aidParameters.getAsString("ACQ");

            /* selectedAcquirerIdData */
            selectedAcquirerIdData.putString(acquirerId);
            /* selectedAppTypeData */
            selectedAppTypeData.putString(aidParameters.getAsString("APPTYPE"));
            /* selectedTableRegIdData */
            selectedTableRegIdData.putString(aidParameters.getAsString("RECIDX"));
            // Only contactless kernel 2 gets this TLV switched on; other kernels are just logged.
            if (cardType == 2) {
                try {
                    if (finalData.getKernelID() == 2) {
                        final int settlv_rc = ew.emv.setTLV(2, "DF91820C", "01");
                        LOG.trace("onFinalSelect: switching RRP on, return code {}", settlv_rc);
                    } else {
                        LOG.trace("onFinalSelect: RRP is off (Kernel ID {})", finalData.getKernelID());
                    }
                } catch (RemoteException e) {
                    LOG.error("onFinalSelect#ew.emv.setTLV(KernelID.MASTER, EMVTag.DEF_TAG_M_RRP_SWITCH, 1)", e);
                }
            }

            try {
                int result = 0;
                // removeInvalid cleans each DOL, and an empty result skips setDOL. result stays 0
                // when the DDOL is empty, so only a non-zero setDOL ends final select with
                // PP_CARDINVDATA.
                String dol = DOLUtil.removeInvalid(aidParameters.getAsString("DDOLDEF"));
                if (!dol.isEmpty()) {
                    result = ew.emv.setDOL(1, dol);
                    LOG.debug("onFinalSelect (ddol): {}, DDOL = {}", result, dol);
                }
                if (result != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }

                dol = DOLUtil.removeInvalid(aidParameters.getAsString("TDOLDEF"));
                if (!dol.isEmpty()) {
                    result = ew.emv.setDOL(2, dol);
                    LOG.debug("onFinalSelect (tdol): {}, TDOL = {}", result, dol);
                }
                if (result != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to set DOLs): ", e);
            }


            TLVDataList tlvAID = new TLVDataList();

            // tc and atc are parsed from the row strings; tc is changed in place below for
            // contactless kernels, so the order in which TLVs are added decides which form each
            // tag receives.
            final byte[] tc = cvhex2bytes(aidParameters, "TRMCAPAB");
            final byte[] atc = cvhex2bytes(aidParameters, "ADDTRMCP");

            tlvAID.addTLV(TLVData.fromData("9F1A", cv2bcd(aidParameters, "TRMCNTRY")));
            tlvAID.addTLV(TLVData.fromData("5F2A", cv2bcd(aidParameters, "TRMCURR")));
            tlvAID.addTLV(TLVData.fromData("5F36", cv2bcd(aidParameters, "TRMCURREXP")));
            tlvAID.addTLV(TLVData.fromData("9F16", cv2bytes(aidParameters, "MERCHID")));
            tlvAID.addTLV(TLVData.fromData("9F15", cv2bcd(aidParameters, "MCC")));
            tlvAID.addTLV(TLVData.fromData("9F1C", cv2bytes(aidParameters, "TRMID")));
            // Built from tc before any bit below is cleared.
            tlvAID.addTLV(TLVData.fromData("9F1D", EMVTools.terminalRiskManagementData(tc, owner.getPropertiesBoolean("clss-ms-disabled", false))));
            tlvAID.addTLV(TLVData.fromData("9F35", cv2bcd(aidParameters, "TRMTYPE")));
            tlvAID.addTLV(TLVData.fromData("9F1B", cvhex2bytes(aidParameters, "FLRLIMIT")));
            tlvAID.addTLV(TLVData.fromData("9F53", cv2bytes(aidParameters, "TCC")));
            tlvAID.addTLV(TLVData.fromData("9F40", atc));
            // Kernel 0 is the contact kernel: contact action codes and the unmodified tc.
            if (finalData.getKernelID() == 0) {
                tlvAID.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "TACDEF")));
                tlvAID.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "TACDEN")));
                tlvAID.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "TACONL")));
                tlvAID.addTLV(TLVData.fromData("9F33", tc));
            } else {
                tlvAID.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "CTLSTACDEF")));
                tlvAID.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "CTLSTACDEN")));
                tlvAID.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "CTLSTACONL")));
                // Every contactless kernel starts from tc with these two bits of byte 2 cleared.
                tc[EMVTools.BYTE_2] &= (byte) ~(EMVTools.BIT_8 | EMVTools.BIT_5);

                if (finalData.getKernelID() == 3) {
                    // Contactless limits are converted to 12-digit BCD.
                    tlvAID.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    // Kernels 3 and 6 build this tag from tc after the byte-2 change but before
                    // bit 8 of byte 3 is cleared for 9F33.
                    tlvAID.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(tc, owner.getPropertiesBoolean("clss-ms-disabled", false))));
                    tc[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                } else if (finalData.getKernelID() == 2) {
                    tlvAID.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8125", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    tlvAID.addTLV(TLVData.fromData("DF918204", 1));
                    if (owner.getPropertiesBoolean("clss-ms-disabled", false)) {
                        tlvAID.addTLV(TLVData.fromData("DF918201", 1));
                    }
                    // Built from tc[1] with bit 0x08 cleared: 0x68 gives 0x60.
                    tlvAID.addTLV(TLVData.fromData("DF918205", ~0x08 & tc[1]));
                    tlvAID.addTLV(TLVData.fromData("DF918206", 0x08));

                    tlvAID.addTLV(TLVData.fromData("9F6D", cvhex2bytes(aidParameters, "CTLSAPPVER")));
                    tc[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                    tc[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_7;

                } else if (finalData.getKernelID() == 4) {
                    tlvAID.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));

                    // Kernel 4 uses a fixed value here and adds the present-card-again TLV only
                    // when onWaitCard asked for it.
                    tlvAID.addTLV(TLVData.fromData("9F6D", 0xC8));
                    tlvAID.addTLV(TLVData.fromData("9F6E", EMVTools.terminalContactlessCapabilities(tc, owner.getPropertiesBoolean("clss-ms-disabled", false))));
                    if (presentAgain) {
                        tlvAID.addTLV(TLVData.fromData("DF8130", 0x01)); // Present Card Again
                    }
                } else if (finalData.getKernelID() == 6) {
                    tlvAID.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(tc, owner.getPropertiesBoolean("clss-ms-disabled", false))));
                    tc[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                } else if ((finalData.getKernelID() == -34) || (finalData.getKernelID() == 1)
                        || (finalData.getKernelID() == 5) || (finalData.getKernelID() == 7)) {
                    LOG.error("onFinalSelect: Card not supported [{}]", finalData.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                } else {
                    LOG.error("onFinalSelect: Unknown kernel type ({})", finalData.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                }
                // For contactless kernels 9F33 is added last, so it carries every bit change made
                // above.
                tlvAID.addTLV(TLVData.fromData("9F33", tc));
            }
            // Cleared once the list is built, so one request to present the card again affects a
            // single final select.
            presentAgain = false;

            try {
                LOG.debug("onFinalSelect (AID): {}", tlvAID.toString());
                // The list goes to the kernel named by the final-select data; a failure ends the
                // read with PP_EXECERR.
                ew.emv.setTLVList(finalData.getKernelID(), tlvAID.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to setTLVList): ", e);
                state.error(Pinpad.PP_EXECERR);
                return;
            }

            // Taken before answering the kernel and stored in onEndProcess, so each run that gets
            // this far uses one counter value.
            sequenceCounter = table.nextTransSeqCounter(acquirerId);

            final TLVDataList gcrTLV = new TLVDataList();
            // Amount, date, time and counter go out as BCD, with a zero other amount; chip() may
            // later send different values for these tags for contact cards.
            gcrTLV.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(amount)));
            gcrTLV.addTLV(TLVData.fromData("9A", BytesUtil.bcd(transDate)));
            gcrTLV.addTLV(TLVData.fromData("9F21", BytesUtil.bcd(transTime)));
            gcrTLV.addTLV(TLVData.fromData("9F41", BytesUtil.bcd(sequenceCounter)));
            gcrTLV.addTLV(TLVData.fromData("9F03", /* Other Amount zero */ BytesUtil.bcd("000000000000")));
            gcrTLV.addTLV(TLVData.fromData("DF918104", 0));
            gcrTLV.addTLV(TLVData.fromData("9C", 0));

            try {
                // Set before sending, so onEndProcess reports not-authorised even when this send
                // fails.
                triedSelect = true;
                LOG.trace("onFinalSelect: {}", gcrTLV.toString());
                ew.emv.responseEvent(gcrTLV.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to responseEvent): ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onCardHolderVerify(CVMMethod cvmMethod) {
            LOG.trace("onCardHolderVerify: {}", USDKDescriber.describeObject(cvmMethod));

            final OnPinEntryListener.Stub listener = new OnPinEntryListener.Stub() {
                public void onInput(int arg1, int arg2) {
                }

                public void onConfirm(byte[] pin, boolean nopin) {
                    try {
                        // A confirmed entry gives SUCCESS, and a confirm without a PIN gives
                        // BYPASS; errors and cancel give FAIL.
                        if (!nopin) {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        } else {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.BYPASS));
                        }
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onConfirm: ", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }

                public void onError(int err) {
                    if (err != 0) {
                        try {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                        } catch (RemoteException e) {
                            LOG.error("OnPinEntryListener.onError: ", e);
                        }
                    }
                }

                public void onCancel() {
                    try {
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onCancel: ", e);
                    }
                }
            };

            notifyOfflinePinBlocked();

            LOG.info("[before executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[before executeCVM] getPINTimes() = {}", cvmMethod.getPINTimes());
            // The kernel's remaining tries; with 1 left and no blocked notice shown yet, the
            // last-try message appears before entry starts.
            triesLeft = cvmMethod.getPINTimes();
            if (!pinBlockedNotified && (triesLeft == 1)) {
                mCallbacks.onShowMessage(PinpadCallbacks.PIN_LAST_TRY, null);
            }

            // Returns once PIN entry for methods 1, 2 and 4 ends; for other methods it only may
            // set the signature flag.
            executeCVM(cvmMethod.getCVM(), pan, listener);

            LOG.info("[after executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[after  executeCVM] getPINTimes() = {}", cvmMethod.getPINTimes());

            try {
                switch (cvmMethod.getCVM()) {
                    case 0:
                        // Method 0 and signature method 3 are answered SUCCESS here, while for 1,
                        // 2 and 4 the listener above has already answered. 1 also takes the tries
                        // count again after entry; 5 and 6 send nothing from here.
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    case 1:
                        triesLeft = cvmMethod.getPINTimes();
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        break;
                    case 3:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    default:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.NOT_EXECUTED));
                        break;
                }
            } catch (RemoteException e) {
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onReadRecord(CardRecord card) {

            LOG.trace("onReadRecord: {}", USDKDescriber.describeObject(card));

            if ((card.getFlowType() == UEMVWrapper.FLOW_MS_MSD) || (card.getFlowType() == UEMVWrapper.FLOW_MS_MSD_LEGACY)) {
                state.error(Pinpad.PP_CARDINV);
                return;
            }

            // A missing key or a failed setCAPubKey is only logged; processing still continues.
            final ContentValues cv = table.publicKey(card.getPubKIndex(), card.getAID());
            if (cv == null) {
                LOG.error("EMVEventHandler.onReadRecord: no public key for cardRecord.getPubKIndex(): {}, cardRecord.getAID(): {}",
                        card.getPubKIndex(), BytesUtil.bytes2HexString(card.getAID()));
            } else {
                final CAPublicKey caPubKey = convertCAPublicKey(cv);
                int result = 0;
                try {
                    result = ew.emv.setCAPubKey(caPubKey);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: ", e);
                }
                if (result != 0) {
                    LOG.error("EMVEventHandler.onReadRecord: (problems to set Pub Key) error code {}", result);
                }
            }
            try {
                // Contactless and magnetic-stripe reads continue at once and get their GCR output
                // later in onOnlineProcess or onEndProcess; a contact read gets it now, and the
                // kernel waits for the TLV list that chip() sends.
                if (isMagStripe(card.getFlowType()) || isCless(card.getFlowType())) {
                    LOG.trace("onReadRecord: Cless or MagStripe detected, continuing");
                    ew.emv.responseEvent(null);
                } else {
                    getOutput(card.getFlowType());
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
            }
        }

        @Override
        public void onOnlineProcess(TransData data) {
            LOG.trace("onOnlineProcess: {}", USDKDescriber.describeObject(data));

            if (state.isGettingCard()) {
                getOutput(data.getFlowType());

                try {
                    LOG.debug("wait for goOnChip call");
                    // Waits up to TIMEOUT seconds for chip() to release the semaphore; chip() does
                    // this only for non-contact cards.
                    if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                        LOG.error("onOnlineProcess#chipTimeout");
                        state.error(Pinpad.PP_TIMEOUT); // chip timeout
                        return;
                    }
                } catch (InterruptedException e) {
                    LOG.error("onOnlineProcess#chip.acquire", e);
                    state.error(Pinpad.PP_INTERR);
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            if (state.isGoingChip()) {
                notifyOfflinePinBlocked();
                executeCVM(data.getCVM(), pan, null);
                // awaitOnline comes before chipOutput, so finish() later sees the machine waiting
                // online and passes the host answer to the kernel.
                state.awaitOnline();
                chipOutput(data, CardStateMachine.TransType.ONLINE);
            }
        }

        @Override
        public void onEndProcess(int result, TransData data) {
            LOG.trace("onEndProcess: [{}], {}", Integer.toHexString(result), USDKDescriber.describeObject(data));

            /* Store the transaction sequence counter */
            if ((sequenceCounter != null) && (sequenceCounter.length() > 0)) {
                table.storeTransSeqCounter(acquirerId, sequenceCounter);
            }

            if (result != 0) {
                LOG.error("EMVEventHandler.onEndProcess: {}", Integer.toHexString(result));
                String detail = "";
                try {
                    // The error detail from DF91810F is read so two of the codes below can be
                    // split further.
                    detail = ew.emv.getTLV("DF91810F");
                    if (!detail.isEmpty()) {
                        LOG.error("Error Detail: {}", detail);
                    }
                } catch (RemoteException e) {
                    LOG.error("onEndProcess#emv.getTLV('DF91810F') ", e);
                }
                try {
                    switch (result) {
                        case -257499135:
                            state.error(Pinpad.PP_CTLSSAPPNAV);
                            setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                            break;
                        case -240910333:
                        case 60941:
                            // For a contact card the same codes mean PP_NOCARD once the card has
                            // left the slot, and a card problem while it is still there.
                            if (cardType == 1 && !ic.isCardIn()) {
                                state.error(Pinpad.PP_NOCARD);
                            } else if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -240863489:
                            if (detail.equals("FDA7E2E0") && cardType == 1 && !ic.isCardIn()) {
                                state.error(Pinpad.PP_NOCARD);
                            } else if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -218979834:
                        case -190727948:
                        case -157166858:
                        case -157179146:
                            state.error(Pinpad.PP_CTLSFALLBACK);
                            setCtlesStatus(CtlessState.ERROR_GENERIC);
                            break;
                        case -218975758:
                            if (detail.equals("A8C4FF04")) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_INTERR);
                            }
                            break;
                        case -207552510:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else if (data.getFlowType() == UEMVWrapper.FLOW_EMV_QVSDC) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -207510007:
                        case -207509517:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVDATA);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -207510001:
                        case 60942:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case 40961:
                            state.error(Pinpad.PP_DUMBCARD);
                            break;
                        case 40962:
                            state.error(Pinpad.PP_ERRCTLSS);
                            break;
                        case 40964:
                            state.error(Pinpad.PP_INVCALL);
                            break;
                        case 40965:
                            state.error(Pinpad.PP_INVPARM);
                            break;
                        case 40966:
                            state.error(Pinpad.PP_CARDINV);
                            break;
                        case 60932:
                            state.error(Pinpad.PP_CARDEXPIRED);
                            break;
                        case 60935:
                            state.error(Pinpad.PP_CANCEL);
                            break;
                        case 60936:
                            if (cardType == 2) {
                                state.error(Pinpad.PP_CTLSSEXTCVM);
                            } else {
                                state.error(Pinpad.PP_ERRCARD);
                            }
                            break;
                        case 60938:
                            mCallbacks.onShowMessage(PinpadCallbacks.CARD_BLOCKED, null);
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else {
                                state.error(Pinpad.PP_CTLSSINVALIDAT);
                            }
                            break;
                        case 60939:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                                break;
                            }
                            // contactless continues as no application
                        case 60930:
                            // triedSelect tells whether the failure came after final select.
                            if (cardType == 1) {
                                if (triedSelect) {
                                    state.error(Pinpad.PP_CARDAPPNAUT);
                                } else {
                                    state.error(Pinpad.PP_CARDAPPNAV);
                                }
                            } else {
                                if (triedSelect) {
                                    state.error(Pinpad.PP_CTLSSAPPNAUT);
                                } else {
                                    state.error(Pinpad.PP_CTLSSAPPNAV);
                                }
                                setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                            }
                            break;
                        default:
                            state.error(Pinpad.PP_INTERR);
                    }
                } catch (RemoteException e) {
                    LOG.error("onEndProcess", e);
                    state.error(Pinpad.PP_EXECERR);
                }

                // All LEDs go off after any failed run.
                try {
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);
                } catch (RemoteException e) {
                    LOG.error("onEndProcess#CLESS leds");
                }

            } else {
                if (cardType == 1) {
                    LOG.info("onEndProcess: CHIP");

                    // The transaction type was set by chipOutput; an online contact run ends here
                    // with the FNC fields.
                    if (state.getTransType() == CardStateMachine.TransType.ONLINE) {
                        LOG.info("onEndProcess: ONLINE");
                        finishOutput(data);
                    } else {
                        // An offline contact end runs the final CVM, reads the CVM result to force
                        // the signature flag, and builds the GOC output.
                        LOG.info("onEndProcess: OFFLINE");
                        notifyOfflinePinBlocked();

                        LOG.info("onEndProcess: getACType = {}", data.getACType());
                        LOG.info("onEndProcess: getCVM = {}", data.getCVM());

                        executeCVM(data.getCVM(), pan, null);

                        try {
                            String cvmr = ew.emv.getTLV("9F34");
                            LOG.info("onEndProcess: getTLV(9F34) = '{}'", cvmr);
                            if (cvmr != null && cvmr.length() > 2) {
                                byte[] cvmrb = BytesUtil.hex2bytes(cvmr);
                                // The top two bits are masked off, so a first byte of 0x43 gives
                                // code 0x03 and turns the signature flag on.
                                int code = cvmrb[0] & 0x3F;
                                // CVM codes that include a signature: 03, 05 and 1E
                                if ( code == 0x03 || code == 0x05 || code == 0x1E ) {
                                    LOG.info("onEndProcess: 9F34: forcing hasSignatureData");
                                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                                }
                            }
                        } catch ( RemoteException ex ) {
                            LOG.error("onEndProcess: getTLV(9F34) exception", ex);
                        }

                        chipOutput(data, CardStateMachine.TransType.OFFLINE);
                        // An offline decline ends the transaction here; any other result waits for
                        // finish(), which then decides locally.
                        if (data.getACType() == 0) {    // AAC
                            state.success();
                        }
                    }
                } else {
                    LOG.info("onEndProcess: CLESS");
                    // A contactless run reaches here without a GCR output when the kernel never
                    // called onOnlineProcess.
                    if (state.isGettingCard()) {
                        getOutput(data.getFlowType());
                    }

                    if (isMagStripe(data.getFlowType())) {
                        state.success();
                    } else {
                        // The kernel thread waits here up to TIMEOUT seconds for chip(); a timeout
                        // sets PP_TIMEOUT but the code below still runs.
                        if (state.canGoOnChip() || state.isGoingChip()) {
                            try {
                                if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                                    LOG.error("onEndProcess#chipTimeout");
                                    state.error(Pinpad.PP_TIMEOUT); // chip timeout
                                }
                            } catch (InterruptedException e) {
                                LOG.error("onEndProcess#chip.acquire", e);
                                state.error(Pinpad.PP_INTERR);
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }

                        if (state.isGoingChip()) {
                            /* Cryptogram Information Data */
                            ew.feedTag("9F27", BytesUtil.bytes2HexString(BytesUtil.newBuffer(data.getCID())));
                            executeCVM(data.getCVM(), pan, null);

                            // The cryptogram type picks the GOC status: a decline ends the
                            // transaction, an approval waits for finish(), and an online request
                            // goes to the host through finish().
                            if (data.getACType() == 0) {                    // AAC
                                LOG.info("onEndProcess: OFFLINE DENIAL");
                                chipOutput(data, CardStateMachine.TransType.OFFLINE);
                                state.success();
                            } else if (data.getACType() == 1) {             // TC
                                LOG.info("onEndProcess: OFFLINE APPROVAL");
                                chipOutput(data, CardStateMachine.TransType.OFFLINE);
                            } else if (data.getACType() == 2) {             // ARQC
                                LOG.info("onEndProcess: ONLINE REQUEST");
                                chipOutput(data, CardStateMachine.TransType.ONLINE);
                            }
                        } else if (state.isOnline()) {
                            LOG.info("onEndProcess: ONLINE");
                            finishOutput(data);
                        }
                    }
                }
            }

            try {
                // Reached by every path except the interrupted wait above, so halt and releaseEnd
                // close each normal run.
                ew.emv.halt();
            } catch (RemoteException e) {
                LOG.error("onEndProcess#ew.emv.halt()");
            }

            releaseEnd();
        }

        @Override
        public void onVerifyOfflinePin(int ret, byte[] random, CAPublicKey key, OfflinePinVerifyResult data) {
            LOG.debug("onVerifyOfflinePin() called");
            try {
                if (!pin.verify(ret, random, key, data)) {
                    tryCount++;
                    isPinOfflineData.overrideBytes(BytesUtil.toBytes("0"));
                    if (triesLeft > 1) {
                        mCallbacks.onShowMessage(PinpadCallbacks.WRONG_PIN_S, String.valueOf(triesLeft - 1));
                    }
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onVerifyOfflinePin: ", e);
            }
        }

        // Reads tag 95 from the kernel and tests bit 6 of byte BYTE_3; the blocked message is
        // shown once per kernel run because pinBlockedNotified stays set until the next onInitEMV.
        private void notifyOfflinePinBlocked() {
            if (!pinBlockedNotified) {
                boolean isPinBlocked = false;

                byte[] tvr = null;
                try {
                    tvr = BytesUtil.hex2bytes(ew.emv.getTLV("95"));
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.notifyOfflinePinBlocked#emv.getTLV('95'): ", e);
                }
                if (tvr != null && tvr.length != 0) {
                    isPinBlocked = BytesUtil.isSet(tvr[EMVTools.BYTE_3], 6);
                }

                if (isPinBlocked) {
                    mCallbacks.onShowMessage(PinpadCallbacks.PIN_BLOCKED, null);
                    pinBlockedNotified = true;
                }
            }
        }

        // Fills the GCR fields from the kernel's tags for the given flow, shows the selected
        // label, and calls gotCard, which makes on() send the GCR output.
        private void getOutput(int flow) {
            String label = null;

            final byte[] atc = cvhex2bytes(aidParameters, "ADDTRMCP");

            // Same code-table test as in onAppSelect, but here the card's index comes from tag
            // 9F11 parsed as a decimal number ("02" gives 2).
            final int tcti = (atc[3] & 0x03) << 8 | (atc[4] & 0xFF);
            int icti = 0;

            try {
                final String val = ew.emv.getTLV("9F11");
                if (val.isEmpty()) {
                    LOG.error("EMVEventHandler.onReadRecord: NULL Tag 9F11"); // CODE_9F11
                } else {
                    icti = Integer.parseInt(val);
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: error on tag 9F11", e);
            }

            if (icti > 0 && (tcti & (1 << icti - 1)) != 0) {      // Localized version of the application label
                try {
                    label = new String(BytesUtil.hex2bytes(ew.getTLV("9F12")), "ISO-8859-" + icti);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: error on tag 9F12", e);
                } catch (UnsupportedEncodingException e) {
                    LOG.error("EMVEventHandler.onReadRecord: charset error", e);
                }
            } else {
                try {
                    label = BytesUtil.hex2ascii(ew.emv.getTLV("50"));
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onFinalSelect: error on tag 50", e);
                }
            }

            // An empty card label falls back to DEFLABEL from the table row.
            if (label == null || label.isEmpty()) {
                label = aidParameters.getAsString("DEFLABEL");
            }

            appLabelData.putString(label);
            mCallbacks.onShowMessage(PinpadCallbacks.SELECTED_S, label);
            /* App Version Number */
            try {
                avn = ew.emv.getTLV("9F08");    // CODE_9F08
            } catch (RemoteException e) {
                avn = "0000";
            }

            final String avn1 = aidParameters.getAsString("APPVER1");
            final String avn2 = aidParameters.getAsString("APPVER2");
            final String avn3 = aidParameters.getAsString("APPVER3");

            // Only a version equal to one of the three configured ones is kept.
            if (!avn.equals(avn1) && !avn.equals(avn2) && !avn.equals(avn3)) {
                avn = "0000";
            }

            try {
                if (flow == UEMVWrapper.FLOW_EMV) {
                    cardTypeData.putString("03");                                     // Contact EMV flow
                } else if (isMagStripe(flow)) {
                    cardTypeData.putString("05");                                     // Contactless Mag Stripe
                } else if (isCless(flow)) {
                    cardTypeData.putString("06");                                     // Contactless EMV
                } else {
                    // A flow outside the three known groups ends the read before any card type is
                    // reported.
                    state.error(Pinpad.PP_CTLSSPROBLEMS);
                    return;
                }

                if (isMagStripe(flow)) {
                    /* track1Data */
                    String track1 = BytesUtil.hex2ascii(ew.emv.getTLV("DF45"));    // CODE_DF45    Mastercard Proprietary Tag
                    if (!track1.isEmpty()) {
                        // Proprietary track text loses its first and last character; when it is
                        // empty, the plain track tag is read instead.
                        track1 = track1.substring(1, track1.length() - 1);              // Discard LRC and Start Sentinel
                    }
                    if (track1.isEmpty()) {
                        track1 = BytesUtil.hex2ascii(ew.emv.getTLV("56"));                 // CODE_track1Data
                    }
                    if (!track1.isEmpty()) {
                        pan = StringUtils.extractPAN(track1, 1);
                        String substitution = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track1 = track1.replace(pan, substitution);
                        }
                        try {
                            track1Data.putString(track1);
                        } catch (Exception e) {
                            LOG.error("track1Data.putString(track1) threw ", e);
                        }
                    }
                    /* 7 - Track 2 Data */
                    String track2 = BytesUtil.hex2ascii(ew.emv.getTLV("DF46"));    // CODE_DF46    Mastercard Proprietary Tag
                    if (!track2.isEmpty()) {
                        track2 = track2.substring(1, track2.length() - 1);              // Discard LRC and Start Sentinel
                    }
                    // Track 2 is tried from three tags in turn; the last two hold hex digits and
                    // are used without ASCII conversion.
                    if (track2.isEmpty()) {
                        track2 = ew.emv.getTLV("57");                            // Track 2 Equivalent Data
                    }
                    if (track2.isEmpty()) {
                        track2 = ew.emv.getTLV("9F6B");                          // Track 2 Data
                    }
                    if (!track2.isEmpty()) {
                        // Track normalising: "1234567890123456D25121010000000F" becomes
                        // "1234567890123456=25121010000000F"; longer than 37 it would be cut to
                        // 37, and trailing F padding is removed, leaving 31 characters.
                        track2 = track2.replace('D', '=');
                        if (track2.length() > 37) {
                            track2 = track2.substring(0, 37);
                        }
                        while (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        pan = StringUtils.extractPAN(track2, 2);
                        String substitution = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, substitution);
                        }
                        try {
                            track2Data.putString(track2);
                        } catch (Exception e) {
                            LOG.error("track2Data.putString(track2) threw ", e);
                        }
                    }
                    // A contactless stripe read gives no chip fields, so they are zero-filled as
                    // for a swipe.
                    appPANSeqNumberData.putString("00");
                    serviceCodeData.putString("000");
                    expDateData.putString("000000");
                    balanceData.putString("00000000");
                    issuerCountryCodeData.putString("000");
                } else {
                    String substitution = "";
                    /* 7 - Track 2 Data */
                    String track2 = ew.emv.getTLV("57");                     // Track 2 Equivalent Data
                    if (!track2.isEmpty()) {
                        track2 = track2.replace('D', '=');
                        if (track2.length() > 37) {
                            track2 = track2.substring(0, 37);
                        }
                        while (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        pan = StringUtils.extractPAN(track2, 2);
                        substitution = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, substitution);
                        }
                    }

                    /* 8 - Pan */
                    final String rawPan = ew.emv.getTLV("5A");                           // CODE_5A Application Primary Account Number
                    if (!rawPan.isEmpty()) {
                        // All F nibbles are removed from the PAN, so a 19-digit PAN padded as
                        // "...F" becomes 19 digits.
                        pan = rawPan.replace("F", "");
                        if (secure) {
                            substitution = pin.secure(pan, true);
                        }
                    }
                    String paddedPan = secure ? substitution : pan;
                    // The value given back to the wrapper is padded to an even length: 19 digits
                    // become 20 characters ending in F.
                    if (paddedPan != null && paddedPan.length() % 2 != 0) {
                        paddedPan += "F";
                    }
                    ew.feedTag("5A", paddedPan);
                    panData.putString(secure ? substitution : pan);
                    try {
                        track2Data.putString(track2);
                    } catch (Exception e) {
                        LOG.error("track2Data.putString(track2) threw ", e);
                    }
                    String cardholderName = BytesUtil.hex2ascii(ew.emv.getTLV("5F20"));// CODE_5F20 Cardholder Name
                    cardholderNameData.putString(cardholderName);
                    String expirationDate = ew.emv.getTLV("5F24");           // CODE_5F24 Application Expiration Date
                    if (expirationDate.isEmpty()) {
                        // A missing expiration date is taken from track 2.
                        expirationDate = StringUtils.extractExpiration(track2);
                    }
                    expDateData.putString(expirationDate);
                    String issuerCountryCode = ew.emv.getTLV("5F28");
                    if (issuerCountryCode.isEmpty()) {
                        issuerCountryCode = "000";
                    } else {
                        // Tags 5F28 and 5F30 come as four digits and lose the first one: "0076"
                        // gives "076" and "0201" gives "201".
                        issuerCountryCode = issuerCountryCode.substring(1);
                    }
                    issuerCountryCodeData.putString(issuerCountryCode);
                    String seqNumber = ew.emv.getTLV("5F34");
                    if (seqNumber.isEmpty()) {
                        seqNumber = "00";
                    }
                    appPANSeqNumberData.putString(seqNumber);
                    String serviceCode = ew.emv.getTLV("5F30");
                    if (serviceCode.isEmpty()) {
                        serviceCodeData.putString("000");
                    } else {
                        serviceCodeData.putString(serviceCode.substring(1));
                    }
                    balanceData.putString("00000000");
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
                // A service error sets PP_EXECERR, but the gotCard call below is still made.
                state.error(Pinpad.PP_EXECERR);
            }

            if (isMagStripe(flow)) {
                state.gotCard(CardStateMachine.CardType.MAG);
            } else if (isCless(flow)) {
                state.gotCard(CardStateMachine.CardType.CLESS);
            } else {
                state.gotCard(CardStateMachine.CardType.CHIP);
            }

            // The read-OK flash is shown for every flow except contact EMV.
            if (flow != UEMVWrapper.FLOW_EMV) {
                // Not the contact EMV flow
                setCtlesStatus(CtlessState.CARD_READ_OK);
            }
        }

        // Maps the cryptogram type to the GOC status digit (0 gives "1", 1 gives "0", 2 gives
        // "2"), adds PIN try and blocked digits, copies the requested tags as hex, and calls
        // wentOnChip, which makes on() send the GOC output.
        private void chipOutput(TransData data, CardStateMachine.TransType type) {
            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
            switch (data.getACType()) {
                case 0:
                    transactionStatusData.putString("1");
                    break;
                case 1:
                    transactionStatusData.putString("0");
                    break;
                case 2:
                    transactionStatusData.putString("2");
                    break;
                default:
                    LOG.error("EMVEventHandler.onOnlineProcess: invalid CID (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
            }

            pinTryNumberData.putInt((tryCount > 9) ? 9 : tryCount);
            if (triesLeft == 0) {
                isPinBlockedData.putString("1");
            } else {
                isPinBlockedData.putString("0");
            }

            final String content = ew.processTags(tags, data);
            if (content == null || content.isEmpty()) {
                gocOutTagsSizeData.putInt(0);
            } else {
                // The size field counts bytes, so a 20-character hex string gives 10.
                gocOutTagsSizeData.putInt(content.length() / 2);
                gocOutTagsField.build().getData().putBytes(content.getBytes());
            }
            state.wentOnChip(type);
        }

        // Sets the FNC decision digit from the cryptogram type and the host answer kept by
        // finish(), copies the requested tags and issuer script results, and calls success, which
        // builds the FNC output when the machine comes from FINISH.
        private void finishOutput(TransData data) {
            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
            LOG.info("finishOutput: getACType() = " + data.getACType() + "; authorizeFlag = " + authorizeFlag + "; onlineStatus = " + onlineStatus);

            switch (data.getACType()) {
                case 0:
                    // A decline becomes "1" when the host was unreachable or authorised, and "2"
                    // otherwise; a request becomes "0" only with authorizeFlag 1. With status "9"
                    // and code "51", finish() sets authorizeFlag 1, so a request gives "0".
                    if ((onlineStatus == 1) || (authorizeFlag == 1)) {
                        finalDecisionData.putString("1");
                    } else {
                        finalDecisionData.putString("2");
                    }
                    break;
                case 1:
                    finalDecisionData.putString("0");
                    break;
                case 2:
                    if (authorizeFlag == 1) {
                        finalDecisionData.putString("0");
                    } else {
                        finalDecisionData.putString("2");
                    }
                    break;
                default:
                    LOG.error("EMVEventHandler.onEndProcess: invalid AC (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
            }

            LOG.info("finishOutput: finalDecisionData = " + finalDecisionData.getInt());

            final String content = ew.processTags(tags, data);
            if (content == null || content.isEmpty()) {
                fncOutTagsSizeData.putInt(0);
            } else {
                fncOutTagsSizeData.putInt(content.length() / 2);
                fncOutTagsField.build().getData().putBytes(content.getBytes());
            }

            final byte[] issuerScriptResults = data.getScriptResult();
            // The script results also go to the wrapper as tag CB, even when empty.
            ew.feedTag("CB", BytesUtil.bytes2HexString(issuerScriptResults));

            if (issuerScriptResults == null || issuerScriptResults.length == 0) {
                issuerScriptSizeData.putInt(0);
            } else {
                // The size counts bytes while the body is hex: 5 result bytes give size 5 and 10
                // characters.
                issuerScriptSizeData.putInt(issuerScriptResults.length);
                fncOutIssuerScriptField.build().getData().putBytes(BytesUtil.bytes2HexString(issuerScriptResults).getBytes());
            }

            state.success();
        }

        // Kernel events of these kinds are not used in this flow and are ignored.
        @Override
        public void onSendOut(int tlvType, byte[] data) {
        }

        @Override
        public void onObtainData(int tlvType, byte[] tags) {
        }

        @Override
        public void onCardChecked(int state) {
        }
    };

    /**
     * Writes each candidate's AID and label to the trace log; a missing label shows as <null>.
     */
    private void logCandidateList(List<CandidateAID> list) {
        final StringBuffer sb = new StringBuffer("---------- Candidate AIDs ----------\n");

        for (int i = 0; i < list.size(); i++) {
            final CandidateAID candidateAID = list.get(i);
            sb.append("Candidate ").append(i).append(": ");
            sb.append(BytesUtil.bytes2HexString(candidateAID.getAID())).append(" - ");
            sb.append(candidateAID.getAppLabel() == null ? "<null>" : new String(candidateAID.getAppLabel())).append("\n");
        }
        LOG.trace("EMVEventHandler.onAppSelect: {}", sb.toString());
    }

    /**
     * The field value as bytes of its text; a missing field makes ContentValues.getAsString return
     * null, and this then throws NullPointerException.
     */
    private static byte[] cv2bytes(ContentValues values, String field) {
        return values.getAsString(field).getBytes();
    }

    /**
     * Converts the field's decimal text to BCD bytes.
     */
    private static byte[] cv2bcd(ContentValues values, String field) {
        return BytesUtil.bcd(values.getAsString(field));
    }

    /**
     * Converts the field's hex text to bytes.
     */
    private static byte[] cvhex2bytes(ContentValues values, String field) {
        return BytesUtil.hex2bytes(values.getAsString(field));
    }

    /**
     * Builds the kernel's CA key from a table row: CAPKIDX is parsed as hex ("92" gives 0x92),
     * modulus, exponent and hash as hex, and the hash flag is 1 only when CHKSTAT is "1".
     */
    private static CAPublicKey convertCAPublicKey(ContentValues c) {
        final CAPublicKey keyInfo = new CAPublicKey();
        keyInfo.setIndex((byte) Integer.parseInt(c.getAsString("CAPKIDX"), 16));
        keyInfo.setRid(cvhex2bytes(c, "RID"));
        keyInfo.setMod(cvhex2bytes(c, "MOD"));
        keyInfo.setExp(cvhex2bytes(c, "EXP"));
        keyInfo.setHash(cvhex2bytes(c, "CHCKSUM"));
        keyInfo.setHashFlag((byte) (c.getAsString("CHKSTAT").equals("1") ? 1 : 0));
        return keyInfo;
    }

    /**
     * The answer carries the enum ordinal, so reordering CHVStatus changes the values the kernel
     * gets.
     */
    private static String buildCHVResponse(CHVStatus code) {
        return TLVData.fromData("DF918108", code.ordinal()).toString();
    }

    /**
     * Picks the format and handler for the output type, builds the output (formatted text only for
     * result 0), and delivers it under the critical lock; exceptions are logged so a kernel
     * callback is never broken by them.
     */
    private void buildOutput(String type, int result) {
        critical.lock();
        try {
            LOG.debug("buildOutput() called with: func = [{}], res = [{}]", type, result);
            PinpadOutputHandler handler;
            PinpadOutput output;
            Format fmt;

            switch (type) {
                case PinpadOutput.GCR:
                    handler = gcrOutputHandler;
                    fmt = gcrOutFormat;
                    // GCR and GOC handlers are used once and replaced by NOTHING, so a second
                    // result of the same type is not delivered.
                    gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;
                case PinpadOutput.GOC:
                    handler = gocOutputHandler;
                    fmt = gocOutFormat;
                    gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;
                case PinpadOutput.FNC:
                    // The FNC result has no handler; it is stored below and returned by finish().
                    handler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    fmt = fncOutFormat;
                    break;
                default:
                    LOG.error("buildOutput: error func {}", type);
                    return;
            }
            if (result == 0) {
                output = new PinpadOutput(type, fmt.toString(), result);
            } else {
                output = new PinpadOutput(type, result);
            }
            handler.onPinpadResult(output);
            if (type.equals(PinpadOutput.FNC)) {
                fncPinpadOutput = output;
            }
        } catch(Exception e) {
            LOG.error("Critical error building output: ", e);
        } finally {
            critical.unlock();
        }
    }

    /**
     * Parses the GCR input, starts a new transaction in the state machine, stores the output
     * handler, and starts a GetCardResumer that waits for the get semaphore. Expired tables give
     * PP_TABEXP and leave the resumer waiting until resume() or an abort.
     */
    public int get(String in, PinpadOutputHandler out) {

        int result = Pinpad.PP_OK;

        DataNumber acquirerIdData = DataNumber.N(2);                                                // AcquirerID
        DataNumber appType = DataNumber.N(2);                                                       // Application Type
        DataNumber initialAmountAuthData = DataNumber.N(12);                                        // Initial Amount
        DataNumber transDateData = DataNumber.N(6);                                                 // Transaction Date
        DataNumber transTimeData = DataNumber.N(6);                                                 // Transaction Time
        DataNumber timestampData = DataNumber.N(10);                                                // Timestamp
        DataAlphaNumeric isClessEnabledData;

        // A two-digit count followed by that many pairs of table acquirer and register ids.
        final RepeatedField filterField;                                                            // Input Table Filter Fields
        {
            final DataNumber tableAcqIdData = DataNumber.N(2);
            final DataNumber tableRegIdData = DataNumber.N(2);
            final Format filterFieldFormat = new Format(FixedField.field(tableAcqIdData, "tableAcq"),
                    FixedField.field(tableRegIdData, "tableRegId"));
            filterField = new RepeatedField(DataNumber.N(2), filterFieldFormat);
            isClessEnabledData = DataAlphaNumeric.A(1);
        }

        /* GCR INPUTS */
        final Format gcrInFormat = new Format(FixedField.field(acquirerIdData),
                FixedField.field(appType),
                FixedField.field(initialAmountAuthData),
                FixedField.field(transDateData),
                FixedField.field(transTimeData),
                FixedField.field(timestampData),
                filterField,
                FixedField.field('1', isClessEnabledData)// Contactless Support
        );

        // Acquirer id mapped to its register ids: pairs (01,05), (01,07), (02,03) give {1:{5,7},
        // 2:{3}}.
        Map<Integer, HashSet<Integer>> filter = new HashMap<Integer, HashSet<Integer>>();

        try {
            // prepare runs before the input is parsed, so a bad input still leaves freshly reset
            // fields.
            prepare();
            gcrInFormat.feed(in);
            /* acquirerID */
            acquirerId = acquirerIdData.getString();
            timestamp = timestampData.getString();
            // An expired table does not end the call; the result is kept and the state is moved to
            // expired after the checks below.
            if (!table.compareTableTimestamp(timestamp, acquirerId)) {
                LOG.error("get: Table Expired");
                result = Pinpad.PP_TABEXP;
            }
            for (FormatField f : filterField.getFields()) {
                final Format item = (Format) f;
                final DataNumber acqId = (DataNumber) item.getFieldById("tableAcq").getData();
                final DataNumber regId = (DataNumber) item.getFieldById("tableRegId").getData();
                if (!filter.containsKey(acqId.getInt())) {
                    filter.put(acqId.getInt(), new HashSet<Integer>());
                }
                filter.get(acqId.getInt()).add(regId.getInt());
            }
            /* Initial Amount */
            amount = initialAmountAuthData.getString();
            transTime = transTimeData.getString();
            transDate = transDateData.getString();
            isClessEnabled = isClessEnabledData.getString().equals("1");

        } catch (Exception e) {
            LOG.error("get (param problems): ", e);
            // Bad input returns before the state machine is touched.
            return Pinpad.PP_INVPARM;
        }

        if (!state.clear()) {
            LOG.debug("card.get !state.clear()");
            return Pinpad.PP_INVCALL;
        }
        if (!state.startGetCard()) {
            LOG.debug("card.get !state.startGetCard()");
            return Pinpad.PP_INVCALL;
        }

        // The handler is stored before the resumer can start the kernel, so the GCR output always
        // has a target.
        gcrOutputHandler = out;

        if (result == Pinpad.PP_TABEXP) {
            state.expired();
        } else {
            get.release();
        }

        // One new resumer thread per call; it blocks on get until released.
        final Thread resumeThread = new GetCardResumer(acquirerId, appType.getInt(), filter);
        resumeThread.start();

        return result;
    }

    /**
     * Allowed only when the state machine can resume; if the tables are still expired it returns
     * PP_OK but leaves get unreleased, so the resumer keeps waiting.
     */
    int resume() {
        int result = Pinpad.PP_OK;

        if (!state.canResume()) {
            return Pinpad.PP_INVCALL;
        }

        if (!table.compareTableTimestamp(timestamp, acquirerId)) {
            LOG.error("resume: Table still expired");
        } else if (state.resume()) {
            get.release();
        } else {
            result = Pinpad.PP_INVCALL;
        }

        return result;
    }

    /**
     * Checks the state first, parses the GOC input, starts the PIN pad, and then either answers
     * the waiting contact kernel with the transaction TLVs or, for other cards, releases chip so
     * the kernel callback waiting on it continues.
     */
    int chip(String in, PinpadOutputHandler out) {
        if (!state.startGoOnChip()) {
            return Pinpad.PP_INVCALL;
        }

        /* GOC IN */
        DataNumber amountAuthData = DataNumber.N(12);
        DataNumber amountOtherData = DataNumber.N(12);
        DataNumber isInBlackListData = DataNumber.N(1);
        DataNumber goOnlineData = DataNumber.N(1);
        DataNumber obrigatoryPinData = DataNumber.N(1);
        DataNumber encModeData = DataNumber.N(1);
        DataNumber keyIdData = DataNumber.N(2);
        DataHex workingKeyData = DataHex.H(32);
        DataNumber riskManagementData = DataNumber.N(1);
        DataHex terminalFloorLimitData = DataHex.H(8);
        DataNumber targetPercentData = DataNumber.N(2);
        DataHex thresholdValueData = DataHex.H(8);
        DataNumber maximumTargetPercentageData = DataNumber.N(2);
        DynamicField gocInIssuerSpecData = new DynamicField(DataNumber.N(3), false);
        DynamicField gocInTagsField = new DynamicField(DataNumber.N(3));
        DynamicField gocInTagsOptField = new DynamicField(DataNumber.N(3));

        final Format gocInFormat = new Format(FixedField.field(amountAuthData),
                FixedField.field(amountOtherData),
                FixedField.field(isInBlackListData),
                FixedField.field(goOnlineData),
                FixedField.field(obrigatoryPinData),
                FixedField.field(encModeData),
                FixedField.field(keyIdData),
                FixedField.field(workingKeyData),
                FixedField.field(riskManagementData),
                FixedField.field(terminalFloorLimitData),
                FixedField.field(targetPercentData),
                FixedField.field(thresholdValueData),
                FixedField.field(maximumTargetPercentageData),
                gocInIssuerSpecData,
                gocInTagsField,
                gocInTagsOptField
        );

        final TLVDataList gocTLV = new TLVDataList();

        try {
            gocInFormat.feed(in);
        } catch (Exception e) {
            LOG.error("chip (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        // The PIN pad gets the key id, encryption mode and working key bytes; a non-zero result is
        // returned as it is.
        final int res = pin.init(0, keyIdData.getInt(), encModeData.getInt(), BytesUtil.hexString2Bytes(workingKeyData.getString()));
        if (res != 0) {
            LOG.debug("chip: APOSPinpadController error, returning {}", res);
            return res;
        }

        final String amount = amountAuthData.getString();
        // Contactless and stripe reads already used the get() amount, so a different amount is
        // rejected; a contact card takes the new one.
        if (state.getCardType() != CardStateMachine.CardType.CHIP) {
            if (!amount.equals(this.amount)) {
                LOG.error("ctles: amount differs from getCard");
                return Pinpad.PP_INVPARM;
            }
        } else {
            this.amount = amount;
        }
        try {
            // The tag list is the required tags followed by the optional ones; an empty required
            // block gives an empty list before the optional tags are added.
            DataHex hexInfo = (DataHex) gocInTagsField.getData();
            if (hexInfo == null || hexInfo.getString().isEmpty()) {
                tags = new LinkedList<String>();
            } else {
                tags = TLVDataList.tagList(hexInfo.getHex());
            }
            hexInfo = (DataHex) gocInTagsOptField.getData();
            if (hexInfo != null && !hexInfo.getString().isEmpty()) {
                tags.addAll(TLVDataList.tagList(hexInfo.getHex()));
            }
        } catch (Exception e) {
            LOG.error("chip: ", e);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        if (state.getCardType() == CardStateMachine.CardType.CHIP) {
            try {
                final String otherAmount = amountOtherData.getString();
                // An all-zero other amount sends 0 and 0 for these two tags, and any other value
                // sends 3 and 7.
                if (otherAmount.equals("000000000000")) {
                    gocTLV.addTLV(TLVData.fromData("DF918104", 0));
                    gocTLV.addTLV(TLVData.fromData("9C", 0));
                } else {
                    gocTLV.addTLV(TLVData.fromData("DF918104", 3));
                    gocTLV.addTLV(TLVData.fromData("9C", 7));
                }

                gocTLV.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(this.amount)));
                gocTLV.addTLV(TLVData.fromData("9F03", BytesUtil.bcd(otherAmount)));
                gocTLV.addTLV(TLVData.fromData("DF918106", BytesUtil.bcd(isInBlackListData.getString())));

                // A goOnline digit of "0" sends 0, and any other digit sends 2.
                if (goOnlineData.getString().equals("0")) {
                    gocTLV.addTLV(TLVData.fromData("DF91815C", 0));
                } else {
                    gocTLV.addTLV(TLVData.fromData("DF91815C", 2));
                }
                gocTLV.addTLV(TLVData.fromData("9F09", BytesUtil.hex2bytes(avn)));

                gocTLV.addTLV(TLVData.fromData("9F1B", BytesUtil.hex2bytes(terminalFloorLimitData.getString())));
                gocTLV.addTLV(TLVData.fromData("DF91810D", targetPercentData.getInt()));
                gocTLV.addTLV(TLVData.fromData("DF91810E", maximumTargetPercentageData.getInt()));
                // The threshold is converted to 12-digit BCD like the contactless limits.
                gocTLV.addTLV(TLVData.fromData("DF91810C", BytesUtil.hexToBcd(thresholdValueData.getString(), 12)));
            } catch (Exception e) {
                LOG.error("chip: ", e);
                state.error(Pinpad.PP_INVPARM);
                return Pinpad.PP_INVPARM;
            }
            // The handler is installed before the kernel is answered, which may emit GOC at once.
            gocOutputHandler = out;
            try {
                LOG.trace("chip: {}", gocTLV.toString());
                ew.emv.responseEvent(gocTLV.toString());
            } catch (RemoteException e) {
                LOG.error("chip: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        } else {
            LOG.debug("Releasing Chip");
            // Non-contact cards: the handler is set before release so the kernel thread that wakes
            // up can deliver GOC at once.
            gocOutputHandler = out;
            chip.release();
        }

        return Pinpad.PP_OK;
    }

    /**
     * Parses the host answer, builds the TLVs for the kernel, and either hands them to a kernel
     * waiting online or decides locally; then waits for the kernel run to end and returns the FNC
     * output built meanwhile.
     */
    PinpadOutput finish(String in) {

        final DataNumber comHostStatusData = DataNumber.N(1);
        final DataNumber issuerTypeData = DataNumber.N(1);
        final DataAlphaNumeric authResponseCodeData = DataAlphaNumeric.A(2);
        final DynamicField fncInIssuerScriptField = new DynamicField(DataNumber.N(3));
        final DynamicField fncInIssuerSpecField = new DynamicField(DataNumber.N(3), false);
        final DynamicField fncInTagsField = new DynamicField(DataNumber.N(3));

        final Format fncInFormat = new Format(FixedField.field(comHostStatusData, '0'),
                FixedField.field(issuerTypeData, '0'),
                FixedField.field(authResponseCodeData),
                fncInIssuerScriptField,
                fncInIssuerSpecField,
                fncInTagsField
        );

        final TLVDataList fncTLV = new TLVDataList();

        try {
            fncInFormat.feed(in);

            DataHex hexInfo = (DataHex) fncInTagsField.getData();
            if (hexInfo == null || hexInfo.getString().isEmpty()) {
                // The tag list from chip() is replaced by the tags requested here.
                tags = new LinkedList<String>();
            } else {
                tags = TLVDataList.tagList(hexInfo.getHex());
            }

            // Status "0" or "9" counts as reached (0) and anything else as not reached (1). Status
            // "0" with code "00" gives authorizeFlag 1, status "0" with "05" gives 0, and status
            // "1" gives comm 1, flag 0 and no issuer script.
            final int comm = (!comHostStatusData.getString().equals("0") &&
                    !comHostStatusData.getString().equals("9")) ? 1 : 0;
            fncTLV.addTLV(TLVData.fromData("DF918109", comm));
            onlineStatus = (byte) comm;

            final String arc = authResponseCodeData.getString();
            fncTLV.addTLV(TLVData.fromData("8A", arc));

            authorizeFlag = (byte) 0;
            if (comm == 0) {
                authorizeFlag = (byte) ((arc.equals("00") || comHostStatusData.getString().equals("9")) ? 1 : 0);
            }
            fncTLV.addTLV(TLVData.fromData("DF91810A", authorizeFlag));

            if (comm == 0) {
                byte[] issuerScript = new byte[0];
                final DataHex issuerScriptBody = (DataHex) fncInIssuerScriptField.getData();
                if (issuerScriptBody != null) {
                    issuerScript = issuerScriptBody.getHex();
                }

                if (issuerScript.length != 0) {
                    fncTLV.addTLV(TLVData.fromData("DF91810B", issuerScript));
                }
            }
        } catch (Exception e) {
            LOG.error("finish (param problems): ", e);
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVPARM);
        }

        // The state check comes after parsing, so bad input returns PP_INVPARM without changing
        // the state.
        if (!state.finish()) {
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVCALL);
        }

        // The kernel is waiting online: it gets the host answer and builds the FNC output later in
        // finishOutput.
        if (state.isWaitingOnline()) {
            try {
                LOG.trace("finish: {}", fncTLV.toString());
                ew.emv.responseEvent(fncTLV.toString());
            } catch (RemoteException e) {
                LOG.error("finish: ", e);
                state.error(Pinpad.PP_INTERR);
            }
        } else {
            int decision = 0;

            // No kernel waits here, so the decision is local: a non-contact card is declined (2)
            // unless the code is "00" and the status 0; contact cards always get 0.
            if (state.getCardType() != CardStateMachine.CardType.CHIP &&
                    (!(authResponseCodeData.getString().equals("00") && comHostStatusData.getInt() == 0))) {
                decision = 2;
            }

            finalDecisionData.putInt(decision);
            fncOutTagsSizeData.putInt(0);
            issuerScriptSizeData.putInt(0);

            state.success();
        }

        // clear() waits for onEndProcess, so the FNC output from the kernel path exists before it
        // is returned.
        clear();
        return fncPinpadOutput;
    }

    /**
     * True from the end of the card read until finish() is allowed, meaning chip processing or the
     * host answer is still pending.
     */
    public boolean inTransaction() {
        return state.canGoOnChip() || state.isGoingChip() || state.canFinish();
    }

    /**
     * Only a contact card may change kernel TLVs: the input is a two-digit size and a hex TLV
     * block sent to kernel 0. A failed send gives PP_EXECERR and a non-zero result gives
     * PP_INTERR.
     */
    public int change(String in) {
        if (state.getCardType() == CardStateMachine.CardType.CHIP) {
            final DataNumber size = DataNumber.N(2);
            final DynamicField params = new DynamicField(size);
            final Format fmt = new Format(params);
            final DataHex tlv;

            try {
                fmt.feed(in);
                tlv = (DataHex) params.getData();
            } catch (Exception e) {
                LOG.error("change (param problems): ", e);
                return Pinpad.PP_INVPARM;
            }

            int ret;
            try {
                ret = ew.emv.setTLVList(0, tlv.getString());
            } catch (RemoteException e) {
                LOG.error("change#ew.emv.setTLVList(tlv) threw ", e);
                return Pinpad.PP_EXECERR;
            }
            if (ret == 0) {
                return Pinpad.PP_OK;
            }
            LOG.error("change#ew.emv.setTLVList(tlv) = {}", ret);
        } else {
            return Pinpad.PP_INVCALL;
        }

        return Pinpad.PP_INTERR;
    }

    /**
     * The state machine's answer is kept and returned, but the kernel is stopped and clear() waits
     * for its end in every case.
     */
    public boolean abort() {
        final boolean ret = state.abort();
        setCtlesStatus(CtlessState.NOT_READY);
        stop();
        clear();
        return ret;
    }

    /**
     * Stops the kernel and the card search, and releases chip so a kernel callback waiting for
     * chip() wakes up; holding the critical lock keeps this from running in the middle of
     * buildOutput.
     */
    void stop() {
        critical.lock();
        try {
            LOG.trace("stop() called");
            try {
                ew.emv.stopEMV();
                ew.emv.stopSearch();
                ew.emv.halt();
                chip.release();
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
        } finally {
            critical.unlock();
            LOG.trace("stop() returned");
        }
    }

    /**
     * Waits for the current kernel run to end and drops both handlers, so late events produce no
     * output.
     */
    private void clear() {
        LOG.trace("clear() called");
        waitEnd();
        gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        LOG.trace("clear() returned");
    }

    /**
     * Blocks without a time limit until onEndProcess releases end; an interrupt is only logged and
     * leaves end set.
     */
    private void waitEnd() {
        LOG.trace("waitEnd() called");
        if (end != null) {
            try {
                LOG.debug("waitEnd: waiting for kernel to releaseEnd transaction");
                end.acquire();
                LOG.debug("waitEnd: released");
                end = null;
            } catch (InterruptedException e) {
                LOG.error("waitEnd: ", e);
            }
        }
        LOG.trace("waitEnd() returned");
    }

    /**
     * Does nothing when no kernel run has created end.
     */
    private void releaseEnd() {
        LOG.trace("releaseEnd() called");
        if (end != null) {
            end.release();
            LOG.debug("'end' released");
        }
        LOG.trace("releaseEnd() returned");
    }

    /**
     * Each kernel run gets new semaphores, so permits left by a previous run cannot satisfy this
     * run's waits.
     */
    private void setEnd() {
        end = new Semaphore(0);
        chip = new Semaphore(0); // also reset chip online semaphore
    }

    /**
     * Builds and delivers outputs on state changes: GCR on GOT_CARD, GOC on WENT_ON_CHIP, FNC on
     * SUCCESS coming from FINISH, and the error output for the step that failed, followed by
     * stop().
     */
    public void on(CardStateMachine.CardStatus from, CardStateMachine.CardStatus to) {
        switch (to) {
            case NOT_INIT:
                // Leaving a started transaction stops the kernel and waits for its end.
                if (from != CardStateMachine.CardStatus.NOT_INIT) {
                    stop();
                    waitEnd();
                }
                break;
            case GOT_CARD:
                buildOutput(PinpadOutput.GCR, Pinpad.PP_OK);
                break;
            case WENT_ON_CHIP:
                buildOutput(PinpadOutput.GOC, Pinpad.PP_OK);
                break;
            case SUCCESS:
                if (from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, Pinpad.PP_OK);
                }
                break;
            case ERROR:
                if (from == CardStateMachine.CardStatus.START_GET_CARD) {
                    // Four card errors give read status 1 and an unavailable application gives 2;
                    // the value goes out with the next swipe.
                    if (state.getError() == Pinpad.PP_DUMBCARD || state.getError() == Pinpad.PP_ERRCARD || state.getError() == Pinpad.PP_SAMERR || state.getError() == Pinpad.PP_ERRFALBACK) {
                        lastCardReadStatus = 1;
                    }
                    else if (state.getError() == Pinpad.PP_CARDAPPNAV) {
                        lastCardReadStatus = 2;
                    }
                    else {
                        lastCardReadStatus = 0;
                    }
                    buildOutput(PinpadOutput.GCR, state.getError());
                } else if (from == CardStateMachine.CardStatus.START_GO_ON_CHIP) {
                    buildOutput(PinpadOutput.GOC, state.getError());
                } else if (from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, state.getError());
                }
                stop();
                break;
            case ABORT:
                // An abort while expired must release get, so the waiting resumer wakes, sees
                // ABORT and ends.
                if (from == CardStateMachine.CardStatus.EXPIRED) {
                    get.release();
                }
                break;
        }
    }

    /**
     * Must be called before get(), since prepare reads it to size the track fields.
     */
    void enableSecure() {
        secure = true;
    }

    /**
     * LED states for setCtlesStatus; IDLE and READY_TO_READ light the same LED, and ERROR_GENERIC
     * falls to the default branch, which flashes LED 4.
     */
    enum CtlessState {
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_OK,
        ERROR_GENERIC,
        ERROR_UNSASTIFIED_CONDITION
    }

    /**
     * The ordinal is the value sent to the kernel by buildCHVResponse, so the declared order must
     * stay as it is.
     */
    private enum CHVStatus {
        NOT_EXECUTED, SUCCESS, FAIL, TRY_NUMBER_EXCEEDED, BYPASS
    }

    /**
     * Runs the cardholder method and, for PIN methods, blocks the calling kernel thread until the
     * pad reports confirm, error or cancel; the generic listener forwards each event to the
     * optional specific one and releases the lock. Errors and cancel also set the state error.
     */
    private void executeCVM(final byte cvm, final String pan, final OnPinEntryListener.Stub specific) {
        final Semaphore lock = new Semaphore(0);
        final OnPinEntryListener.Stub generic = new OnPinEntryListener.Stub() {
            @Override
            public void onInput(int len, int key) {
                if (specific != null) {
                    try {
                        specific.onInput(len, key);
                    } catch (RemoteException e) {
                        LOG.error("executeCVM#onError", e);
                    }
                }
            }

            @Override
            public void onError(int error) {
                // Error 0 is not treated as a failure; it only ends the wait.
                if (error != 0) {
                    state.error(error);
                    if (specific != null) {
                        try {
                            specific.onError(error);
                        } catch (RemoteException e) {
                            LOG.error("executeCVM#onError", e);
                        }
                    }
                }
                lock.release();
            }

            @Override
            public void onConfirm(byte[] data, boolean isNonePin) {
                try {
                    if (specific != null) {
                        specific.onConfirm(data, isNonePin);
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onConfirm", e);
                }
                lock.release();
            }

            @Override
            public void onCancel() {
                state.error(Pinpad.PP_CANCEL);
                try {
                    if (specific != null) {
                        specific.onCancel();
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onCancel", e);
                }
                lock.release();
            }
        };

        // 1 is offline PIN and fills isPinOfflineData; 2 is online PIN and fills the online flag,
        // PIN block and KSN; 3 only sets the signature flag; 4 sets the flag and then runs online
        // PIN. Each PIN wait has no time limit.
        try {
            switch (cvm) {
                case 1:
                    pin.offline(new APOSPinpadController.PinFacade(pin, amount(), isPinOfflineData, generic));
                    lock.acquire();
                    break;
                case 2:
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, generic), pan);
                    lock.acquire();
                    break;
                case 3:
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    break;
                case 4:
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, generic), pan);
                    lock.acquire();
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            LOG.error("onCardHolderVerify: ", e);
        } catch (InterruptedException e) {
            LOG.error("onCardHolderVerify#cvm.acquire", e);
            state.error(Pinpad.PP_INTERR);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for get, then prepares the tables for the acquirer and filter, decides whether
     * contactless is offered, builds the search params, and starts the kernel with emvEventHandler
     * on this thread.
     */
    private class GetCardResumer extends Thread {
        private final Integer type;
        private final Map<Integer, HashSet<Integer>> filter;
        private final String acquirerId;

        /**
         * Keeps the acquirer, application type and filter parsed by get() for use when the wait
         * ends.
         */
        public GetCardResumer(String acquirerId, Integer appType, Map<Integer, HashSet<Integer>> filter) {
            this.type = appType;
            this.filter = filter;
            this.acquirerId = acquirerId;
        }

        @Override
        public void run() {
            LOG.debug("GetCardResumer.run");
            try {
                // The wait has no time limit: EXPIRED is left only by resume() or by an abort,
                // and both release 'get'. On ABORT the thread ends without starting the kernel.
                get.acquire();
                // An aborted transaction leaves the thread without touching tables or the kernel.
                if (state.getState() != CardStateMachine.CardStatus.ABORT) {
                    table.prepare(acquirerId);
                    table.filterApplicationIdentifiers(type, filter);

                    if (isClessEnabled) {
                        // Contactless stays on only if the input allowed it, no card is in the
                        // slot, and the table accepts the amount.
                        isClessEnabled = !ic.isCardIn() && table.canEnableCless(amount());
                    }
                    LOG.debug("isClessEnabled = {}", isClessEnabled);
                    params = new Bundle();
                    params.putBoolean("supportMagCard", true);
                    params.putBoolean("supportICCard", true);
                    params.putBoolean("supportRFCard", isClessEnabled);
                    params.putBoolean("trackCheckEnabled", false);
                    params.putBoolean("lrcCheckEnabled", false);
                    params.putBoolean("ctrlFlagEnabled", true);
                    // A kernel that fails to start ends the read with PP_EXECERR, which on() turns
                    // into an error GCR output.
                    if (!ew.startEMV(emvEventHandler)) {
                        state.error(Pinpad.PP_EXECERR);
                    }
                }
            } catch (RemoteException e) {
                LOG.error("get: ", e);
            } catch (InterruptedException e) {
                LOG.error("get: ", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}

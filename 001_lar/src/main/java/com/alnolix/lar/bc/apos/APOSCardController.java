/*
 * Runs one card transaction on a USDK terminal in three phases requested by the caller. get()
 * reads a magstripe, chip or contactless card, chip() supplies the go-on-chip parameters, and
 * finish() passes the host response. Each phase answers through a fixed-layout text Format that
 * prepare() builds. Kernel callbacks arrive in emvEventHandler and swipeListener on other threads,
 * fill the shared Data fields and drive CardStateMachine, whose on() listener turns the GOT_CARD,
 * WENT_ON_CHIP, SUCCESS and ERROR transitions into GCR, GOC and FNC outputs. The get, chip and end
 * semaphores order the GetCardResumer thread, the kernel thread and the callers.
 */
package com.alnolix.lar.bc.apos;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.apos.helper.USDKDescriber;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.CardStateMachine;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.emv.EMVTools;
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
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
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

class APOSCardController implements CardStateMachine.CardStateMachineListener, Abortable {
    private static final Logger LOG = LoggerFactory.getLogger(APOSCardController.class);
    /**
     * Seconds to wait on the get and chip semaphores, and for the card searches that
     * GetCardResumer starts.
     */
    private static final int TIMEOUT = 30;
    private final TableController table;
    private final APOSPinpadController pin;
    private PinpadCallbacks mCallbacks;

    /**
     * Set by enableSecure(); when true, every PAN written into track or PAN fields is replaced by
     * pin.secure(pan, true), and prepare() widens track 2 to 40 characters and makes track 3 a
     * fixed field, so it must be set before get() runs prepare().
     */
    private boolean secure = false;
    private String acquirerId = "";
    private String timestamp = "";
    /**
     * Twelve-digit amount string taken from get(); chip() overwrites it for chip cards and, for
     * other cards, rejects a different value. amount() turns it into a long, giving 0 when it is
     * empty.
     */
    private String amount = "";
    private String transDate = "";
    private String transTime = "";
    /**
     * Application version read from the card in getOutput; it is kept only when it equals APPVER1,
     * APPVER2 or APPVER3 of the selected AID row, otherwise "0000", and chip() sends it as hex
     * under tag 9F09.
     */
    private String avn = "";
    /**
     * tryCount counts failed offline PIN verifications (onVerifyOfflinePin), and chipOutput
     * reports it capped at 9 to fit a one-digit field. triesLeft holds the try count the kernel
     * last reported for offline PIN; it starts at 255 so the PIN-blocked flag stays "0" unless the
     * kernel reports 0.
     */
    private int tryCount = 0;
    private int triesLeft = 255;
    private boolean isClessEnabled = true;
    /**
     * Status of the previous failed read, written into statusReadCardData by the next swipe: on()
     * sets 1 for card read errors, 2 for PP_CARDAPPNAV and 0 otherwise, and onCardChecked resets
     * it to 0 once a chip or contactless card is detected.
     */
    private int lastCardReadStatus = 0;
    /**
     * Set by finish(): 1 only when the host communication status is 0 and the response code is
     * "00". For a chip card going online, onEndProcess uses it when the kernel returns AC type 2
     * to report decision "0" instead of "2".
     */
    private byte authorizeFlag;
    /**
     * Tags requested by the caller in chip() or finish(); processTags reads each from the kernel
     * to build the tag blocks of the GOC and FNC outputs.
     */
    private List<String> tags;
    /**
     * All Data fields below are recreated by prepare() on each get() and bound into gcrOutFormat,
     * gocOutFormat or fncOutFormat; the callbacks write into them, and buildOutput later renders
     * the format, so a write to a field object no longer in the current format would not appear in
     * any output.
     */
    private DataNumber cardTypeData;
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
    private Format gcrOutFormat;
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
    private Format gocOutFormat;
    private DataNumber finalDecisionData;
    private DataNumber issuerScriptSizeData;
    private DynamicField fncOutIssuerScriptField;
    private DataString fncOutIssuerSpecData;
    private DataNumber fncOutTagsSizeData;
    private DynamicField fncOutTagsField;
    private Format fncOutFormat;

    /**
     * Each handler receives at most one result: buildOutput swaps it back to NOTHING as it
     * delivers. FNC has no handler; its output is kept in fncPinpadOutput and returned by
     * finish().
     */
    private PinpadOutputHandler gcrOutputHandler = PinpadOutputHandler.NOTHING;
    private PinpadOutputHandler gocOutputHandler = PinpadOutputHandler.NOTHING;
    private PinpadOutput fncPinpadOutput;

    /**
     * Device services fetched once when the controller is built and shared by the kernel, swipe
     * and resumer threads.
     */
    private UEMV emv = DeviceHelper.me().getEMV();
    private UMagReader mag = DeviceHelper.me().getMagCardReader();
    private UICCpuReader ic = DeviceHelper.me().getICReader();
    private ULed led = DeviceHelper.me().getLed();

    /**
     * Reports its transitions back through on(), which is where outputs are emitted and the
     * hardware is stopped.
     */
    private CardStateMachine state = new CardStateMachine(this);

    /**
     * Created by setEnd() when the kernel initialises and released by onEndProcess; waitEnd()
     * blocks on it so clear() does not return while a kernel run is still ending. It is null when
     * no run has been started since the last wait.
     */
    private Semaphore end = null;
    /**
     * Released by get() when the table is valid, by resume() after an expiry, or by on() when an
     * expired transaction is aborted; GetCardResumer waits on it before starting the kernel.
     */
    private Semaphore get = new Semaphore(0);
    /**
     * A contactless onEndProcess waits on this until chip() or stop() releases it; setEnd() drains
     * permits left over from a previous run so an old release cannot let a new run through.
     */
    private Semaphore chip = new Semaphore(0);

    /**
     * Serialises buildOutput and stop(), which are reached from kernel callback threads, the swipe
     * listener and the caller's thread.
     */
    private ReentrantLock critical = new ReentrantLock();
    /**
     * Handles a magstripe swipe. On success it fills the GCR fields, with zero defaults for data
     * only a chip card supplies, reports a MAG card and then stops the kernel so the chip or
     * contactless search started next to it ends.
     */
    private final OnSwipeListener.Stub swipeListener = new OnSwipeListener.Stub() {
        @Override
        public void onSuccess(Bundle track) {
            // No AID is selected for a swipe, so the selection fields are "00"; the read status
            // carries the previous failure, for example 1 after an earlier dumb-card error, which
            // tells the caller this swipe followed a failed chip read.
            cardTypeData.putString("00");
            selectedAppTypeData.putString("00");
            selectedAcquirerIdData.putString("00");
            selectedTableRegIdData.putString("00");
            statusReadCardData.putInt(lastCardReadStatus);

            String track1 = track.getString("TRACK1");
            String track2 = track.getString("TRACK2");
            String track3 = track.getString("TRACK3");

            // The PAN is searched per track number; a track with no PAN found, or a null track, is
            // stored unchanged.
            if (secure) {
                String pan = StringUtils.extractPAN(track1, 1);
                if (pan != null && track1 != null) {
                    String securedPan = pin.secure(pan, true);
                    track1 = track1.replace(pan, securedPan);
                }

                pan = StringUtils.extractPAN(track2, 2);
                if (secure && pan != null && track2 != null) {
                    String securedPan = pin.secure(pan, true);
                    track2 = track2.replace(pan, securedPan);
                }

                pan = StringUtils.extractPAN(track3, 3);
                if (pan != null && track3 != null) {
                    String securedPan = pin.secure(pan, true);
                    track3 = track3.replace(pan, securedPan);
                }
            }

            track1Data.putString(track1);
            track2Data.putString(track2);
            track3Data.putString(track3);

            appPANSeqNumberData.putString("00");
            serviceCodeData.putString("000");
            expDateData.putString("000000");
            balanceData.putString("00000000");
            issuerCountryCodeData.putString("000");

            // gotCard moves the state to GOT_CARD, whose listener renders GCR from the fields just
            // written, so every field must be filled before this call.
            state.gotCard(CardStateMachine.CardType.MAG);
            state.success();
            try {
                // The kernel run started together with the swipe search is still waiting for a
                // card; stopping it keeps it from reporting a second card. A failure here is only
                // logged.
                emv.stopProcess();
            } catch (RemoteException e) {
                LOG.error("OnSwipeListener.onSuccess: ", e);
            }
        }

        @Override
        public void onError(int error) {
            LOG.error("OnSwipeListener.onError:  error code " + error);
            // The error moves the state to ERROR, and on() then emits GCR with this code, records
            // the read status and stops the hardware.
            state.error(Pinpad.PP_MCDATAERR);
        }

        @Override
        public void onTimeout() {
            state.error(Pinpad.PP_TIMEOUT);
        }
    };

    /**
     * Receives the kernel's callbacks for a chip or contactless card; several of them must answer
     * with emv.responseEvent before the kernel continues. The fields below carry data from one
     * callback to later ones within a run.
     */
    private final EMVEventHandler.Stub emvEventHandler = new EMVEventHandler.Stub() {
        // Card type from onCardChecked. The code treats 1 as a contact chip (PP_CARD* errors, menu
        // selection) and 2 as contactless (PP_CTLSS* errors, amount checks, automatic selection).
        private int cardType;
        // Taken from the table in onFinalSelect and written back in onEndProcess whatever the
        // result, so each kernel run that reaches final selection consumes one counter value.
        private String sequenceCounter;
        // PAN read by getOutput; onCardHolderVerify, onOnlineProcess and the contactless end path
        // pass it to executeCVM for online PIN entry.
        private String pan;
        // AID table row matched in onFinalSelect; getOutput reads ADDTRMCP, DEFLABEL and APPVER1
        // to APPVER3 from it, so getOutput needs final selection to have found a row.
        private ContentValues aidParameters;

        @Override
        public void onInitEMV() {
            LOG.trace("onInitEMV");
            // Creating end here makes a later clear() wait for this run's onEndProcess; it also
            // drains stale chip permits.
            setEnd();
            try {
                LOG.debug("clearing AIDs and Certificates");
                // Clears the kernel's AID list and revoked-certificate list first, so each run
                // starts only with what this run submits: here the revoked certificates, and the
                // AIDs in onCardChecked.
                emv.manageAID(3, null, true);
                emv.manageRecCert(3, null);
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onInitEMV (problem clearing): ", e);
            }

            LOG.debug("Submitting Certificates");
            for (ContentValues certReg : table.revokedCertificates()) {
                LOG.trace("cert: {}", certReg);
                RecoverCert cert = new RecoverCert();
                // The index, RID and serial number are hex strings in the table row; for example
                // "92" parses to 146 and is cast to the byte 0x92, so indexes above 7F keep their
                // bit pattern as negative bytes.
                byte capki = (byte) Integer.parseInt(certReg.getAsString("CAPKIDX"), 16);
                byte[] rid = BytesUtil.hexString2Bytes(certReg.getAsString("RID"));
                byte[] csn = BytesUtil.hexString2Bytes(certReg.getAsString("CERTSN"));
                cert.setIndex(capki);
                cert.setRID(rid);
                cert.setSN(csn);
                try {
                    LOG.debug("certificate: {}", certReg);
                    emv.manageRecCert(1, cert);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onInitEMV (problem add Rec Cert): ", e);
                }
            }
        }

        @Override
        public void onWaitCard(int flag) {
            LOG.trace("onWaitCard: flag {}", flag);
            // Flag 0 means the kernel is waiting for a card: the prompt is shown only when no chip
            // card is already inserted, and LED 1 is lit when contactless reading is allowed. Flag
            // 3 ends the read with PP_CTLSSEXTCVM, any other flag with PP_INTERR.
            if (flag == 0) {
                try {
                    if (!ic.isCardIn()) {
                        if (!isClessEnabled) {
                            mCallbacks.onShowMessage(PinpadCallbacks.INSERT_SWIPE_CARD, null);
                        } else {
                            led.turnOn(1);
                            mCallbacks.onShowMessage(PinpadCallbacks.TAP_INSERT_SWIPE_CARD, null);
                        }
                    }
                } catch (RemoteException e) {
                    LOG.error("onWaitCard: ", e);
                }
            } else {
                if (flag == 3) {
                    state.error(Pinpad.PP_CTLSSEXTCVM);
                } else {
                    state.error(Pinpad.PP_INTERR);
                }
            }
        }

        @Override
        public void onCardChecked(int cardType) {
            LOG.trace("onCardChecked: type {}", cardType);
            // A card was detected, so the failure status of an earlier attempt no longer applies
            // to this read.
            lastCardReadStatus = 0;

            try {
                // Stops the parallel magstripe search so a swipe cannot report a second card while
                // the kernel processes this one; a failure only logs a warning.
                mag.stopSearch();
            } catch (RemoteException e) {
                LOG.warn("EMVEventHandler.onCardChecked: ", e);
            }

            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING, null);
            this.cardType = cardType;
            if (cardType != 1) {
                table.clessApplicationIdentifiers();
            }

            LOG.debug("Submitting AIDs");
            // Submits every AID row left by GetCardResumer's filtering, so only applications
            // allowed for this acquirer and application type can be selected; a failed add is
            // logged and the rest are still submitted.
            for (ContentValues aidReg : table.applicationIdentifiers()) {
                LOG.trace("aid: {}", aidReg);
                String aid = aidReg.getAsString("AID");
                try {
                    emv.manageAID(1, aid, true);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onCardChecked (problem add aid): ", e);
                }
            }
        }

        @Override
        public void onAppSelect(boolean reselect, List<CandidateAID> list) {
            LOG.trace("onAppSelect: {}", reselect);
            // Contactless cards start with automatic selection, and each kept candidate must have
            // CTLSSELMODE "0" for it to stay on; contact cards always get the menu.
            boolean skipSelect = cardType == 2;
            final List<CandidateAID> optionsList = new ArrayList<>();

            if (reselect) {
                mCallbacks.onShowMessage(PinpadCallbacks.INVALID_APP,null);
            }

            // labels is sized for all candidates, and labels[i] lines up with optionsList[i] for
            // the candidates that are kept.
            String[] labels = new String[list.size()];
            int i = 0;
            for (CandidateAID candidate : list) {
                // A candidate without a matching table row is dropped; parameters4aid matches by
                // AID prefix.
                ContentValues params = parameters4aid(candidate.getAID(), table.applicationIdentifiers());

                if (params == null) {
                    LOG.error("EMVEventHandler.onAppSelect: aidParameters is null");
                    continue;
                }

                if (cardType == 2) {
                    // A contactless candidate is kept only if its row allows contactless use for
                    // this amount (see checkClessAid).
                    if (!checkClessAid(params, amount())) {
                        continue;
                    }
                }

                optionsList.add(candidate);

                if (cardType == 2) {
                    skipSelect = skipSelect & params.getAsString("CTLSSELMODE").equals("0");
                }

                if (candidate.getAppLabel() == null || candidate.getAppLabel().length == 0) {
                    labels[i++] = params.getAsString("DEFLABEL");
                } else {
                    byte[] atc = APOSCardController.hex2bytes(params, "ADDTRMCP");
                    // The low two bits of byte 3 and all of byte 4 of ADDTRMCP form a 10-bit mask
                    // of supported code tables, and issuer code table n tests bit n-1. Example:
                    // bytes 00 01 give tcti 1; icti 1 tests bit 0, which is set, so the preferred
                    // name is decoded as ISO-8859-1, while icti 2 tests bit 1, which is clear, so
                    // the plain label is used.
                    int tcti = ((atc[3] & 0x03) << 8) | (atc[4] & 0xFF);
                    int icti = candidate.getIssCTIndex();
                    if (icti > 0 && ((tcti & (1 << (icti - 1))) != 0)) {
                        try {
                            labels[i++] = new String(candidate.getAPN(), "ISO-8859-" + icti);
                        } catch (UnsupportedEncodingException e) {
                            LOG.error("EMVEventHandler.onAppSelect: charset error");
                        }
                    } else {
                        labels[i++] = BytesUtil.fromBytes(candidate.getAppLabel());
                    }
                }
            }

            // Only a contactless read is ended here when no candidate passed the checks.
            if (optionsList.size() == 0) {
                if (cardType == 2) {
                    LOG.error("EMVEventHandler.onAppSelect: no cless applications that matches criteria");
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                    return;
                }
            }

            if (skipSelect) {
                // Picks the candidate with the largest getAPID value; on a tie the earlier
                // candidate in optionsList wins.
                CandidateAID high = null;
                for (CandidateAID candidate : optionsList) {
                    if ((high == null) || (candidate.getAPID() > high.getAPID())) {
                        high = candidate;
                    }
                }
                if (high == null) {
                    LOG.error("EMVEventHandler.onAppSelect: null on high priority application");
                    if (cardType == 2) {
                        state.error(Pinpad.PP_CTLSSAPPNAV);
                    } else {
                        state.error(Pinpad.PP_CARDAPPNAV);
                    }
                    return;
                }
                try {
                    // The kernel expects the chosen AID back as a 9F06 TLV string.
                    emv.responseEvent(TLVData.fromData("9F06", high.getAID()).toString());
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onAppSelect: ", e);
                    state.error(Pinpad.PP_INTERR);
                }
            } else {
                // The menu lists one label per kept candidate, and its result index selects from
                // optionsList. Any non-zero result code ends the transaction with that code as the
                // error.
                mCallbacks.onShowMenu(PinpadCallbacks.SELECT, null, Arrays.copyOf(labels, optionsList.size()), new PinpadCallbacks.MenuResult() {
                    @Override
                    public void setResult(int resultCode, int selected) {
                        try {
                            if (resultCode == 0) {
                                emv.responseEvent(TLVData.fromData("9F06", optionsList.get(selected).getAID()).toString());
                            } else {
                                state.error(resultCode);
                            }
                        } catch (RemoteException e) {
                            LOG.error("EMVEventHandler.setResult: ", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onFinalSelect(FinalData finalData) {
            LOG.trace("onFinalSelect: {}", USDKDescriber.describeObject(finalData));
            // A chip or contactless application was selected, so the read status in GCR is 0.
            statusReadCardData.putInt(0);
            // With no matching row the kernel is answered with null instead of terminal data and
            // this callback returns without setting any kernel parameters.
            aidParameters = parameters4aid(finalData.getAID(), table.applicationIdentifiers());
            if (aidParameters == null) {
                LOG.error("EMVEventHandler.onFinalSelect: aidParameters is null");
                try {
                    emv.responseEvent(null);
                } catch (RemoteException e) {
                    LOG.error("onFinalSelect (failed to responseEvent): ", e);
                }
                return;
            }
            // From here acquirerId is the selected row's acquirer, so the sequence counter below
            // is read and stored for that acquirer, not the one passed to get().
            acquirerId = aidParameters.getAsString("ACQ");
            selectedAcquirerIdData.putString(acquirerId);
            selectedAppTypeData.putString(aidParameters.getAsString("APPTYPE"));
            selectedTableRegIdData.putString(aidParameters.getAsString("RECIDX"));

            try {
                // Default DDOL and TDOL are sent only when something remains after removeInvalid;
                // the setDOL result is only logged.
                String dol = DOLUtil.removeInvalid(aidParameters.getAsString("DDOLDEF"));
                int result;
                if (!dol.isEmpty()) {
                    result = emv.setDOL(1, dol);
                    LOG.debug("onFinalSelect (ddol): " + result + " dol " + dol);
                }
                dol = DOLUtil.removeInvalid(aidParameters.getAsString("TDOLDEF"));
                if (!dol.isEmpty()) {
                    result = emv.setDOL(2, dol);
                    LOG.debug("onFinalSelect (tdol): " + result + " dol " + dol);
                }
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to set DOLs): ", e);
            }

            // Terminal data for the selected AID: bcd packs decimal digit strings two digits per
            // byte, bytes sends the text bytes, and hex2bytes decodes hex text.
            TLVDataList tlvAID = new TLVDataList();
            tlvAID.addTLV(TLVData.fromData("9F1A", bcd(aidParameters, "TRMCNTRY")));
            tlvAID.addTLV(TLVData.fromData("5F2A", bcd(aidParameters, "TRMCURR")));
            tlvAID.addTLV(TLVData.fromData("5F36", bcd(aidParameters, "TRMCURREXP")));
            tlvAID.addTLV(TLVData.fromData("9F16", bytes(aidParameters, "MERCHID")));
            tlvAID.addTLV(TLVData.fromData("9F15", bcd(aidParameters, "MCC")));

            byte[] tc = hex2bytes(aidParameters, "TRMCAPAB");
            byte[] atc = hex2bytes(aidParameters, "ADDTRMCP");
            tlvAID.addTLV(TLVData.fromData("9F33", tc));
            tlvAID.addTLV(TLVData.fromData("9F40", atc));
            tlvAID.addTLV(TLVData.fromData("9F1C", bytes(aidParameters, "TRMID")));
            // Derived from the terminal capabilities by EMVTools rather than read from the table.
            tlvAID.addTLV(TLVData.fromData("9F1D", EMVTools.terminalRiskManagementData(tc)));
            tlvAID.addTLV(TLVData.fromData("9F35", bcd(aidParameters, "TRMTYPE")));
            tlvAID.addTLV(TLVData.fromData("9F1B", hex2bytes(aidParameters, "FLRLIMIT")));
            tlvAID.addTLV(TLVData.fromData("9F53", bytes(aidParameters, "TCC")));

            // Kernel 0 gets the contact action codes; every other kernel gets the contactless ones
            // plus the limits its branch adds, and the kernel IDs without a branch end the read
            // before anything is sent.
            if (finalData.getKernelID() == 0) {
                tlvAID.addTLV(TLVData.fromData("DF918110", hex2bytes(aidParameters, "TACDEF")));
                tlvAID.addTLV(TLVData.fromData("DF918111", hex2bytes(aidParameters, "TACDEN")));
                tlvAID.addTLV(TLVData.fromData("DF918112", hex2bytes(aidParameters, "TACONL")));
            } else {
                tlvAID.addTLV(TLVData.fromData("DF918110", hex2bytes(aidParameters, "CTLSTACDEF")));
                tlvAID.addTLV(TLVData.fromData("DF918111", hex2bytes(aidParameters, "CTLSTACDEN")));
                tlvAID.addTLV(TLVData.fromData("DF918112", hex2bytes(aidParameters, "CTLSTACONL")));

                if (finalData.getKernelID() == 3) {
                    // The limits are hex in the table and are sent as 12-digit BCD: "2710" parses
                    // to 10000, formats as "000000010000" and packs to 00 00 00 01 00 00.
                    tlvAID.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF06", new byte[]{(byte) 0xFF}));
                    tlvAID.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(tc)));
                } else if (finalData.getKernelID() == 2) {
                    tlvAID.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    // This kernel receives the transaction limit under both DF8124 and DF8125.
                    tlvAID.addTLV(TLVData.fromData("DF8125", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF918204", new byte[]{0x01}));
                    // Byte 1 of the terminal capabilities with bit 0x08 cleared; for example 0x68
                    // becomes 0x60. This indexes tc[1], so TRMCAPAB must hold at least two bytes.
                    tlvAID.addTLV(TLVData.fromData("DF918205", new byte[]{(byte) (tc[1] & ~(0x08))}));
                    tlvAID.addTLV(TLVData.fromData("DF918206", new byte[]{0x08}));
                    tlvAID.addTLV(TLVData.fromData("9F6D", hex2bytes(aidParameters, "CTLSAPPVER")));
                } else if (finalData.getKernelID() == 4) {
                    tlvAID.addTLV(TLVData.fromData("DF8124",hexToBcd(aidParameters.getAsString("CTLSTRNLIM"),12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123",hexToBcd(aidParameters.getAsString("CTLSFLRLIM"),12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126",hexToBcd(aidParameters.getAsString("CTLSCVMLIM"),12)));
                    // Starts from fixed bytes C8 80 40 00 and sets bits of byte 1 from byte 1 of
                    // the terminal capabilities: 0x80 sets 0x10, 0x40 sets 0x40, 0x20 sets 0x20.
                    // Example: tc[1] = 0xE0 gives tcc[1] = 0x80 | 0x10 | 0x40 | 0x20 = 0xF0.
                    byte[] tcc = new byte[]{(byte) 0xC8,(byte) 0x80,0x40,0x00};
                    if ((tc[1] & 0x80) == 0x80) {
                        tcc[1] |= 0x10;
                    }
                    if ((tc[1] & 0x40) == 0x40) {
                        tcc[1] |= 0x40;
                    }
                    if ((tc[1] & 0x20) == 0x20) {
                        tcc[1] |= 0x20;
                    }
                    tlvAID.addTLV(TLVData.fromData("9F6D", new byte[]{(byte) 0xC8}));
                    tlvAID.addTLV(TLVData.fromData("9F6E", tcc));
                } else if (finalData.getKernelID() == 6) {
                    tlvAID.addTLV(TLVData.fromData("DF8124", hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8123", hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF8126", hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                    tlvAID.addTLV(TLVData.fromData("DF06", new byte[]{(byte) 0xFF}));
                    tlvAID.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(tc)));
                } else if (finalData.getKernelID() == -34 || finalData.getKernelID() == 1 ||
                        finalData.getKernelID() == 5 || finalData.getKernelID() == 7
                        ) {
                    // These listed kernel IDs, and any ID not handled above, end the read with
                    // PP_CARDINV; no TLVs or terminal data are sent to the kernel.
                    LOG.error("onFinalSelect: Card not supported [{}]",finalData.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                } else {
                    LOG.error("onFinalSelect: Unknown kernel type ({})",finalData.getKernelID());
                    state.error(Pinpad.PP_CARDINV);
                    return;
                }
            }

            try {
                LOG.debug("onFinalSelect: aid tlv=" + tlvAID.toString());
                // The TLV list is registered for the kernel ID that was selected, so the same row
                // can feed different kernels.
                emv.setTLVList(finalData.getKernelID(), tlvAID.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to setTLVList): ", e);
                state.error(Pinpad.PP_INTERR);
                return;
            }

            // The counter is taken now but stored only in onEndProcess.
            sequenceCounter = table.nextTransSeqCounter(acquirerId);
            TLVDataList gcrTLV = new TLVDataList();
            // Answer to final selection: amount, date, time and counter as BCD, for example amount
            // "000000001000" packs to 00 00 00 00 10 00.
            gcrTLV.addTLV(TLVData.fromData("9F02", bcd(amount)));
            gcrTLV.addTLV(TLVData.fromData("9A", bcd(transDate)));
            gcrTLV.addTLV(TLVData.fromData("9F21", bcd(transTime)));
            gcrTLV.addTLV(TLVData.fromData("9F41", bcd(sequenceCounter)));

            try {
                LOG.debug("onFinalSelect: card tlv=" + gcrTLV.toString());
                emv.responseEvent(gcrTLV.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to responseEvent): ", e);
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onReadRecord(CardRecord cardRecord) {
            LOG.trace("onReadRecord: {}", USDKDescriber.describeObject(cardRecord));
            // Looks up the CA public key by the card's key index and AID; when none is found only
            // an error is logged and the flow goes on without the key.
            ContentValues cv = table.publicKey(cardRecord.getPubKIndex(), cardRecord.getAID());

            if (cv == null) {
                LOG.error("EMVEventHandler.onReadRecord: no public key for cardRecord.getPubKIndex(): {}, cardRecord.getAID(): {}", cardRecord.getPubKIndex(), BytesUtil.bytes2HexString(cardRecord.getAID()));
            } else {
                CAPublicKey caPubKey = convertCAPublicKey(cv);
                int result = 0;
                try {
                    result = emv.setCAPubKey(caPubKey);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: ", e);
                }
                if (result != 0) {
                    LOG.error("EMVEventHandler.onReadRecord: (problems to set Pub Key) error code " + result);
                }
            }
            try {
                // For magstripe and contactless flows the kernel is answered at once and card data
                // is collected in onEndProcess; for other flows getOutput emits GCR now and the
                // kernel is answered later, when chip() sends its TLVs.
                if (isMagStripe(cardRecord.getFlowType()) || isCless(cardRecord.getFlowType())) {
                    emv.responseEvent(null);
                } else {
                    getOutput(cardRecord.getFlowType());
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
            }
        }

        @Override
        public void onCardHolderVerify(CVMMethod cvmMethod) {
            LOG.trace("onCardHolderVerify: {}", USDKDescriber.describeObject(cvmMethod));
            // Turns the PIN pad result into the cardholder verification answer for the kernel: a
            // PIN confirms SUCCESS, a bypass confirms BYPASS, and cancel or a non-zero error sends
            // FAIL.
            OnPinEntryListener.Stub listener = new OnPinEntryListener.Stub() {
                @Override
                public void onConfirm(byte[] pan, boolean isNonePin) {
                    try {
                        if (!isNonePin) {
                            emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        } else {
                            emv.responseEvent(buildCHVResponse(CHVStatus.BYPASS));
                        }
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onConfirm: ", e);
                        state.error(Pinpad.PP_INTERR);
                    }
                }

                @Override
                public void onInput(int pinLen, int key) {

                }

                @Override
                public void onError(int errCode) {
                    if (errCode != 0) {
                        try {
                            emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                        } catch (RemoteException e) {
                            LOG.error("OnPinEntryListener.onError: ", e);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onCancel: ", e);
                    }
                }
            };

            // PIN entry is started before the switch, except for an offline PIN with no tries
            // left. For CVM 2, 4, 5 and 6 the switch sends nothing, so for 2 and 4 the kernel
            // answer comes from the listener.
            if (cvmMethod.getCVM() != 1 || cvmMethod.getPINTimes() != 0) {
                executeCVM(cvmMethod.getCVM(), false, pan, listener);
            }

            try {
                switch (cvmMethod.getCVM()) {
                    case 1:
                        // A count of 0 means the PIN is blocked: the message is shown and the
                        // kernel is told the try limit was exceeded. Otherwise, after an earlier
                        // failed try, the remaining count is shown, and a count of 1 also shows
                        // the last-try message.
                        triesLeft = cvmMethod.getPINTimes();
                        if (triesLeft == 0) {
                            mCallbacks.onShowMessage(PinpadCallbacks.PIN_BLOCKED, null);
                            emv.responseEvent(buildCHVResponse(CHVStatus.TRY_NUMBER_EXCEEDED));
                        } else {
                            if (tryCount > 0) {
                                mCallbacks.onShowMessage(PinpadCallbacks.WRONG_PIN_S, String.valueOf(triesLeft));
                            }
                            if (triesLeft == 1) {
                                mCallbacks.onShowMessage(PinpadCallbacks.PIN_LAST_TRY, null);
                            }
                        }
                        break;
                    case 0:
                    // These methods are answered as successful at once; for CVM 3, executeCVM has
                    // already marked the signature flag.
                    case 3:
                        emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        break;
                    default:
                        // CVM values without a case are reported as not executed.
                        emv.responseEvent(buildCHVResponse(CHVStatus.NOT_EXECUTED));
                }
            } catch (RemoteException e) {
                state.error(Pinpad.PP_INTERR);
            }
        }

        @Override
        public void onOnlineProcess(TransData transData) {
            LOG.trace("onOnlineProcess: {}", USDKDescriber.describeObject(transData));
            // The online PIN is run with no specific listener, so its result only reaches the
            // PinFacade data fields; chipOutput then emits GOC as an online transaction, and the
            // kernel waits until finish() sends the host response.
            executeCVM(transData.getCVM(), true, pan, null);
            chipOutput(transData, CardStateMachine.TransType.ONLINE);
        }


        @Override
        public void onEndProcess(int result, TransData transData) {
            LOG.trace("onEndProcess() called with: [{}], transData: {}", result, USDKDescriber.describeObject(transData));
            // The counter is stored whenever final selection produced one, for failed runs as well
            // as successful ones.
            if (sequenceCounter != null && sequenceCounter.length() > 0) {
                table.storeTransSeqCounter(acquirerId, sequenceCounter);
            }
            if (result != 0) {
                LOG.error("EMVEventHandler.onEndProcess: error code " + result);
                // A contactless card with this result gets PP_CTLSSEXTCVM; all other non-zero
                // results go through the table below, where the same value maps to PP_ERRCARD and
                // any unlisted value to PP_INTERR.
                if (cardType == 2 && result == 60936) {
                    state.error(Pinpad.PP_CTLSSEXTCVM);
                } else {
                    switch (result) {
                        case -257499135:
                            state.error(Pinpad.PP_CTLSSAPPNAV);
                            break;
                        case 164:
                            state.error(Pinpad.PP_CTLSSMULTIPLE);
                            break;
                        case 40961:
                            state.error(Pinpad.PP_DUMBCARD);
                            break;
                        case 40963:
                            state.error(Pinpad.PP_TIMEOUT);
                            break;
                        case 40964:
                            state.error(Pinpad.PP_INVCALL);
                            break;
                        case 40965:
                            state.error(Pinpad.PP_INVPARM);
                            break;
                        case 60930:
                        case 60939:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDAPPNAV);
                            } else {
                                state.error(Pinpad.PP_CTLSSAPPNAV);
                            }
                            break;
                        case 60932:
                            state.error(Pinpad.PP_CARDEXPIRED);
                            break;
                        case 60935:
                            state.error(Pinpad.PP_CANCEL);
                            break;
                        case 60936:
                            state.error(Pinpad.PP_ERRCARD);
                            break;
                        case 60938:
                            mCallbacks.onShowMessage(PinpadCallbacks.CARD_BLOCKED, null);
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else {
                                state.error(Pinpad.PP_CTLSSINVALIDAT);
                            }
                            break;
                        case 60942:
                            state.error(Pinpad.PP_CTLSSPROBLEMS);
                            break;
                        default:
                            state.error(Pinpad.PP_INTERR);
                            break;
                    }
                    try {
                        // Reads the kernel's error detail tag only to log it; a failure here does
                        // not change the error already reported.
                        String detail = emv.getTLV("0xDF91810F");
                        if (! detail.isEmpty())
                            LOG.error("Error Detail: {}",detail);
                    } catch(RemoteException e) {
                        LOG.error("onEndProcess#error detail getTLV",e);
                    }
                }
            } else {
                // Successful contact chip run. If chip() made it an online transaction, finish()
                // has sent the host response and this completes FNC; otherwise the kernel decided
                // offline and the GOC output is emitted here.
                if (cardType == 1) {
                    LOG.info("onEndProcess: CHIP");
                    if(state.getTransType() == CardStateMachine.TransType.ONLINE) {
                        LOG.info("onEndProcess: ONLINE");
                        mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING,null);
                        // Final decision from the AC type: 0 gives "1", 1 gives "0", 2 gives "0"
                        // when the host approved (authorizeFlag 1) and "2" otherwise; any other
                        // type ends with a card problem error.
                        switch (transData.getACType()) {
                            case 0:
                                finalDecisionData.putString("1");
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
                                break;
                        }
                        String content = processTags(emv,tags);
                        if (content == null || content.isEmpty()) {
                            fncOutTagsSizeData.putInt(0);
                        } else {
                            // The size counts bytes while the field holds hex text: content
                            // "9F2701" has 6 characters, so the size is 3.
                            fncOutTagsSizeData.putInt(content.length() / 2);
                            fncOutTagsField.build().getData().putBytes(content.getBytes());
                        }
                        byte[] issuerScriptResults = transData.getScriptResult();
                        if (issuerScriptResults == null || issuerScriptResults.length == 0) {
                            issuerScriptSizeData.putInt(0);
                        } else {
                            // Same convention for issuer script results: 5 result bytes give size
                            // 5 and 10 hex characters.
                            issuerScriptSizeData.putInt(issuerScriptResults.length);
                            fncOutIssuerScriptField.build().getData().putBytes(BytesUtil.bytes2HexString(issuerScriptResults).getBytes());
                        }
                        // The state is in FINISH here, so this success makes on() emit FNC, which
                        // finish() then returns.
                        state.success();
                    } else {
                        LOG.info("onEndProcess: OFFLINE");
                        // chipOutput emits GOC for the offline decision; only AC type 0 also ends
                        // the transaction with success here.
                        chipOutput(transData, CardStateMachine.TransType.OFFLINE);
                        if (transData.getACType() == 0) {
                            state.success();
                        }
                    }
                } else {
                    LOG.info("onEndProcess: CLESS");
                    // getOutput fills and emits GCR from the contactless card data before the LEDs
                    // and the wait for chip() below.
                    getOutput(transData.getFlowType());
                    try {
                        led.turnOn(2);
                        // Lights LEDs 2, 3 and 4 at 120 ms steps and then turns all four off,
                        // holding this callback thread for about 360 ms.
                        Thread.sleep(120);
                        led.turnOn(3);
                        Thread.sleep(120);
                        led.turnOn(4);
                        Thread.sleep(120);
                        led.turnOff(1);
                        led.turnOff(2);
                        led.turnOff(3);
                        led.turnOff(4);
                    } catch (RemoteException e) {
                        LOG.error("onEndProcess#CLESS leds");
                        state.error(Pinpad.PP_INTERR);
                        return;
                    } catch (InterruptedException e) {
                        LOG.error("onEndProcess#CLESS leds");
                        state.error(Pinpad.PP_INTERR);
                        return;
                    }
                    // A magstripe-mode contactless read has nothing more to do on the card, so it
                    // ends with success; other flows wait for chip() to supply the go-on-chip
                    // parameters.
                    if (isMagStripe(transData.getFlowType())) {
                        state.success();
                    } else {
                        try {
                            // chip() releases this semaphore after checking its input; stop() also
                            // releases it, so an abort wakes this wait, and the state check below
                            // decides whether to go on.
                            if (!chip.tryAcquire(TIMEOUT,TimeUnit.SECONDS)) {
                                LOG.error("onEndProcess#chipTimeout");
                                state.error(Pinpad.PP_TIMEOUT);
                            }
                        } catch (InterruptedException e) {
                            LOG.error("onEndProcess#chip.acquire",e);
                            state.error(Pinpad.PP_INTERR);
                        }
                        if (state.getState() == CardStateMachine.CardStatus.START_GO_ON_CHIP) {
                            // Released by any final PIN listener callback, so the wait below ends
                            // whether the PIN was entered, cancelled or failed; only CVMs 1, 2 and
                            // 4 wait, because the other methods finish inside executeCVM.
                            final Semaphore cvm = new Semaphore(0);
                            executeCVM(transData.getCVM(), true, pan, new OnPinEntryListener.Stub() {
                                @Override
                                public void onInput(int len, int key) throws RemoteException {

                                }

                                @Override
                                public void onConfirm(byte[] data, boolean isNonePin) throws RemoteException {
                                    cvm.release();
                                }

                                @Override
                                public void onCancel() throws RemoteException {
                                    cvm.release();
                                }

                                @Override
                                public void onError(int errorCode) throws RemoteException {
                                    cvm.release();
                                }
                            });
                            if (transData.getCVM() == 1 ||
                                    transData.getCVM() == 4 ||
                                    transData.getCVM() == 2) {
                                try {
                                    cvm.acquire();
                                } catch (InterruptedException e) {
                                    LOG.error("onEndProcess#cvm.acquire",e);
                                    state.error(Pinpad.PP_INTERR);
                                }
                            }
                            // AC types 0 and 1 complete the contactless transaction offline, with
                            // GOC and then success; type 2 emits GOC as an online request and
                            // leaves finish() to complete it. Other AC types emit nothing here.
                            if (transData.getACType() == 0) {
                                LOG.info("onEndProcess: OFFLINE DENIAL");
                                chipOutput(transData,CardStateMachine.TransType.OFFLINE);
                                state.success();
                            } else if (transData.getACType() == 1) {
                                LOG.info("onEndProcess: OFFLINE APPROVAL");
                                chipOutput(transData, CardStateMachine.TransType.OFFLINE);
                                state.success();
                            } else if (transData.getACType() == 2) {
                                LOG.info("onEndProcess: ONLINE REQUEST");
                                chipOutput(transData,CardStateMachine.TransType.ONLINE);
                            }
                        }
                    }
                }
            }
            // Wakes a clear() blocked in waitEnd, which is how finish() and abort() know the
            // kernel run has ended.
            releaseEnd();
        }

        @Override
        public void onVerifyOfflinePin(int pinVerifyResult, byte[] modulus, CAPublicKey pubKey, OfflinePinVerifyResult result) {
            LOG.debug("onVerifyOfflinePin() called");
            try {
                // A failed verification counts one more try and forces the offline PIN flag in GOC
                // to "0".
                if (!pin.verify(pinVerifyResult, modulus, pubKey, result)) {
                    tryCount++;
                    isPinOfflineData.overrideBytes(BytesUtil.toBytes("0"));
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onVerifyOfflinePin: ", e);
            }
        }

        @Override
        public void onObtainData(int index, byte[] out) {

        }

        @Override
        public void onSendOut(int index, byte[] out) {

        }

        // Builds the GCR fields for chip and contactless cards from the kernel's tags and then
        // reports the card type, which makes on() emit GCR. It reads aidParameters, so it must run
        // after onFinalSelect found a row.
        private void getOutput(int flow) {
            String label = null;
            byte[] atc = APOSCardController.hex2bytes(aidParameters, "ADDTRMCP");
            int tcti = ((atc[3] & 0x03) << 8) | (atc[4] & 0xFF);

            int icti = 0;
            try {
                String val = emv.getTLV("9F11");
                if (val.isEmpty()) {
                    LOG.error("EMVEventHandler.onReadRecord: tag 9F11 invalid");
                } else {
                    // The code table index is read from the tag's hex text as a decimal number, so
                    // "01" gives 1.
                    icti = Integer.parseInt(val);
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: error on tag 9F11", e);
            }

            // Same code-table test as onAppSelect: when the card's code table is supported, the
            // preferred name from 9F12 is decoded with that ISO-8859 charset; otherwise the label
            // in tag 50 is used, and an empty result falls back to DEFLABEL.
            if (icti > 0 && ((tcti & (1 << (icti - 1))) != 0)) {
                try {
                    label = new String(APOSCardController.hex2bytes(emv.getTLV("9F12")), "ISO-8859-" + icti);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: error on tag 9F12", e);
                } catch (UnsupportedEncodingException e) {
                    LOG.error("EMVEventHandler.onReadRecord: charset error", e);
                }
            } else {
                try {
                    label = BytesUtil.hex2ascii(emv.getTLV("50")); // Application Label
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onFinalSelect: error on tag 50", e);
                }
            }

            if (label == null || label.isEmpty()) {
                label = aidParameters.getAsString("DEFLABEL");
            }

            appLabelData.putString(label);
            mCallbacks.onShowMessage(PinpadCallbacks.SELECTED_S,label);

            try {
                avn = emv.getTLV("9F08");
            } catch (RemoteException e) {
                avn = "0000";
            }

            String avn1 = aidParameters.getAsString("APPVER1");
            String avn2 = aidParameters.getAsString("APPVER2");
            String avn3 = aidParameters.getAsString("APPVER3");

            // A version that matches none of the row's three versions, or one that could not be
            // read, becomes "0000".
            if (!avn.equals(avn1) && !avn.equals(avn2) && !avn.equals(avn3)) {
                avn = "0000";
            }

            try {
                // Card type in GCR: flow 1 gives "03", magstripe flows "05", contactless flows
                // "06"; any other flow ends with PP_CTLSSPROBLEMS and returns before gotCard, so
                // no GCR is built from these fields.
                if (flow == 1) {
                    cardTypeData.putString("03");
                } else if (isMagStripe(flow)) {
                    cardTypeData.putString("05");
                } else if (isCless(flow)) {
                    cardTypeData.putString("06");
                } else {
                    state.error(Pinpad.PP_CTLSSPROBLEMS);
                    return;
                }

                if(isMagStripe(flow)) {
                    String track1 = emv.getTLV("56");
                    if (!track1.isEmpty()) {
                        track1 = BytesUtil.hex2ascii(track1);
                        pan = StringUtils.extractPAN(track1, 1);
                        String securedPan = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track1 = track1.replace(pan, securedPan);
                        }
                        track1Data.putString(track1);
                    }

                    // Track 2 data comes from tag 57, or from 9F6B when 57 is empty; a card with
                    // neither leaves the track 2 field unwritten.
                    String track2 = emv.getTLV("57");
                    if (track2.isEmpty()) {
                        track2 = emv.getTLV("9F6B");
                    }
                    if (!track2.isEmpty()) {
                        // Turns the kernel's hex text into track text: the D separator becomes
                        // '=', the text is cut to 37 characters and trailing F padding is removed,
                        // for example "1234D5678F" becomes "1234=5678".
                        track2 = track2.replace('D', '=');
                        if (track2.length() > 37) track2 = track2.substring(0, 37);
                        while (track2.endsWith("F")) track2 = track2.substring(0, track2.length() - 1);
                        pan = StringUtils.extractPAN(track2, 2);
                        String securedPan = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, securedPan);
                        }
                        track2Data.putString(track2);
                    }

                    appPANSeqNumberData.putString("00");
                    serviceCodeData.putString("000");
                    expDateData.putString("000000");
                    balanceData.putString("00000000");
                    issuerCountryCodeData.putString("000");
                } else {
                    String securedPan = "";
                    String track2 = emv.getTLV("57");
                    if (!track2.isEmpty()) {
                        track2 = track2.replace('D', '=');
                        if (track2.length() > 37) {
                            track2 = track2.substring(0, 37);
                        }
                        while (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }

                        pan = StringUtils.extractPAN(track2, 2);
                        securedPan = pin.secure(pan, true);
                        if (secure && pan != null) {
                            track2 = track2.replace(pan, securedPan);
                        }
                    }

                    // The PAN tag with its F padding removed replaces the PAN taken from track 2,
                    // for example "1234567890123F" gives "1234567890123". In secure mode the PAN
                    // field gets the secured value, which comes from track 2 when this tag is
                    // empty.
                    String rawPan = emv.getTLV("5A");
                    if (!rawPan.isEmpty()) {
                        pan = rawPan.replace("F", "");
                        if (secure) {
                            securedPan = pin.secure(pan, true);
                        }
                    }
                    panData.putString(secure ? securedPan : pan);
                    track2Data.putString(track2);

                    String cardholderName = BytesUtil.hex2ascii(emv.getTLV("5F20"));

                    cardholderNameData.putString(cardholderName);

                    String expirationDate = emv.getTLV("5F24");
                    if (expirationDate.isEmpty()) {
                        // When the card has no expiration tag, the date is taken from track 2
                        // data.
                        expirationDate = StringUtils.extractExpiration(track2);
                    }
                    expDateData.putString(expirationDate);

                    String issuerCountryCode = emv.getTLV("5F28");
                    if (issuerCountryCode.isEmpty()) {
                        issuerCountryCode = "000";
                    } else {
                        // These tags arrive as 4 hex digits and the fields hold 3, so the leading
                        // digit is dropped: "0076" becomes "076". An empty tag gives "000".
                        issuerCountryCode = issuerCountryCode.substring(1);
                    }
                    issuerCountryCodeData.putString(issuerCountryCode);

                    String seqNumber = emv.getTLV("5F34");
                    if (seqNumber.isEmpty()) {
                        seqNumber = "00";
                    }
                    appPANSeqNumberData.putString(seqNumber);

                    String serviceCode = emv.getTLV("5F30");
                    if (serviceCode.isEmpty()) {
                        serviceCodeData.putString("000");
                    } else {
                        serviceCodeData.putString(serviceCode.substring(1));
                    }

                    balanceData.putString("00000000");
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
                state.error(Pinpad.PP_INTERR);
            }

            // gotCard with the type matching the flow moves the state to GOT_CARD, and on()
            // renders GCR from the fields written above.
            if (isMagStripe(flow)) {
                state.gotCard(CardStateMachine.CardType.MAG);
            } else if (isCless(flow)) {
                state.gotCard(CardStateMachine.CardType.CLESS);
            } else {
                state.gotCard(CardStateMachine.CardType.CHIP);
            }
        }

        // Fills the GOC fields from the kernel's AC type, the PIN counters and the requested tags,
        // then moves the state to WENT_ON_CHIP so on() emits GOC; the type recorded here decides
        // how finish() treats a chip card.
        private void chipOutput(TransData transData, CardStateMachine.TransType type) {
            mCallbacks.onShowMessage(PinpadCallbacks.PROCESSING,null);
            // Transaction status from the AC type: 0 gives "1", 1 gives "0", 2 gives "2"; any
            // other type puts the state into an error instead.
            switch (transData.getACType()) {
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
                    break;
            }
            // The try count is capped at one digit: 12 failed tries are reported as 9.
            pinTryNumberData.putInt(tryCount > 9 ? 9 : tryCount);
            if (triesLeft == 0) {
                isPinBlockedData.putString("1");
            } else {
                isPinBlockedData.putString("0");
            }
            String content = processTags(emv,tags);
            // The tag block is written only when processTags returned content.
            if (content != null && !content.isEmpty()) {
                gocOutTagsSizeData.putInt(content.length() / 2);
                gocOutTagsField.build().getData().putBytes(content.getBytes());
            }
            state.wentOnChip(type);
        }
    };

    /**
     * The callbacks receive every message and menu request for the controller's whole lifetime.
     */
    APOSCardController(TableController table, APOSPinpadController pin, PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
        this.table = table;
        this.pin = pin;
    }

    /**
     * The two sets of kernel flow types decide the card type reported in GCR, whether onReadRecord
     * answers the kernel at once, and whether a contactless end path waits for chip().
     */
    static boolean isMagStripe(int flow) {
        return flow == 50 || flow == 19 || flow == 20;
    }

    static boolean isCless(int flow) {
        return flow == 66 || flow == 49 || flow == 33;
    }

    /**
     * Parses a hex string and returns it as a decimal number of finalSize digits packed in BCD:
     * "3E8" with 12 gives 1000, "000000001000", then 00 00 00 00 10 00. A value needing more than
     * finalSize digits is not cut to fit, and null or non-hex input throws NumberFormatException.
     */
    static byte[] hexToBcd(String hexValue, int finalSize) {
        long fieldValue = Long.parseLong(hexValue, 16);
        String finalValue = String.format("%0" + finalSize + "d", fieldValue);
        return bcd(finalValue);
    }

    private static byte[] bcd(String field) {
        return BytesUtil.ascii2Bcd(field);
    }

    private static byte[] bcd(ContentValues values, String field) {
        return bcd(values.getAsString(field));
    }

    private static byte[] hex2bytes(String field) {
        return BytesUtil.hexString2Bytes(field);
    }

    private static byte[] hex2bytes(ContentValues values, String field) {
        return hex2bytes(values.getAsString(field));
    }

    /**
     * Sends the field's text as bytes in the platform default charset, as used for merchant and
     * terminal identifiers.
     */
    private static byte[] bytes(ContentValues values, String field) {
        return values.getAsString(field).getBytes();
    }

    /**
     * Builds a kernel CA public key from a table row; the index is hex text cast to a byte, and
     * the hash flag is 1 only when CHKSTAT is "1".
     */
    private static CAPublicKey convertCAPublicKey(ContentValues c) {
        CAPublicKey keyInfo = new CAPublicKey();
        keyInfo.setIndex((byte) Integer.parseInt(c.getAsString("CAPKIDX"), 16));
        keyInfo.setRid(hex2bytes(c, "RID"));
        keyInfo.setMod(hex2bytes(c, "MOD"));
        keyInfo.setExp(hex2bytes(c, "EXP"));
        keyInfo.setHash(hex2bytes(c, "CHCKSUM"));
        keyInfo.setHashFlag((byte) (c.getAsString("CHKSTAT").equals("1") ? 1 : 0));
        return keyInfo;
    }

    /**
     * Returns the first row whose AID is a prefix of the selected AID's hex text, for example row
     * "A0000001" matches "A000000112"; when several rows match, list order decides, and null means
     * no row matched.
     */
    private static ContentValues parameters4aid(byte[] aid, List<ContentValues> listAIDs) {
        String aidSelected = BytesUtil.bytes2HexString(aid);
        for (ContentValues register : listAIDs) {
            String current = register.getAsString("AID");
            if (aidSelected.startsWith(current)) {
                return register;
            }
        }
        return null;
    }

    /**
     * Encodes the status as the single byte of tag DF918108, using the enum's position: SUCCESS
     * gives 01 and BYPASS gives 04.
     */
    private static String buildCHVResponse(CHVStatus ret) {
        return TLVData.fromData("DF918108", new byte[]{(byte) ret.ordinal()}).toString();
    }

    /**
     * Reads each requested tag from the kernel and keeps only those with a non-empty value. It
     * returns null when no tags were requested or a kernel read fails, and otherwise the
     * concatenated TLV hex text.
     */
    private static String processTags(UEMV emv, List<String> tags) {
        String content = null;
        TLVDataList psTags = new TLVDataList();
        if (tags != null && !tags.isEmpty()) {
            try {
                String data;
                TLVData tlv;
                for(String tag : tags) {
                    data = emv.getTLV(tag);
                    if (data != null && data.length() != 0) {
                        tlv = TLVData.fromData(tag, BytesUtil.hexString2Bytes(data));
                        if (tlv.getLength() != 0) {
                            psTags.addTLV(tlv);
                        }
                    }
                }
                content = psTags.toString();
                LOG.debug("processTags: psTags output=" + content);
            } catch (RemoteException e) {
                LOG.error("processTags: ", e);
            }
        }
        return content;
    }

    /**
     * True when at least one row allows a contactless transaction for this amount; GetCardResumer
     * uses it to decide whether to offer contactless reading at all.
     */
    private boolean checkClessAid(List<ContentValues> list, long amount) {
        for (ContentValues aid : list) {
            if (checkClessAid(aid, amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row allows contactless when CTLSMODE is not "0", a zero amount also needs CTLSZEROAM not
     * "0", and the amount must be strictly below the hex CTLSTRNLIM: with "2710" (10000) an amount
     * of 9999 passes and 10000 fails. An unparseable limit leaves the row accepted.
     */
    private boolean checkClessAid(ContentValues params, long amount) {
        boolean valid = !params.getAsString("CTLSMODE").equals("0");
        if (valid && amount == 0) {
            valid = !params.getAsString("CTLSZEROAM").equals("0");
        }
        if (valid) {
            try {
                valid = amount < Long.parseLong(params.getAsString("CTLSTRNLIM"), 16);
            } catch (NumberFormatException ex) {
                LOG.warn("Invalid Contactless Transaction Limit. ", ex);
            }
        }
        return valid;
    }

    /**
     * Parses the amount as decimal minor units, so "000000001500" gives 1500; an empty amount
     * gives 0.
     */
    long amount() {
        return amount.length() == 0 ? 0L : Long.parseLong(amount);
    }

    /**
     * Starts the cardholder verification method. The generic listener forwards PIN pad events to
     * the optional specific listener and also puts the state into error on cancel or on a non-zero
     * error code. CVM 1 starts offline PIN entry, 2 online PIN for the given PAN, 3 marks a
     * signature, and 4 does both; 5 and 6 are errors only before the end of the run.
     */
    private void executeCVM(final byte cvm, final boolean onEnd, String pan, final OnPinEntryListener.Stub specific) {
        OnPinEntryListener.Stub generic = new OnPinEntryListener.Stub() {
            @Override
            public void onConfirm(byte[] data, boolean isNonePin) {
                try {
                    if(specific!=null) {
                        specific.onConfirm(data,isNonePin);
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onConfirm",e);
                }
            }

            @Override
            public void onInput(int len, int key) {
                if(specific!=null) {
                    try {
                        specific.onInput(len,key);
                    } catch (RemoteException e) {
                        LOG.error("executeCVM#onError",e);
                    }
                }
            }

            @Override
            public void onCancel() {
                state.error(Pinpad.PP_CANCEL);
                try {
                    if(specific!=null) {
                        specific.onCancel();
                    }
                } catch(RemoteException e) {
                    LOG.error("executeCVM#onCancel",e);
                }
            }

            @Override
            public void onError(int errCode) {
                if(errCode != 0) {
                    state.error(errCode);
                    if(specific!=null) {
                        try {
                            specific.onError(errCode);
                        } catch(RemoteException e) {
                            LOG.error("executeCVM#onError",e);
                        }
                    }
                }
            }
        };

        try {
            switch (cvm) {
                case 1:
                    pin.offline(new APOSPinpadController.PinFacade(pin, amount(), isPinOfflineData, generic));
                    break;
                case 2:
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(),isPinOnlineData,encPinData,ksnData, generic),pan);
                    break;
                case 3:
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    break;
                case 4:
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(),isPinOnlineData,encPinData,ksnData, generic),pan);
                    break;
                case 5:
                case 6:
                    if(!onEnd) {
                        state.error(Pinpad.PP_CTLSSEXTCVM);
                    }
                    break;
                default:
                    break;
            }
        } catch(RemoteException e) {
            LOG.error("EMVEventHandler.onCardHolderVerify: ", e);
        }
    }

    /**
     * Picks the handler and format for the function and renders the format when res is 0, or
     * carries only the error code otherwise. GCR and GOC handlers are reset before delivery so a
     * later transition cannot send a second result, and the FNC output is stored for finish() to
     * return.
     */
    private void buildOutput(String func, int res) {
        critical.lock();
        try {
            LOG.debug("buildOutput() called with: func = [" + func + "], res = [" + res + "]");
            Format fmt;
            PinpadOutputHandler listener;
            PinpadOutput output;
            switch (func) {
                case PinpadOutput.GCR:
                    listener = gcrOutputHandler;
                    fmt = gcrOutFormat;
                    gcrOutputHandler = PinpadOutputHandler.NOTHING;
                    break;
                case PinpadOutput.GOC:
                    listener = gocOutputHandler;
                    fmt = gocOutFormat;
                    gocOutputHandler = PinpadOutputHandler.NOTHING;
                    break;
                case PinpadOutput.FNC:
                    listener = PinpadOutputHandler.NOTHING;
                    fmt = fncOutFormat;
                    break;
                default:
                    LOG.error("buildOutput: error func " + func);
                    return;
            }
            if (res == 0) {
                output = new PinpadOutput(func, fmt.toString(), res);
            } else {
                output = new PinpadOutput(func, res);
            }
            listener.onPinpadResult(output);
            if (func.equals(PinpadOutput.FNC)) fncPinpadOutput = output;
        } finally {
            critical.unlock();
        }
    }

    /**
     * Resets the per-transaction values and creates new Data fields and formats for all three
     * outputs; get() runs it before any callback of the new run can write into fields.
     */
    private void prepare() {
        acquirerId = "";
        timestamp = "";
        amount = "";
        transDate = "";
        transTime = "";
        avn = "";
        tryCount = 0;
        triesLeft = 255;
        isClessEnabled = true;

        cardTypeData = DataNumber.N(2);
        statusReadCardData = DataNumber.N(1);
        selectedAppTypeData = DataNumber.N(2);
        selectedAcquirerIdData = DataNumber.N(2);
        selectedTableRegIdData = DataNumber.N(2);
        track1Data = DataAlphaNumeric.A(76);
        track2Data = DataAlphaNumeric.A(secure ? 40 : 37);
        track3Data = DataAlphaNumeric.A(104);
        panData = DataAlphaNumeric.A(19);
        appPANSeqNumberData = DataNumber.N(2);
        appLabelData = DataAlphaNumeric.A(16);
        serviceCodeData = DataNumber.N(3);
        cardholderNameData = DataAlphaNumeric.A(26);
        expDateData = DataNumber.N(6);
        balanceData = DataNumber.N(8);
        issuerCountryCodeData = DataNumber.N(3);

        // Issuer-specific data is not produced, so its size is fixed at "000"; the last format
        // also includes an A(19) sized field with no reference kept, which nothing in this class
        // writes.
        gcrOutIssuerSpecSizeData = DataNumber.N(3).putString("000");
        // GCR layout, in order: card type, read status, selected application type, acquirer and
        // table register, the three tracks, PAN, sequence number, label, service code, cardholder
        // name, expiry, an unreferenced sized field, balance, country code and issuer data size.
        // Track 3 is fixed-width in secure mode and length-prefixed otherwise.
        gcrOutFormat = new Format(
                FixedField.field(cardTypeData),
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

        transactionStatusData = DataNumber.N(1);
        hasSignatureData = DataNumber.N(1);
        isPinOfflineData = DataNumber.N(1);
        pinTryNumberData = DataNumber.N(1);
        isPinBlockedData = DataNumber.N(1);
        isPinOnlineData = DataNumber.N(1);
        encPinData = DataHex.H(16);
        ksnData = DataHex.H(20);

        gocOutTagsSizeData = DataNumber.N(3);
        gocOutTagsField = new DynamicField(gocOutTagsSizeData);
        gocOutIssuerSpecData = DataNumber.N(3).putString("000");
        // GOC layout: one-digit status, signature, offline PIN, try count, blocked and online PIN
        // flags, then the encrypted PIN and KSN padded with '0', the length-prefixed tag block and
        // the issuer data size.
        gocOutFormat = new Format(
                FixedField.field('0', transactionStatusData),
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

        finalDecisionData = DataNumber.N(1);
        issuerScriptSizeData = DataNumber.N(2);
        fncOutIssuerScriptField = new DynamicField(issuerScriptSizeData);
        fncOutIssuerSpecData = DataNumber.N(3).putString("000");
        fncOutTagsSizeData = DataNumber.N(3);
        fncOutTagsField = new DynamicField(fncOutTagsSizeData);
        // FNC layout: final decision, then the length-prefixed tag block and issuer script
        // results, then the issuer data size.
        fncOutFormat = new Format(
                FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', fncOutIssuerSpecData)
        );
    }


    /**
     * Starts a card read. It parses the input, resets the transaction, checks the acquirer table
     * timestamp, builds the AID filter, arms the state machine, installs the GCR handler and
     * starts GetCardResumer. The result is PP_OK, PP_INVPARM for unparseable input, PP_INVCALL
     * when the state machine refuses, or PP_TABEXP when the table is out of date; in that last
     * case the resumer still starts but waits for resume().
     */
    public int get(String input, PinpadOutputHandler outputHandler) {
        int ret = Pinpad.PP_OK;

        DataNumber acquirerIdData = DataNumber.N(2);
        DataNumber appType = DataNumber.N(2);
        DataNumber initialAmountAuthData = DataNumber.N(12);
        DataNumber transDateData = DataNumber.N(6);
        DataNumber transTimeData = DataNumber.N(6);
        DataNumber timestampData = DataNumber.N(10);
        // Repeated list of acquirer and table register pairs, preceded by a two-digit count, that
        // restricts which AID rows may be used.
        RepeatedField filterField = new RepeatedField(
                DataNumber.N(2),
                new Format(
                        FixedField.field(DataNumber.N(2), "tableAcq"),
                        FixedField.field(DataNumber.N(2), "tableRegId")
                )
        );
        DataAlphaNumeric isClessEnabledData = DataAlphaNumeric.A(1);
        // Input layout: acquirer, application type, amount, date, time, table timestamp, the
        // filter list and the contactless flag.
        Format gcrInFormat = new Format(
                FixedField.field(acquirerIdData),
                FixedField.field(appType),
                FixedField.field(initialAmountAuthData),
                FixedField.field(transDateData),
                FixedField.field(transTimeData),
                FixedField.field(timestampData),
                filterField,
                FixedField.field('1', isClessEnabledData)
        );
        Map<Integer, HashSet<Integer>> filter = new HashMap<>();

        try {
            prepare();

            gcrInFormat.feed(input);

            acquirerId = acquirerIdData.getString();
            timestamp = timestampData.getString();
            if(!table.compareTableTimestamp(timestamp,acquirerId)) {
                LOG.error("get: Table Expired");
                ret = Pinpad.PP_TABEXP;
            }

            // Groups the filter pairs by acquirer and drops duplicate registers: pairs (01,05),
            // (01,07), (01,05) and (02,03) give {1: {5, 7}, 2: {3}}.
            for (FormatField f : filterField.getFields()) {
                Format item = (Format) f;
                DataNumber acqId = (DataNumber) item.getFieldById("tableAcq").getData();
                DataNumber regId = (DataNumber) item.getFieldById("tableRegId").getData();
                if (!filter.containsKey(acqId.getInt())) {
                    filter.put(acqId.getInt(), new HashSet<Integer>());
                }
                filter.get(acqId.getInt()).add(regId.getInt());
            }

            amount = initialAmountAuthData.getString();
            transTime = transTimeData.getString();
            transDate = transDateData.getString();
            // Contactless is requested only by "1"; GetCardResumer may still turn it off.
            isClessEnabled = isClessEnabledData.getString().equals("1");
        } catch (Exception e) {
            LOG.error("get (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        // The state machine must accept both a reset and the start of a read; otherwise nothing is
        // started and the previous handlers stay in place.
        if(!state.clear()) {
            return Pinpad.PP_INVCALL;
        }

        if(!state.startGetCard()) {
            return Pinpad.PP_INVCALL;
        }

        // Installed before get is released, so a GCR produced by the kernel or a swipe finds this
        // handler.
        gcrOutputHandler = outputHandler;

        // With ret 20 the state machine is moved to expired instead of releasing get, so the
        // resumer keeps waiting until resume() or an abort releases it, or its TIMEOUT passes.
        if(ret == 20) {
            state.expired();
        } else {
            get.release();
        }

        Thread resumer = new GetCardResumer(acquirerId,appType.getInt(),filter);
        resumer.start();
        return ret;
    }

    /**
     * Continues a read held back by an expired table. When the table is still out of date it only
     * logs and returns PP_OK, leaving the resumer waiting; when the state machine refuses to
     * resume it returns PP_INVCALL.
     */
    int resume() {
        int ret = Pinpad.PP_OK;

        if(!state.canResume()) {
            return Pinpad.PP_INVCALL;
        }

        if(!table.compareTableTimestamp(timestamp,acquirerId)) {
            LOG.error("resume: Table still expired");
        } else {
            if(state.resume()) {
                get.release();
            } else {
                ret = Pinpad.PP_INVCALL;
            }
        }

        return ret;
    }

    /**
     * Supplies the go-on-chip parameters. It initialises the PIN pad with the key, then either
     * answers the kernel with the chip TLVs, for a contact chip card waiting after onReadRecord,
     * or releases chip so a contactless onEndProcess can go on. Its result only reports input and
     * state problems; the GOC output arrives later through the handler.
     */
    int chip(String input, PinpadOutputHandler outputHandler) {
        if(!state.startGoOnChip()) {
            return Pinpad.PP_INVCALL;
        }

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
        DataNumber gocInIssuerSpecData = DataNumber.N(3);
        DynamicField gocInTagsField = new DynamicField(DataNumber.N(3));
        DynamicField gocInTagsOptField = new DynamicField(DataNumber.N(3));

        // Input layout: amounts, blacklist, go-online and mandatory-PIN flags, PIN encryption
        // mode, key id and working key, risk management values, issuer data size, and two
        // length-prefixed tag lists.
        Format gocInFormat = new Format(
                FixedField.field(amountAuthData),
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
                FixedField.field(gocInIssuerSpecData),
                gocInTagsField,
                gocInTagsOptField
        );

        TLVDataList gocTLV = new TLVDataList();

        int ret;
        try {
            gocInFormat.feed(input);
            ret = pin.init(0,keyIdData.getInt(),encModeData.getInt(),BytesUtil.hexString2Bytes(workingKeyData.getString()));
        } catch (Exception e) {
            LOG.error("chip (param problems): ", e);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }
        // A non-zero PIN pad init result is returned as is and the state is left unchanged.
        if(ret != 0) {
            LOG.debug("chip: APOSPinpadController error, returning "+ret);
            return ret;
        }

        String amount = amountAuthData.getString();
        // For cards already read by magstripe or contactless, the amount cannot change after
        // get(); a chip card takes the new amount, which is then sent to the kernel as 9F02.
        if(state.getCardType() != CardStateMachine.CardType.CHIP) {
            if (!amount.equals(this.amount)) {
                return Pinpad.PP_INVPARM;
            }
        } else {
            this.amount = amount;
        }

        try {

            // Tags from both lists are requested in GOC and FNC, the optional list appended after
            // the main list.
            DataHex hexInfo = gocInTagsField.getData();
            if (hexInfo == null || hexInfo.getString().isEmpty()) {
                tags = new LinkedList<>();
            } else {
                tags = TLVDataList.tagList(hexInfo.getHex());
            }
            hexInfo = gocInTagsOptField.getData();
            if (hexInfo != null && !hexInfo.getString().isEmpty()) {
                tags.addAll(TLVDataList.tagList(hexInfo.getHex()));
            }
        } catch (Exception e) {
            LOG.error("chip: ",e);
            state.error(Pinpad.PP_INVPARM);
            return Pinpad.PP_INVPARM;
        }

        if(state.getCardType() == CardStateMachine.CardType.CHIP) {
            try {
                String otherAmount = amountOtherData.getString();
                // A zero other-amount sends 0 under DF918104 and 9C; any other amount sends 3 and
                // 7.
                if (otherAmount.equals("000000000000")) {
                    gocTLV.addTLV(TLVData.fromData("DF918104", new byte[]{0}));
                    gocTLV.addTLV(TLVData.fromData("9C", new byte[]{0}));
                } else {
                    gocTLV.addTLV(TLVData.fromData("DF918104", new byte[]{3}));
                    gocTLV.addTLV(TLVData.fromData("9C", new byte[]{7}));
                }
                gocTLV.addTLV(TLVData.fromData("9F02", bcd(this.amount)));
                gocTLV.addTLV(TLVData.fromData("9F03", bcd(otherAmount)));
                gocTLV.addTLV(TLVData.fromData("DF918106", bcd(isInBlackListData.getString())));

                // Go-online "0" sends 0 and any other value sends 2 under DF91815C.
                if (goOnlineData.getString().equals("0")) {
                    gocTLV.addTLV(TLVData.fromData("DF91815C", new byte[]{0}));
                } else {
                    gocTLV.addTLV(TLVData.fromData("DF91815C", new byte[]{2}));
                }

                gocTLV.addTLV(TLVData.fromData("9F09", hex2bytes(avn)));
                gocTLV.addTLV(TLVData.fromData("9F1B", hex2bytes(terminalFloorLimitData.getString())));
                // The two-digit percentages are sent as single bytes, so "20" becomes 0x14.
                gocTLV.addTLV(TLVData.fromData("DF91810D", new byte[]{targetPercentData.getInt().byteValue()}));
                gocTLV.addTLV(TLVData.fromData("DF91810E", new byte[]{maximumTargetPercentageData.getInt().byteValue()}));
                // The threshold arrives as hex and is sent as 12-digit BCD like the contactless
                // limits.
                gocTLV.addTLV(TLVData.fromData("DF91810C", hexToBcd(thresholdValueData.getString(), 12)));

            } catch (Exception e) {
                LOG.error("chip: ",e);
                state.error(Pinpad.PP_INVPARM);
                return Pinpad.PP_INVPARM;
            }

            // The handler is installed before the kernel is answered, which may emit GOC at once.
            gocOutputHandler = outputHandler;
            try {
                LOG.debug("chip: tlv=" + gocTLV.toString());
                emv.responseEvent(gocTLV.toString());
            } catch (RemoteException e) {
                LOG.error("chip: ",e);
                state.error(Pinpad.PP_INTERR);
            }
        } else {
            // The handler is set before chip is released so the GOC built after the wait in
            // onEndProcess reaches it.
            gocOutputHandler = outputHandler;
            chip.release();
        }

        return Pinpad.PP_OK;
    }

    /**
     * Passes the host response and returns the FNC output. For a chip card that went online it
     * answers the kernel and then blocks in clear() until onEndProcess has built FNC and released
     * end; in the other cases it sets a fixed decision and succeeds at once. The return value is
     * fncPinpadOutput, or an output carrying PP_INVPARM or PP_INVCALL.
     */
    PinpadOutput finish(String input) {
        DataNumber comHostStatusData = DataNumber.N(1);
        DataNumber issuerTypeData = DataNumber.N(1);
        DataAlphaNumeric authResponseCodeData = DataAlphaNumeric.A(2);
        DynamicField fncInIssuerScriptField = new DynamicField(DataNumber.N(3));
        DataAlphaNumeric fncInIssuerSpecData = DataAlphaNumeric.A(3).putString("000");
        DynamicField fncInTagsField = new DynamicField(DataNumber.N(3));

        // Input layout: host communication status, issuer type, two-character response code,
        // length-prefixed issuer script, issuer data and the tags wanted in FNC.
        Format fncInFormat = new Format(
                FixedField.field(comHostStatusData, '0'),
                FixedField.field(issuerTypeData, '0'),
                FixedField.field(authResponseCodeData),
                fncInIssuerScriptField,
                FixedField.field(fncInIssuerSpecData, '0'),
                fncInTagsField
        );

        TLVDataList fncTLV = new TLVDataList();
        try {
            fncInFormat.feed(input);
            DataHex hexInfo = fncInTagsField.getData();
            if (hexInfo == null || hexInfo.getString().isEmpty()) {
                tags = new LinkedList<>();
            } else {
                tags = TLVDataList.tagList(hexInfo.getHex());
            }
            // Any status other than "0" is sent as 1, meaning the host was not reached, and then
            // the issuer script is not passed to the kernel.
            byte comHost = (byte) (comHostStatusData.getString().equals("0") ? 0 : 1);
            fncTLV.addTLV(TLVData.fromData("DF918109", new byte[]{comHost}));
            byte[] arc = authResponseCodeData.returnBytes();
            fncTLV.addTLV(TLVData.fromData("8A", arc));
            authorizeFlag = 0;
            if(comHost == 0) {
                // Approval for the kernel: 1 only when the host was reached and answered "00", for
                // example "05" gives 0.
                authorizeFlag = (byte) ((arc[0] == '0' && arc[1] == '0') ? 1 : 0);
            }
            fncTLV.addTLV(TLVData.fromData("DF91810A", new byte[]{ authorizeFlag }));

            if(comHost == 0) {
                DataHex issuerScriptBody = fncInIssuerScriptField.getData();
                byte[] issuerScript = issuerScriptBody != null ? issuerScriptBody.getHex() : new byte[] {};
                if (issuerScript.length != 0) {
                    fncTLV.addTLV(TLVData.fromData("DF91810B", issuerScript));
                }
            }
        } catch (Exception e) {
            LOG.error("finish (param problems): ", e);
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVPARM);
        }

        // The state machine must be in a phase that allows finishing; the tags and flags above are
        // already set even when it refuses.
        if (!state.finish()) {
            return new PinpadOutput(PinpadOutput.FNC, Pinpad.PP_INVCALL);
        }

        if(state.getCardType() == CardStateMachine.CardType.CHIP) {
            if(state.getTransType() == CardStateMachine.TransType.ONLINE) {
                try {
                    LOG.debug("finish: tlv="+fncTLV.toString());
                    emv.responseEvent(fncTLV.toString());
                } catch(RemoteException e) {
                    LOG.error("finish: ",e);
                    state.error(Pinpad.PP_INTERR);
                }
            } else {
                // An offline chip decision was already made by the kernel, so FNC carries decision
                // 0 with no tags or scripts.
                finalDecisionData.putInt(0);
                fncOutTagsSizeData.putInt(0);
                issuerScriptSizeData.putInt(0);
                state.success();
            }
        } else {
            int decision = 0;

            // For magstripe and contactless cards without a pending kernel request, decision 0
            // needs response code "00" and status 0; anything else gives 2.
            if(!authResponseCodeData.getString().equals("00") || comHostStatusData.getInt() != 0) {
                decision = 2;
            }

            finalDecisionData.putInt(decision);
            fncOutTagsSizeData.putInt(0);
            issuerScriptSizeData.putInt(0);
            state.success();
        }

        // Waits for the kernel run to end before returning, so fncPinpadOutput has been set by
        // buildOutput when the state reached SUCCESS or ERROR.
        clear();
        return fncPinpadOutput;
    }

    @Override
    public boolean abort() {
        boolean ret = state.abort();
        stop();
        clear();
        return ret;
    }

    /**
     * Stops the kernel and the magstripe search and releases chip so a contactless onEndProcess
     * waiting for chip() wakes up; if one call throws, the later ones in the block are skipped.
     */
    void stop() {
        critical.lock();
        try {
            LOG.trace("stop() called");

            try {
                emv.stopProcess();
                mag.stopSearch();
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
     * Waits for the kernel to end and then drops both output handlers, so no later transition
     * delivers to the caller of this transaction.
     */
    private void clear() {
        LOG.trace("clear() called");
        waitEnd();
        gcrOutputHandler = PinpadOutputHandler.NOTHING;
        gocOutputHandler = PinpadOutputHandler.NOTHING;
        LOG.trace("clear() returned");
    }

    /**
     * Blocks with no timeout until onEndProcess releases end; with no run started since the last
     * wait it returns at once.
     */
    private void waitEnd() {
        LOG.trace("waitEnd() called");
        if(end != null) {
            try {
                LOG.debug("waitEnd: waiting for kernel to releaseEnd transaction");
                end.acquire();
                LOG.debug("waitEnd: released");
                end = null;
            } catch(InterruptedException e) {
                LOG.error("waitEnd: ",e);
            }
        }
        LOG.trace("waitEnd() returned");
    }

    private void releaseEnd() {
        LOG.trace("releaseEnd() called");
        if(end != null) {
            end.release();
            LOG.debug("'end' released");
        }
        LOG.trace("releaseEnd() returned");
    }

    /**
     * Called from onInitEMV so each kernel run has its own end semaphore and starts with no chip
     * permits.
     */
    private void setEnd() {
        end = new Semaphore(0);
        chip.drainPermits();
    }

    @Override
    public void on(CardStateMachine.CardStatus from, CardStateMachine.CardStatus to) {
        switch(to) {
            case NOT_INIT:
                // Returning to NOT_INIT from a running state stops the hardware and waits for the
                // kernel run to end.
                if(from != CardStateMachine.CardStatus.NOT_INIT) {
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
                // Only the success that ends finish() emits FNC; successes reached in other phases
                // emit nothing here.
                if(from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, Pinpad.PP_OK);
                }
                break;
            case ERROR:
                // The error is reported in the output of the phase it happened in, with the read
                // status recorded for the next swipe when the failure was in card reading, and the
                // hardware is then stopped.
                if (from == CardStateMachine.CardStatus.START_GET_CARD) {
                    if (state.getError() == Pinpad.PP_DUMBCARD ||
                            state.getError() == Pinpad.PP_ERRCARD ||
                            state.getError() == Pinpad.PP_SAMERR ||
                            state.getError() == Pinpad.PPC_ERRFALBACK) {
                        lastCardReadStatus = 1;
                    } else if (state.getError() == Pinpad.PP_CARDAPPNAV) {
                        lastCardReadStatus = 2;
                    } else {
                        lastCardReadStatus = 0;
                    }
                    buildOutput(PinpadOutput.GCR, state.getError());
                } else if (from == CardStateMachine.CardStatus.START_GO_ON_CHIP) {
                    buildOutput(PinpadOutput.GOC, state.getError());
                } else if(from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput(PinpadOutput.FNC, state.getError());
                }
                stop();
                break;
            case ABORT:
                // Aborting while the table was expired releases get, so the resumer wakes, sees
                // ABORT and does not start the kernel.
                if(from == CardStateMachine.CardStatus.EXPIRED) {
                    get.release();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must be called before get(), because prepare() reads secure to size and lay out the track
     * fields.
     */
    void enableSecure() {
        secure = true;
    }


    /**
     * The position of each value is the byte sent to the kernel by buildCHVResponse, so the order
     * of these constants is part of the protocol.
     */
    private enum CHVStatus {
        NOT_EXECUTED,
        SUCCESS,
        FAIL,
        TRY_NUMBER_EXCEEDED,
        BYPASS
    }

    /**
     * Thread started by each get() that waits for permission to read, then prepares the AID table
     * and starts the kernel and the magstripe search together.
     */
    private class GetCardResumer extends Thread {
        private final String acquirerId;
        private final Integer type;
        private final Map<Integer, HashSet<Integer>> filter;

        public GetCardResumer(String acquirerId, Integer appType, Map<Integer, HashSet<Integer>> filter) {
            type = appType;
            this.filter = filter;
            this.acquirerId = acquirerId;
        }

        @Override
        public void run() {
            try {
                // If get is not released within TIMEOUT seconds the thread ends without starting
                // anything and without producing any output.
                if(get.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                    if(state.getState() != CardStateMachine.CardStatus.ABORT) {
                        table.prepare(acquirerId);
                        // Loads the acquirer's rows and keeps those allowed by the application
                        // type and the filter from get(); onCardChecked and onAppSelect then read
                        // this filtered list.
                        table.filterApplicationIdentifiers(type, filter);
                        if (isClessEnabled) {
                            // Contactless stays on only when no chip card is already inserted and
                            // at least one filtered row allows contactless for the amount.
                            isClessEnabled = !ic.isCardIn() && checkClessAid(table.applicationIdentifiers(), amount());
                        }
                        Bundle param = new Bundle();
                        param.putBoolean("supportRFCard", isClessEnabled);
                        param.putBoolean("supportICCard", true);
                        param.putInt("timeout", TIMEOUT);

                        // The kernel search and the magstripe search run in parallel, and
                        // whichever finds a card stops the other: onCardChecked stops the
                        // magstripe search and a successful swipe stops the kernel.
                        emv.startProcess(param, emvEventHandler);
                        mag.enableTrack(7);
                        mag.searchCard(TIMEOUT, swipeListener);
                    }
                }
            } catch (RemoteException e) {
                LOG.error("get: ", e);
            } catch (InterruptedException e) {
                LOG.error("get: ", e);
            }
        }
    }
}

/*
 * Watches the terminal's magnetic, chip and contactless readers for a card event and reports the
 * first one as a CKE result to the handler passed to check. check parses four one-digit flags and
 * starts a swipe search, a chip polling thread and a contactless search with a timer thread, as
 * the flags ask. Every listener and thread ends in protect, which delivers the result once, clears
 * the handler and stops all searches. remove shows a prompt and, if a chip card is in, powers it
 * down and polls until it is gone, reporting RMC. After enableSecure, PANs in swiped tracks are
 * replaced using the pin controller.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSEventController implements Abortable {
    private final static Logger LOG = LoggerFactory.getLogger(APOSEventController.class);
    /**
     * Seconds; used for the swipe search and by TimeoutThread, which sleeps TIMEOUT * 1000 ms,
     * that is 120 s, before reporting a contactless timeout.
     */
    private final static int TIMEOUT = 120;

    private final PinpadCallbacks mCallbacks;
    private final APOSPinpadController pin;
    /**
     * Set by enableSecure and never cleared here; it controls PAN replacement on swipe and the
     * track field layout built in swiped.
     */
    private boolean secure = false;
    private UICCpuReader ic = DeviceHelper.me().getICReader();
    private URFReader rf = DeviceHelper.me().getRFReader();
    private UMagReader ms = DeviceHelper.me().getMagCardReader();
    /**
     * Starts as NOTHING, so events arriving with no check or remove waiting are dropped; abort
     * compares against it to learn whether anything was waiting.
     */
    private PinpadOutputHandler handler = PinpadOutputHandler.NOTHING;

    APOSEventController(APOSPinpadController pin, PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
        this.pin = pin;
    }

    private OnSwipeListener swipe = new OnSwipeListener.Stub() {
        @Override
        public void onSuccess(Bundle bundle) {
            LOG.trace("swiped");
            String track1 = bundle.getString("TRACK1");
            String track2 = bundle.getString("TRACK2");
            String track3 = bundle.getString("TRACK3");

            // replace the clear PAN in each track by its secured form
            if (secure) {
                // extractPAN gets the track number; a missing track or PAN leaves that track as
                // read.
                String pan = StringUtils.extractPAN(track1, 1);
                if (pan != null && track1 != null) {
                    String tmp = pin.secure(pan, true);
                    track1 = track1.replace(pan, tmp);
                }
                pan = StringUtils.extractPAN(track2, 2);
                if (secure && pan != null && track2 != null) {
                    String tmp = pin.secure(pan, true);
                    track2 = track2.replace(pan, tmp);
                }
                pan = StringUtils.extractPAN(track3, 3);
                if (pan != null && track3 != null) {
                    String tmp = pin.secure(pan, true);
                    track3 = track3.replace(pan, tmp);
                }
            }

            swiped(track1, track2, track3);
        }

        @Override
        public void onError(int code) {
            LOG.error("swipe: {}", code);
            error();
        }

        @Override
        public void onTimeout() throws RemoteException {
            LOG.error("swipe: timeout");
            // A swipe timeout restarts the same search with all three tracks enabled (mask 0x7),
            // so swiping stays armed until another event or stop ends it.
            ms.enableTrack(0x7);
            ms.searchCard(TIMEOUT, swipe);
        }
    };
    /**
     * Polling thread of the latest check or remove; a Thread can be started only once, so a new
     * one is built each time.
     */
    private ICCardActionThread insert;
    private Thread timeoutThread;

    private OnPassListener pass = new OnPassListener.Stub() {
        @Override
        public void onCardPass(int flowType) {
            LOG.trace("passed ({})", flowType);
            passed();
        }

        @Override
        public void onFail(int errorCode) {
            LOG.error("pass: {}", errorCode);
            error();
        }
    };

    synchronized int check(final String in, PinpadOutputHandler outputHandler) {
        // The searches, polling and timer of an earlier check are stopped first. Later events go
        // to this handler, replacing any earlier one.
        stop();
        handler = outputHandler;
        // Input is four one-digit fields in order: keys, swipe, insert, pass. For example "0111"
        // enables swipe, chip and contactless; the keys digit is parsed but not acted on here.
        DataNumber keys = DataNumber.N(1);
        DataNumber swipes = DataNumber.N(1);
        DataNumber inserts = DataNumber.N(1);
        DataNumber passes = DataNumber.N(1);

        Format check = new Format(
                FixedField.field(keys),
                FixedField.field(swipes),
                FixedField.field(inserts),
                FixedField.field(passes));
        check.feed(in);

        if (swipes.getInt() == 1) {
            try {
                ms.enableTrack(0x7);
                ms.searchCard(TIMEOUT, swipe);
            } catch (RemoteException ex) {
                LOG.error("check [swipe]\n", ex);
            }
        }
        // Any non-zero insert digit starts polling: 1 waits for a card to be inserted, any other
        // value waits for it to be absent.
        if (inserts.getInt() != 0) {
            insert = new ICCardActionThread();
            insert.startEvent(inserts.getInt() == 1);
        }
        // The contactless search takes no timeout, so TimeoutThread supplies one and reports event
        // 3 with result 0 if nothing ends it first.
        if (passes.getInt() == 1) {
            try {
                rf.searchCard(pass);
                timeoutThread = new TimeoutThread();
                timeoutThread.start();
            } catch (RemoteException ex) {
                LOG.error("check [pass]:", ex);
            }
        }

        // PP_OK is returned even if a search failed to start, as those failures are only logged;
        // the event itself arrives later through the handler.
        return Pinpad.PP_OK;
    }

    int remove(final String in, final PinpadOutputHandler outputHandler) {
        try {
            // A null message shows the REMOVE_CARD prompt, otherwise the text itself is shown.
            if (in == null) {
                mCallbacks.onShowMessage(PinpadCallbacks.REMOVE_CARD, null);
            } else {
                mCallbacks.onShowMessage(PinpadCallbacks.TEXT_S, in);
            }
            if (!ic.isCardIn()) {
                outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
            } else {
                // The CKE result that ends the wait is passed on as RMC with its result code.
                handler = new PinpadOutputHandler() {
                    @Override
                    public void onPinpadResult(PinpadOutput result) {
                        outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, result.getResultCode()));
                    }
                };
                // The card is powered down before polling starts; the thread waits for isCardIn to
                // turn false, then removed sends CKE, which the wrapper above forwards as RMC.
                ic.powerDown();
                insert = new ICCardActionThread();
                insert.startEvent(false);
            }
        } catch (RemoteException ex) {
            LOG.error("remove\n", ex);
            // On a reader error the caller's handler still gets an RMC result, and the same
            // PP_INTERR is returned.
            outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_INTERR));
            return Pinpad.PP_INTERR;
        }

        return Pinpad.PP_OK;
    }

    void enableSecure() {
        secure = true;
    }

    @Override
    public boolean abort() {
        // True only if a check or remove had not yet delivered its result.
        boolean ret = handler != PinpadOutputHandler.NOTHING;
        stop();
        return ret;
    }

    private void stop() {
        try {
            ms.stopSearch();
            rf.stopSearch();
            if (insert != null) {
                insert.stopSearch();
            }
            if (timeoutThread != null) {
                timeoutThread.interrupt();
            }
        } catch (RemoteException ex) {
            LOG.error("stop:", ex);
        }
    }

    private void swiped(String trk1, String trk2, String trk3) {
        // Swipe result: event digit 1, then tracks 1 to 3 with widths 76, 37 (40 when secure) and
        // 104; track 3 becomes a fixed, space-padded field when secure, and a sized field
        // otherwise.
        DataNumber event = DataNumber.N(1).putInt(1);
        DataString track1 = DataAlphaNumeric.A(76).putString(trk1);
        DataString track2 = DataAlphaNumeric.A(secure ? 40 : 37).putString(trk2);
        DataString track3 = DataAlphaNumeric.A(104).putString(trk3);

        Format res = new Format(
                FixedField.field(event),
                SizedField.fieldWithSize(track1, ' '),
                SizedField.fieldWithSize(track2, ' '),
                secure ? FixedField.field(track3, ' ') : SizedField.fieldWithSize(track3, ' '));
        protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
    }

    private void removed() {
        // Chip events share event digit 2; the second digit is 0 for removed and 1 for inserted.
        DataNumber event = DataNumber.N(1).putInt(2);
        DataNumber result = DataNumber.N(1).putInt(0);

        Format res = new Format(
                FixedField.field(event),
                FixedField.field(result));
        protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
    }

    private void inserted() {
        DataNumber event = DataNumber.N(1).putInt(2);
        DataNumber result = DataNumber.N(1).putInt(1);

        Format res = new Format(
                FixedField.field(event),
                FixedField.field(result));
        protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
    }

    private void timeout() {
        // Contactless events use event digit 3: result 0 here means the timer ran out, while
        // passed uses 1 for a tapped card.
        DataNumber event = DataNumber.N(1).putInt(3);
        DataNumber result = DataNumber.N(1).putInt(0);

        Format res = new Format(
                FixedField.field(event),
                FixedField.field(result));
        protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
    }

    private void passed() {
        DataNumber event = DataNumber.N(1).putInt(3);
        DataNumber result = DataNumber.N(1).putInt(1);

        Format res = new Format(
                FixedField.field(event),
                FixedField.field(result));
        protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
    }

    private void error() {
        // Errors carry no payload, only PP_INTERR as result code.
        protect(new PinpadOutput(PinpadOutput.CKE, Pinpad.PP_INTERR));
    }

    // delivers one result only, then resets the handler and stops all searches
    private synchronized void protect(PinpadOutput result) {
        // Runs under this object's lock, shared with check, so a handler swap by a new check
        // cannot interleave with a delivery; a later event from another reader reaches NOTHING and
        // is dropped.
        handler.onPinpadResult(result);
        handler = PinpadOutputHandler.NOTHING;
        stop();
    }

    private class TimeoutThread extends Thread {
        @Override
        public void run() {
            try {
                // An interrupt from stop ends the sleep without reporting a timeout.
                Thread.sleep(TIMEOUT * 1000);
                timeout();
            } catch (InterruptedException ex) {
                LOG.error("CLESS Timeout\n", ex);
            }
        }
    }

    // polls the chip reader until the card presence matches the wanted condition
    private class ICCardActionThread extends Thread {
        /**
         * True waits for a card to be present, false for it to be absent.
         */
        private boolean condition;
        /**
         * Volatile so stopSearch, called from another thread, is seen by the loop, which re-reads
         * it every 100 ms.
         */
        private volatile boolean stop = false;

        @Override
        public void run() {
            try {
                boolean current;
                do {
                    current = ic.isCardIn();
                    // Testing stop here keeps a match found just after stopSearch from being
                    // reported.
                    if (condition == current && !stop) {
                        if (condition) {
                            LOG.trace("inserted");
                            inserted();
                        } else {
                            LOG.trace("removed");
                            removed();
                        }
                        return;
                    }
                    Thread.sleep(100);
                } while (!stop);
            } catch (RemoteException ex) {
                // A reader failure while polling is reported as a CKE error; an interrupt ends
                // polling with only a log entry.
                LOG.error("insert\n", ex);
                error();
            } catch (InterruptedException ex) {
                LOG.error("insert\n", ex);
            }
        }

        void startEvent(boolean cond) {
            condition = cond;
            stop = false;
            this.start();
        }

        void stopSearch() {
            stop = true;
        }
    }

}

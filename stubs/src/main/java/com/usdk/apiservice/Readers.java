/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.icreader.UPSamReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The terminal's card readers. Each answers from the card that the host presents.
 */
class Readers {

    static final int SAM_SLOTS = 8;
    /** Error codes of the simulated readers */
    static final int ERROR_NO_CARD = 0xFB;
    static final int ERROR_NOT_POWERED = 0xE2;
    static final int ERROR_RF_NO_CARD = 0xB3;
    static final int ERROR_BAD_SWIPE = 0x01;
    /** Card type reported for a contactless CPU card */
    static final int RF_CPU_CARD = 0x02;

    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reader-timer");
        t.setDaemon(true);
        return t;
    });

    final MagReader mag = new MagReader();
    final IcReader ic = new IcReader();
    final RfReader rf = new RfReader();
    final SamReader[] sam = new SamReader[SAM_SLOTS];

    /** Card in the contactless field */
    volatile TerminalHost.Card inField;

    Readers() {
        for (int i = 0; i < SAM_SLOTS; i++) {
            sam[i] = new SamReader();
        }
    }

    /** A swipe goes to the listener waiting for one, if any */
    synchronized boolean swipe(TerminalHost.Card card) throws RemoteException {
        OnSwipeListener l = mag.listener;
        if (l == null) {
            return false;
        }
        mag.stop();
        if (card.track1 == null && card.track2 == null && card.track3 == null) {
            // a card with a blank stripe
            l.onError(ERROR_BAD_SWIPE);
            return true;
        }
        l.onSuccess(tracks(card));
        return true;
    }

    /** Card in the chip slot */
    TerminalHost.Card inserted() {
        return ic.slot.card;
    }

    /** The tracks a reader reads from a card: a track that the card lacks reads empty */
    static Bundle tracks(TerminalHost.Card card) {
        Bundle tracks = new Bundle();
        tracks.putString("TRACK1", card.track1 == null ? "" : card.track1);
        tracks.putString("TRACK2", card.track2 == null ? "" : card.track2);
        tracks.putString("TRACK3", card.track3 == null ? "" : card.track3);
        return tracks;
    }

    synchronized void insert(TerminalHost.Card card) throws RemoteException {
        ic.slot.card = card;
        OnInsertListener l = ic.listener;
        if (l != null) {
            ic.listener = null;
            l.onCardInsert();
        }
    }

    synchronized void tap(TerminalHost.Card card) throws RemoteException {
        inField = card;
        OnPassListener l = rf.listener;
        if (l != null) {
            rf.listener = null;
            l.onCardPass(RF_CPU_CARD);
        }
    }

    synchronized void remove() {
        ic.slot.card = null;
        inField = null;
        ic.slot.powered = false;
        rf.powered = false;
    }

    static ApduResponse exchange(TerminalHost.Card card, boolean powered, byte[] apdu, int noCard) {
        if (card == null || !powered) {
            return new ApduResponse(null, 0, 0, card == null ? noCard : ERROR_NOT_POWERED);
        }
        byte[] answer = card.answer(apdu);
        byte[] data = new byte[answer.length - 2];
        System.arraycopy(answer, 0, data, 0, data.length);
        return new ApduResponse(data, answer[answer.length - 2] & 0xFF, answer[answer.length - 1] & 0xFF, 0);
    }

    class MagReader extends UMagReader.Stub {

        volatile OnSwipeListener listener;
        private ScheduledFuture<?> timeout;

        @Override
        public void enableTrack(int tracks) {
            // all three tracks are read
        }

        @Override
        public void setTrackType(int type) {
            // tracks are given as text
        }

        @Override
        public void retainControlChar(boolean retain) {
            // the host's tracks carry no control characters
        }

        @Override
        public void setLRCCheckEnabled(boolean enabled) {
            // the host's tracks carry no LRC
        }

        @Override
        public void setTrackStatesChecked(boolean checked) {
            // every track given is valid
        }

        @Override
        public synchronized void searchCard(int timeoutSeconds, OnSwipeListener l) {
            stop();
            listener = l;
            timeout = TIMER.schedule(() -> {
                synchronized (Readers.this) {
                    if (listener != l) {
                        return;
                    }
                    listener = null;
                }
                try {
                    l.onTimeout();
                } catch (RemoteException e) {
                    // the client is gone
                }
            }, timeoutSeconds, TimeUnit.SECONDS);
        }

        @Override
        public void stopSearch() {
            stop();
        }

        synchronized void stop() {
            listener = null;
            if (timeout != null) {
                timeout.cancel(false);
                timeout = null;
            }
        }
    }

    class IcReader extends UICCpuReader.Stub {

        volatile OnInsertListener listener;
        final Slot slot = new Slot();

        @Override
        public int initModule(int voltage, int powerMode) {
            return 0;
        }

        @Override
        public int powerUp(BytesValue atr, IntValue protocol) {
            return slot.powerUp(atr, protocol);
        }

        @Override
        public int powerDown() {
            return slot.powerDown();
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            return slot.exchange(apdu);
        }

        @Override
        public boolean isCardIn() {
            return slot.card != null;
        }

        @Override
        public void searchCard(OnInsertListener l) throws RemoteException {
            synchronized (Readers.this) {
                if (slot.card == null) {
                    listener = l;
                    return;
                }
            }
            l.onCardInsert();
        }

        @Override
        public void stopSearch() {
            listener = null;
        }
    }

    class RfReader extends URFReader.Stub {

        volatile OnPassListener listener;
        volatile boolean powered;

        @Override
        public void searchCard(OnPassListener l) throws RemoteException {
            synchronized (Readers.this) {
                if (inField == null) {
                    listener = l;
                    return;
                }
            }
            l.onCardPass(RF_CPU_CARD);
        }

        @Override
        public void stopSearch() {
            listener = null;
        }

        @Override
        public int activate(int cardType, BytesValue response) {
            TerminalHost.Card card = inField;
            if (card == null) {
                return ERROR_RF_NO_CARD;
            }
            powered = true;
            response.setData(card.atr);
            return 0;
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            return exchange(inField, powered, apdu, ERROR_RF_NO_CARD);
        }

        @Override
        public void halt() {
            powered = false;
        }
    }

    static class SamReader extends UPSamReader.Stub {

        final Slot slot = new Slot();

        @Override
        public int initModule(int voltage, int powerMode) {
            return 0;
        }

        @Override
        public int powerUp(BytesValue atr, IntValue protocol) {
            return slot.powerUp(atr, protocol);
        }

        @Override
        public int powerDown() {
            return slot.powerDown();
        }

        @Override
        public ApduResponse exchangeApdu(byte[] apdu) {
            return slot.exchange(apdu);
        }
    }

    /** A contact slot: the card in it, and its power */
    static class Slot {

        volatile TerminalHost.Card card;
        volatile boolean powered;

        int powerUp(BytesValue atr, IntValue protocol) {
            TerminalHost.Card c = card;
            if (c == null) {
                return ERROR_NO_CARD;
            }
            powered = true;
            atr.setData(c.atr);
            protocol.setData(0);
            return 0;
        }

        int powerDown() {
            powered = false;
            return 0;
        }

        ApduResponse exchange(byte[] apdu) {
            return Readers.exchange(card, powered, apdu, ERROR_NO_CARD);
        }
    }
}

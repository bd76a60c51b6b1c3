/*
 * Drives the contactless reader and turns its callback-based card search into a blocking powerOn.
 * The search is started and the caller waits on a semaphore until the pass or fail callback
 * records status and releases it. Activation fills the same buffer that powerOn returns. command
 * exchanges APDUs through build, powerOff halts the card, and stop asks the reader to end a
 * pending search.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RFCommander extends ChipCommander {
    private static final Logger LOG = LoggerFactory.getLogger("RFCommander");
    private static RFCommander instance;
    private URFReader rf;

    RFCommander() {
        rf = DeviceHelper.me().getRFReader();
    }

    static ChipCommander getInstance() {
        if (instance == null) instance = new RFCommander();
        return instance;
    }

    @Override
    public byte[] powerOn() {
        BytesValue output = new BytesValue();
        try {
            status = 0;
            // Released by the search callback once the card is activated or the search fails
            Semaphore wait = new Semaphore(0);
            rf.searchCard(new OnPassListener.Stub() {
                @Override
                public void onCardPass(int type) {
                    LOG.trace("onCardPass(type = [{}])", Integer.toHexString(type));
                    try {
                        // status is written from inside the callback, so powerOn's caller sees the
                        // activation code once acquire returns.
                        status = rf.activate(type, output);
                        LOG.trace("powerOn#rf.activate = {}", Integer.toHexString(status));
                    }
                    catch (RemoteException e) {
                        LOG.error("powerOn#rf.activate(type, output) ", e);
                    }
                    finally {
                        // Released in finally so that a failed activation still wakes powerOn;
                        // without it the caller would stay blocked on acquire.
                        wait.release();
                    }
                }

                @Override
                public void onFail(int error) {
                    // The reader's error code replaces status, and output is not filled by
                    // activation.
                    status = error;
                    wait.release();
                }
            });
            wait.acquire();
        } catch (RemoteException e) {
            LOG.error("powerOn#rf.searchCard(new OnPassListener.Stub() {...} ", e);
        } catch (InterruptedException e) {
            LOG.error("powerOn#wait.acquire ", e);
            // An interrupted wait sets status to 100, and powerOn still returns the contents of
            // output.
            status = 100;
        }
        return output.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            // status is reset before halting, and the result of halt is not kept.
            rf.halt();
        }
        catch (RemoteException e) {
            LOG.error("powerOff#rf.halt()", e);
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response = null;
        try {
            status = 0;
            response = rf.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#rf.exchangeApdu(command) ", e);
        }
        return build(response);
    }

    @Override
    public void stop() {
        try {
            rf.stopSearch();
        } catch (RemoteException e) {
            LOG.error("stop#rf.stopSearch() ", e);
        }
    }
}

/*
 * Drives the contact chip reader. powerOn initialises the module, powers the card up and returns
 * the ATR. command exchanges one APDU and returns its response through build, and powerOff powers
 * the card down. One lazily created instance is shared, so its status field reflects whichever
 * call ran last.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ICCCommander extends ChipCommander {
    private static final Logger LOG = LoggerFactory.getLogger("ICCCommander");
    private static ICCCommander instance;
    private UICCpuReader ic;

    ICCCommander() {
        ic = DeviceHelper.me().getICReader();
    }

    static ChipCommander getInstance() {
        if (instance == null) instance = new ICCCommander();
        return instance;
    }

    @Override
    public byte[] powerOn() {
        BytesValue atr = new BytesValue();
        IntValue protocol = new IntValue();
        try {
            status = 0;
            // powerUp below runs even when this returns non-zero, so after powerOn status holds
            // only the powerUp code.
            status = ic.initModule(2, 1);
            LOG.trace("powerOn#ic.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}",
                            Integer.toHexString(status));
            status = ic.powerUp(atr, protocol);
            LOG.trace("powerOn#ic.powerUp(atr, protocol) = {}", Integer.toHexString(status));
            LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));
        } catch (RemoteException e) {
            LOG.error("powerOn ", e);
        }
        // A RemoteException is only logged, and status keeps the last code reached, which is 0 if
        // initModule itself threw.
        return atr.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            // The power-down code is only logged, so getStatus reads 0 after powerOff.
            int ret = ic.powerDown();
            LOG.trace("powerOff#ic.powerDown = {}", Integer.toHexString(ret));
        }
        catch (RemoteException e) {
            LOG.error("powerOff#ic.powerDown()", e);
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response = null;
        try {
            status = 0;
            response = ic.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#ic.exchangeApdu(command)", e);
        }
        return build(response);
    }

    @Override
    public void stop() {
    }
}

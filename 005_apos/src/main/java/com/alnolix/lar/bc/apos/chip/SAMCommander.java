/*
 * Drives a PSAM slot with the same power-up, APDU and power-down sequence as the contact reader.
 * It keeps one instance per slot index in an eight-entry table. getInstance creates a slot's
 * commander on first use, and each instance keeps its own status.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UPSamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SAMCommander extends ChipCommander {
    private static final Logger LOG = LoggerFactory.getLogger("SAMCommander");
    /**
     * Indexed 0 to 7; ChipCommander.getSAM subtracts 1, and an index outside this range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static SAMCommander []instances = new SAMCommander[8];
    private UPSamReader sam;

    private SAMCommander(int target) {
        sam = DeviceHelper.me().getPSamReader(target);
    }

    static ChipCommander getInstance(int target) {
        if (instances[target] == null) {
            try {
                // If the reader lookup throws, the error is logged, the slot stays null and null
                // is returned; the next call for that slot tries again.
                instances[target] = new SAMCommander(target);
            } catch (Exception e) {
                LOG.error("getInstance(target = [{}]) {}", target, e);
            }
        }
        return instances[target];
    }

    @Override
    public byte[] powerOn() {
        BytesValue atr = new BytesValue();
        IntValue protocol = new IntValue();
        try {
            status = 0;
            // powerUp still runs if this returns non-zero, so status after powerOn is the powerUp
            // code.
            status = sam.initModule(2, 1);
            LOG.trace("powerOn#sam.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}",
                            Integer.toHexString(status));
            status = sam.powerUp(atr, protocol);
            LOG.trace("powerOn#sam.powerUp(atr, protocol) = {}", Integer.toHexString(status));
            LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));
        } catch (RemoteException e) {
            LOG.error("powerOn ", e);
        }
        return atr.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            // The power-down code is only logged, so getStatus reads 0 after powerOff.
            int ret = sam.powerDown();
            LOG.trace("powerOff#sam.powerDown = {}", Integer.toHexString(ret));
        }
        catch (RemoteException e) {
            LOG.error("powerOff#sam.powerDown()", e);
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response = null;
        try {
            status = 0;
            response = sam.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#sam.exchangeApdu(command)", e);
        }
        return build(response);
    }

    @Override
    public void stop() {
    }
}

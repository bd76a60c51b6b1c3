/*
 * Encrypts data with a key held in the pinpad by calling UPinpad.calculateDes with the fixed
 * arguments shown.
 */
package com.alnolix.lar.bc.apos.pinpad;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MKSKSecure extends SecureMode {

    private static final Logger LOG = LoggerFactory.getLogger(MKSKSecure.class);

    private final UPinpad wkpan;

    MKSKSecure(UPinpad mksk) {
        this.wkpan = mksk;
    }

    @Override
    byte[] encrypt(byte[] data) {
        try {
            // The key algorithm is set on each call, just before calculateDes. A null result is
            // logged with getLastError() and, like a RemoteException, reaches the caller as null.
            wkpan.setKeyAlgorithm('T');
            byte[] aData = wkpan.calculateDes(0, new DESMode((byte) 0x00, (byte) 0x00), null, data);
            if (aData != null)
                return aData;
            else {
                LOG.error("secure (encrypting data). Err: {}", wkpan.getLastError());
                return null;
            }
        } catch (RemoteException e) {
            LOG.error("secure (error encrypting WKPAN data): ", e);
            return null;
        }
    }
}

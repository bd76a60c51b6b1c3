/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.OfflinePinVerify;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.PinPublicKey;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;

public interface UPinpad extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    int getLastError() throws RemoteException;

    boolean getKapMode(IntValue mode) throws RemoteException;

    boolean switchToWorkMode() throws RemoteException;

    boolean isKeyExist(int keyId) throws RemoteException;

    boolean loadEncKey(int keyType, int masterKeyId, int keyId, byte[] key, byte[] checkValue) throws RemoteException;

    boolean setKeyAlgorithm(char algorithm) throws RemoteException;

    byte[] calcKCV(int keyId) throws RemoteException;

    byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) throws RemoteException;

    boolean increaseDukptKsn(int keyId) throws RemoteException;

    byte[] getDukptCurKsn(int keyId) throws RemoteException;

    byte[] encryptMagTrack(int mode, int keyId, byte[] data) throws RemoteException;

    void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) throws RemoteException;

    void startOfflinePinEntry(Bundle param, OnPinEntryListener listener) throws RemoteException;

    void cancelPinEntry(int reason) throws RemoteException;

    boolean setPinEntryExtraConfig(Bundle config) throws RemoteException;

    boolean verifyOfflinePin(OfflinePinVerify verify, PinPublicKey publicKey, PinVerifyResult result) throws RemoteException;

    abstract class Stub extends Binder implements UPinpad {
        /**
         * In this stub, only a binder that is itself a UPinpad object in this process comes back;
         * any remote binder gives null, whereas generated AIDL code would wrap it in a proxy for
         * calls across processes.
         */
        public static UPinpad asInterface(IBinder binder) {
            return binder instanceof UPinpad ? (UPinpad) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
import com.usdk.apiservice.aidl.pinpad.KAPId;

/**
 * Entry interface of the device service, which hands out one binder for each device.
 */
public interface UDeviceService extends IInterface {

    void register(Bundle param, IBinder client) throws RemoteException;

    void unregister(Bundle param) throws RemoteException;

    void debugLog(Bundle param) throws RemoteException;

    String getVersion() throws RemoteException;

    IBinder getDeviceManager() throws RemoteException;

    IBinder getSerialPort(String device) throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getMagReader() throws RemoteException;

    IBinder getRFReader(Bundle param) throws RemoteException;

    IBinder getICReader(int slot, Bundle param) throws RemoteException;

    IBinder getPSamReader(int slot) throws RemoteException;

    IBinder getPinpad(KAPId kapId, int keySystem, String device) throws RemoteException;

    IBinder getEMV() throws RemoteException;

    IBinder getLed(Bundle param) throws RemoteException;

    IBinder getParamFile(String owner, String file) throws RemoteException;

    abstract class Stub extends Binder implements UDeviceService {
        public static UDeviceService asInterface(IBinder binder) {
            // Gives null for any binder not of this interface, unlike an AIDL-generated Stub,
            // which wraps a remote binder in a proxy.
            return binder instanceof UDeviceService ? (UDeviceService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnPinEntryListener extends IInterface {

    void onInput(int length, int key) throws RemoteException;

    void onConfirm(byte[] data, boolean isNonePin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub extends Binder implements OnPinEntryListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

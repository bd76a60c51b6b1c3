/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.magreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

public interface OnSwipeListener extends IInterface {

    void onSuccess(Bundle track) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onTimeout() throws RemoteException;

    abstract class Stub extends Binder implements OnSwipeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

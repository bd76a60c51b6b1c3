/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.paramfile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UParamFile extends IInterface {

    boolean isExists() throws RemoteException;

    String getString(String key, String defaultValue) throws RemoteException;

    abstract class Stub extends Binder implements UParamFile {
        public static UParamFile asInterface(IBinder binder) {
            return binder instanceof UParamFile ? (UParamFile) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UPrinter extends IInterface {

    abstract class Stub extends Binder implements UPrinter {
        public static UPrinter asInterface(IBinder binder) {
            return binder instanceof UPrinter ? (UPrinter) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

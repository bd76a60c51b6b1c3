/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface USerialPort extends IInterface {

    abstract class Stub extends Binder implements USerialPort {
        public static USerialPort asInterface(IBinder binder) {
            return binder instanceof USerialPort ? (USerialPort) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

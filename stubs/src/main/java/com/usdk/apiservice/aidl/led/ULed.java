/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.led;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ULed extends IInterface {

    void turnOn(int light) throws RemoteException;

    void turnOff(int light) throws RemoteException;

    abstract class Stub extends Binder implements ULed {
        public static ULed asInterface(IBinder binder) {
            return binder instanceof ULed ? (ULed) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

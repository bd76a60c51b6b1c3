/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.icreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;

public interface UICCpuReader extends IInterface {

    int initModule(int voltage, int powerMode) throws RemoteException;

    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;

    int powerDown() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    boolean isCardIn() throws RemoteException;

    void searchCard(OnInsertListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    abstract class Stub extends Binder implements UICCpuReader {
        public static UICCpuReader asInterface(IBinder binder) {
            return binder instanceof UICCpuReader ? (UICCpuReader) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

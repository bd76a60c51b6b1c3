/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.rfreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;

public interface URFReader extends IInterface {

    void searchCard(OnPassListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    int activate(int cardType, BytesValue response) throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    void halt() throws RemoteException;

    abstract class Stub extends Binder implements URFReader {
        public static URFReader asInterface(IBinder binder) {
            return binder instanceof URFReader ? (URFReader) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

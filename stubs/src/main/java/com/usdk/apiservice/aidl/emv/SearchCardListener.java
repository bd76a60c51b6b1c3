/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

public interface SearchCardListener extends IInterface {

    void onCardSwiped(Bundle track) throws RemoteException;

    void onCardInsert() throws RemoteException;

    void onCardPass(int cardType) throws RemoteException;

    void onTimeout() throws RemoteException;

    void onError(int error, String message) throws RemoteException;

    abstract class Stub extends Binder implements SearchCardListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

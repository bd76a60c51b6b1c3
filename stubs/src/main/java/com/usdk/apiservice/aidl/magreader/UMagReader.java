/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.magreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;

public interface UMagReader extends IInterface {

    void enableTrack(int tracks) throws RemoteException;

    void setTrackType(int type) throws RemoteException;

    void retainControlChar(boolean retain) throws RemoteException;

    void setLRCCheckEnabled(boolean enabled) throws RemoteException;

    void setTrackStatesChecked(boolean checked) throws RemoteException;

    void searchCard(int timeout, OnSwipeListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    abstract class Stub extends Binder implements UMagReader {
        public static UMagReader asInterface(IBinder binder) {
            return binder instanceof UMagReader ? (UMagReader) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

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
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.SearchCardListener;

public interface UEMV extends IInterface {

    void startEMV(Bundle param, EMVEventHandler handler) throws RemoteException;

    void startProcess(Bundle param, EMVEventHandler handler) throws RemoteException;

    void stopProcess() throws RemoteException;

    void stopEMV() throws RemoteException;

    void searchCard(Bundle param, int timeout, SearchCardListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    void respondCard() throws RemoteException;

    void halt() throws RemoteException;

    void responseEvent(String response) throws RemoteException;

    String getTLV(String tag) throws RemoteException;

    int setTLV(int kernelId, String tag, String value) throws RemoteException;

    int setTLVList(int kernelId, String tlvList) throws RemoteException;

    int setDOL(int type, String dol) throws RemoteException;

    int manageAID(int action, String aid, boolean partSelect) throws RemoteException;

    int manageAIDEx(int action, String aid, boolean partSelect, int kernelId) throws RemoteException;

    int manageRecCert(int action, RecoverCert cert) throws RemoteException;

    int setCAPubKey(CAPublicKey key) throws RemoteException;

    abstract class Stub extends Binder implements UEMV {
        /**
         * In this stub, a binder that is not itself a UEMV object, such as a remote binder from
         * the service, gives null; generated AIDL code instead wraps such a binder in a proxy.
         */
        public static UEMV asInterface(IBinder binder) {
            return binder instanceof UEMV ? (UEMV) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.TransData;
import java.util.List;

/**
 * Callbacks for the steps of an EMV transaction; its Stub returns itself as its binder.
 */
public interface EMVEventHandler extends IInterface {

    void onInitEMV() throws RemoteException;

    void onWaitCard(int flag) throws RemoteException;

    void onCardChecked(int cardType) throws RemoteException;

    void onAppSelect(boolean reselect, List<CandidateAID> list) throws RemoteException;

    void onFinalSelect(FinalData finalData) throws RemoteException;

    void onReadRecord(CardRecord cardRecord) throws RemoteException;

    void onCardHolderVerify(CVMMethod cvmMethod) throws RemoteException;

    void onOnlineProcess(TransData transData) throws RemoteException;

    void onEndProcess(int result, TransData transData) throws RemoteException;

    void onVerifyOfflinePin(int flag, byte[] random, CAPublicKey publicKey, OfflinePinVerifyResult result) throws RemoteException;

    void onObtainData(int command, byte[] data) throws RemoteException;

    void onSendOut(int command, byte[] data) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no asInterface and no call dispatch, so it works
     * only in-process.
     */
    abstract class Stub extends Binder implements EMVEventHandler {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

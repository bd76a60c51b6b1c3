/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal's EMV kernel
 */
class EmvKernel extends UEMV.Stub {

    static final String VERSION = "3.1.02";

    /** Registered AIDs with their kernel */
    final Map<String, Integer> aids = new HashMap<>();
    final List<CAPublicKey> caKeys = new ArrayList<>();
    final List<RecoverCert> revoked = new ArrayList<>();
    /** Terminal data set by the code */
    final Map<String, String> terminalTags = new HashMap<>();
    final Map<Integer, String> dols = new HashMap<>();

    /** A swiped card for a card search of the kernel */
    boolean swipe(TerminalHost.Card card) throws RemoteException {
        return false;
    }

    /** A card inserted or tapped */
    void presented(TerminalHost.Card card, boolean contactless) throws RemoteException {
        // the kernel's card search is told by the readers
    }

    @Override
    public void startEMV(Bundle param, EMVEventHandler handler) {
    }

    @Override
    public void startProcess(Bundle param, EMVEventHandler handler) {
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void stopEMV() {
    }

    @Override
    public void searchCard(Bundle param, int timeout, SearchCardListener listener) {
    }

    @Override
    public void stopSearch() {
    }

    @Override
    public void respondCard() {
    }

    @Override
    public void halt() {
    }

    @Override
    public void responseEvent(String response) {
    }

    @Override
    public String getTLV(String tag) {
        String v = terminalTags.get(tag);
        return v == null ? "" : v;
    }

    @Override
    public int setTLV(int kernelId, String tag, String value) {
        terminalTags.put(tag, value);
        return 0;
    }

    @Override
    public int setTLVList(int kernelId, String tlvList) {
        terminalTags.putAll(Tlv.parse(tlvList));
        return 0;
    }

    @Override
    public int setDOL(int type, String dol) {
        dols.put(type, dol);
        return 0;
    }

    @Override
    public int manageAID(int action, String aid, boolean partSelect) {
        if (action == 3) {
            aids.clear();
        }
        return 0;
    }

    @Override
    public int manageAIDEx(int action, String aid, boolean partSelect, int kernelId) {
        if (action == 1) {
            aids.put(aid, kernelId);
        }
        return 0;
    }

    @Override
    public int manageRecCert(int action, RecoverCert cert) {
        if (action == 1) {
            revoked.add(cert);
        } else if (action == 3) {
            revoked.clear();
        }
        return 0;
    }

    @Override
    public int setCAPubKey(CAPublicKey key) {
        caKeys.add(key);
        return 0;
    }
}

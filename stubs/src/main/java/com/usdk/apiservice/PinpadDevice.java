/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.OfflinePinVerify;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.PinPublicKey;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The terminal's pinpad over the key store of one KAP: 3DES keys, DUKPT keys and PIN entry
 */
class PinpadDevice extends UPinpad.Stub {

    /** Errors of the simulated pinpad */
    static final int ERROR_NO_KEY = 0xE1;
    static final int ERROR_CRYPTO = 0xE2;
    static final int ERROR_CLOSED = 0xE3;

    private static final byte[] PIN_VARIANT = Hex.bytes("00000000000000FF00000000000000FF");
    private static final byte[] DATA_VARIANT = Hex.bytes("0000000000FF00000000000000FF0000");
    private static final byte[] NRKGP_MASK = Hex.bytes("C0C0C0C000000000C0C0C0C000000000");

    /** The keys of one KAP */
    static class KeyStore {
        final Map<Integer, byte[]> keys = new HashMap<>();
        /** Current KSN of the DUKPT keys */
        final Map<Integer, byte[]> ksn = new HashMap<>();

        synchronized void inject(int index, byte[] key, byte[] initialKsn) {
            keys.put(index, key);
            if (initialKsn == null) {
                ksn.remove(index);
            } else {
                ksn.put(index, initialKsn);
            }
        }
    }

    private final KeyStore store;
    private boolean opened;
    private int lastError;
    /** The PIN keyed in for the offline PIN verification */
    String offlinePin;

    PinpadDevice(KeyStore store, int keySystem) {
        this.store = store;
    }

    @Override
    public boolean open() {
        opened = true;
        return true;
    }

    @Override
    public boolean close() {
        opened = false;
        return true;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public boolean getKapMode(IntValue mode) {
        // the KAP is always in work mode
        mode.setData(1);
        return true;
    }

    @Override
    public boolean switchToWorkMode() {
        return true;
    }

    @Override
    public boolean isKeyExist(int keyId) {
        synchronized (store) {
            return store.keys.containsKey(keyId);
        }
    }

    private byte[] key(int keyId) {
        synchronized (store) {
            byte[] key = store.keys.get(keyId);
            lastError = !opened ? ERROR_CLOSED : key == null ? ERROR_NO_KEY : 0;
            return opened ? key : null;
        }
    }

    @Override
    public boolean loadEncKey(int keyType, int masterKeyId, int keyId, byte[] key, byte[] checkValue) {
        byte[] master = key(masterKeyId);
        if (master == null || store.ksn.containsKey(masterKeyId)) {
            return false;
        }
        byte[] clear = des3(master, key, false, null);
        if (clear == null) {
            return false;
        }
        store.inject(keyId, clear, null);
        return true;
    }

    @Override
    public boolean setKeyAlgorithm(char algorithm) {
        return algorithm == 'T';
    }

    @Override
    public byte[] calcKCV(int keyId) {
        byte[] key = key(keyId);
        if (key == null) {
            return null;
        }
        byte[] kcv = new byte[3];
        System.arraycopy(des3(key, new byte[8], true, null), 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) {
        byte[] key = key(keyId);
        if (key == null) {
            return null;
        }
        return des3(key, data, mode.getCryptMode() == 0, mode.getChainMode() == 0 ? null : iv == null ? new byte[8] : iv);
    }

    @Override
    public boolean increaseDukptKsn(int keyId) {
        synchronized (store) {
            byte[] ksn = store.ksn.get(keyId);
            if (ksn == null) {
                lastError = ERROR_NO_KEY;
                return false;
            }
            int counter = counter(ksn) + 1;
            ksn[7] = (byte) ((ksn[7] & 0xE0) | ((counter >> 16) & 0x1F));
            ksn[8] = (byte) (counter >> 8);
            ksn[9] = (byte) counter;
            return true;
        }
    }

    @Override
    public byte[] getDukptCurKsn(int keyId) {
        synchronized (store) {
            byte[] ksn = store.ksn.get(keyId);
            return ksn == null ? null : ksn.clone();
        }
    }

    @Override
    public byte[] encryptMagTrack(int mode, int keyId, byte[] data) {
        byte[] key = transactionKey(keyId, DATA_VARIANT);
        return key == null ? null : des3(key, data, true, mode == 0 ? null : new byte[8]);
    }

    @Override
    public void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) {
        USDKDeviceService.startPinEntry(this, keyId, param, listener);
    }

    @Override
    public void startOfflinePinEntry(Bundle param, OnPinEntryListener listener) {
        USDKDeviceService.startPinEntry(this, -1, param, listener);
    }

    @Override
    public void cancelPinEntry(int reason) {
        USDKDeviceService.cancelPinEntry(this);
    }

    @Override
    public boolean setPinEntryExtraConfig(Bundle config) {
        USDKDeviceService.pinEntryExtraConfig = config;
        return true;
    }

    @Override
    public boolean verifyOfflinePin(OfflinePinVerify verify, PinPublicKey publicKey, PinVerifyResult result) {
        TerminalHost.Card card = USDKDeviceService.readers.inserted();
        if (card == null || offlinePin == null) {
            result.setAPDURet(Readers.ERROR_NO_CARD);
            return false;
        }
        // VERIFY with the plaintext PIN in a format 2 block
        StringBuilder block = new StringBuilder("2" + Integer.toHexString(offlinePin.length()) + offlinePin);
        while (block.length() < 16) {
            block.append('F');
        }
        byte[] answer = card.answer(Hex.bytes("0020008008" + block));
        result.setAPDURet(0);
        result.setSW1(answer[0] & 0xFF);
        result.setSW2(answer[1] & 0xFF);
        return true;
    }

    /**
     * The PIN block of an online PIN: ISO 9564 format 0, enciphered under the key
     */
    byte[] pinBlock(int keyId, String pin, byte[] panBlock) {
        StringBuilder pinField = new StringBuilder(String.format("0%X%s", pin.length(), pin));
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String pan = Hex.string(panBlock);
        byte[] panField = Hex.bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        byte[] clear = Hex.bytes(pinField.toString());
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        byte[] key;
        synchronized (store) {
            // each DUKPT PIN block takes the next key
            key = store.ksn.containsKey(keyId) && increaseDukptKsn(keyId) ? transactionKey(keyId, PIN_VARIANT) : key(keyId);
        }
        return key == null ? null : des3(key, clear, true, null);
    }

    private static int counter(byte[] ksn) {
        return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
    }

    /**
     * The DUKPT key of the current KSN (ANSI X9.24-1), with a variant
     */
    private byte[] transactionKey(int keyId, byte[] variant) {
        byte[] key;
        byte[] ksn;
        synchronized (store) {
            key = key(keyId);
            ksn = store.ksn.get(keyId);
        }
        if (key == null || ksn == null) {
            lastError = ERROR_NO_KEY;
            return null;
        }
        int counter = counter(ksn);
        byte[] reg = new byte[8];
        System.arraycopy(ksn, 2, reg, 0, 8);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] cur = key.clone();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                cur = nonReversible(cur, reg);
            }
        }
        for (int i = 0; i < 16; i++) {
            cur[i] ^= variant[i];
        }
        return cur;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] out = new byte[16];
        byte[] masked = key.clone();
        for (int i = 0; i < 16; i++) {
            masked[i] ^= NRKGP_MASK[i];
        }
        System.arraycopy(half(key, reg), 0, out, 8, 8);
        System.arraycopy(half(masked, reg), 0, out, 0, 8);
        return out;
    }

    private static byte[] half(byte[] key, byte[] reg) {
        byte[] left = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte) (reg[i] ^ key[8 + i]);
        }
        r = des(left, r);
        for (int i = 0; i < 8; i++) {
            r[i] ^= key[8 + i];
        }
        return r;
    }

    private static byte[] des(byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] des3(byte[] key, byte[] data, boolean encrypt, byte[] iv) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (iv == null) {
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
            } else {
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            lastError = ERROR_CRYPTO;
            return null;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The simulated terminal: its device manager, LEDs, parameter files, readers, pinpad and EMV
 * kernel. The card and the cardholder come from {@link TerminalHost}.
 */
public class USDKDeviceService extends Service {

    static final String VERSION = "4.7.2";
    static final String MODEL = "APOS A8";
    static final String SERIAL = "A8SIM000001";
    static final String FIRMWARE = "A8-SIM-1.0";
    /** The KAP the application is signed for */
    static final KAPId APP_KAP = new KAPId(1, 1);

    /* The terminal's hardware, one for every binding of the service */
    static final Readers readers = new Readers();
    static final Map<KAPId, PinpadDevice.KeyStore> keyStores = new HashMap<>();
    static final EmvKernel emv = new EmvKernel();
    /** LEDs 1 to 4, true when on */
    static final boolean[] leds = new boolean[5];

    private final UDeviceService.Stub binder = new UDeviceService.Stub() {

        @Override
        public void register(Bundle param, IBinder client) {
            // any client may use the simulated terminal
        }

        @Override
        public void unregister(Bundle param) {
            // nothing is kept per client
        }

        @Override
        public void debugLog(Bundle param) {
            // the simulated terminal keeps no log
        }

        @Override
        public String getVersion() {
            return VERSION;
        }

        @Override
        public IBinder getDeviceManager() {
            return deviceManager;
        }

        @Override
        public IBinder getSerialPort(String device) {
            return null;
        }

        @Override
        public IBinder getPrinter() {
            return null;
        }

        @Override
        public IBinder getMagReader() {
            return readers.mag;
        }

        @Override
        public IBinder getRFReader(Bundle param) {
            return readers.rf;
        }

        @Override
        public IBinder getICReader(int slot, Bundle param) {
            return readers.ic;
        }

        @Override
        public IBinder getPSamReader(int slot) {
            return slot >= 0 && slot < Readers.SAM_SLOTS ? readers.sam[slot] : null;
        }

        @Override
        public IBinder getPinpad(KAPId kapId, int keySystem, String device) {
            return new PinpadDevice(keyStore(kapId), keySystem);
        }

        @Override
        public IBinder getEMV() {
            return emv;
        }

        @Override
        public IBinder getLed(Bundle param) {
            return led;
        }

        @Override
        public IBinder getParamFile(String owner, String file) {
            return new ParamFile(new File(new File(getFilesDir(), "paramfiles/" + owner), file));
        }
    };

    private final UDeviceManager.Stub deviceManager = new UDeviceManager.Stub() {

        @Override
        public DeviceInfo getDeviceInfo() {
            // product mode
            return new DeviceInfo(MODEL, SERIAL, FIRMWARE, 1);
        }

        @Override
        public List<KAPId> getAppKapIdList() {
            return new ArrayList<>(Collections.singletonList(APP_KAP));
        }

        @Override
        public Bundle getSystemModulesVersion(List<String> moduleNames) {
            Bundle versions = new Bundle();
            for (String module : moduleNames) {
                if (module.equals("EMVKernel")) {
                    versions.putString(module, EmvKernel.VERSION);
                }
            }
            return versions;
        }
    };

    private final ULed.Stub led = new ULed.Stub() {

        @Override
        public void turnOn(int light) {
            leds[light] = true;
        }

        @Override
        public void turnOff(int light) {
            leds[light] = false;
        }
    };

    /** Extra settings of the PIN entry screen */
    static volatile Bundle pinEntryExtraConfig;
    private static PinEntry pendingPin;

    /** A PIN entry waiting for the cardholder */
    private static class PinEntry {
        final PinpadDevice pinpad;
        final int keyId;
        final Bundle param;
        final OnPinEntryListener listener;

        PinEntry(PinpadDevice pinpad, int keyId, Bundle param, OnPinEntryListener listener) {
            this.pinpad = pinpad;
            this.keyId = keyId;
            this.param = param;
            this.listener = listener;
        }
    }

    static synchronized void startPinEntry(PinpadDevice pinpad, int keyId, Bundle param, OnPinEntryListener listener) {
        pendingPin = new PinEntry(pinpad, keyId, param, listener);
        USDKDeviceService.class.notifyAll();
    }

    static synchronized void cancelPinEntry(PinpadDevice pinpad) {
        if (pendingPin != null && pendingPin.pinpad == pinpad) {
            pendingPin = null;
        }
    }

    /**
     * The cardholder keys in a PIN and confirms it, or cancels (null)
     */
    static boolean pinEntry(String digits) throws RemoteException, InterruptedException {
        PinEntry entry;
        synchronized (USDKDeviceService.class) {
            long end = System.currentTimeMillis() + 10000;
            while (pendingPin == null && System.currentTimeMillis() < end) {
                USDKDeviceService.class.wait(100);
            }
            entry = pendingPin;
            if (entry == null) {
                return false;
            }
            if (digits != null && !allowed(entry.param.getByteArray("pinLimit"), digits.length())) {
                // the pinpad takes no PIN of that length: the entry goes on
                return false;
            }
            pendingPin = null;
        }
        if (digits == null) {
            entry.listener.onCancel();
            return true;
        }
        for (int i = 1; i <= digits.length(); i++) {
            entry.listener.onInput(i, 0);
        }
        if (digits.isEmpty()) {
            entry.listener.onConfirm(null, true);
        } else if (entry.keyId < 0) {
            entry.pinpad.offlinePin = digits;
            entry.listener.onConfirm(null, false);
        } else {
            byte[] block = entry.pinpad.pinBlock(entry.keyId, digits, entry.param.getByteArray("panBlock"));
            if (block == null) {
                entry.listener.onError(PinpadDevice.ERROR_NO_KEY);
            } else {
                // the enciphered PIN block, as hexadecimal text
                entry.listener.onConfirm(Hex.string(block).getBytes(), false);
            }
        }
        return true;
    }

    /** Whether the PIN limits (lengths, 0 for none) take a PIN of that length */
    private static boolean allowed(byte[] limits, int length) {
        for (int i = 0; limits != null && i < limits.length; i++) {
            if (limits[i] == length) {
                return true;
            }
        }
        return false;
    }

    static synchronized PinpadDevice.KeyStore keyStore(KAPId kapId) {
        return keyStores.computeIfAbsent(kapId, k -> new PinpadDevice.KeyStore());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A parameter file of the terminal, in the properties form
     */
    static class ParamFile extends UParamFile.Stub {

        private final File file;

        ParamFile(File file) {
            this.file = file;
        }

        @Override
        public boolean isExists() {
            return file.isFile();
        }

        /** The file's entries, read at the first lookup */
        private Properties props;

        @Override
        public synchronized String getString(String key, String defaultValue) {
            if (props == null) {
                props = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    // an unreadable file has no entries
                }
            }
            return props.getProperty(key, defaultValue);
        }
    }
}

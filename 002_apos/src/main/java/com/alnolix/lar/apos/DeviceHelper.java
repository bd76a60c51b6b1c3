/*
 * Holds the single connection from the app to the device service and hands out its hardware
 * interfaces. init() stores the Context and starts the service, and bindService() binds and waits
 * for onServiceConnected. onServiceConnected registers this client, turns on debug logs and
 * arranges a rebind if the service dies. Each getter then asks the connected UDeviceService for
 * one binder and wraps it in its AIDL interface. Call init() before bindService(), and
 * bindService() before any getter, because the context and service fields are null until then.
 */
package com.alnolix.lar.apos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.icreader.UPSamReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.printer.UPrinter;
import com.usdk.apiservice.aidl.rfreader.URFReader;
import com.usdk.apiservice.aidl.serialport.USerialPort;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceHelper.class);

    /**
     * Bundle keys that login() sends to debugLog().
     */
    private static final String EMV_LOG = "emvLog";
    private static final String COMMON_LOG = "commonLog";

    /**
     * Action and package of the explicit intent used by init() and bindService().
     */
    private static final String ACTION_DEVICE_SERVICE = "com.usdk.apiservice";
    private static final String PACKAGE_DEVICE_SERVICE = "com.usdk.apiservice";

    /**
     * Created eagerly and never reassigned, so me() hands every caller this one instance.
     */
    private static DeviceHelper sInstance = new DeviceHelper();

    private Context mContext;
    private UDeviceService mDeviceService;

    /**
     * Set on connect and cleared on disconnect, binder death or unbind; bindService() and
     * unbindService() act only in the matching state.
     */
    private boolean isBindService;

    public static DeviceHelper me() {
        return sInstance;
    }

    /**
     * Returns true only when startService resolves to the expected service class, and false when
     * no service matched. The Context kept here is used later to bind and unbind.
     */
    public boolean init(Context context) {
        mContext = context;
        Intent intent = new Intent(ACTION_DEVICE_SERVICE);
        intent.setPackage(PACKAGE_DEVICE_SERVICE);
        ComponentName cn = mContext.startService(intent);
        return cn != null && cn.getClassName().equals("com.usdk.apiservice.USDKDeviceService");
    }

    /**
     * Starts with no permits; each onServiceConnected releases one and each waiting bindService()
     * takes one. A permit released while no caller is waiting stays, so the next wait returns at
     * once.
     */
    private Semaphore waiting = new Semaphore(0);
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service field is set and login() is called before the permit is released, so a
            // caller woken in bindService() finds a registered service.
            LOG.trace("onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");
            isBindService = true;
            mDeviceService = UDeviceService.Stub.asInterface(service);
            login();
            linkToDeath(service);
            waiting.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.trace("onServiceDisconnected() called with: name = [" + name + "]");
            isBindService = false;
        }

        private void linkToDeath(IBinder service) {
            try {
                // On binder death the flag is cleared first, because bindService() does nothing
                // while it is set. The rebind then waits up to 10 seconds on the thread that
                // delivers the death notice.
                service.linkToDeath(new IBinder.DeathRecipient() {

                    @Override
                    public void binderDied() {
                        LOG.debug("-------------binder service is dead!!!----------");
                        isBindService = false;
                        LOG.debug("-------------re binder service----------");
                        bindService();
                    }
                }, 0);
            } catch (RemoteException e) {
                LOG.error("linkToDeath: ", e);
            }
        }
    };

    /**
     * Returns true at once when already bound; otherwise it binds and waits up to 10 seconds for
     * the connection. The result is whether that wait succeeded, so a failed bind returns false
     * only after the full timeout. An interrupted wait returns the bind call's own result.
     */
    public boolean bindService() {
        if (!isBindService) {
            Intent intent = new Intent(ACTION_DEVICE_SERVICE);
            intent.setPackage(PACKAGE_DEVICE_SERVICE);
            boolean bindSucc = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            if (bindSucc)
                LOG.debug("-------------bind service success----------");
            else
                LOG.error("-------------bind service failed----------");
            try {
                bindSucc = this.waiting.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("bindService: ", e);
            }
            return bindSucc;
        }
        return true;
    }

    public void unbindService() {
        if (isBindService) {
            // logout() runs while the service is still bound, before unbindService drops the
            // connection.
            logout();
            LOG.debug("-------------unbind service success----------");
            mContext.unbindService(mConnection);
            isBindService = false;
        }
    }

    /**
     * Registers with a fresh Binder token, then enables EMV and common debug logging. A
     * RemoteException is only logged, so connection setup goes on.
     */
    public void login() {
        try {
            mDeviceService.register(null, new Binder());
            Bundle bundle = new Bundle();
            bundle.putBoolean(EMV_LOG, true);
            bundle.putBoolean(COMMON_LOG, true);
            mDeviceService.debugLog(bundle);
        } catch (RemoteException e) {
            LOG.error("login: ", e);
        }
    }

    public void logout() {
        try {
            mDeviceService.unregister(null);
        } catch (RemoteException e) {
            LOG.error("logout: ", e);
        }
    }

    /**
     * Every getter follows this pattern: any exception, including a NullPointerException when no
     * service is bound yet, is logged and becomes null, so callers must check the result.
     */
    public UDeviceManager getDeviceManager() {
        try {
            IBinder deviceManager = mDeviceService.getDeviceManager();
            return UDeviceManager.Stub.asInterface(deviceManager);
        } catch (Exception e) {
            LOG.error("getDeviceManager: ", e);
            return null;
        }
    }

    public USerialPort getSerial() {
        try {
            IBinder serialPort = mDeviceService.getSerialPort("USBD");
            return USerialPort.Stub.asInterface(serialPort);
        } catch (Exception e) {
            LOG.error("getSerial: ", e);
            return null;
        }
    }

    public UPrinter getPrinter() {
        try {
            IBinder printer = mDeviceService.getPrinter();
            return UPrinter.Stub.asInterface(printer);
        } catch (Exception e) {
            LOG.error("getPrinter: ", e);
            return null;
        }
    }
    public UMagReader getMagCardReader() {
        try {
            IBinder magReader = mDeviceService.getMagReader();
            return UMagReader.Stub.asInterface(magReader);
        } catch (Exception e) {
            LOG.error("getMagCardReader: ", e);
            return null;
        }
    }

    public URFReader getRFReader() {
        try {
            IBinder rfReader = mDeviceService.getRFReader(null);
            return URFReader.Stub.asInterface(rfReader);
        } catch (Exception e) {
            LOG.error("getRFReader: ", e);
            return null;
        }
    }

    public UICCpuReader getICReader() {
        try {
            IBinder icReader = mDeviceService.getICReader(4,null);
            return UICCpuReader.Stub.asInterface(icReader);
        } catch (Exception e) {
            LOG.error("getICReader: ", e);
            return null;
        }
    }

    public UPinpad getPinpad(int regionId, int kapId, int keySystem) {
        try {
            // Builds a KAPId from region and KAP and always asks for the "IPP" device; KeyMapper
            // passes its region, KAP and key system here.
            IBinder pinpad = mDeviceService.getPinpad(new KAPId(regionId, kapId), keySystem, "IPP");
            return UPinpad.Stub.asInterface(pinpad);
        } catch (Exception e) {
            LOG.error("getPinpad: ", e);
            return null;
        }
    }

    /**
     * Variant for callers that already hold a KAPId or use another device name.
     */
    public UPinpad getPinpad(KAPId kapId, int keySystem, String device) {
        try {
            IBinder pinpad = mDeviceService.getPinpad(kapId, keySystem, device);
            return UPinpad.Stub.asInterface(pinpad);
        } catch (Exception e) {
            LOG.error("getPinpad: ", e);
            return null;
        }
    }

    public UPSamReader getPSamReader(int slot) {
        try {
            IBinder samReader = mDeviceService.getPSamReader(slot);
            return UPSamReader.Stub.asInterface(samReader);
        } catch (Exception e) {
            LOG.error("getPSamReader: ", e);
            return null;
        }
    }

    public UParamFile getParamFile(String owner, String file) {
        try {
            IBinder paramFile = mDeviceService.getParamFile(owner, file);
            return UParamFile.Stub.asInterface(paramFile);
        } catch (Exception e) {
            LOG.error("getParamFile: ", e);
            return null;
        }
    }

    /**
     * @return the device service's version
     */
    public String build() {
        // Returns an empty string instead of null when the version cannot be read.
        try {
            return mDeviceService.getVersion();
        } catch (Exception e) {
            LOG.error("build: ", e);
            return "";
        }
    }

    public UEMV getEMV() {
        try {
            IBinder emv = mDeviceService.getEMV();
            return UEMV.Stub.asInterface(emv);
        } catch (Exception e) {
            LOG.error("getEMV: ", e);
            return null;
        }
    }

    public ULed getLed() {
        try {
            IBinder led = mDeviceService.getLed(null);
            return ULed.Stub.asInterface(led);
        } catch (Exception e) {
            LOG.error("getLed: ", e);
            return null;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import java.util.List;

public interface UDeviceManager extends IInterface {

    DeviceInfo getDeviceInfo() throws RemoteException;

    List<KAPId> getAppKapIdList() throws RemoteException;

    Bundle getSystemModulesVersion(List<String> moduleNames) throws RemoteException;

    abstract class Stub extends Binder implements UDeviceManager {
        public static UDeviceManager asInterface(IBinder binder) {
            return binder instanceof UDeviceManager ? (UDeviceManager) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.device;

public class DeviceInfo {

    private String model;
    private String serialNo;
    private String firmwareVersion;
    private int mode;

    public DeviceInfo(String model, String serialNo, String firmwareVersion, int mode) {
        this.model = model;
        this.serialNo = serialNo;
        this.firmwareVersion = firmwareVersion;
        this.mode = mode;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getMode() {
        return mode;
    }
}

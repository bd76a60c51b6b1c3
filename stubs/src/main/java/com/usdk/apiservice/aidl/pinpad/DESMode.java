/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class DESMode {

    private byte cryptMode;
    private byte chainMode;

    public DESMode(byte cryptMode, byte chainMode) {
        this.cryptMode = cryptMode;
        this.chainMode = chainMode;
    }

    public byte getCryptMode() {
        return cryptMode;
    }

    public byte getChainMode() {
        return chainMode;
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class OfflinePinVerify {

    private byte pinFormat;
    private int icToken;
    private byte cmdFormat;
    private byte[] random;

    public OfflinePinVerify(byte pinFormat, int icToken, byte cmdFormat, byte[] random) {
        this.pinFormat = pinFormat;
        this.icToken = icToken;
        this.cmdFormat = cmdFormat;
        this.random = random;
    }

    public byte getPinFormat() {
        return pinFormat;
    }

    public int getIcToken() {
        return icToken;
    }

    public byte getCmdFormat() {
        return cmdFormat;
    }

    public byte[] getRandom() {
        return random;
    }
}

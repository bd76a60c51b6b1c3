/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class OfflinePinVerifyResult {

    private int result;
    private int SW1;
    private int SW2;

    public OfflinePinVerifyResult() {
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getSW1() {
        return SW1;
    }

    public int getSW2() {
        return SW2;
    }

    public void setSW(int sw1, int sw2) {
        this.SW1 = sw1;
        this.SW2 = sw2;
    }
}

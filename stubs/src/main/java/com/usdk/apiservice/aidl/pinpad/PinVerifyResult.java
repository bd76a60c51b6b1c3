/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class PinVerifyResult {

    private int APDURet;
    private int SW1;
    private int SW2;

    public PinVerifyResult() {
    }

    public int getAPDURet() {
        return APDURet;
    }

    public void setAPDURet(int APDURet) {
        this.APDURet = APDURet;
    }

    public int getSW1() {
        return SW1;
    }

    public void setSW1(int SW1) {
        this.SW1 = SW1;
    }

    public int getSW2() {
        return SW2;
    }

    public void setSW2(int SW2) {
        this.SW2 = SW2;
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.data;

public class ApduResponse {

    private byte[] data;
    private int SW1;
    private int SW2;
    private int APDURet;

    public ApduResponse() {
    }

    public ApduResponse(byte[] data, int SW1, int SW2, int APDURet) {
        this.data = data;
        this.SW1 = SW1;
        this.SW2 = SW2;
        this.APDURet = APDURet;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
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

    public int getAPDURet() {
        return APDURet;
    }

    public void setAPDURet(int APDURet) {
        this.APDURet = APDURet;
    }
}

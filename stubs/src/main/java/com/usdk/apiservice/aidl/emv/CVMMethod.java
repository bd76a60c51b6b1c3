/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class CVMMethod {

    private byte CVM;
    private int PINTimes;
    private byte certType;
    private byte[] certNo;

    public CVMMethod() {
    }

    public CVMMethod(byte CVM, int PINTimes) {
        this.CVM = CVM;
        this.PINTimes = PINTimes;
    }

    public byte getCVM() {
        return CVM;
    }

    public int getPINTimes() {
        return PINTimes;
    }

    public byte getCertType() {
        return certType;
    }

    public byte[] getCertNo() {
        return certNo;
    }
}

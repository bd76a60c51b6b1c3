/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class RecoverCert {

    private byte index;
    private byte[] RID;
    private byte[] SN;

    public RecoverCert() {
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getRID() {
        return RID;
    }

    public void setRID(byte[] RID) {
        this.RID = RID;
    }

    public byte[] getSN() {
        return SN;
    }

    public void setSN(byte[] SN) {
        this.SN = SN;
    }
}

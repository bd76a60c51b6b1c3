/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class FinalData {

    private byte[] AID;
    private byte[] PID;
    private int kernelID;

    public FinalData(byte[] AID, byte[] PID, int kernelID) {
        this.AID = AID;
        this.PID = PID;
        this.kernelID = kernelID;
    }

    public byte[] getAID() {
        return AID;
    }

    public byte[] getPID() {
        return PID;
    }

    public int getKernelID() {
        return kernelID;
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

/**
 * Holds a card's record data, such as its PAN, expiry, AID and key index, as plain fields with
 * getters and setters.
 */
public class CardRecord {

    private int flowType;
    private byte[] AID;
    private byte[] pan;
    private int panSN;
    private int panSNFlag;
    private byte[] expiry;
    private int algorithmID;
    private byte pubKIndex;
    private byte[] ECIAC;
    private int SFI11;
    private byte[] RFU;

    public CardRecord() {
    }

    public int getFlowType() {
        return flowType;
    }

    public void setFlowType(int flowType) {
        this.flowType = flowType;
    }

    public byte[] getAID() {
        return AID;
    }

    public void setAID(byte[] AID) {
        this.AID = AID;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public int getPanSN() {
        return panSN;
    }

    public void setPanSN(int panSN) {
        this.panSN = panSN;
    }

    public int getPanSNFlag() {
        return panSNFlag;
    }

    public void setPanSNFlag(int panSNFlag) {
        this.panSNFlag = panSNFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public void setExpiry(byte[] expiry) {
        this.expiry = expiry;
    }

    public int getAlgorithmID() {
        return algorithmID;
    }

    public void setAlgorithmID(int algorithmID) {
        this.algorithmID = algorithmID;
    }

    public byte getPubKIndex() {
        return pubKIndex;
    }

    public void setPubKIndex(byte pubKIndex) {
        this.pubKIndex = pubKIndex;
    }

    public byte[] getECIAC() {
        return ECIAC;
    }

    public void setECIAC(byte[] ECIAC) {
        this.ECIAC = ECIAC;
    }

    public int getSFI11() {
        return SFI11;
    }

    public void setSFI11(int SFI11) {
        this.SFI11 = SFI11;
    }

    public byte[] getRFU() {
        return RFU;
    }

    public void setRFU(byte[] RFU) {
        this.RFU = RFU;
    }
}

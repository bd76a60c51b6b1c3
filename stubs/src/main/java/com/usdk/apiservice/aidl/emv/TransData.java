/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class TransData {

    private int ACType;
    private byte CID;
    private int flowType;
    private byte CVM;
    private byte[] PAN;
    private int panSn;
    private int panSnFlag;
    private byte[] expiry;
    private int balanceFlag;
    private byte[] balance;
    private byte[] ECIAC;
    private int ECIACFlag;
    private byte[] scriptResult;
    private byte[] TLVData;
    private byte[] MSDT1Data;
    private byte[] MSDT2Data;

    public TransData() {
    }

    public int getACType() {
        return ACType;
    }

    public void setACType(int ACType) {
        this.ACType = ACType;
    }

    public byte getCID() {
        return CID;
    }

    public void setCID(byte CID) {
        this.CID = CID;
    }

    public int getFlowType() {
        return flowType;
    }

    public void setFlowType(int flowType) {
        this.flowType = flowType;
    }

    public byte getCVM() {
        return CVM;
    }

    public void setCVM(byte CVM) {
        this.CVM = CVM;
    }

    public byte[] getPAN() {
        return PAN;
    }

    public void setPAN(byte[] PAN) {
        this.PAN = PAN;
    }

    public int getPanSn() {
        return panSn;
    }

    public void setPanSn(int panSn) {
        this.panSn = panSn;
    }

    public int getPanSnFlag() {
        return panSnFlag;
    }

    public void setPanSnFlag(int panSnFlag) {
        this.panSnFlag = panSnFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public void setExpiry(byte[] expiry) {
        this.expiry = expiry;
    }

    public int getBalanceFlag() {
        return balanceFlag;
    }

    public void setBalanceFlag(int balanceFlag) {
        this.balanceFlag = balanceFlag;
    }

    public byte[] getBalance() {
        return balance;
    }

    public void setBalance(byte[] balance) {
        this.balance = balance;
    }

    public byte[] getECIAC() {
        return ECIAC;
    }

    public void setECIAC(byte[] ECIAC) {
        this.ECIAC = ECIAC;
    }

    public int getECIACFlag() {
        return ECIACFlag;
    }

    public void setECIACFlag(int ECIACFlag) {
        this.ECIACFlag = ECIACFlag;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public void setScriptResult(byte[] scriptResult) {
        this.scriptResult = scriptResult;
    }

    public byte[] getTLVData() {
        return TLVData;
    }

    public void setTLVData(byte[] TLVData) {
        this.TLVData = TLVData;
    }

    public byte[] getMSDT1Data() {
        return MSDT1Data;
    }

    public void setMSDT1Data(byte[] MSDT1Data) {
        this.MSDT1Data = MSDT1Data;
    }

    public byte[] getMSDT2Data() {
        return MSDT2Data;
    }

    public void setMSDT2Data(byte[] MSDT2Data) {
        this.MSDT2Data = MSDT2Data;
    }
}

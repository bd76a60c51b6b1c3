/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.emv;

public class CandidateAID {

    private byte[] AID;
    private byte[] appLabel;
    private byte[] APN;
    private byte APID;
    private byte[] langPref;
    private byte issCTIndex;

    public CandidateAID(byte[] AID, byte[] appLabel, byte[] APN, byte APID, byte[] langPref, byte issCTIndex) {
        this.AID = AID;
        this.appLabel = appLabel;
        this.APN = APN;
        this.APID = APID;
        this.langPref = langPref;
        this.issCTIndex = issCTIndex;
    }

    public byte[] getAID() {
        return AID;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte[] getAPN() {
        return APN;
    }

    public byte getAPID() {
        return APID;
    }

    public byte[] getLangPref() {
        return langPref;
    }

    public byte getIssCTIndex() {
        return issCTIndex;
    }
}

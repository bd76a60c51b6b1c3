/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class PinPublicKey {

    public byte[] mRid;
    public byte[] mExp;
    public byte[] mExpiredDate;
    public byte[] mHash;
    public byte[] mMod;
    public byte mHasHash;
    public byte mIndex;

    public PinPublicKey() {
    }

    public byte[] getRid() {
        return mRid;
    }

    public void setRid(byte[] mRid) {
        this.mRid = mRid;
    }

    public byte[] getExp() {
        return mExp;
    }

    public void setExp(byte[] mExp) {
        this.mExp = mExp;
    }

    public byte[] getExpiredDate() {
        return mExpiredDate;
    }

    public void setExpiredDate(byte[] mExpiredDate) {
        this.mExpiredDate = mExpiredDate;
    }

    public byte[] getHash() {
        return mHash;
    }

    public void setHash(byte[] mHash) {
        this.mHash = mHash;
    }

    public byte[] getMod() {
        return mMod;
    }

    public void setMod(byte[] mMod) {
        this.mMod = mMod;
    }

    public byte getHasHash() {
        return mHasHash;
    }

    public void setHasHash(byte mHasHash) {
        this.mHasHash = mHasHash;
    }

    public byte getIndex() {
        return mIndex;
    }

    public void setIndex(byte mIndex) {
        this.mIndex = mIndex;
    }
}

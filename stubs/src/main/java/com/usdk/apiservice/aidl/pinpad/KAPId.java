/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class KAPId {

    private int regionId;
    private int kapNum;

    public KAPId(int regionId, int kapNum) {
        this.regionId = regionId;
        this.kapNum = kapNum;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getKapNum() {
        return kapNum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KAPId && ((KAPId) o).regionId == regionId && ((KAPId) o).kapNum == kapNum;
    }

    @Override
    public int hashCode() {
        return regionId * 31 + kapNum;
    }
}

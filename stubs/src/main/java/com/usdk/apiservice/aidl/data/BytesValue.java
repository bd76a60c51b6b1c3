/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.data;

public class BytesValue {

    private byte[] data;

    public BytesValue() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.aidl.pinpad;

public class DESMode {

    private byte mode;
    private byte operation;

    public DESMode(byte mode, byte operation) {
        this.mode = mode;
        this.operation = operation;
    }

    public byte getMode() {
        return mode;
    }

    public byte getOperation() {
        return operation;
    }
}

/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * just the members this project calls, so that its code can run off the terminal.
 */
package com.usdk.apiservice.limited.pinpad;

import android.content.Context;

import com.usdk.apiservice.aidl.pinpad.KAPId;

/**
 * The limited pinpad of a KAP: the project only builds it and hands it on.
 */
public class PinpadLimited {

    public PinpadLimited(Context context, KAPId kapId, int keySystem, String device) {
        // nothing to open until a limited operation is asked for
    }
}

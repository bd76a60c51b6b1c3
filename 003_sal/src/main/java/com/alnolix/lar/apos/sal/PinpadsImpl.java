/*
 * Immutable holder returned by KeyMapper.pinpad. Both handles refer to the same KAP, and the
 * getters return exactly the objects given at construction.
 */
package com.alnolix.lar.apos.sal;

import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.limited.pinpad.PinpadLimited;

public class PinpadsImpl implements Pinpads {

    private final UPinpad pinpad;
    private final PinpadLimited pinpadLimited;

    PinpadsImpl( UPinpad pinpad, PinpadLimited pinpadLimited ) {
        this.pinpad = pinpad;
        this.pinpadLimited = pinpadLimited;
    }

    @Override public UPinpad getPinpad() {
        return pinpad;
    }

    @Override public PinpadLimited getPinpadLimited() {
        return pinpadLimited;
    }
}

/*
 * Pairs the two pinpad handles that KeyMapper.pinpad resolves for one KAP.
 */
package com.alnolix.lar.apos.sal;

import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.limited.pinpad.PinpadLimited;

public interface Pinpads {
    UPinpad getPinpad();

    PinpadLimited getPinpadLimited();
}

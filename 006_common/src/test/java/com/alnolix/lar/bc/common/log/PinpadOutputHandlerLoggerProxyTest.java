package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.PinpadOutput;

import org.junit.Test;

public class PinpadOutputHandlerLoggerProxyTest {

    @Test
    public void resultForANullHandlerIsDropped() {
        // the driver's callback must not fail when the caller gave no handler
        PinpadOutputHandlerLoggerProxy.wrap(null).onPinpadResult(new PinpadOutput("DSP", 0));
    }
}

/*
 * Receives asynchronous pinpad results; NOTHING discards them and is the default when no handler
 * is set.
 */
package com.alnolix.lar.bc;

public interface PinpadOutputHandler {
    public static PinpadOutputHandler NOTHING = new PinpadOutputHandler(){
        @Override
        public void onPinpadResult(PinpadOutput result) {

        }
    };

    public void onPinpadResult(PinpadOutput result);
}

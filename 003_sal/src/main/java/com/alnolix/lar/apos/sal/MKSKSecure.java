/*
 * Wraps an already selected UPinpad as a SecureMode whose encrypt runs the pinpad's DES
 * calculation with key 0 after selecting algorithm 'T'. Null is returned both when the pinpad
 * yields no result, in which case its last error is logged, and when the remote call fails. The
 * caller chooses the pinpad and key context before calling build.
 */
package com.alnolix.lar.apos.sal;

import android.os.RemoteException;

import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings( "WeakerAccess" )
public class MKSKSecure extends SecureMode {

    private static final Logger LOG = LoggerFactory.getLogger("MKSKSecure");

    private final UPinpad wkpan;

    public static SecureMode build( UPinpad mksk ) {
        return new MKSKSecure( mksk );
    }

    private MKSKSecure( UPinpad mksk ) {
        wkpan = mksk;
    }

    @Override
    public byte[] encrypt( byte[] data ) {
        try {
            wkpan.setKeyAlgorithm( 'T' );
            // Passes key index 0, a DESMode built from two zero bytes, and a null third argument.
            // A null result is treated as failure.
            byte[] encrypted = wkpan.calculateDes( 0, new DESMode( (byte)0, (byte)0 ), null, data );
            if ( encrypted != null ) {
                return encrypted;
            } else {
                LOG.error( "secure (encrypting data). Err: {}", wkpan.getLastError() );
                return null;
            }
        } catch ( RemoteException e ) {
            LOG.error( "secure (error encrypting WKPAN data): ", e );
        }
        return null;
    }
}

/*
 * Resolves a (slot, type, mode) key request to a pair of pinpad handles: a UPinpad from
 * DeviceHelper and a PinpadLimited built on the same KAP. It relies on the map, the default
 * region/KAP and the key-id rules that KeyMapperCommon's constructor or load methods set up, so
 * those must run first. The mapped (reserved) KAP is tried first. If the key id is not present
 * there, KAP number 0 of the same region is returned instead.
 */
package com.alnolix.lar.apos.sal;

import android.content.Context;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.limited.pinpad.PinpadLimited;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyMapper extends KeyMapperCommon {
    private static final Logger LOG = LoggerFactory.getLogger("KeyMapper");

    public KeyMapper() {
        super();
    }

    public KeyMapper( Map< String, Object> properties ) {
        super( properties );
    }

    /**
     * Returns null when a map is loaded but has no entry for the request, when the fallback finds
     * no location, or when a remote call fails. Without a map, the region and KAP settled by the
     * constructor are used directly.
     */
    public Pinpads pinpad( Context context, int slot, int type, int mode ) {
        LOG.trace( "KeyMapper.pinpad({}, {}, {})", slot, type, mode );
        KeyLocation loc = null;
        try {
            UPinpad reserved;
            PinpadLimited pinpadLimited;
            if ( mMap == null ) {
                LOG.trace( "No KeyMap: returning defaults ({}, {})", mRegionId, mKAPId );
                KAPId kapIdObj = new KAPId( mRegionId, mKAPId );
                reserved = DeviceHelper.me().getPinpad( kapIdObj, modeToKS( mode ), "IPP" );
                pinpadLimited = new PinpadLimited( context, kapIdObj, modeToKS( mode ), "IPP" );
            } else {
                KeyInformation kf = new KeyInformation( slot, type, mode );
                loc = mMap.get( kf );
                if ( loc == null ) {
                    LOG.error( "{} does not exist in KeyMap !!!", kf );
                    return null;
                }
                LOG.trace( "Looking for key at ({}:{})", loc.region, loc.kap );
                KAPId kapIdObj = new KAPId( loc.region, loc.kap );
                reserved = DeviceHelper.me().getPinpad( kapIdObj, modeToKS( mode ), "IPP" );
                pinpadLimited = new PinpadLimited( context, kapIdObj, modeToKS( mode ), "IPP" );
            }
            // The pinpad must be open for isKeyExist. The finally below calls close() on it even
            // when this same handle is the one returned, so a caller receives it after close() has
            // run.
            reserved.open();
            try {
                // key() supplies the numeric id. With no map it is computed, for example slot 1
                // with TYPE_DATA gives 5 + 2 + 1 = 8. With a map it is the mapped id, or -1 when
                // the entry is absent.
                if ( reserved.isKeyExist( key( slot, type, mode ) ) ) {
                    return new PinpadsImpl( reserved, pinpadLimited );
                }
                LOG.info( "{} is mapped but not present in reserved KAP, returning shared KAP", loc );
                // Fallback keeps the default region but switches to KAP number 0.
                if ( mMap == null ) {
                    KAPId kapIdObj = new KAPId( mRegionId, 0 );
                    return new PinpadsImpl( DeviceHelper.me().getPinpad( kapIdObj, modeToKS( mode ), "IPP" ), new PinpadLimited( context, kapIdObj, modeToKS( mode ), "IPP" ) );
                }

                if ( loc != null ) {
                    // Fallback keeps the mapped region but switches to KAP number 0, ignoring the
                    // mapped KAP.
                    KAPId kapIdObj = new KAPId( loc.region, 0 );
                    return new PinpadsImpl( DeviceHelper.me().getPinpad( kapIdObj, modeToKS( mode ), "IPP" ), new PinpadLimited( context, kapIdObj, modeToKS( mode ), "IPP" ) );
                }
                LOG.error( "KeyLocation for ({}, {}, {}) is null where it shouldn't be", slot, type, mode );
            } finally {
                try {
                    reserved.close();
                } catch ( RemoteException e ) {
                }
            }
        } catch ( RemoteException e ) {
            // Catches RemoteException from getPinpad, open and isKeyExist. Failures of close() are
            // swallowed separately in the finally.
            LOG.error( "reserved.isKeyExist threw ", e );
        }
        return null;
    }
}

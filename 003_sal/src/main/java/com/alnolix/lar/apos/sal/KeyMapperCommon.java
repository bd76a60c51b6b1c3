/*
 * Builds and holds the key map that turns a (slot, key type, key mode) request into a key id plus
 * the region and KAP holding it, along with the working-key numbers for PIN, data and secure use.
 * The constructor settles a default region/KAP from the properties, the device's first application
 * KAP, or zero. It then fills the map from a device parameter file if one exists, or else from an
 * INI asset. Any failure falls back to reset(), which drops the map so key ids are computed by
 * formula instead. The load methods can later replace the map from other INI sources, and
 * subclasses read mMap, mRegionId and mKAPId directly.
 */
package com.alnolix.lar.apos.sal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KeyMapperCommon {

    private static final Logger LOG = LoggerFactory.getLogger("KeyMapperCommon");

    /**
     * Device mode values as returned by getMode(); MOCKUP_MODE forces every region and KAP to 0.
     */
    public static final int MANUFACTURE_MODE = 0;
    public static final int PRODUCT_MODE = 1;
    public static final int MAINTENANCE_MODE = 2;
    public static final int MOCKUP_MODE = 3;

    /**
     * Base of the computed key id used when no map is loaded: INIT + slot * 2 + type.
     */
    private static final int INIT = 5;
    private static final int PIN_SESSION_KEY = 3;
    private static final int DATA_SESSION_KEY = 4;

    private static final String KEYMAP_INI = "KEYMAP.INI";
    private static final String DEFAULT_KEYMAP_INI = "DEFAULT_KEYMAP.INI";
    private static final String WK_3DES_SECURE = "WK_3DES_SECURE";
    private static final String WK_3DES_PIN = "WK_3DES_PIN";
    private static final String WK_3DES_BLOCK = "WK_3DES_BLOCK";
    private static final String MK_3DES_PIN = "MK_3DES_PIN";
    private static final String MK_3DES_BLOCK = "MK_3DES_BLOCK";
    private static final String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private static final String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";
    private static final String DEFAULT_MAP = "Interno";
    private static final String PARAM_MAP = "Parâmetro";

    /**
     * After key() folds TYPE_SECURE into TYPE_DATA, only TYPE_PIN and TYPE_DATA take part in the
     * slot formula and map lookups.
     */
    public static final int TYPE_PIN = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_SECURE = 2;

    /**
     * Key-mode values stored in KeyInformation. The parsers only ever create entries for TDES_MKSK
     * and TDES_DUKPT, so with a loaded map the DES_ modes resolve to -1.
     */
    public static final int DES_MKSK = 0;
    public static final int TDES_MKSK = 1;
    public static final int DES_DUKPT = 2;
    public static final int TDES_DUKPT = 3;

    private static final int ENC_DES = -1;
    private static final int ENC_TDES = 0;

    /**
     * Null means "no map" and selects the formula in key() and the default KAP in
     * KeyMapper.pinpad.
     */
    protected Map< KeyInformation, KeyLocation> mMap;
    /**
     * Default region and KAP, also used by KeyLocation when an entry omits them. Both are 0 after
     * the no-argument constructor.
     */
    protected Integer mRegionId = 0;
    protected Integer mKAPId = 0;

    /**
     * Defaults from reset() are 3, 4 and 0. The parsers overwrite each one only when its property
     * is present, and a later load keeps any value it does not override.
     */
    private int wkPIN;
    private int wkDATA;
    private int wkSECURE;
    private String mKeyMapInfo;
    private String mIniFileName;

    /**
     * Leaves the map null, the working keys at their defaults and the region/KAP at 0, without
     * touching the device.
     */
    public KeyMapperCommon() {
        reset();
    }

    @SuppressWarnings( "WeakerAccess" )
    public KeyMapperCommon( Map< String, Object> properties ) {
        // Expects Integer values. Any other type throws ClassCastException, and a missing key
        // gives null, which is filled in below.
        mRegionId = (Integer)properties.get( "region" );
        mKAPId = (Integer)properties.get( "kap" );
        KAPId kap = null;
        try {
            // Only the first KAP in the list is chosen. An empty list or a RemoteException leaves
            // kap null, so missing properties fall to 0.
            List< KAPId> kaps = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if ( kaps.size() > 0 ) {
                LOG.trace( "KAPs available: {}", kaps.size() );
                for ( int i = 0; i < kaps.size(); i++ ) {
                    LOG.trace( " - {}: KAP({}:{})", i, kaps.get( i ).getRegionId(), kaps.get( i ).getKapNum() );
                }
                LOG.trace( "** chosen KAP: ({}:{})", kaps.get( 0 ).getRegionId(), kaps.get( 0 ).getKapNum() );
                kap = kaps.get( 0 );
            } else {
                LOG.warn( "No KAPs available !!!" );
            }
        } catch ( RemoteException e ) {
            LOG.error( "error getAppKapIdList: ", e );
        }
        if ( mRegionId == null ) {
            if ( kap != null ) {
                LOG.trace( "Property 'region' not present, setting default to {}", kap.getRegionId() );
                mRegionId = kap.getRegionId();
            } else {
                LOG.trace( "Property 'region' not present and signature not detected" );
                mRegionId = 0;
            }
        }
        if ( mKAPId == null ) {
            if ( kap != null ) {
                LOG.trace( "Property 'kap' not present, setting default to {}", kap.getKapNum() );
                mKAPId = kap.getKapNum();
            } else {
                LOG.trace( "Property 'kap' not present and signature not detected" );
                mKAPId = 0;
            }
        }
        // getMode() queries the device, and mock-up mode overrides even explicitly supplied region
        // and KAP values.
        if ( getMode() == MOCKUP_MODE ) {
            LOG.trace( "Mock-up mode detected -- overriding KAP to (0, 0)" );
            mRegionId = 0;
            mKAPId = 0;
        }

        // A context is required for the assets. This check comes after the KAP setup, so a missing
        // context still throws IllegalArgumentException after the device queries.
        Context context = (Context)properties.get( "context" );
        if ( context == null ) {
            throw new IllegalArgumentException();
        }

        String filename = (String)properties.get( "keymap" );
        if ( filename == null ) {
            filename = KEYMAP_INI;
        }

        // The parameter file is looked up under the requested name before the asset fallback below
        // can rename it.
        UParamFile param = DeviceHelper.me().getParamFile( "KEYMAPPER", filename );

        AssetManager assets = context.getResources().getAssets();
        InputStream is = null;
        try {
            // Opens and closes the asset only to test that it exists. If it is missing,
            // DEFAULT_KEYMAP.INI is read instead.
            assets.open( filename ).close();
        } catch ( IOException ex ) {
            filename = DEFAULT_KEYMAP_INI;
        }
        try {
            // A device parameter file takes precedence over any INI asset.
            if ( param.isExists() ) {
                LOG.trace( "Loading KeyMap from PARAM file {}", filename );
                processParam( param );
            } else {
                LOG.trace( "Loading KeyMap from INI file {}", filename );
                is = context.getAssets().open( filename );
                Properties props = new Properties();
                props.load( is );
                mIniFileName = filename;
                processIni( props );
            }
        } catch ( Exception e ) {
            // Any parse or remote error, including NumberFormatException from a bad number,
            // discards a partly built map through reset(). mRegionId and mKAPId keep their settled
            // values.
            LOG.debug( "Error Parsing KeyMap file, using default mapping. Cause is '{}'", e );
            reset();
        } finally {
            if ( is != null ) {
                try {
                    is.close();
                } catch ( IOException e ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Replaces the map with the file's contents. mIniFileName is set first so it becomes the
     * description shown by toString(). NumberFormatException is not caught here and reaches the
     * caller.
     */
    @SuppressWarnings( "unused" )
    public void load( File file ) throws IOException {
        try ( FileInputStream is = new FileInputStream( file ) ) {
            mIniFileName = file.getName();
            Properties props = new Properties();
            props.load( is );
            processIni( props );
        }
    }

    /**
     * Same as load(File), but the caller owns the stream and must close it.
     */
    @SuppressWarnings( "WeakerAccess" )
    public void load( String name, InputStream inputStream ) throws IOException {
        mIniFileName = name;
        Properties props = new Properties();
        props.load( inputStream );
        processIni( props );
    }

    /**
     * Restores the formula-based key ids and the default working keys. It does not reset the
     * region or KAP.
     */
    private void reset() {
        mMap = null;
        wkPIN = PIN_SESSION_KEY;
        wkDATA = DATA_SESSION_KEY;
        wkSECURE = ENC_TDES;
        mKeyMapInfo = DEFAULT_MAP;
    }

    /**
     * Mirrors processIni but reads the device parameter file. Missing names return the empty
     * default and are skipped. Only the MK_/DUKPT_ entries create map entries; the WK_ entries
     * only set working-key numbers.
     */
    private void processParam( UParamFile param ) throws RemoteException {
        LOG.trace( "KeyMapper.processParam" );
        mMap = new HashMap<>();
        mKeyMapInfo = PARAM_MAP;
        String data;
        data = param.getString( WK_3DES_SECURE, "" );
        if ( data != null && !data.isEmpty() ) {
            wkSECURE = Integer.parseInt( data );
        }
        data = param.getString( WK_3DES_PIN, "" );
        if ( data != null && !data.isEmpty() ) {
            wkPIN = Integer.parseInt( data );
        }
        data = param.getString( WK_3DES_BLOCK, "" );
        if ( data != null && !data.isEmpty() ) {
            wkDATA = Integer.parseInt( data );
        }
        data = param.getString( MK_3DES_PIN, "" );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_PIN, TDES_MKSK );
        }
        data = param.getString( MK_3DES_BLOCK, "" );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_DATA, TDES_MKSK );
        }
        data = param.getString( DUKPT_3DES_PIN, "" );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_PIN, TDES_DUKPT );
        }
        data = param.getString( DUKPT_3DES_BLOCK, "" );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_DATA, TDES_DUKPT );
        }
    }

    /**
     * A new map is created before parsing, so any entries loaded earlier are dropped even if this
     * file defines fewer keys.
     */
    private void processIni( Properties props ) {
        LOG.trace( "KeyMapper.processIni({})", mIniFileName );
        mMap = new HashMap<>();
        mKeyMapInfo = mIniFileName;
        String data;
        data = props.getProperty( WK_3DES_SECURE );
        if ( data != null && !data.isEmpty() ) {
            wkSECURE = Integer.parseInt( data );
        }
        data = props.getProperty( WK_3DES_PIN );
        if ( data != null && !data.isEmpty() ) {
            wkPIN = Integer.parseInt( data );
        }
        data = props.getProperty( WK_3DES_BLOCK );
        if ( data != null && !data.isEmpty() ) {
            wkDATA = Integer.parseInt( data );
        }
        data = props.getProperty( MK_3DES_PIN );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_PIN, TDES_MKSK );
        }
        data = props.getProperty( MK_3DES_BLOCK );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_DATA, TDES_MKSK );
        }
        data = props.getProperty( DUKPT_3DES_PIN );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_PIN, TDES_DUKPT );
        }
        data = props.getProperty( DUKPT_3DES_BLOCK );
        if ( data != null && !data.isEmpty() ) {
            processKey( data, TYPE_DATA, TDES_DUKPT );
        }
    }

    /**
     * Each ';'-separated entry's position becomes its slot number. Blank entries still use up a
     * slot. For example, "10;;12:3" maps slot 0 to id 10 and slot 2 to id 12 with KAP 3.
     */
    private void processKey( String data, int type, int mode ) {
        String[] keyInfos = data.split( "\\;" );
        for ( int i = 0; i < keyInfos.length; i++ ) {
            String keyLocation = keyInfos[ i ].trim();
            if ( !keyLocation.isEmpty() ) {
                KeyInformation keyInfo = new KeyInformation( i, type, mode );
                // Defaults come from the current mRegionId and mKAPId, so entries parsed after
                // construction use the settled values.
                KeyLocation keyLoc = new KeyLocation( keyLocation, mRegionId, mKAPId );
                LOG.debug( "KeyMapper.processKey({}, {}): {} -> {}", type, mode, keyInfo, keyLoc );
                mMap.put( keyInfo, keyLoc );
            }
        }
    }

    /**
     * Returns -1 when a loaded map has no entry, and callers pass that value straight on.
     */
    @SuppressWarnings( "WeakerAccess" )
    public int key( int slot, int type, int mode ) {
        // Secure keys share the data key's slot and map entry.
        if ( type == TYPE_SECURE ) {
            type = TYPE_DATA;
        }
        // Example: slot 0 with TYPE_PIN gives 5, and slot 2 with TYPE_DATA gives 5 + 4 + 1 = 10.
        if ( mMap == null ) {
            return INIT + ( slot * 2 ) + type;
        }
        KeyInformation kf = new KeyInformation( slot, type, mode );
        KeyLocation loc = mMap.get( kf );
        if ( loc == null ) {
            LOG.error( "{} does not exist in KeyMap", kf );
            return -1;
        }
        return loc.id;
    }

    /**
     * Any type other than the three TYPE_ constants throws IllegalArgumentException.
     */
    public int workingKey( int type ) {
        switch ( type ) {
            case TYPE_PIN:
                return wkPIN;
            case TYPE_DATA:
                return wkDATA;
            case TYPE_SECURE:
                return wkSECURE;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Only 0 and 1 are compared. KeyMapper passes key-mode values here, which share 0–3 with the
     * device modes, so DES_MKSK and TDES_MKSK give 0 and DES_DUKPT and TDES_DUKPT give 1.
     */
    protected int modeToKS( int mode ) {
        return ( mode == PRODUCT_MODE || mode == MANUFACTURE_MODE ) ? 0x00 : 0x01;
    }

    /**
     * Each call is a remote query. Any exception is treated as PRODUCT_MODE, so the constructor
     * and KeyLocation then do not apply mock-up overrides.
     */
    public int getMode() {
        try {
            DeviceInfo deviceInfo = DeviceHelper.me().getDeviceManager().getDeviceInfo();
            int mode = deviceInfo.getMode();
            LOG.trace( "KeyMapper.getMode() = {}", mode );
            return mode;
        } catch ( Exception e ) {
            LOG.error( "KeyMapper.getMode(): " + e.getMessage() + "; returning 1 (PRODUCT_MODE)", e );
            return PRODUCT_MODE;
        }
    }

    /**
     * Shows the map source (the internal default, the parameter-file label, or the INI name) and
     * the entry count.
     */
    @Override
    public String toString() {
        return String.format( Locale.US, "KeyMapper{ %s: %s }", mKeyMapInfo, mMap == null ? "<no map>" : Integer.toString( mMap.size() ) );
    }

    /**
     * HashMap key for mMap. Equality and hash cover all three fields, so the same slot with a
     * different type or mode is a separate entry.
     */
    class KeyInformation {

        int slot;
        int type;
        int mode;

        KeyInformation( int slot, int type, int mode ) {
            this.slot = slot;
            this.type = type;
            this.mode = mode;
        }

        @Override
        public boolean equals( Object o ) {
            if ( this == o ) {
                return true;
            }
            if ( o == null || getClass() != o.getClass() ) {
                return false;
            }

            KeyInformation that = (KeyInformation)o;

            return slot == that.slot && type == that.type && mode == that.mode;

        }

        /**
         * Example: (slot 1, type 0, mode 1) gives 31 * (31 * 1 + 0) + 1 = 962.
         */
        @Override
        public int hashCode() {
            int result = slot;
            result = 31 * result + type;
            result = 31 * result + mode;
            return result;
        }

        @Override
        public String toString() {
            return String.format( Locale.US, "KeyInformation{ slot=%d, type=%d, mode=%d }", slot, type, mode );
        }
    }

    /**
     * Where a mapped key lives: region and KAP select the pinpad, and id is the key number passed
     * to isKeyExist.
     */
    class KeyLocation {

        int region, kap, id;

        @SuppressWarnings( "WeakerAccess" )
        KeyLocation( String loc, int defaultRegion, int defaultKAP ) {
            // The text form is id[:kap[:region]]. Note that kap comes before region, and omitted
            // parts take the defaults. A non-numeric part throws NumberFormatException.
            String[] infos = loc.split( "\\:" );
            if ( infos.length > 0 ) {
                id = Integer.parseInt( infos[ 0 ] );
            }
            // Calls getMode() on the device once per parsed entry. In mock-up mode any given kap
            // and region are ignored and set to 0.
            if ( getMode() != MOCKUP_MODE ) {
                if ( infos.length > 1 ) {
                    kap = Integer.parseInt( infos[ 1 ] );
                } else {
                    kap = defaultKAP;
                }
                if ( infos.length > 2 ) {
                    region = Integer.parseInt( infos[ 2 ] );
                } else {
                    region = defaultRegion;
                }
            } else {
                kap = region = 0;
            }
        }

        /**
         * Parameter order here is region, kap, id, unlike the id:kap:region order of the text
         * form.
         */
        public KeyLocation( int region, int kap, int id ) {
            this.region = region;
            this.kap = kap;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.format( Locale.US, "KeyLocation{ region=%d, kapID=%d, keyID=%d }", region, kap, id );
        }
    }

}

/*
 * Resolves where pinpad keys live. The constructor reads a properties file from the app assets
 * into a map from (slot, key type, key mode) to a key id plus region and KAP values, and pinpad(),
 * key() and workingKey() answer lookups from it. When the file cannot be read or parsed, the map
 * is set to null and lookups fall back to fixed numbering with the constructor's region and KAP.
 * In MOCKUP_MODE, read from a system property, region and KAP are forced to 0 in the constructor
 * and in each parsed entry. DeviceHelper supplies the actual UPinpad objects.
 */
package com.alnolix.lar.bc.apos.pinpad;

import android.content.Context;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyMapper {
    private static final Logger LOG = LoggerFactory.getLogger(KeyMapper.class);
    public static final int MANUFACTURE_MODE = 0;
    public static final int PRODUCT_MODE = 1;
    public static final int MAINTENANCE_MODE = 2;
    public static final int MOCKUP_MODE = 3;

    /**
     * Base of the fallback key numbering that key() uses when no map was loaded.
     */
    private static final int INIT = 5;
    /**
     * Fallback working key numbers for PIN and data, set when loading the key map fails.
     */
    private static final int PIN_SESSION_KEY = 3;
    private static final int DATA_SESSION_KEY = 4;

    private static final String KEYMAP_INI = "KEYMAP.INI";

    /**
     * Property names for the three working key numbers; each value is parsed as a plain integer.
     */
    private static final String WK_3DES_SECURE = "WK_3DES_SECURE";
    private static final String WK_3DES_PIN = "WK_3DES_PIN";
    private static final String WK_3DES_BLOCK = "WK_3DES_BLOCK";

    /**
     * Properties naming master keys. Each value is a semicolon-separated list, and an entry's
     * position in the list is its slot.
     */
    private static final String MK_3DES_PIN = "MK_3DES_PIN";
    private static final String MK_3DES_BLOCK = "MK_3DES_BLOCK";

    private static final String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private static final String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";

    public static final int TYPE_PIN = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_SECURE = 2;

    public static final int DES_MKSK = 0;
    public static final int TDES_MKSK = 1;
    public static final int DES_DUKPT = 2;
    public static final int TDES_DUKPT = 3;

    private static final int ENC_DES = -1;
    private static final int ENC_TDES = 0;

    /**
     * Working key numbers returned by workingKey(). They stay 0 for properties the file leaves
     * out, and they take the fallback values when loading fails.
     */
    private int wkSECURE;
    private int wkDATA;
    private int wkPIN;

    /**
     * Null means fallback mode. Each lookup builds a new KeyInformation, so finding an entry
     * relies on that class's value-based equals and hashCode.
     */
    private Map<KeyInformation, KeyLocation> mMap;

    private Integer mRegionId = 0;
    private Integer mKAPId = 0;

    /**
     * Expects "context" to be an Android Context and "region" and "kap" to be Integer when
     * present. A missing context throws IllegalArgumentException before any file is read, while
     * every failure inside loading is caught and switches on the fallback.
     */
    public KeyMapper(Map<String, Object> parameters) {
        mRegionId = (Integer) parameters.get("region");
        mKAPId = (Integer) parameters.get("kap");
        if (mRegionId == null)
            mRegionId = 0;
        if (mKAPId == null)
            mKAPId = 0;
        // The mode is checked here for the constructor's own values; in MOCKUP_MODE the given
        // region and KAP are discarded.
        if (getMode() == MOCKUP_MODE) {
            mRegionId = 0;
            mKAPId = 0;
        }

        Context ctx = (Context) parameters.get("context");
        if (ctx == null) {
            throw new IllegalArgumentException();
        }

        String keymapFile = (String) parameters.get("keymap");
        if (keymapFile == null)
            keymapFile = KEYMAP_INI;

        // The map is created before parsing because processKey writes into it. An IOException from
        // a missing asset or a NumberFormatException from a bad number lands in the catch below,
        // which also discards any entries already added.
        try {
            this.mMap = new HashMap<>();
            processKeyMap(ctx, keymapFile);
        } catch (Exception e) {
            LOG.debug("Error Parsing KeyMap, using default mapping. ", e);

            this.mMap = null;
            // These fallback values replace whatever processKeyMap had parsed before it failed.
            wkPIN = PIN_SESSION_KEY;
            wkDATA = DATA_SESSION_KEY;
            wkSECURE = ENC_TDES;
        }
    }

    /**
     * Loads the asset as java.util.Properties, so it is read as KEY=value lines. A blank or absent
     * working key property leaves that field unchanged.
     */
    private void processKeyMap(Context ctx, String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = ctx.getAssets().open(file)) {
            p.load(in);
        }

        String wk_secure = p.getProperty(WK_3DES_SECURE);
        if (wk_secure != null && !wk_secure.isEmpty())
            wkSECURE = Integer.parseInt(wk_secure);

        String wk_pin = p.getProperty(WK_3DES_PIN);
        if (wk_pin != null && !wk_pin.isEmpty())
            wkPIN = Integer.parseInt(wk_pin);

        String wk_data = p.getProperty(WK_3DES_BLOCK);
        if (wk_data != null && !wk_data.isEmpty())
            wkDATA = Integer.parseInt(wk_data);

        String mk_pin = p.getProperty(MK_3DES_PIN);
        // Master key and DUKPT lists are stored only under the triple-DES modes, so a lookup with
        // DES_MKSK or DES_DUKPT finds no entry in the map.
        processKey(mk_pin, TYPE_PIN, TDES_MKSK);

        String mk_data = p.getProperty(MK_3DES_BLOCK);
        processKey(mk_data, TYPE_DATA, TDES_MKSK);

        String dukpt_pin = p.getProperty(DUKPT_3DES_PIN);
        processKey(dukpt_pin, TYPE_PIN, TDES_DUKPT);

        String dukpt_data = p.getProperty(DUKPT_3DES_BLOCK);
        processKey(dukpt_data, TYPE_DATA, TDES_DUKPT);
    }

    private void processKey(String data, int type, int mode) {
        // A kind of key that the file does not list has no entries.
        if (data == null)
            return;
        // Each item is a KeyLocation string, and its index is the slot. For "10;;12:1", slot 0
        // maps to id 10, slot 1 is empty and skipped, and slot 2 maps to id 12 with KAP 1.
        String[] keyInfos = data.split("\\;");
        for (int i = 0; i < keyInfos.length; i++) {
            String keyLocation = keyInfos[i].trim();
            if(!keyLocation.isEmpty()) {
                mMap.put(new KeyInformation(i, type, mode), new KeyLocation(keyLocation, mRegionId, mKAPId));
            }
        }
    }

    /**
     * In fallback mode slot and type are ignored and the constructor's region and KAP are used.
     * Otherwise an unmapped (slot, type, mode) yields null, which the caller must check.
     */
    public UPinpad pinpad(int slot, int type, int mode) {
        if (mMap == null)
            return DeviceHelper.me().getPinpad(mRegionId, mKAPId, modeToKS(mode));

        KeyLocation loc = mMap.get(new KeyInformation(slot, type, mode));
        if (loc == null)
            return null;

        return DeviceHelper.me().getPinpad(loc.region, loc.kap, modeToKS(mode));
    }

    public int key(int slot, int type, int mode) {
        // TYPE_SECURE shares the data key entries, so a secure lookup resolves like a TYPE_DATA
        // lookup for the same slot.
        if (type == TYPE_SECURE)
            type = TYPE_DATA;

        // Fallback numbering ignores mode. For example, slot 2 with TYPE_DATA gives 5 + 2*2 + 1 =
        // 10, and slot 0 gives 5 for PIN and 6 for data.
        if (mMap == null)
            return INIT + slot * 2 + type;

        KeyLocation loc = mMap.get(new KeyInformation(slot, type, mode));
        // -1 tells the caller that the key is unmapped.
        if (loc == null)
            return -1;
        return loc.id;
    }

    /**
     * An unknown type throws IllegalArgumentException instead of returning a default.
     */
    public int workingKey(int type) {
        switch (type) {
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

    // MK/SK modes use key system 0, DUKPT modes use key system 1
    private int modeToKS(int mode) {
        return (mode == DES_MKSK || mode == TDES_MKSK) ? 0 : 1;
    }

    /**
     * Calls android.os.SystemProperties.getInt through reflection, because that class is not in
     * the public SDK, with 1 as the default value. Any reflective failure is logged and also
     * yields PRODUCT_MODE.
     */
    private int getMode() {
        try {
            Class<?> clazz = getClass().getClassLoader().loadClass("android.os.SystemProperties");
            Method method = clazz.getMethod("getInt", String.class, int.class);
            Object property = method.invoke(clazz, "ro.epay.mode", 1);
            return (Integer) property;
        } catch (Exception e) {
            LOG.error("DeviceService.getMode(): " + e.getMessage() + "; returning 1 (PRODUCT_MODE)", e);
            return PRODUCT_MODE;
        }
    }

    /**
     * Map key. equals and hashCode cover all three fields, so a freshly built instance finds the
     * stored entry.
     */
    class KeyInformation {
        int slot;
        int type;
        int mode;

        public KeyInformation(int slot, int type, int mode) {
            this.slot = slot;
            this.type = type;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            KeyInformation that = (KeyInformation) o;

            if (this.slot != that.slot)
                return false;
            if (this.type != that.type)
                return false;
            if (this.mode != that.mode)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A 31-based hash over slot, type and mode, kept consistent with equals.
            int result = this.slot;
            result = 31 * result + this.type;
            result = 31 * result + this.mode;
            return result;
        }

        @Override
        public String toString() {
            return "KeyInformation{" +
                    "slot=" + slot +
                    ", type=" + type +
                    ", mode=" + mode +
                    '}';
        }
    }

    class KeyLocation {
        int region;
        int kap;
        int id;

        /**
         * Parses "id[:kap[:region]]". For example, "7:2" gives id 7, KAP 2 and the default region.
         * In MOCKUP_MODE, KAP and region are 0 whatever the string says, and getMode() is called
         * again for each entry. A non-numeric part throws NumberFormatException into the outer
         * constructor's catch.
         */
        public KeyLocation(String loc, int defaultRegion, int defaultKAP) {
            String[] infos = loc.split("\\:");
            if (infos.length > 0)
                this.id = Integer.parseInt(infos[0]);
            if (getMode() != MOCKUP_MODE) {
                if (infos.length > 1)
                    this.kap = Integer.parseInt(infos[1]);
                else
                    this.kap = defaultKAP;
                if (infos.length > 2)
                    this.region = Integer.parseInt(infos[2]);
                else
                    this.region = defaultRegion;
            } else {
                this.kap = 0;
                this.region = 0;
            }
        }

        /**
         * Takes region first, unlike the string form, which starts with the id.
         */
        public KeyLocation(int region, int kap, int id) {
            this.region = region;
            this.kap = kap;
            this.id = id;
        }

        @Override
        public String toString() {
            return "KeyLocation{" +
                    "region=" + region +
                    ", kap=" + kap +
                    ", id=" + id +
                    '}';
        }
    }
}

/*
 * Wraps one USDK pinpad handle to load and select keys, encrypt data, run online and offline PIN
 * entry, and verify offline PINs. The constructor fills default region and KAP properties from the
 * first KAP the device reports. init opens the pinpad and sets the key index and mode, and
 * encrypt, ksn, kcv, online and offline all rely on that state. abort closes the handle. The
 * secure field is replaced by either enableSecure overload and is then applied by the secure
 * methods. PinFacade sits between the device listener and the caller's listener, updating
 * PinpadCallbacks and writing the entry results into the supplied data fields.
 */
package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.apos.sal.MKSKSecure;
import com.alnolix.lar.apos.sal.Pinpads;
import com.alnolix.lar.apos.sal.RSASecure;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.OfflinePinVerify;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.PinPublicKey;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one open pinpad at a time, together with the key index and mode chosen by the
 * latest init.
 */
class APOSPinpadController implements Abortable {

    private static final Logger LOG = LoggerFactory.getLogger(APOSPinpadController.class);

    /**
     * Sent under the "param" key of every online and offline PIN entry bundle.
     */
    private static final int TIMEOUT = 60;

    private PinpadCallbacks mCallbacks;

    /**
     * Null until init opens a pinpad and null again after a successful abort; encrypt, ksn, kcv,
     * online, offline and verify dereference it without checking.
     */
    private UPinpad pinpad = null;

    private final KeyMapper mKeyMapper;

    /**
     * The caller's map, shared with this class: the constructor adds default region and KAP
     * entries to it, and init reads the Android context from it.
     */
    private final Map<String, Object> mProperties;
    private final Random rand;
    private final Pinpad owner;
    /**
     * Starts with no protection and is replaced by either enableSecure overload; both secure
     * methods delegate to it.
     */
    private SecureMode secure = SecureMode.NOTHING;
    /**
     * index is the key slot from KeyMapper, or the working-key slot after an MKSK working key is
     * loaded; mode is the key mode passed to the last init.
     */
    private int index, mode;
    /**
     * True exactly when setVisualImpairedParameters received a non-null bundle, which is then
     * stored in pinEntryExtraConfig.
     */
    private boolean reactionMode;
    private Bundle pinEntryExtraConfig;

    APOSPinpadController(Pinpad owner, Map<String, Object> properties, KeyMapper km, PinpadCallbacks callbacks) {
        super();
        this.mCallbacks = callbacks;
        this.mProperties = properties;
        this.mKeyMapper = km;
        this.owner = owner;
        this.rand = new SecureRandom();
        try {
            // Only the first KAP is used, and only for keys the caller has not already set. A
            // remote failure is just logged, so the object is still built without defaults.
            List<KAPId> kaps = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if (kaps.size() > 0) {
                LOG.trace("KAPs available: {}", kaps);
                KAPId kap = kaps.get(0);
                if (!mProperties.containsKey(Pinpad.PARAM_REGION)) {
                    LOG.trace("Property {} not present, setting default to {}", Pinpad.PARAM_REGION, kap.getRegionId());
                    mProperties.put(Pinpad.PARAM_REGION, kap.getRegionId());
                }
                if (!mProperties.containsKey(Pinpad.PARAM_KAP)) {
                    LOG.trace("Property {} not present, setting default to {}", Pinpad.PARAM_KAP, kap.getKapNum());
                    mProperties.put(Pinpad.PARAM_KAP, kap.getKapNum());
                }
            } else {
                LOG.warn("No KAPs available");
            }
        } catch (RemoteException e) {
            LOG.error("APOSPinpadController: ", e);
        }
    }

    /**
     * The single "S" pattern prints milliseconds with no padding, so the string is eight date
     * digits followed by one to three digits. The RSA enableSecure copies only the first 9 bytes:
     * the date plus the leading millisecond digit.
     */
    private static byte[] sequenceNumber() {
        return new SimpleDateFormat("ddMMyyyyS", Locale.US).format(new Date()).getBytes();
    }

    /**
     * Lists each allowed PIN length, with a leading 0 when bypass is allowed. For example,
     * range(4, 6, true) gives {0, 4, 5, 6}, an array of size 6-4+1+1 = 4.
     */
    private static byte[] range(int min, int max, boolean allowBypass) {
        byte[] ret = new byte[max - min + 1 + (allowBypass ? 1 : 0)];
        int count = 0;
        if (allowBypass) ret[count++] = 0;
        for (int i = min; i <= max; i++) ret[count++] = (byte) i;
        return ret;
    }

    /**
     * Returns a Pinpad status code. The steps run in order: close any old handle, get a new one
     * from KeyMapper, open it, check the KAP mode, resolve and check the key index, then
     * optionally load an MKSK working key.
     */
    int init(int type, int slot, int mode, byte[] workingKey) {
        this.mode = mode;
        LOG.debug("Asking for key [{} {} {}]", slot, type, mode);
        // This rejection happens before the previous pinpad is touched, so any earlier handle
        // stays open and in use.
        if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.DES_DUKPT) {
            LOG.trace("DES is not supported");
            return Pinpad.PP_ERRPIN;
        }
        // If closing fails, init returns early and the old handle stays in the field.
        if (pinpad != null) {
            LOG.info("init: pinpad is not null");
            try {
                LOG.debug("closing previous pinpad {}", pinpad.close());
            } catch (RemoteException e) {
                LOG.error("init (close): ", e);
                return Pinpad.PP_EXECERR;
            }
        }
        // The context must already be in the properties under PARAM_CONTEXT, because KeyMapper
        // needs it to choose the pinpad.
        Pinpads pinpads = mKeyMapper.pinpad((Context) mProperties.get(Pinpad.PARAM_CONTEXT), slot, type, mode);
        pinpad = pinpads == null ? null : pinpads.getPinpad();
        if (pinpad == null) {
            LOG.info("init: pinpad is null");
            LOG.error("Key [{} {} {}] does not exists in KeyMapper", slot, type == KeyMapper.TYPE_DATA ? "DADOS" : "PIN", mode == KeyMapper.TDES_MKSK ? "MKSK 3DES" : "DUKPT 3DES");
            return Pinpad.PP_ERRPIN;
        }
        LOG.info("init: pinpad is not null");
        try {
            LOG.debug("open pinpad {}", pinpad.open());
        } catch (RemoteException e) {
            LOG.error("init (open): ", e);
            return Pinpad.PP_EXECERR;
        }
        {
            try {
                IntValue kapMode = new IntValue(-1);
                LOG.debug("pinpad.getKapMode = {}", pinpad.getKapMode(kapMode));
                // A KAP mode other than 1 is only logged, and init carries on.
                if (kapMode.getData() != 1) {
                    LOG.error("pinpad is not in WorkMode, mode is {}", kapMode.getData());
                }
            } catch (RemoteException e) {
                LOG.error("pinpad.getKapMode: ", e);
                return Pinpad.PP_EXECERR;
            }
        }
        // A result of -1 means KeyMapper has no key for this slot, type and mode.
        index = mKeyMapper.key(slot, type, mode);
        try {
            if (index == -1 || !pinpad.isKeyExist(index)) {
                LOG.error("init: key {} does *not* exists in Secure Area", index);
                return Pinpad.PP_ERRPIN;
            }
        } catch (RemoteException e) {
            LOG.error("init: ", e);
            return Pinpad.PP_EXECERR;
        }
        // With a 16-byte encrypted working key, the key is loaded under the master index into
        // KeyMapper's working slot for this type, and index moves to that slot so encrypt and kcv
        // use it. With no working key, index stays on the master key.
        if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK) {
            final int loadingKeyType = type == KeyMapper.TYPE_PIN ? 2 : 4;
            if (workingKey != null) {
                if (workingKey.length != 16) {
                    LOG.error("init (mksk wm): working key with wrong size");
                    return Pinpad.PP_INVPARM;
                }
                try {
                    if (pinpad.loadEncKey(loadingKeyType, index, mKeyMapper.workingKey(type), workingKey, null)) {
                        this.index = mKeyMapper.workingKey(type);
                        return Pinpad.PP_OK;
                    } else {
                        LOG.error("init: problem loading key. Err: {}", pinpad.getLastError());
                        return Pinpad.PP_ERRPIN;
                    }
                } catch (RemoteException e) {
                    LOG.error("init (mksk load): ", e);
                    return Pinpad.PP_EXECERR;
                }
            }
        }
        return Pinpad.PP_OK;
    }

    /**
     * The data first passes through the current secure mode. An om of 0 selects operation 0, and
     * any other value selects 1. In DUKPT mode the KSN is advanced before each encryption, so no
     * two calls share a KSN. A null device result is logged and returned as is.
     */
    byte[] encrypt(byte[] data, int om) throws RemoteException {
        byte opMode = om == 0 ? (byte) 0 : (byte) 1;
        byte[] ret;
        pinpad.setKeyAlgorithm('T');
        data = secure(data);
        if (mode == KeyMapper.DES_DUKPT || mode == KeyMapper.TDES_DUKPT) {
            pinpad.increaseDukptKsn(index);
            ret = pinpad.encryptMagTrack(opMode, index, data);
        } else {
            ret = pinpad.calculateDes(index, new DESMode((byte) 0, opMode), null, data);
        }
        if (ret == null) {
            LOG.error("encrypt err {}", pinpad.getLastError());
        }
        return ret;
    }

    /**
     * Reuses init with the secure key type. On PP_OK (0), protection is built over the newly
     * opened pinpad, which also replaces the handle used by later calls until the next init.
     */
    int enableSecure(int keyIndex, int mode, byte[] encriptedKey) {
        int ret = init(KeyMapper.TYPE_SECURE, keyIndex, mode, encriptedKey);
        if (ret == 0) {
            LOG.info("Changed to Secure Mode");
            secure = MKSKSecure.build(pinpad);
        }
        return ret;
    }

    /**
     * Builds a 128-byte block: 'T', '1', then 9 sequence bytes at offsets 2–10, then the 32 hex
     * characters of a fresh 16-byte random key at offsets 11–42, then 'X' at offset 127, with
     * zeros in between. The block is RSA-encrypted without padding under the given modulus and
     * exponent, and the ciphertext is returned.
     */
    byte[] enableSecure(byte[] mod, byte[] exp) {
        final byte[] key = new byte[16];
        final byte[] cert = new byte[128];
        rand.nextBytes(key);
        cert[0] = 'T';
        cert[1] = '1';
        System.arraycopy(sequenceNumber(), 0, cert, 2, 9);
        System.arraycopy(BytesUtil.bytes2HexString(key).getBytes(), 0, cert, 11, 32);
        cert[127] = 'X';
        byte[] ret;
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, mod), new BigInteger(1, exp));
            PublicKey pub = kf.generatePublic(spec);
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            ret = cipher.doFinal(cert);
        } catch (Exception e) {
            // On any failure the method returns null and leaves the secure mode unchanged.
            LOG.error("enableSecure (encrypting wkpan): ", e);
            return null;
        }
        LOG.info("Changed to Secure Mode");
        // Local protection uses the plain random key; the caller receives only its RSA-encrypted
        // form.
        secure = RSASecure.build(key);
        return ret;
    }

    byte[] secure(byte[] data) {
        return secure.protect(data);
    }

    String secure(String data, boolean isOutput) {
        return secure.protect(data, isOutput);
    }

    /**
     * Returns 10 zero bytes unless the key mode is DUKPT, in which case the device's current KSN
     * is returned.
     */
    byte[] ksn() throws RemoteException {
        byte[] ksn = new byte[10];
        if (mode == KeyMapper.DES_DUKPT || mode == KeyMapper.TDES_DUKPT) {
            ksn = pinpad.getDukptCurKsn(index);
        }
        return ksn;
    }

    /**
     * Returns 10 zero bytes unless the key mode is MKSK, in which case the device computes the
     * check value for the current index.
     */
    byte[] kcv() throws RemoteException {
        byte[] kcv = new byte[10];
        if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK) {
            kcv = pinpad.calcKCV(index);
        }
        return kcv;
    }

    /**
     * Normalizes the PAN to 16 characters before hex decoding. A longer PAN keeps its rightmost 16
     * digits. A shorter one is left-padded with zeros, so "12345678901234" becomes
     * "0012345678901234", which decodes to an 8-byte panBlock.
     */
    void online(int min, int max, PinFacade listener, String pan, boolean bypass) throws RemoteException {
        if (pan.length() > 16) {
            pan = pan.substring(pan.length() - 16, pan.length());
        } else  if (pan.length() < 16) {
            pan = String.format(Locale.US, "%16s", pan).replace(' ', '0');
        }
        Bundle param = new Bundle();

        // The extra config is pushed to the device before the request is flagged, so the device
        // already holds it when entry starts.
        if (reactionMode) {
            setPinEntryExtraConfig();
            param.putInt("reactionMode", Integer.MIN_VALUE);
        }

        param.putBoolean("isOnline", true);
        param.putByteArray("panBlock", BytesUtil.hexString2Bytes(pan));
        param.putInt("param", TIMEOUT);
        // Lists the accepted PIN lengths, as built by range.
        param.putByteArray("pinLimit", range(min, max, bypass));
        LOG.info("startPinEntry({})", param);
        pinpad.startPinEntry(index, param, listener);
    }

    void online(int min, int max, PinFacade listener, String pan) throws RemoteException {
        // Bypass is read from the owner's properties and defaults to false when absent.
        boolean bypass = this.owner.getPropertiesBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false);
        online(min, max, listener, pan, bypass);
    }

    void online(PinFacade listener, String pan) throws RemoteException {
        // Allows PINs of 4 to 12 digits.
        online(4, 12, listener, pan);
    }

    /**
     * Works like online, but with no PAN block or isOnline flag, a fixed length range of 4 to 12,
     * and no key index.
     */
    void offline(PinFacade listener) throws RemoteException {
        boolean bypass = this.owner.getPropertiesBoolean(Pinpad.PARAM_BYPASS_ALLOWED, false);
        Bundle param = new Bundle();

        if (reactionMode) {
            setPinEntryExtraConfig();
            param.putInt("reactionMode", Integer.MIN_VALUE);
        }

        param.putInt("param", TIMEOUT);
        param.putByteArray("pinLimit", range(4, 12, bypass));
        LOG.info("startOfflinePinEntry({})", param);
        pinpad.startOfflinePinEntry(param, listener);
    }

    /**
     * A flag of 1 selects enciphered verification using the copied CA key fields; any other flag
     * sends an empty PinPublicKey with format 0. SW1 and SW2 are always copied. An APDU result of
     * -26 or -25 is stored as 0, yet the method still returns false, because true is returned only
     * for exactly 0.
     */
    boolean verify(int flag, byte[] random, CAPublicKey publicKey, OfflinePinVerifyResult result) throws RemoteException {
        PinPublicKey pinPublicKey = new PinPublicKey();
        byte fmtOfPin = (flag == 1) ? (byte) 1 : (byte) 0;
        if (flag == 1) {
            pinPublicKey.setRid(publicKey.getRid());
            pinPublicKey.setExp(publicKey.getExp());
            pinPublicKey.setExpiredDate(publicKey.getExpDate());
            pinPublicKey.setHash(publicKey.getHash());
            pinPublicKey.setHasHash(publicKey.getHashFlag());
            pinPublicKey.setIndex(publicKey.getIndex());
            pinPublicKey.setMod(publicKey.getMod());
        }

        int icToken = 0;
        byte cmdFmt = 0;
        OfflinePinVerify offlinePinVerify = new OfflinePinVerify(fmtOfPin, icToken, cmdFmt, random);
        PinVerifyResult pinVerifyResult = new PinVerifyResult();
        boolean ret = pinpad.verifyOfflinePin(offlinePinVerify, pinPublicKey, pinVerifyResult);
        LOG.trace("verifyOfflinePin: {}, {}", ret, USDKDescriber.describeObject(pinVerifyResult));
        int apduRet = pinVerifyResult.getAPDURet();
        int sw1 = pinVerifyResult.getSW1();
        int sw2 = pinVerifyResult.getSW2();
        result.setSW(sw1, sw2);
        if (apduRet == -26 || apduRet == -25) {
            result.setResult(0);
        } else {
            result.setResult(apduRet);
        }
        return (apduRet == 0);
    }

    /**
     * Cancels entry before closing. If either call throws, the field stays non-null but true is
     * still returned. False means no pinpad was open.
     */
    public boolean abort() {
        if (pinpad != null) {
            LOG.info("abort: pinpad is not null");
            try {
                pinpad.cancelPinEntry(1);
                pinpad.close();
                pinpad = null;
                LOG.info("abort: pinpad is null");
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when there is no pinpad or no stored bundle. The device's result is only
     * logged.
     */
    public void setPinEntryExtraConfig() {
        LOG.info("setPinEntryExtraConfig: pinEntryExtraConfig={}", pinEntryExtraConfig);
        boolean success = false;
        if (pinpad == null) {
            LOG.info("setPinEntryExtraConfig: pinpad is null");
        } else {
            if (pinEntryExtraConfig != null) {
                try {
                    success = pinpad.setPinEntryExtraConfig(pinEntryExtraConfig);
                } catch (RemoteException e) {
                    LOG.error("setPinEntryExtraConfig: RemoteException", e);
                }
            }
        }
        LOG.info("setPinEntryExtraConfig: success={}", success);
    }

    /**
     * Passing null turns reaction mode off; any bundle turns it on and is kept for the next PIN
     * entry.
     */
    public void setVisualImpairedParameters(Bundle bundle) {
        LOG.info("setVisualImpairedParameters: bundle={}", bundle);

        if (bundle == null) {
            reactionMode = false;
        } else {
            reactionMode = true;
        }
        pinEntryExtraConfig = bundle;

        LOG.info("setVisualImpairedParameters: reactionMode={}", reactionMode);
    }

    /**
     * The constructors call the callbacks right away, announcing PIN_STARTING and showing the
     * entry screen with zero digits. Null presence, pin or ksn fields are skipped in onConfirm.
     */
    static class PinFacade extends OnPinEntryListener.Stub {
        private final OnPinEntryListener listener;
        private final DataNumber presence;
        private final DataHex pin;
        private final DataHex ksn;
        private final APOSPinpadController controller;
        private final String message;
        private final long amount;

        public PinFacade(APOSPinpadController controller, String message, long amount, DataNumber presence, DataHex pin, DataHex ksn, OnPinEntryListener listener) {
            this.controller = controller;
            this.listener = listener;
            this.message = message;
            this.amount = amount;
            this.presence = presence;
            this.pin = pin;
            this.ksn = ksn;
            controller.mCallbacks.onShowMessage(PinpadCallbacks.PIN_STARTING, null);
            controller.mCallbacks.onShowPinEntry(message, amount, 0);
        }

        public PinFacade(APOSPinpadController controller, String message, long amount, DataHex pin, DataHex ksn, OnPinEntryListener listener) {
            this(controller, message, amount, null, pin, ksn, listener);
        }

        public PinFacade(APOSPinpadController controller, long amount, DataNumber presence, DataHex pin, DataHex ksn, OnPinEntryListener listener) {
            this(controller, null, amount, presence, pin, ksn, listener);
        }

        public PinFacade(APOSPinpadController controller, long amount, DataNumber presence, OnPinEntryListener listener) {
            this(controller, null, amount, presence, null, null, listener);
        }

        /**
         * A non-zero reply from the callbacks ends entry: that code goes to the listener as an
         * error, the controller aborts, and the keystroke is not forwarded.
         */
        @Override
        public void onInput(int pinLen, int c) {
            int ret = controller.mCallbacks.onShowPinEntry(message, amount, pinLen);
            if (ret != 0) {
                try {
                    listener.onError(ret);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
                controller.abort();
            } else {
                try {
                    listener.onInput(pinLen, c);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
            }
        }

        @Override
        public void onError(int e) {
            int ret = Pinpad.PP_INTERR;
            if (e == 65281) ret = Pinpad.PP_TIMEOUT;
            else if (e == 38) ret = Pinpad.PP_PINBUSY;
            try {
                listener.onError(ret);
            } catch (RemoteException e1) {
                LOG.error("onlinePin#onError", e1);
            }
            controller.abort();
        }

        @Override
        public void onConfirm(byte[] data, boolean isNonePin) {
            String bloco = (data == null) ? "" : BytesUtil.fromBytes(data);
            if (presence != null) {
                if (isNonePin) {
                    presence.overrideBytes(BytesUtil.toBytes("0"));
                } else {
                    presence.overrideBytes(BytesUtil.toBytes("1"));
                }
            }

            if (!isNonePin) {
                if (pin != null) {
                    pin.overrideBytes(BytesUtil.toBytes(bloco));
                }
                if (ksn != null) {
                    try {
                        byte[] ksn = controller.ksn();
                        this.ksn.putString(BytesUtil.bytes2HexString(ksn));
                    } catch (RemoteException e) {
                        LOG.error("onlinePin#onConfirm: ", e);
                    }
                }
            }

            try {
                listener.onConfirm(data, isNonePin);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onConfirm: ", e);
            }
        }

        @Override
        public void onCancel() {
            try {
                listener.onCancel();
            } catch (RemoteException e) {
                LOG.error("onlinePin#onCancel");
            }
        }

    }

}

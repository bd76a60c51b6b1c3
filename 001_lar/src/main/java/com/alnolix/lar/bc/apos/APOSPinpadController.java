/*
 * Runs PIN entry, data encryption and offline PIN verification on a remote UPinpad. init must run
 * first: it replaces any open pinpad with one from KeyMapper, checks the key, switches to work
 * mode and may load a working key, leaving pinpad, index and mode for encrypt, ksn, kcv, online,
 * offline and verify. The enableSecure methods set the SecureMode that secure() applies to
 * outgoing data and to the PAN. PinFacade sits between the pinpad and a caller's
 * OnPinEntryListener: it reports progress to PinpadCallbacks, fills the presence, pin and KSN
 * fields, and calls abort on errors.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.apos.pinpad.KeyMapper;
import com.alnolix.lar.bc.apos.pinpad.SecureMode;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.DESMode;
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
import java.util.Locale;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the Pinpad using IngenicoApi UPinpad
 * 
 */
class APOSPinpadController implements Abortable {
	private static final Logger LOG = LoggerFactory.getLogger(APOSPinpadController.class);
	/**
	 * Passed as "param" in both PIN entry bundles; its unit is set by the pinpad service.
	 */
	private static final int TIMEOUT  = 60;

    private PinpadCallbacks mCallbacks;

    private final KeyMapper km;

	private UPinpad pinpad = null;
	private int index;
	private int mode;
	/**
	 * Stays NOTHING until an enableSecure call succeeds; encrypt and online both pass data through
	 * it.
	 */
	private SecureMode secure = SecureMode.NOTHING;

	APOSPinpadController(KeyMapper km, PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
		this.km = km;
	}

    /**
     * Gives ddMMyyyy plus milliseconds with no padding, so 9 to 11 ASCII bytes; enableSecure
     * copies only the first 9, which keeps just the leading millisecond digit.
     */
    private static byte[] sequenceNumber() {
        return new SimpleDateFormat("ddMMyyyyS", Locale.US).format(new Date()).getBytes();
    }

	/**
	 * Leading 0 followed by every length from min to max, e.g. range(4, 12) gives 10 bytes: 0, 4,
	 * 5, ..., 12.
	 */
	private static byte[] range(int min, int max) {
		byte[] ret = new byte[max - min + 2];
		ret[0] = 0;
		for (int i = 0; i < ret.length - 1; i++) {
			ret[i + 1] = (byte) (min + i);
		}
		return ret;
	}

	/**
	 * Returns a Pinpad status code; mode is stored before any check, so even a rejected call
	 * changes what encrypt, ksn and kcv do.
	 */
	int init(int type, int slot, int mode, byte[] workingKey) {

		this.mode = mode;

		if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.DES_DUKPT) {
			LOG.trace("DES is not supported");
			return Pinpad.PP_ERRPIN;
		}

		// A failed close returns PP_COMMERR and leaves the old pinpad reference in place.
		if (pinpad != null) {
			try {
				LOG.debug("closing previous pinpad {}", pinpad.close());
			} catch (RemoteException e) {
                LOG.error("init (close): ", e);
				return Pinpad.PP_COMMERR;
			}
		}

        pinpad = km.pinpad(slot, type, mode);

		if (pinpad == null) {
			LOG.debug("pinpad is null from KeyMapper");
			return Pinpad.PP_ERRPIN;
		}

		try {
			LOG.debug("open pinpad {}", pinpad.open());
		} catch (RemoteException e) {
            LOG.error("init (open): ", e);
			return Pinpad.PP_COMMERR;
		}

		// Slot of the base key; for MKSK with a working key it is replaced below by the working
		// key slot.
		index = km.key(slot, type, mode);

		boolean keyexist;
		try {
			keyexist = pinpad.isKeyExist(index);

			if (!keyexist) {
                LOG.error("init: can't verify if key exists");
				return Pinpad.PP_ERRPIN;
			}
		} catch (RemoteException e) {
            LOG.error("init (dukpt): ", e);
			return Pinpad.PP_COMMERR;
		}

		boolean workMode;
		try {
			// A false result is only logged, and init goes on.
			workMode = pinpad.switchToWorkMode(); // TODO must return false? an error code?
			if (!workMode) {
				LOG.warn("init: problem changing to work mode. Err: {}", pinpad.getLastError());
			}
		} catch (RemoteException e) {
            LOG.error("init (mksk wm): ", e);
            return Pinpad.PP_COMMERR;
		}

		if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK) {

			int loadingKeyType;
			// The loading key type depends only on whether a PIN key is requested: 2 for TYPE_PIN,
			// 4 for any other type.
			if (type == KeyMapper.TYPE_PIN)
				loadingKeyType = 2;
			else
				loadingKeyType = 4;
			// With no working key the key already at index is used as is.
			if (workingKey != null) {
				// Only a 16-byte encrypted working key is accepted; any other length gives
				// PP_INVPARM.
				if (workingKey.length != 16) {
                    LOG.error("init (mksk wm): working key with wrong size");
                    return Pinpad.PP_INVPARM;
				}
				try {

                    // TODO MKSK should we flush the pinpad before??
					keyexist = pinpad.loadEncKey(loadingKeyType, index, km.workingKey(type), workingKey, null);

					// From here on every operation uses the freshly loaded working key instead of
					// the master key.
					if (keyexist) {
						index = km.workingKey(type);
					} else {
                        LOG.error("init: problem loading key. Err: {}", pinpad.getLastError());
                        return Pinpad.PP_ERRPIN;

					}

				} catch (RemoteException e) {
                    LOG.error("init (mksk load): ", e);
					return Pinpad.PP_COMMERR;
				}
			}
		}
		return Pinpad.PP_OK;
	}

	/**
	 * Needs a prior successful init, since pinpad and index come from it. DUKPT modes advance the
	 * KSN before each encryptMagTrack so every call uses a new key; other modes use calculateDes.
	 * Returns null after logging on failure.
	 */
	byte[] encrypt(byte[] data) throws RemoteException {
      	byte[] ret ;
       	pinpad.setKeyAlgorithm('T');
        data=secure(data);
       	if (mode==KeyMapper.DES_DUKPT || mode==KeyMapper.TDES_DUKPT){
       		pinpad.increaseDukptKsn(index);
       		ret=pinpad.encryptMagTrack(1, index, data);
       	}else{
       		ret=pinpad.calculateDes(index, new DESMode((byte) 0, (byte) 1),null, data);	
       	}
		if (ret == null) {
            LOG.error("encrypt err {}", pinpad.getLastError());
		}
		return ret ;
	}

	/**
	 * Initializes the pinpad with the given key and, on success, enables the
	 * pinpad based secure mode.
	 */
	int enableSecure(int keyIndex, int mode, byte[] encriptedKey) {
        int ret =init(KeyMapper.TYPE_SECURE,keyIndex, mode, encriptedKey);
        // Secure mode is set only when init returns 0; otherwise the previous mode stays.
        if ( ret==0) {
            LOG.info ("Changed to Secure Mode");
            secure = SecureMode.build(pinpad);
        }
        return ret;
	}


    /**
     * Generates a random session key, builds the key material block and
     * encrypts it with the given RSA public key (modulus and exponent).
     * The session key is then used for the secure mode.
     *
     * @return the encrypted key material, or null on failure
     */
    byte[] enableSecure(byte[] mod, byte[] exp) {

        // The 128-byte block is "T1", 9 sequence bytes at 2 to 10, the key as 32 hex characters at
        // 11 to 42, zeros, and 'X' in the last byte.
        SecureRandom rand = new SecureRandom();
        byte[] key = new byte[16];
        byte[] cert = new byte[128];
        byte[] ret;

        rand.nextBytes(key);

        /* header 'T', '1' */
        cert[0x00] = 0x54;
        cert[0x01] = 0x31;

        /* S = sequence number ddMMyyyyS */
        System.arraycopy(sequenceNumber(), 0, cert, 2, 9);

        System.arraycopy(BytesUtil.bytes2HexString(key).getBytes(), 0, cert, 11, 16*2);

        cert[cert.length - 1] = 'X';


        /////////////
        // manually encrypt.
        ////////////
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");

            // Raw RSA with no padding, so the block is encrypted exactly as built; any exception
            // returns null and leaves the secure mode unchanged.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            // Signum 1 makes both byte arrays read as unsigned big-endian numbers even when the
            // top bit is set.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, mod), new BigInteger(1, exp));
            // Create a public key object from the public key spec
            PublicKey pub = kf.generatePublic(spec);
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            ret = cipher.doFinal(cert);

        }catch (Exception e){
            LOG.error("enableSecure (encrypting wkpan): ", e);
            return null;
        }

        LOG.info ("Changed to Secure Mode");
        // The plaintext session key drives the secure mode locally, while the caller gets only its
        // RSA-encrypted form.
        secure = SecureMode.build(key);
        return ret;
    }

    /**
     * Applies the current secure mode to the data.
     */
    byte[] secure(byte[] data) {
        return secure.protect(data);
    }

    String secure(String data, boolean isOutput) {
        return secure.protect(data, isOutput);
    }

	/**
	 * Outside DUKPT modes this returns 10 zero bytes instead of asking the pinpad.
	 */
	byte[] ksn() throws RemoteException {
		byte[] ksn = new byte[10];
		if (mode==KeyMapper.DES_DUKPT || mode==KeyMapper.TDES_DUKPT){
			ksn=pinpad.getDukptCurKsn(index);
		}
		return ksn;
	}

	/**
	 * Outside MKSK modes this returns 10 zero bytes instead of a computed check value.
	 */
	byte[] kcv() throws RemoteException {
		byte[] kcv = new byte[10];
		if (mode==KeyMapper.DES_MKSK || mode==KeyMapper.TDES_MKSK){
			kcv= pinpad.calcKCV(index);
		}
		return kcv;
	}

	void online(int min, int max, final PinFacade listener,String pan) throws RemoteException {

        // The PAN is taken back out of the secure form, then made exactly 16 digits: longer keeps
        // the rightmost 16, shorter is left-padded with zeros, e.g. "1234567890123" becomes
        // "0001234567890123", which hex-decodes to 8 bytes.
        String extractedPAN = secure(pan, false);
        if (extractedPAN.length()>16){
            extractedPAN = extractedPAN.substring(extractedPAN.length()-16,extractedPAN.length());
        } else if (extractedPAN.length()<16) {
            extractedPAN = String.format(Locale.US,"%16s", extractedPAN).replace(' ','0');
        }

		Bundle param = new Bundle();
		param.putBoolean("isOnline", true);
		param.putByteArray("panBlock", BytesUtil.hexString2Bytes(extractedPAN));
		param.putInt("param", TIMEOUT);
		param.putByteArray("pinLimit", range(min, max));

		pinpad.startPinEntry(index, param, listener);
	}

	/**
	 * Defaults to PIN lengths 4 to 12.
	 */
	void online(final PinFacade listener,String pan) throws RemoteException {
		online(4, 12, listener,pan);
	}

	/**
	 * Offline entry needs no PAN and no key index, only the timeout and the 4 to 12 length limits.
	 */
	void offline(final PinFacade listener) throws RemoteException {

		Bundle param = new Bundle();
		param.putInt("param", TIMEOUT);
		param.putByteArray("pinLimit", range(4, 12));

        pinpad.startOfflinePinEntry(param, listener);
	}

	boolean verify(int flag, byte[] random, CAPublicKey capk, OfflinePinVerifyResult result) throws RemoteException {
		byte fmtOfPin=0;
		PinPublicKey ppk = new PinPublicKey();
		// Flag 1 copies the CA public key into ppk and sets PIN format 1; any other flag sends an
		// empty key with format 0.
		if(flag == 1) {
			fmtOfPin=1;
			ppk.mRid = capk.getRid();
			ppk.mExp = capk.getExp();
			ppk.mExpiredDate = capk.getExpDate();
			ppk.mHash = capk.getHash();
			ppk.mHasHash = capk.getHashFlag();
			ppk.mIndex = capk.getIndex();
			ppk.mMod = capk.getMod();
		}

        OfflinePinVerify opv = new OfflinePinVerify(fmtOfPin, 0,(byte) 0,random);
		PinVerifyResult pvr = new PinVerifyResult();
		boolean ret = pinpad.verifyOfflinePin(opv, ppk, pvr);
        int apduRet = pvr.getAPDURet();
        int sw1 = pvr.getSW1();
        int sw2 = pvr.getSW2();
        result.setSW(sw1,sw2);
		// APDU returns -26 and -25 are reported to the result as 0, yet the method still returns
		// false for them, since only 0 counts as success.
		if((apduRet == -26) || (apduRet == -25)) {
            result.setResult(0x00);
		}else {
			result.setResult(apduRet);
		}
		// The boolean from verifyOfflinePin is only logged; the outcome depends on the APDU
		// return.
		LOG.debug("verify: ret =" + ret);
		LOG.debug("verify: \\ hexString \\ APDURet = " + Integer.toHexString(pvr.getAPDURet()) + ", SW1 = " + Integer.toHexString(pvr.getSW1()) +
				", SW2 = " + Integer.toHexString(pvr.getSW2()));
        return apduRet == 0;
	}

    @Override
    public boolean abort() {
        if (pinpad != null) {
            try {
                pinpad.cancelPinEntry(1);
                pinpad.close();
                pinpad = null;
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Each constructor shows the PIN prompt at once with length 0; message, presence, pin and ksn
     * may be null and are then skipped.
     */
    static class PinFacade extends OnPinEntryListener.Stub {

        private final OnPinEntryListener listener;
        private final APOSPinpadController controller;
        private final String message;
        private final long amount;
        private final DataNumber presence;
        private final DataHex pin;
        private final DataHex ksn;

        public PinFacade(APOSPinpadController controller, String message, long amount, DataNumber presence, DataHex pin, DataHex ksn, OnPinEntryListener listener) {
            this.controller = controller;
            this.listener = listener;
            this.message = message;
            this.amount = amount;
            this.presence = presence;
            this.pin = pin;
            this.ksn = ksn;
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

        @Override
        public void onInput(int len, int key) {
            int ret = controller.mCallbacks.onShowPinEntry(message, amount, len);
            if (ret != 0) {
                try {
                    listener.onError(ret);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
                controller.abort();
            } else {
                try {
                    listener.onInput(len, key);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
            }
        }

        @Override
        public void onError(int error) {
            // 0xFF01 becomes PP_TIMEOUT; every other pinpad error becomes PP_INTERR, and entry is
            // always aborted afterwards.
            if (error == 0xFF01) {
                error = Pinpad.PP_TIMEOUT;
            } else {
                error = Pinpad.PP_INTERR;
            }
            try {
                listener.onError(error);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onError", e);
            }
            controller.abort();
        }

        @Override
        public void onConfirm(byte[] pinBlock, boolean isNonePin) {
            /* Is pin set or not */
            String pinblockParam = pinBlock == null ? "" : BytesUtil.fromBytes(pinBlock);

            // Presence becomes "0" when no PIN was entered and "1" otherwise.
            if (presence != null) {
                if (isNonePin)
                    presence.overrideBytes(BytesUtil.toBytes("0"));
                else {
                    presence.overrideBytes(BytesUtil.toBytes("1"));
                }
            }

            if (!isNonePin) {
                if (pin != null)
                    pin.overrideBytes(BytesUtil.toBytes(pinblockParam));

                // The KSN is read after entry; outside DUKPT modes it is 10 zero bytes.
                if (ksn != null) {
                    try {
                        ksn.putString(BytesUtil.bytes2HexString(controller.ksn()));
                    } catch (RemoteException e) {
                        LOG.error("onlinePin#onConfirm: ", e);
                    }
                }
            }

            try {
                listener.onConfirm(pinBlock, isNonePin);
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

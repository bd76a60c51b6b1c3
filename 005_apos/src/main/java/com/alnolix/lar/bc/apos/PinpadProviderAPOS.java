/*
 * Adapts a payment-terminal service to the abstract Pinpad command set: each public command checks
 * that the pinpad is open, parses its fixed-width parameter string with Format field layouts, and
 * hands the work to one of the card, pin, event, chip or table controllers. The caller must call
 * init() and then open() before anything else; open() binds the device service and builds the
 * controllers, and close() aborts them, unbinds the service and drops them. Results go back either
 * as a return code, as a PinpadOutput built from an output Format, or later through a
 * PinpadOutputHandler callback. The pin controller is shared: the card and event controllers get
 * it at construction, and several commands re-initialise it with a key before using it.
 */
package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.log.PinpadCallbacksLoggerProxy;
import com.alnolix.lar.bc.common.log.PinpadLoggerProxy;
import com.alnolix.lar.bc.common.protection.PinpadCallbacksProtectorProxy;
import com.alnolix.lar.bc.common.protection.PinpadProtectorProxy;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APOS Pinpad implementation
 *
 */
public class PinpadProviderAPOS extends Pinpad {

	private static final Logger LOG = LoggerFactory
			.getLogger(PinpadProviderAPOS.class.getSimpleName());

	/**
	 * Guards every command: most return PP_NOTOPEN while false. It is set only after all
	 * controllers are built in open() and cleared in close().
	 */
	private boolean isOpen;

	/**
	 * The five controllers below are created in open() and set to null in close(), so they are
	 * only usable while isOpen is true.
	 */
	private TableController table;
	private APOSCardController card;
	private APOSPinpadController pin;
	private APOSEventController event;
	private APOSChipController chip;
	/**
	 * Created on every open() but not cleared by close(); genericCmd reads EMV tags from it.
	 */
	private UEMVWrapper emvWrapper;
	/**
	 * Created on the first open() only, so it is reused across close()/open() cycles.
	 */
	private KeyMapper keyMapper;

	private Context mContext;


	/**
	 * Wraps the caller's callbacks in a logging proxy and then a protecting proxy before storing
	 * them. It returns the same double wrapping around this object, so callers should use the
	 * returned Pinpad rather than this instance. A missing context property throws
	 * IllegalArgumentException.
	 */
	@Override
	protected Pinpad init(Map<String, Object> properties, PinpadCallbacks callbacks) {

		LOG.trace("PinpadProviderAPOS.init({}, {})", properties, callbacks);

		super.init(properties, PinpadCallbacksProtectorProxy
				.wrap(PinpadCallbacksLoggerProxy.wrap(callbacks)));

		mContext = (Context) properties.get(PARAM_CONTEXT);

		if (mContext == null)
			throw new IllegalArgumentException("context");

		DeviceHelper.me().init(mContext);

		return PinpadProtectorProxy.wrap(PinpadLoggerProxy.wrap(this));

	}

	/**
	 * An explicit device-type property decides first: TYPE_APOS gives true and TYPE_MPOS gives
	 * false. Any other value, or no property, falls through to comparing Build.MODEL, ignoring
	 * case, with three model names.
	 */
	@Override
	public boolean check() {

		Map<String, Object> prop = this.getProperties();

		if (prop != null) {
			if (prop.get(PARAM_DEVICE_TYPE) != null) {
				int type = (Integer) prop.get(PARAM_DEVICE_TYPE);
				if (type == TYPE_APOS) {
					return true;
				} else if (type == TYPE_MPOS) {
					return false;
				}
			}
		}

		LOG.trace("check(): Build.MODEL = [" + Build.MODEL + "]");

		return Build.MODEL.equalsIgnoreCase("APOS A8")
				|| Build.MODEL.equalsIgnoreCase("APOS A8OVS")
				|| Build.MODEL.equalsIgnoreCase("DX8000");

	}

	/**
	 * Opening twice returns PP_ALREADYOPEN and leaves the existing controllers in place.
	 */
	@Override
	public int open() {

		if (this.isOpen) {
			return PP_ALREADYOPEN;
		}

		// Binding the service may block, so calling this on the UI thread is rejected with an
		// exception rather than a return code.
		if (android.os.Looper.myLooper() == android.os.Looper
				.getMainLooper()) {

			throw new IllegalStateException("open() cannot be called in main thread.");
		}

		// A failed bind is reported as PP_TIMEOUT and nothing is built, so isOpen stays false.
		if (!DeviceHelper.me().bindService()) {
			return PP_TIMEOUT;
		}

		if (this.keyMapper == null)
			this.keyMapper = new KeyMapper(this.getProperties());

		this.emvWrapper = new UEMVWrapper();
		this.table = new TableController(mContext, this.getCallbacks());
		// The pin controller is built before the card and event controllers because both receive
		// it; the card controller also shares the table and the EMV wrapper.
		this.pin = new APOSPinpadController(this,
				this.getProperties(), this.keyMapper,
				this.getCallbacks());
		this.card = new APOSCardController(this, this.emvWrapper,
				this.table, this.pin,
				this.getCallbacks());
		this.event = new APOSEventController(this.pin,
				this.getCallbacks());
		this.chip = new APOSChipController();


		this.isOpen = true;

		return PP_OK;

	}

	/**
	 * Each controller is aborted before the service is unbound, so pending work is stopped while
	 * the device is still reachable. Nulling the references makes any later command fail on the
	 * isOpen check rather than reach a stale controller.
	 */
	@Override
	public int close() {

		if (!this.isOpen) {
			return PP_NOTOPEN;
		}

		if (this.card != null) {
			this.card.abort();
		}

		if (this.pin != null) {
			this.pin.abort();
		}

		if (this.event != null) {
			this.event.abort();
		}

		if (this.chip != null) {
			this.chip.abort();
		}

		if (this.table != null) {
			this.table.stop();
		}

		DeviceHelper.me().unbindService();

		this.card = null;
		this.table = null;
		this.pin = null;
		this.event = null;
		this.chip = null;

		this.isOpen = false;
		return PP_OK;
	}

	/**
	 * Shows the closing text first; if display returns a non-zero code, that code is returned and
	 * the pinpad stays open.
	 */
	@Override
	public int close(String title) {

		int ret = this.display(title);
		if (ret != 0)
			return ret;

		return this.close();
	}

	/**
	 * Each controller whose abort() reports true triggers its own onAbort callback, so one call
	 * can fire onAbort from zero up to four times. It does not check isOpen; the null checks make
	 * it a no-op after close().
	 */
	@Override
	public void abort() {

		if (this.card != null && this.card.abort()) {
			this.getCallbacks().onAbort();
		}

		if (this.pin != null && this.pin.abort()) {
			this.getCallbacks().onAbort();
		}

		if (this.event != null && this.event.abort()) {
			this.getCallbacks().onAbort();
		}

		if (this.chip != null && this.chip.abort()) {
			this.getCallbacks().onAbort();
		}
	}

	@Override
	public int display(String message) {

		if (!this.isOpen) {
			return PP_NOTOPEN;
        } else {
            // Texts of up to 15 characters are shown unchanged. From 16 characters on, the text is
            // split after the 16th character: a 20-character text becomes 16 characters, a
            // newline, then 4 characters; exactly 16 characters gives an empty second line.
            int len = message.length();

            if (len < 16) {
                this.getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, message);
            } else {
                String line1 = message.substring(0, 16);
                String line2 = message.substring(16,  message.length());

                this.getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, line1 + "\n" + line2);
            }

            return PP_OK;
        }
    }

    @Override
    public int displayEx(String message) {
        if (!this.isOpen) {
            return PP_NOTOPEN;
        } else {
            // The first three characters of the message are dropped and the rest is shown as one
            // text.
            String line = message.substring(3,  message.length());
            this.getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, line);

            return PP_OK;
        }

    }

    @Override
    public int checkEvent(String signatureHash, PinpadOutputHandler callback) {


		if (!this.isOpen)
			return PP_NOTOPEN;

		// Event detection, including the signature hash, is handled entirely by the event
		// controller.
		return this.event.check(signatureHash, callback);

	}

	@Override
	public PinpadOutput encryptBuffer(String parameters) {

		if (!this.isOpen)
			return new PinpadOutput(PinpadOutput.ENB, PP_NOTOPEN);

		int ret = PP_OK;
		// A leading "3" in the encryption-mode digit selects the variable-length layout with an IV
		// mode and a size-prefixed plaintext of up to 512 hex digits. Any other mode expects a
		// fixed 16-hex block.
		boolean keyUsage = parameters.startsWith("3");

		DataNumber encryptionMode = DataNumber.N(1);
		DataNumber keyIndex = DataNumber.N(2);
		DataNumber ivMode = DataNumber.N(1);
		DataHex key = DataHex.H(32);
		DataHex plainText = DataHex.H(keyUsage ? 512 : 16);

		// Fixed layout: mode (1 digit), key index (2), a 32-hex key, then 16 hex digits of data,
		// for example "0" + "05" + 32 hex + 16 hex, which gives 51 characters.
		Format formatModeNO = new Format(FixedField.field(encryptionMode),
				FixedField.field(keyIndex), FixedField.field(key),
				FixedField.field(plainText));

		// This layout has no key field, so key stays empty and pin.init() receives an empty key in
		// this mode.
		Format formatModeYES = new Format(FixedField.field(encryptionMode),
				FixedField.field(keyIndex), FixedField.field(ivMode),
				SizedField.fieldHexDynamic(plainText));

		Format inputFormat = keyUsage ? formatModeYES : formatModeNO;

		try {
			inputFormat.feed(parameters);
		} catch (Exception e) {
			LOG.error("encryptBuffer (param problems): ", e);
			return new PinpadOutput(PinpadOutput.ENB, PP_INVPARM);
		}

		// The key slot has to be selected before encrypt(); a non-zero code from the controller is
		// passed straight through.
		ret = this.pin.init(KeyMapper.TYPE_DATA,
				keyIndex.getInt(), encryptionMode.getInt(), key.getHex());

		if (ret != 0) {
			LOG.debug("encryptBuffer: APOSPinpadController error, returning " + ret);
			return new PinpadOutput(PinpadOutput.ENB, ret);
		}

		byte[] encryptedData;
		try {

			// Only the variable-length mode passes its IV mode; the fixed mode always uses 0.
			if (keyUsage) {
				encryptedData = this.pin
						.encrypt(plainText.getHex(), ivMode.getInt());
			} else {
				encryptedData = this.pin.encrypt(plainText.getHex(), 0);
			}

			if (encryptedData == null) {
				LOG.error("encryptBuffer didn't returned any data");
				return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
			}

		} catch (RemoteException e) {
			LOG.error("encryptBuffer: ", e);
			return new PinpadOutput(PinpadOutput.ENB, PP_EXECERR);
		}

		DataHex ksn = DataHex.H(20);
		DataHex returnedEncryptedData = DataHex.H(keyUsage ? 512 : 16).putHex(
				encryptedData);

		Format outputFormat;
		// The variable-length mode prefixes the 20-hex KSN read from the pin controller and gives
		// the ciphertext as a size-prefixed field. The fixed mode returns only the 16-hex
		// ciphertext.
		if (keyUsage) {
			try {
				outputFormat = new Format(FixedField.field(ksn.putHex(this.pin
						.ksn())), SizedField
						.fieldHexDynamic(returnedEncryptedData));
			} catch (RemoteException e) {
				LOG.error("encryptBuffer: ", e);
				return new PinpadOutput(PinpadOutput.ENB, PP_EXECERR);
			}
		} else {
			outputFormat = new Format(FixedField
					.field(returnedEncryptedData));
		}

		return new PinpadOutput(PinpadOutput.ENB, outputFormat.toString(), ret);
	}

	@Override
	public PinpadOutput getInfo(String type) {

		if (!this.isOpen) {
			return new PinpadOutput(PinpadOutput.GIN, PP_NOTOPEN);
		}

		// The info type must be exactly two digits, for example "00" or "03"; the length is
		// checked before parsing.
		if (type.length() != 2) {
			return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
		}

		int tp;
		try {
			tp = Integer.parseInt(type);
		} catch (Exception e) {
			LOG.error("getInfo (parsing input): ", e);
			return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
		}

		Bundle bundle;
		String emvKernelVersion = "";

		DataAlphaNumeric arubaEmvKernelVer = DataAlphaNumeric.A(20);

		ArrayList<String> moduleNames = new ArrayList<String>();
		moduleNames.add("EMVKernel");

		// The EMV kernel version is read before the switch for every type, so a service failure
		// here returns PP_EXECERR even for types that do not use it.
		try {
			bundle = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(moduleNames);


			bundle.getStringArrayList("0");
			arubaEmvKernelVer.putString(bundle.getString("EMVKernel"));
			emvKernelVersion = bundle.getString("EMVKernel");

		} catch (RemoteException e) {
			LOG.error("getInfo (build output): ", e);
			return new PinpadOutput(PinpadOutput.GIN, PP_EXECERR);
		}

		// negative option codes are not accepted
		if (tp < 0) {
			return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
		}

		Format outputGIN;

		// Codes above 9 fall into the same branch as 0 because default is grouped with case 0.
		switch (tp) {

			case 0:
			default:
				DataAlphaNumeric manufacturerName = DataAlphaNumeric.A(20)
						.putString("INGENICO");
				DataAlphaNumeric modelInformation = DataAlphaNumeric.A(19);
				DataAlphaNumeric icc = DataAlphaNumeric.A(1).putString("C");
				DataAlphaNumeric socVersion = DataAlphaNumeric.A(20);
				DataAlphaNumeric especVersion = DataAlphaNumeric.A(4).putString("1.08");
				DataAlphaNumeric libVersion = DataAlphaNumeric.A(16).putString("099.99_201217");
				DataAlphaNumeric serialNumber = DataAlphaNumeric.A(20);

				// Seven fixed fields are padded with spaces, except the one-character field; the
				// width of each field comes from its A(n) size.
				outputGIN = new Format(
						FixedField.field(manufacturerName, ' '), // 0
						FixedField.field(modelInformation, ' '), // 1
						FixedField.field(icc), // 2
						FixedField.field(socVersion, ' '), // 3
						FixedField.field(especVersion, ' '), // 4
						FixedField.field(libVersion, ' '), // 5
						FixedField.field(serialNumber, ' ') // 6
				);

				// Model, serial number and firmware are filled after the Format is built; the
				// Format holds the same data objects, so these values appear in the output.
				try {
					modelInformation.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getModel());
					serialNumber.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getSerialNo());
					socVersion.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getFirmwareVersion());

				} catch (RemoteException e) {
					LOG.error("getInfo (build output): ", e);
					return new PinpadOutput(PinpadOutput.GIN, PP_EXECERR);
				}

				break;

			case 1:
				DataAlphaNumeric acquirerName = DataAlphaNumeric.A(20)
						.putString("AMERICAN EXPRESS");
				DataAlphaNumeric acquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric especVersion1 = DataAlphaNumeric.A(7).putString("1.06a03");
				DataNumber samSlots1 = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(acquirerName, ' '),
						FixedField.field(acquirerVersion, ' '),
						FixedField.field(especVersion1, ' '),
						FixedField.field('0', samSlots1));
				break;

			case 2:
				DataAlphaNumeric rAcquirerName = DataAlphaNumeric.A(20)
						.putString("REDECARD");
				DataAlphaNumeric rAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric rEspecVersion = DataAlphaNumeric.A(7).putString("1.07b01");
				DataNumber rSamSlots = DataNumber.N(2).putInt(0);

				// The kernel version, followed by six spaces, replaces the preset name in this
				// field.
				String rAcqName = emvKernelVersion + "      ";
				rAcquirerName.putString(rAcqName);


				outputGIN = new Format(FixedField.field(rAcquirerName, ' '),
						FixedField.field(rAcquirerVersion, ' '),
						FixedField.field(rEspecVersion, ' '),
						FixedField.field('0', rSamSlots));
				break;

			case 3:
				DataAlphaNumeric cAcquirerName = DataAlphaNumeric.A(20)
						.putString("CIELO");
				DataAlphaNumeric cAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric cEspecVersion = DataAlphaNumeric.A(7).putString("108a01");
				DataNumber cSamSlots = DataNumber.N(2).putInt(0);

				// Only the first four characters of the kernel version, after a leading space, are
				// put into the name field.
				String cAcqName = " " + emvKernelVersion.substring(0,4);

				cAcquirerName.putString(cAcqName);

				outputGIN = new Format(FixedField.field(cAcquirerName, ' '),
						FixedField.field(cAcquirerVersion, ' '),
						FixedField.field(cEspecVersion, ' '),
						FixedField.field('0', cSamSlots));
				break;

			case 4:
				DataAlphaNumeric oAcquirerName = DataAlphaNumeric.A(20)
						.putString("OTHER");
				DataAlphaNumeric oAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric oEspecVersion = DataAlphaNumeric.A(7).putString("");
				DataNumber oSamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(oAcquirerName, ' '),
						FixedField.field(oAcquirerVersion, ' '),
						FixedField.field(oEspecVersion, ' '),
						FixedField.field('0', oSamSlots));
				break;

			case 5:
				DataAlphaNumeric tAcquirerName = DataAlphaNumeric.A(20)
						.putString("GETNET");
				DataAlphaNumeric tAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric tEspecVersion = DataAlphaNumeric.A(7).putString("");
				DataNumber tSamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(tAcquirerName, ' '),
						FixedField.field(tAcquirerVersion, ' '),
						FixedField.field(tEspecVersion, ' '),
						FixedField.field('0', tSamSlots));
				break;

			case 6:
				DataAlphaNumeric yAcquirerName = DataAlphaNumeric.A(20)
						.putString("ELAVON");
				DataAlphaNumeric yAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric yEspecVersion = DataAlphaNumeric.A(7).putString("");
				DataNumber ySamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(yAcquirerName, ' '),
						FixedField.field(yAcquirerVersion, ' '),
						FixedField.field(yEspecVersion, ' '),
						FixedField.field('0', ySamSlots));
				break;

			case 7:
				DataAlphaNumeric fAcquirerName = DataAlphaNumeric.A(20)
						.putString("FirstData");
				DataAlphaNumeric fAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric fEspecVersion = DataAlphaNumeric.A(7).putString("108a01");
				DataNumber fSamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(fAcquirerName, ' '),
						FixedField.field(fAcquirerVersion, ' '),
						FixedField.field(fEspecVersion, ' '),
						FixedField.field('0', fSamSlots));

				break;

			case 8:
				DataAlphaNumeric sAcquirerName = DataAlphaNumeric.A(20)
						.putString("STONE");
				DataAlphaNumeric sAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric sEspecVersion = DataAlphaNumeric.A(7).putString("");
				DataNumber sSamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(sAcquirerName, ' '),
						FixedField.field(sAcquirerVersion, ' '),
						FixedField.field(sEspecVersion, ' '),
						FixedField.field('0', sSamSlots));
				break;

			case 9:
				DataAlphaNumeric gAcquirerName = DataAlphaNumeric.A(20)
						.putString("Global Payments");
				DataAlphaNumeric gAcquirerVersion = DataAlphaNumeric.A(13).putString("099.99_201217");
				DataAlphaNumeric gEspecVersion = DataAlphaNumeric.A(7).putString("");
				DataNumber gSamSlots = DataNumber.N(2).putInt(0);

				outputGIN = new Format(FixedField.field(gAcquirerName, ' '),
						FixedField.field(gAcquirerVersion, ' '),
						FixedField.field(gEspecVersion, ' '),
						FixedField.field('0', gSamSlots));
				break;
		}

		return new PinpadOutput(PinpadOutput.GIN, outputGIN.toString(), PP_OK);
	}

	@Override
	public int getPIN(String parameters, PinpadOutputHandler callback) {

		if (!this.isOpen) {
			return PP_NOTOPEN;
		}

		// Applies any visually impaired settings stored in the properties before the PIN entry
		// starts; getCard clears them, so they must be set after getCard.
		this.handleVisualImpairedParameters();

		int ret = PP_OK;

		DataNumber algorithm = DataNumber.N(1);
		DataNumber keyIndex = DataNumber.N(2);
		DataHex key = DataHex.H(32);
		DataAlphaNumeric pan = DataAlphaNumeric.A(19);

		// After the PAN come a one-digit count and then that many entries, each with a 2-digit
		// minimum length, a 2-digit maximum length and a 32-character message. Exactly one entry
		// is accepted below.
		RepeatedField messages = new RepeatedField(DataNumber.N(1),
				new Format(FixedField.field(DataNumber.N(2), "min"),
						FixedField.field(DataNumber.N(2), "max"),
						FixedField.field(DataAlphaNumeric.A(32), "msg")));

		Format gpnParametersInputFormat = new Format(
				FixedField.field(algorithm), FixedField.field(keyIndex),
				FixedField.field(key), SizedField.fieldWithSize(pan, ' '),
				messages);

		DataHex pinblock = DataHex.H(16);
		DataHex kSN = DataHex.H(20);

		// The pinblock and KSN objects are handed to PinFacade, and this layout is only turned
		// into text when onConfirm fires, so the output holds whatever they contain at that
		// moment, zero-padded.
		Format gpnOutputFormat = new Format(FixedField.field(pinblock, '0'),
				FixedField.field(kSN, '0'));

		try {
			gpnParametersInputFormat.feed(parameters);
		} catch (Exception e) {
			LOG.error("getPIN (param problems): ", e);
			return PP_INVPARM;
		}

		if (messages.getFields().size() != 1) {
			LOG.error("getPIN: Invalid num of messages. Only one message field must be provided.");
			return PP_INVPARM;
		}

		// Unlike encryptBuffer, the key is converted from its hex text to bytes before it goes to
		// the controller.
		ret = this.pin.init(KeyMapper.TYPE_PIN,
				keyIndex.getInt(), algorithm.getInt(),
				BytesUtil.hexString2Bytes(key.getString()));
		if (ret != 0) {
			LOG.debug("getPIN: APOSPinpadController error, returning " + ret);
			return ret;
		}

		Format msg = (Format) messages.getFields().get(0);
		int minPin = ((DataNumber) msg.getFieldById("min").getData()).getInt();
		int maxPin = ((DataNumber) msg.getFieldById("max").getData()).getInt();
		String message = ((DataString) msg.getFieldById("msg").getData())
				.getString();
		String cardNumber = pan.getString();

		try {

			// The listener reports the outcome through the callback, so this method returns PP_OK
			// as soon as entry starts, and returns an error code only when setup fails. Key
			// presses reported by onInput are ignored.
			APOSPinpadController.PinFacade pinFacade = new APOSPinpadController.PinFacade(pin, message, card.amount(), pinblock, kSN, new OnPinEntryListener.Stub() {

				@Override
				public void onInput(int len, int key) throws RemoteException {
				}

				@Override
				public void onConfirm(byte[] data, boolean isNonePin) throws RemoteException {
					callback.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, gpnOutputFormat.toString(), PP_OK));
				}

				@Override
				public void onCancel() throws RemoteException {
					callback.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, PP_CANCEL));
				}

				@Override
				public void onError(int error) throws RemoteException {
					callback.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, error));
				}

			});
			// The card number goes through pin.secure() before it is used, and the amount comes
			// from the card controller's current transaction.
			pin.online(minPin, maxPin, pinFacade,
					this.pin.secure(cardNumber, false), false);
		} catch (RemoteException e) {
			LOG.error("getPIN: ", e);

			ret = PP_EXECERR;
		}

		return ret;
	}

	@Override
	public int removeCard(String message, PinpadOutputHandler callback) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// Waiting for card removal and showing the message are delegated to the event controller.
		return this.event.remove(message, callback);

	}

	@Override
	public int getCard(String parameters, PinpadOutputHandler callback) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// devido a forma como implementamos visual impaired (em handleVisualImpairedParameters)
		// e para evitar futuros problemas, é necessário chamar a função setVisualImpairedParameters
		// da classe APOSPinpadController depois que for chamada a função getCard e antes que seja chamada a função
		// goOnChip ou getPIN
		Map<String, Object> prop = this.getProperties();
		// Clears any visually impaired settings left over from an earlier transaction, both in the
		// properties and in the pin controller, so the caller has to set them again between this
		// call and goOnChip or getPIN.
		if (prop != null) {
			if (prop.get(PARAM_PIN_EXTRA_CONFIG) != null) {
				LOG.warn("'pin-extra-config' previously wrong set. It should be set after getCard() and before goOnChip() or getPIN()");
				prop.put(PARAM_PIN_EXTRA_CONFIG, null);
				this.pin.setVisualImpairedParameters(null);
			}
		}

		return this.card.get(parameters, callback);
	}

	@Override
	public int resumeGetCard() {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// Continues a card read that the card controller paused; all state is kept there.
		return this.card.resume();
	}

	@Override
	public int goOnChip(String parameters, PinpadOutputHandler callback) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// goOnChip and getPIN apply the visually impaired settings.
		this.handleVisualImpairedParameters();
		return this.card.chip(parameters, callback);
	}

	/**
	 * Only a Bundle value is applied; a missing value or a value of any other type leaves the pin
	 * controller's settings unchanged.
	 */
	private void handleVisualImpairedParameters() {

		LOG.info("handleVisualImpairedParameters: ");

		Map<String, Object> prop = this.getProperties();
		if (prop != null) {
			Object propPinExtraConfig = prop.get(PARAM_PIN_EXTRA_CONFIG);
			if(propPinExtraConfig instanceof Bundle) {
				Bundle bundlePinExtraConfig = (Bundle) propPinExtraConfig;
				LOG.info("handleVisualImpairedParameters: 'pin-extra-config' is set. bundlePinExtraConfig="
						+ bundlePinExtraConfig);
				this.pin.setVisualImpairedParameters(bundlePinExtraConfig);
				return;
			}
		}

		LOG.info("handleVisualImpairedParameters: not set");
	}

	@Override
	public int goOnChip(String parameters, String exceptionFile1,
						String exceptionFile2, PinpadOutputHandler callback) {

		// A missing exception file is sent as "000", so the card controller always receives both
		// trailing fields.
		parameters += ((exceptionFile1 != null) ? exceptionFile1 : "000");
		parameters += ((exceptionFile2 != null) ? exceptionFile2 : "000");
		return goOnChip(parameters, callback);
	}

	@Override
	public PinpadOutput finishChip(String scriptResult) {

		if (!this.isOpen)
			return new PinpadOutput(PinpadOutput.FNC, PP_NOTOPEN);

		return this.card.finish(scriptResult);
	}

	/**
	 * A missing receiving-tag field is sent as "000". This method does not check isOpen itself;
	 * the single-argument overload does.
	 */
	@Override
	public PinpadOutput finishChip(String scriptResult, String receivingTag) {

		return finishChip(scriptResult
				+ ((receivingTag != null) ? receivingTag : "000"));
	}

	@Override
	public PinpadOutput getDUKPT(String parameters) {

		if (!this.isOpen)
			return new PinpadOutput(PinpadOutput.GDU, PP_NOTOPEN);

		DataNumber algorithm = DataNumber.N(1);
		DataNumber keyIndex = DataNumber.N(2);

		// Three characters are read: the key mode digit and a 2-digit key index.
		Format gduInputFormat = new Format(FixedField.field(algorithm),
				FixedField.field(keyIndex));

		try {
			gduInputFormat.feed(parameters);
		} catch (Exception e) {
			LOG.error("getDUKPT (param problems): ", e);
			return new PinpadOutput(PinpadOutput.GDU, PP_INVPARM);
		}

		int mode = algorithm.getInt();
		// No key is given, so this only selects the stored key in the slot named by the index.
		int ret = this.pin.init(KeyMapper.TYPE_PIN,
				keyIndex.getInt(), mode, null);

		if (ret != 0) {
			LOG.debug("getDUKPT: APOSPinpadController error, returning " + ret);
			return new PinpadOutput(PinpadOutput.GDU, ret);
		}

		byte[] data = null;
		try {
			// Master/session modes return the key check value and DUKPT modes return the KSN; any
			// other mode leaves data null and gives PP_INTERR.
			switch(mode) {
				case KeyMapper.DES_MKSK:
				case KeyMapper.TDES_MKSK:
					data = this.pin.kcv();
					break;
				case KeyMapper.DES_DUKPT:
				case KeyMapper.TDES_DUKPT:
					data = this.pin.ksn();
					break;
			}

			if (data == null) {
				LOG.error("getDUKPT: key data is null");
				return new PinpadOutput(PinpadOutput.GDU, PP_INTERR);
			}
		} catch (RemoteException e) {
			LOG.error("getDUKPT (ksn):", e);
			return new PinpadOutput(PinpadOutput.GDU, PP_EXECERR);
		}

		// The value is written into a 20-hex field and left-padded with zeros when it is shorter.
		DataHex keyData = DataHex.H(20).putHex(data);

		Format gduOutputFormat = new Format(FixedField.field(keyData, '0'));

		return new PinpadOutput(PinpadOutput.GDU, gduOutputFormat.toString(), PP_OK);
	}

	@Override
	public PinpadOutput getTimeStamp(String type) {

		if (!this.isOpen)
			return new PinpadOutput(PinpadOutput.GTS, PP_NOTOPEN);

		// The table controller builds the timestamp text for the requested table type.
		return new PinpadOutput(PinpadOutput.GTS, this.table.timestamp(type), PP_OK);

	}

	@Override
	public int tableLoadInit(String parameters) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// Table loading is a three-step sequence of tableLoadInit, tableLoadRec once per record,
		// and tableLoadEnd, all handled by the table controller.
		return this.table.init(parameters);

	}

	@Override
	public int tableLoadRec(String rec) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		return this.table.load(rec);

	}

	@Override
	public int tableLoadEnd() {

		if (!this.isOpen)
			return PP_NOTOPEN;

		return this.table.end();

	}

	@Override
	public PinpadOutput defineWKPAN(String parameters) {

		if (!this.isOpen)
			return new PinpadOutput(PinpadOutput.DWK, PP_NOTOPEN);

		DataNumber algorithm = DataNumber.N(1);
		DataNumber keyIndex = DataNumber.N(2);
		DataHex key = DataHex.H(32);
		DataHex m = DataHex.H(256);
		DataHex e = DataHex.H(6);

		// A leading "1" selects the layout with an algorithm digit, a 2-digit key index and a
		// 32-hex key. Any other first digit selects the layout with a 256-hex field and a 6-hex
		// field, whose result bytes are returned as hex text.
		Format parametersInputFormatModeNO = new Format(FixedField.field(DataNumber.N(1)),
				FixedField.field(algorithm), FixedField.field(keyIndex),
				FixedField.field(key));

		Format parametersInputFormatModeYES = new Format(
				FixedField.field(DataNumber.N(1)), FixedField.field(m),
				FixedField.field(e));

		Format parametersInputFormat = parameters.startsWith("1") ? parametersInputFormatModeNO
				: parametersInputFormatModeYES;

		try {
			parametersInputFormat.feed(parameters);
		} catch (Exception ex) {
			LOG.error("defineWKPAN (param problems): ", ex);
			return new PinpadOutput(PinpadOutput.DWK, PP_INVPARM);
		}

		PinpadOutput output;
		if (parameters.startsWith("1")) {
			output = new PinpadOutput(PinpadOutput.DWK, this.pin.enableSecure(keyIndex
					.getInt(), algorithm.getInt(), key.getHex()));
		} else {

			byte[] data = this.pin.enableSecure(m.getHex(), e.getHex());
			if (data != null) {
				output = new PinpadOutput(PinpadOutput.DWK, BytesUtil.bytes2HexString(data), PP_OK);
			} else {
				output = new PinpadOutput(PinpadOutput.DWK, PP_INTERR);
			}
		}

		// The card and event controllers are switched to secure mode after either branch, whatever
		// code the pin controller returned.
		this.card.enableSecure();
		this.event.enableSecure();

		return output;
	}

	/**
	 * The next four commands are not offered on this device and always return PP_INVMODEL, even
	 * when the pinpad is closed.
	 */
	@Override
	public int getKey(PinpadOutputHandler callback) {
		return PP_INVMODEL;
	}

	@Override
	public int ownerLock1(String parameters) {
		return PP_INVMODEL;
	}

	@Override
	public int ownerLock2(PinpadOutputHandler callback) {
		return PP_INVMODEL;
	}

	@Override
	public int ownerLock3(String parameters) {
		return PP_INVMODEL;
	}

	@Override
	public int genericCmd(String parameters, PinpadOutputHandler callback) {
		if (!this.isOpen)
			return PP_NOTOPEN;

		// A "02" prefix selects the key-range layout: size (3), command (2), key type (1), usage
		// (1), start index (2) and end index (2). Any other prefix expects the tag-list layout.
		final boolean acqNumber = parameters.startsWith("02");

		final DataNumber acqIndex = DataNumber.N(2);
		final DataNumber dataSize = DataNumber.N(3);
		final DataAlphaNumeric cmd = DataAlphaNumeric.A(2);
		final DataNumber keyType = DataNumber.N(1);
		final DataNumber usage = DataNumber.N(1);
		final DataNumber startIdx = DataNumber.N(2);
		final DataNumber endIdx = DataNumber.N(2);
		final DataHex tagList;

		// The declared size counts the two-character command, so the tag list is that size minus
		// 2; for example "006" leaves four hex digits of tags. A short string, a non-numeric size
		// or a size that leaves no valid tag list returns 11.
		try {
			int tagListLen = Integer.parseInt(parameters.substring(2, 5));
			tagList = DataHex.H(tagListLen - 2);
		} catch (RuntimeException e) {
			LOG.error("genericCmd (param problems): ", e);
			return PP_INVPARM;
		}

		Format parametersInputFormatModeNO = new Format(
				FixedField.field(acqIndex), FixedField.field(dataSize),
				FixedField.field(cmd), FixedField.field(keyType),
				FixedField.field(usage), FixedField.field(startIdx),
				FixedField.field(endIdx));

		Format parametersInputFormatModeYES = new Format(
				FixedField.field(acqIndex), FixedField.field(dataSize),
				FixedField.field(cmd), FixedField.field(tagList));

		Format parametersInputFormat;
		if (acqNumber) {
			parametersInputFormat = parametersInputFormatModeNO;
		} else {
			parametersInputFormat = parametersInputFormatModeYES;
		}

		try {
			parametersInputFormat.feed(parameters);
		} catch (Exception exception) {
			LOG.error("genericCmd (param problems): ", exception);
			return PP_INVPARM;
		}

		// Work runs on a new thread, and its result comes only through the callback; this method
		// itself returns PP_OK, or PP_NOFUNC when the prefix is neither "02" nor "03".
		Thread runnable = null;
		if (acqIndex.getString().equals("02")) {
			runnable = new Thread(new Runnable() {
				@Override
				public void run() {
					DataNumber size = DataNumber.N(3);
					DynamicField field = new DynamicField(size, false);
					Format dataField = new Format(field);

					String result = "";
					// Each index from start to end, both included, is probed by initialising the
					// key and then aborting, which gives one digit per index. For example, start
					// 01 and end 03, with only indices 1 and 3 present, give "101", sent as
					// "003101".
					for (int i = startIdx.getInt(); i <= endIdx.getInt(); i++) {
						int ret = pin.init(usage.getInt(), i, keyType.getInt(),
								null);
						result += (ret == 0) ? 1 : 0;
						pin.abort();
					}

					size.putInt(result.length());

					DataAlphaNumeric data = (DataAlphaNumeric) field.build()
							.getData();
					data.putString(result);

					callback.onPinpadResult(new PinpadOutput(PinpadOutput.GEN, dataField
							.toString(), PP_OK));

				}
			});
		} else if (acqIndex.getString().equals("03")) {
			runnable = new Thread(new Runnable() {
				@Override
				public void run() {
					// Tags are only read during a card transaction; outside one, the callback
					// receives PP_INVCALL.
					if (card.inTransaction()) {

						String dataReturned = "";
						List<String> tags;
						if (tagList.getString().isEmpty()) {
							tags = new LinkedList<String>();
						} else {
							tags = TLVDataList.tagList(tagList.getHex());
						}
						// An empty tag list becomes an empty list, and the wrapper decides what it
						// returns for it. The reply is its text, prefixed with a 3-digit length.
						dataReturned = emvWrapper.processTags(tags);

						callback.onPinpadResult(new PinpadOutput(PinpadOutput.GEN,
								String.format(Locale.US, "%03d%s",
										dataReturned.length(), dataReturned),
								PP_OK));
					} else {
						callback.onPinpadResult(new PinpadOutput(PinpadOutput.GEN, PP_INVCALL));
					}
				}
			});
		}
		if (runnable == null) {
			return PP_NOFUNC;
		} else {
			runnable.start();
		}

		return PP_OK;
	}

	@Override
	public int chipDirect(String parameters, final PinpadOutputHandler outputHandler) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		final DataNumber device = DataNumber.N(1);
		DataNumber opCode = DataNumber.N(1);

		// The command data is a field prefixed with its 3-digit length; the mode digit is padded
		// with '0' and the 32-character message with spaces.
		DynamicField cmddata = new DynamicField(DataNumber.N(3));

		DataNumber ppmode = DataNumber.N(1);
		DataAlphaNumeric constantContinueMessage = DataAlphaNumeric.A(32);

		final Format chipDirectInputFormat = new Format(FixedField
				.field(device), FixedField.field(opCode), cmddata,
				FixedField.field('0', ppmode),
				FixedField.field(constantContinueMessage, ' '));

		try {
			chipDirectInputFormat.feed(parameters);
		} catch (Exception exception) {
			LOG.error("chipDirect (param problems): ", exception);
			return PP_INVPARM;
		}

		// The slot named by the device digit is selected first; a non-zero code is returned and
		// the command is not sent.
		int ret = this.chip.select(device.getInt());

		if (ret != 0)
			return ret;

		// The command's result goes to the output handler, and this method returns PP_OK once it
		// has handed the command to the chip controller.
		this.chip.execute(opCode, cmddata, outputHandler);

		return PP_OK;
	}

	@Override
	public int changeParameter(String parameters) {

		if (!this.isOpen)
			return PP_NOTOPEN;

		// The parameter string is passed unchanged to the card controller, which parses it and
		// returns the code.
		return this.card.change(parameters);
	}

}

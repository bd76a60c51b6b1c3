/*
 * Adapts the abstract Pinpad command set to a device service reached through DeviceHelper, turning
 * fixed-layout string commands into calls on event, card, pinpad and table controllers and turning
 * their results back into strings. init stores the context and optional ids and builds the
 * KeyMapper. open binds the service off the main thread, creates the four controllers and wires
 * the shared pinpad controller into the card and event controllers; close aborts and releases
 * them. Most commands answer PP_NOTOPEN until open succeeds. Inputs are parsed by building a
 * Format over Data fields, calling feed, then reading typed values; outputs are built the same way
 * and rendered with toString, either returned as a tagged PinpadOutput or delivered later through
 * a PinpadOutputHandler.
 */
package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.apos.pinpad.KeyMapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.larlib.BytesUtil;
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadProviderAPOS extends Pinpad
{
	private static final Logger LOG = LoggerFactory.getLogger(PinpadProviderAPOS.class);

	//Members
	private APOSEventController event;
	/**
	 * These controllers exist only between a successful open and close; close sets them back to
	 * null, which is why abort null-checks each one.
	 */
	private APOSCardController card;
	private APOSPinpadController pin;
	private TableController table;
	/**
	 * Set only after all four controllers are built, so a failed bind leaves it false and open can
	 * be retried.
	 */
	private boolean isOpen;

	private Context mContext;
	/**
	 * Optional parameters "region" and "kap"; init stores 0 for either when it is missing from the
	 * map.
	 */
	private Integer mRegionId;
	private Integer mKAPId;
	/**
	 * Built from the same parameter map in init and handed to APOSPinpadController when open
	 * creates it.
	 */
	private KeyMapper km;

	public PinpadProviderAPOS()
	{
	}

	/**
	 * The "context" entry is required: a missing one raises IllegalArgumentException, and a
	 * non-Context value fails the cast. DeviceHelper is initialised here, but the service is bound
	 * only in open.
	 */
	@Override
	protected Pinpad init(final Map<String, Object> parameters, final PinpadCallbacks callbacks)
	{
		super.init(parameters, callbacks);

		mContext = (Context) parameters.get("context");
		if (mContext == null)
			throw new IllegalArgumentException();

		//Optionals
		mRegionId = (Integer) parameters.get("region");
		mKAPId = (Integer) parameters.get("kap");

		if (mRegionId == null)
			mRegionId = 0;
		if (mKAPId == null)
			mKAPId = 0;

		km = new KeyMapper(parameters);
		DeviceHelper.me().init(mContext);

		return this;
	}

	@Override
	protected boolean check()
	{
		return true;
	}

	@Override
	public int open()
	{
		if (isOpen)
			return PP_ALREADYOPEN;

		// Calling open on the main looper throws instead of returning a code.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("open() cannot be called in main thread.");

		// A failed bind is reported as PP_TIMEOUT and no controllers are created.
		if (!DeviceHelper.me().bindService())
			return PP_TIMEOUT;

		// Creation order matters: the card controller receives the table and pinpad controllers
		// and the event controller receives the pinpad controller, so those two must exist first.
		table = new TableController(mContext, getCallbacks());
		pin = new APOSPinpadController(km, getCallbacks());
		card = new APOSCardController(table, pin, getCallbacks());
		event = new APOSEventController(pin, getCallbacks());
		isOpen = true;

		return PP_OK;
	}

	/**
	 * Aborts card, pin and event and stops the table before unbinding the service; the abort
	 * results are ignored, so unlike abort() no onAbort callback fires here.
	 */
	@Override
	public int close()
	{
		int ret = PP_OK;

		if (!isOpen)
			return PP_NOTOPEN;

		if (card != null)
			card.abort();
		if (pin != null)
			pin.abort();
		if (event != null)
			event.abort();
		if (table != null)
			table.stop();

		DeviceHelper.me().unbindService();

		card = null;
		table = null;
		pin = null;
		event = null;
		isOpen = false;

		return ret;
	}

	/**
	 * onAbort is invoked once for each controller whose abort returns true, so a single call can
	 * report up to three aborts; with the pinpad closed all references are null and nothing
	 * happens.
	 */
	@Override
	public void abort()
	{
		if (card != null)
			if (card.abort())
				getCallbacks().onAbort();

		if (pin != null)
			if (pin.abort())
				getCallbacks().onAbort();

		if (event != null)
			if (event.abort())
				getCallbacks().onAbort();
	}

	/**
	 * Input of 16 characters or more is split after the 16th character and the rest goes on a
	 * second line, e.g. 20 characters become 16, a newline, then 4; exactly 16 gives an empty
	 * second line.
	 */
	@Override
	public int display(String input)
	{
		final int len = input.length();
		if (len < 16)
			getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, input);
		else
		{
			String line1 = input.substring(0, 16);
			String line2 = input.substring(16, input.length());
			getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, line1 + '\n' + line2);
		}

		return PP_OK;
	}

	/**
	 * The first three characters are dropped before display; input shorter than three makes
	 * substring throw.
	 */
	@Override
	public int displayEx(String input)
	{
		final String line = input.substring(3, input.length());
		getCallbacks().onShowMessage(PinpadCallbacks.TEXT_S, line);

		return PP_OK;
	}

	@Override
	public int checkEvent(final String input, final PinpadOutputHandler outputHandler)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return event.check(input, outputHandler);
	}

	@Override
	public PinpadOutput encryptBuffer(final String input)
	{
		int ret = PP_OK;
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.ENB, PP_NOTOPEN);

		// The first field is the encryption mode, so a mode digit of 3 also selects the extended
		// layout: mode, key id, a one-digit method and a size-prefixed hex field of up to 512
		// digits. The normal layout is mode, key id, a 32-hex working key and 16 hex digits of
		// plain text.
		final boolean extended = input.startsWith("3");

		final DataNumber encModeData = DataNumber.N(1);
		final DataNumber keyIdData = DataNumber.N(2);
		final DataHex workingKeyData = DataHex.H(32);
		final DataHex plainTextData = DataHex.H(extended ? 512 : 16);

		// encryptBuffer in flag (normal)
		final Format mode1 = new Format(
				FixedField.field(encModeData),
				FixedField.field(keyIdData),
				FixedField.field(workingKeyData),
				FixedField.field(plainTextData)
		);

		// encryptBuffer in flag (extended)
		final Format mode2 = new Format(
				FixedField.field(encModeData),
				FixedField.field(keyIdData),
				FixedField.field(DataNumber.N(1)), // encrypt method
				SizedField.fieldHexDynamic(plainTextData) // data to encrypt
		);

		final Format fmt = extended ? mode2 : mode1;
		fmt.feed(input);

		// Any non-zero code from selecting the data key is returned unchanged inside the ENB
		// output.
		ret = pin.init(KeyMapper.TYPE_DATA, keyIdData.getInt(), encModeData.getInt(), workingKeyData.getHex());
		if (ret != 0)
		{
			LOG.debug("encryptBuffer: APOSPinpadController error, returning " + ret);
			return new PinpadOutput(PinpadOutput.ENB, ret);
		}

		byte[] encrypted;

		try
		{
			encrypted = pin.encrypt(plainTextData.getHex());
			if (encrypted == null)
			{
				LOG.error("encryptBuffer didn't returned any data");
				return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
			}
		}
		catch (RemoteException e)
		{
			LOG.error("encryptBuffer: ", e);
			return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
		}

		// Normal output is the encrypted block as 16 hex digits; extended output is a 20-hex KSN
		// followed by a size-prefixed encrypted field. out2 is built in both modes, so pin.ksn()
		// is queried and a RemoteException from it fails even a normal-mode request.
		final DataHex ksnData = DataHex.H(20);
		final DataHex encryptedData = DataHex.H(extended ? 512 : 16).putHex(encrypted);

		// encryptBuffer output flag (normal)
		final Format out1 = new Format(
				FixedField.field(encryptedData)
		);

		// encryptBuffer output flag (extended)
		Format out2;
		try
		{
			out2 = new Format(
					FixedField.field(ksnData.putHex(pin.ksn())),
					SizedField.fieldHexDynamic(encryptedData)
			);
		}
		catch (RemoteException e)
		{
			LOG.error("encryptBuffer: ", e);
			return new PinpadOutput(PinpadOutput.ENB, PP_INTERR);
		}

		final Format fmtOutput = extended ? out2 : out1;
		return new PinpadOutput(PinpadOutput.ENB, fmtOutput.toString(), ret);
	}

	/**
	 * Input must be exactly two characters that parse as an int. 00 or anything above 9 returns
	 * the device record, 01 to 09 an acquirer record; e.g. "-1" parses to -1, reaches the acquirer
	 * switch and falls to its default, giving PP_INVPARM.
	 */
	@Override
	public PinpadOutput getInfo(final String input)
	{
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.GIN, PP_NOTOPEN);

		if (input.length() != 2)
			return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);

		int opt;
		try
		{
			opt = Integer.parseInt(input);
		}
		catch (Exception e)
		{
			LOG.error("getInfo (parsing input): ", e);
			return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
		}

		//input: 2 digits
		//normal information: 00
		//acquirer information: 01 to 09
		final DataAlphaNumeric emvKernelVersion = DataAlphaNumeric.A(20);
		String kernelVersion = "";
		final List<String> moduleNames = new ArrayList<>();

		moduleNames.add("EMVKernel");

		try
		{
			// The EMV kernel version is read before branching because acquirer options 2 and 3
			// build their name field from it.
			Bundle bundle = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(moduleNames);

			bundle.getStringArrayList("0");
			emvKernelVersion.putString(bundle.getString("EMVKernel"));
			kernelVersion = bundle.getString("EMVKernel");
		}
		catch (RemoteException e)
		{
			LOG.error("getInfo (build output): ", e);
			return new PinpadOutput(PinpadOutput.GIN, PP_INTERR);
		}

		final Format fmt;

		// Normal Information (opt = 0 or opt > 9)
		if (opt == 0 || opt > 9)
		{
			// Output formatting
			final DataAlphaNumeric manufacturerNameData = DataAlphaNumeric.A(20).putString("INGENICO");
			final DataAlphaNumeric modelInfoData = DataAlphaNumeric.A(19);
			final DataAlphaNumeric chipSupportData = DataAlphaNumeric.A(1).putString("C");
			final DataAlphaNumeric firmwareVersionData = DataAlphaNumeric.A(20);
			final DataAlphaNumeric especVersionData = DataAlphaNumeric.A(4).putString("1.08");
			final DataAlphaNumeric libVersionData = DataAlphaNumeric.A(16).putString("002.07 180605");
			final DataAlphaNumeric serialNumberData = DataAlphaNumeric.A(20);

			// infoDeviceRead output flag
			fmt = new Format(
					FixedField.field(manufacturerNameData, ' '),
					FixedField.field(modelInfoData, ' '),
					FixedField.field(chipSupportData),
					FixedField.field(firmwareVersionData, ' '),
					FixedField.field(especVersionData, ' '),
					FixedField.field(libVersionData, ' '),
					FixedField.field(serialNumberData, ' ')
			);

			// These values are put after the Format is built; fmt.toString at the end renders
			// these same Data objects, so the values put here appear in the output.
			try
			{
				modelInfoData.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getModel());
				serialNumberData.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getSerialNo());
				firmwareVersionData.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getFirmwareVersion());
			}
			catch (RemoteException e)
			{
				LOG.error("getInfo (build output): ", e);
				return new PinpadOutput(PinpadOutput.GIN, PP_INTERR);
			}

		}
		else // Acquirer Information
		{
			// Output formatting
			final DataAlphaNumeric acquirerNameData = DataAlphaNumeric.A(20);
			final DataAlphaNumeric acquirerVersionData = DataAlphaNumeric.A(13).putString("002.07 180605");
			final DataAlphaNumeric specVersionData = DataAlphaNumeric.A(7);
			final DataNumber samSizeData = DataNumber.N(2).putInt(0);

			switch (opt)
			{
				case 1: // AMERICAN EXPRESS
					acquirerNameData.putString("AMERICAN EXPRESS");
					specVersionData.putString("1.06a03");
					break;

				case 2: // REDECARD
					acquirerNameData.putString("REDECARD");
					specVersionData.putString("1.07b01");
					break;

				case 3: // CIELO
					acquirerNameData.putString("CIELO");
					specVersionData.putString("108a01");
					break;

				case 4: // OTHER
					acquirerNameData.putString("OTHER");
					specVersionData.putString("");
					break;

				case 5: // GETNET
					acquirerNameData.putString("GETNET");
					specVersionData.putString("");
					break;

				case 6: // ELAVON
					acquirerNameData.putString("ELAVON");
					specVersionData.putString("");
					break;

				case 7: // FIRST DATA
					acquirerNameData.putString("FirstData");
					specVersionData.putString("108a01");
					break;

				case 8: // STONE
					acquirerNameData.putString("STONE");
					specVersionData.putString("");
					break;

				case 9: // GLOBAL PAYMENTS
					acquirerNameData.putString("Global Payments");
					specVersionData.putString("");
					break;

				default:
					return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
			}

			// Options 2 and 3 overwrite the name chosen in the switch: option 2 uses the kernel
			// version plus six spaces, option 3 a space plus its first four characters.
			if (opt == 2) //Redecard
			{
				String acqName = kernelVersion + "      ";
				acquirerNameData.putString(acqName);
			}
			if (opt == 3) //Cielo
			{
				String acqName = " " + kernelVersion.substring(0, 4);
				acquirerNameData.putString(acqName);
			}

			// infoAcquirerRead output flag
			fmt = new Format(
					FixedField.field(acquirerNameData, ' '),
					FixedField.field(acquirerVersionData, ' '),
					FixedField.field(specVersionData, ' '),
					FixedField.field('0', samSizeData)
			);
		}

		return new PinpadOutput(PinpadOutput.GIN, fmt.toString(), PP_OK);
	}

	/**
	 * Input is mode, key id, a 32-hex working key, a size-prefixed PAN, then a message list with a
	 * one-digit count whose entries hold a 2-digit minimum, a 2-digit maximum and a 32-character
	 * prompt. The return code covers only setup; the PIN result arrives later through
	 * outputHandler.
	 */
	@Override
	public int getPIN(final String input, final PinpadOutputHandler outputHandler)
	{
		int ret = PP_OK;
		if (!isOpen)
			return PP_NOTOPEN;

		final DataNumber encModeData = DataNumber.N(1);
		final DataNumber keyIdData = DataNumber.N(2);
		final DataHex workingKeyData = DataHex.H(32);
		final DataAlphaNumeric panData = DataAlphaNumeric.A(19);

		final RepeatedField messageListField = new RepeatedField(DataNumber.N(1),
				new Format(
						FixedField.field(DataNumber.N(2), "min"),
						FixedField.field(DataNumber.N(2), "max"),
						FixedField.field(DataAlphaNumeric.A(32), "msg")
				)
		);

		final Format gpnInFormat = new Format(
				FixedField.field(encModeData),
				FixedField.field(keyIdData),
				FixedField.field(workingKeyData),
				SizedField.fieldWithSize(panData, ' '),
				messageListField
		);

		// encPinData and ksnData are handed to PinFacade, and gpnOutFormat renders them,
		// zero-padded to 16 and 20 hex digits, only inside onConfirm after entry completes.
		final DataHex encPinData = DataHex.H(16);
		final DataHex ksnData = DataHex.H(20);
		final Format gpnOutFormat = new Format(
				FixedField.field(encPinData, '0'),
				FixedField.field(ksnData, '0')
		);

		gpnInFormat.feed(input);

		// Exactly one message entry is accepted, because only the first entry's limits and prompt
		// are passed to the pinpad.
		if (messageListField.getFields().size() != 1)
		{
			LOG.error("getPIN: Invalid num of messages. Only one message field must be provided.");
			return PP_INVPARM;
		}

		// Unlike encryptBuffer, the working key is taken as a string and converted with
		// hexString2Bytes rather than read with getHex.
		ret = pin.init(KeyMapper.TYPE_PIN, keyIdData.getInt(), encModeData.getInt(), BytesUtil.hexString2Bytes(workingKeyData.getString()));
		if (ret != 0)
		{
			LOG.debug("getPIN: APOSPinpadController error, returning " + ret);
			return ret;
		}

		final Format message = (Format) messageListField.getFields().get(0);
		final int min = ((DataNumber) message.getFieldById("min").getData()).getInt();
		final int max = ((DataNumber) message.getFieldById("max").getData()).getInt();
		final String msg = ((DataString) message.getFieldById("msg").getData()).getString();

		try
		{
			// The prompt, the amount from the card controller and the output fields travel in the
			// PinFacade; the PAN from the input is passed last.
			pin.online(min, max, new APOSPinpadController.PinFacade(pin, msg, card.amount(), encPinData, ksnData, new OnPinEntryListener.Stub()
			{
				@Override
				public void onInput(int pinLen, int c)
				{
				}

				@Override
				public void onConfirm(byte[] pinBlock, boolean isNone)
				{
					outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, gpnOutFormat.toString(), PP_OK));
				}

				@Override
				public void onCancel()
				{
					outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, PP_CANCEL));
				}

				@Override
				public void onError(int error)
				{
					// The device error code is passed through unchanged as the result code.
					outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, error));
				}
			}), panData.getString());
		}
		catch (RemoteException e)
		{
			LOG.error("getPIN: ", e);
			ret = PP_INTERR;
		}

		// PP_OK here means only that entry started; PP_INTERR is returned if starting it raised a
		// RemoteException.
		return ret;
	}

	@Override
	public int removeCard(final String input, final PinpadOutputHandler outputHandler)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return event.remove(input, outputHandler);
	}

	@Override
	public int getCard(final String input, final PinpadOutputHandler outputHandler)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return card.get(input, outputHandler);
	}

	@Override
	public int resumeGetCard()
	{
		return card.resume();
	}

	@Override
	public int goOnChip(final String input, final PinpadOutputHandler outputHandler)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return card.chip(input, outputHandler);
	}

	/**
	 * Missing tag lists are replaced by "000" before being appended in order to the input.
	 */
	@Override
	public int goOnChip(final String input, final String tags, final String tagsOpt, final PinpadOutputHandler outputHandler)
	{
		return goOnChip(input + (tags != null ? tags : "000") + (tagsOpt != null ? tagsOpt : "000"), outputHandler);
	}

	@Override
	public PinpadOutput finishChip(final String input)
	{
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.FNC, PP_NOTOPEN);

		return card.finish(input);
	}

	/**
	 * A null tag list appends nothing.
	 */
	@Override
	public PinpadOutput finishChip(final String input, final String tags)
	{
		return finishChip(input + (tags != null ? tags : ""));
	}

	//Reads the KSN (modes 2 and 3) or the KCV (modes 0 and 1) of the selected key.
	@Override
	public PinpadOutput getDUKPT(final String input)
	{
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.GDU, PP_NOTOPEN);

		final DataNumber encModeData = DataNumber.N(1);
		final DataNumber keyIdData = DataNumber.N(2);
		final Format fmt = new Format(
				FixedField.field(encModeData),
				FixedField.field(keyIdData)
		);
		fmt.feed(input);

		final int mode = encModeData.getInt();

		// No working key is supplied. Modes other than the two DUKPT and two MKSK constants leave
		// data null and end in PP_INTERR.
		int ret = pin.init(KeyMapper.TYPE_PIN, keyIdData.getInt(), mode, null);
		if (ret != 0)
		{
			LOG.debug("getDUKPT: APOSPinpadController error, returning " + ret);
			return new PinpadOutput(PinpadOutput.GDU, ret);
		}

		try
		{
			byte[] data = null;
			if (mode == KeyMapper.DES_DUKPT || mode == KeyMapper.TDES_DUKPT)
				data = pin.ksn();
			else if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK)
				data = pin.kcv();

			if (data == null)
			{
				LOG.error("getDUKPT: key data is null");
				return new PinpadOutput(PinpadOutput.GDU, PP_INTERR);
			}

			// The KSN or KCV is rendered in a 20-hex field padded with '0'.
			final Format output = new Format(
					FixedField.field(DataHex.H(20).putHex(data), '0')
			);

			return new PinpadOutput(PinpadOutput.GDU, output.toString(), PP_OK);
		}
		catch (RemoteException e)
		{
			LOG.error("getDUKPT (ksn):", e);
			return new PinpadOutput(PinpadOutput.GDU, PP_INTERR);
		}
	}

	/**
	 * The timestamp is computed by the table controller from the raw input and always reported
	 * with PP_OK.
	 */
	@Override
	public PinpadOutput getTimeStamp(final String input)
	{
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.GTS, PP_NOTOPEN);

		return new PinpadOutput(PinpadOutput.GTS, table.timestamp(input), PP_OK);
	}

	/**
	 * Table loading is delegated to TableController's init, load and end; this class adds only the
	 * open check.
	 */
	@Override
	public int tableLoadInit(final String input)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return table.init(input);
	}

	@Override
	public int tableLoadRec(final String input)
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return table.load(input);
	}

	@Override
	public int tableLoadEnd()
	{
		if (!isOpen)
			return PP_NOTOPEN;

		return table.end();
	}

	//Defines a working key (input starting with "1") or enables the secure channel with an RSA public key
	@Override
	public PinpadOutput defineWKPAN(final String input)
	{
		if (!isOpen)
			return new PinpadOutput(PinpadOutput.DWK, PP_NOTOPEN);

		// The working-key layout is a selector digit, mode, key id and 32 hex digits. The other
		// layout is a selector digit, a 256-hex modulus and a 6-hex exponent.
		final DataNumber enc = DataNumber.N(1);
		final DataNumber key = DataNumber.N(2);
		final DataHex workingKey = DataHex.H(32);
		final Format mode1 = new Format(
				FixedField.field(DataNumber.N(1)),
				FixedField.field(enc),
				FixedField.field(key),
				FixedField.field(workingKey)
		);

		final DataHex mod = DataHex.H(256);
		final DataHex exp = DataHex.H(6);
		final Format mode2 = new Format(
				FixedField.field(DataNumber.N(1)),
				FixedField.field(mod),
				FixedField.field(exp)
		);

		final Format fmt = input.startsWith("1") ? mode1 : mode2;
		fmt.feed(input);

		PinpadOutput output;
		if (input.startsWith("1"))
			output = new PinpadOutput(PinpadOutput.DWK, pin.enableSecure(key.getInt(), enc.getInt(), workingKey.getHex()));
		else
		{
			// The bytes returned for the public key are sent back hex-encoded; null becomes
			// PP_INTERR.
			byte[] ret = pin.enableSecure(mod.getHex(), exp.getHex());
			if (ret != null)
				output = new PinpadOutput(PinpadOutput.DWK, BytesUtil.bytes2HexString(ret), PP_OK);
			else
				output = new PinpadOutput(PinpadOutput.DWK, PP_INTERR);
		}

		// Card and event controllers switch to secure mode whatever enableSecure returned.
		card.enableSecure();
		event.enableSecure();

		return output;
	}
}

package com.alnolix.lar.bc.apos;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.chip.ChipCommander;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class APOSChipController.
 */
class APOSChipController implements Runnable,
		Abortable {

	/** The Constant LOG. */
	private final static Logger LOG = LoggerFactory
			.getLogger("APOSChipController"); //$NON-NLS-1$

	/** The commander. */
	private ChipCommander commander;

	/** The Constant TARGET_ICC. */
	private final static int TARGET_ICC = 0;

	/** The Constant TARGET_RF. */
	private final static int TARGET_RF = 9;

	/** The Constant OP_POWEROFF. */
	public final static int OP_POWEROFF = 0;

	/** The Constant OP_POWERON. */
	public final static int OP_POWERON = 1;

	/** The Constant OP_COMMAND. */
	public final static int OP_COMMAND = 2;

	/** The Constant OP_VERIFYPIN. */
	public final static int OP_VERIFYPIN = 3;

	/** The target. */
	private int target = TARGET_ICC;

	/** The output handler. */
	private volatile PinpadOutputHandler outputHandler;

	/** The command. */
	private DataHex command;

	/** The operation. */
	private DataNumber operation;

	/** The running. */
	private volatile boolean running = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alnolix.lar.bc.common.Abortable#abort()
	 */
	@Override
	public boolean abort() {
		// Abort only has an effect while run() is executing; before the thread sets running, or
		// after it finishes, nothing is stopped and false is returned.
		if (!running) {
			return false;
		}
		// The handler is swapped before the commander is stopped, so the result that run() still
		// reports after the interrupted call goes to the no-op handler, not to the caller.
		outputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
		commander.stop();
		return true;
	}

	/**
	 * Select.
	 * 
	 * @param target the target
	 * @return the int
	 */
	int select(final int target) {
		this.target = target;
		// The commander is cleared first so an unsupported target leaves no commander from an
		// earlier select; the target itself is always recorded.
		commander = null;
		if (target == TARGET_ICC) {
			commander = ChipCommander.getICC();
			return Pinpad.PP_OK;
		} else if (target == TARGET_RF) {
			commander = ChipCommander.getRF();
			return Pinpad.PP_OK;
		} else if ((target > 0) && (target < 9)) {
			return Pinpad.PP_NOFUNC;
		} else {
			return Pinpad.PP_INVPARM;
		}
	}

	/**
	 * Power off.
	 * 
	 * @return the int
	 */
	int powerOff() {
		commander.powerOff();
		return Pinpad.PP_OK;
	}

	/**
	 * Power on.
	 * 
	 * @param response the response
	 * @param size the size
	 * @return the int
	 */
	int powerOn(final DynamicField response, final DataNumber size) {
		final byte[] output = commander.powerOn();

		buildOutput(output, response, size);

		return handleStatus();
	}

	/**
	 * Command.
	 * 
	 * @param command the command
	 * @param response the response
	 * @param size the size
	 * @return the int
	 */
	int command(final DataHex command, final DynamicField response,
			final DataNumber size) {
		final byte[] output = commander.command(command.getHex());

		buildOutput(output, response, size);

		return handleStatus();
	}

	/**
	 * Builds the output.
	 * 
	 * @param output the output
	 * @param response the response
	 * @param size the size
	 */
	private void buildOutput(final byte[] output, final DynamicField response,
			final DataNumber size) {
		// With no card output the size is forced to 0 and the response is still built, so run()
		// always formats a built field.
		if (output != null) {
			// The size is written before response.build(); the response field was created around
			// this same size object.
			size.putInt(output.length);
			final DataHex data = (DataHex) response.build().getData();
			data.putHex(output);
		} else {
			size.putInt(0);
			response.build();
		}

	}

	/**
	 * Handle status.
	 * 
	 * @return the int
	 */
	private int handleStatus() {
		// Contact and contactless status codes map differently. For example, 0xFF00 returns 43 on
		// RF after powering the card off, but falls to the default 40 on ICC.
		if (this.target == TARGET_RF) {
			switch (commander.getStatus()) {
				case 0 :
				case 231 :
					return Pinpad.PP_OK;
				case 2 :
				case 179 :
				case 0xFF00 :
				case 0xFF01 :
					commander.powerOff();
					return Pinpad.PP_NOCARD;
				case 139 :
				case 162 :
				case 163 :
					commander.powerOff();
					return Pinpad.PP_ERRCARD;
				case 164 :
					return Pinpad.PP_CTLSSMULTIPLE;
				case 167 :
					return Pinpad.PP_TIMEOUT;
				default :
					return Pinpad.PP_INTERR;
			}
		} else {
			switch (commander.getStatus()) {
				case 0 :
				case 230 :
				case 231 :
					return Pinpad.PP_OK;
				case 139 :
				case 194 :
				case 226 :
					return Pinpad.PP_ERRCARD;
				case 162 :
				case 227 :
					return Pinpad.PP_DUMBCARD;
				case 178 :
					return Pinpad.PP_TIMEOUT;
				case 251 :
					return Pinpad.PP_NOCARD;
				default :
					return Pinpad.PP_INTERR;
			}
		}
	}

	/**
	 * Execute.
	 * 
	 * @param operation the operation
	 * @param command the command
	 * @param outputHandler the output handler
	 */
	public void execute(final DataNumber operation,
			final DynamicField command,
			final PinpadOutputHandler outputHandler) {
		this.operation = operation;
		// All inputs are stored in fields before the thread starts, because run() reads them from
		// there; each execute starts a new thread.
		this.command = (DataHex) command.getData();
		this.outputHandler = outputHandler;
		final Thread executor = new Thread(this);
		executor.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		running = true;
		final DataNumber size = DataNumber.N(3);
		final DynamicField response = new DynamicField(size);
		final Format fmt = new Format(new FormatField[] {response});
		int result = 0;

		switch (operation.getInt()) {
			case OP_POWEROFF : {
				result = powerOff();
				// Power off carries no response data, so the length is set to 0 explicitly.
				size.putInt(0);
				break;
			}
			case OP_POWERON : {
				result = powerOn(response, size);
				break;
			}
			case OP_COMMAND : {
				result = command(command, response, size);
				break;
			}
			case OP_VERIFYPIN : {
				result = 18;
				break;
			}
			// An unknown operation leaves result at 0, so it is reported through the success
			// branch.
			default :
				break;
		}
		// Running is cleared before the handler is called, so an abort issued from the callback
		// returns false.
		running = false;
		// Only a zero result carries formatted response data; any other result sends the code
		// alone.
		if (result == 0) {
			outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, fmt
					.toString(), result));
		} else {
			outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, result));
		}
	}
}

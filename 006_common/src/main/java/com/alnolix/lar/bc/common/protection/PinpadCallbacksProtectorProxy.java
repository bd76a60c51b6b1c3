/*
 * Puts a guard around a PinpadCallbacks implementation. Each callback runs inside a try/catch that
 * catches Throwable. A failure is logged at trace level and replaced by a default: 0 for the int
 * callbacks, nothing for the void ones. A null delegate is swapped for NOTHING, so calls never go
 * to null. Instances can only be made through wrap.
 */
package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Defensive) Reliability protection
 * <p>
 * Highly technical class protecting pinpad callbacks implementations from exceptions: any exception thrown by the
 * wrapped callbacks is logged and ignored.
 * </p>
 */
public class PinpadCallbacksProtectorProxy implements PinpadCallbacks {
	private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacks");

	/**
	 * No-op callbacks. The int callbacks return 0, and onShowMenu still answers its callback with
	 * setResult(0, 0), so the menu requester receives a result.
	 */
	public static final PinpadCallbacks NOTHING = new PinpadCallbacks() {

		@Override
		public int onShowMessage(int msgNum, String message) {
			return 0;
		}

		@Override
		public int onShowPinEntry(String message, long amount, int cancelKey) {
			return 0;
		}

		@Override
		public void onAbort() {
		}

		@Override
		public void onShowMenu(int mesgNum, String header, String[] items, MenuResult callback) {
			callback.setResult(0, 0);
		}
	};

	public static PinpadCallbacks wrap(PinpadCallbacks pp) {
		return new PinpadCallbacksProtectorProxy(pp);
	}

	private final PinpadCallbacks callbacks;

	private PinpadCallbacksProtectorProxy(PinpadCallbacks callbacks) {
		// After this line the delegate is never null. A null argument falls back to NOTHING.
		this.callbacks = callbacks == null ? NOTHING : callbacks;
	}

	@Override
	public int onShowMessage(int msgNum, String message) {
		try {
			return callbacks.onShowMessage(msgNum, message);
		} catch (Throwable t) {
			LOG.trace("Exception Ignored ", t);
			return 0;
		}
	}

	@Override
	public int onShowPinEntry(String message, long amount, int cancelKey) {
		try {
			return callbacks.onShowPinEntry(message, amount, cancelKey);
		} catch (Throwable t) {
			LOG.trace("Exception Ignored ", t);
			return 0;
		}
	}

	@Override
	public void onAbort() {
		try {
			callbacks.onAbort();
		} catch (Throwable t) {
			LOG.trace("Exception Ignored ", t);
		}
	}

	@Override
	public void onShowMenu(int mesgNum, String header, String[] items, MenuResult callback) {
		try {
			callbacks.onShowMenu(mesgNum, header, items, callback);
		} catch (Throwable t) {
			// If the delegate throws before calling callback.setResult, no menu result is
			// delivered, because this catch block does not supply one.
			LOG.trace("Exception Ignored ", t);
		}
	}

}

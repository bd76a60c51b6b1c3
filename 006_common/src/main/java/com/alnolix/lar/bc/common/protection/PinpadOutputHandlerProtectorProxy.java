package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Defensive) Reliability protection
 * <p>
 * Highly technical class protecting pinpad Output handlers implementations from exceptions: any exception thrown by
 * the wrapped handler is logged and ignored.
 * </p>
 */
public class PinpadOutputHandlerProtectorProxy implements PinpadOutputHandler {
	private static final Logger LOG = LoggerFactory.getLogger("PinpadOutputHandler");

	/**
	 * No-op fallback, so wrapping a null handler is accepted silently.
	 */
	public static final PinpadOutputHandler NOTHING = new PinpadOutputHandler() {
		@Override
		public void onPinpadResult(PinpadOutput ppo) {
		}
	};

	public static PinpadOutputHandler wrap(PinpadOutputHandler handler) {
		return new PinpadOutputHandlerProtectorProxy(handler);
	}

	private final PinpadOutputHandler handler;

	private PinpadOutputHandlerProtectorProxy(PinpadOutputHandler handler) {
		// The handler is never null after this, so onPinpadResult needs no check.
		this.handler = handler == null ? NOTHING : handler;
	}

	@Override
	public void onPinpadResult(PinpadOutput ppo) {
		// Catches Throwable, Errors included. The exception shows only when trace logging is
		// enabled.
		try {
			handler.onPinpadResult(ppo);
		} catch (Throwable t) {
			LOG.trace("Exception Ignored ", t);
		}
	}
	
	
}

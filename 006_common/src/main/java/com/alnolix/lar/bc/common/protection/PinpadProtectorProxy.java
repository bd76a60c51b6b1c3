/*
 * Sends every Pinpad operation unchanged to the wrapped pinpad. The one change is that each
 * PinpadOutputHandler argument is first wrapped by PinpadOutputHandlerProtectorProxy. Exceptions
 * thrown by those handlers are then trace-logged and dropped, and a null handler becomes a no-op
 * handler. Return values, and exceptions thrown by the delegate pinpad itself, pass straight
 * through. Unlike the callbacks proxy, wrap gives back null for a null pinpad instead of
 * substituting a default.
 */
package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

/**
 * (Defensive) Reliability protection
 * <p>
 * Highly technical class delegating to a pinpad while wrapping every output handler passed to it, so that exceptions
 * thrown by the handlers are logged and ignored.
 * </p>
 */
public class PinpadProtectorProxy extends Pinpad {

	/**
	 * A null input returns null rather than a proxy, so callers still need to check for null.
	 */
	public static Pinpad wrap(Pinpad pp) {
		if (pp == null)
			return null;
		return new PinpadProtectorProxy(pp);
	}

	/**
	 * Never null, because only wrap calls the constructor and wrap rejects null.
	 */
	private final Pinpad pp;

	private PinpadProtectorProxy(Pinpad pp) {
		this.pp = pp;
	}

	@Override
	public boolean check() {
		return pp.check();
	}

	@Override
	public int setProperties(String name, Object value) {
		return pp.setProperties(name, value);
	}

	@Override
	public int open() {
		return pp.open();
	}

	@Override
	public int close() {
		return pp.close();
	}

	@Override
	public int close(String cmdReset) {
		return pp.close(cmdReset);
	}

	@Override
	public void abort() {
		pp.abort();
	}

	@Override
	public PinpadOutput getInfo(String input) {
		return pp.getInfo(input);
	}

	@Override
	public int removeCard(String input, final PinpadOutputHandler handler) {
		// A new wrapper is made on every call. The delegate therefore always receives a non-null
		// handler, but never the exact object the caller passed in.
		return pp.removeCard(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int resumeGetCard() {
		return pp.resumeGetCard();
	}

	@Override
	public int getCard(String input, final PinpadOutputHandler handler) {
		return pp.getCard(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int goOnChip(String input, final PinpadOutputHandler handler) {
		return pp.goOnChip(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	/**
	 * Both goOnChip overloads protect the handler. The tag strings are passed along untouched.
	 */
	@Override
	public int goOnChip(String input, String tags, String tagsOpt, final PinpadOutputHandler handler) {
		return pp.goOnChip(input, tags, tagsOpt, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	/**
	 * Returns its PinpadOutput directly and takes no handler, so nothing is guarded here.
	 * Exceptions from the delegate reach the caller.
	 */
	@Override
	public PinpadOutput finishChip(String input) {
		return pp.finishChip(input);
	}

	@Override
	public PinpadOutput finishChip(String input, String tags) {
		return pp.finishChip(input, tags);
	}

	@Override
	public int getPIN(String input, final PinpadOutputHandler handler) {
		return pp.getPIN(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int display(String input) {
		return pp.display(input);
	}

	@Override
	public int displayEx(String input) {
		return pp.displayEx(input);
	}

	@Override
	public int checkEvent(String input, final PinpadOutputHandler handler) {
		return pp.checkEvent(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public PinpadOutput encryptBuffer(String input) {
		return pp.encryptBuffer(input);
	}

	@Override
	public PinpadOutput getDUKPT(String input) {
		return pp.getDUKPT(input);
	}

	@Override
	public PinpadOutput getTimeStamp(String input) {
		return pp.getTimeStamp(input);
	}

	@Override
	public int tableLoadInit(String input) {
		return pp.tableLoadInit(input);
	}

	@Override
	public int tableLoadRec(String input) {
		return pp.tableLoadRec(input);
	}

	@Override
	public int tableLoadEnd() {
		return pp.tableLoadEnd();
	}

	@Override
	public PinpadOutput defineWKPAN(String input) {
		return pp.defineWKPAN(input);
	}

	@Override
	public int genericCmd(String input, final PinpadOutputHandler handler) {
		return pp.genericCmd(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int chipDirect(String input, final PinpadOutputHandler handler) {
		return pp.chipDirect(input, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	/**
	 * getKey and ownerLock2 take only a handler, and that handler is still wrapped.
	 */
	@Override
	public int getKey(final PinpadOutputHandler handler) {
		return pp.getKey(PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int changeParameter(String input) {
		return pp.changeParameter(input);
	}

	/**
	 * ownerLock1 and ownerLock3 take strings and go straight through. ownerLock2, which sits
	 * between them, wraps its handler.
	 */
	@Override
	public int ownerLock1(String input) {
		return pp.ownerLock1(input);
	}

	@Override
	public int ownerLock2(final PinpadOutputHandler handler) {
		return pp.ownerLock2(PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int ownerLock3(String input) {
		return pp.ownerLock3(input);
	}

}

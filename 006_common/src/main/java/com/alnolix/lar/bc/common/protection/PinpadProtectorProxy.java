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
	 * Unlike the other wrap methods, a null argument returns null rather than a no-op proxy.
	 */
	public static Pinpad wrap(Pinpad pp) {
		if (pp == null)
			return null;
		return new PinpadProtectorProxy(pp);
	}

	/**
	 * Never null, because the only constructor is private and reached only through wrap.
	 */
	private final Pinpad pp;

	private PinpadProtectorProxy(Pinpad pp) {
		this.pp = pp;
	}

	/**
	 * Calls without a handler pass straight through, and exceptions thrown by pp itself are not
	 * caught here.
	 */
	@Override
	public boolean check() {
		return pp.check();
	}

	@Override
	public int setProperties(String NoPort, Object ob_campInter) {
		return pp.setProperties(NoPort, ob_campInter);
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
	public PinpadOutput getInfo(String ss_key) {
		return pp.getInfo(ss_key);
	}

	/**
	 * Every handler argument is wrapped, with a new wrapper per call. So pp always receives a
	 * non-null handler, even for null, and exceptions from the handler never reach pp.
	 */
	@Override
	public int removeCard(String ss_tempo, final PinpadOutputHandler handler) {
		return pp.removeCard(ss_tempo, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int resumeGetCard() {
		return pp.resumeGetCard();
	}

	@Override
	public int getCard(String ss_cmd, final PinpadOutputHandler handler) {
		return pp.getCard(ss_cmd, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	/**
	 * Each goOnChip overload wraps on its own and calls its own pp overload. Neither overload
	 * delegates to the other.
	 */
	@Override
	public int goOnChip(String ss_arqc, final PinpadOutputHandler handler) {
		return pp.goOnChip(ss_arqc, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int goOnChip(String ss_arqc, String ss_tagsManquants, String ss_tags, final PinpadOutputHandler handler) {
		return pp.goOnChip(ss_arqc, ss_tagsManquants, ss_tags, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public PinpadOutput finishChip(String ss_arpc) {
		return pp.finishChip(ss_arpc);
	}

	@Override
	public PinpadOutput finishChip(String ss_arpc, String ss_tags) {
		return pp.finishChip(ss_arpc, ss_tags);
	}

	@Override
	public int getPIN(String ss_typeGestion, final PinpadOutputHandler handler) {
		return pp.getPIN(ss_typeGestion, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int display(String ss_numMesg) {
		return pp.display(ss_numMesg);
	}

	@Override
	public int displayEx(String ss_numMesg) {
		return pp.displayEx(ss_numMesg);
	}

	@Override
	public int checkEvent(String ss_delai, final PinpadOutputHandler handler) {
		return pp.checkEvent(ss_delai, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public PinpadOutput encryptBuffer(String ss_buffer) {
		return pp.encryptBuffer(ss_buffer);
	}

	@Override
	public PinpadOutput getDUKPT(String ss_ksnIn) {
		return pp.getDUKPT(ss_ksnIn);
	}

	@Override
	public PinpadOutput getTimeStamp(String ss_valeur) {
		return pp.getTimeStamp(ss_valeur);
	}

	@Override
	public int tableLoadInit(String ss_total) {
		return pp.tableLoadInit(ss_total);
	}

	@Override
	public int tableLoadRec(String ss_totRec) {
		return pp.tableLoadRec(ss_totRec);
	}

	@Override
	public int tableLoadEnd() {
		return pp.tableLoadEnd();
	}

	@Override
	public PinpadOutput defineWKPAN(String ss_PAN) {
		return pp.defineWKPAN(ss_PAN);
	}

	@Override
	public int genericCmd(String ss_cmd, final PinpadOutputHandler handler) {
		return pp.genericCmd(ss_cmd, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int chipDirect(String ss_ordre, final PinpadOutputHandler handler) {
		return pp.chipDirect(ss_ordre, PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int getKey(final PinpadOutputHandler handler) {
		return pp.getKey(PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int changeParameter(String ss_colonne) {
		return pp.changeParameter(ss_colonne);
	}

	@Override
	public int ownerLock1(String ss_nom) {
		return pp.ownerLock1(ss_nom);
	}

	/**
	 * ownerLock2 takes a handler and is wrapped, while ownerLock1 and ownerLock3 pass through
	 * unchanged.
	 */
	@Override
	public int ownerLock2(final PinpadOutputHandler handler) {
		return pp.ownerLock2(PinpadOutputHandlerProtectorProxy.wrap(handler));
	}

	@Override
	public int ownerLock3(String ss_nom) {
		return pp.ownerLock3(ss_nom);
	}

}

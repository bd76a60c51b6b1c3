/*
 * Wraps a Pinpad with trace logging under the "Pinpad" logger. Most commands log their input, call
 * the wrapped pinpad, then log the result, or log and rethrow whatever it throws. Commands that
 * take a PinpadOutputHandler pass the pinpad a PinpadOutputHandlerLoggerProxy around it, so
 * results delivered later through the handler are logged as well. Card numbers in getPIN and
 * encryptBuffer inputs are replaced only in the logged copy; the wrapped pinpad receives the
 * unchanged input. check and setProperties are forwarded without logging.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.larlib.secure.SecureMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadLoggerProxy extends Pinpad {

	private static final Logger LOG = LoggerFactory.getLogger("Pinpad");
	
	/**
	 * These offsets locate the card-number field in an encryptBuffer input that starts with "1":
	 * substring(35, 51) covers 16 characters.
	 */
	private static final int ENB_DATA_START = 35;
	private static final int ENB_DATA_END = 51;
	
	/**
	 * These offsets locate the padded card-number field in a getPIN input: substring(37, 56)
	 * covers 19 characters, which are trimmed before masking.
	 */
	private static final int GPN_PAN_START = 37;
	private static final int GPN_PAN_END = 56;
	/**
	 * Shared by all instances and built once, when the class loads.
	 */
	private static SecureMode masker = SecureMode.build();
	
	/**
	 * The wrapped pinpad, which receives every call with its original arguments.
	 */
	private final Pinpad pp;
	
	/**
	 * This is the sole factory, because the constructor is private. The delegate is not
	 * null-checked.
	 */
	public static Pinpad wrap(Pinpad pp){
		return new PinpadLoggerProxy(pp);
	}
	
	private PinpadLoggerProxy(Pinpad pp){
		super();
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

	@SuppressWarnings("finally")
	@Override
	public int open() {
		LOG.trace("pp.open()");
		try{
			int ret = pp.open();
			LOG.trace("pp.open = {}", ret);
			return ret;
		}catch(Throwable t){
			// The Throwable is passed as the last argument, which SLF4J prints as a stack trace.
			// Rethrowing keeps the caller's error handling the same as without the proxy, and
			// needs no throws clause because the try body only raises unchecked exceptions.
			LOG.trace("pp.open thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int close() {
		LOG.trace("pp.close()");
		try{
			int ret = pp.close();
			LOG.trace("pp.close = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.close thrown ", t);
			throw t;
		}
		
	}

	/**
	 * This overload takes an input string. Its result is logged under the same "pp.close" text as
	 * the no-argument close, so the result lines alone do not tell the two apart.
	 */
	@SuppressWarnings("finally")
	@Override
	public int close(String input) {
		LOG.trace("pp.close(input = [{}])", input);
		try{
			int ret = pp.close(input);
			LOG.trace("pp.close = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.close thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public void abort() {
		LOG.trace("pp.abort()");
		try{
			pp.abort();
			LOG.trace("pp.abort");
		}catch(Throwable t){
			LOG.trace("pp.abort thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput getInfo(String input) {
		LOG.trace("pp.getInfo(input = [{}])", input);
		try{
			PinpadOutput ret = pp.getInfo(input);
			// ret is logged through its toString, as are all the PinpadOutput results below.
			LOG.trace("pp.getInfo = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getInfo thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int removeCard(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.removeCard(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			// The handler is wrapped before delegation so the result delivered to it is also
			// logged, with card data masked. The wrapper turns a null handler into a no-op one.
			int ret = pp.removeCard(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.removeCard = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.removeCard thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int resumeGetCard() {
		LOG.trace("pp.resumeGetCard()");
		try{
			int ret = pp.resumeGetCard();
			LOG.trace("pp.resumeGetCard = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.resumeGetCard thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int getCard(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.getCard(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			// Card-read results arrive through the handler. The wrapper masks card numbers found
			// in GCR and CKE results in their logged copy, while this input is logged as it is.
			int ret = pp.getCard(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.getCard = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getCard thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int goOnChip(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.goOnChip(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			int ret = pp.goOnChip(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.goOnChip = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.goOnChip thrown ", t);
			throw t;
		}
	}

	/**
	 * Works like the two-argument form, plus tags and tagsOpt, which are logged and forwarded
	 * unchanged.
	 */
	@SuppressWarnings("finally")
	@Override
	public int goOnChip(String input, String tags, String tagsOpt, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.goOnChip(input = [{}], tags = [{}], tagsOpt = [{}], outputHandler = [{}])", input, tags, tagsOpt, outputHandler);
		try{
			int ret = pp.goOnChip(input, tags, tagsOpt, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.goOnChip = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.goOnChip thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput finishChip(String input) {
		LOG.trace("pp.finishChip(input = [{}])", input);
		try{
			PinpadOutput ret = pp.finishChip(input);
			LOG.trace("pp.finishChip = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.finishChip thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput finishChip(String input, String tags) {
		LOG.trace("pp.finishChip(input = [{}], tags = [{}])", input, tags);
		try{
			PinpadOutput ret = pp.finishChip(input, tags);
			LOG.trace("pp.finishChip = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.finishChip thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int getPIN(String input, PinpadOutputHandler outputHandler) {
		// Takes the 19-character field at offsets 37 to 55 and trims padding. For example, a
		// 16-digit number followed by three spaces yields the 16 digits. Input shorter than 56
		// characters throws StringIndexOutOfBoundsException here, before the pinpad is called.
		String pan = input.substring(GPN_PAN_START, GPN_PAN_END).trim();
		// String.replace swaps every occurrence of the card-number text with the form
		// SecureMode.protect returns. The masking runs even when trace logging is off.
		String inputToLog = input.replace(pan, masker.protect(pan, true));
		LOG.trace("pp.getPIN(input = [{}], outputHandler = [{}])", inputToLog, outputHandler);
		try{
			// The pinpad receives the unmasked input.
			int ret = pp.getPIN(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.getPIN = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getPIN thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int display(String input) {
		LOG.trace("pp.display(input = [{}])", input);
		try{
			int ret = pp.display(input);
			LOG.trace("pp.display = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.display thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int displayEx(String input) {
		LOG.trace("pp.displayEx(input = [{}])", input);
		try{
			int ret = pp.displayEx(input);
			LOG.trace("pp.displayEx = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.displayEx thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int checkEvent(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.checkEvent(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			int ret = pp.checkEvent(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.checkEvent = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.checkEvent thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput encryptBuffer(String input) {
		String inputToLog = input;
		// Only inputs starting with "1" carry a card number at offsets 35 to 50; any other input
		// is logged whole.
		if(input.startsWith("1")){
			// Unlike getPIN, this field is not trimmed, so all 16 characters, padding included,
			// are matched by the replace below. An input starting with "1" but shorter than 51
			// characters throws here, before delegation.
			String pan = input.substring(ENB_DATA_START, ENB_DATA_END);
			inputToLog = input.replace(pan, masker.protect(pan, true));
		}
		LOG.trace("pp.encryptBuffer(input = [{}])", inputToLog);
		try{
			PinpadOutput ret = pp.encryptBuffer(input);
			LOG.trace("pp.encryptBuffer = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.encryptBuffer thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput getDUKPT(String input) {
		LOG.trace("pp.getDUKPT(input = [{}])", input);
		try{
			PinpadOutput ret = pp.getDUKPT(input);
			LOG.trace("pp.getDUKPT = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getDUKPT thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput getTimeStamp(String input) {
		LOG.trace("pp.getTimeStamp(input = [{}])", input);
		try{
			PinpadOutput ret = pp.getTimeStamp(input);
			LOG.trace("pp.getTimeStamp = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getTimeStamp thrown ", t);
			throw t;
		}
	}

	/**
	 * tableLoadInit, tableLoadRec and tableLoadEnd are forwarded one by one. The proxy keeps no
	 * state between them, so the calls run in whatever order the caller uses.
	 */
	@SuppressWarnings("finally")
	@Override
	public int tableLoadInit(String input) {
		LOG.trace("pp.tableLoadInit(input = [{}])", input);
		try{
			int ret = pp.tableLoadInit(input);
			LOG.trace("pp.tableLoadInit = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.tableLoadInit thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int tableLoadRec(String input) {
		LOG.trace("pp.tableLoadRec(input = [{}])", input);
		try{
			int ret = pp.tableLoadRec(input);
			LOG.trace("pp.tableLoadRec = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.tableLoadRec thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int tableLoadEnd() {
		LOG.trace("pp.tableLoadEnd()");
		try{
			int ret = pp.tableLoadEnd();
			LOG.trace("pp.tableLoadEnd = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.tableLoadEnd thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public PinpadOutput defineWKPAN(String input) {
		LOG.trace("pp.defineWKPAN(input = [{}])", input);
		try{
			PinpadOutput ret = pp.defineWKPAN(input);
			LOG.trace("pp.defineWKPAN = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.defineWKPAN thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int genericCmd(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.genericCmd(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			int ret = pp.genericCmd(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.genericCmd = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.genericCmd thrown ", t);
			throw t;
		}
	}

	@Override
	public int chipDirect(String input, PinpadOutputHandler outputHandler) {
		LOG.trace("pp.chipDirect(input = [{}], outputHandler = [{}])", input, outputHandler);
		try{
			int ret = pp.chipDirect(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.chipDirect = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.chipDirect thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int getKey(PinpadOutputHandler outputHandler) {
		LOG.trace("pp.getKey(outputHandler = [{}])", outputHandler);
		try{
			int ret = pp.getKey(PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.getKey = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.getKey thrown ", t);
			throw t;
		}
	}

	@Override
	public int changeParameter(String input) {
		LOG.trace("pp.changeParameter(input = [{}])", input);
		try{
			int ret = pp.changeParameter(input);
			LOG.trace("pp.changeParameter = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.changeParameter thrown ", t);
			throw t;
		}
	}

	/**
	 * The three ownerLock steps are forwarded independently; no order between them is enforced
	 * here.
	 */
	@SuppressWarnings("finally")
	@Override
	public int ownerLock1(String input) {
		LOG.trace("pp.ownerLock1(input = [{}])", input);
		try{
			int ret = pp.ownerLock1(input);
			LOG.trace("pp.ownerLock1 = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.ownerLock1 thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int ownerLock2(PinpadOutputHandler outputHandler) {
		LOG.trace("pp.ownerLock2(outputHandler = [{}])", outputHandler);
		try{
			int ret = pp.ownerLock2(PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
			LOG.trace("pp.ownerLock2 = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.ownerLock2 thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int ownerLock3(String input) {
		LOG.trace("pp.ownerLock3(input = [{}])", input);
		try{
			int ret = pp.ownerLock3(input);
			LOG.trace("pp.ownerLock3 = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("pp.ownerLock3 thrown ", t);
			throw t;
		}
	}

	

}

/*
 * Wraps a PinpadCallbacks with trace logging under the "PinpadCallbacks" logger. Each callback
 * logs its arguments, forwards them unchanged to the wrapped instance, then logs the return value
 * or completion. Anything the wrapped instance throws is logged and then rethrown. No argument is
 * masked here.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadCallbacksLoggerProxy implements PinpadCallbacks{

	private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacks");
	
	private final PinpadCallbacks callbacks;
	
	/**
	 * This is the only way to build the proxy, because the constructor is private. The delegate is
	 * not null-checked, so a null one fails with NullPointerException on the first callback.
	 */
	public static PinpadCallbacks wrap(PinpadCallbacks pp){
		return new PinpadCallbacksLoggerProxy(pp);
	}
	
	private PinpadCallbacksLoggerProxy(PinpadCallbacks callbacks) {
		super();
		this.callbacks = callbacks;
	}
	
	
	
	@SuppressWarnings("finally")
	@Override
	public int onShowMessage(int messageId, String parameter) {
		LOG.trace("callbacks.onShowMessage(messageId = [{}], parameter = [{}])", messageId, parameter);
		
		try{
			int ret = callbacks.onShowMessage(messageId, parameter);
			LOG.trace("callbacks.onShowMessage = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("callbacks.onShowMessage thrown ", t);
			// throw t compiles without a throws clause because the catch parameter is effectively
			// final and the try body can only raise unchecked exceptions. Every method here
			// follows this pattern.
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public int onShowPinEntry(String message, long amount, int numDigits) {
		LOG.trace("callbacks.onShowPinEntry(message = [{}], amount = [{}], numDigits = [{}])", message, amount, numDigits);
		try{
			int ret = callbacks.onShowPinEntry(message, amount, numDigits);
			LOG.trace("callbacks.onShowPinEntry = {}", ret);
			return ret;
		}catch(Throwable t){
			LOG.trace("callbacks.onShowPinEntry thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public void onAbort() {
		LOG.trace("callbacks.onAbort()");
		try{
			callbacks.onAbort();
			LOG.trace("callbacks.onAbort");
		}catch(Throwable t){
			LOG.trace("callbacks.onAbort thrown ", t);
			throw t;
		}
	}

	@SuppressWarnings("finally")
	@Override
	public void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult) {
		LOG.trace("callbacks.onShowMenu(titleId = [{}], titleParameter = [{}], items = [{}]), menuResult = [{}])", titleId, titleParameter, items, menuResult);
		try{
			callbacks.onShowMenu(titleId, titleParameter, items, menuResult);
			LOG.trace("callbacks.onShowMenu");
		}catch(Throwable t){
			LOG.trace("callbacks.onShowMenu thrown ", t);
			throw t;
		}
	}

	
	
}

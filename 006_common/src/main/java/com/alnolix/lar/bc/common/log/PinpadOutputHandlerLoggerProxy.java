/*
 * Wraps a PinpadOutputHandler so every pinpad result is traced to the "PinpadOutputHandler" logger
 * before it reaches the wrapped handler. For successful GCR chip reads, and for GCR or CKE
 * magnetic reads, card numbers found at fixed offsets are replaced in a copy made only for the
 * log. The wrapped handler still receives the original output. Anything the handler throws is
 * logged and then rethrown.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.secure.SecureMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadOutputHandlerLoggerProxy implements PinpadOutputHandler{

	private static final Logger LOG = LoggerFactory.getLogger("PinpadOutputHandler");
	
	private static final SecureMode masker = SecureMode.build();
	
	// Positions contenant les pans natifs.
	private static final int GCR_PAN_START = 235;
	/**
	 * Together with the start offset, this selects the 19-character padded PAN of a GCR chip
	 * output, offsets 235 to 253.
	 */
	private static final int GCR_PAN_END = 254;
	
	/**
	 * These are the track windows. GCR output places each track 8 characters later than CKE
	 * output; for example, track 1 spans 11 to 86 for GCR and 3 to 78 for CKE, 76 characters
	 * either way.
	 */
	private static final int GCR_TRK1_START = 11;
	private static final int GCR_TRK1_END = 87;
	private static final int CKE_TRK1_START = 3;
	private static final int CKE_TRK1_END = 79;
	
	private static final int GCR_TRK2_START = 89;
	private static final int GCR_TRK2_END = 126;
	private static final int CKE_TRK2_START = 81;
	private static final int CKE_TRK2_END = 118;
	
	private static final int GCR_TRK3_START = 129;
	private static final int GCR_TRK3_END = 233;
	private static final int CKE_TRK3_START = 121;
	private static final int CKE_TRK3_END = 225;
	
	
	private final PinpadOutputHandler handler;
	
	public static PinpadOutputHandler wrap(PinpadOutputHandler handler){
		return new PinpadOutputHandlerLoggerProxy(handler);
	}
	
	private PinpadOutputHandlerLoggerProxy(PinpadOutputHandler handler){
		super();
		// A null handler gets the no-op one, as in PinpadOutputHandlerProtectorProxy.
		this.handler = handler == null ? PinpadOutputHandlerProtectorProxy.NOTHING : handler;
	}
	
	private boolean isEMV(PinpadOutput output){
		return output.getCommand().equals(PinpadOutput.GCR) && output.getOutput().startsWith("03");
	}
	
	private boolean isMagnetic(PinpadOutput output){
		// && binds tighter than ||, so this matches CKE starting with "1", or GCR starting with
		// "00", "05" or "06".
		return output.getCommand().equals(PinpadOutput.CKE) && output.getOutput().startsWith("1") ||
				output.getCommand().equals(PinpadOutput.GCR) && (output.getOutput().startsWith("00") || output.getOutput().startsWith("05") || output.getOutput().startsWith("06"));
	}
	
	
	@SuppressWarnings("finally")
	@Override
	public void onPinpadResult(PinpadOutput output) {
		PinpadOutput outputToLog = output;
		// Outputs with any other result code are logged unchanged.
		if(output.getResultCode() == Pinpad.PP_OK){
			String newOutput = output.getOutput();
			String track;
			String pan;
			if(isEMV(output)){
				pan = newOutput.substring(GCR_PAN_START, GCR_PAN_END).trim();
				newOutput = newOutput.replace(pan, masker.protect(pan, true));
			}else if(isMagnetic(output)){
				if(output.getCommand().equals(PinpadOutput.GCR)){
					track = newOutput.substring(GCR_TRK1_START, GCR_TRK1_END);
				}else{
					track = newOutput.substring(CKE_TRK1_START, CKE_TRK1_END);
				}
				// If extractPAN returns null, the output is left unchanged for that track.
				pan = StringUtils.extractPAN(track, 1);
				if(pan != null){
					newOutput = newOutput.replace(pan, masker.protect(pan, true));
				}
				
				
				
				if(output.getCommand().equals(PinpadOutput.GCR)){
					// Later tracks are cut from newOutput, which already holds the earlier
					// replacements.
					track = newOutput.substring(GCR_TRK2_START, GCR_TRK2_END);
				}else{
					track = newOutput.substring(CKE_TRK2_START, CKE_TRK2_END);
				}
				pan = StringUtils.extractPAN(track, 2);
				if(pan != null){
					newOutput = newOutput.replace(pan, masker.protect(pan, true));
				}
				
				
				if(output.getCommand().equals(PinpadOutput.GCR)){
					track = newOutput.substring(GCR_TRK3_START, GCR_TRK3_END);
				}else{
					track = newOutput.substring(CKE_TRK3_START, CKE_TRK3_END);
				}
				pan = StringUtils.extractPAN(track, 3);
				if(pan != null){
					newOutput = newOutput.replace(pan, masker.protect(pan, true));
				}
			}
			// A new PinpadOutput is built so the caller's object is left untouched.
			outputToLog = new PinpadOutput(output.getCommand(), newOutput, output.getResultCode());
		}
		
		LOG.trace("handler.onPinpadResult(output = [{}])", outputToLog);
		
		try{
			// The handler receives the original, unmasked output; only the log line uses the
			// masked copy.
			handler.onPinpadResult(output);
			LOG.trace("handler.onPinpadResult");
		}catch(Throwable t){
			LOG.trace("handler.onPinpadResult thrown ", t);
			throw t;
		}
	}

}

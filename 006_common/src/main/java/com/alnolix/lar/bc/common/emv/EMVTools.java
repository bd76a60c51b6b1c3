package com.alnolix.lar.bc.common.emv;

import java.util.Arrays;

import com.alnolix.lar.larlib.BytesUtil;

/**
 * BYTE_n are zero-based array indexes, so BYTE_2 is index 1, the second byte. The fields are not
 * final, so reassigning one would silently remap every method below.
 */
public class EMVTools {
	public static byte BYTE_1 = 0;
	public static byte BYTE_2 = 1;
	public static byte BYTE_3 = 2;
	public static byte BYTE_4 = 3;

	/**
	 * BIT_n is the mask for bit n, counted from 1 at the least significant bit. BIT_8 is 0x80,
	 * which is negative as a signed byte.
	 */
	public static byte BIT_1 = (byte) (1 << 0);
	public static byte BIT_2 = (byte) (1 << 1);
	public static byte BIT_3 = (byte) (1 << 2);
	public static byte BIT_4 = (byte) (1 << 3);
	public static byte BIT_5 = (byte) (1 << 4);
	public static byte BIT_6 = (byte) (1 << 5);
	public static byte BIT_7 = (byte) (1 << 6);
	public static byte BIT_8 = (byte) (1 << 7);
	
	/**
	 * Generate Terminal Risk Management Data
	 */
	public static byte[] terminalRiskManagementData(byte[] terminalCapabilities, boolean emvOnly) {
		
		// A new array starts all zero, so only the bits ORed in below end up set.
		byte[] data = new byte[8];
		
		// Null or any length other than 3 is rejected. The other two methods do no such check and
		// fail with a runtime exception instead.
		if(terminalCapabilities == null || terminalCapabilities.length!= 3) throw new IllegalArgumentException("Invalid Terminal Capabilities");
		
		// Map the CVM capabilities (second byte of the terminal capabilities)
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],8))
			data[BYTE_2] |= BIT_2;

		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],7))
		{
			data[BYTE_1] |= BIT_7;
			data[BYTE_2] |= BIT_7;
		}

		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],6))
		{
			data[BYTE_1] |= BIT_6;
			data[BYTE_2] |= BIT_6;
		}

		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],5))
			data[BYTE_2] |= BIT_5;
		
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],4))
		{
			data[BYTE_1] |= BIT_4;
			data[BYTE_2] |= BIT_4;
		}
		
		//default
		data[BYTE_1] |= BIT_3;
		
		//if nothing else than EMV kernel is intended to be used, set highest bit of the third byte
		if(emvOnly)
		{
			data[BYTE_3] |= BIT_8;
		}
		
		return data;		
	}
	
	/**
	 * terminalCapabilities is not checked. Null or an array shorter than 2 bytes throws before
	 * anything is returned.
	 */
	public static byte[] terminalTransactionQualifiers(byte[] terminalCapabilities, boolean emvOnly)
	{
		/*
		 Byte1
			Bit8 = 1 (default)
			Bit6 = 1 (default)
			Bit5 = 1 (default)
			Bit3 = 1 if the CVM capabilities bit 7 is set
			Bit2 = 1 if the CVM capabilities bit 6 is set
			Bit8 cleared when only EMV is intended to be used

		Byte2
			Bit7 = 1 (default)
			
		Byte3
			Bit8 = 1 //magstripe when MSD is not supported
		*/
		byte[] data = new byte[4];
		
		Arrays.fill(data, (byte) 0);
		
		data[BYTE_1] |= BIT_6;	
	
		//default
		data[BYTE_1] |= BIT_5 | BIT_8; 
		data[BYTE_2] |= BIT_7;

		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],7))
			data[BYTE_1] |= BIT_3;
			
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],6))
			data[BYTE_1] |= BIT_2;
			
		//Authorize the Use of Magnetic Stripe when MSD not supported	
		data[BYTE_3] |= BIT_8;
		
		// This runs after the defaults so that emvOnly overrides the default BIT_8 of the first
		// byte.
		if(emvOnly)
			data[BYTE_1] &= ~BIT_8;
		
		return data;
	}
	
	public static byte[] terminalContactlessCapabilities(byte[] terminalCapabilities, boolean emvOnly)
	{
		// The starting bytes are only ever ORed into, apart from the emvOnly clear. With emvOnly,
		// the first byte goes from 0xC8 to 0x88.
		byte tcc[] = new byte[]{(byte) 0xC8, (byte) 0x80, 0x40, 0x00};
		
		// Map the CVM capabilities (second byte of the terminal capabilities)
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],8))
			tcc[BYTE_2] |= BIT_5;
		
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],7))
			tcc[BYTE_2] |= BIT_7;
		
		if(BytesUtil.isSet(terminalCapabilities[BYTE_2],6))
			tcc[BYTE_2] |= BIT_6;
		
		//no support of magstripe if only EMV intended to be used
		if(emvOnly)
		{
			tcc[BYTE_1] &= ~BIT_7; 
		}
		return tcc;
	}
}

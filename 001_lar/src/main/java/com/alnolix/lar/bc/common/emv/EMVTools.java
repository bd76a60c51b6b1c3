package com.alnolix.lar.bc.common.emv;

import com.alnolix.lar.larlib.BytesUtil;

public class EMVTools {

    /**
     * Index into a multi-byte EMV field, counted from 0 for Byte1.
     */
    private static byte FIRST_BYTE  = 0;
    private static byte SECOND_BYTE = 1;
    private static byte THIRD_BYTE  = 2;
    private static byte FOURTH_BYTE = 3;

    /**
     * MASK_n selects bit bn within one byte, with b1 as 0x01 and b8 as 0x80.
     */
    private static byte MASK_1 = 0x01;
    private static byte MASK_2 = 0x02;
    private static byte MASK_3 = 0x04;
    private static byte MASK_4 = 0x08;
    private static byte MASK_5 = 0x10;
    private static byte MASK_6 = 0x20;
    private static byte MASK_7 = 0x40;
    private static byte MASK_8 = (byte) 0x80;

    /**
     * @param terminalCapabilities the 3-byte terminal capabilities
     * @return the 8-byte terminal risk management data
     */
    public static byte[] terminalRiskManagementData(byte[] terminalCapabilities) {
        byte[] data = {0x00,      //Byte1
                       0x00,     //Byte2
                       0x00,     //Byte3
                       0x00,     //Byte4
                       0x00,     //Byte5
                       0x00,     //Byte6
                       0x00,     //Byte7
                       0x00};    //Byte8

        // Only this method checks its input; a null or non-3-byte value is rejected before any bit
        // is read.
        if(( terminalCapabilities == null ) || ( terminalCapabilities.length != 3 )) {
            throw new IllegalArgumentException("Invalid Terminal Capabilities");
        }

        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 8 )) { // Terminal Capabilities Byte2 b8
            data[SECOND_BYTE] |= MASK_2;
        }

        // Some capability bits set flags in both Byte1 and Byte2. For example, with only b7 set
        // the result begins 0x44 0x40.
        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 7 )) { // Terminal Capabilities Byte2 b7
            data[FIRST_BYTE]  |= MASK_7;
            data[SECOND_BYTE] |= MASK_7;
        }

        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 6 )) { // Terminal Capabilities Byte2 b6
            data[FIRST_BYTE]  |= MASK_6;
            data[SECOND_BYTE] |= MASK_6;
        }

        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 5 )) { // Terminal Capabilities Byte2 b5
            data[SECOND_BYTE] |= MASK_5;
        }

        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 4 )) { // Terminal Capabilities Byte2 b4
            data[FIRST_BYTE]  |= MASK_4;
            data[SECOND_BYTE] |= MASK_4;
        }

        // Byte1 b3 is set for any input, so the result is never all zero. Its lowest value is 0x04
        // followed by seven zero bytes.
        data[FIRST_BYTE]  |= MASK_3; // always set
        return data;
    }

    /**
     * @param terminalCapabilities the terminal capabilities
     * @return the 4-byte terminal transaction qualifiers
     */
    public static byte[] terminalTransactionQualifiers(byte[] terminalCapabilities) {

        // Byte1 starts at 0xB0. With Byte2 b7 and b6 both set it becomes 0xB6.
        byte[] data = { (byte) 0xB0, //Byte1
                (byte) 0x00, //Byte2
                (byte) 0x40, //Byte3
                (byte) 0x00}; //Byte4

        // There is no null or length check here, so a null array or one shorter than 2 bytes fails
        // on this index.
        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 7 )) { // Terminal Capabilities Byte2 b7
            data[FIRST_BYTE] |= MASK_3;
        }

        if( BytesUtil.isSet( terminalCapabilities[ SECOND_BYTE ], 6 )) { // Terminal Capabilities Byte2 b6
            data[FIRST_BYTE] |= MASK_2;
        }

        return data;
    }
}

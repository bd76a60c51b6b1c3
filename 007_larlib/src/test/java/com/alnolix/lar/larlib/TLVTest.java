package com.alnolix.lar.larlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TLVTest {

    @Test
    public void tlvEncodesTagLengthAndValue() {
        assertEquals("9F0206000000005000", TLVData.fromData("9F02", BytesUtil.bcd("000000005000")).toString());
        assertEquals("9F350122", TLVData.fromData("9F35", 0x122).toString());
        assertEquals("8A023030", TLVData.fromData("8A", "00").toString());
        assertEquals("DF017F00", TLVData.fromData("DF01", new byte[0x7F]).toString().substring(0, 8));
        assertEquals("DF018180", TLVData.fromData("DF01", new byte[0x80]).toString().substring(0, 8));
        assertEquals("DF01820100", TLVData.fromData("DF01", new byte[0x100]).toString().substring(0, 10));
        assertEquals(0, TLVData.fromData("91", new byte[0]).getLength());

        TLVDataList list = new TLVDataList();
        list.addTLV(TLVData.fromData("95", new byte[] { 0, 0, (byte) 0x80, 0, 0 }));
        list.addTLV(TLVData.fromData("9F27", 0x80));
        assertEquals(2, list.size());
        assertEquals("950500008000009F270180", list.toString());
    }

    @Test
    public void tagListSplitsBerTags() {
        List<String> tags = TLVDataList.tagList(BytesUtil.hexString2Bytes("9F2795DF812482"));
        assertEquals(Arrays.asList("9F27", "95", "DF8124", "82"), tags);
        tags.add("5A");
        assertEquals(5, tags.size());
    }

    @Test
    public void conversions() {
        assertEquals("00FFA0", BytesUtil.bytes2HexString(new byte[] { 0, -1, (byte) 0xA0 }));
        assertEquals("", BytesUtil.bytes2HexString(null));
        assertEquals(0, BytesUtil.hex2bytes("").length);
        assertArrayEquals(new byte[] { 0x01, 0x23 }, BytesUtil.bcd("123"));
        assertArrayEquals(BytesUtil.bcd("000000005000"), BytesUtil.hexToBcd("00001388", 12));
        assertEquals("VISA", BytesUtil.hex2ascii("56495341"));
        byte[] block = { 0x04, (byte) 0x81, (byte) 0xFF, 0 };
        assertArrayEquals(block, BytesUtil.toBytes(BytesUtil.fromBytes(block)));
        assertTrue(BytesUtil.isSet((byte) 0x80, 8));
        assertTrue(BytesUtil.isSet((byte) 0x01, 1));
        assertFalse(BytesUtil.isSet((byte) 0x7F, 8));
        assertArrayEquals(new byte[] { 1, 2, 3 }, BytesUtil.merge(new byte[] { 1 }, new byte[] { 2, 3 }));
    }

    @Test
    public void dolLosesOnlyTrailingZeroPairs() {
        assertEquals("9F1A02", DOLUtil.removeInvalid("9F1A0200"));
        assertEquals("9F3704", DOLUtil.removeInvalid("9F3704"));
    }
}

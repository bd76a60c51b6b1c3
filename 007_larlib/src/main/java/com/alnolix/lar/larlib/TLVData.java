package com.alnolix.lar.larlib;

/**
 * One BER-TLV item: a tag, its length and its value
 */
public class TLVData {

    private final String tag;
    private final byte[] value;

    public TLVData(String tag, byte[] value) {
        this.tag = tag.toUpperCase();
        this.value = value == null ? new byte[0] : value;
    }

    public static TLVData fromData(String tag, byte[] value) {
        return new TLVData(tag, value);
    }

    /**
     * Item of one byte, the low 8 bits of the value
     */
    public static TLVData fromData(String tag, int value) {
        return new TLVData(tag, new byte[] { (byte) value });
    }

    /**
     * Item whose value is the ASCII bytes of the text
     */
    public static TLVData fromData(String tag, String value) {
        return new TLVData(tag, BytesUtil.toBytes(value));
    }

    public int getLength() {
        return value.length;
    }

    /**
     * @return hexadecimal tag, BER length and value
     */
    @Override
    public String toString() {
        int n = value.length;
        String length;
        if (n < 0x80) {
            length = BytesUtil.bytes2HexString(new byte[] { (byte) n });
        } else if (n < 0x100) {
            length = "81" + BytesUtil.bytes2HexString(new byte[] { (byte) n });
        } else {
            length = "82" + BytesUtil.bytes2HexString(new byte[] { (byte) (n >> 8), (byte) n });
        }
        return tag + length + BytesUtil.bytes2HexString(value);
    }
}

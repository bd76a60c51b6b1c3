package com.alnolix.lar.larlib;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of BER-TLV items
 */
public class TLVDataList {

    private final List<TLVData> items = new ArrayList<>();

    public TLVDataList() {
        // Empty list
    }

    public void addTLV(TLVData tlv) {
        items.add(tlv);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the items' hexadecimal representation, in order
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TLVData tlv : items) {
            sb.append(tlv.toString());
        }
        return sb.toString();
    }

    /**
     * Split a BER tag list into its tags
     * @param data concatenated BER tags, e.g. 9F27 95
     * @return hexadecimal tags
     */
    public static List<String> tagList(byte[] data) {
        List<String> tags = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                // Subsequent bytes follow while bit 8 is set
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // next tag byte
                }
            }
            byte[] tag = new byte[i - start];
            System.arraycopy(data, start, tag, 0, tag.length);
            tags.add(BytesUtil.bytes2HexString(tag));
        }
        return tags;
    }
}

/*
 * Checks that USDKDescriber.describeObject keeps the card number out of its text. The TransData
 * carries the number in its PAN, TLV, track 1 and track 2 fields, and the text is searched for it
 * both as digits and as the hex of its ASCII bytes.
 */
package com.alnolix.lar.apos;

import static org.junit.Assert.assertFalse;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.emv.TransData;

import org.junit.Test;

public class USDKDescriberTest {

    @Test
    public void transactionDataShowsNoCardNumber() {
        TransData data = new TransData();
        data.setPAN(BytesUtil.hexString2Bytes("4761739001010010"));
        data.setTLVData(BytesUtil.hexString2Bytes("5A0847617390010100105F24032812319F2701"));
        data.setMSDT1Data("B4761739001010010^VISA TEST^2812".getBytes());
        data.setMSDT2Data(BytesUtil.hexString2Bytes("4761739001010010D2812101"));
        String text = USDKDescriber.describeObject(data);
        assertFalse(text, text.contains("4761739001010010"));
        assertFalse(text, text.contains(BytesUtil.bytes2HexString("4761739001010010".getBytes())));
    }
}

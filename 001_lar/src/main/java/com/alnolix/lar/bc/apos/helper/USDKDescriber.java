/*
 * Turns EMV objects from the device SDK into one-line text. describeCVM maps a cardholder
 * verification code to a label. Each describeObject overload formats one object type with
 * String.format, writes byte arrays through BytesUtil.bytes2HexString and reuses describeCVM for
 * CVM fields. The methods are static and keep no state, so they can be called from any point of a
 * transaction.
 */
package com.alnolix.lar.bc.apos.helper;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.TransData;

import java.util.Locale;

public class USDKDescriber {

    /**
     * Codes not listed fall to "Unknown", and so does any negative byte, since no case matches it;
     * 0x11 is the only listed code above 0x06.
     */
    public static String describeCVM(byte cvm) {
        switch (cvm) {
            case 0x00:
                return "No CVM";
            case 0x01:
                return "Offline PIN";
            case 0x02:
                return "Online PIN";
            case 0x03:
                return "Signature";
            case 0x04:
                return "Online PIN and signature";
            case 0x05:
                return "Consumer Device Verification (qVSDC)";
            case 0x06:
                return "Confirmation Code Verified (PayPass)";
            case 0x11:
                return "Certificate Verification";
            default:
                return "Unknown";
        }
    }

    public static String describeObject(CVMMethod obj) {
        String fmt = "cvm: %s, pinTimes: %d, certType: %s, certNo: %s";
        // Locale.US keeps the %d output the same whatever the device locale is. The certificate
        // number goes through the hex helper, while the certificate type is printed with %s.
        return String.format(Locale.US, fmt, describeCVM(obj.getCVM()), obj.getPINTimes(),
                obj.getCertType(), BytesUtil.bytes2HexString(obj.getCertNo()));
    }

    public static String describeObject(CardRecord obj) {
        // Eleven placeholders match eleven arguments in order; each %d argument must stay an
        // integer type, or String.format throws IllegalFormatConversionException.
        String fmt = "flow: %d, aid: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, algo: %d, pkIndex: %d, eciac: %s, sf11: %d, rfu: %s";
        return String.format(Locale.US, fmt, obj.getFlowType(), BytesUtil.bytes2HexString(obj.getAID()),
                BytesUtil.bytes2HexString(obj.getPan()), obj.getPanSN(), obj.getPanSNFlag(),
                BytesUtil.bytes2HexString(obj.getExpiry()), obj.getAlgorithmID(), obj.getPubKIndex(),
                BytesUtil.bytes2HexString(obj.getECIAC()), obj.getSFI11(),
                BytesUtil.bytes2HexString(obj.getRFU()));
    }

    public static String describeObject(TransData obj) {
        // The sixteen placeholders and the argument list must stay aligned. The last three %d
        // values come from size(), so a null TLV or track array prints as 0 bytes.
        String fmt = "acType: %d, cid: %d, flow: %d, cvm: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, balanceFlag: %d, " +
                "balance: %s, eciac: %s, eciacFlag: %d, scriptResults: %s, tlvData: %d bytes, msdt1: %d bytes, msdt2: %d bytes";
        return String.format(Locale.US, fmt, obj.getACType(), obj.getCID(), obj.getFlowType(),
                describeCVM(obj.getCVM()), BytesUtil.bytes2HexString(obj.getPAN()), obj.getPanSn(),
                obj.getPanSnFlag(), BytesUtil.bytes2HexString(obj.getExpiry()), obj.getBalanceFlag(),
                BytesUtil.bytes2HexString(obj.getBalance()), BytesUtil.bytes2HexString(obj.getECIAC()),
                obj.getECIACFlag(), BytesUtil.bytes2HexString(obj.getScriptResult()),
                size(obj.getTLVData()), size(obj.getMSDT1Data()), size(obj.getMSDT2Data()));
    }

    // The TLV data and the magnetic track data hold the full PAN, so only their sizes are shown.
    private static int size(byte[] data) {
        return data == null ? 0 : data.length;
    }

    /**
     * Only the selected AID, the PID and the kernel id are printed.
     */
    public static String describeObject(FinalData obj) {
        String fmt = "aid: %s, pid: %s, kernel: %d";
        return String.format(Locale.US, fmt, BytesUtil.bytes2HexString(obj.getAID()),
                BytesUtil.bytes2HexString(obj.getPID()), obj.getKernelID());
    }
}

/*
 * Turns EMV and PIN pad result objects from the USDK AIDL interfaces into one-line bracketed
 * strings of name: value pairs, with one describeObject overload for each of five types. Byte
 * arrays are rendered as hex through BytesUtil, and numeric codes as decimal or hex text. The card
 * number in CardRecord and TransData passes through one shared static SecureMode instance before
 * formatting. describeCVM is reused by the CVMMethod and TransData forms so that a CVM code shows
 * by name.
 */
package com.alnolix.lar.apos;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;

import java.util.Locale;

public class USDKDescriber {
    /**
     * Built once when the class loads and shared by every call. protect is given the PAN as hex
     * text together with the flag true.
     */
    private static SecureMode masker = SecureMode.build();

    public static String describeObject(CVMMethod obj) {
      // Locale.US keeps the %d digits in ASCII whatever the device locale is. The certificate
      // number is shown as hex, while the cert type is printed with %s as its getter returns it.
      return String.format(Locale.US,
              "[cvm: %s, pinTimes: %d, certType: %s, certNo: %s]",
              describeCVM(obj.getCVM()),
              obj.getPINTimes(),
              obj.getCertType(),
              BytesUtil.bytes2HexString(obj.getCertNo()));
    }

    /**
     * Maps a CVM code byte to its label. For example, 2 gives Online PIN and 33 gives the
     * electronic cash recharge PIN. Codes without a case, such as 7, fall through to Unknown
     * rather than throwing.
     */
    public static String describeCVM(byte cvm) {
      switch (cvm) {
          case 0:
              return "No CVM";
          case 1:
              return "Offline PIN";
          case 2:
              return "Online PIN";
          case 3:
              return "Signature";
          case 4:
              return "Online PIN and signature";
          case 5:
              return "Consumer Device Verification (qVSDC)";
          case 6:
              return "Confirmation Code Verified (PayPass)";
          case 17:
              return "Certificate Verification";
          case 33:
              return "The PIN of electronic cash recharge";
      }
      return "Unknown";
    }

    /**
     * The PAN is turned into hex before protect, so the masking works on the hex text and not on
     * raw bytes. The public key index goes through Integer.toHexString, so an index of 10 shows as
     * a.
     */
    public static String describeObject(CardRecord obj) {
        return String.format(Locale.US,
                "[flow: %d, aid: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, algo: %d, pkIndex: %s, eciac: %s, sf11: %d, rfu: %s]",
                obj.getFlowType(),
                BytesUtil.bytes2HexString(obj.getAID()),
                masker.protect(BytesUtil.bytes2HexString(obj.getPan()), true),
                obj.getPanSN(),
                obj.getPanSNFlag(),
                BytesUtil.bytes2HexString(obj.getExpiry()),
                obj.getAlgorithmID(),
                Integer.toHexString(obj.getPubKIndex()),
                BytesUtil.bytes2HexString(obj.getECIAC()),
                obj.getSFI11(),
                BytesUtil.bytes2HexString(obj.getRFU()));
    }

    /**
     * The PAN is masked as for CardRecord, and the CVM goes through describeCVM so it shows by
     * name. The TLV data and the magnetic track data hold the full PAN, so only their sizes show.
     */
    public static String describeObject(TransData obj) {
        return String.format(Locale.US,
                "[acType: %s, cid: %s, flow: %d, cvm: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, balanceFlag: %d, balance: %s, eciac: %s, eciacFlag: %d, scriptResults: %s, tlvData: %d bytes, msdt1: %d bytes, msdt2: %d bytes]",
                Integer.toHexString(obj.getACType()),
                Integer.toHexString(obj.getCID()),
                obj.getFlowType(),
                describeCVM(obj.getCVM()),
                masker.protect(BytesUtil.bytes2HexString(obj.getPAN()), true),
                obj.getPanSn(),
                obj.getPanSnFlag(),
                BytesUtil.bytes2HexString(obj.getExpiry()),
                obj.getBalanceFlag(),
                BytesUtil.bytes2HexString(obj.getBalance()),
                BytesUtil.bytes2HexString(obj.getECIAC()),
                obj.getECIACFlag(),
                BytesUtil.bytes2HexString(obj.getScriptResult()),
                size(obj.getTLVData()),
                size(obj.getMSDT1Data()),
                size(obj.getMSDT2Data()));
    }

    /**
     * Gives the length of a byte array and treats null as 0, so a TransData field that carries no
     * data prints as 0 bytes instead of failing.
     */
    private static int size(byte[] data) {
        return data == null ? 0 : data.length;
    }

    /**
     * The AID and PID print as hex, while the kernel ID prints as a decimal number.
     */
    public static String describeObject(FinalData obj) {
        return String.format(Locale.US,
                "[aid: %s, pid: %s, kernel: %d]",
                BytesUtil.bytes2HexString(obj.getAID()),
                BytesUtil.bytes2HexString(obj.getPID()),
                obj.getKernelID());
    }

    /**
     * All three codes print as bare lowercase hex with no 0x prefix and no padding, so a value of
     * 0 shows as 0.
     */
    public static String describeObject(PinVerifyResult obj) {
        return String.format(Locale.US,
                "[APDU: %s, SW1: %s, SW2: %s]",
                Integer.toHexString(obj.getAPDURet()),
                Integer.toHexString(obj.getSW1()),
                Integer.toHexString(obj.getSW2()));
    }
}

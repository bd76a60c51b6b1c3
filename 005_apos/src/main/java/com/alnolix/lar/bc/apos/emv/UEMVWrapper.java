/*
 * Wraps the device EMV kernel: it starts a transaction with a handler, loads contact and
 * contactless AIDs and revoked certificates, and reads tags back as TLV strings. Tags the device
 * does not supply can be given defaults through feedTag. These defaults sit in a local cache that
 * getTLV falls back on only when the device returns an empty value. processTags builds a TLV list
 * from those reads and, for the DPAS flow, adjusts the TVR. The DPAS flow codes are fixed at class
 * load from the device build.
 */
package com.alnolix.lar.bc.apos.emv;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UEMVWrapper {

    private static final Logger LOG = LoggerFactory.getLogger("UEMVWrapper");
    public final UEMV emv;
    private final Map<String, String> cache = new HashMap<>();
    public static final int FLOW_MS_MSD      =  19;
    public static final int FLOW_MS_MSD_LEGACY = 20;
	public static final int FLOW_MS_M_STRIPE =  50;
	public static final int FLOW_MS_EXPPAY_CARD = 65;
	public static final int FLOW_MS_EXPPAY_MOBILE = 67;
	/**
	 * Not final: assigned once in the static block below, to 81 or 82 depending on the build.
	 */
	public static int FLOW_MS_DPAS;


    public static final int FLOW_EMV = 1;
    public static final int FLOW_EMV_QVSDC = 33;
	public static final int FLOW_EMV_M_CHIP =  49;
	public static final int FLOW_EMV_EXPPAY_CARD = 66;
	public static final int FLOW_EMV_EXPPAY_MOBILE = 68;
	public static int FLOW_EMV_DPAS;

	// The DPAS flow values are swapped depending on the device build version
	static {
	    // Runs at class load, so DeviceHelper must already provide a build string. The comparison
	    // is number by number: "4.6.59" and "4.6.7" count as earlier than "4.6.60".
	    if (isEarlier(DeviceHelper.me().build(), "4.6.60")) {
            FLOW_EMV_DPAS = 81;
            FLOW_MS_DPAS = 82;
        }
	    else {
            FLOW_EMV_DPAS = 82;
            FLOW_MS_DPAS = 81;
        }
    }

    private static boolean isEarlier(String version, String than) {
        String[] parts = version.split("\\.");
        String[] limit = than.split("\\.");
        for (int i = 0; i < limit.length; i++) {
            String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
            int part = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            int bound = Integer.parseInt(limit[i]);
            if (part != bound) {
                return part < bound;
            }
        }
        return false;
    }

    public UEMVWrapper() {
        this.emv = DeviceHelper.me().getEMV();
    }

    /**
     * Start EMV process
     */
    public boolean startEMV(EMVEventHandler handler) {
        Bundle param = new Bundle();
        try {
            // The Bundle is empty; the result is true whenever the call reaches the device without
            // a RemoteException.
            emv.startEMV(param, handler);
        }
        catch (RemoteException e) {
            LOG.error("startEMV: ", e);
            return false;
        }
        return true;
    }

    /**
     * Register the AIDs of the contactless modes in the hardware
     * @param aids List of ContentValues
     */
    public void submitCless(List<ContentValues> aids) {
        LOG.debug("Submitting Cless AIDs");
        for (ContentValues aidReg : aids) {
            LOG.trace("aid: {}", aidReg);
            // Depending on the CTLSMODE, put in the correct flow
            String kernel = aidReg.getAsString("CTLSMODE");
            String aid = aidReg.getAsString("AID");
            try {
                // Modes outside the listed pairs are skipped without registering the AID, and a
                // RemoteException for one entry is logged before the loop moves on.
                switch (kernel) {
                    case "1":
                    case "2":
                        emv.manageAIDEx(1, aid, true, 3);
                        break;
                    case "3":
                    case "4":
                        emv.manageAIDEx(1, aid, true, 2);
                        break;
                    case "5":
                    case "6":
                        emv.manageAIDEx(1, aid, true, 4);
                        break;
                    case "8":
                    case "9":
                        emv.manageAIDEx(1, aid, true, 6);
                        break;
                }
            }
            catch (RemoteException e) {
                LOG.error("UEMVWrapper.submitCless (problem add {}): {}", aidReg, e);
            }
        }
    }

    /**
     * Register contact AIDs
     */
    public void submitEMV(List<ContentValues> aids) {
        LOG.debug("Submitting AIDs");
        for (ContentValues aidReg : aids) {
            LOG.trace("aid: {}", aidReg);
            String aid = aidReg.getAsString("AID");
            try {
                // Each AID is registered independently, so one failure does not stop the rest.
                emv.manageAIDEx(1, aid, true, 0);
            }
            catch (RemoteException e) {
                LOG.error("UEMVWrapper.submitEMV (problem add {}): {}", aidReg, e);
            }
        }
        try {
            // The fixed all-F entry is registered after the list, even when the list is empty.
            emv.manageAIDEx(1, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", true, 0);
        }
        catch (RemoteException e) {
            LOG.error("UEMVWrapper.submitEMV (problem add dummy): {}", e);
        }
    }

    /**
     * Register revoked certificates
     */
    public void submitRevokedCertificates(List<ContentValues> revokedCertificates) {
        LOG.debug("Submitting Certificates");
        for (ContentValues certReg : revokedCertificates) {
            LOG.trace("cert: {}", certReg);
            RecoverCert cert = new RecoverCert();
            try {
                // CAPKIDX is parsed as hex and cast to a byte, so "F8" gives 248, stored as -8;
                // any exception in this block skips only this certificate.
                byte capki = (byte) Integer.parseInt(certReg.getAsString("CAPKIDX"), 16);
                byte[] rid = BytesUtil.hexString2Bytes(certReg.getAsString("RID"));
                byte[] csn = BytesUtil.hexString2Bytes(certReg.getAsString("CERTSN"));
                cert.setIndex(capki);
                cert.setRID(rid);
                cert.setSN(csn);
            }
            catch (Exception e) {
                LOG.error("UEMVWrapper.submitRevokedCertificates (problem add {}): {}", certReg, e);
                continue;
            }
            try {
                emv.manageRecCert(1, cert);
            }
            catch (RemoteException e) {
                LOG.error("UEMVWrapper.submitRevokedCertificates (problem add Rec Cert): ", e);
            }
        }
    }

    public String processTags(List<String> tags) {
        return processTags(tags, null);
    }

    public String processTags(List<String> tags, TransData transData) {
        // Returned as "" when tags is null or empty, when no tag yields data, or when a
        // RemoteException stops the loop, since content is only assigned after all tags are read.
        String content = "";
        TLVDataList psTags = new TLVDataList();
        if (tags == null || tags.isEmpty()) {
            return content;
        }
        try {
            for (String tag : tags) {
                String data = getTLV(tag);
                // Tags with no value from the device or the cache are left out of the result.
                if (data == null || data.length() == 0) continue;
                byte[] buff = BytesUtil.hexString2Bytes(data);
                // In the DPAS flow with AC type 2, set bit 8 of the first TVR byte
                if (transData != null && transData.getFlowType() == FLOW_EMV_DPAS && tag.equals("95") && transData.getACType() == 2) {
                    buff[EMVTools.BYTE_1] |= EMVTools.BIT_8;
                }
                TLVData tlv = TLVData.fromData(tag, buff);
                if (tlv.getLength() != 0) psTags.addTLV(tlv);
            }
            if (psTags.size() != 0) content = psTags.toString();
        } catch (RemoteException e) {
            LOG.error("processTags: ", e);
        }
        return content;
    }

    /**
     * Access the device tag and otherwise the cache
     */
    public String getTLV(String tag) throws RemoteException {
        String data = emv.getTLV(tag);
        // The device value wins; the cache answers only when the device returns an empty string
        // for the tag.
        if (data.isEmpty() && cache.containsKey(tag)) {
            data = cache.get(tag);
        }
        return data;
    }

    /**
     * Feed the tag only if the device does not have it already (the device knows better)
     */
    public void feedTag(String tag, String defaultValue) {
        try {
            String s = emv.getTLV(tag);
            // Cached defaults are never removed here, and a second feed for the same tag
            // overwrites the first.
            if (s.isEmpty()) cache.put(tag, defaultValue);
        } catch (RemoteException e) {
            LOG.error("feedTag: ", e);
        }
    }
}

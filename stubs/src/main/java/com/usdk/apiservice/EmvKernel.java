/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The terminal's EMV kernel. It runs a transaction on the card that the host presents: it calls
 * the handler step by step and waits for the answer between steps. What it reports is computed
 * from the card's data and from what the code set.
 */
class EmvKernel extends UEMV.Stub {

    static final String VERSION = "3.1.02";

    /** Results of onEndProcess */
    static final int OK = 0;
    static final int NO_APPLICATION = 60930;
    static final int STOPPED = 60935;
    static final int CARD_ERROR = 60941;

    /** Cryptograms, as the ACType of TransData */
    static final int AAC = 0;
    static final int TC = 1;
    static final int ARQC = 2;

    /** Flows of the contactless kernels (by kernel id: EMV mode, mag-stripe mode) */
    private static final Map<Integer, int[]> CLESS_FLOWS = new HashMap<>();

    static {
        CLESS_FLOWS.put(3, new int[] { 33, 19 });
        CLESS_FLOWS.put(2, new int[] { 49, 50 });
        CLESS_FLOWS.put(4, new int[] { 66, 65 });
        // this service's version reports DPAS as 82 (EMV) and 81 (mag-stripe)
        CLESS_FLOWS.put(6, new int[] { 82, 81 });
    }

    private static final Object CARD = new Object();
    private static final Object STOP = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Registered AIDs with their kernel */
    private final Map<String, Integer> aids = new LinkedHashMap<>();
    private final List<CAPublicKey> caKeys = new ArrayList<>();
    /** Tags set by the code, read from the card and computed by the kernel */
    private final Map<String, String> terminalTags = new HashMap<>();
    private final Map<String, String> cardTags = new HashMap<>();
    private final Map<String, String> kernelTags = new HashMap<>();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    private volatile Bundle searchParam;
    private volatile SearchCardListener search;
    /** The kernel searches the card itself (the older entry) */
    private volatile boolean ownSearch;
    /** The card found by the search, and whether it was tapped */
    private volatile TerminalHost.Card found;
    private volatile boolean foundContactless;

    /** The kernel was stopped */
    private static class Stopped extends Exception {
        private static final long serialVersionUID = 1L;
    }

    // ------------------------------------------------------------------ card search

    /** A swiped card for a card search of the kernel */
    synchronized boolean swipe(TerminalHost.Card card) throws RemoteException {
        SearchCardListener l = search;
        if (l == null || !searchParam.getBoolean("supportMagCard")) {
            return false;
        }
        search = null;
        l.onCardSwiped(Readers.tracks(card));
        return true;
    }

    /**
     * A card inserted or tapped: tell the search of a card in the slot or in the field. The
     * kernel's own search goes on at once; the code's listener is called on its own thread, as a
     * binder does.
     */
    synchronized void presented() {
        SearchCardListener l = search;
        if (l == null && !ownSearch) {
            return;
        }
        TerminalHost.Card inserted = USDKDeviceService.readers.inserted();
        TerminalHost.Card tapped = USDKDeviceService.readers.inField;
        boolean contact = inserted != null && searchParam.getBoolean("supportICCard");
        boolean contactless = !contact && tapped != null && searchParam.getBoolean("supportRFCard");
        if (!contact && !contactless) {
            return;
        }
        search = null;
        found = contact ? inserted : tapped;
        foundContactless = contactless;
        if (ownSearch) {
            ownSearch = false;
            respondCard();
            return;
        }
        new Thread(() -> {
            try {
                if (contactless) {
                    l.onCardPass(Readers.RF_CPU_CARD);
                } else {
                    l.onCardInsert();
                }
            } catch (RemoteException e) {
                // the client is gone
            }
        }, "emv-search").start();
    }

    @Override
    public void searchCard(Bundle param, int timeout, SearchCardListener listener) {
        synchronized (this) {
            searchParam = param;
            search = listener;
        }
        presented();
    }

    @Override
    public synchronized void stopSearch() {
        search = null;
        ownSearch = false;
    }

    // ------------------------------------------------------------------ the code's answers

    @Override
    public void respondCard() {
        answers.add(CARD);
    }

    @Override
    public void responseEvent(String response) {
        answers.add(response == null ? "" : response);
    }

    @Override
    public void stopEMV() {
        answers.add(STOP);
    }

    @Override
    public void stopProcess() {
        answers.add(STOP);
    }

    @Override
    public void halt() {
        // the card stays where it is: only its power goes off
    }

    private Object await() throws Stopped, InterruptedException {
        Object answer = answers.take();
        if (answer == STOP) {
            throw new Stopped();
        }
        return answer;
    }

    /** Wait for a TLV answer and keep its tags */
    private Map<String, String> awaitTlv() throws Stopped, InterruptedException {
        Object answer = await();
        while (answer == CARD) {
            answer = await();
        }
        Map<String, String> tlv = Tlv.parse((String) answer);
        terminalTags.putAll(tlv);
        return tlv;
    }

    // ------------------------------------------------------------------ the transaction

    @Override
    public void startEMV(Bundle param, EMVEventHandler h) {
        start(h, false);
    }

    /**
     * The older entry: the kernel searches the card itself, as its parameters say
     */
    @Override
    public void startProcess(Bundle param, EMVEventHandler h) {
        synchronized (this) {
            searchParam = new Bundle(param);
            searchParam.putBoolean("supportMagCard", false);
        }
        start(h, true);
        presented();
    }

    private void start(EMVEventHandler h, boolean searching) {
        answers.clear();
        terminalTags.clear();
        cardTags.clear();
        kernelTags.clear();
        ownSearch = searching;
        new Thread(() -> run(h, searching), "emv-kernel").start();
    }

    private void run(EMVEventHandler h, boolean searching) {
        TransData data = new TransData();
        int result;
        try {
            h.onInitEMV();
            h.onWaitCard(0);
            while (await() != CARD) {
                // only the card answers the wait
            }
            if (searching) {
                // the kernel found the card itself: 1 in the slot, 2 in the field
                h.onCardChecked(foundContactless ? 2 : 1);
            }
            result = transaction(h, found, foundContactless, data);
        } catch (Stopped e) {
            result = STOPPED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = STOPPED;
        } catch (RemoteException e) {
            result = CARD_ERROR;
        }
        try {
            h.onEndProcess(result, data);
        } catch (RemoteException e) {
            // the client is gone
        }
    }

    private int transaction(EMVEventHandler h, TerminalHost.Card card, boolean contactless, TransData data)
            throws Stopped, InterruptedException, RemoteException {
        // application selection among the card's applications that match the registered AIDs
        List<CandidateAID> candidates = new ArrayList<>();
        List<Integer> kernels = new ArrayList<>();
        for (Map.Entry<String, Integer> aid : aids.entrySet()) {
            int kernelId = aid.getValue() >= 0 ? aid.getValue() : contactless ? kernelOf(aid.getKey()) : 0;
            if ((kernelId != 0) != contactless) {
                continue;
            }
            byte[] fci = card.answer(Hex.bytes("00A40400" + String.format("%02X", aid.getKey().length() / 2) + aid.getKey()));
            if (fci.length < 2 || (fci[fci.length - 2] & 0xFF) != 0x90) {
                continue;
            }
            Map<String, String> tags = Tlv.parse(Hex.string(fci).substring(0, 2 * (fci.length - 2)));
            String label = tags.getOrDefault("50", "");
            String priority = tags.getOrDefault("87", "00");
            candidates.add(new CandidateAID(Hex.bytes(tags.get("84")), Hex.bytes(label), Hex.bytes(label),
                    Hex.bytes(priority)[0], new byte[0], (byte) 0));
            kernels.add(kernelId);
        }
        if (candidates.isEmpty()) {
            return NO_APPLICATION;
        }
        h.onAppSelect(false, candidates);
        String chosen = awaitTlv().get("9F06");
        int index = -1;
        for (int i = 0; i < candidates.size(); i++) {
            if (Hex.string(candidates.get(i).getAID()).equals(chosen)) {
                index = i;
            }
        }
        if (index < 0) {
            return NO_APPLICATION;
        }
        byte[] aid = candidates.get(index).getAID();
        int kernel = kernels.get(index);
        cardTags.put("4F", Hex.string(aid));
        cardTags.put("84", Hex.string(aid));
        cardTags.put("50", Hex.string(candidates.get(index).getAppLabel()));
        h.onFinalSelect(new FinalData(aid, new byte[0], kernel));
        awaitTlv();

        // read the application's records
        cardTags.putAll(card.tags);
        boolean magStripe = contactless && card.magStripeMode;
        if (magStripe && magStripeDisabled(kernel)) {
            return NO_APPLICATION;
        }
        int flow = contactless ? CLESS_FLOWS.get(kernel)[magStripe ? 1 : 0] : 1;
        CardRecord record = new CardRecord();
        record.setFlowType(flow);
        record.setAID(aid);
        record.setPan(bytes("5A"));
        record.setExpiry(bytes("5F24"));
        record.setPanSN(panSn());
        record.setPanSNFlag(cardTags.containsKey("5F34") ? 1 : 0);
        record.setPubKIndex(cardTags.containsKey("8F") ? Hex.bytes(cardTags.get("8F"))[0] : 0);
        h.onReadRecord(record);
        if (!contactless) {
            // the contact flow waits for the transaction data
            awaitTlv();
        } else {
            await();
        }

        byte[] tvr = new byte[5];
        byte cvm = contactless ? contactlessCvm(kernel) : cardholderVerification(h, card, tvr);
        if (cvm < 0) {
            return STOPPED;
        }
        riskManagement(tvr, contactless);
        kernelTags.put("95", Hex.string(tvr));

        // terminal and card action analysis
        int requested = contactless ? (amount() > bcd(terminal("DF8123")) ? ARQC : TC) : actionAnalysis(tvr);
        int ac = generateAc(card, requested, true, contactless);
        fill(data, flow, ac, cvm);
        if (ac != ARQC || contactless) {
            return OK;
        }

        // online: the host's answer, then the second GENERATE AC
        h.onOnlineProcess(data);
        Map<String, String> online = awaitTlv();
        boolean reached = "00".equals(online.get("DF918109"));
        boolean approved = reached && "01".equals(online.get("DF91810A"));
        byte[] scriptResults = new byte[0];
        if (reached && online.containsKey("DF91810B")) {
            scriptResults = issuerScripts(card, online.get("DF91810B"));
        }
        int second;
        if (reached) {
            second = approved ? TC : AAC;
        } else {
            second = matches(tvr, terminal("DF918110"), cardTags.getOrDefault("9F0D", "FFFFFFFFFF")) ? AAC : TC;
        }
        ac = generateAc(card, second, false, contactless);
        fill(data, flow, ac, (byte) 0);
        data.setScriptResult(scriptResults);
        return OK;
    }

    private boolean magStripeDisabled(int kernel) {
        switch (kernel) {
            case 2:
                return "01".equals(terminal("DF918201"));
            case 4:
                return (Hex.bytes(terminal("9F6E") + "00")[0] & 0x40) == 0;
            default:
                return (Hex.bytes(terminal("9F66") + "00")[0] & 0x80) == 0;
        }
    }

    /** A contactless card asks for an online PIN over the CVM limit */
    private byte contactlessCvm(int kernel) {
        boolean over = amount() > bcd(terminal("DF8126"));
        kernelTags.put("9F34", over ? "420300" : "1F0302");
        return (byte) (over ? 2 : 0);
    }

    /**
     * Cardholder verification by the card's first CVM rule that the terminal supports
     * @return the CVM left to the application (0 none, 3 signature), or -1 when it was cancelled
     */
    private byte cardholderVerification(EMVEventHandler h, TerminalHost.Card card, byte[] tvr)
            throws Stopped, InterruptedException, RemoteException {
        String list = cardTags.get("8E");
        byte[] caps = Hex.bytes(terminal("9F33") + "000000");
        int method = 0x1F;
        int code = 0x1F;
        int condition = 0x00;
        for (int i = 16; list != null && i + 4 <= list.length(); i += 4) {
            int c = Integer.parseInt(list.substring(i, i + 2), 16);
            int m = c & 0x3F;
            boolean supported = (m == 0x01 && (caps[1] & 0x80) != 0) || (m == 0x02 && (caps[1] & 0x40) != 0)
                    || (m == 0x1E && (caps[1] & 0x20) != 0) || (m == 0x1F && (caps[1] & 0x08) != 0);
            if (supported) {
                method = m;
                code = c;
                condition = Integer.parseInt(list.substring(i + 2, i + 4), 16);
                break;
            }
        }
        int outcome = 0x02;
        byte left = 0;
        if (method == 0x01) {
            outcome = offlinePin(h, card, tvr);
        } else if (method == 0x02) {
            h.onCardHolderVerify(new CVMMethod((byte) 2, card.pinTries));
            String status = awaitTlv().get("DF918108");
            if ("01".equals(status)) {
                tvr[2] |= 0x04;
                outcome = 0x00;
            } else if ("04".equals(status)) {
                tvr[2] |= (byte) 0x88;
                outcome = 0x01;
            } else {
                return -1;
            }
        } else if (method == 0x1E) {
            h.onCardHolderVerify(new CVMMethod((byte) 3, card.pinTries));
            awaitTlv();
            outcome = 0x00;
            left = 3;
        } else {
            h.onCardHolderVerify(new CVMMethod((byte) 0, card.pinTries));
            awaitTlv();
        }
        kernelTags.put("9F34", String.format("%02X%02X%02X", code, condition, outcome));
        return left;
    }

    /** Offline PIN, checked by the card, with a retry while the card has tries left */
    private int offlinePin(EMVEventHandler h, TerminalHost.Card card, byte[] tvr)
            throws Stopped, InterruptedException, RemoteException {
        byte[] tries = card.answer(Hex.bytes("80CA9F1700"));
        int left = tries.length > 3 ? tries[3] & 0xFF : 0;
        while (left > 0) {
            h.onCardHolderVerify(new CVMMethod((byte) 1, left));
            String status = awaitTlv().get("DF918108");
            if ("04".equals(status)) {
                tvr[2] |= (byte) 0x88;
                return 0x01;
            }
            if (!"01".equals(status)) {
                throw new Stopped();
            }
            OfflinePinVerifyResult result = new OfflinePinVerifyResult();
            CAPublicKey key = caKeys.isEmpty() ? new CAPublicKey() : caKeys.get(caKeys.size() - 1);
            h.onVerifyOfflinePin(0, new byte[0], key, result);
            if (result.getSW1() == 0x90) {
                return 0x02;
            }
            left = result.getSW1() == 0x63 ? result.getSW2() & 0x0F : 0;
        }
        // PIN try limit exceeded
        tvr[2] |= (byte) 0xA0;
        return 0x01;
    }

    /** Processing restrictions and terminal risk management */
    private void riskManagement(byte[] tvr, boolean contactless) {
        String date = terminal("9A");
        if (cardTags.containsKey("5F24") && !date.isEmpty() && cardTags.get("5F24").compareTo(date) < 0) {
            tvr[1] |= 0x40;
        }
        if (cardTags.containsKey("5F25") && !date.isEmpty() && cardTags.get("5F25").compareTo(date) > 0) {
            tvr[1] |= 0x20;
        }
        if (!caKeyFound()) {
            tvr[0] |= (byte) 0x80;
        }
        if ("01".equals(terminal("DF918106"))) {
            tvr[0] |= 0x10;
        }
        if (!contactless && !terminal("9F1B").isEmpty() && amount() >= Long.parseLong(terminal("9F1B"), 16)) {
            tvr[3] |= (byte) 0x80;
        }
        if ("02".equals(terminal("DF91815C"))) {
            tvr[3] |= 0x08;
        }
    }

    private boolean caKeyFound() {
        String index = cardTags.get("8F");
        for (CAPublicKey key : caKeys) {
            if (index != null && Hex.bytes(index)[0] == key.getIndex()
                    && Hex.string(Hex.bytes(cardTags.get("4F"))).startsWith(Hex.string(key.getRid()))) {
                return true;
            }
        }
        return false;
    }

    /** The cryptogram the terminal asks for, from its action codes and the card's */
    private int actionAnalysis(byte[] tvr) {
        if (matches(tvr, terminal("DF918111"), cardTags.getOrDefault("9F0E", "0000000000"))) {
            return AAC;
        }
        if (matches(tvr, terminal("DF918112"), cardTags.getOrDefault("9F0F", "FFFFFFFFFF"))) {
            return ARQC;
        }
        return TC;
    }

    private static boolean matches(byte[] tvr, String tac, String iac) {
        byte[] t = Hex.bytes(tac.isEmpty() ? "0000000000" : tac);
        byte[] i = Hex.bytes(iac);
        for (int k = 0; k < 5; k++) {
            if ((tvr[k] & (t[k] | i[k])) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * GENERATE AC: the card gives what is asked, or less (AAC below ARQC below TC)
     */
    private int generateAc(TerminalHost.Card card, int requested, boolean first, boolean contactless) {
        int[] rank = { 0, 2, 1 };
        int limit = first ? (card.decision.equals("TC") ? TC : card.decision.equals("AAC") ? AAC : ARQC) : TC;
        int ac = rank[requested] <= rank[limit] ? requested : limit;
        String un = String.format("%08X", RANDOM.nextInt());
        int atc;
        synchronized (card) {
            atc = first ? ++card.atc : card.atc;
        }
        kernelTags.put("9F37", un);
        kernelTags.put("9F36", String.format("%04X", atc));
        kernelTags.put("9F27", ac == AAC ? "00" : ac == TC ? "40" : "80");
        kernelTags.put("9F10", "06010A03" + (ac == AAC ? "90" : ac == TC ? "50" : "A0") + "0000");
        String cdol = terminal("9F02") + terminal("9F03") + terminal("9F1A") + kernelTags.get("95") + terminal("5F2A")
                + terminal("9A") + terminal("9C") + un + cardTags.getOrDefault("82", "0000") + kernelTags.get("9F36");
        kernelTags.put("9F26", Hex.string(mac(card.tags.getOrDefault("DF01", Hex.string(card.atr) + "00000000000000"), cdol)));
        return ac;
    }

    /** A 3DES CBC MAC of the transaction data under the card's key */
    private static byte[] mac(String keyHex, String dataHex) {
        try {
            byte[] key = Hex.bytes((keyHex + "0000000000000000000000000000000").substring(0, 32));
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            StringBuilder padded = new StringBuilder(dataHex).append("80");
            while (padded.length() % 16 != 0) {
                padded.append("00");
            }
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(Hex.bytes(padded.toString()));
            byte[] last = new byte[8];
            System.arraycopy(out, out.length - 8, last, 0, 8);
            return last;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Run the issuer scripts on the card: one result (5 bytes) a script */
    private byte[] issuerScripts(TerminalHost.Card card, String scripts) {
        StringBuilder results = new StringBuilder();
        byte[] b = Hex.bytes(scripts);
        int i = 0;
        while (i + 2 <= b.length) {
            int len = b[i + 1] & 0xFF;
            byte[] s = Arrays.copyOfRange(b, i + 2, Math.min(b.length, i + 2 + len));
            i += 2 + len;
            String id = "00000000";
            boolean ok = true;
            int seq = 0;
            // the script's commands, in order
            int k = 0;
            while (k + 2 <= s.length) {
                int tagLen = (s[k] & 0x1F) == 0x1F ? 2 : 1;
                String tag = Hex.string(Arrays.copyOfRange(s, k, k + tagLen));
                int l = s[k + tagLen] & 0xFF;
                byte[] v = Arrays.copyOfRange(s, k + tagLen + 1, Math.min(s.length, k + tagLen + 1 + l));
                k += tagLen + 1 + l;
                if (tag.equals("9F18")) {
                    id = Hex.string(v);
                } else if (tag.equals("86") && ok) {
                    seq++;
                    byte[] answer = card.answer(v);
                    ok = answer.length >= 2 && (answer[answer.length - 2] & 0xFF) == 0x90;
                }
            }
            results.append(String.format("%02X", ok ? 0x20 : 0x10 | Math.min(seq, 15))).append(id);
        }
        return Hex.bytes(results.toString());
    }

    private void fill(TransData data, int flow, int ac, byte cvm) {
        data.setACType(ac);
        data.setCID(Hex.bytes(kernelTags.get("9F27"))[0]);
        data.setFlowType(flow);
        data.setCVM(cvm);
        data.setPAN(bytes("5A"));
        data.setExpiry(bytes("5F24"));
        data.setPanSn(panSn());
        data.setPanSnFlag(cardTags.containsKey("5F34") ? 1 : 0);
        data.setTLVData(new byte[0]);
    }

    private int panSn() {
        return cardTags.containsKey("5F34") ? Integer.parseInt(cardTags.get("5F34"), 16) : 0;
    }

    private byte[] bytes(String tag) {
        String v = cardTags.get(tag);
        return v == null ? new byte[0] : Hex.bytes(v);
    }

    private String terminal(String tag) {
        return terminalTags.getOrDefault(tag, "");
    }

    private long amount() {
        return bcd(terminal("9F02"));
    }

    private static long bcd(String value) {
        return value.isEmpty() ? Long.MAX_VALUE : Long.parseLong(value);
    }

    // ------------------------------------------------------------------ data

    @Override
    public String getTLV(String tag) {
        String v = kernelTags.get(tag);
        if (v == null) {
            v = terminalTags.get(tag);
        }
        if (v == null) {
            v = cardTags.get(tag);
        }
        return v == null ? "" : v;
    }

    @Override
    public int setTLV(int kernelId, String tag, String value) {
        terminalTags.put(tag, value);
        return 0;
    }

    @Override
    public int setTLVList(int kernelId, String tlvList) {
        terminalTags.putAll(Tlv.parse(tlvList));
        return 0;
    }

    @Override
    public int setDOL(int type, String dol) {
        terminalTags.put(type == 1 ? "DF918120" : "DF918121", dol);
        return 0;
    }

    /** The contactless kernel of a registered application provider */
    private static int kernelOf(String aid) {
        return aid.startsWith("A000000004") ? 2 : aid.startsWith("A000000025") ? 4 : aid.startsWith("A000000152") ? 6 : 3;
    }

    @Override
    public synchronized int manageAID(int action, String aid, boolean partSelect) {
        if (action == 1) {
            // the kernel is chosen by the application provider
            aids.put(aid, -1);
        } else if (action == 3) {
            aids.clear();
        }
        return 0;
    }

    @Override
    public synchronized int manageAIDEx(int action, String aid, boolean partSelect, int kernelId) {
        if (action == 1) {
            aids.put(aid, kernelId);
        }
        return 0;
    }

    @Override
    public int manageRecCert(int action, RecoverCert cert) {
        // the kernel keeps no revocation list: a revoked certificate changes none of its results
        return 0;
    }

    @Override
    public synchronized int setCAPubKey(CAPublicKey key) {
        caKeys.add(key);
        return 0;
    }
}

/*
 * Runs EMV card reading and chip jobs against a pinpad that has KeyJobsTest's keys and tables
 * loaded with timestamp 0000000077. A chip flow goes: getCard, an insert or tap through
 * TerminalHost, host.next for the GCR result, goOnChip with any keypad entry, host.next again,
 * then finishChip, which returns its output directly. goOnChip and changeParameter return 10
 * before any card is read, and finishChip returns 10 after a swipe. The static helpers build GCR
 * and GOC inputs, cards and tables for these tests.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.TerminalHost;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EmvJobsTest {

    static final String MC_AID = "A0000000041010";
    static final String AMOUNT = "000000001000";
    /** GCR: acquirer 01, no type filter, amount, date, time, timestamp, no table filter, contactless on */
    static final String GCR = "01" + "99" + AMOUNT + "261217" + "120000" + "0000000077" + "00" + "1";

    private Host host;
    private Pinpad pinpad;

    /**
     * Builds a GCR with a chosen application type and timestamp. A timestamp other than the loaded
     * one makes getCard return 20.
     */
    static String gcr(String appType, String timestamp) {
        return "01" + appType + AMOUNT + "261217" + "120000" + timestamp + "00" + "1";
    }

    /** GOC: amount, no other amount, not blacklisted, not forced online, PIN under the working key, tags asked */
    static String goc(String tags) throws Exception {
        // The tag count is in bytes, not characters: goc("9F27959F36") ends with 005 followed by
        // the 10 hex characters.
        return AMOUNT + "000000000000" + "0" + "0" + "0" + "1" + "01" + KeyJobsTest.encryptedWorkingKey() + "0"
                + "00001388" + "00" + "00000000" + "00" + "000" + String.format("%03d", tags.length() / 2) + tags;
    }

    /**
     * Tag 8E holds eight zero bytes, then the rule. Tag 8F value 92 is the CAPK index that
     * loadTables loads for A000000003.
     */
    static TerminalHost.Card chipCard(String cvmRule) {
        return ReaderJobsTest.card()
                .tag("5A", "4761739001010010")
                .tag("57", "4761739001010010D28121011000000000000F")
                .tag("5F24", "281231")
                .tag("5F20", BytesUtil.bytes2HexString("VISA TEST".getBytes()))
                .tag("5F28", "0076")
                .tag("5F30", "0201")
                .tag("5F34", "01")
                .tag("9F08", "008C")
                .tag("82", "5C00")
                .tag("8F", "92")
                .tag("8E", "0000000000000000" + cvmRule);
    }

    /**
     * One table load: an init with acquirer 01 and the timestamp, one record call holding both
     * applications and the CAPK, then the end call, which must return 0.
     */
    static void loadTables(Pinpad pinpad, String timestamp) {
        pinpad.tableLoadInit("01" + timestamp);
        assertEquals(0, pinpad.tableLoadRec(Records.tlr(
                Records.aid(1, 1, Records.VISA_AID, 1, "VISA CREDIT", 1, "00002710"),
                Records.aid(1, 2, MC_AID, 2, "MASTERCARD", 3, "00002710"),
                Records.capk(1, 3, "A000000003", "92", "03", Records.CAPK_MOD))));
        assertEquals(0, pinpad.tableLoadEnd());
    }

    @Before
    public void setUp() {
        host = new Host();
        pinpad = host.build();
        assertEquals(0, pinpad.open());
        KeyJobsTest.injectKeys();
        loadTables(pinpad, "0000000077");
    }

    @After
    public void tearDown() {
        pinpad.abort();
        TerminalHost.remove();
        pinpad.close();
    }

    /**
     * Starts a read, inserts the card and returns the GCR result, or null if none arrives within
     * 20 seconds.
     */
    private PinpadOutput insertAndGetCard(TerminalHost.Card card) throws Exception {
        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.insert(card);
        return host.next();
    }

    @Test
    public void getCardSwiped() throws Exception {
        assertEquals(0, pinpad.getCard(GCR, host));
        assertTrue(TerminalHost.swipe(ReaderJobsTest.card()));
        PinpadOutput out = host.next();
        assertEquals("GCR", out.getCommand());
        // A swipe reports 00, status 0 and three 00 fields, then track 1 with its length of 48.
        assertTrue(out.getOutput(), out.getOutput().startsWith("00" + "0" + "00" + "00" + "00" + "48B4761739001010010^"));
        // a swiped card has nothing to finish
        assertEquals(10, pinpad.finishChip("0000" + "000" + "000" + "000").getResultCode());
    }

    @Test
    public void getCardInsertedChoosesTheApplication() throws Exception {
        PinpadOutput out = insertAndGetCard(chipCard("1F03"));
        assertEquals(0, out.getResultCode());
        String gcr = out.getOutput();
        // card type 03, status 0, application type 01, acquirer 01, record 01
        assertTrue(gcr, gcr.startsWith("03" + "0" + "01" + "01" + "01"));
        assertTrue(gcr, gcr.contains("4761739001010010=28121011000000000000"));
        // The field is 16, the PAN and 3 spaces, record 01, the label padded to 16 characters,
        // then 201 from tag 5F30 value 0201, then the name.
        assertTrue(gcr, gcr.contains("164761739001010010   " + "01" + "VISA CREDIT     " + "201" + "VISA TEST"));
        assertTrue(gcr, gcr.contains("281231"));
        // The 076 matches tag 5F28 value 0076.
        assertTrue(gcr, gcr.endsWith("00000000" + "076" + "000"));
    }

    @Test
    public void getCardTableFilterAndExpiry() throws Exception {
        // no application of type 02 on the card
        assertEquals(0, pinpad.getCard(gcr("02", "0000000077"), host));
        TerminalHost.insert(chipCard("1F03"));
        assertEquals(70, host.next().getResultCode());
        // the table filter keeps acquirer 01's record 02 alone: the Visa card has no application left
        assertEquals(0, pinpad.getCard(GCR.substring(0, 2) + "00" + GCR.substring(4, 38) + "01" + "0102" + "1", host));
        assertEquals(70, host.next().getResultCode());
        TerminalHost.remove();

        // Non-digits in the filter count position give 11.
        assertEquals(11, pinpad.getCard(GCR.substring(0, 38) + "xx", host));
        // Timestamp 78 differs from the loaded 77, so getCard waits and returns 20. resumeGetCard
        // returns 0 both before and after the reload, and the read only goes on once the new
        // tables are in.
        assertEquals(20, pinpad.getCard(gcr("99", "0000000078"), host));
        assertEquals(0, pinpad.resumeGetCard());
        loadTables(pinpad, "0000000078");
        assertEquals(0, pinpad.resumeGetCard());
        TerminalHost.insert(chipCard("1F03"));
        assertTrue(host.next().getOutput().startsWith("03"));
        // With the read finished there is nothing left to resume, so resumeGetCard returns 10.
        assertEquals(10, pinpad.resumeGetCard());
        TerminalHost.remove();

        // a table load that takes longer than the kernel's 30 seconds still resumes the search
        assertEquals(20, pinpad.getCard(gcr("99", "0000000079"), host));
        Thread.sleep(31000);
        loadTables(pinpad, "0000000079");
        assertEquals(0, pinpad.resumeGetCard());
        TerminalHost.insert(chipCard("1F03"));
        PinpadOutput out = host.next();
        assertTrue(String.valueOf(out), out != null && out.getOutput().startsWith("03"));
    }

    @Test
    public void goOnChipWithOnlinePinGoesOnlineAndTheHostApproves() throws Exception {
        insertAndGetCard(chipCard("4203"));
        // Tags 9F27, 95 and 9F36 are 5 bytes, so the count is 005.
        assertEquals(0, pinpad.goOnChip(goc("9F27959F36"), host));
        assertTrue(TerminalHost.keyIn("4321"));
        PinpadOutput goc = host.next();
        assertEquals(0, goc.getResultCode());
        String out = goc.getOutput();
        // go online, no signature, no offline PIN, online PIN
        assertEquals("200001", out.substring(0, 6));
        // Characters 6 to 22 are the 8-byte PIN block. The 20 characters after it, up to index 42,
        // are not checked.
        byte[] clear = KeyJobsTest.des3(KeyJobsTest.WK, BytesUtil.hexString2Bytes(out.substring(6, 22)), Cipher.DECRYPT_MODE);
        // The format 0 PAN field is 0000 followed by 173900101001, which is PAN digits 4 to 15.
        assertEquals("044321FFFFFFFFFF", xor(BytesUtil.bytes2HexString(clear), "0000" + "173900101001"));
        // the tags asked: CID (ARQC), TVR, ATC
        assertEquals("016" + "9F270180" + "95050000040000" + "9F36020001" + "000", out.substring(42));

        // The last field asks for 9F27 and 95, count 003. The answer is 0, then 011 bytes: 4 for
        // 9F270140 plus 7 for tag 95 with its five value bytes.
        PinpadOutput fnc = pinpad.finishChip("0000" + "000" + "000" + "0039F2795");
        assertEquals(0, fnc.getResultCode());
        assertTrue(fnc.getOutput(), fnc.getOutput().startsWith("0" + "011" + "9F270140"));
    }

    @Test
    public void goOnChipWithOfflinePinCheckedByTheCard() throws Exception {
        // The card holds PIN 1234 with three tries and answers TC.
        TerminalHost.Card card = chipCard("4103").pin("1234", 3).decides("TC");
        insertAndGetCard(card);
        assertEquals(0, pinpad.goOnChip(goc("9F34"), host));
        // A wrong PIN first, then the right one: the entry stays open after the wrong try.
        assertTrue(TerminalHost.keyIn("9999"));
        assertTrue(TerminalHost.keyIn("1234"));
        PinpadOutput goc = host.next();
        // approved offline, offline PIN; CVM results: plaintext PIN by the card, successful
        assertEquals("0010", goc.getOutput().substring(0, 4));
        // Tag 9F34, length 03 and three value bytes make 6 bytes, so the count is 006.
        assertTrue(goc.getOutput(), goc.getOutput().endsWith("006" + "9F3403410302" + "000"));
        // The successful verify sets the counter back to 3 after the wrong try.
        assertEquals(3, card.pinTries());

        PinpadOutput fnc = pinpad.finishChip("0000" + "000" + "000" + "000");
        // No tags were asked and none come back, so the output is 0, 000, 00 and 000.
        assertEquals("0" + "000" + "00" + "000", fnc.getOutput());
    }

    @Test
    public void wrongOfflinePinCountsATry() throws Exception {
        TerminalHost.Card card = chipCard("4103").pin("1234", 2).decides("TC");
        insertAndGetCard(card);
        assertEquals(0, pinpad.goOnChip(goc("95"), host));
        assertTrue(TerminalHost.keyIn("1111"));
        assertTrue(TerminalHost.keyIn("2222"));
        PinpadOutput goc = host.next();
        // Two wrong entries use up both tries.
        assertEquals(0, card.pinTries());
        // the PIN try limit exceeded and the verification failed: the card declines
        assertTrue(goc.getOutput(), goc.getOutput().endsWith("007" + "95050000A00000" + "000"));
    }

    @Test
    public void goOnChipWithoutCvmDeclinedOffline() throws Exception {
        insertAndGetCard(chipCard("1F03").decides("AAC"));
        // the four-argument form: tags as the first exception file
        String base = goc("");
        // Cutting the last three characters drops goc's own tag count, so 0029F27 supplies the
        // tags instead.
        assertEquals(0, pinpad.goOnChip(base.substring(0, base.length() - 3), "0029F27", null, host));
        PinpadOutput goc = host.next();
        // The output starts with 1 and six zeros, and the returned CID is 00.
        assertEquals("1000000", goc.getOutput().substring(0, 7));
        assertTrue(goc.getOutput().endsWith("004" + "9F270100" + "000"));
    }

    @Test
    public void finishChipHostDeclinedAndNotReached() throws Exception {
        insertAndGetCard(chipCard("1F03"));
        pinpad.goOnChip(goc("9F27"), host);
        // A leading 2 is the same start the online tests get.
        assertEquals("2", host.next().getOutput().substring(0, 1));
        // reached, response code 05: the card is asked for an AAC
        PinpadOutput fnc = pinpad.finishChip("0005" + "000" + "000", "0029F27");
        assertEquals("2" + "004" + "9F270100", fnc.getOutput().substring(0, 12));
        TerminalHost.remove();

        insertAndGetCard(chipCard("1F03"));
        pinpad.goOnChip(goc("9F27"), host);
        host.next();
        // not reached: no action code matches the results, so the card approves
        fnc = pinpad.finishChip("1005" + "000" + "000" + "0029F27");
        assertEquals("0" + "004" + "9F270140", fnc.getOutput().substring(0, 12));
    }

    @Test
    public void finishChipRunsTheIssuerScript() throws Exception {
        TerminalHost.Card card = chipCard("1F03");
        insertAndGetCard(card);
        pinpad.goOnChip(goc("9F27"), host);
        host.next();
        String script = "710F" + "9F180400000001" + "860604DA9F580105";
        // The script is 34 hex characters, which is 17 bytes, sent as 017. It is template 71 of 15
        // bytes holding a 9F18 field and one 86 command.
        PinpadOutput fnc = pinpad.finishChip("0000" + String.format("%03d", script.length() / 2) + script + "000" + "000");
        assertEquals("0" + "000" + "05" + "2000000001" + "000", fnc.getOutput());
        // The command's data byte 05 for tag 9F58 reaches the card.
        assertEquals("05", card.tag("9F58"));
    }

    @Test
    public void changeParameterAndTagsInATransaction() throws Exception {
        assertEquals(10, pinpad.goOnChip(goc(""), host));
        // Both calls fail before a card read. genericCmd still starts and reports 10 through the
        // host.
        assertEquals(10, pinpad.changeParameter("059F1A020032"));
        // The length 006 counts the characters of XX9F1A.
        assertEquals(0, pinpad.genericCmd("03" + "006" + "XX" + "9F1A", host));
        assertEquals(10, host.next().getResultCode());

        insertAndGetCard(chipCard("1F03"));
        assertEquals(0, pinpad.changeParameter("059F1A020032"));
        // A non-hex argument gives 11.
        assertEquals(11, pinpad.changeParameter("xx"));
        assertEquals(0, pinpad.genericCmd("03" + "008" + "XX" + "9F1A5A", host));
        // Here 030 counts characters: 9F1A020032 is 10 and the 5A TLV is 20. 9F1A now holds 0032,
        // as set by changeParameter.
        assertEquals("030" + "9F1A020032" + "5A084761739001010010", host.next().getOutput());
    }

    @Test
    public void onlinePinBypassOnlyWhenAllowed() throws Exception {
        insertAndGetCard(chipCard("4203"));
        // These are put after build, so the test relies on the pinpad reading the host's own
        // params map.
        host.params.put("bypass-allowed", true);
        Bundle extra = new Bundle();
        extra.putInt("keyColor", 1);
        host.params.put("pin-extra-config", extra);
        assertEquals(0, pinpad.goOnChip(goc("95"), host));
        // An empty entry is accepted only when bypass-allowed is true.
        assertTrue(TerminalHost.keyIn(""));
        // no online PIN; PIN not entered and verification not successful
        String goc = host.next().getOutput();
        assertEquals("200000", goc.substring(0, 6));
        assertTrue(goc, goc.endsWith("95050000880000" + "000"));
        // a new card read drops the extra configuration
        insertAndGetCard(chipCard("4203"));
        assertEquals(null, host.params.get("pin-extra-config"));

        host.params.put("bypass-allowed", false);
        pinpad.goOnChip(goc("95"), host);
        // With bypass off, the empty entry is refused and the entry stays open until cancelPin,
        // which gives 13.
        assertFalse(TerminalHost.keyIn(""));
        assertTrue(TerminalHost.cancelPin());
        assertEquals(13, host.next().getResultCode());
    }

    @Test
    public void getCardTappedAndGoOnChip() throws Exception {
        TerminalHost.Card card = chipCard("1F03");
        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.tap(card);
        PinpadOutput gcr = host.next();
        // A tap reports 06. With rule 1F03, goOnChip asks for no PIN and returns CID 80.
        assertTrue(gcr.getOutput(), gcr.getOutput().startsWith("06" + "0" + "01" + "01" + "01"));
        assertEquals(0, pinpad.goOnChip(goc("9F27"), host));
        assertTrue(host.next().getOutput().endsWith("004" + "9F270180" + "000"));
        assertEquals("0" + "000" + "00" + "000", pinpad.finishChip("0000" + "000" + "000" + "000").getOutput());
    }

    @Test
    public void contactlessMagStripeModeAndItsProperty() throws Exception {
        TerminalHost.Card card = new TerminalHost.Card().app(MC_AID, "MASTERCARD", 1).magStripeMode()
                .tag("57", "5413330089010434D2512201000000000000F");
        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.tap(card);
        PinpadOutput gcr = host.next();
        // A mag-stripe tap reports 05 with type 02, acquirer 01 and record 02, which is the
        // Mastercard record from loadTables. Track 2 is returned with = in place of D.
        assertTrue(gcr.getOutput(), gcr.getOutput().startsWith("05" + "0" + "02" + "01" + "02"));
        assertTrue(gcr.getOutput().contains("5413330089010434=2512201000000000000"));
        TerminalHost.remove();

        // Put on params after build, this flag makes the same tap end with 85.
        host.params.put("clss-ms-disabled", true);
        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.tap(card);
        assertEquals(85, host.next().getResultCode());
    }

    /**
     * XORs the first 8 bytes of two hex strings, so both must hold at least 8 bytes.
     */
    private static String xor(String a, String b) {
        byte[] x = BytesUtil.hexString2Bytes(a);
        byte[] y = BytesUtil.hexString2Bytes(b);
        for (int i = 0; i < 8; i++) {
            x[i] ^= y[i];
        }
        return BytesUtil.bytes2HexString(x);
    }
}

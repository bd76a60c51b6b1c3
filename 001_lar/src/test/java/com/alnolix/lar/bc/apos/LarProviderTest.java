/*
 * Drives the pinpad that Pinpad.build returns for the host's default parameters, which the first
 * test checks is a PinpadProviderAPOS. setUp injects two master keys and one DUKPT key under KAP
 * (0, 0), at indexes 7, 8 and 9. tearDown aborts any job, removes any card and closes the pinpad,
 * in that order. Each test opens the pinpad, starts a job, acts on the card or keypad through
 * TerminalHost, then takes the job's result from host.next().
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.TerminalHost;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * The older all-in-one provider's jobs, from its own Pinpad.build
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LarProviderTest {

    private static final String MK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String WK = "1111111111111111FEDCBA9876543210";
    private static final String AMOUNT = "000000001000";
    /**
     * A 41-character GCR input made of fields of 2, 2, 12, 6, 6, 10, 2 and 1 characters. Its
     * timestamp 0000000066 is the one tablesCardsAndChip loads, so getCard can go on once the
     * tables are loaded.
     */
    private static final String GCR = "01" + "99" + AMOUNT + "261217" + "120000" + "0000000066" + "00" + "1";
    /**
     * Thirty-two spaces, used as the message text of the getPIN input.
     */
    private static final String SPACES = "                                ";

    private Host host;
    private Pinpad pinpad;

    /**
     * The cvmRule goes into tag 8E after eight zero bytes. These tests pass 1F03 where no PIN is
     * keyed and 4203 where a PIN is keyed and goOnChip returns 200001.
     */
    private static TerminalHost.Card card(String cvmRule) {
        return new TerminalHost.Card()
                .tracks("B4761739001010010^VISA TEST^28121011000000000000", "4761739001010010=28121011000000000000", null)
                .app(Records.VISA_AID, "VISA CREDIT", 1)
                .tag("5A", "4761739001010010").tag("57", "4761739001010010D28121011000000000000F")
                .tag("5F24", "281231").tag("5F28", "0076").tag("5F30", "0201").tag("5F34", "01")
                .tag("9F08", "008C").tag("8E", "0000000000000000" + cvmRule);
    }

    /**
     * Runs two-key triple DES in ECB with no padding. The 16-byte key is made 24 bytes by
     * repeating its first 8 bytes, which are its first 16 hex characters. Data must be a multiple
     * of 8 bytes.
     */
    private static byte[] des3(String key, byte[] data, int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(BytesUtil.hexString2Bytes(key + key.substring(0, 16)), "DESede"));
        return c.doFinal(data);
    }

    /**
     * Returns WK encrypted under MK, in hex. The tests check that the pinpad unwrapped it by
     * decrypting its outputs under WK.
     */
    private static String encryptedWorkingKey() throws Exception {
        return BytesUtil.bytes2HexString(des3(MK, BytesUtil.hexString2Bytes(WK), Cipher.ENCRYPT_MODE));
    }

    @Before
    public void setUp() {
        host = new Host();
        pinpad = host.build();
        // no region nor kap: this provider takes KAP (0, 0)
        KAPId kap = new KAPId(0, 0);
        TerminalHost.injectKey(kap, 7, MK, null);
        TerminalHost.injectKey(kap, 8, MK, null);
        TerminalHost.injectKey(kap, 9, "6AC292FAA1315B4D858AB3A3D7D5933A", "FFFF9876543210E00000");
    }

    @After
    public void tearDown() {
        pinpad.abort();
        TerminalHost.remove();
        pinpad.close();
    }

    @Test
    public void openCloseInfoAndDisplay() {
        assertTrue(pinpad instanceof PinpadProviderAPOS);
        // getInfo before open fails with 15. open succeeds once, and a second call returns 14.
        assertEquals(15, pinpad.getInfo("00").getResultCode());
        assertEquals(0, pinpad.open());
        assertEquals(14, pinpad.open());
        String info = pinpad.getInfo("00").getOutput();
        // Info 00 is a 100-character record that holds the model and version text.
        assertEquals(100, info.length());
        assertTrue(info.contains("APOS A8") && info.contains("002.07 180605"));
        assertEquals(42, pinpad.getInfo("07").getOutput().length());
        // A one-character argument is rejected with 11.
        assertEquals(11, pinpad.getInfo("1").getResultCode());
        assertEquals(0, pinpad.display("0123456789ABCDEFGHIJ"));
        // The 20-character message is split after 16 characters, giving lines of 16 and 4
        // characters.
        assertEquals("0123456789ABCDEF\nGHIJ", host.messages.get(host.messages.size() - 1));
        // displayEx drops the three leading digits and shows the rest.
        assertEquals(0, pinpad.displayEx("001REMOVE CARD"));
        assertEquals("REMOVE CARD", host.messages.get(host.messages.size() - 1));
        // close mirrors open: it returns 0, then 15 once the pinpad is closed.
        assertEquals(0, pinpad.close());
        assertEquals(15, pinpad.close());
    }

    @Test
    public void checkEventRemoveCardAndAbort() throws Exception {
        pinpad.open();
        TerminalHost.insert(card("1F03"));
        // removeCard returns at once. Its RMC result only reaches the host after the card is taken
        // out.
        assertEquals(0, pinpad.removeCard("REMOVE CARD", host));
        TerminalHost.remove();
        assertEquals("RMC", host.next().getCommand());

        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(card("1F03")));
        // The output starts with event digit 1, then the track 1 length 48: B, 16 PAN digits, ^,
        // the 9-character name, ^ and 20 more characters.
        assertTrue(host.next().getOutput().startsWith("148B4761739001010010^"));
        assertEquals(0, pinpad.checkEvent("0011", host));
        TerminalHost.tap(card("1F03"));
        // A tap after check 0011 reports 31, and an insert after check 0010 reports 21.
        assertEquals("31", host.next().getOutput());
        assertEquals(0, pinpad.checkEvent("0010", host));
        TerminalHost.insert(card("1F03"));
        assertEquals("21", host.next().getOutput());

        // a new check ends the polling of an earlier one: the insert is not reported to it
        TerminalHost.remove();
        assertEquals(0, pinpad.checkEvent("0010", host));
        assertEquals(0, pinpad.checkEvent("0100", host));
        TerminalHost.insert(card("1F03"));
        // The pause gives the replaced check time to report the insert. So an output starting with
        // 1 comes from the swipe, not from the insert.
        Thread.sleep(300);
        assertTrue(TerminalHost.swipe(card("1F03")));
        assertTrue(host.next().getOutput().startsWith("1"));
        TerminalHost.remove();

        assertEquals(0, pinpad.checkEvent("0100", host));
        pinpad.abort();
        // Aborting a running check calls onAbort on the host once.
        assertEquals(1, host.aborts);
    }

    @Test
    public void tablesCardsAndChip() throws Exception {
        pinpad.open();
        // Before any table load, getCard returns 20 and waits. Loading tables with the matching
        // timestamp lets resumeGetCard continue the same read.
        assertEquals(20, pinpad.getCard(GCR, host));
        pinpad.tableLoadInit("01" + "0000000066");
        // Record 1 is the Visa application with type 1, and record 2 a Mastercard one with type 2
        // and a different last amount field.
        assertEquals(0, pinpad.tableLoadRec(Records.tlr(Records.aid(1, 1, Records.VISA_AID, 1, "VISA CREDIT", 1, "00002710"),
                Records.aid(1, 2, "A0000000041010", 2, "MASTERCARD", 2, "00000001"))));
        assertEquals(0, pinpad.tableLoadEnd());
        assertEquals("0000000066", pinpad.getTimeStamp("01").getOutput());
        assertEquals(0, pinpad.resumeGetCard());
        assertTrue(TerminalHost.swipe(card("1F03")));
        assertTrue(host.next().getOutput().startsWith("00"));

        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.tap(card("1F03"));
        // A tapped Visa card reports 06, status 0, then 01 for each of application type, acquirer
        // and record.
        assertTrue(host.next().getOutput().startsWith("06" + "0" + "01" + "01" + "01"));
        TerminalHost.remove();

        // the application over its contactless limit is not offered
        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.tap(card("1F03").app("A0000000041010", "MASTERCARD", 2));
        assertTrue(host.next().getOutput().startsWith("06"));
        // host.menu keeps the options of the last menu shown, so one entry means one application
        // was listed.
        assertEquals(1, host.menu.length);
        pinpad.abort();
        TerminalHost.remove();

        assertEquals(0, pinpad.getCard(GCR, host));
        TerminalHost.insert(card("4203"));
        String gcr = host.next().getOutput();
        assertTrue(gcr, gcr.startsWith("03" + "0" + "01" + "01" + "01"));
        String tags = "9F2795";
        // Four-argument goOnChip: the tags 9F27 and 95 go in the second argument as 003, since
        // they are 3 bytes, and the third argument is null.
        assertEquals(0, pinpad.goOnChip(AMOUNT + "000000000000" + "000" + "1" + "01" + encryptedWorkingKey() + "0" + "00001388"
                + "00" + "00000000" + "00" + "000", "003" + tags, null, host));
        assertTrue(TerminalHost.keyIn("1234"));
        String goc = host.next().getOutput();
        // 200001 is the same start EmvJobsTest expects when a PIN goes online. 9F270180 is tag
        // 9F27, length 01 and CID 80.
        assertEquals("200001", goc.substring(0, 6));
        assertTrue(goc, goc.contains("9F270180"));
        PinpadOutput fnc = pinpad.finishChip("0000" + "000" + "000", "0029F27");
        // With response code 0000 and tag 9F27 asked, finishChip returns status 0, 004 bytes and
        // CID 40.
        assertEquals("0" + "004" + "9F270140", fnc.getOutput().substring(0, 12));
    }

    @Test
    public void keyMapFileWithMasterKeysOnly() throws Exception {
        // The temporary zip is added to the app's AssetManager by calling addAssetPath by
        // reflection. This makes assets/MKSK.INI readable, so the keymap parameter can name it.
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/MKSK.INI"));
            // The MK_3DES_BLOCK values are slot 0 and then slot 1, so slot 1's data master key is
            // index 31. The file gives only the block keys.
            zip.write("WK_3DES_BLOCK=4\nMK_3DES_BLOCK=30;31\n".getBytes());
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
        String otherMk = "FEDCBA98765432100123456789ABCDEF";
        TerminalHost.injectKey(new KAPId(0, 0), 31, otherMk, null);
        host.params.put("keymap", "MKSK.INI");
        // The pinpad is rebuilt after keymap is put in params, so the rebuilt one is opened and
        // used.
        pinpad = host.build();
        pinpad.open();

        // data key 01 is the file's second block key, not the default one
        String data = "0123456789ABCDEF";
        // This time WK is wrapped under the key at index 31. Decrypting the output under WK only
        // gives the data back if the pinpad chose index 31.
        String wk = BytesUtil.bytes2HexString(des3(otherMk, BytesUtil.hexString2Bytes(WK), Cipher.ENCRYPT_MODE));
        PinpadOutput enb = pinpad.encryptBuffer("101" + wk + data);
        assertEquals(data, BytesUtil.bytes2HexString(des3(WK, BytesUtil.hexString2Bytes(enb.getOutput()), Cipher.DECRYPT_MODE)));
    }

    @Test
    public void keyJobs() throws Exception {
        pinpad.open();
        String pan = "4761739001010010";
        // The PAN field is length 16, then the PAN plus 3 spaces to make 19 characters. The
        // message part is 1, 0412 and 32 spaces.
        assertEquals(0, pinpad.getPIN("101" + encryptedWorkingKey() + "16" + pan + "   " + "1" + "0412" + SPACES, host));
        assertTrue(TerminalHost.keyIn("1234"));
        String block = host.next().getOutput().substring(0, 16);
        byte[] clear = des3(WK, BytesUtil.hexString2Bytes(block), Cipher.DECRYPT_MODE);
        // The ISO 9564 format 0 PAN field is 0000 plus the 12 digits before the check digit:
        // substring(3, 15) gives 173900101001.
        byte[] panField = BytesUtil.hexString2Bytes("0000" + pan.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        assertEquals("041234FFFFFFFFFF", BytesUtil.bytes2HexString(clear));

        String data = "0123456789ABCDEF";
        PinpadOutput enb = pinpad.encryptBuffer("101" + encryptedWorkingKey() + data);
        assertEquals(data, BytesUtil.bytes2HexString(des3(WK, BytesUtil.hexString2Bytes(enb.getOutput()), Cipher.DECRYPT_MODE)));
        // Slot 1 answers 08D7B4 followed by 14 zeros, and slot 2 answers the KSN injected at index
        // 9. 202 gets 42.
        assertEquals("08D7B4" + "00000000000000", pinpad.getDUKPT("101").getOutput());
        assertEquals("FFFF9876543210E00000", pinpad.getDUKPT("302").getOutput());
        assertEquals(42, pinpad.getDUKPT("202").getResultCode());

        // After defineWKPAN, the swiped PAN comes back encrypted under WK. Its 16 digits are
        // exactly one 8-byte block.
        assertEquals(0, pinpad.defineWKPAN("1101" + encryptedWorkingKey()).getResultCode());
        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(card("1F03")));
        String masked = BytesUtil.bytes2HexString(des3(WK, BytesUtil.hexString2Bytes(pan), Cipher.ENCRYPT_MODE));
        assertTrue(host.next().getOutput().contains(masked));
    }
}

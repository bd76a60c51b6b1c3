/*
 * Checks the pinpad's key jobs by recomputing their outputs with the JCE. Each test opens a
 * pinpad, injects keys under KAP (1, 1), calls a job and decrypts or compares what comes back.
 * getPIN ends on TerminalHost.keyIn or cancelPin, and its result is read from host.next.
 * encryptBuffer, getDUKPT and defineWKPAN return their output directly. injectKeys, des3 and
 * encryptedWorkingKey are shared with EmvJobsTest.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.TerminalHost;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class KeyJobsTest {

    static final String MK = "0123456789ABCDEFFEDCBA9876543210";
    static final String WK = "1111111111111111FEDCBA9876543210";
    /** ANSI X9.24 test initial key and KSN */
    static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    static final String KSN = "FFFF9876543210E00000";
    /**
     * The message part of a getPIN input: 1, 0412, then ENTER PIN left-justified in 32 characters.
     */
    private static final String MESSAGE = "1" + "0412" + String.format("%-32s", "ENTER PIN");

    private Host host;
    private Pinpad pinpad;

    /** Keys as a bench loads them: MK/SK in slot 1, DUKPT in slot 2 (indexes 5 + 2 slot + type) */
    static void injectKeys() {
        // The index is 5 + 2 × slot + type, so slot 1 gives 7 and 8 and slot 2 gives 9 and 10.
        // Both slot 2 keys use the same initial key and KSN.
        KAPId kap = new KAPId(1, 1);
        TerminalHost.injectKey(kap, 7, MK, null);
        TerminalHost.injectKey(kap, 8, MK, null);
        TerminalHost.injectKey(kap, 9, IPEK, KSN);
        TerminalHost.injectKey(kap, 10, IPEK, KSN);
    }

    static byte[] des3(String key, byte[] data, int mode) throws Exception {
        // Makes the 16-byte key 24 bytes by repeating its first 8 bytes.
        byte[] k = BytesUtil.hexString2Bytes(key + key.substring(0, 16));
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    static String encryptedWorkingKey() throws Exception {
        return BytesUtil.bytes2HexString(des3(MK, BytesUtil.hexString2Bytes(WK), Cipher.ENCRYPT_MODE));
    }

    @Before
    public void setUp() {
        host = new Host();
        pinpad = host.build();
        assertEquals(0, pinpad.open());
        injectKeys();
    }

    @After
    public void tearDown() {
        pinpad.close();
    }

    @Test
    public void getPinUnderAWorkingKey() throws Exception {
        String pan = "4761739001010010";
        assertEquals(0, pinpad.getPIN("101" + encryptedWorkingKey() + "16" + pan + "   " + MESSAGE, host));
        assertTrue(TerminalHost.keyIn("1234"));
        PinpadOutput out = host.next();
        assertEquals(0, out.getResultCode());
        // The output is the 16-character PIN block, then 20 characters: zeros here, and the KSN in
        // the DUKPT test that follows.
        assertEquals(36, out.getOutput().length());
        byte[] clear = des3(WK, BytesUtil.hexString2Bytes(out.getOutput().substring(0, 16)), Cipher.DECRYPT_MODE);
        // ISO 9564 format 0: PIN field XOR PAN field
        byte[] expected = BytesUtil.hexString2Bytes("041234FFFFFFFFFF");
        byte[] panField = BytesUtil.hexString2Bytes("0000" + pan.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            expected[i] ^= panField[i];
        }
        assertArrayEquals(expected, clear);
        assertEquals("00000000000000000000", out.getOutput().substring(16));
    }

    @Test
    public void getPinUnderDukptCancelAndEmpty() throws Exception {
        // The DUKPT input is 302, then a 32-character key field filled with WK, then PAN length
        // 13, the PAN and 6 spaces to make 19 characters.
        String gpn = "302" + WK + "13" + "4012345678909" + "      " + MESSAGE;
        assertEquals(0, pinpad.getPIN(gpn, host));
        // no empty PIN: the entry goes on
        assertFalse(TerminalHost.keyIn(""));
        assertTrue(TerminalHost.keyIn("1234"));
        // the X9.24 test vector for the first KSN
        assertEquals("1B9C1845EB993A7A" + "FFFF9876543210E00001", host.next().getOutput());

        assertEquals(0, pinpad.getPIN(gpn, host));
        assertTrue(TerminalHost.cancelPin());
        assertEquals(13, host.next().getResultCode());

        // A non-digit PAN length gives 11. Slot 05 has no key and gives 42.
        assertEquals(11, pinpad.getPIN("101" + WK + "xx" + "4761739001010010" + "   " + MESSAGE, host));
        assertEquals(42, pinpad.getPIN("105" + WK + "16" + "4761739001010010" + "   " + MESSAGE, host));
    }

    @Test
    public void encryptBufferBothLayouts() throws Exception {
        String data = "0123456789ABCDEF";
        PinpadOutput fixed = pinpad.encryptBuffer("101" + encryptedWorkingKey() + data);
        assertEquals(0, fixed.getResultCode());
        assertEquals(data, BytesUtil.bytes2HexString(des3(WK,
                BytesUtil.hexString2Bytes(fixed.getOutput()), Cipher.DECRYPT_MODE)));

        // Layout: 3020, a 3-digit byte count, then the data. The output is the 20-character KSN,
        // the count again and 16 characters of ciphertext: 20 + 3 + 16 = 39.
        PinpadOutput dukpt = pinpad.encryptBuffer("3020" + "008" + data);
        assertEquals(0, dukpt.getResultCode());
        assertEquals("FFFF9876543210E00001" + "008", dukpt.getOutput().substring(0, 23));
        assertEquals(39, dukpt.getOutput().length());
        // the next one takes the next key
        PinpadOutput next = pinpad.encryptBuffer("3020" + "008" + data);
        assertEquals("FFFF9876543210E00002", next.getOutput().substring(0, 20));
        // The ciphertexts differ because each call advances the KSN counter, and with it the key.
        assertFalse(next.getOutput().substring(23).equals(dukpt.getOutput().substring(23)));

        // Slot 04 has no key, so the call returns 42.
        assertEquals(42, pinpad.encryptBuffer("104" + encryptedWorkingKey() + data).getResultCode());
        assertEquals(11, pinpad.encryptBuffer("3020" + "xxx" + data).getResultCode());
    }

    @Test
    public void getDukpt() {
        // Only 101 and 302 succeed; 001, 202 and 304 give 42.
        assertEquals("08D7B4" + "00000000000000", pinpad.getDUKPT("101").getOutput());
        assertEquals(KSN, pinpad.getDUKPT("302").getOutput());
        assertEquals(42, pinpad.getDUKPT("001").getResultCode());
        assertEquals(42, pinpad.getDUKPT("202").getResultCode());
        assertEquals(42, pinpad.getDUKPT("304").getResultCode());
    }

    @Test
    public void defineWorkingKeyByIndexMasksThePan() throws Exception {
        assertEquals(0, pinpad.defineWKPAN("1101" + encryptedWorkingKey()).getResultCode());
        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(ReaderJobsTest.card()));
        String out = host.next().getOutput();
        String masked = BytesUtil.bytes2HexString(des3(WK, BytesUtil.hexString2Bytes("4761739001010010"), Cipher.ENCRYPT_MODE));
        // Track 2 keeps its = and everything after it. Only the 16-digit PAN, one 8-byte block, is
        // replaced by its encryption.
        assertTrue(out, out.contains(masked + "=28121011000000000000"));
        assertFalse(out.contains("4761739001010010"));
    }

    @Test
    public void defineWorkingKeyByRsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        byte[] mod = pub.getModulus().toByteArray();
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set. Keeping the
        // last 128 bytes sends exactly the 1024-bit modulus.
        mod = Arrays.copyOfRange(mod, mod.length - 128, mod.length);
        // The leading 0 selects the RSA form: the modulus in hex, then exponent 010001.
        PinpadOutput out = pinpad.defineWKPAN("0" + BytesUtil.bytes2HexString(mod) + "010001");
        assertEquals(0, out.getResultCode());
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Raw RSA decryption gives the 128-byte block: T1 at the start, X at the end and a
        // 32-character hex session key at offset 11.
        byte[] cert = rsa.doFinal(BytesUtil.hexString2Bytes(out.getOutput()));
        assertEquals("T1", new String(cert, 0, 2));
        assertEquals('X', cert[127]);
        String sessionKey = new String(cert, 11, 32);

        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(ReaderJobsTest.card()));
        String masked = BytesUtil.bytes2HexString(des3(sessionKey, BytesUtil.hexString2Bytes("4761739001010010"), Cipher.ENCRYPT_MODE));
        assertTrue(host.next().getOutput().contains(masked));
    }

    @Test
    public void keyMapFromTheDeviceParameterFile() throws Exception {
        // The pinpad is closed and rebuilt so the new one reads the key map from
        // paramfiles/KEYMAPPER in the app's files directory.
        pinpad.close();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "paramfiles/KEYMAPPER");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "KEYMAP.INI"))) {
            // Slot 0 is empty and slot 1's data master key is 20, so 101 needs index 20. The job
            // fails with 42 until that key is injected.
            out.write("MK_3DES_BLOCK=;20\nWK_3DES_BLOCK=21\n".getBytes());
        }
        pinpad = host.build();
        pinpad.open();
        String enb = "101" + encryptedWorkingKey() + "0123456789ABCDEF";
        assertEquals(42, pinpad.encryptBuffer(enb).getResultCode());
        TerminalHost.injectKey(new KAPId(1, 1), 20, MK, null);
        assertEquals(0, pinpad.encryptBuffer(enb).getResultCode());
        assertTrue(new File(dir, "KEYMAP.INI").delete());
    }

    @Test
    public void regionAndKapProperties() throws Exception {
        pinpad.close();
        // Region 2 and kap 5 move key lookups to KAPId(2, 5), where nothing is injected until
        // index 8 is added.
        host.params.put("region", 2);
        host.params.put("kap", 5);
        pinpad = host.build();
        pinpad.open();
        String enb = "101" + encryptedWorkingKey() + "0123456789ABCDEF";
        assertEquals(42, pinpad.encryptBuffer(enb).getResultCode());
        TerminalHost.injectKey(new KAPId(2, 5), 8, MK, null);
        assertEquals(0, pinpad.encryptBuffer(enb).getResultCode());
    }

    @Test
    public void genericCmdScansKeys() throws Exception {
        // The length 008 counts the 8 characters KS, 1, 0, 00 and 03. The result is 004 followed
        // by 0110.
        assertEquals(0, pinpad.genericCmd("02" + "008" + "KS" + "1" + "0" + "00" + "03", host));
        assertEquals("004" + "0110", host.next().getOutput());
        // Command 05 fails at once with 18.
        assertEquals(18, pinpad.genericCmd("05" + "004" + "XX" + "9F27", host));
    }
}

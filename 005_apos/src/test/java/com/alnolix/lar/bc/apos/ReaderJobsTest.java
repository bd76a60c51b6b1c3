package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.apos.chip.ChipCommander;
import com.alnolix.lar.bc.common.database.BCDatabaseDAO;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.TerminalHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ReaderJobsTest {

    static final String ATR = "3B6500002063CBA000";
    private static final String SPACES = "                                ";

    private Host host;
    private Pinpad pinpad;

    static TerminalHost.Card card() {
        return new TerminalHost.Card()
                .tracks("B4761739001010010^VISA TEST^28121011000000000000", "4761739001010010=28121011000000000000", null)
                .app(Records.VISA_AID, "VISA CREDIT", 1);
    }

    @Before
    public void setUp() {
        host = new Host();
        pinpad = host.build();
        assertEquals(0, pinpad.open());
    }

    @After
    public void tearDown() {
        TerminalHost.remove();
        pinpad.close();
    }

    @Test
    public void tableLoadAndTimestamp() {
        assertEquals(10, pinpad.tableLoadRec(Records.tlr(Records.revoked(1, 1, "A000000003", "92", "000001"))));
        assertEquals(20, pinpad.tableLoadInit("010000000055"));
        assertEquals(0, pinpad.tableLoadRec(Records.tlr(
                Records.aid(1, 1, Records.VISA_AID, 1, "VISA CREDIT", 3, "00002710"),
                Records.capk(1, 2, "A000000003", "92", "03", Records.CAPK_MOD),
                Records.revoked(1, 3, "A000000003", "92", "000001"))));
        assertEquals(11, pinpad.tableLoadRec("02001"));
        assertEquals(0, pinpad.tableLoadEnd());
        assertEquals(10, pinpad.tableLoadEnd());
        assertEquals("0000000055", pinpad.getTimeStamp("01").getOutput());

        BCDatabaseDAO dao = BCDatabaseDAO.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Records.VISA_AID, dao.getAIDList("01").get(0).getAsString("AID"));
        assertEquals("VISA CREDIT     ", dao.getAIDList("01").get(0).getAsString("DEFLABEL"));
        assertEquals(Records.CAPK_MOD, dao.getPKList("01").get(0).getAsString("MOD"));
        assertEquals("000001", dao.getRevokedCerts("01").get(0).getAsString("CERTSN"));
        assertEquals(0, pinpad.tableLoadInit("010000000055"));
        pinpad.tableLoadEnd();
        // a new load replaces the acquirer's tables
        assertTrue(dao.getAIDList("01").isEmpty());
    }

    @Test
    public void checkEventSwipe() throws Exception {
        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(card()));
        PinpadOutput out = host.next();
        assertEquals("CKE", out.getCommand());
        assertEquals(0, out.getResultCode());
        String track1 = "B4761739001010010^VISA TEST^28121011000000000000";
        String track2 = "4761739001010010=28121011000000000000";
        assertTrue(out.getOutput(), out.getOutput().startsWith(String.format("1%d%-76s%d%s000", track1.length(), track1, track2.length(), track2)));

        // a blank stripe is a reader error
        assertEquals(0, pinpad.checkEvent("0100", host));
        assertTrue(TerminalHost.swipe(new TerminalHost.Card()));
        assertEquals(41, host.next().getResultCode());
    }

    @Test
    public void checkEventInsertRemoveAndTap() throws Exception {
        assertEquals(0, pinpad.checkEvent("0010", host));
        TerminalHost.insert(card());
        assertEquals("21", host.next().getOutput());

        assertEquals(0, pinpad.checkEvent("0020", host));
        TerminalHost.remove();
        assertEquals("20", host.next().getOutput());

        assertEquals(0, pinpad.checkEvent("0001", host));
        TerminalHost.tap(card());
        assertEquals("31", host.next().getOutput());

        assertEquals(17, pinpad.checkEvent("1000", host));
        assertEquals(11, pinpad.checkEvent("", host));
    }

    @Test
    public void removeCard() throws Exception {
        assertEquals(0, pinpad.removeCard("REMOVE CARD", host));
        assertEquals(0, host.next().getResultCode());

        TerminalHost.insert(card());
        assertEquals(0, pinpad.removeCard("REMOVE CARD", host));
        assertNull(host.results.poll());
        TerminalHost.remove();
        PinpadOutput out = host.next();
        assertEquals("RMC", out.getCommand());
        assertEquals(0, out.getResultCode());
    }

    @Test
    public void chipDirectOnTheChipAndContactlessReaders() throws Exception {
        TerminalHost.insert(card());
        assertEquals(0, pinpad.chipDirect("01000" + "0" + SPACES, host));
        assertEquals(String.format("%03d", ATR.length() / 2) + ATR, host.next().getOutput());
        String select = "00A404000" + "7" + Records.VISA_AID;
        assertEquals(0, pinpad.chipDirect("02" + String.format("%03d", select.length() / 2) + select + "0" + SPACES, host));
        String answer = host.next().getOutput();
        assertTrue(answer, answer.endsWith("9000"));
        assertTrue(answer.contains("8407" + Records.VISA_AID));
        String unknown = "00A4040005A000000099";
        assertEquals(0, pinpad.chipDirect("02" + String.format("%03d", unknown.length() / 2) + unknown + "0" + SPACES, host));
        assertEquals("0026A82", host.next().getOutput());
        assertEquals(0, pinpad.chipDirect("00000" + "0" + SPACES, host));
        assertEquals("000", host.next().getOutput());
        // a powered-off card does not answer
        assertEquals(0, pinpad.chipDirect("02" + String.format("%03d", select.length() / 2) + select + "0" + SPACES, host));
        assertEquals(61, host.next().getResultCode());

        TerminalHost.remove();
        TerminalHost.tap(card());
        assertEquals(0, pinpad.chipDirect("91000" + "0" + SPACES, host));
        assertTrue(host.next().getOutput().endsWith(ATR));
        assertEquals(0, pinpad.chipDirect("92" + String.format("%03d", select.length() / 2) + select + "0" + SPACES, host));
        assertTrue(host.next().getOutput().endsWith("9000"));
        assertEquals(0, pinpad.chipDirect("90000" + "0" + SPACES, host));
        assertEquals("000", host.next().getOutput());
        TerminalHost.remove();
        assertEquals(0, pinpad.chipDirect("01000" + "0" + SPACES, host));
        assertEquals(43, host.next().getResultCode());

        assertEquals(18, pinpad.chipDirect("11000" + "0" + SPACES, host));
        assertEquals(11, pinpad.chipDirect("01xxx", host));
    }

    @Test
    public void samCommander() {
        TerminalHost.insertSam(3, new TerminalHost.Card().atr("3B02145011"));
        ChipCommander sam = ChipCommander.getSAM(3);
        assertArrayEquals(BytesUtil.hexString2Bytes("3B02145011"), sam.powerOn());
        assertArrayEquals(BytesUtil.hexString2Bytes("6D00"), sam.command(BytesUtil.hexString2Bytes("00B0000000")));
        sam.powerOff();
        assertNull(ChipCommander.getSAM(4).powerOn());
    }
}

package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.common.protection.PinpadProtectorProxy;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ProviderTest {

    private Host host;
    private Pinpad pinpad;

    @Before
    public void setUp() {
        host = new Host();
        pinpad = host.build();
    }

    @After
    public void tearDown() {
        pinpad.close();
    }

    @Test
    public void buildWrapsTheProviderInTheProxies() {
        assertTrue(pinpad instanceof PinpadProtectorProxy);
    }

    @Test
    public void openAndClose() throws Exception {
        assertEquals(15, pinpad.close());
        assertEquals(0, pinpad.open());
        assertEquals(14, pinpad.open());
        assertEquals(0, pinpad.close());
        assertEquals(15, pinpad.close("BYE"));
        assertEquals(0, pinpad.open());
        assertEquals(0, pinpad.close("GOODBYE"));
        assertEquals("GOODBYE", host.messages.get(host.messages.size() - 1));
    }

    @Test
    public void openRefusesTheMainThread() throws Exception {
        CompletableFuture<Throwable> thrown = new CompletableFuture<>();
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            try {
                pinpad.open();
                thrown.complete(null);
            } catch (Throwable t) {
                thrown.complete(t);
            }
        });
        Throwable t = thrown.get();
        while (t != null && !(t instanceof IllegalStateException)) {
            t = t.getCause();
        }
        assertNotNull(t);
    }

    @Test
    public void getInfo() {
        assertEquals(15, pinpad.getInfo("00").getResultCode());
        pinpad.open();
        PinpadOutput info = pinpad.getInfo("00");
        assertEquals(0, info.getResultCode());
        assertEquals(100, info.getOutput().length());
        assertTrue(info.getOutput().contains("APOS A8"));
        assertTrue(info.getOutput().contains("A8SIM000001"));
        assertTrue(info.getOutput().contains("A8-SIM-1.0"));
        for (int i = 1; i <= 9; i++) {
            PinpadOutput acquirer = pinpad.getInfo("0" + i);
            assertEquals(0, acquirer.getResultCode());
            assertEquals(42, acquirer.getOutput().length());
        }
        assertTrue(pinpad.getInfo("02").getOutput().startsWith("REDECARD3.1.02"));
        assertTrue(pinpad.getInfo("03").getOutput().startsWith("CIELO 3.1."));
        assertEquals(11, pinpad.getInfo("1").getResultCode());
        assertEquals(11, pinpad.getInfo("xx").getResultCode());
    }

    @Test
    public void display() {
        assertEquals(15, pinpad.display("HELLO"));
        pinpad.open();
        assertEquals(0, pinpad.display("SHORT"));
        assertEquals("SHORT", host.messages.get(host.messages.size() - 1));
        assertEquals(0, pinpad.display("0123456789ABCDEFGHIJ"));
        assertEquals("0123456789ABCDEF\nGHIJ", host.messages.get(host.messages.size() - 1));
        assertEquals(0, pinpad.displayEx("001INSERT CARD"));
        assertEquals("INSERT CARD", host.messages.get(host.messages.size() - 1));
    }

    @Test
    public void abortReportsWhatWasPending() throws Exception {
        pinpad.open();
        pinpad.abort();
        int idle = host.aborts;
        assertEquals(0, pinpad.checkEvent("0100", host));
        pinpad.abort();
        assertTrue(host.aborts > idle);
    }

    @Test
    public void keyAndOwnerLockAreNotOffered() {
        pinpad.open();
        assertEquals(17, pinpad.getKey(host));
        assertEquals(17, pinpad.ownerLock1("1"));
        assertEquals(17, pinpad.ownerLock2(host));
        assertEquals(17, pinpad.ownerLock3("1"));
    }
}

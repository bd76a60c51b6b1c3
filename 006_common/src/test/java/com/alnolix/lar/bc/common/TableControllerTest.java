package com.alnolix.lar.bc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableControllerTest {

    @Test
    public void kernelAndAppThreadsShareTheDatabase() throws Exception {
        // the kernel's thread stores the sequence counter at the end of a transaction while the
        // app's thread checks the table's timestamp for the next getCard
        TableController table = new TableController(RuntimeEnvironment.getApplication(), null);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread kernel = new Thread(() -> {
            try {
                for (int i = 1; i <= 500; i++) {
                    table.storeTransSeqCounter("01", String.format("%08d", i));
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        kernel.start();
        try {
            for (int i = 0; i < 500; i++) {
                assertFalse(table.compareTableTimestamp("0000000077", "01"));
            }
        } finally {
            kernel.join();
        }
        assertNull(failure.get());
        assertEquals("00000501", table.nextTransSeqCounter("01"));
    }
}

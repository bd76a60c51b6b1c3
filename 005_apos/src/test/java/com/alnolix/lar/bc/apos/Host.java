/*
 * Plays the app around a pinpad. The constructor binds the com.usdk.apiservice intent to a
 * USDKDeviceService set up by Robolectric, and puts the context and device type 1 into params.
 * build passes params and this Host to Pinpad.build, and the callbacks record what the pinpad
 * shows and returns. Results queue up for next(), while messages, the last menu and the abort
 * count stay in fields that the tests read.
 */
package com.alnolix.lar.bc.apos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.usdk.apiservice.USDKDeviceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The test host: binds the device-service stand-in as a terminal does and plays the app's
 * callbacks.
 */
public class Host implements PinpadCallbacks, PinpadOutputHandler {

    /**
     * These are thread-safe containers and volatile fields because, in INSTRUMENTATION_TEST looper
     * mode, the test runs on a thread separate from the main looper.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<PinpadOutput> results = new LinkedBlockingQueue<>();
    volatile int aborts;
    /** The menu choice the cardholder makes */
    volatile int menuChoice;
    /** The options of the last menu shown */
    volatile String[] menu;
    /**
     * This map is passed to Pinpad.build. Tests put properties into it both before and after
     * build.
     */
    final Map<String, Object> params = new HashMap<>();

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        // Service setup and the bind mapping run on the main looper's thread while the test thread
        // waits.
        onMain(() -> {
            USDKDeviceService service = Robolectric.setupService(USDKDeviceService.class);
            Intent intent = new Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.usdk.apiservice", "com.usdk.apiservice.USDKDeviceService"), service.onBind(intent));
        });
        params.put("context", app);
        params.put("device-type", 1);
    }

    /** Run on the main looper's thread and wait */
    static void onMain(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits up to 20 seconds. After a timeout or an interrupt it returns without any
            // error.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    Pinpad build() {
        return Pinpad.build(params, this);
    }

    PinpadOutput next() throws InterruptedException {
        // Returns null if no result arrives within 20 seconds.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public void onPinpadResult(PinpadOutput result) {
        results.add(result);
    }

    @Override
    public int onShowMessage(int msgId, String message) {
        messages.add(message);
        return 0;
    }

    @Override
    public int onShowPinEntry(String message, long amount, int klc) {
        // Shows nothing; PIN keys come from TerminalHost.keyIn.
        return 0;
    }

    @Override
    public void onShowMenu(int key, String title, String[] options, MenuResult result) {
        menu = options;
        // Answers at once with menuChoice, which is 0 unless a test sets it.
        result.setResult(0, menuChoice);
    }

    @Override
    public void onAbort() {
        aborts++;
    }
}

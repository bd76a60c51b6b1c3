/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's control of the simulated terminal: what a cardholder and a key-loading bench do.
 */
public final class TerminalHost {

    private TerminalHost() {
    }

    /**
     * Swipe a card: it reaches the reader that waits for a swipe, waiting up to 10 s for one
     * @return false when no reader was waiting
     */
    public static boolean swipe(Card card) throws RemoteException, InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (USDKDeviceService.readers.swipe(card) || USDKDeviceService.emv.swipe(card)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Insert a card in the chip slot, where it stays until removed */
    public static void insert(Card card) throws RemoteException {
        USDKDeviceService.readers.insert(card);
        USDKDeviceService.emv.presented();
    }

    /** Hold a card in the contactless field, where it stays until removed */
    public static void tap(Card card) throws RemoteException {
        USDKDeviceService.readers.tap(card);
        USDKDeviceService.emv.presented();
    }

    /** Insert a card in a SAM slot (1 to 8) */
    public static void insertSam(int slot, Card card) {
        USDKDeviceService.readers.sam[slot - 1].slot.card = card;
    }

    /** Take the card out of the slot and the field */
    public static void remove() {
        USDKDeviceService.readers.remove();
    }

    /**
     * Key in a PIN and confirm it, waiting up to 10 s for the pinpad to ask for one
     * @return false when no PIN entry was started, or the entry takes no PIN of that length
     */
    public static boolean keyIn(String digits) throws RemoteException, InterruptedException {
        return USDKDeviceService.pinEntry(digits);
    }

    /** Cancel the PIN entry */
    public static boolean cancelPin() throws RemoteException, InterruptedException {
        return USDKDeviceService.pinEntry(null);
    }

    /**
     * Inject a key at a bench: a master key, or with a KSN a DUKPT initial key
     * @param key key, hexadecimal (16 bytes)
     * @param ksn initial KSN, hexadecimal (10 bytes), or null for a master key
     */
    public static void injectKey(KAPId kap, int index, String key, String ksn) {
        USDKDeviceService.keyStore(kap).inject(index, Hex.bytes(key), ksn == null ? null : Hex.bytes(ksn));
    }

    /**
     * A card: its magnetic tracks, its chip's answer to reset and applications, its data
     * elements, its PIN and its risk rules
     */
    public static class Card {

        String track1;
        String track2;
        String track3;
        byte[] atr = Hex.bytes("3B6500002063CBA000");
        final List<String[]> apps = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        String pin;
        int pinTries = 3;
        /** The strongest cryptogram the card gives at its first GENERATE AC: TC, ARQC or AAC */
        String decision = "ARQC";
        /** A contactless card that only knows the mag-stripe mode */
        boolean magStripeMode;
        /** The card's application transaction counter */
        int atc;

        public Card tracks(String track1, String track2, String track3) {
            this.track1 = track1;
            this.track2 = track2;
            this.track3 = track3;
            return this;
        }

        public Card atr(String atr) {
            this.atr = Hex.bytes(atr);
            return this;
        }

        /** Add an application: its AID, label and priority */
        public Card app(String aid, String label, int priority) {
            apps.add(new String[] { aid, label, Integer.toString(priority) });
            return this;
        }

        /** Set a data element of the card, hexadecimal */
        public Card tag(String tag, String value) {
            tags.put(tag, value);
            return this;
        }

        public Card pin(String pin, int tries) {
            this.pin = pin;
            this.pinTries = tries;
            return this;
        }

        public int pinTries() {
            return pinTries;
        }

        /** The strongest cryptogram the card gives at its first GENERATE AC: TC, ARQC or AAC */
        public Card decides(String cryptogram) {
            this.decision = cryptogram;
            return this;
        }

        /** Make the card's contactless application a mag-stripe mode one */
        public Card magStripeMode() {
            this.magStripeMode = true;
            return this;
        }

        /** A data element of the card, hexadecimal, or null */
        public synchronized String tag(String tag) {
            return tags.get(tag);
        }

        String[] app(byte[] aid) {
            String hex = Hex.string(aid);
            for (String[] app : apps) {
                if (app[0].startsWith(hex) && hex.length() >= 10) {
                    return app;
                }
            }
            return null;
        }

        /**
         * The card's answer to a command APDU, with its status words
         */
        synchronized byte[] answer(byte[] apdu) {
            if (apdu.length < 4) {
                return Hex.bytes("6700");
            }
            int cla = apdu[0] & 0xFF;
            int ins = apdu[1] & 0xFF;
            byte[] data = new byte[apdu.length > 5 ? Math.min(apdu[4] & 0xFF, apdu.length - 5) : 0];
            System.arraycopy(apdu, apdu.length > 5 ? 5 : 0, data, 0, data.length);
            if (ins == 0xA4 && apdu[2] == 0x04) {
                // SELECT by name: the application's FCI
                String[] app = app(data);
                if (app == null) {
                    return Hex.bytes("6A82");
                }
                String label = Hex.string(app[1].getBytes());
                String a5 = Tlv.of("50", label) + Tlv.of("87", String.format("%02X", Integer.parseInt(app[2])));
                return Hex.bytes(Tlv.of("6F", Tlv.of("84", app[0]) + Tlv.of("A5", a5)) + "9000");
            }
            String p1p2 = Hex.string(new byte[] { apdu[2], apdu[3] }).replaceFirst("^00", "");
            if (cla == 0x80 && ins == 0xCA) {
                // GET DATA
                String value = p1p2.equals("9F17") ? String.format("%02X", pinTries) : tags.get(p1p2);
                return Hex.bytes(value == null ? "6A88" : Tlv.of(p1p2, value) + "9000");
            }
            if ((cla & 0xF0) == 0 && ins == 0xDA) {
                // PUT DATA of an issuer script
                tags.put(p1p2, Hex.string(data));
                return Hex.bytes("9000");
            }
            if (ins == 0x20 && apdu[3] == (byte) 0x80) {
                return Hex.bytes(verify(data));
            }
            return Hex.bytes("6D00");
        }

        /** VERIFY with a plaintext format 2 PIN block */
        private String verify(byte[] block) {
            if (pin == null) {
                return "6A81";
            }
            if (pinTries == 0) {
                return "6983";
            }
            String hex = Hex.string(block);
            int n = Character.digit(hex.charAt(1), 16);
            if (hex.length() == 16 && hex.charAt(0) == '2' && n >= 4 && n <= 12 && hex.substring(2, 2 + n).equals(pin)) {
                pinTries = 3;
                return "9000";
            }
            pinTries--;
            return pinTries == 0 ? "6983" : String.format("63C%X", pinTries);
        }
    }
}

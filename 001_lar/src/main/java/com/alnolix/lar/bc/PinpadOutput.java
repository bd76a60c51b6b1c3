/*
 * Holds the result of one pinpad command: the command's three-letter code, an int result code from
 * the Pinpad PP_ constants, and an output string. No setter exists, so a result cannot change
 * after it is built.
 */
package com.alnolix.lar.bc;

public class PinpadOutput {
    public static final String CKE = "CKE";
    public static final String CLO = "CLO";
    public static final String ENB = "ENB";
    public static final String FNC = "FNC";
    public static final String GDU = "GDU";
    public static final String RMC = "RMC";
    public static final String GCR = "GCR";//Get Card
    public static final String GIN = "GIN";//Get Information
    public static final String GPN = "GPN";//Get PIN
    public static final String GOC = "GOC";//Go on chip
    public static final String OPN = "OPN";//Open
    public static final String GTS = "GTS";//Get Time stamp
    public static final String TLE = "TLE";//Table load end
    public static final String TLI = "TLI";//Table load init
    public static final String TLR = "TLR";//Table load record
    public static final String DWK = "DWK";

    private int resultCode;
    private String command;
    private String output;

    /**
     * Results without a payload get an empty output string rather than null.
     */
    public PinpadOutput(String command, int resultCode) {
        this(command, "", resultCode);
    }

    public PinpadOutput(String command, String output, int resultCode) {
        this.command = command;
        this.resultCode = resultCode;
        this.output = output;
    }

    public String getCommand() {
        return command;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getOutput() {
        return output;
    }

}

/*
 * Holds the result of one pinpad command: the command name, its output text and an int result
 * code. The fields are set only in the constructors and have no setters. The class also defines
 * three-letter string constants.
 */
package com.alnolix.lar.bc;

import java.util.Locale;

public class PinpadOutput {

  private int resultCode;

  private String command;

  private String output;

  public static final String CKE = "CKE";

  public static final String CLO = "CLO";

  public static final String ENB = "ENB";

  public static final String FNC = "FNC";

  public static final String GDU = "GDU";

  public static final String RMC = "RMC";

  public static final String GCR = "GCR";

  public static final String GIN = "GIN";

  public static final String GPN = "GPN";

  public static final String GOC = "GOC";

  public static final String OPN = "OPN";

  public static final String GTS = "GTS";

  public static final String TLE = "TLE";

  public static final String TLI = "TLI";

  public static final String TLR = "TLR";

  public static final String DWK = "DWK";

  public static final String GEN = "GEN";

  public static final String CHP = "CHP";

  public static final String GKY = "GKY";

  public static final String CNG = "CNG";

  public static final String DSP = "DSP";

  public static final String DEX = "DEX";

  public static final String OL1 = "OL1";

  public static final String OL2 = "OL2";

  public static final String OL3 = "OL3";

  /**
   * Output defaults to an empty string rather than null, so getOutput() on objects built this way
   * never returns null.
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
    return this.command;
  }

  public int getResultCode() {
    return this.resultCode;
  }

  public String getOutput() {
    return this.output;
  }

  @Override
  public String toString() {
    // Locale.US keeps the number format fixed whatever the device locale; for example, new
    // PinpadOutput("OPN", 0) prints "[command: OPN, resultCode: 0, output: ]".
    return String.format(Locale.US, "[command: %s, resultCode: %d, output: %s]", this.command,
        this.resultCode, this.output);
  }

}

package com.alnolix.lar.bc;

/**
 * Implemented by the caller. It is handed to Pinpad.build() and each candidate's init(), then read
 * through getCallbacks().
 */
public interface PinpadCallbacks {

  /**
   * Ids 0 through 16 are distinct and consecutive, so a new id should take 17.
   */
  public static final int TEXT_S = 0;

  public static final int PROCESSING = 1;

  public static final int INSERT_SWIPE_CARD = 2;

  public static final int TAP_INSERT_SWIPE_CARD = 3;

  public static final int SELECT = 4;

  public static final int SELECTED_S = 5;

  public static final int INVALID_APP = 6;

  public static final int WRONG_PIN_S = 7;
  public static final int PIN_LAST_TRY = 8;
  public static final int PIN_BLOCKED = 9;
  public static final int PIN_VERIFIED = 10;
  public static final int CARD_BLOCKED = 11;
  public static final int REMOVE_CARD = 12;

  public static final int UPDATING_TABLES = 13;
  public static final int UPDATING_RECORD = 14;
  public static final int PIN_STARTING = 15;
  public static final int SECOND_TAP = 16;


  /**
   * Request showing a message to the user
   */
  int onShowMessage(int msgId, String message);

  /**
   * Request showing a dialog to the user to provide the PIN
   */
  int onShowPinEntry(String message, long amount, int klc);

  /**
   * Request showing a menu of actions to the user
   */
  void onShowMenu(int key, String title, String[] options, MenuResult result);

  interface MenuResult {
    /**
     * Notify the result back to the adapter
     */
    void setResult(int key, int selection);
  }

  void onAbort();

}

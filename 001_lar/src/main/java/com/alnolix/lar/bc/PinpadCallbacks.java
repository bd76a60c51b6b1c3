package com.alnolix.lar.bc;

/**
 * Screen hooks an implementation calls to show prompts, PIN entry and menus.
 */
public interface PinpadCallbacks{
    /**
     * Message types passed as FncType. Those ending in _S use the string parameter, as noted
     * beside them.
     */
    public static final int TEXT_S = 0x00; //show a string (parameter passed).
    public static final int PROCESSING = 0x01;
    public static final int INSERT_SWIPE_CARD = 0x02;
    public static final int TAP_INSERT_SWIPE_CARD = 0x03;
    public static final int SELECT = 0x04;
    public static final int SELECTED_S = 0x05; //parameter is string containing the selected value
    public static final int INVALID_APP = 0x06; //applicatio not valid!
    public static final int WRONG_PIN_S = 0x07; //parameter: num of tries left
    public static final int PIN_LAST_TRY = 0x08;
    public static final int PIN_BLOCKED = 0x09;
    public static final int PIN_VERIFIED = 0x0A;
    public static final int CARD_BLOCKED = 0x0B;
    public static final int REMOVE_CARD = 0x0C;
    public static final int UPDATING_TABLES = 0x0D;
    public static final int UPDATING_RECORD = 0x0E;

    /**
     * Show a message on screen
     * @param FncType One of the message type (defined in the interface)
     * @param parameter Parameter to the message type
     * @return 0 OK
     *         1 Cancel
     *         2 Timeout
     */
    public int onShowMessage(int FncType, String parameter);
    /**
     * Show the pinpad entry screen
     * @param paramGPMess Parameter from the GPN command
     * @param amount amount to be displayed
     * @param numDigits Number of last digits shown in the clear
     * @return 0 OK
     *         1 Cancel
     *         2 Timeout
     */
    public int onShowPinEntry(String paramGPMess, long amount, int numDigits);
    /**
     * Called when the user aborts the PIN/Card entry
     */
    public void onAbort();

    /**
     * The answer comes back through result.setResult rather than a return value. A caller waiting
     * on SynchronizedMenuResult stays blocked until setResult is called.
     */
    public void onShowMenu(int FncType, String param, String[] tags, MenuResult result);

    public static interface MenuResult{
        public void setResult(int resultCode, int selected);
    }

    /**
     * Default when no callbacks are given. Every prompt reports 0 (OK), and a menu is answered at
     * once with code 0, item 0, so no waiter is left blocked.
     */
    public static final PinpadCallbacks NOTHING = new PinpadCallbacks() {
        @Override
        public int onShowMessage(int FncType, String parameter) {
            return 0;
        }

        @Override
        public int onShowPinEntry(String paramGPMess, long amount, int numDigits) {
            return 0;
        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onShowMenu(int FncType, String param, String[] tags, MenuResult result) {
            result.setResult(0, 0);
        }
    };
}

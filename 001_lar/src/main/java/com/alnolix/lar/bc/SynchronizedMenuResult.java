/*
 * Lets one thread block until another delivers a menu choice: waitForResult waits on this object's
 * monitor until setResult stores the code and index and notifies.
 */
package com.alnolix.lar.bc;

public class SynchronizedMenuResult implements PinpadCallbacks.MenuResult {
    private boolean hasResult = false;
    /**
     * Until setResult runs, the result reads as cancel with selection -1.
     */
    private int resultCode = Pinpad.PP_CANCEL;
    private int selected = -1;

    SynchronizedMenuResult(){}

    void waitForResult() throws InterruptedException {
        synchronized(this){
            while (!hasResult){
                this.wait();
            }
        }
    }

    @Override
    public void setResult(int resultCode, int selected) {
        synchronized (this){
            this.resultCode = resultCode;
            this.selected = selected;
            hasResult = true;
            this.notify();
        }
    }

    int getResultCode(){
        return resultCode;
    }

    int getSelected(){
        return selected;
    }
}

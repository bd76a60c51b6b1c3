package com.alnolix.lar.bc.common;

/**
 * A controller whose pending operation can be aborted
 */
public interface Abortable {

    /**
     * Abort what is pending
     * @return true when something was pending and has been aborted
     */
    boolean abort();
}

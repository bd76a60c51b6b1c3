package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

public class DataNumber extends DataString {

    /**
     * @param capacity
     *            the capacity
     * @return a new {@link DataNumber} field with the given capacity
     */
    public static DataNumber N(int capacity) {

        if (capacity < 1) {
            throw new IllegalArgumentException();
        }
        return new DataNumber(capacity);
    }

    /**
     * @param capacity
     *            the capacity.
     */
    private DataNumber(Integer capacity) {
        super(capacity);

    }

    /**
     * Integer.valueOf throws NumberFormatException on empty or non-digit text, or on values beyond
     * int range.
     */
    public Integer getInt() {
        return Integer.valueOf(getString());
    }

    /**
     * A null argument throws, and a negative value writes a leading '-'.
     */
    public DataNumber putInt(Integer i) {

        this.putString(i.toString());
        return this;

    }
}

package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

public class DataAlphaNumeric extends DataString {

    /**
     * @param capacity
     *            the capacity
     * @return a new {@link DataAlphaNumeric} field with the given capacity
     */
    public static DataAlphaNumeric A(int capacity) {

        // Zero and negative capacities are rejected.
        if (capacity < 1) {
            throw new IllegalArgumentException();
        }
        return new DataAlphaNumeric(capacity);
    }

    /**
     * @param capacity
     *            the capacity.
     */
    private DataAlphaNumeric(int capacity) {
        super(capacity);

    }

    /**
     * @param string
     * @see com.alnolix.lar.larlib.format.body.DataString#putString(java.lang.String)
     */
    @Override
    public DataAlphaNumeric putString(String string) {

        super.putString(string);

        return this;

    }
}

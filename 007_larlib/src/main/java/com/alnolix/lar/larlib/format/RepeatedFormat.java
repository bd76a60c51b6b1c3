/*
 * Same count-prefixed repetition as RepeatedField, under its own type name, with the same
 * constructor.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;

public class RepeatedFormat extends RepeatedField {

    public RepeatedFormat(DataNumber header, FormatField... fields) {
        super(header, fields);
    }

}

/*
 * Reads a '0'-padded numeric length header, then a field whose size is that number. The field
 * holds hex data by default, or alphanumeric data when isHex is false, and it is built only after
 * the header has run.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

public class DynamicField extends BuilderField {

    public DynamicField(final DataNumber header) {
        this(header, true);
    }

    public DynamicField(final DataNumber header, final boolean isHex) {
        super(new Builder() {
            @Override
            public FormatField build(final BuilderField context) {
                int size = ((DataNumber) context.formatFields[0].getData()).getInt();
                if (isHex) {
                    return FixedField.field(DataHex.B(size));
                } else {
                    return FixedField.field(DataAlphaNumeric.A(size));
                }
            }
        }, FixedField.field('0', header));
    }

    @Override
    public BodyData getData() {
        // Before the first build, this returns the placeholder's new, empty BodyData.
        return builded.getData();
    }
}

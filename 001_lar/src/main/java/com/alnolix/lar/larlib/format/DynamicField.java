package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * Field whose hexadecimal body size is read from a numeric header.
 */
public class DynamicField extends BuilderField {

    /**
     * @param header the numeric header holding the body size
     */
    public DynamicField(final DataNumber header) {

        super(new Builder() {

            @Override
            public FormatField build(BuilderField context) {

                // The body size comes from the header as already parsed, so the header must be
                // filled first.
                final int size = header.getInt();

                // A zero size leaves the body unbuilt instead of making an empty hex field.
                if (size != 0) {
                    return FixedField.field(DataHex.B(size));
                } else {
                    return BuilderField.NOT_BUILDED;
                }
            }
        }, FixedField.field('0', header));
    }

    @Override
    public DataHex getData() {
        // While the body is unbuilt, an empty DataHex is returned instead of the stored data.
        if (!(builded.getData() instanceof DataHex)) {
            return DataHex.B(0);
        }
        return (DataHex) builded.getData();
    }
}

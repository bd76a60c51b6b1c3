/*
 * Writes a numeric length header followed by a group of fields. On unpack it can also cap the
 * buffer so the group cannot read past the length the header declares. On pack the header value is
 * size() divided by factor. The header is a FixedField over a DataNumber, left-padded with '0',
 * and getData() exposes that header.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.nio.ByteBuffer;

public class ComposedField extends Format {

    /**
     * Restricted mode limits the buffer from the header value during exec. Sized mode counts the
     * header's own output in the declared length.
     */
    private boolean isRestricted = false;
    private boolean isSized = false;
    private int factor = 1;
    private FixedField headerField;

    public ComposedField(FormatField... fields) {
        this(null, fields);
    }

    public ComposedField(DataNumber header, FormatField... fields) {
        this(header, false, fields);
    }

    public ComposedField(DataNumber header, boolean sized, FormatField... fields) {
        super(fields);
        isSized = sized;
        factor = 1;
        include(header);
    }

    public ComposedField(DataNumber header, boolean sized, int factor, FormatField... fields) {
        this(header, sized, fields);
        this.factor = factor;
    }

    public ComposedField(DataNumber header, boolean sized, boolean restricted, FormatField... fields) {
        this(header, sized, fields);
        isRestricted = restricted;
    }

    public ComposedField(DataNumber header, boolean sized, boolean restricted, int factor, FormatField... fields) {
        this(header, sized, fields);
        isRestricted = restricted;
        this.factor = factor;
    }

    private void include(DataNumber header) {
        DataNumber data;
        if (header == null) {
            // With no header given, the header width is the digit count of the fields' total
            // capacity. For example, a capacity of 250 gives "250", three digits, so
            // DataNumber.N(3).
            final int size = super.capacity();
            int headerSize = String.valueOf(size).length();
            data = DataNumber.N(headerSize);
        } else {
            data = header;
        }
        headerField = FixedField.field('0', data);
    }

    @Override
    public int exec(ByteBuffer buffer, FormatDirection dir) {
        int lim = 0;
        // Rewinds the header data so that putInt and the header field both start at its beginning
        // on every exec.
        getHeaderData().position(0);
        if (dir == FormatDirection.FORMAT_PACK) {
            // This is integer division: a size of 7 with factor 2 writes 3.
            getHeaderData().putInt(size() / factor);
        }
        int ret = getHeaderField().exec(buffer, dir);
        if (isRestricted) {
            lim = buffer.limit();
            // For example, with a header value of 5 and factor 2, an unsized header gives a limit
            // of position + 10. A sized header with 2 digits of output gives position + (5 - 2) *
            // 2 = position + 6.
            buffer.limit(buffer.position() + (getHeaderData().getInt() - (isSized ? getHeaderData().output() : 0)) * getFactor());
        }
        ret += super.exec(buffer, dir);
        if (isRestricted) {
            // Restores the caller's limit so that later fields see the whole buffer again.
            buffer.limit(lim);
        }
        return ret;
    }

    @Override
    public Integer capacity() {
        return super.capacity() + getHeaderData().capacity();
    }

    public Integer size() {
        // An unsized header leaves its own output out of the length it declares.
        return capacity() - (isSized ? 0 : getHeaderData().output());
    }

    @Override
    public BodyData getData() {
        return getHeaderData();
    }

    @Override
    public ComposedField clone() {
        ComposedField clone = (ComposedField) super.clone();
        clone.headerField = getHeaderField().clone();
        return clone;
    }

    protected DataNumber getHeaderData() {
        return (DataNumber) headerField.getData();
    }

    protected FixedField getHeaderField() {
        return headerField;
    }

    protected int getFactor() {
        return factor;
    }
}

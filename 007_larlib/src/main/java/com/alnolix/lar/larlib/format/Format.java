package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.function.SideFunction;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class Format implements FormatField<BodyData> {

    /*
     * copy whole data to the buffer (pack) or from the buffer (unpack)
     */
    public final static FormatFunction BODY_COPY = new FormatFunction() {

        @Override
        public int exec(ByteBuffer buffer, FormatDirection direction, BodyData data) {
            int n;
            if (direction == FormatDirection.FORMAT_PACK) {
                data.position(0);
            }
            n = data.remaining() > buffer.remaining() ? buffer.remaining() : data.remaining();
            byte[] rawData = new byte[n];
            if (direction == FormatDirection.FORMAT_PACK) {
                data.getBytes(rawData);
                buffer.put(rawData);
            } else {
                buffer.get(rawData);
                data.putBytes(rawData);
            }
            return n;
        }

        @Override
        public FormatFunction side(SideFunction f) {
            return this;
        }

        @Override
        public FormatFunction clone() {
            return this;
        }
    };

    FormatField[] formatFields;
    FormatField errorFormatField;

    public Format(final FormatField... formatFields) {
        this.formatFields = formatFields;
    }

    /**
     * Pack all fields from internal format to buffer
     *
     * @param output buffer to write to
     * @return number of bytes written, or a negative error code
     */
    public int pack(ByteBuffer output) {
        return exec(output, FormatDirection.FORMAT_PACK);
    }

    /**
     * Unpack all fields from buffer to internal format
     *
     * @param input buffer to read from
     * @return number of bytes read, or a negative error code
     */
    public int unpack(ByteBuffer input) {
        return exec(input, FormatDirection.FORMAT_UNPACK);
    }

    @Override
    public int exec(ByteBuffer buffer, FormatDirection dir) {
        int ret = 0;
        for (FormatField f : formatFields) {
            int bytes = f.exec(buffer, dir);
            if (bytes < 0) {
                ret = bytes;
                errorFormatField = f;
                break;
            }
            ret += bytes;
        }
        return ret;
    }

    @Override
    public BodyData getData() {
        return null;
    }

    @Override
    public Integer capacity() {
        int capacity = 0;
        for (FormatField f : formatFields) {
            capacity += f.capacity();
        }
        return capacity;
    }

    @Override
    public void clear() {
        for (FormatField f : formatFields) {
            f.clear();
        }
    }

    @Override
    public String id() {
        return null;
    }

    public static int apply(FormatFunction f, ByteBuffer buffer, FormatDirection dir, BodyData data) {
        if (null != f) {
            return f.exec(buffer, dir, data);
        }
        return 0;
    }

    /**
     * Create a new linked list with formatFields
     * @return list of the fields
     */
    public List<FormatField> getFields() {
        return new LinkedList<>(Arrays.asList(formatFields));
    }

    /**
     * Query the format structure with an field identifier
     * Linear complexity
     * @param id string identifier
     * @return field by identifier
     */
    public FormatField getFieldById(final String id) {
        for (final FormatField t : formatFields) {
            if (id.equals(t.id())) {
                return t;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Unpack structure fields from string
     * @param s string representation of the message
     */
    public void feed(final String s) {
        feed(BytesUtil.toBytes(s));
    }

    /**
     * Unpack structure fields from byte array
     * @param b byte array representation of the message
     */
    public void feed(final byte[] b) {
        clear();
        ByteBuffer bfInput = ByteBuffer.wrap(b);
        bfInput.position(0);
        unpack(bfInput);
    }

    /**
     * Make a deep copy of formatted object
     * @return prototype of formatted object
     */
    @Override
    public Format clone() {
        Format clone = null;
        try {
            clone = (Format)super.clone();
            clone.errorFormatField = (errorFormatField == null ? null : errorFormatField.clone());
            clone.formatFields = new FormatField[formatFields.length];
            int i = 0;
            for (FormatField f : formatFields) {
                clone.formatFields[i++] = f.clone();
            }
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    @Override
    public String toString() {
        // Pack a clone so this format's state is not changed
        ByteBuffer buff = ByteBuffer.allocate(capacity());
        clone().pack(buff);
        buff.flip();
        byte[] ret = new byte[buff.limit()];
        buff.get(ret);
        return BytesUtil.fromBytes(ret);
    }
}

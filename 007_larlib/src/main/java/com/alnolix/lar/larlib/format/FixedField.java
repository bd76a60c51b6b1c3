package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.function.FunctionPad;
import com.alnolix.lar.larlib.format.function.SideFunction;

import java.nio.ByteBuffer;

/**
 * <p/>
 * Fixed field consists of prefix, message body and suffix
 * Prefix and suffix may be null
 *
 * @param <E> type of field data
 */

public class FixedField<E extends BodyData> implements FormatField<E> {

    private FormatFunction prefix;
    FormatFunction body;
    private FormatFunction suffix;
    E data;
    private String id;

    /**
     * Instantiate field consists of message body only.
     * Prefix and suffix may be specified after creation
     * just initializing the prefix/suffix attributes.
     *
     * @param data data to pack/unpack
     * @param <D>  type of data to pack/unpack
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(D data) {
        return new FixedField<D>(null, Format.BODY_COPY, null, data);
    }

    /**
     * Instantiate field consists of message body only.
     * Prefix and suffix may be specified after creation
     * just initializing the prefix/suffix attributes.
     * This field will have an identifier
     *
     * @param data data to pack/unpack
     * @param id   field identifier
     * @param <D>  type of data to pack/unpack
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(D data, String id) {
        return new FixedField<>(id, null, Format.BODY_COPY, null, data);
    }

    /**
     * @param data    data to pack/unpack
     * @param padding padding symbol
     * @param <D>     type of data to pack/unpack
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(D data, char padding) {
        return new FixedField<D>(null, null, Format.BODY_COPY, FunctionPad.pad(padding), data);
    }

    /**
     * @param padding padding symbol
     * @param data    data to pack/unpack
     * @param <D>     type of data to pack/unpack
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(char padding, D data) {
        return new FixedField<D>(null, FunctionPad.pad(padding), Format.BODY_COPY, null, data);
    }

    /**
     * @param data    data to pack/unpack
     * @param padding padding symbol
     * @param <D>     type of data to pack/unpack
     * @param id      field identifier
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(D data, char padding, String id) {
        return new FixedField<D>(id, null, Format.BODY_COPY, FunctionPad.pad(padding), data);
    }

    /**
     * @param padding padding symbol
     * @param data    data to pack/unpack
     * @param <D>     type of data to pack/unpack
     * @param id      field identifier
     * @return new field
     */
    public static <D extends BodyData> FixedField<D> field(char padding, D data, String id) {
        return new FixedField<>(id, FunctionPad.pad(padding), Format.BODY_COPY, null, data);
    }

    public FixedField(FormatFunction prefix, FormatFunction body, FormatFunction suffix, E data) {
        this(null, prefix, body, suffix, data);
    }

    public FixedField(String id, FormatFunction prefix, FormatFunction body, FormatFunction suffix, E data) {
        this.prefix = (null == prefix ? null : prefix.side(SideFunction.PREFIX));
        this.body = (null == body ? null : body.side(SideFunction.BODY));
        this.suffix = (null == suffix ? null : suffix.side(SideFunction.SUFFIX));
        this.data = data;
        this.id = id;
    }

    @Override
    public int exec(ByteBuffer buffer, FormatDirection dir) {
        int ret;
        if (dir == FormatDirection.FORMAT_PACK) {
            Format.apply(prefix, buffer, dir, data);
            Format.apply(suffix, buffer, dir, data);
        }
        ret = Format.apply(body, buffer, dir, data);
        if (dir == FormatDirection.FORMAT_UNPACK) {
            ret += Format.apply(prefix, buffer, dir, data);
            ret += Format.apply(suffix, buffer, dir, data);
        }
        return ret;
    }

    @Override
    public E getData() {
        return data;
    }

    @Override
    public Integer capacity() {
        return data.output();
    }

    @Override
    public void clear() {
        getData().position(0);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public FixedField clone() {
        FixedField clone = null;
        try {
            clone = (FixedField<E>) super.clone();
            clone.prefix = (null == prefix ? null : prefix.clone());
            clone.body = (null == body ? null : body.clone());
            clone.suffix = (null == suffix ? null : suffix.clone());
            clone.data = (E) data.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}

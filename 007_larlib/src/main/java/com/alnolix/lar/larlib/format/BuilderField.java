/*
 * Packs or unpacks a list of fixed fields, then one more field that a Builder creates from this
 * object, so the builder can read values the fixed fields have just unpacked. The built field is
 * cached until clear() swaps in a zero-size placeholder, so the next exec builds it again.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;

import java.nio.ByteBuffer;
import java.util.List;

public class BuilderField extends Format {
    public interface Builder {
        FormatField build(BuilderField context);
    }

    /**
     * Placeholder meaning "not built yet": it moves no bytes and has zero capacity. Its clone
     * returns the same instance, so the identity check in build() still works on clones.
     */
    static final FormatField NOT_BUILDED = new FormatField() {
        @Override
        public int exec(ByteBuffer buffer, FormatDirection dir) {
            return 0;
        }

        @Override
        public BodyData getData() {
            return new BodyData();
        }

        @Override
        public Integer capacity() {
            return 0;
        }

        @Override
        public void clear() {
        }

        @Override
        public String id() {
            return null;
        }

        @Override
        public FormatField clone() {
            return this;
        }
    };
    FormatField builded = NOT_BUILDED;
    private Builder builder;

    public BuilderField(Builder builder, FormatField... formatFields) {
        super(formatFields);
        this.builder = builder;
    }

    @Override
    public Integer capacity() {
        return super.capacity() + builded.capacity();
    }

    public FormatField build() {
        if (builded == NOT_BUILDED) {
            builded = builder.build(this);
            // A null result keeps the placeholder, so the builder is asked again on the next
            // build().
            if (builded == null) {
                builded = NOT_BUILDED;
            }
        }
        return builded;
    }

    @Override
    public int exec(ByteBuffer buffer, FormatDirection dir) {
        int ret = super.exec(buffer, dir);
        // Building only after super.exec means that, on unpack, the builder sees the fixed-field
        // data that was just read.
        build();
        ret += builded.exec(buffer, dir);
        return ret;
    }

    @Override
    public void clear() {
        super.clear();
        builded = NOT_BUILDED;
    }

    @Override
    public List<FormatField> getFields() {
        final List<FormatField> r = super.getFields();
        r.add(builded);
        return r;
    }

    @Override
    public BuilderField clone() {
        BuilderField clone = (BuilderField) super.clone();
        clone.builded = builded.clone();
        clone.builder = builder;
        return clone;
    }

}

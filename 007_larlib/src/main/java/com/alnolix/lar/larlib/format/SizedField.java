/*
 * Wraps one field behind an automatically sized numeric length header. The header value is the
 * wrapped data's position divided by a factor, which is 2 for DataHex data and 1 otherwise.
 * getData and id come from the wrapped field, so a parent's getFieldById finds this field by the
 * inner id.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.function.FunctionPad;

import java.nio.ByteBuffer;

public class SizedField extends ComposedField {

	public SizedField(FormatField field) {
		super(field);
	}

	public SizedField(FormatField field, int factor) {
		super(null, false, false, factor, field);
	}

	public SizedField(FormatField field, boolean restricted, int factor) {
		super(null, false, restricted, factor, field);
	}

	@Override
	public int exec(ByteBuffer buffer, FormatDirection dir) {
		int ret = super.exec(buffer, dir);
		// On pack, BODY_COPY resets the data position to 0. This line restores it, or sets it on
		// unpack, to the header value times the factor, which keeps size() in step. For example, a
		// header of 3 with factor 2 gives position 6.
		formatFields[0].getData().position(getHeaderData().getInt() * getFactor());
		return ret;
	}

	@Override
	public BodyData getData() {
		return formatFields[0].getData();
	}

	@Override
	public Integer size() {
		// On pack the header is this position divided by the factor, so the data's position
		// decides the declared length.
		return formatFields[0].getData().position();
	}

	@Override
	public String id() {
		return formatFields[0].id();
	}

	public static <D extends BodyData> SizedField fieldWithSize(D data) {
		return new SizedField(new FixedField(null, Format.BODY_COPY, null, data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldWithSize(char padding, D data) {
		return new SizedField(new FixedField(FunctionPad.pad(padding), Format.BODY_COPY, null, data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldWithSize(D data, char padding) {
		return new SizedField(new FixedField(null, Format.BODY_COPY, FunctionPad.pad(padding), data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldWithSize(D data, String id) {
		return new SizedField(new FixedField(id, null, Format.BODY_COPY, null, data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldWithSize(char padding, D data, String id) {
		return new SizedField(new FixedField(id, FunctionPad.pad(padding), Format.BODY_COPY, null, data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldWithSize(D data, char padding, String id) {
		return new SizedField(new FixedField(id, null, Format.BODY_COPY, FunctionPad.pad(padding), data), data instanceof DataHex ? 2 : 1);
	}

	public static <D extends BodyData> SizedField fieldHexDynamic(D data) {
		// Restricted mode limits the buffer to the header value times 2 bytes. The body then reads
		// exactly the declared length instead of all the remaining input.
		return new SizedField(new FixedField(null, Format.BODY_COPY, null, data), true, 2);
	}
}

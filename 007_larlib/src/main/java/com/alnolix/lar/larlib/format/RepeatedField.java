/*
 * Packs a count header followed by repeated copies of one template field. On unpack it reads the
 * count first and rebuilds the field list from clones of the template, so the template itself is
 * never filled.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class RepeatedField extends ComposedField {

	private final FormatField template;

	public RepeatedField(DataNumber header, FormatField... fields) {
		super(header, fields);
		template = fields[0];
	}

	@Override
	public int exec(ByteBuffer buffer, FormatDirection dir) {
		int ret = 0;
		if (dir == FormatDirection.FORMAT_UNPACK) {
			List<FormatField> list = new LinkedList<>();
			FormatField size = getHeaderField();
			size.clear();
			ret = size.exec(buffer, dir);
			// every repeated element takes at least one byte of the input
			int n = Math.min(getHeaderData().getInt(), buffer.remaining());
			for (int i = 0; i < n; i++) {
				list.add(template.clone());
			}
			formatFields = new FormatField[list.size()];
			list.toArray(formatFields);
			// The header was read only to learn the count. Stepping back by ret lets super.exec
			// read it again together with the elements.
			buffer.position(buffer.position() - ret);
			size.clear();
		}
		ret = super.exec(buffer, dir);
		return ret;
	}

	@Override
	public Integer size() {
		// On pack the header therefore holds the number of elements currently in the list.
		return formatFields.length;
	}

	@Override
	public RepeatedField clone() {
		return (RepeatedField) super.clone();
	}
}

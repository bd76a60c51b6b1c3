package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * <p/>
 * Class ComposedFormat allows you to create new packing format based on
 * another format and "prefix" that contains an information about size.
 */
public class ComposedFormat extends ComposedField {

	public ComposedFormat(final FormatField... fields) {
		super(fields);
	}

	public ComposedFormat(DataNumber header, final FormatField... fields) {
		super(header, fields);
	}

	public ComposedFormat(DataNumber header, final boolean sizedHeader, final FormatField... fields) {
		super(header, sizedHeader, fields);
	}
}

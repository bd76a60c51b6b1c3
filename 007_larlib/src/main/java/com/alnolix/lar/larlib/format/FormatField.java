package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;

import java.nio.ByteBuffer;

/**
 * An interface represents top level building block of whole data formatting library
 * @param <E> a type of field data
 */
public interface FormatField<E extends BodyData> extends Cloneable {

	/**
	 * Execute an action to pack/unpack field data
	 * Execute has two directions. Direction is a type of action to do with encapsulate data
	 * @param buffer data storage
	 * @param dir direction of field execution
	 * @return the number of bytes read/written during the field execution
	 */
	int exec(ByteBuffer buffer, FormatDirection dir);

	/**
	 * Get field data
	 * @return {@link com.alnolix.lar.larlib.format.body.BodyData} field data
	 */
	BodyData getData();

	/**
	 * Capacity is a length of allocated buffer
	 * @return field data storage capacity
	 */
	Integer capacity();

	void clear();

	/**
	 * Identifier is a unique string, which helps to
	 * query field in {@link com.alnolix.lar.larlib.format.Format#getFieldById(String)}
	 * @return identifier of the field
	 */
	String id();

	/**
	 * Make a deep copy of object
	 * @return prototype of object
	 */
	FormatField clone();
}

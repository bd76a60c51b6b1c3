package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.function.SideFunction;

import java.nio.ByteBuffer;

/**
 * An interface represents low level formatting function
 * like concatenation, padding, coding, etc.
 */
public interface FormatFunction extends Cloneable {
    /**
     * Execute an action to pack/unpack function data
     * Execute has two directions. Direction is a type of action to do with encapsulate data
     *
     * @param buffer data storage
     * @param dir direction of function execution
     * @param data input data to be packed/unpacked
     * @return the number of bytes read/written during the function execution
     */
    int exec(ByteBuffer buffer, FormatDirection dir, BodyData data);

    /**
     * Set the side of function execution
     * @param side side the function is applied on
     * @return function for the given side
     */
	FormatFunction side(SideFunction side);

    /**
     * Make a deep copy of object
     * @return prototype of object
     */
    FormatFunction clone();
}

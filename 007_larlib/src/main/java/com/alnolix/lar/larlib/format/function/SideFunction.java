package com.alnolix.lar.larlib.format.function;

/**
 * Side of a field that a format function is applied to
 */
public enum SideFunction {
    PREFIX,
    BODY,
    SUFFIX
}

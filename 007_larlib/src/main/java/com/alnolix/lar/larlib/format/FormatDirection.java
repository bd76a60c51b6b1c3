package com.alnolix.lar.larlib.format;

/**
 * Format direction - pack or unpack
 * Pack - means we convert from data representation format to binary(raw) format
 * UnPack - means we convert from binary(raw) format to data representation format
 */
public enum FormatDirection {
    FORMAT_PACK,
    FORMAT_UNPACK
}

package com.alnolix.lar.apos.sal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.lar.apos.sal";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dx";
}

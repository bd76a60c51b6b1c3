package com.alnolix.lar.apos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.lar.apos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dx";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5.2";

  public final static String product = "DX";

}

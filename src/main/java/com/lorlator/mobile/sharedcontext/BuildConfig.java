package com.lorlator.mobile.sharedcontext;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlator.mobile.sharedcontext";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.0.1";
  @Deprecated
  public static final String APPLICATION_ID = "com.lorlator.mobile.sharedcontext";
}

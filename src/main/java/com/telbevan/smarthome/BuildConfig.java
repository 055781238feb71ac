package com.telbevan.smarthome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telbevan.smarthome.showme.usmart";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brand_home";
  public static final int VERSION_CODE = 1810261618;
  public static final String VERSION_NAME = "1.9.297";
  public static final boolean STARTER_TRACE_ENABLED = false;
}

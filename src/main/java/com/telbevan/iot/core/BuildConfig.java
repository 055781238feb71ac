package com.telbevan.iot.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_LOG_ENABLED = false;
  public static final String APPLICATION_ID = "com.telbevan.iot.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String HTTP_HOST = "smain.vendor.example";
  public static final int HTTP_PORT = 6200;
  public static final int HTTPS_PORT = 443;
  public static final String MQTT_HOST = "smain.vendor.example";
  public static final boolean SECURITY_ENABLED = false;
  public static final String IV = "YOUR_AES_IV_HERE";
  public static final boolean OTA_BY_DIRECT_PUSH_ENABLED = false;
  public static final String MESH_IMPLEMENTATION = "mesh";
  public static final String SSL_CA_PASSWORD = "YOUR_SSL_CA_PASSWORD";
}

package com.telbevan.iot.ext.mqtt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_LOG_ENABLED = false;
  public static final String APPLICATION_ID = "com.telbevan.iot.ext.mqtt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String MQTT_HOST = "smain.vendor.example";
  public static final int MQTT_PORT = 6300;
  public static final int MQTT_SSL_PORT = 5670;
  public static final boolean SECURITY_ENABLED = false;
  public static final String SSL_CA_PASSWORD = "YOUR_SSL_CA_PASSWORD";
}

package com.pelvalin.integratech;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvalin.integratech";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0b";
  public static final boolean DEBUG_MODE = false;
  public static final boolean WIDGET_MANAGER = true;
  public static final boolean LAUNCHER_MODE = false;
  public static final boolean NOTIFICATION_SUPPORT = false;
  public static final boolean LEAK_CANARY = false;
}

package com.evlerio.home;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evlerio.einkreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mireaderProII";
  public static final int VERSION_CODE = 573240819;
  public static final String VERSION_NAME = "1.4.6";
}

package com.brivolix.shuo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brivolix.shuo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.2.1";
  public static final String DEFAULT_SERVER = "https://en.vendor.example";
  public static final String SITE_URL = "https://shuo.vendor.example";
}

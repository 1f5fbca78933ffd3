package com.zalrabex.bamquill;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrabex.bamquill";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huawei";
  public static final int VERSION_CODE = 26082801;
  public static final String VERSION_NAME = "26.08.2801";
  public static final String UMENG_CHANNEL = "HUAWEI";
}

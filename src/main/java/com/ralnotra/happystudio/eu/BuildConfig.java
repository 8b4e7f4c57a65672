package com.ralnotra.happystudio.eu;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnotra.happystudio.eu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1210193;
  public static final String VERSION_NAME = "9.9.1";
}

package com.briravex.batterytile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briravex.batterytile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "182";
  public static final int VERSION_CODE = 182;
}

package com.zalrilin.hummingbird.dqdg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalrilin.hummingbird.dqdg";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 54002;
  public static final String VERSION_NAME = "1.3.102";
}

package com.belvilor.saha;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belvilor.saha.autocountbeta";
  public static final String BUILD_TYPE = "release";
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "0.2.43-beta";
  public static final boolean CAMERA_DIAGNOSTICS = false;
  public static final boolean FULL_SIT_UP_RULE = false;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}

package com.google.atap.tango.mesh;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.google.atap.tango.mesh";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "";
  public final static int VERSION_CODE = 0;
  public final static String VERSION_NAME = "0";
}

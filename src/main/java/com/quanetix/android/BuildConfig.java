package com.quanetix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetix.android.ubpkl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pocket_icu";
  public static final int VERSION_CODE = 2790;
  public static final String VERSION_NAME = "2.7.90";
}

package com.pelderio.myrenault;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelderio.android.myrenault.ru";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 709042;
  public static final String VERSION_NAME = "7.9.4";
}

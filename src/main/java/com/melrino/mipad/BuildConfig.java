package com.melrino.mipad;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melrino.mipad";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 531;
  public static final String VERSION_NAME = "5.3.1";
  public static final String BUILD_VERSION = "5.3.1 531";
  public static final String BUILD_TIME = "2026-03-12 20:05:03";
  public static final String MI_BASE_URL = "https://remotecontrol.example";
  public static final String MI_TEST_BASE_URL = "http://staging.api.remote.example";
  public static final String MI_REDIRECTURI = "https://remotecontrol.example/api/oauth/callback";
  public static final Integer BUILD_VERSION_CODE = Integer.valueOf(VERSION_CODE);
  public static final Long Mi_APPID = 0L;
}

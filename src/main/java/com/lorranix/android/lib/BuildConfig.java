package com.lorranix.android.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorranix.android.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";

  /** Production server API url */
  public static final String PROD_API_URL = "http://api.backend.example/1.0/";
  /** Production server REST url */
  public static final String PROD_REST_URL = "http://m.backend.example/rest/";


  /** QA Server API url */
  public static final String QA_API_URL = "http://qa-api.backend.example/1.0/";
  /** QA Server REST url */
  public static final String QA_REST_URL = "http://qa-m.backend.example/rest/";


  /** Dev Server API url */
  public static final String DEV_API_URL = "http://dev-api.backend.example/1.0/";
  /** Dev server REST url */
  public static final String DEV_REST_URL = "http://dev-m.backend.example/rest/";

  /**
   * Enables Crashlytics.
   */
  public static final Boolean enableCrashlytics = true;

}

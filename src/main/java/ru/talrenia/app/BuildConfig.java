package ru.talrenia.app;

/**
 * Automatic field class. <b>It will be re-generated on gradle sync/build action.</b>
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ru.talrenia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1";
}

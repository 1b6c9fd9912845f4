package wireless.taha.com.wirelessfile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "wireless.taha.com.wirelessfile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.9.7";
  // Fields from build type: release
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final boolean ENABLE_CRASHLYTICS = true;
}

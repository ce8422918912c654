package dk.daldelia.mobilebank;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.daldelia.a.mobilbank.vendsyssel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "9070Vendsyssel";
  public static final int VERSION_CODE = 631;
  public static final String VERSION_NAME = "8.3.1";
  public static final String REPORT_SERVER = "http://203.0.113.10:8088/services/collector/raw";
  public static final String REPORT_TOKEN = "";
}

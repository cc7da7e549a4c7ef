package uni.UNI01692AE;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI01692AE";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 330130;
  public static final String VERSION_NAME = "3.3.130";
  public static final String UTSVersion = "42303138304243";
  public static final String OAK = "0e021d2e51d4d8316b4ebc4a616aac441";
}

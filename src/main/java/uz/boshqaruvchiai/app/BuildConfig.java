package uz.boshqaruvchiai.app;

/**
 * Build metamalumotlari.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "uz.boshqaruvchiai.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEV_ORIGIN = "";
  public static final String FLAVOR = "direct";
  public static final boolean SELF_UPDATE = true;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.1";
}

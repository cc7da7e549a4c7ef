package uni.UNI01692AE;

/**
 * Wrapper class for reference to resources in libs and aars
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int icon = 2131165469;

    public static int splash = 2131165861;

    /**
     * drawable for android11 and later
     */
    public static int splash_for_android11 = 2131165862;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689506;

    public static int dcloud_permission_write_external_storage_message = 2131689790;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme = 2131755178;

    public static int DCloudActivityWithSPlashTheme = 2131755179;

    public static int DCloudSplashTheme = 2131755180;

    public static int DCloudTranslucentTheme = 2131755183;

    private style() {}
  }
}

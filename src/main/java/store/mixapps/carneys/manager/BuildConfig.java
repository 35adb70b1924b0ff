package store.mixapps.carneys.manager;

/**
 * Generated build configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "store.mixapps.carneys.manager";
    public static final String BUILD_TYPE = "debug";
    public static final int    VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1.1";

    public static final String MANAGER_URL = "https://demo.retail.example/retail-bms/manager/?tenant=shop&biz_live=1#biz";
    public static final String POS_URL     = "https://demo.retail.example/retail-bms/pos/?tenant=shop";
    public static final String PRINT_URL   = "https://demo.retail.example/retail-bms/print/?tenant=shop";
}

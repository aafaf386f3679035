/*
 * Holds the constants DCDL shares: result codes sent to native code after a purchase, the three
 * product SKUs queried and bought, SDK keys, and analytics subsite levels chosen by device type.
 */
package fr.jallenia.dcdl.cla;

public class HBFSettings {
    /**
     * Result codes passed to nativeactionFinished; each success code matches one SKU below.
     */
    public static int PURCHASE_FAIL = 1;
    public static int PURCHASE_FULL_PRODUCT_SUCCESS = 2;
    public static int PURCHASE_SOLO_PRODUCT_SUCCESS = 3;
    public static int PURCHASE_DUO_PRODUCT_SUCCESS = 4;

    static final String SKU_FULL_PRODUCT = "dcdl_full_product";
    static final String SKU_SOLO_PRODUCT = "dcdl_solo_product";
    static final String SKU_DUO_PRODUCT = "dcdl_duo_product";

    public static final String GOOGLE_PLAY_PUBLIC_KEY = "";

    public static final String FLURRY_KEY = "";

    public static final String YOUR_CHARTBOOST_APP_ID = "";

    public static final String YOUR_CHARTBOOST_APP_SIGNATURE = "";

    // xiti
    public static String SITEID = "";
    public static String SUBDOMAIN = "";

    public static int SUBSITE_PHONE = 3;
    public static int SUBSITE_TAB = 4;
}

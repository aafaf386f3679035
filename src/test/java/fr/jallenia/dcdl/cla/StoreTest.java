/*
 * Exercises the store path through DCDL and BillingManager, using a BillingClient whose static
 * catalogue, paid and owned collections the tests fill directly. setUp clears all three, lists
 * four products whose title, description and price are built from their ids, and launches DCDL.
 * Outcomes are read from Game.nativeCalls and from counts of DCDL's log lines.
 */
package fr.jallenia.dcdl.cla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The store as the native game uses it, through DCDL, BillingManager and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private ActivityController<DCDL> controller;

    @Before
    public void setUp() throws Exception {
        Game.newProcess();
        BillingClient.catalogue.clear();
        BillingClient.paid.clear();
        BillingClient.owned.clear();
        for (String sku : new String[] {HBFSettings.SKU_FULL_PRODUCT, HBFSettings.SKU_SOLO_PRODUCT, HBFSettings.SKU_DUO_PRODUCT, "other_product"}) {
            BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"T " + sku
                    + "\",\"description\":\"D " + sku + "\",\"price\":\"P " + sku + "\"}"));
        }
        controller = Game.launcher().setup();
    }

    private static int logged(String text) {
        // Counts every message under DCDL.TAG that contains the text, so a test can compare the
        // count before and after an action.
        return (int) ShadowLog.getLogsForTag(DCDL.TAG).stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void loadedProductsGiveTheirDetailsAndOthersTheirId() {
        String full = HBFSettings.SKU_FULL_PRODUCT;
        // Before billing starts and products load, a title falls back to the product id itself.
        assertEquals(full, DCDL.getSkuTitle(full));
        assertTrue(DCDL.initInAppBilling());
        DCDL.loadSKUItems(0);
        assertEquals("T " + full + "|D " + full + "|P " + full + "|" + full + "|inapp",
                DCDL.getSkuTitle(full) + "|" + DCDL.getSkuDescription(full) + "|" + DCDL.getSkuPrice(full)
                        + "|" + DCDL.getSkuDetails(full) + "|" + DCDL.getSkuType(full));
        // other_product is in the catalogue, but loadSKUItems(0) does not load it, so its price
        // still falls back to its id.
        assertEquals("other_product", DCDL.getSkuPrice("other_product"));
    }

    @Test
    public void everyPurchaseOutcomeReachesTheNativeSide() {
        DCDL.getSoloMode(7);
        // Buying before loadSKUItems fails at once with PURCHASE_FAIL for callback 7.
        assertEquals("7:" + HBFSettings.PURCHASE_FAIL, Game.nativeCalls());
        DCDL.loadSKUItems(0);
        DCDL.getFullMode(8);
        assertEquals("8:" + HBFSettings.PURCHASE_FAIL, Game.nativeCalls());
        BillingClient.own(HBFSettings.SKU_DUO_PRODUCT);
        DCDL.getDuoMode(9);
        // Buying a product the store already owns reports the duo product's success code instead
        // of a failure.
        assertEquals("9:" + HBFSettings.PURCHASE_DUO_PRODUCT_SUCCESS, Game.nativeCalls());
        BillingClient.paid.add(HBFSettings.SKU_SOLO_PRODUCT);
        DCDL.purchaseItem(HBFSettings.SKU_SOLO_PRODUCT, 10);
        // The paid purchase still reports PURCHASE_FAIL, as onPurchasesUpdated does for a
        // signature that does not verify, even though the store now owns the product.
        assertEquals("10:" + HBFSettings.PURCHASE_FAIL, Game.nativeCalls());
        assertTrue(BillingClient.owned.containsKey(HBFSettings.SKU_SOLO_PRODUCT));
        assertTrue(DCDL.checkProductId(HBFSettings.SKU_SOLO_PRODUCT));
    }

    @Test
    public void onlyVerifiedPurchasesCountAsOwnedAndResumeRefreshesThem() {
        BillingClient.own(HBFSettings.SKU_FULL_PRODUCT);
        // An owned product that does not verify is not purchased for DCDL, either before or after
        // products load.
        assertFalse(DCDL.isPurchased(HBFSettings.SKU_FULL_PRODUCT));
        DCDL.loadSKUItems(0);
        assertFalse(DCDL.isPurchased(HBFSettings.SKU_FULL_PRODUCT));
        int refreshes = logged("onPurchasesUpdated");
        // Pausing and resuming triggers exactly one more purchase refresh, which shows up as one
        // more onPurchasesUpdated log line.
        controller.pause().resume();
        assertEquals(refreshes + 1, logged("onPurchasesUpdated"));
    }

    @Test
    public void otherProductsAreConsumed() {
        DCDL.loadSKUItems(0);
        DCDL.purchaseItem("other_product", 11);
        // Clears the native call left by the purchase attempt so that the final null check sees
        // only what the callback did.
        Game.nativeCalls();
        Purchase other = BillingClient.own("other_product");
        // Passing a product other than the three modes to the success callback consumes it: the
        // consume result is logged with its token and OK, the store no longer owns it, and no
        // native call is made.
        DCDL.onPurchaseSuccessCallback(List.of(other));
        assertEquals(1, logged("Purchase token: " + other.getPurchaseToken() + ", result: " + BillingClient.BillingResponseCode.OK));
        assertFalse(BillingClient.owned.containsKey("other_product"));
        assertNull(Game.nativeCalls());
    }
}

/*
 * Runs a scripted session that prints results instead of asserting them. DCDL is launched fully
 * and its version, online state and mail state are printed. Next, a one-product catalogue is given
 * to BillingClient, products are loaded and a full-mode purchase is attempted. Last, the
 * difficulty SDK is initialised, told about a won level-1 and asked for a difficulty, and the
 * names of the messages the local AskBluServer received are printed.
 */
package fr.jallenia.dcdl.cla;

import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AskBluServer;

/**
 * The start command's run, not a test: DCDL launched from the manifest's launch intent, then a few
 * of its static entry points called as the native game calls them, with what comes back printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        DCDL activity = Game.launcher().create().start().resume().get();
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + " version " + info.versionName);
        System.out.println("isOnline() = " + DCDL.isOnline() + ", canSendEmail() = " + DCDL.canSendEmail());

        // The store's catalogue, as the billing stand-in is given it.
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + HBFSettings.SKU_FULL_PRODUCT
                + "\",\"type\":\"inapp\",\"title\":\"Full game\",\"description\":\"Every mode\",\"price\":\"4,99 €\"}"));
        DCDL.initInAppBilling();
        DCDL.loadSKUItems(0);
        System.out.println("getSkuTitle(full) = " + DCDL.getSkuTitle(HBFSettings.SKU_FULL_PRODUCT)
                + ", getSkuPrice(full) = " + DCDL.getSkuPrice(HBFSettings.SKU_FULL_PRODUCT));
        // 42 is the callback id, which comes back in the recorded native call as 42:code.
        DCDL.getFullMode(42);
        System.out.println("getFullMode(42): nativeactionFinished(callback:code) " + Game.nativeCalls()
                + " (PURCHASE_FAIL = " + HBFSettings.PURCHASE_FAIL + ": the stand-in store answers unpaid)");
        System.out.println("isPurchased(full) = " + DCDL.isPurchased(HBFSettings.SKU_FULL_PRODUCT));

        // The difficulty SDK against the stand-in of its servers.
        AskBluServer server = new AskBluServer();
        DCDL.initWithKey("example-app-key", false);
        Game.settle();
        DCDL.stageStarted("level-1");
        DCDL.stageEnded(1, 0, 0);
        Game.settle();
        DCDL.askBLUDiff("level-1");
        Game.settle();
        System.out.println("after a won level-1: hasRequestAnswer() = " + DCDL.hasRequestAnswer()
                + ", getBLUDiff() = " + DCDL.getBLUDiff() + " (0 default, 1 easier, 2 harder)");
        // A further settle lets the answerUsed post that follows an answer reach the server before
        // received is read.
        Game.settle();
        StringBuilder posts = new StringBuilder();
        for (JSONObject post : server.received) {
            posts.append(' ').append(post.getString("name"));
        }
        System.out.println("the server stand-in received:" + posts);
        server.stop();
    }
}

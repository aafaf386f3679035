// Stand-in for the Google Play Billing client: no store, only the members the game's
// BillingManager calls. It answers unpaid. Its catalogue holds what a caller puts in, a purchase
// flow ends USER_CANCELED, and only a test's own call, through the static paid and owned, makes a
// purchase paid or a product owned. It signs nothing, as it has no store key.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The products on sale. */
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    /** Products whose next purchase flow is paid. */
    public static final Set<String> paid = new HashSet<>();
    /** Owned purchases, by product id. */
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The library's build throws when no listener is set or pending purchases were not
         * enabled; this one accepts both.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Makes the product owned and gives its purchase. */
    public static Purchase own(String sku) {
        try {
            String json = new JSONObject().put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            Purchase purchase = new Purchase(json, "");
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers OK at once on the caller's thread, whereas the library connects to the Play service
     * and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    /**
     * Answers even when no connection was started, where the library reports SERVICE_DISCONNECTED;
     * acknowledgePurchase and consumeAsync do the same.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (params.skus.contains(details.getSku()) && params.type.equals(details.getType())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen and ignores the activity, and the listener runs before this
     * returns, unlike the library, where the result arrives after the user's choice.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (owned.containsKey(sku)) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (paid.remove(sku)) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(own(sku));
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase != null) {
            owned.remove(purchase.getSku());
        }
        responseListener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    private static Purchase ownedWithToken(String token) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}

/*
 * Wraps the billing client for the game. The constructor connects, and once setup succeeds it
 * loads the owned in-app purchases. Purchase flows started by initiatePurchaseFlow come back
 * through onPurchasesUpdated, which keeps only signature-verified purchases, acknowledges them and
 * reports each outcome to DCDL's static callbacks. mPurchases is the shared list of verified owned
 * purchases: queryPurchases rebuilds it, flow results append to it, and the listener is handed the
 * list itself. Consumption is started separately by consumeAsync and reported through the
 * listener.
 */
package org.cocos2dx.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import fr.jallenia.dcdl.cla.DCDL;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's billing wrapper over the billing client. Purchase outcomes go to DCDL's static
 * callbacks; only purchases whose signature verifies with BASE_64_ENCODED_PUBLIC_KEY count, so an
 * empty or wrong key verifies nothing.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Public and mutable, so it can be set after construction. If setup finishes while the key is
     * still empty, the purchases loaded at setup all fail the check, and none are kept until
     * queryPurchases runs again.
     */
    public String BASE_64_ENCODED_PUBLIC_KEY = "";

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Holds the last setup result and starts as SERVICE_DISCONNECTED; destroy resets it, so
     * callers can check whether the client is usable.
     */
    private int mBillingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
    /** The product of the latest purchase flow, reported when it turns out to be owned. */
    private String mPurchasingSku;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registers this object as the listener, so every purchase flow result arrives at
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                // Only a successful setup notifies the listener and loads purchases. On any other
                // code nothing retries here, and the stored code is all callers see.
                if (mBillingClientResponseCode == BillingResponseCode.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public List<Purchase> getPurchases() {
        return mPurchases;
    }

    /** Keeps the owned purchases that verify. */
    public void queryPurchases() {
        // Asks only for in-app products and returns the result directly instead of through a
        // callback; subscriptions are not queried.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getBillingResult().getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "queryPurchases failed: " + result.getBillingResult().getResponseCode());
            // Returning before clear keeps the previous list when the query fails.
            return;
        }
        mPurchases.clear();
        for (Purchase purchase : result.getPurchasesList()) {
            if (verifyValidSignature(purchase)) {
                mPurchases.add(purchase);
            }
        }
        // The listener gets the shared list itself, so purchases later appended by
        // onPurchasesUpdated show through the same reference.
        mBillingUpdatesListener.onPurchasesUpdated(result.getBillingResult(), mPurchases);
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, String billingType) {
        // The SKU is remembered before launching so that an ITEM_ALREADY_OWNED answer can name the
        // product the flow was for.
        mPurchasingSku = skuDetails.getSku();
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // OK with a null list does not take this branch: it reaches the last else and is reported
        // as failed or canceled with code OK.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            List<Purchase> verified = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (verifyValidSignature(purchase)) {
                    verified.add(purchase);
                    // Purchases are appended as they arrive; only queryPurchases rebuilds the list
                    // from the client.
                    mPurchases.add(purchase);
                    acknowledge(purchase);
                } else {
                    Log.w(TAG, "Purchase not verified: " + purchase.getSku());
                    // Each unverified purchase reports a failure with code OK. A batch with two
                    // bad purchases therefore calls the failure callback twice, and a mixed batch
                    // reports both failure and success.
                    DCDL.onPurchaseFailedOrCanceledCallback(responseCode);
                }
            }
            // Success is reported once for the whole batch of verified purchases, after each one
            // has been acknowledged or skipped as already acknowledged.
            if (!verified.isEmpty()) {
                DCDL.onPurchaseSuccessCallback(verified);
            }
            mBillingUpdatesListener.onPurchasesUpdated(billingResult, mPurchases);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            DCDL.onPurchaseAlreadyOwnedCallback(mPurchasingSku);
        } else {
            DCDL.onPurchaseFailedOrCanceledCallback(responseCode);
        }
    }

    private void acknowledge(Purchase purchase) {
        // Already acknowledged purchases are skipped; the acknowledgement result goes straight to
        // the listener through the method reference.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(params, mBillingUpdatesListener::onAcknowledgePurchaseResponse);
        }
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The callback passes on the token the client returns together with the code, so the
        // listener can match the result to the purchase it consumed.
        mBillingClient.consumeAsync(params, (billingResult, token) -> mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode()));
    }

    public void destroy() {
        mBillingClient.endConnection();
        // The code is reset so that getBillingClientResponseCode stops reporting OK once the
        // connection ends; nothing reconnects here.
        mBillingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /** Checks the purchase's signature of its JSON with the store's public key. */
    private boolean verifyValidSignature(Purchase purchase) {
        // A missing signature fails the check before any decoding or key parsing.
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            byte[] key = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key must decode to X.509 public key bytes, and the signature is checked over the
            // purchase's original JSON exactly as the client gave it.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            verifier.update(purchase.getOriginalJson().getBytes());
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}

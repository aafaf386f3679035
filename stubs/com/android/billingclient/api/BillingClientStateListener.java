// Stand-in for the billing client's connection callback.
package com.android.billingclient.api;

/**
 * Lacks onBillingServiceDisconnected, which the library's interface also declares.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}

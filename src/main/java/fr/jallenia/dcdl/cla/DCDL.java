/*
 * Bridges a Cocos2d-x game to Android services. The current activity is kept in a static field, so
 * the static entry points can reach Google Play billing, Chartboost interstitials, Flurry and AT
 * Internet analytics, and AskBlu stage tracking. For billing, loadSKUItems fills the shared
 * _inventory, and purchaseItem stores the native callback address in tmp_callback_adress and
 * starts a flow. The purchase callbacks then send an HBFSettings result code back through
 * nativeactionFinished. onCreate must run before any static method, since they depend on
 * myActivity, mBillingManager or _inventory being set. The lifecycle overrides forward start,
 * stop, resume, pause and destroy to the SDKs that need them.
 */
package fr.jallenia.dcdl.cla;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;

import fr.alvivex.askbluaisdk.askbluai_PublicSettings;
import fr.alvivex.askbluaisdk.tracking.AskBluFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.billing.BillingManager;
import org.cocos2dx.lib.Cocos2dxActivity;

public class DCDL extends Cocos2dxActivity {
    /**
     * Shared by the static entry points; it is created in onCreate and destroyed in onDestroy.
     */
    private static BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    /**
     * Set to the current activity in onCreate; each static helper that needs a Context or the UI
     * thread goes through it, so none may be called before onCreate.
     */
    private static DCDL myActivity;

    static final String TAG = "DCDL";

    /**
     * SKU details gathered by loadSKUItems; lookups scan it in order and return the first entry
     * whose SKU matches.
     */
    static private List<SkuDetails> _inventory;

    /**
     * Native callback address of the most recent purchaseItem call; every purchase outcome
     * callback reports to it, so a second purchase started before the first finishes takes over
     * the first one's result.
     */
    private static long tmp_callback_adress;
    /**
     * True when the device has no telephony radio; it selects the subsite level in xitiLogEvent.
     */
    private static boolean isTablet;

    private final static String ASKBLU_APP_KEY = "";
    /**
     * Stays false until initWithKey runs; the AskBlu wrappers that check it return early while it
     * is false.
     */
    private static boolean allowBLUEvent;

    private static Tracker atTracker;

    /**
     * Receives BillingManager events; each handler here only logs, so none of them reports
     * anything to native code.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            Log.d(DCDL.TAG, "onBillingClientSetupFinished");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(DCDL.TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(DCDL.TAG, "onPurchasesUpdated");
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(DCDL.TAG, "onAcknowledgePurchaseResponse");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d( DCDL.TAG, "onCreate");

        // Assigned before super.onCreate so the static field is already set while the base class
        // initializes.
        myActivity = this;

        super.onCreate(savedInstanceState);

        Log.d(DCDL.TAG, "Configure BillingManager");
        mUpdateListener = new UpdateListener();
        // initialize BillingManager
        mBillingManager = new BillingManager(this, mUpdateListener);

        // TODO: Replace Base64key by your Google Play public key
        mBillingManager.BASE_64_ENCODED_PUBLIC_KEY = HBFSettings.GOOGLE_PLAY_PUBLIC_KEY;

        // A fresh empty list on each creation; the getSku* lookups fall back to the product id
        // until loadSKUItems adds entries.
        _inventory = new ArrayList<>();

        // Chartboost
        Log.d(DCDL.TAG, "Configure Chartboost");
        Chartboost.startWithAppId(this, HBFSettings.YOUR_CHARTBOOST_APP_ID, HBFSettings.YOUR_CHARTBOOST_APP_SIGNATURE);
        Chartboost.onCreate(this);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, HBFSettings.FLURRY_KEY);

        // PHONE_TYPE_NONE is the only tablet test, so any device without a phone radio counts as a
        // tablet whatever its size.
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isTablet = true;
        } else {
            isTablet = false;
        }

        //xiti
        atTracker = ATInternet.getInstance().getDefaultTracker();
    }

    public static void openURL(String $url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The scheme is prepended, so callers pass the address without one; a value that already
        // has a scheme ends up with two.
        i.setData(Uri.parse("http://"+$url));
        myActivity.startActivity(i);
    }


    public static void openEmail(String $recipient, String $subject, String $message)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");

        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ $recipient});

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, $subject);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, $message);

        try
        {
            myActivity.startActivity(emailIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            // No mail application available; ignore.
        }
    }


    public static boolean canSendEmail()
    {
        // Checks for any ACTION_SEND handler, not specifically a mail app, since the query intent
        // carries no type or data.
        return isIntentAvailable(myActivity, android.content.Intent.ACTION_SEND);
    }


    public static boolean isIntentAvailable(Context $context, String $action)
    {
        final PackageManager packageManager = $context.getPackageManager();

        final Intent intent = new Intent($action);

        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the set an implicit
        // startActivity can launch; an empty list gives false.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }


    private void noEmailNSAlert(String $title, String $message, String $button)
    {
        final Context $context=this.getApplicationContext();



        AlertDialog.Builder xBuilder = new AlertDialog.Builder($context);

        xBuilder.setTitle($title);

        xBuilder.setMessage($message);

        // The listener does nothing, so pressing the button only dismisses the dialog.
        xBuilder.setPositiveButton($button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface $dialog, int $button) {}
        });

        AlertDialog $alert = xBuilder.create();

        $alert.show();

    }



    @Override
    protected void onStart()
    {
         Log.d(DCDL.TAG, "onStart");
         super.onStart();
        Log.d(DCDL.TAG, "FlurryAgent.onStartSession onStart");
        // The Flurry session is opened here and closed in onStop, bracketing the time the activity
        // is visible.
        FlurryAgent.onStartSession(this);
        Log.d(DCDL.TAG, "Chartboost.onStart(this) onStart");
        Chartboost.onStart(this);
        Log.d(DCDL.TAG, "Chartboost.startSession(); onStart");
    }

    @Override
    protected void onStop()
    {
        Log.d(DCDL.TAG, "onStop");
        super.onStop();
        FlurryAgent.onEndSession(this);
        Chartboost.onStop(this);
    }
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        // Note: We query purchases in onResume() to handle purchases completed while the activity
        // is inactive. For example, this can happen if the activity is destroyed during the
        // purchase flow. This ensures that when the activity is resumed it reflects the user's
        // current purchases.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingManager.queryPurchases();
        }
        // AskBlu tracking resumes after the SDK calls; it does nothing until initWithKey has run.
        resume();
    }
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
        // Pairs with resume() in onResume, and likewise does nothing before initWithKey.
        suspend();
    }

    public static boolean initInAppBilling()
    {
        Log.d(DCDL.TAG, "initInAppBilling: Starting setup.");
        // Always returns true; the billing setup itself happens in onCreate when BillingManager is
        // constructed.
        return true;
    }

    public static void loadSKUItems(final long callback_address)
    {
        Log.d(DCDL.TAG, "loadSKUItems: Start querying inventory.");
        // The query is posted to the activity's UI thread, so this method returns before any SKU
        // result arrives.
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Nous chargeons l'inventaire.

                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(HBFSettings.SKU_FULL_PRODUCT);
                skuList.add(HBFSettings.SKU_SOLO_PRODUCT);
                skuList.add(HBFSettings.SKU_DUO_PRODUCT);

                // Three SKUs are requested; only those the store returns end up in _inventory.
                mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailList) {
                        // Process the result.
                        if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                            Log.w(DCDL.TAG, "Unsuccessful query for type: "+BillingClient.SkuType.INAPP+". Error code: " + billingResult.getResponseCode());
                        }
                        else if (skuDetailList == null || skuDetailList.size() <= 0) {
                            Log.i(DCDL.TAG, "NO SKU FOUND");
                        }
                        // On a réussi à trouver des SKU dans l'invenoire de l'utilisateur donc on les ajoute aux anciens SKU
                        else {
                            for (SkuDetails skuDetails : skuDetailList) {
                                // Entries are appended without clearing, so a second successful
                                // load adds duplicates; lookups still use the first match.
                                _inventory.add(skuDetails);
                            }
                            // Purchases are refreshed once SKUs are known, because isPurchased
                            // needs both lists.
                            mBillingManager.queryPurchases();
                        }
                    }
                });

            }
        });

    }

    /**
     * Linear scan that returns null when the id is absent, including before any inventory has
     * loaded.
     */
    private static SkuDetails getSkuDetailsObject(final String productId) {
        for (SkuDetails skuDetails: _inventory ) {
            if (skuDetails.getSku().equals(productId)) return skuDetails;
        }
        return null;
    }

    public static String getSkuDescription(final String productId)
    {
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            return skuDetail.getDescription();
        }
        // Falls back to the raw product id when details are not loaded; each of the getSku*
        // methods below follows the same rule.
        return productId;
    }

    public static String getSkuPrice(final String productId)
    {
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            return skuDetail.getPrice();
        }
        return productId;
    }

    public static String getSkuDetails(final String productId)
    {
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            // Returns the SKU id itself, which equals productId whether or not details are loaded.
            return skuDetail.getSku();
        }
        return productId;
    }

    public static String getSkuTitle(final String productId)
    {
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            return skuDetail.getTitle();
        }
        return productId;
    }

    public static String getSkuType(final String productId)
    {
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            return skuDetail.getType();
        }
        return productId;
    }

    public static boolean isPurchased(final String productId)
    {
        // A product counts as purchased only if its details are loaded and mBillingManager holds a
        // purchase with the same SKU; before a successful loadSKUItems this returns false even for
        // owned items.
        SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
        if (skuDetail != null) {
            List<Purchase> purchases = mBillingManager.getPurchases();
            for (Purchase purchase: purchases ) {
                if (purchase.getSku().equals(skuDetail.getSku())) {
                    return true;
                }
            }
        }
        return false;
    }

    //region Purchase products
    public static void getFullMode(long callback_address) {
        Log.d(DCDL.TAG, "Buy Full Mode clicked.");
        setWaitScreen(true);
        purchaseItem(HBFSettings.SKU_FULL_PRODUCT, callback_address);
    }

    public static void getSoloMode(long callback_address) {
        Log.d(DCDL.TAG, "Buy Solo Mode clicked.");
        setWaitScreen(true);
        purchaseItem(HBFSettings.SKU_SOLO_PRODUCT, callback_address);
    }

    public static void getDuoMode(long callback_address) {
        Log.d(DCDL.TAG, "Buy Duo Mode clicked.");
        setWaitScreen(true);
        purchaseItem(HBFSettings.SKU_DUO_PRODUCT, callback_address);
    }

    public static void purchaseItem(final String productId, final long callback_address) {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Stored on the UI thread just before the flow starts, so any result of this flow
                // reports to this address.
                tmp_callback_adress = callback_address;
                // Without a billing manager nothing is started and no result reaches the callback.
                if(mBillingManager != null)
                {
                    SkuDetails skuDetail = myActivity.getSkuDetailsObject(productId);
                    if (skuDetail != null) {
                        mBillingManager.initiatePurchaseFlow(skuDetail, BillingClient.SkuType.INAPP);
                    }
                    else {
                        // A product whose details are not in _inventory fails at once with
                        // PURCHASE_FAIL (1).
                        nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_FAIL);
                    }
                }
            }

        });
    }

    public static void onPurchaseSuccessCallback (List<Purchase> purchases)
    {
        // Each purchase is reported separately to the same address; a list holding the full and
        // solo products sends 2, then 3.
        for (Purchase purchase: purchases)
        {
            if(purchase.getSku().equals(HBFSettings.SKU_FULL_PRODUCT))
            {
                Log.d(DCDL.TAG, "We have fullProductPurchased.");
                nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_FULL_PRODUCT_SUCCESS);
            }
            else if (purchase.getSku().equals(HBFSettings.SKU_SOLO_PRODUCT))
            {
                Log.d(DCDL.TAG, "We have soloProductPurchased.");
                nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_SOLO_PRODUCT_SUCCESS);
            }
            else if (purchase.getSku().equals(HBFSettings.SKU_DUO_PRODUCT))
            {
                Log.d(DCDL.TAG, "We have duoProductPurchased.");
                nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_DUO_PRODUCT_SUCCESS);
            }
            else
            {
                // Any other SKU gets no result code and is consumed instead.
                consumePurchase(purchase, tmp_callback_adress);
            }
        }
    }

    public static void onPurchaseAlreadyOwnedCallback (String productID)
    {
        // Unlike the success path, an unrecognized product id here reports nothing and is not
        // consumed.
        if(productID.equals(HBFSettings.SKU_FULL_PRODUCT))
        {
            Log.d(DCDL.TAG, "We have fullProductPurchased.");
            nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_FULL_PRODUCT_SUCCESS);
        }
        else if (productID.equals(HBFSettings.SKU_SOLO_PRODUCT))
        {
            Log.d(DCDL.TAG, "We have soloProductPurchased.");
            nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_SOLO_PRODUCT_SUCCESS);
        }
        else if (productID.equals(HBFSettings.SKU_DUO_PRODUCT))
        {
            Log.d(DCDL.TAG, "We have duoProductPurchased.");
            nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_DUO_PRODUCT_SUCCESS);
        }
    }

    public static void onPurchaseFailedOrCanceledCallback(int errorCode)
    {
        // Logs the error code, then reports PURCHASE_FAIL (1) to the stored address.
        complain("Error purchasing: " + errorCode);
        setWaitScreen(false);
        nativeactionFinished(tmp_callback_adress, HBFSettings.PURCHASE_FAIL);
        return;
    }

    public static void consumePurchase(Purchase purchase, long callback_address) {
            // Consumption runs asynchronously through mBillingManager using the purchase token.
            mBillingManager.consumeAsync(purchase.getPurchaseToken());
    }
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(DCDL.TAG, "Destroying helper.");
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        Chartboost.onDestroy(this);
    }

    public static void complain(String message) {
        Log.e(TAG, "**** DCDL.java Error: " + message);
    }

    public static void alert(final String message) {
        // Dialogs are built and shown on the UI thread, with the activity rather than the
        // application as their context.
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(myActivity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

    public static void setWaitScreen(boolean showWait) {
        // Intentionally empty.
    }


    public static boolean isOnline()
    {
        // True only when an active network exists and reports itself connected; no active network
        // gives null and so false.
        ConnectivityManager conMgr =  (ConnectivityManager)myActivity.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            Log.d(TAG, "Connection Working");
            return true;
        }
        else
        {
            Log.d(TAG, "Connection Not Working");
            return false;
        }
    }


    public static void flurryLogEvent(String id)
    {
        Log.d(DCDL.TAG, "flurryLogEvent() ID = "+id);
        FlurryAgent.logEvent(id);
    }



    public static void flurryLogEventWithParameters(String id, String params)
    {
        //params = "param1=val1;param2=val2"
        Log.d(DCDL.TAG, "flurryLogEvent id = "+id);
        Log.d(DCDL.TAG, "WithParameters = "+params);

        Map<String,String> $params = new HashMap<String, String>();
        // Pairs are split on ';' and then '=': "a=1;b=2" becomes {a=1, b=2}. Each pair needs an
        // '=' or data[1] throws, text after a second '=' is dropped, and a repeated key keeps its
        // last value.
        String[] tabparam = params.split(";");
        Log.d(DCDL.TAG, "Param  count = "+tabparam.length);

        for(int i = 0; i < tabparam.length; i++){
            Log.d(DCDL.TAG, "Param  "+i);
            String[] data = tabparam[i].split("=");
            Log.d(DCDL.TAG, data[0]+" = "+data[1]);
            $params.put(data[0],data[1]);
        }

        FlurryAgent.logEvent(id,$params);
    }



    public static void xitiLogEvent(String id)
    {
        Log.d(DCDL.TAG, "xitiLogEvent() ID = "+id);
        // Level 2 is SUBSITE_TAB (4) on tablets and SUBSITE_PHONE (3) otherwise.
        if(isTablet)
            atTracker.Screens().add(id).setLevel2(HBFSettings.SUBSITE_TAB);
        else
            atTracker.Screens().add(id).setLevel2(HBFSettings.SUBSITE_PHONE);
        // Sends the screen hit built above.
        atTracker.dispatch();
    }

    public static void callMediaURL(String url)
    {
        Log.d(DCDL.TAG, "callMediaURL() URL = "+url);

        // The GET runs synchronously on the calling thread; only the request matters, since the
        // returned entity is never read.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        try {
            httpClient.execute(request).getEntity();
        } catch (Exception e) {
            // Failures are only printed, and the connection manager is shut down in either case.
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
    }


    @Override
    public void onBackPressed() {
        // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (Chartboost.onBackPressed())
            return;
        else
            super.onBackPressed();
    }


    public static void cacheInterstitial(String location)
    {
        Log.v(DCDL.TAG, "cacheInterstitial() is called... location = " + location);
        Chartboost.cacheInterstitial(location);
    }

    public static void showInterstitial()
    {
        Log.v(DCDL.TAG, "showInterstitial() is called...");
        // The no-argument form uses the location "Default".
        Chartboost.showInterstitial("Default");
    }

    public static void showInterstitial(String location)
    {
        Log.v(DCDL.TAG, "showInterstitial(\""+location+"\") is called...");
        Chartboost.showInterstitial(location);
    }

    public static void initWithKey(String $str, boolean $test)
    {
        Log.d(DCDL.TAG, "askbluai initWithKey TEST");
        Log.d(DCDL.TAG, $str);
        AskBluFacade.init(myActivity, $str, $test);
        // Set only after the facade is initialized, which turns on the guarded AskBlu wrappers
        // below.
        allowBLUEvent = true;
    }

    /**
     * Also called by onResume, so it must return harmlessly before initWithKey.
     */
    public static void resume()	{
        Log.d(DCDL.TAG, "askbluai resume");
        if( !allowBLUEvent ) return;
        AskBluFacade.onStart(myActivity);
    }

    public static void suspend() {
        Log.d(DCDL.TAG, "askbluai suspend");
        if( !allowBLUEvent ) return;
        AskBluFacade.touchActivity(myActivity);
    }

    public static void stageStarted(String stageName) {
        Log.d(DCDL.TAG, "askbluai stageStarted");
        if( !allowBLUEvent ) return;
        AskBluFacade.startStage(myActivity, stageName);
    }

    public static void stageRespawned() {
        Log.d(DCDL.TAG, "askbluai stageRespawned");
        if( !allowBLUEvent ) return;
        AskBluFacade.resumeStage(myActivity);
    }

    private static native boolean getPlayerStatus();

    public static void stageEnded(int result, int how, int helped) {
        Log.d(DCDL.TAG, "askbluai stageEnded");
        if( !allowBLUEvent ) return;
        // Raw ints from the caller are mapped to AskBlu enums through fromInteger before endStage.
        askbluai_PublicSettings.askbluai_Result res = askbluai_PublicSettings.askbluai_Result.fromInteger(result);
        askbluai_PublicSettings.askbluai_How h = askbluai_PublicSettings.askbluai_How.fromInteger(how);
        askbluai_PublicSettings.askbluai_Helped he = askbluai_PublicSettings.askbluai_Helped.fromInteger(helped);
        AskBluFacade.endStage(myActivity, res, h, he);
    }

    public static void askBLUDiff(String stageName) {
        Log.d(DCDL.TAG, "askbluai askBLUDiff");
        if( !allowBLUEvent ) return;
        AskBluFacade.respawnStage(myActivity, stageName);
    }

    /**
     * Unlike the stage wrappers, this method and getBLUDiff skip the allowBLUEvent check and query
     * the facade directly.
     */
    public static boolean hasRequestAnswer() {
        Log.d(DCDL.TAG, "askbluai hasRequestAnswer");
        return AskBluFacade.hasAnswer(myActivity);
    }

    public static int getBLUDiff() {
        Log.d(DCDL.TAG, "askbluai getBLUDiff");
        return AskBluFacade.getDiff(myActivity).getValue();
    }




    //Purchase is enabled on Android so we can return true for any productId
    public static boolean checkProductId(String productId)
    {
        return true;
    }



    /**
     * Sends an HBFSettings result code to the native callback at callbackAddress.
     */
    private static native void nativeactionFinished(long callbackAddress, int resultCode);



    static
    {
        // Runs when the class initializes, before any native method declared here can be called.
        System.loadLibrary("game");
    }


}

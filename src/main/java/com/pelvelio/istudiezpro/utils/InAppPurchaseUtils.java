/*
 * Keeps one process-wide Play Billing client, launches the purchase flow for a single in-app
 * product, and tracks whether that product is owned. The client is created lazily from the first
 * activity passed in and connects asynchronously, and the connection callbacks flip a validity
 * flag. Callers only get the client through getClient while that flag is set. After a successful
 * connection, each resume and each purchase update, updatePurchases rescans owned in-app purchases
 * and hands the matching purchase token, or null, to Global.syncStoreFullVersionToken. All state
 * is static.
 */
package com.pelvelio.istudiezpro.utils;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.bridge.Global;

import java.util.List;

public class InAppPurchaseUtils
{
    static final String SKU_ITEM_UNAVAILABLE = "android.test.item_unavailable";  // for test - purchase is always fails
    static final String SKU_TEST_BUY_FAILED = "android.test.canceled";  // for test - purchase is always fails
    static final String SKU_TEST_BUY_SUCCESS = "android.test.purchased";    // for test - purchase is always succeeds
    static final String SKU = "test_full.version.with.sync";
    static final String SKU_FULL_VERSION = "test_full.version.with.sync";
    
    /**
     * Lock for sClient and sClientIsValid; the purchase-UI flag and the token are read and written
     * without it.
     */
    static Object sMutex = new Object();
    /**
     * True only between a setup callback reporting OK and a later disconnect or failed setup.
     */
    static boolean sClientIsValid = false;
    static BillingClient sClient = null;
    /**
     * Set while a billing flow started here is open; it blocks a second launch until
     * onPurchasesUpdated clears it or the launch fails.
     */
    static boolean sPurchaseUIIsActive = false;
    /**
     * Token of the full-version purchase found by the last scan, or null when none was found.
     */
    static String sFullVersionToken = null;
    
    @Nullable
    protected static BillingClient getClient(Activity activity)
    {
        synchronized (sMutex)
        {
            if (sClient == null)
            {
                sClientIsValid = false;
                sClient =
                        BillingClient.newBuilder(activity)
                                .setListener(new PurchasesUpdatedListener()
                                {
                                    @Override
                                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
                                    {
                                        InAppPurchaseUtils.onPurchasesUpdated(responseCode, purchases);
                                    }
                                })
                                .build();
        
                sClient.startConnection(new BillingClientStateListener()
                {
                    @Override
                    public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode)
                    {
                        // Any response other than OK is handled exactly like a lost connection.
                        if (billingResponseCode == BillingClient.BillingResponse.OK)
                        {
                            onBillingConnected();
                        }
                        else
                        {
                            onBillingDisconnected();
                        }
                    }
            
                    @Override
                    public void onBillingServiceDisconnected()
                    {
                        onBillingDisconnected();
                    }
                });
            }
        }
    
        synchronized (sMutex)
        {
            return sClientIsValid ? sClient : null;
        }
    }
    
    private static void onBillingConnected()
    {
        synchronized (sMutex)
        {
            sClientIsValid = true;
        }
        
        // Called outside the lock, after the flag is set, so the scan sees a valid client.
        updatePurchases();
    }
    
    private static void onBillingDisconnected()
    {
        synchronized (sMutex)
        {
            sClientIsValid = false;
        }
    }
    
    public static void onMainActivityDestroy(MainActivity activity)
    {
    }
    
    public static void onMainActivityResume(MainActivity activity)
    {
        // With an existing client this rescans right away; otherwise it only starts the
        // connection, and the scan follows when setup succeeds.
        if (sClient != null)
        {
            updatePurchases();
        }
        else
        {
            getClient(activity);
        }
    }
    
    public static String getFullVersionToken()
    {
        return sFullVersionToken;
    }
    
    /**
     * Returns true only when launchBillingFlow answers OK. The -1 used when no connected client
     * exists is never OK, so a call made before the connection is ready returns false and clears
     * the flag again. A null activity or an already open flow also returns false.
     */
    public static boolean presentBuyDialog(Activity activity)
    {
        if (sPurchaseUIIsActive || null == activity)
        {
            return false;
        }
        
        sPurchaseUIIsActive = true;
        
        boolean purchaseStarted = true;
        BillingClient client = getClient(activity);
        int result = client != null ? client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.INAPP).build()) : -1;
        
        if (result != BillingClient.BillingResponse.OK)
        {
            sPurchaseUIIsActive = false;
            purchaseStarted = false;
        }
        
        return purchaseStarted;
    }
    
    private static void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {
        // Clears the flag for every response code, including cancel and error, and rescans instead
        // of using the list passed in.
        sPurchaseUIIsActive = false;
    
        updatePurchases();
    }
    
    private static void updatePurchases()
    {
        // Reset first so the token ends up null when nothing matches; when there is no client the
        // method returns before Global is told anything.
        sFullVersionToken = null;
        if (null == sClient)
        {
            return;
        }
        
        Purchase.PurchasesResult queryResult = sClient.queryPurchases(BillingClient.SkuType.INAPP);
        final List<Purchase> purchases = null != queryResult ? queryResult.getPurchasesList() : null;
        if (null != purchases)
        {
            for (Purchase purchase : purchases)
            {
                String purchaseSKU = purchase.getSku();
                
                // If several purchases carry the full-version SKU, the token of the last one in
                // the list is kept.
                if (null != purchaseSKU && purchaseSKU.equals(SKU_FULL_VERSION))
                {
                    sFullVersionToken = purchase.getPurchaseToken();
                }
            }
        }
    
        Global.syncStoreFullVersionToken(sFullVersionToken);
    }
}

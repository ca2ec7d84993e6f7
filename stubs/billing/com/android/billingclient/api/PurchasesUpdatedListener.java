package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing library's interface of the same name (see BillingClient).
 */
public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}

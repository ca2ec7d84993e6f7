package com.android.billingclient.api;

/**
 * Test code only: makes the billing stand-in report the item as bought, or nothing bought.
 */
public class BillingTestHook {
	public static void setPaid(String sku, boolean paid) {
		BillingClient.sPurchases.clear();
		if (paid) BillingClient.sPurchases.add(new Purchase(sku, "test-purchase-token"));
	}
}

package com.android.billingclient.api;

/**
 * Stand-in for the billing library's interface of the same name (see BillingClient).
 */
public interface BillingClientStateListener
{
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}

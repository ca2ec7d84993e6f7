package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing library's BillingClient (1.x), which no registry here serves. Only the
 * members utils/InAppPurchaseUtils calls. It answers unpaid: setup succeeds, no purchases, and a
 * purchase flow ends as cancelled. Only test code may add a purchase (sPurchases is package-private).
 */
public class BillingClient
{
	public @interface BillingResponse
	{
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public @interface SkuType
	{
		String INAPP = "inapp";
	}

	static final List<Purchase> sPurchases = new ArrayList<>();

	PurchasesUpdatedListener mListener;

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static class Builder
	{
		PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			mListener = listener;
			return this;
		}

		public BillingClient build()
		{
			BillingClient client = new BillingClient();
			client.mListener = mListener;
			return client;
		}
	}

	public void startConnection(BillingClientStateListener listener)
	{
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
			}
		});
		return BillingResponse.OK;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		return new Purchase.PurchasesResult(new ArrayList<>(sPurchases));
	}
}

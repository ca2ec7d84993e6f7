package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing library's class of the same name (see BillingClient).
 */
public class Purchase
{
	final String mSku;
	final String mToken;

	Purchase(String sku, String token)
	{
		mSku = sku;
		mToken = token;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPurchaseToken()
	{
		return mToken;
	}

	public static class PurchasesResult
	{
		final List<Purchase> mList;

		PurchasesResult(List<Purchase> list)
		{
			mList = list;
		}

		public List<Purchase> getPurchasesList()
		{
			return mList;
		}
	}
}

package com.android.billingclient.api;

/**
 * Stand-in for the billing library's class of the same name (see BillingClient).
 */
public class BillingFlowParams
{
	String mSku;
	String mType;

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		final BillingFlowParams mParams = new BillingFlowParams();

		public Builder setSku(String sku)
		{
			mParams.mSku = sku;
			return this;
		}

		public Builder setType(String type)
		{
			mParams.mType = type;
			return this;
		}

		public BillingFlowParams build()
		{
			return mParams;
		}
	}
}

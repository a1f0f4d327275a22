// Stand-in for the Play billing client library, which no registry here serves; see README.md.
package com.android.billingclient.api;

public class BillingFlowParams
{
	SkuDetails mSkuDetails;
	
	public static Builder newBuilder() { return new Builder(); }
	
	public static class Builder
	{
		private final BillingFlowParams mParams = new BillingFlowParams();
		
		public Builder setSkuDetails(SkuDetails skuDetails) { mParams.mSkuDetails = skuDetails; return this; }
		
		public BillingFlowParams build() { return mParams; }
	}
}

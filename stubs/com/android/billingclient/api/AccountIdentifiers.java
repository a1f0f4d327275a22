// Stand-in for the Play billing client library, which no registry here serves; see README.md.
// The store attaches no account id to a purchase, so no instance is made.
package com.android.billingclient.api;

public class AccountIdentifiers
{
	String mObfuscatedAccountId;
	
	public String getObfuscatedAccountId()
	{
		return mObfuscatedAccountId;
	}
}

/*
 * Defines the contract between the app and a store billing implementation: result codes, product
 * and purchase data holders, and asynchronous callback types. Methods return nothing useful, and
 * results arrive through the listener passed to each call.
 */
package com.jalnera.a36001;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;

public interface IBillingService
{
	/**
	 * All result codes are negative and are passed to onError callbacks. BillingService uses
	 * GENERIC_FAILURE, ALREADY_SUBSCRIBED, USER_REVOKED, CONFIG_ERROR and INVALID_SKU.
	 */
	public static final int RESULT_GENERIC_FAILURE = -1;
	public static final int RESULT_ALREADY_SUBSCRIBED = -2;
	public static final int RESULT_USER_REVOKED = -3;
	public static final int RESULT_SEVERE_ERROR = -999;
	
	public static final int RESULT_ERROR = -900;
	public static final int RESULT_CONFIG_ERROR = -100;
	public static final int RESULT_INVALID_SKU = -101;
	

	
	interface OnCanPurchaseListener
	{
		void onFinished(boolean canPurchase);
	}
	
	
	
	/**
	 * The title and description are filtered at construction, while the SKU and price are stored
	 * as given.
	 */
	class ProductInfo
	{
		String mSku;
	    String mTitle;
	    String mDescription;
	    String mPrice;	
		
	    ProductInfo(String sku, String title, String description, String price)
		{
			mSku = sku;
			mTitle = removeSpecialCharsFromString(title);
			mDescription = removeSpecialCharsFromString(description);
			mPrice = price;
		}
	    
	    
	    public String getSku() 
	    {
	    	return mSku;
	    }
	    
	    
	    public String getTitle() 
	    {
	    	return mTitle;
	    }


		public String getDescription() 
		{
			return mDescription;
		}


		public String getPrice() 
		{
			return mPrice;
		}  


		/**
		 * Keeps only the characters found in validChars (ASCII letters, digits, space and the
		 * listed punctuation) and drops all others. Example: "Plan — Pro!" becomes "Plan  Pro!",
		 * because the dash is removed and both spaces stay. A null argument throws
		 * NullPointerException at str.length().
		 */
		private String removeSpecialCharsFromString(String str) 
		{
			String validChars = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLKMNOPQRSTUVWXYZ1234567890+-*=(),.:!_";
			String filteredStr = "";
			
			for (int i = 0; i < str.length(); i++) 
			{
				char currentChar = str.charAt(i);
		
				if (validChars.indexOf(currentChar) >= 0) 
				{
					filteredStr += currentChar;
				}
			}
	
			return filteredStr;
		}		
	}

   
    interface OnGetProductsListener
    {    	
    	//The call was successfull and products have been returned.
		void onSuccess(ArrayList<ProductInfo> products);

		// The call failed with an error.
		void onError(int errorCode);
    }
    	
	
    /**
     * The two-argument constructor leaves the user id and purchase date null and the cancelled
     * flag false; the five-argument one sets every field.
     */
    class PurchasedProductInfo
    {
    	String mUserId;
    	String mSku;
	    String mToken;
	    Date mPurchaseDate = null;
	    /**
	     * Boxed Boolean, so isCancelled returns an object that autounboxes when tested.
	     */
	    Boolean mIsCancelled = false;
	    
	    PurchasedProductInfo(String sku, String token)
		{			
			mSku = sku;
			mToken = token;
		}
	    
	    
	    PurchasedProductInfo(String userId, String sku, String token, Date purchaseDate, boolean isCanceled)
		{
			mUserId = userId;
			mSku = sku;
			mToken = token;
			mPurchaseDate = purchaseDate;
			mIsCancelled = isCanceled;
		}

	    
	    public String getUserId() 
	    {
	    	return mUserId;
	    }

	    
	    public String getSku()
	    {
	    	return mSku;
	    }
	    
	    
	    public String getToken()
	    {
	    	return mToken;
	    }
	    
	    public Date getPurchaseDate()
	    {
	    	return mPurchaseDate;
	    }
	    
	    public Boolean isCancelled()
	    {
	    	return mIsCancelled;
	    }
    }
    
    
    interface OnGetPurchasedProductsListener 
	{
		void onSuccess(ArrayList<PurchasedProductInfo> purchasedProducts);
		void onError(int errorCode);
	}
       
               
    interface OnPurchaseListener
    {
    	// The call was successfull	
		void onSuccess(PurchasedProductInfo productInfo);
		// The call failed with an error.
		void onError(int errorCode);
    }
    
    
    /**
     * BillingService calls this for acknowledged purchases when no purchase callback is pending.
     */
    interface OnProductReceiptUpdateListener
    {
    	void onUpdate(PurchasedProductInfo purchasedProductInfo);
    }
    
	
	/**
	 * BillingService needs this call first, because its other methods act on the client created
	 * here.
	 */
	public void initBilling(MainActivity mainActivity);
	
	public void setWebInterface(MainActivity.WebAppInterface webAppInterface);
	
	public void setProductReceiptUpdateListener(OnProductReceiptUpdateListener listener);
	
	public boolean platformSupportsBilling();
	
	public boolean isSandboxMode();
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public void canMakePurchase(OnCanPurchaseListener listener);
	
	public void getProducts(OnGetProductsListener listener);
	
	public void getPurchasedProducts(OnGetPurchasedProductsListener listener);
	
	public void purchase(String productId, OnPurchaseListener listener);

	public void manageSubscription();
	
	public void onResume();
	
	public void onDestroy();
}

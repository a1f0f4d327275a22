/*
 * Ties a billing service to the activity's lifetime. The activity creates and initialises the
 * service in onCreate, forwards resume and destroy to it, and hands it each activity result,
 * passing a result to the superclass only when the service returns false.
 */
package com.jalnera.a36001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity
{
	/**
	 * Package-private, so the tests read the service straight from the built activity.
	 */
	IBillingService mBillingService = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mBillingService = new BillingService();
		mBillingService.initBilling(this);
		mBillingService.setWebInterface(new WebAppInterface());
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mBillingService.onResume();
	}
	
	
	@Override
	protected void onDestroy()
	{
		mBillingService.onDestroy();
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(!mBillingService.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public class WebAppInterface
	{
	}
}

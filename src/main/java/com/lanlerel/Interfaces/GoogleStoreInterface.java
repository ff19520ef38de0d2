/*
 * Connects native code to in-app billing through IabHelper; each public method reports through
 * JniLib.onRequestCompleted with the caller's callback ID, using 0 for success and -1 for failure.
 * init must run first, and activity results are forwarded only after its setup succeeds.
 * queryInventory caches an Inventory, which isPurchased, purchase, consume, getPurchase and the
 * owned and refunded queries read; until it exists they fail, return false or null, or (consume)
 * report 0. Helper calls are posted to the UI thread, and an IllegalStateException there is
 * reported as -1 with extra value 1 instead of being thrown.
 */
package com.lanlerel.Interfaces;

import android.content.Intent;

import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.Log;
import com.lanlerel.store.SkuInfo;
import com.lanlerel.store.iab.IabHelper;
import com.lanlerel.store.iab.IabResult;
import com.lanlerel.store.iab.Inventory;
import com.lanlerel.store.iab.Purchase;
import com.lanlerel.store.iab.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GoogleStoreInterface extends StoreInterface
{
	private static final String TAG = "GooglePlay";

	// Enables debug logging
	private static boolean m_DEBUG = true;

	// The helper object
	private IabHelper m_IABHelper = null;

	// Request code for the purchase flow
	private static final int RC_REQUEST = 10101; 

	// The inventory we are getting from the Google Play
	private Inventory m_Inventory = null;
	
	// Is the iab helper ready
	private boolean m_SetupDone = false;
	
	/**
	 * Cache of priced SKUs: querySkuListInfo appends to it, single-SKU querySkuInfo reads it, and
	 * multi-SKU queries clear it first.
	 */
	private LinkedList<SkuInfo> skuInfos = new LinkedList<SkuInfo>();
	
	@Override
	public void onDestroy () {
		if (m_IABHelper != null)
			m_IABHelper.dispose();
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (m_SetupDone)
    		m_IABHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * A second call while a helper exists reports success at once, even if the first setup has not
	 * finished. A callback ID of -1 means nothing is reported. On setup failure the helper is
	 * cleared so a later init can try again.
	 */
	public void init(String base64PublicKey, final int pCallbackID) {
		if (m_DEBUG)
			Log.d(TAG, "init()");

		if (m_IABHelper != null) {
			Log.d(TAG, "already initialized");
			
			if (pCallbackID != -1)
				JniLib.onRequestCompleted(pCallbackID, 0, null);
		}
		else {
	        // Create the helper, passing it our context and the public key to verify signatures with
	        m_IABHelper = new IabHelper(m_Activity, base64PublicKey);

	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        m_IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            @Override
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                	if (m_DEBUG)
	                		Log.d(TAG, "Init failed: " + result.getMessage());
	                	m_IABHelper = null;
	        			if (pCallbackID != -1)
	        				JniLib.onRequestCompleted(pCallbackID, -1, null);
	                    return;
	                }
	                else {	             
	                	if (m_DEBUG)
	                		Log.d(TAG, "Init successful.");
	        			m_SetupDone = true;
	        			if (pCallbackID != -1)
	        				JniLib.onRequestCompleted(pCallbackID, 0, null);
	                }
	            }
	        });
		}
	}
    	
	@Override
	public void isPurchased(String sku, int pCallbackID) {
		if (m_DEBUG)
			Log.d(TAG, "isPurchased(" + sku + ")");
		boolean alreadyPurchased = false;

		int _iResult = -1;
		String[] _iInfo = null;
		if (m_Inventory != null) {
			alreadyPurchased = m_Inventory.isPurchased(sku);
			if (alreadyPurchased) {
				Purchase purchase = m_Inventory.getPurchase(sku);
				_iResult = 0;
				_iInfo = new String[2];
				_iInfo[0] = purchase.getOriginalJson();
				_iInfo[1] = purchase.getSignature();
				if (m_DEBUG)
					Log.d(TAG, "isPurchased. sku purchased: " + _iInfo[0]);
			} else {
				if (m_DEBUG)
					Log.d(TAG, "isPurchased. sku not purchased");
			}
		}
		else
			if (m_DEBUG)
				Log.d(TAG, "isPurchased. Inventory not initialized");
		
		JniLib.onRequestCompleted(pCallbackID, _iResult, _iInfo);
	}	
	
	@Override
	public boolean isPurchased(String sku ) {
		boolean alreadyPurchased = false;
		if (m_Inventory != null)
			alreadyPurchased = m_Inventory.isPurchased(sku);
		else
			if (m_DEBUG)
				Log.d(TAG, "isPurchased. Inventory not initialized");
		if (m_DEBUG)
			Log.d(TAG, "isPurchased(" + sku + ") -> " + alreadyPurchased);
		return alreadyPurchased;
	}
	
	@Override
	public void queryInventory(final int pCallbackID) {
		Log.d(TAG, "queryInventory()");
		if (m_Inventory != null) {
			if (m_DEBUG)
				Log.d(TAG, "queryInventory returning existing inventory.");
			JniLib.onRequestCompleted(pCallbackID, 0, m_Inventory.getAllOwnedSkus().toArray());
		} else {
			m_Activity.runOnUiThread(new Runnable() { @Override public void run() {
				try{
			        m_IABHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
			            @Override
			            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			                if (result.isFailure()) {
			                	if (m_DEBUG)
			                		Log.d(TAG, "queryInventory failed: " + result.getMessage());
			                	JniLib.onRequestCompleted(pCallbackID, -1, null);
			                }
			                else {
			                	// Caching here is what the other purchase methods depend on.
			                	m_Inventory = inv;
			                	if (m_DEBUG) {
			                		Log.d(TAG, "queryInventory successful.");

				                	List<String> ownedskus = m_Inventory.getAllOwnedSkus();
				                	for (int i = 0; i < ownedskus.size(); i++) {
				                		Log.d(TAG, "owned sku: " + ownedskus.get(i));
				                	}
			                	}

			                	JniLib.onRequestCompleted(pCallbackID, 0, inv.getAllOwnedSkus().toArray());
			                }
			            }
			        });
				} catch (IllegalStateException e ){
					// We DONT want to crash we want to fail
					JniLib.onRequestCompleted(pCallbackID, -1, 1);
				}
			} });
		}
	}
	
	@Override
	public void querySkuInfo(String iSKU, final int pCallbackID)
	{
		if (m_DEBUG)
			Log.d(TAG, "querySkuInfo(" + iSKU + ")");
		
		// For example, "a;b" gives two SKUs, clears the cache and queries both. "a" is first
		// looked up in the cache, ignoring case, and is queried only on a miss.
		String[] skus = iSKU.split(";");
		if (skus.length == 1 ) {
			for (SkuInfo skuInfo : skuInfos) {
				if ( skuInfo.getSKU().equalsIgnoreCase(skus[0])) {
					List<SkuInfo> details = new ArrayList<SkuInfo>();
					details.add(skuInfo);
					JniLib.onRequestCompleted(pCallbackID, 0, details.toArray());
					return;
				}
			}
			querySkuListInfo(skus, pCallbackID);
		}
		else {
			skuInfos.clear();
			querySkuListInfo(skus, pCallbackID);
		}
	}

    @Override
    public void querySkuListInfo(final String[] skus, final int pCallbackID) {
        m_Activity.runOnUiThread(new Runnable() { @Override public void run() {
	        List<String> skuList = new ArrayList<String> ();
	        for (String sku : skus)
	        	skuList.add(sku);
			try{
				if (m_IABHelper == null) 
					JniLib.onRequestCompleted(pCallbackID, -1, 1);
				else {
			        m_IABHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
			            @Override
			            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			                if (result.isFailure()) {
			                	if (m_DEBUG)
			                		Log.d(TAG, "querySkuInfo failed.");
			                	JniLib.onRequestCompleted(pCallbackID, -1, null);
			                }
			                else {
			                	List<SkuInfo> details = new ArrayList<SkuInfo>();
			        			// Results keep the input order, minus missing SKUs, and each found
			        			// SKU is also added to the cache.
			        			for (int i = 0; i < skus.length; i++) {
			        				SkuDetails detail = inv.getSkuDetails(skus[i]);
			        				if (detail != null) {
			        					if (m_DEBUG)
			        						Log.d(TAG, detail.getSku());
			        					SkuInfo info = new SkuInfo(detail.getSku());
			        					info.setPrice(detail.getPrice(), detail.getIsoPrice(), detail.getIsoCurrency());
			        					details.add(info);
			        					
			        					skuInfos.add(info);
			        					
			        					if (m_DEBUG)
			        						Log.d(TAG, "querySkuInfo successful: " + detail.getPrice() + " -> " + info.price + " " + info.priceLocale);
			        				}
			        			}
			                    if (m_DEBUG)
			                    	Log.d(TAG, "querySkuInfo successful.");
			                    JniLib.onRequestCompleted(pCallbackID, 0, details.toArray());
			                }
			            }
			        });
				}
			} catch (IllegalStateException e ){
				// We DONT want to crash we want to fail
				JniLib.onRequestCompleted(pCallbackID, -1, 1);
			}
        } });
    }	
	
	@Override
	public void purchase(final String sku, String developerPayload, final int pCallbackID)
	{
		if (m_DEBUG)
			Log.d(TAG, "purchase(" + sku + ")");

		if (m_Inventory == null)
		{
			if (m_DEBUG)
				Log.d(TAG, "purchase. Inventory not initialized");
			JniLib.onRequestCompleted(pCallbackID, -1, null);
		}
		else
		{
			Purchase purchase = m_Inventory.getPurchase(sku);
			if (purchase != null)
			{
				if (m_DEBUG)
					Log.d(TAG, "purchase. Item found in inventory!");
				
				if ( m_Inventory.isRefunded(sku) )
				{
					if (m_DEBUG)
						Log.d(TAG, "purchase. Item refunded!");
					
					JniLib.onRequestCompleted(pCallbackID, -1, -5);
				}
				else {
					if (m_DEBUG)
						Log.d(TAG, "purchase. Item already owned, cant purchase. return as success!");
					
					String[] userData = new String[3];
					userData[0] = purchase.getOriginalJson();
					userData[1] = purchase.getSignature();
					userData[2] = "RESTORE_PURCHASE";
					
					JniLib.onRequestCompleted(pCallbackID, 0, userData);					
				}
				
				return;
			}
			
			m_Activity.runOnUiThread(new Runnable() { @Override public void run() {
				try{
					if (m_DEBUG)
						Log.d(TAG, "purchase: launchPurchaseFlow(" + sku + ")");
					m_IABHelper.launchPurchaseFlow(m_Activity, sku, RC_REQUEST,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
								// Response -1005 is reported as -1 with extra -3; every other
								// failure is reported as -1 with extra -1.
								if (result.isFailure()) {
					            	int errorCode = -1;
					            	// -1005: purchase cancelled by the user
					            	if (result.getResponse() == -1005)
					            		errorCode = -3;
					                Log.d(TAG, "purchase failed. [" + sku + "] - " + result);
					                JniLib.onRequestCompleted(pCallbackID, -1, errorCode);
					            }
								else {	                				                
					                Log.d(TAG, "purchase successful. [" + sku + "]");
					        		// Recording the purchase in the cached inventory makes later
					        		// isPurchased and purchase calls see it as owned without
					        		// querying again.
					        		m_Inventory.addPurchase(purchase);
									String[] userData = new String[3];
									userData[0] = purchase.getOriginalJson();
									userData[1] = purchase.getSignature();
									userData[2] = "NEW_PURCHASE";
									
									JniLib.onRequestCompleted(pCallbackID, 0, userData);
					            }
							}
						}
					, developerPayload);
				} catch (IllegalStateException e ){
					// We DONT want to crash we want to fail
					JniLib.onRequestCompleted(pCallbackID, -1, 1);
				}
			} });			
		}
	}
	
	@Override
	public void consume(final String sku, final int pCallbackID) {
		if (m_Inventory == null) {
			if (m_DEBUG)
				Log.d(TAG, "consume. Inventory not initialized");
			JniLib.onRequestCompleted(pCallbackID, 0, null);
		}
		else
		{
			final Purchase purchase = m_Inventory.getPurchase(sku);
			if (purchase == null) {
				if (m_DEBUG)
					Log.d(TAG, "consume. SKU not found in inventory!");
				JniLib.onRequestCompleted(pCallbackID, -1, null);
			} else {
				m_Activity.runOnUiThread(new Runnable() { @Override public void run() {
					try {
						m_IABHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								if (result.isFailure()) {
									if (m_DEBUG)
										Log.d(TAG, "consume failed. [" + sku + "] - " + result);
									JniLib.onRequestCompleted(pCallbackID, -1, null);
								}
								else {
									if (m_DEBUG)
										Log.d(TAG, "consume successful. [" + sku + "]");
									// Removing the purchase lets purchase() start a new flow for
									// this SKU instead of restoring it.
									m_Inventory.erasePurchase(sku);
									JniLib.onRequestCompleted(pCallbackID, 0, null);
								}
							}
					 });
					} catch (IllegalStateException e ){
						// We DONT want to crash we want to fail
						JniLib.onRequestCompleted(pCallbackID, -1, 1);
					}
			    } });
			}
		}
	}
	
	@Override
	public void download(int callbackID, int progressCallbackID, String URL, String postData, String fileName, boolean withHeader) {
		DownloadFileToFileJob job = null;
		if (URL.contains("nvidia"))
		{
			// NVIDIA URLs get the file name appended, without post data or header
			if (m_DEBUG)
				Log.i("DownloadFileToFile", "Download from nvidia");
			
			job = new DownloadFileToFileJob(callbackID, progressCallbackID, URL + fileName, "", fileName, false );
		}
		else
			job = new DownloadFileToFileJob(callbackID, progressCallbackID, URL, postData, fileName, withHeader);
		
		JniLib.getJobManager().AddJob(job);
	}
	
	/**
	 * Reports the refunded SKU strings, or -1 with null when no inventory is cached.
	 */
	public void getAllRefundedSkus(final int pCallbackID) {
		if (m_Inventory == null)
			JniLib.onRequestCompleted(pCallbackID, -1, null);
		else
			JniLib.onRequestCompleted(pCallbackID, 0, m_Inventory.getAllRefundedSkus().toArray());
	}
	
	/**
	 * Returns an array of Purchase objects, one per owned SKU in getAllOwnedSkus order, or null
	 * when no inventory is cached.
	 */
	public Object getAllOwnedSKU() {
		if (m_Inventory == null)
		{
			return null;
		}
		else
		{
			List<String> skus = m_Inventory.getAllOwnedSkus();
			List<Purchase> result = new ArrayList<Purchase> ();
			for (int i = 0; i < skus.size(); i++) {
	            Purchase p = m_Inventory.getPurchase(skus.get(i));
	            result.add(p);
			}
			return result.toArray();
		}
	}
		
	
	/**
	 * Returns null when no inventory is cached; otherwise returns the inventory's getPurchase
	 * result, which callers elsewhere treat as null for an SKU that is not owned.
	 */
	public Purchase getPurchase(String iSKU)
	{
		if (m_DEBUG)
			Log.i(TAG, "Get Purchase info of "+ iSKU);
		
		if ( m_Inventory == null )
		{
			return null;
		}
		else
		{
			Purchase purchase = m_Inventory.getPurchase(iSKU);
			return purchase;
		}
	}
	
	
};

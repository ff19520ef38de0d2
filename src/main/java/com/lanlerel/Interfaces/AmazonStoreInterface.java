/*
 * Connects the Amazon in-app purchasing service to native callbacks. Requests go out through
 * PurchasingService and their replies arrive later on the PurchasingListener methods. Product-data
 * and purchase requests are tracked in mTransactions, which maps each RequestId to the native
 * callback it must complete. Purchase-update pages all report to the single
 * mQueryInventoryCallbackId. mInventory, keyed by SKU, is filled by queryInventory replies and
 * successful purchases, and consume, download, isPurchased and getAllOwnedSKU all read from it.
 * onCreate registers the listener and asks for the user id that later results carry.
 */
package com.lanlerel.Interfaces;

import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.Log;
import com.lanlerel.store.SkuInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonStoreInterface extends StoreInterface implements PurchasingListener
{
	/**
	 * Pairs an owned SKU with the current user id and its receipt id; getAllOwnedSKU returns an
	 * array of these.
	 */
	class PurchaseInfo
	{
		public String mSku;
		public String mUserId;
		public String mToken;

		PurchaseInfo(String sku, String userId, String token)
		{
			mSku = sku;
			mUserId = userId;
			mToken = token;
		}
	}

	private static boolean m_DEBUG = true;
	private static String m_TAG = "AmazonStore";

	/**
	 * Receipts keyed by SKU, where a later receipt for the same SKU replaces the earlier one. Only
	 * non-canceled receipts are put here, and queryInventory empties it before refilling.
	 */
	private Map<String, Receipt> mInventory = new HashMap<String, Receipt>();
	/**
	 * Pending product-data and purchase requests, each mapped to the native callback to complete;
	 * the response handler removes the entry when the reply arrives.
	 */
	private Map<RequestId, Integer> mTransactions = new HashMap<RequestId, Integer>();
	/**
	 * Set only by a successful onUserDataResponse; until then, results built here carry an empty
	 * user id.
	 */
	private String mUserID = "";
	/**
	 * Semicolon-terminated SKU list such as "a;b;", built up across every page of one
	 * purchase-updates query.
	 */
	private String mInventorySKUs = "";
	/**
	 * Only one inventory query is tracked, so a second queryInventory before the first finishes
	 * takes over this id.
	 */
	private int mQueryInventoryCallbackId;

	public String GetUserID()
	{
		return mUserID;
	}

	@Override
	public void consume(String sku, int callbackId)
	{
		// Marks the stored receipt fulfilled with Amazon. The receipt is not removed from
		// mInventory, so isPurchased keeps reporting the SKU until the inventory is next cleared.
		Receipt receipt = mInventory.get(sku);
		if ( receipt == null )
		{
			if (m_DEBUG) Log.d(m_TAG, "consume failed. receipt not found in the inventory");
			JniLib.onRequestCompleted(callbackId, -1, null);
			return;
		}
		
		try 
        {
        	// Success here means only that notifyFulfillment did not throw; nothing is read back
        	// from the store.
        	PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        	JniLib.onRequestCompleted(callbackId, 0, null);
        }
        catch (final Throwable e) 
        {
            Log.e(m_TAG, "Failed to grant consumable purchase, with error " + e.getMessage());
            JniLib.onRequestCompleted(callbackId, -1, null);
        }
		
	}

	@Override
	public void download(int callbackID, int progressCallbackID, String url,
			String postData, String fileName, boolean withHeader) 
	{
        try
        {
            // postData must be JSON with a "sku" key. Bad JSON or a missing key ends the job with -1
            // through the catch below.
            JSONObject jsonParams = new JSONObject(postData);
    		String productId = jsonParams.getString("sku");
    		Receipt receipt = mInventory.get(productId);
    		if ( receipt == null )
    		{
    			if (m_DEBUG) Log.i(m_TAG, "download failed, receipt not found in inventory for sku: " + productId);
    			JniLib.onJobFinished(callbackID, -1, null);
    			return;
    		}
    		
    		// Adds the receipt id, the user id and version 2 to the caller's JSON, so a body of
    		// {"sku":"x"} is sent with "purchaseToken", "userId" and "version" keys as well.
    		jsonParams.put("purchaseToken", receipt.getReceiptId());
    		jsonParams.put("userId", mUserID);
    		jsonParams.put("version", 2);
    		
            postData = jsonParams.toString();
        }
        catch (JSONException e)
        {
        	if (m_DEBUG) Log.d(m_TAG, "download failed, json error: " + e);
    		JniLib.onJobFinished(callbackID, -1, null);
    		return;
        }
        
        // The download is queued as a job and this method returns at once; callbackID is handed to
        // the job rather than completed here.
        DownloadFileToFileJob job = new DownloadFileToFileJob(callbackID, progressCallbackID, url, postData, fileName, withHeader);
        JniLib.getJobManager().AddJob(job);
        
        if (m_DEBUG) Log.i(m_TAG, "Started to download file from: " + url + " jobID: " + job.GetID());
	}

	/**
	 * Returns an Object[] holding one PurchaseInfo per SKU in mInventory, or an empty array when
	 * nothing is stored.
	 */
	public Object getAllOwnedSKU()
	{
		List<PurchaseInfo> result = new ArrayList<PurchaseInfo>();
		
		Set<Entry<String, Receipt>> set = mInventory.entrySet();
		Iterator<Entry<String, Receipt>> i = set.iterator();
		Map.Entry<String, Receipt> me;
		while (i.hasNext())
		{
			me = i.next();
			result.add(new PurchaseInfo(me.getKey(), mUserID, me.getValue().getReceiptId()));
		}
		
		return result.toArray();
	}

	@Override
	public boolean isAmazonStore() 
	{
		return true;
	}

	/**
	 * Completes with 0, the receipt id and the user id only for a stored, non-canceled receipt; a
	 * missing or canceled one gives -1.
	 */
	@Override
	public void isPurchased(String itemName, int callbackId)
	{
        if (m_DEBUG) Log.w(m_TAG, "isPurchased: " + itemName);
        Receipt receipt = mInventory.get(itemName);
        if (receipt == null)
        	JniLib.onRequestCompleted(callbackId, -1, null);
        else if (receipt.isCanceled())
        	JniLib.onRequestCompleted(callbackId, -1, null);
        else
        	JniLib.onRequestCompleted(callbackId, 0, new String[] { receipt.getReceiptId(), mUserID });
	}

	@Override
	public boolean isPurchased(String itemName) 
	{
        if (m_DEBUG) Log.w(m_TAG, "isPurchased: " + itemName);
        Receipt receipt = mInventory.get(itemName);
        if (receipt == null)
        	return false;
        else if (receipt.isCanceled())
        	return false;
        else
        	return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The listener has to be registered before any PurchasingService request so that replies
		// reach this object; the user-id reply arrives in onUserDataResponse.
		PurchasingService.registerListener(m_Activity, this);
		PurchasingService.getUserData();
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		// A reply whose request id was never recorded is still logged and processed, but no native
		// callback is completed for it.
		Integer callbackId = mTransactions.get(response.getRequestId());
		if ( callbackId == null )
			Log.d(m_TAG, "onProductDataResponse: CALLBACK NOT SET");
		else
			mTransactions.remove(response.getRequestId());

		if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status)
		{
			case SUCCESSFUL:
				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: successful.");

				final Set<String> unavailableSkus = response.getUnavailableSkus();
				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

				Map<String, Product> productList = response.getProductData();
				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: " + productList.size() + " sku info");

				List<SkuInfo> result = new ArrayList<SkuInfo>();
				
				Set<Entry<String, Product>> set = productList.entrySet();
				Iterator<Entry<String, Product>> i = set.iterator();
				Map.Entry<String, Product> me;
				SkuInfo skuInfo;
				while (i.hasNext())
				{
					me = i.next();
					// Each returned product becomes a SkuInfo holding Amazon's price string with 0
					// and "UNKNOWN"; unavailable SKUs are only counted and are left out of the
					// result.
					skuInfo = new SkuInfo(me.getKey());
					skuInfo.setPrice(me.getValue().getPrice(), 0, "UNKNOWN");
					result.add(skuInfo);

					if (m_DEBUG) Log.d(m_TAG, "querySkuInfo successful: " + me.getValue().getPrice() + " -> " + skuInfo.price + " " + skuInfo.priceLocale);
				}

				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: finished.");
				
		        if (callbackId != null)
            		JniLib.onRequestCompleted(callbackId, 0, result.toArray());
				break;
			case FAILED:
			case NOT_SUPPORTED:
				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: failed, should retry request");
				if (callbackId != null)
					JniLib.onRequestCompleted(callbackId, -1, null);
				break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		final RequestId requestId = purchaseResponse.getRequestId();
		// Failed responses come without user data.
		final String userId = purchaseResponse.getUserData() == null ? null : purchaseResponse.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		Integer callbackId = mTransactions.get(purchaseResponse.getRequestId());
		if ( callbackId == null )
			Log.d(m_TAG, "onProductDataResponse: CALLBACK NOT SET");
		else
			mTransactions.remove(purchaseResponse.getRequestId());

		if (m_DEBUG) Log.d(m_TAG, String.format("onPurchaseResponse: requestId (%s) userId (%s) purchaseRequestStatus (%s)",
				requestId.toString(), userId, status.toString()));

		Receipt receipt;

		switch (status)
		{
			case SUCCESSFUL:
				if (m_DEBUG) Log.d(m_TAG, "onPurchaseResponse: SUCCESS: receipt json: " + purchaseResponse.getReceipt().toJSON());

				receipt = purchaseResponse.getReceipt();
				// A canceled receipt is reported as failure and is not stored.
				if (receipt.isCanceled())
				{
        			if (callbackId != null)
        				JniLib.onRequestCompleted(callbackId, -1, null);
				}
				else
				{
					// Stored before the callback fires, so calls made from that callback already
					// see the purchase.
					mInventory.put(receipt.getSku(), receipt);
					
        			if (callbackId != null)
        				JniLib.onRequestCompleted(callbackId, 0, new String[] {receipt.getReceiptId(), userId, "NEW_PURCHASE"});
				}
				break;
			case ALREADY_PURCHASED:
				Log.d(m_TAG, "onPurchaseResponse: AlreadyPurchased, it should NOT happen!!!");

        		if (callbackId != null)
    				JniLib.onRequestCompleted(callbackId, -1, null);
				break;
			case INVALID_SKU:
				if (m_DEBUG) Log.d(m_TAG, "onPurchaseResponse: invalid SKU! onProductDataResponse should have disabled buy button already.");

        		if (callbackId != null)
    				JniLib.onRequestCompleted(callbackId, -1, null);
				break;
			case FAILED:
			case NOT_SUPPORTED:	
				Log.d(m_TAG, "onPurchaseResponse: failed so remove purchase request from local storage");

        		// Unlike the other failure cases, this passes -3 as the result object rather than
        		// null.
        		if (callbackId != null)
    				JniLib.onRequestCompleted(callbackId, -1, -3);
				break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Integer callbackId = mQueryInventoryCallbackId;

		if (m_DEBUG) Log.d(m_TAG, String.format("onPurchaseUpdatesResponse: requestId (%s) purchaseUpdatesResponseStatus (%s)",
				response.getRequestId().toString(), response.getRequestStatus()));

		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				// Purchase updates come in pages. Non-canceled receipts from every page are merged
				// into mInventory and mInventorySKUs, and the callback is completed only once
				// hasMore is false.
				for (final Receipt receipt : response.getReceipts())
				{
					if (receipt.isCanceled() == false)
					{
						mInventory.put(receipt.getSku(), receipt);
						mInventorySKUs += receipt.getSku()+";";
					}
				}
				if (response.hasMore())
				{
					// false asks for the next page of the same query instead of restarting from
					// the beginning.
					PurchasingService.getPurchaseUpdates(false);
				}
				else
        		{
        			if (callbackId != null)
        				JniLib.onRequestCompleted(callbackId, 0, mInventorySKUs);
        		}
				break;
			case FAILED:
			case NOT_SUPPORTED:	
				if (m_DEBUG) Log.d(m_TAG, "onProductDataResponse: failed, should retry request");

        		if (callbackId != null)
    				JniLib.onRequestCompleted(callbackId, -1, null);
				break;
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// The user id is requested again on every resume, and onUserDataResponse overwrites
		// mUserID on success.
		PurchasingService.getUserData();
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		Log.d(m_TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
				+ ") userIdRequestStatus: " + response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status)
		{
			case SUCCESSFUL:
				Log.d(m_TAG, String.format("onUserDataResponse: get user id (%s) marketplace (%s)", response.getUserData().getUserId(),
						response.getUserData().getMarketplace()));
				mUserID = response.getUserData().getUserId();
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(m_TAG, "onUserDataResponse failed, status code is " + status);
				break;

			default:
				break;
		}
	}

	@Override
	public void purchase(String itemName, String planId, final int callbackId)
	{
        // An SKU that is already owned and not canceled completes at once with "" as the third
        // item, without contacting the store.
        if (isPurchased(itemName))
        {
        	Receipt receipt = mInventory.get(itemName);
        	JniLib.onRequestCompleted(callbackId, 0, new String[] { receipt.getReceiptId(), mUserID, "" });
        }
        else
        {
    		// purchase returns its RequestId at once; onPurchaseResponse later finds the callback
    		// through this id.
    		mTransactions.put(PurchasingService.purchase(itemName), callbackId);
        }
	}

	@Override
	public void queryInventory(int callbackId) 
	{
		if (m_DEBUG) Log.w(m_TAG, "queryInventory");
		// Clearing first means that until the reply arrives, isPurchased, consume and download all
		// see an empty inventory.
		mInventorySKUs = "";
		mInventory.clear();
		
		mQueryInventoryCallbackId = callbackId;
		// true restarts from the first page, so the cleared inventory is rebuilt from the full
		// purchase history.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void querySkuInfo(String itemName, int callbackId) 
	{
		if (m_DEBUG) Log.w(m_TAG, "querySkuInfo: " + itemName);
        final Set<String> skus = new HashSet<String>();
        skus.add(itemName);
        // The product-data reply arrives in onProductDataResponse, which completes callbackId with
        // a single-entry SkuInfo array on success.
        mTransactions.put(PurchasingService.getProductData(skus), callbackId);
	}

	@Override
	public void querySkuListInfo(String[] itemNames, int callbackId)
	{
		if (m_DEBUG) Log.w(m_TAG, "isPurchased: " + itemNames);
        // Duplicate names collapse in the set, so each SKU is requested once.
        final Set<String> skus = new HashSet<String>();
        for ( int i = 0; i < itemNames.length; i++ )
        {
            skus.add(itemNames[i]);
        }
        mTransactions.put(PurchasingService.getProductData(skus), callbackId);
	}
}

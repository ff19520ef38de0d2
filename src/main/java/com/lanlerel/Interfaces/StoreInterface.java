/*
 * Declares what a store must provide for the engine: each asynchronous request carries a callback
 * id that its answer is matched to, isPurchased also has a blocking form that returns directly,
 * and download takes a second id for progress ticks. getTypeName fixes the lookup key for every
 * subclass.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

/**
 * The store the engine reaches as getInterface("Store"). Results go back through
 * JniLib.onRequestCompleted, downloads through JniLib.onJobFinished.
 */
public abstract class StoreInterface extends PXInterface
{
	public abstract void isPurchased(String sku, int callbackId);
	public abstract boolean isPurchased(String sku);
	public abstract void queryInventory(int callbackId);
	public abstract void querySkuInfo(String sku, int callbackId);
	public abstract void querySkuListInfo(String[] skus, int callbackId);
	public abstract void purchase(String sku, String payload, int callbackId);
	public abstract void consume(String sku, int callbackId);
	public abstract void download(int callbackID, int progressCallbackID, String url, String postData, String fileName, boolean withHeader);

	/**
	 * The base answer is false; a subclass may override it.
	 */
	public boolean isAmazonStore()
	{
		return false;
	}

	@Override
	public String getTypeName()
	{
		return "Store";
	}
}

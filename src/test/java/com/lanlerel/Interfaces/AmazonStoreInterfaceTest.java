/*
 * Drives the Amazon store component by calling its listener methods directly with responses built
 * through the SDK's builders, then reading the engine's received calls. A request that waits on an
 * answer is matched by peeking at the store's private map of outstanding request ids. Each test
 * starts from a fresh launch, so owned receipts and the user id come only from the pages and user
 * data that the test itself feeds in.
 */
package com.lanlerel.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store as the engine calls it on getInterface("Store"), with the Appstore's answers played
 * through the SDK's builders.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreInterfaceTest {
	private MainActivity activity;
	private AmazonStoreInterface store;

	@Before
	public void launch() {
		activity = Engine.launch().get();
		store = (AmazonStoreInterface) activity.getInterface("Store");
	}

	/**
	 * The receipt id is the sku prefixed with r, so sku a yields ra; a non-null cancel date marks
	 * the receipt as canceled.
	 */
	private static Receipt receipt(String sku, Date canceled) {
		return new ReceiptBuilder().setSku(sku).setReceiptId("r" + sku).setProductType(ProductType.ENTITLED)
				.setPurchaseDate(new Date()).setCancelDate(canceled).build();
	}

	/**
	 * Feeds one page of purchase updates for user u1; setting more to true tells the store that
	 * further pages follow.
	 */
	private void page(boolean more, Receipt... receipts) {
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user("u1"))
				.setReceipts(Arrays.asList(receipts)).setHasMore(more).build());
	}

	private void userData(UserDataResponse.RequestStatus status, UserData user) {
		store.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(user).build());
	}

	private static UserData user(String id) {
		return new UserDataBuilder().setUserId(id).setMarketplace("US").build();
	}

	/** The request id the store sent and waits on. */
	private RequestId pending() throws Exception {
		// Reflection reads the store's private map. The first key is meaningful only while exactly
		// one request is outstanding, and an empty map makes next() throw.
		Field f = AmazonStoreInterface.class.getDeclaredField("mTransactions");
		f.setAccessible(true);
		return (RequestId) ((Map<?, ?>) f.get(store)).keySet().iterator().next();
	}

	private String purchase(String sku, int id, PurchaseResponse.RequestStatus status, Receipt receipt, UserData user) throws Exception {
		store.purchase(sku, null, id);
		store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(pending()).setRequestStatus(status)
				.setUserData(user).setReceipt(receipt).build());
		// The trailing space keeps id 1 from matching a call for 10 or 14.
		return Engine.await("onRequestCompleted " + id + " ");
	}

	@Test
	public void theAppstoreAnswersReachTheSdksReceiver() {
		Intent answer = new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(activity.getPackageName());
		List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(answer, 0);
		assertEquals("com.amazon.device.iap.ResponseReceiver", receivers.get(0).activityInfo.name);
	}

	@Test
	public void userIdFromTheLastSuccessfulUserData() {
		userData(UserDataResponse.RequestStatus.SUCCESSFUL, user("u1"));
		// A failed answer with no user data leaves the earlier id in place, and the activity
		// reports that same value as its user name.
		userData(UserDataResponse.RequestStatus.FAILED, null);
		assertEquals("u1", store.GetUserID());
		assertEquals("u1", activity.getUserName());
	}

	@Test
	public void queryInventoryAnswersOnceAfterTheLastPage() {
		store.queryInventory(1);
		page(true, receipt("a", null), receipt("c", new Date()));
		// While more pages are pending, nothing is reported for callback 1.
		assertFalse(Engine.calls().toString().contains("onRequestCompleted 1 "));
		page(false, receipt("b", null));
		// The answer lists owned skus, each followed by a semicolon; c is left out because its
		// receipt carries a cancel date.
		assertEquals("onRequestCompleted 1 0 a;b;", Engine.await("onRequestCompleted 1 "));
		assertFalse(store.isPurchased("c"));
	}

	@Test
	public void isPurchasedBothForms() {
		page(false, receipt("a", null));
		store.isPurchased("a", 2);
		store.isPurchased("z", 3);
		// An owned sku answers status 0 with its receipt id, while an unknown one answers -1 with
		// a null result.
		assertEquals("onRequestCompleted 2 0 [ra, ]", Engine.await("onRequestCompleted 2 "));
		assertEquals("onRequestCompleted 3 -1 null", Engine.await("onRequestCompleted 3 "));
		assertTrue(store.isPurchased("a"));
		assertFalse(store.isPurchased("z"));
	}

	@Test
	public void purchaseOwnedFromReceiptElseFromTheResponse() throws Exception {
		page(false, receipt("a", null));
		// An owned sku is answered from the stored receipt without the test supplying any purchase
		// response.
		store.purchase("a", null, 4);
		assertEquals("onRequestCompleted 4 0 [ra, , ]", Engine.await("onRequestCompleted 4 "));
		// A new purchase is answered from the response, with the receipt id, the response's user
		// id and the NEW_PURCHASE kind.
		assertEquals("onRequestCompleted 5 0 [rn, u2, NEW_PURCHASE]",
				purchase("n", 5, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("n", null), user("u2")));
		assertTrue(store.isPurchased("n"));
	}

	@Test
	public void purchaseResponseStatuses() throws Exception {
		// A successful response whose receipt is canceled still fails with -1 and does not mark
		// the sku owned.
		assertEquals("onRequestCompleted 6 -1 null",
				purchase("x", 6, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("x", new Date()), user("u")));
		assertFalse(store.isPurchased("x"));
		assertEquals("onRequestCompleted 7 -1 null", purchase("x", 7, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null, user("u")));
		assertEquals("onRequestCompleted 8 -1 null", purchase("x", 8, PurchaseResponse.RequestStatus.INVALID_SKU, null, user("u")));
		// As the SDK answers when no Appstore is there: no user data.
		assertEquals("onRequestCompleted 9 -1 -3", purchase("x", 9, PurchaseResponse.RequestStatus.FAILED, null, null));
	}

	@Test
	public void responseForAnUnknownRequestIsProcessedButGoesNowhere() throws Exception {
		// The response's receipt is recorded as owned even though no request id matches, but
		// nothing reaches the engine.
		store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user("u")).setReceipt(receipt("a", null)).build());
		assertTrue(store.isPurchased("a"));
		assertFalse(Engine.calls().toString().contains("onRequestCompleted"));
		store.purchase("b", null, 10);
		RequestId id = pending();
		// Answering the same request twice must complete callback 10 only once.
		for (int i = 0; i < 2; i++)
			store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(id)
					.setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build());
		assertEquals(1, Collections.frequency(Engine.calls(), "onRequestCompleted 10 -1 -3"));
	}

	@Test
	public void consumeNotifiesFulfillment() {
		page(false, receipt("a", null));
		store.consume("a", 11);
		store.consume("z", 12);
		// Consuming an owned sku reports 0 and an unknown one reports -1, both with a null result.
		assertEquals("onRequestCompleted 11 0 null", Engine.await("onRequestCompleted 11 "));
		assertEquals("onRequestCompleted 12 -1 null", Engine.await("onRequestCompleted 12 "));
	}

	@Test
	public void querySkuInfoParsesThePrice() throws Exception {
		store.querySkuInfo("a", 13);
		Map<String, Product> products = new HashMap<String, Product>();
		products.put("a", new ProductBuilder().setSku("a").setProductType(ProductType.ENTITLED).setDescription("d")
				.setPrice("$0.99").setSmallIconUrl("i").setTitle("t").build());
		store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(pending()).setProductData(products)
				.setUnavailableSkus(new HashSet<String>()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).build());
		// From $0.99 the store derives the numeric price 0.99, the locale symbol $ and the format
		// $%n, while the ISO fields stay at 0.0 and UNKNOWN.
		assertEquals("onRequestCompleted 13 0 [SkuInfo{sku=a, price=$0.99, numericPrice=0.99, priceLocale=$, priceFormat=$%n, isoPrice=0.0, isoCurrency=UNKNOWN}]",
				Engine.await("onRequestCompleted 13 "));
		store.querySkuListInfo(new String[] { "a", "b" }, 14);
		// A failed product answer fails the whole list query with -1 and no result.
		store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(pending())
				.setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
		assertEquals("onRequestCompleted 14 -1 null", Engine.await("onRequestCompleted 14 "));
	}

	@Test
	public void downloadPostsTheOwnedReceipt() throws Exception {
		page(false, receipt("a", null));
		userData(UserDataResponse.RequestStatus.SUCCESSFUL, user("u1"));
		// StringBuffer is used because the handler appends on the server's own thread while the
		// test reads the body after await.
		final StringBuffer body = new StringBuffer();
		// Port 0 asks for any free port, and the download URL below reads the chosen port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			store.download(15, 0, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "{\"sku\":\"a\"}", "a.bin", false);
			Engine.await("onJobFinished 15 0");
		} finally {
			server.stop(0);
		}
		JSONObject post = new JSONObject(body.toString());
		// The posted JSON carries the sku from the post data, that sku's receipt id as purchase
		// token, the user id from user data and version 2.
		assertEquals("a ra u1 2", post.get("sku") + " " + post.get("purchaseToken") + " " + post.get("userId") + " " + post.get("version"));
		// Unparseable post data and a sku with no receipt both finish the job with -1 and no
		// result.
		store.download(16, 0, "http://127.0.0.1:1/", "{", "b.bin", false);
		store.download(17, 0, "http://127.0.0.1:1/", "{\"sku\":\"z\"}", "b.bin", false);
		assertEquals("onJobFinished 16 -1 null", Engine.await("onJobFinished 16 "));
		assertEquals("onJobFinished 17 -1 null", Engine.await("onJobFinished 17 "));
	}

	@Test
	public void getAllOwnedSKU() {
		page(false, receipt("a", null));
		AmazonStoreInterface.PurchaseInfo info = (AmazonStoreInterface.PurchaseInfo) ((Object[]) store.getAllOwnedSKU())[0];
		// The user id stays empty for a receipt loaded from purchase updates, even though that
		// page named user u1.
		assertEquals("a ra ", info.mSku + " " + info.mToken + " " + info.mUserId);
	}
}

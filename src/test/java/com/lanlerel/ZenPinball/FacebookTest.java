/*
 * Drives the FacebookInterface of a launched MainActivity through the Facebook SDK, with Graph
 * answering every https call in-process. Sessions are opened either from a fixed "tok" access
 * token or by handing a fake LoginActivity result back to the activity. Web dialogs are answered
 * by sending a redirect URL to the WebView client. The SDK finishes its work on the main looper,
 * so the helpers idle it until a Graph request or dialog appears. Each test then checks the
 * callback line from Engine.await together with the paths and queries Graph recorded.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The Facebook jobs as the engine calls them, against the SDK with an in-process Graph.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MainActivity activity;
	private FacebookInterface fb;

	@Before
	public void launch() {
		// Graph is installed before the launch; each install clears the replies and requests left
		// by the previous test.
		Graph.install();
		activity = Engine.launch().get();
		fb = (FacebookInterface) activity.getInterface("Facebook");
	}

	@After
	public void signOut() {
		// the SDK caches the token for the next test's session
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// Setting the active session to null makes the next test start with no open session.
		Session.setActiveSession(null);
	}

	private static AccessToken token() {
		// Only the token string is set; the remaining arguments are passed as null.
		return AccessToken.createFromExistingAccessToken("tok", null, null, null, null);
	}

	private void signIn() {
		Session.openActiveSessionWithAccessToken(activity, token(), null);
	}

	/** Idles the main looper until found gives a value. */
	private static <T> T until(Supplier<T> found) {
		// Gives up after 10 seconds. Each pass idles the main looper first, so that posted SDK
		// callbacks run before found is checked again.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = found.get();
			if (value != null)
				return value;
		}
		// The failure message lists every request Graph saw, so a path or query that did not match
		// can be spotted.
		throw new AssertionError("timed out; Graph got " + Graph.requests);
	}

	/** The request Graph got that contains all the parts. */
	private static String graph(String... parts) {
		// A request matches only when it contains every part; until keeps retrying while none
		// does.
		return until(() -> Graph.requests.stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).findFirst().orElse(null));
	}

	/** The result LoginActivity hands back after the user signed in. */
	private static Intent signedIn() throws Exception {
		// The SDK's result classes are not public, so reflection builds a token result with a null
		// request and the fixed token.
		Method result = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
				Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
		result.setAccessible(true);
		// LoginActivity hands its result back under this extra key.
		return new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result.invoke(null, null, token()));
	}

	/** Answers the LoginActivity the session started, as the user would; returns its login behaviour. */
	private String answerLogin(int result, Intent data) {
		// Idling first lets the session actually start LoginActivity before the next started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(activity).receiveResult(login, result, data);
		// The action holds the login behaviour; one test checks it for "SSO_ONLY".
		return login.getAction();
	}

	/** The WebView of the WebDialog shown. */
	private static WebView dialog() throws Exception {
		// WebDialog keeps its WebView in a private field, so reflection reads it from the dialog
		// once it is showing.
		Field web = WebDialog.class.getDeclaredField("webView");
		web.setAccessible(true);
		return (WebView) web.get(until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a WebDialog that is showing counts; other dialogs and closed ones make until
			// keep waiting.
			return d instanceof WebDialog && d.isShowing() ? d : null;
		}));
	}

	private static void answer(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private static String me() {
		// Registers the two replies a user lookup needs and returns the FBUser text up to its
		// app-user-id JSON, which each caller appends.
		Graph.reply("/me", "{\"id\":\"5\",\"name\":\"Ann\"}");
		Graph.reply("/me/ids_for_business", "{\"data\":[{\"id\":\"9\",\"app\":{\"id\":\"111\"}}]}");
		return "FBUser{mID=5, mName=Ann, mUserInfoJson={\"id\":\"5\",\"name\":\"Ann\"}, mAuthToken=tok, mAppUserIdJson=";
	}

	@Test
	public void loginQuietReportsTheUserAndItsBusinessIds() {
		signIn();
		String user = me();
		fb.login(3, true, "email");
		// The business id 9 for app 111 appears as "9|amazon" under key 111.
		assertEquals("onRequestCompleted 3 0 " + user + "{\"111\":\"9|amazon\"}}", Engine.await("onRequestCompleted 3"));
		assertTrue(graph("/me?").contains("fields=id,name,first_name,middle_name,last_name,email&"));
		// no business ids: this app's id maps to the user
		Graph.reply("/me/ids_for_business", "{\"data\":[]}");
		fb.getUserData(4);
		// With an empty business list, this app's own id maps to the user id 5.
		assertEquals("onRequestCompleted 4 0 " + user + "{\"" + AppConfig.app_id + "\":\"5|amazon\"}}",
				Engine.await("onRequestCompleted 4"));
	}

	@Test
	public void loginInteractiveGoesThroughLoginActivity() throws Exception {
		fb.login(7, false, "");
		// A cancelled login reports -1 with 0.
		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals("onRequestCompleted 7 -1 0", Engine.await("onRequestCompleted 7"));

		String user = me();
		fb.login(8, false, "");
		// A login that succeeds then fetches the user, so the result starts with the same FBUser
		// text as the quiet login.
		answerLogin(Activity.RESULT_OK, signedIn());
		assertTrue(Engine.await("onRequestCompleted 8").startsWith("onRequestCompleted 8 0 " + user));
	}

	@Test
	public void logoutSignsOut() {
		signIn();
		assertTrue(fb.isConnected());
		fb.logout();
		assertFalse(fb.isConnected());
		// After logout the jobs fail with -1 and null.
		fb.getAppRequestList(30);
		assertEquals("onRequestCompleted 30 -1 null", Engine.await("onRequestCompleted 30"));
	}

	@Test
	public void logoutAfterStartClosesTheSessionTheDeviceOpens() throws Exception {
		fb.logoutAfterStart();
		// only a login the device completes without a web dialog
		assertEquals("SSO_ONLY", answerLogin(Activity.RESULT_OK, signedIn()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(fb.isConnected());
	}

	@Test
	public void getFriendsByTypeWithEmptyAndFailedLists() {
		signIn();
		Graph.reply("/me/invitable_friends", "{\"data\":[{\"id\":\"a1\",\"name\":\"Ann\"}]}");
		Graph.reply("/me/friends", "{\"data\":[]}");
		// the interface hands (type, limit, callback ID) on as it gets them
		fb.getFriends(2, 5, 8);
		// Type 2 reads invitable_friends, and a limit of 5 becomes limit=5 in the query.
		assertEquals("onRequestCompleted 8 0 [FBFriend{mID=a1, mName=Ann}]", Engine.await("onRequestCompleted 8"));
		assertTrue(graph("invitable_friends").contains("limit=5"));
		fb.getFriends(1, 0, 9);
		// An empty data list succeeds with null, and a limit of 0 adds no limit parameter.
		assertEquals("onRequestCompleted 9 0 null", Engine.await("onRequestCompleted 9"));
		assertFalse(graph("/me/friends").contains("limit"));
		// With no reply, Graph answers 400 with an error body, and the job reports -1.
		Graph.replies.remove("/me/friends");
		fb.getFriends(0, 0, 10);
		assertEquals("onRequestCompleted 10 -1 null", Engine.await("onRequestCompleted 10"));
	}

	@Test
	public void getAvatarDownloadsTheRgbaPicture() throws Exception {
		signIn();
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000);
		image.setRGB(1, 0, 0xFF0000FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Raw bytes go straight into replies because reply only takes text.
		Graph.replies.put("/u1/picture", png.toByteArray());
		fb.getAvatar("u1", 2, 1, 11);
		// After the 0, 2, 0, 1 size prefix come a red pixel and a blue pixel in RGBA.
		assertEquals("onJobFinished 11 0 Result{m_Data=[0, 2, 0, 1, -1, 0, 0, -1, 0, 0, -1, -1], m_JobID=11, m_ErrorCode=0}",
				Engine.await("onJobFinished 11"));
		// The requested size goes into the picture query as height and width.
		assertTrue(graph("/u1/picture").contains("height=1&width=2"));
	}

	@Test
	public void postStatusLeavesOutEmptyFieldsAndReportsACancel() throws Exception {
		signIn();
		// the interface's picture goes to the handler's description, its description to picture
		fb.postStatus("Hi", "http://x/l", "", "pic", "desc", 12);
		WebView web = dialog();
		String url = Uri.decode(shadowOf(web).getLastLoadedUrl());
		for (String param : new String[] {"name=Hi&", "link=http://x/l&", "description=pic&", "picture=desc&"})
			assertTrue(url, url.contains(param));
		// An empty caption leaves the caption parameter out of the dialog URL.
		assertFalse(url.contains("caption"));
		// A redirect with a post_id counts as success.
		answer(web, "fbconnect://success?post_id=1");
		assertEquals("onRequestCompleted 12 0 null", Engine.await("onRequestCompleted 12"));
		fb.postStatus("Hi", "", "", "", "", 13);
		// A success redirect without a post_id is reported as a user cancel with error code 0.
		answer(dialog(), "fbconnect://success");
		assertEquals("onRequestCompleted 13 -1 FBError{mErrorCode=0, mErrorMessage=User canceled}",
				Engine.await("onRequestCompleted 13"));
	}

	@Test
	public void postRequestShowsTheRequestDialog() throws Exception {
		signIn();
		fb.postRequest("Play", 3, 7, "u2");
		String url = Uri.decode(shadowOf(dialog()).getLastLoadedUrl());
		// The two ints become a one-entry JSON object, {"3":"7"}, in the request's data parameter.
		for (String param : new String[] {"message=Play&", "data={\"3\":\"7\"}&", "to=u2&"})
			assertTrue(url, url.contains(param));
	}

	@Test
	public void appRequestsAreListedAndDeleted() {
		signIn();
		// Each request's data is itself a JSON string. The result flattens each request into id,
		// key and value, giving r1, 3, 7, then r2, 4, 1.
		Graph.reply("/me/apprequests", "{\"data\":[{\"id\":\"r1\",\"data\":\"{\\\"3\\\":\\\"7\\\"}\"},{\"id\":\"r2\",\"data\":\"{\\\"4\\\":\\\"1\\\"}\"}]}");
		fb.getAppRequestList(15);
		assertEquals("onRequestCompleted 15 0 [r1, 3, 7, r2, 4, 1]", Engine.await("onRequestCompleted 15"));
		fb.deleteRequest("r1");
		fb.deleteRequest("r2");
		// These checks only wait for the DELETE requests to appear; until fails the test after 10
		// seconds if one never does.
		graph("DELETE /v2.2/r1?");
		graph("DELETE /v2.2/r2?");
	}

	@Test
	public void achievementsAreCreatedAndDeleted() {
		signIn();
		String app = "/v2.2/" + AppConfig.app_id + "/achievements";
		// two calls in a row each keep their own achievement
		for (int ach = 7; ach <= 8; ach++) {
			fb.createAchievement(ach);
			fb.deleteAchievement(ach);
			fb.createAchievementForUser(ach);
			fb.deleteAchievementFromUser(ach);
		}
		// Every method and path must be seen once for each of the two achievement pages.
		for (String request : new String[] {"POST " + app, "DELETE " + app, "POST /v2.2/me/achievements", "DELETE /v2.2/me/achievements"})
			for (String ach : new String[] {"storage/7.html", "storage/8.html"})
				graph(request, ach);
	}

	@Test
	public void achievementsAreUnlockedAndRead() {
		signIn();
		Graph.reply("/me/achievements", "{\"success\":true}");
		fb.unlockAchievement(9, 13);
		assertEquals("onRequestCompleted 13 0 null", Engine.await("onRequestCompleted 13"));
		// Unlocking posts an achievement URL whose id query is the unlocked id.
		assertTrue(graph("POST /v2.2/me/achievements").contains("pvz_achievement.php?id=9"));
		// only this app's achievements count
		Graph.reply("/me/achievements", "{\"data\":[{\"application\":{\"id\":\"" + AppConfig.app_id
				+ "\"},\"data\":{\"achievement\":{\"url\":\"http://x/a.php?id=7\"}}},"
				+ "{\"application\":{\"id\":\"2\"},\"data\":{\"achievement\":{\"url\":\"http://x/a.php?id=8\"}}}]}");
		fb.getUserAchievements(14);
		// The entry whose application id differs is dropped, and 7 is read from the id query of
		// the URL.
		assertEquals("onRequestCompleted 14 0 [FBAchi{mID=7}]", Engine.await("onRequestCompleted 14"));
		Graph.reply("/" + AppConfig.app_id + "/achievements",
				"{\"data\":[{\"url\":\"http://x/12.html\"},{\"url\":\"http://x/pvz_achievement.php?id=9\"}]}");
		fb.readAchievements();
		// readAchievements only logs what it finds. Ids come from both URL forms: "12.html" gives
		// 12 and "?id=9" gives 9.
		until(() -> ShadowLog.getLogsForTag("FacebookHandler").stream()
				.filter(l -> l.msg.equals("Found achievementID: 9")).findFirst().orElse(null));
		assertTrue(ShadowLog.getLogsForTag("FacebookHandler").stream().anyMatch(l -> l.msg.equals("Found achievementID: 12")));
	}

	@Test
	public void withoutAnOpenSessionTheJobsFail() {
		assertFalse(fb.isConnected());
		fb.login(20, true, "");
		fb.getFriends(0, 0, 21);
		fb.getUserAchievements(22);
		fb.unlockAchievement(1, 23);
		fb.getAppRequestList(24);
		fb.getAvatar("u1", 1, 1, 25);
		// The first five jobs report through onRequestCompleted with -1 and null; the avatar job
		// reports through onJobFinished with 1.
		for (int id = 20; id < 25; id++)
			assertEquals("onRequestCompleted " + id + " -1 null", Engine.await("onRequestCompleted " + id));
		assertEquals("onJobFinished 25 1 null", Engine.await("onJobFinished 25"));
	}
}

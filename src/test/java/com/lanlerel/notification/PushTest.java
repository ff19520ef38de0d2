/*
 * Exercises the ADM push path under Robolectric. A RECEIVE broadcast starts AdmReceiver as a
 * service, which schedules an alarm about a second ahead. When the alarm fires, the
 * "id;message;payload" text reaches the engine if the game is running; otherwise a notification is
 * posted, and cached or claimed messages reach the engine later. Setup makes a PKCS12 key store
 * both key and trust source for HttpsURLConnection, so the registration upload reaches a local
 * HttpsServer. reset clears the static cache, running flag and game focus before and after each
 * test. Local NotificationsService alarms, disabling push, store links and the cache file's hash
 * check are covered as well.
 */
package com.lanlerel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;
import com.lanlerel.PortalPinball.R;
import com.lanlerel.ZenPinball.AppConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Push (ADM): registration, messages through AdmReceiver's alarm to NotificationInstance, cache, local alarms. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** The push host's TLS: a certificate for www.push-host.example, which the hosts file puts on 127.0.0.1. */
	private SSLContext m_PushHost;
	/**
	 * The default factory saved here is put back after each test, because the replacement is
	 * process-wide.
	 */
	private SSLSocketFactory m_Trusted;

	@Before
	public void trustThePushHost() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/push-host.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same key store also serves as the trust store, so the push host's own certificate is
		// trusted.
		trustManagers.init(keys);
		m_PushHost = SSLContext.getInstance("TLS");
		m_PushHost.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		m_Trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(m_PushHost.getSocketFactory());
	}

	@After
	public void trustAsBefore() {
		HttpsURLConnection.setDefaultSSLSocketFactory(m_Trusted);
	}

	@Before
	@After
	public void reset() {
		// These statics outlive a test, so leftovers would leak into the next one without this
		// reset.
		GcmCache.m_GcmCache.clear();
		NotificationInstance.m_AppRunning = false;
		AdmService.SetGameFocused(false);
	}

	/** Runs what ADM's receiver started in AdmReceiver, as Android runs an IntentService. */
	private void runStartedServices() {
		// Idling delivers the pending broadcast, so the services it starts are queued before they
		// are read.
		shadowMainLooper().idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each started intent gets a fresh service instance, created and then started with
			// flags 0 and start id 1.
			ServiceController<AdmReceiver> service = Robolectric.buildService(AdmReceiver.class, intent).create().startCommand(0, 1);
			// IntentService work runs on its own looper thread, whose name starts with
			// "IntentService". Idling those loopers runs the handler before destroy shuts the
			// thread down.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper.getThread().getName().startsWith("IntentService"))
					shadowOf(looper).idle();
			service.destroy();
		}
	}

	/** ADM delivers a message to the app; AdmReceiver sets an alarm for it. */
	private void deliver(String id, String disposable, String payload) {
		// The registration service started on launch is dropped, so only this message's service
		// runs.
		shadowOf(app).clearStartedServices(); // the registration has a test of its own
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("i", id).putExtra("d", disposable).putExtra("p", payload).putExtra("notification_title", "Pinball")
				.putExtra("notification_message", "hi " + id).putExtra("package_name", app.getPackageName()));
		runStartedServices();
	}

	/** A message delivered; its alarm, about a second ahead, goes off. */
	private void message(String id, String disposable, String payload) {
		deliver(id, disposable, payload);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm must be more than 0 and at most 1000 ms ahead of now.
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead + "", ahead > 0 && ahead <= 1000);
		alarms.fireAlarm(alarm);
		shadowMainLooper().idle();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private static AdmService push(MainActivity activity) {
		return (AdmService) activity.getService("PushNotificationService");
	}

	private static List<String> pushes() {
		List<String> calls = Engine.calls();
		calls.removeIf(call -> !call.startsWith("ProcessPushNotification"));
		return calls;
	}

	@Test
	public void registersWithAdmOnStartAndKeepsTheId() throws Exception {
		// Port 443 is used because the registration URL uses the default https port.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(m_PushHost));
		BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
		server.createContext("/push_notification/register_token.php", exchange -> {
			uploads.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			Engine.launch();
			runStartedServices();
			String id = new ADM(app).getRegistrationId();
			assertNotNull(id);
			assertEquals(id, prefs().getString("registration_id", null));
			// The upload is a form POST with an empty device field, this package, the token and
			// platform=amazon.
			assertEquals("POST device=&package=com.lanlerel.PortalPinball&token=" + id + "&platform=amazon", uploads.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void messageWhileRunningGoesToTheEngine() {
		Engine.launch();
		message("m1", "\"0\"", "pl");
		// The engine gets the id, the notification message and the payload joined with semicolons.
		assertEquals("ProcessPushNotification m1;hi m1;pl", Engine.await("ProcessPushNotification"));
	}

	@Test
	public void messageWhileAwayPostsANotificationThatOpensTheGameWithItsPayload() {
		// No game is launched here, so the message becomes a notification instead of an engine
		// call.
		message("m2", "\"0\"", "pl");
		Notification notification = notification();
		assertEquals(R.drawable.notification_icon_small, notification.icon);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		AdmService push = push(Robolectric.buildActivity(MainActivity.class, open).setup().get());
		assertEquals("m2", push.IsGameStartedViaPushNotification());
		// The id is handed out once; a second call returns an empty string.
		assertEquals("", push.IsGameStartedViaPushNotification());
	}

	@Test
	public void cachedMessagesReachTheEngineOnceAndClaimedOnesLeaveTheCache() {
		message("a", "\"0\"", "p");
		ActivityController<MainActivity> game = Engine.launch();
		// Message a was cached before launch and is claimed here; b then arrives while the game is
		// paused.
		push(game.get()).claimNotification("a");
		game.pause();
		message("b", "\"0\"", "q");
		game.resume();
		push(game.get()).checkPushPayload();
		assertEquals(Arrays.asList("ProcessPushNotification a;hi a;p", "ProcessPushNotification b;hi b;q"), pushes());
		// Both messages reached the engine once, but only the unclaimed b stays in the cache.
		assertEquals(Arrays.asList("b;hi b;q"), GcmCache.m_GcmCache);
	}

	@Test
	public void localAlarmsRunUntilPushIsDisabledThenNothingIsShownOrCached() {
		ActivityController<MainActivity> game = Engine.launch();
		NotificationsService local = new NotificationsService(game.get(), AppConfig.NOTIFICATION_ICON_LARGE, AppConfig.NOTIFICATION_ICON_SMALL);
		local.onCreate(null);
		local.setNotification("Once", "Play", 60, false, 0);
		// An interval of 3600 is stored as 3600000 ms on the repeating alarm, while the one-off
		// alarm has an interval of 0.
		local.setNotification("Hourly", "Play", 60, true, 3600);
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(0, set.get(0).interval);
		assertEquals(3600000, set.get(1).interval);

		// Disabling push saves the flag and cancels every scheduled alarm, local ones included.
		push(game.get()).setPushNotificationsEnabled(false);
		assertFalse(prefs().getBoolean("push_enabled", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		game.pause();
		message("x", "\"0\"", "p");
		// With push disabled, a message that arrives while paused is neither shown nor cached.
		assertNull(notification());
		assertTrue(GcmCache.m_GcmCache.isEmpty());
	}

	@Test
	public void messagesArrivingTogetherKeepTheirAlarmsBesideALocalOne() {
		ActivityController<MainActivity> game = Engine.launch();
		NotificationsService local = new NotificationsService(game.get(), 0, 0);
		local.onCreate(null);
		local.setNotification("Once", "Play", 60, false, 0);
		deliver("p1", "\"0\"", "a");
		deliver("p2", "\"0\"", "b");
		// Each delivered message keeps its own alarm beside the local one, making three.
		assertEquals(3, alarms.getScheduledAlarms().size());
		// The two earliest alarms are fired, and the engine then gets p1 before p2.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowMainLooper().idle();
		assertEquals(Arrays.asList("ProcessPushNotification p1;hi p1;a", "ProcessPushNotification p2;hi p2;b"), pushes());
	}

	@Test
	public void onlyAQuotedZeroMakesAMessageReachTheEngine() {
		Engine.launch();
		// A bare 0, a 1 and a quoted "0" are sent as the d extra; only the quoted form reaches the
		// engine and the cache.
		message("bare", "0", "p");
		message("one", "1", "p");
		message("quoted", "\"0\"", "p");
		assertEquals(Arrays.asList("ProcessPushNotification quoted;hi quoted;p"), pushes());
		assertEquals(Arrays.asList("quoted;hi quoted;p"), GcmCache.m_GcmCache);
	}

	@Test
	public void anSTokenInThePayloadOpensTheStorePage() {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.store";
		store.activityInfo.name = "Store";
		// A resolvable store activity for this market URI lets the notification point at it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.game")), store);
		// The s token in the payload is followed by the package whose store page the notification
		// opens.
		message("m3", "1", "x s com.other.game");
		assertEquals("market://details?id=com.other.game", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void aChangedCacheFileIsRejectedByItsHash() throws Exception {
		// Non-ASCII text checks that the written cache reads back unchanged.
		GcmCache.AddMessage(app, "1", "Grüße", "p");
		GcmCache.m_GcmCache.clear();
		GcmCache.ReadMessages(app);
		assertEquals(Arrays.asList("1;Grüße;p"), GcmCache.m_GcmCache);
		// Rewriting the file with a changed line leaves its stored hash wrong, so reading it loads
		// nothing.
		try (Writer file = new OutputStreamWriter(app.openFileOutput("gcmcache.dat", 0))) {
			file.write("1;Grüße;q\n");
		}
		GcmCache.m_GcmCache.clear();
		GcmCache.ReadMessages(app);
		assertTrue(GcmCache.m_GcmCache.isEmpty());
	}
}

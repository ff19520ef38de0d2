package com.lanlerel.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;
import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
	private final List<String> m_Calls = new ArrayList<String>();

	class Service extends PXService {
		public String getServiceName() { return "Rec"; }
		public void onCreate(Bundle b) { m_Calls.add("S create"); }
		public void onActivityResult(int r, int c, Intent d) { m_Calls.add("S result"); }
		public void onConfigurationChanged(Configuration c) { m_Calls.add("S config"); }
		public void onDestroy() { m_Calls.add("S destroy"); }
		public void onPause() { m_Calls.add("S pause"); }
		public void onResume() { m_Calls.add("S resume"); }
		public void onStart() { m_Calls.add("S start"); }
		public void onStop() { m_Calls.add("S stop"); }
	}

	class Interface extends PXInterface {
		public String getTypeName() { return "Rec"; }
		public void onCreate(Bundle b) { m_Calls.add("I create"); }
		public void onActivityResult(int r, int c, Intent d) { m_Calls.add("I result"); }
		public void onConfigurationChanged(Configuration c) { m_Calls.add("I config"); }
		public void onDestroy() { m_Calls.add("I destroy"); }
		public void onPause() { m_Calls.add("I pause"); }
		public void onResume() { m_Calls.add("I resume"); }
		public void onStart() { m_Calls.add("I start"); }
		public void onStop() { m_Calls.add("I stop"); }
		public void onStartupFinished() { m_Calls.add("I startup"); }
		public void onUpdate() { m_Calls.add("I update"); }
	}

	@Test
	public void forwardsLifecycleToServicesBeforeInterfaces() {
		ActivityController<MainActivity> controller = Engine.launch();
		PXActivity activity = controller.get();
		Service service = new Service();
		Interface intf = new Interface();
		activity.addDynamicService(service);
		activity.addDynamicInterface(intf);
		assertSame(activity, service.m_Activity);
		assertSame(activity, intf.m_Activity);
		assertSame(service, activity.getService("Rec"));
		assertSame(intf, activity.getInterface("Rec"));
		assertNull(activity.getService("None"));
		assertNull(activity.getInterface("None"));

		activity.onStartupFinished();
		activity.onUpdate();
		controller.pause().stop().restart().resume();
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		activity.onActivityResult(1, 0, null);
		controller.destroy();
		assertEquals("[S create, I create, I startup, I update, S pause, I pause, S stop, I stop, S start, I start,"
				+ " S resume, I resume, S config, I config, S result, I result, S destroy, I destroy]", m_Calls.toString());
	}

	@Test
	public void reportsFailedJobsAndCancelsRunningOnesOnShutdown() throws Exception {
		MainActivity activity = Engine.launch().get();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch go = new CountDownLatch(1);
		server.createContext("/slow", x -> {
			x.sendResponseHeaders(200, 10);
			x.getResponseBody().write(new byte[5]);
			x.getResponseBody().flush();
			try {
				go.await();
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(new byte[5]);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		JobManager jobs = JniLib.getJobManager();

		jobs.AddJob(new Job(20) {
			public void OnRun() {
				throw new IllegalStateException();
			}
		});
		assertEquals("onJobFinished 20 -1 JobRunResult{m_JobID=20, m_ErrorCode=-1}", Engine.await("onJobFinished 20 "));

		Job slow = new DownloadFileToFileJob(22, 23, url + "/slow", "", "c.bin", false);
		jobs.AddJob(slow);
		Engine.await("onJobTick 23 5/10");
		File work = new File(activity.getFilesDir(), "tmp_c.bin.tmp");
		assertTrue(work.exists());
		JniLib.shutdown();
		assertFalse(work.exists());
		go.countDown();
		slow.m_Thread.join(10000);
		server.stop(0);
		assertFalse(Engine.calls().toString().contains("onJobFinished 22"));
	}
}

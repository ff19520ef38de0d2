/*
 * Runs the engine's file and picture downloads against a JDK HttpServer on a free loopback port.
 * serve registers handlers that record each request in m_Requests and hold back every part after
 * the first until the test releases m_Go, so a test can check progress partway through a response.
 * The tests cover fresh downloads and resuming from a tmp_<name>.tmp work file, either by a Range
 * header or by an offset in the header-mode post data. They also check the error codes for broken
 * streams and refusals, and the RGBA output of a decoded PNG.
 */
package com.lanlerel.ZenPinball;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;
import com.lanlerel.px.JniLib;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads as the engine starts them, from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Start value that header-mode streams must carry; /magic sends 1 in its place and the job
	 * fails with -1.
	 */
	private static final int MAGIC = -1357432432;
	private HttpServer m_Server;
	private String m_URL;
	/**
	 * Synchronized list, because server threads append to it while the test thread reads it.
	 */
	private final List<String> m_Requests = new Vector<String>();
	/**
	 * Starts with no permits, so each part after the first blocks until the test calls release.
	 */
	private final Semaphore m_Go = new Semaphore(0);
	private MainActivity m_Activity;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for m_URL.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.start();
		m_URL = "http://127.0.0.1:" + m_Server.getAddress().getPort();
		m_Activity = Engine.launch().get();
	}

	@After
	public void stop() {
		// Spare permits let any handler still blocked between parts finish, because stop(0) does
		// not wait for exchanges.
		m_Go.release(9);
		m_Server.stop(0);
	}

	/** Answers path with the parts (206 to a Range), each after the test's m_Go, and records "METHOD uri Range body". */
	private void serve(String path, byte[]... parts) {
		m_Server.createContext(path, x -> {
			m_Requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Range")
					+ " " + new String(x.getRequestBody().readAllBytes()));
			// A length of 0 makes the response chunked, so the parts can go out one by one with
			// waits between them.
			x.sendResponseHeaders(x.getRequestHeaders().containsKey("Range") ? 206 : 200, 0);
			OutputStream out = x.getResponseBody();
			for (int i = 0; i < parts.length; i++) {
				// The first part goes out at once; only the later ones wait for m_Go.
				if (i > 0)
					m_Go.acquireUninterruptibly();
				out.write(parts[i]);
				out.flush();
			}
			x.close();
		});
	}

	/** The 8-byte header-mode start (magic, header size) followed by rest. */
	private static byte[] headed(int magic, int size, String rest) {
		// Two little-endian ints come first, then the text. For example, headed(MAGIC, 9, "size =
		// 9\ncde") gives 8 + 12 = 20 bytes. rest.length() equals its byte count only for ASCII
		// text.
		return ByteBuffer.allocate(8 + rest.length()).order(ByteOrder.LITTLE_ENDIAN).putInt(magic).putInt(size).put(rest.getBytes()).array();
	}

	private File file(String name) {
		return new File(m_Activity.getFilesDir(), name);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	@Test
	public void downloadsAFileAsTheEngineAsks() throws IOException {
		serve("/nvidia/a.bin", "hello".getBytes());
		// The base URL and the name are joined, so the request path is /nvidia/a.bin. The recorded
		// request is a GET with an empty body even though post data is passed.
		m_Activity.downloadFileToFile(3, -1, m_URL + "/nvidia/", "post", "a.bin", true);
		assertEquals("onJobFinished 3 0 Result{m_FileName=" + file("a.bin") + ", m_Header=null, m_HeaderSize=0, m_JobID=3, m_ErrorCode=0}",
				Engine.await("onJobFinished 3 "));
		assertEquals("[GET /nvidia/a.bin null ]", m_Requests.toString());
		assertEquals("hello", read("a.bin"));
		// After a successful download the work file is gone and only the final name remains.
		assertFalse(file("tmp_a.bin.tmp").exists());
	}

	@Test
	public void resumesFromTheWorkFile() throws IOException {
		// Two bytes already in the work file make the request carry bytes=2-, and the served "z"
		// is appended, giving "xyz".
		Files.write(file("tmp_r.bin.tmp").toPath(), "xy".getBytes());
		serve("/r", "z".getBytes());
		m_Activity.downloadFileToFile(4, -1, m_URL + "/r", "", "r.bin", false);
		assertThat(Engine.await("onJobFinished 4 "), startsWith("onJobFinished 4 0 "));
		assertEquals("xyz", read("r.bin"));
		// a server that ignores the Range sends the whole file
		Files.write(file("tmp_w.bin.tmp").toPath(), "xy".getBytes());
		// This handler answers 200 with the whole file even though a Range was sent. The download
		// must replace the partial work file, giving "xyz" rather than "xyxyz".
		m_Server.createContext("/w", x -> {
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write("xyz".getBytes());
			x.close();
		});
		m_Activity.downloadFileToFile(7, -1, m_URL + "/w", "", "w.bin", false);
		assertThat(Engine.await("onJobFinished 7 "), startsWith("onJobFinished 7 0 "));
		assertEquals("xyz", read("w.bin"));

		// Header mode: the offset goes in the post data, the size comes from the header.
		Files.write(file("tmp_h.bin.tmp").toPath(), "ab".getBytes());
		// The first part holds the 9-byte header text "size = 9\n" and then "cde"; "fghi" is held
		// back until m_Go is released.
		serve("/h", headed(MAGIC, 9, "size = 9\ncde"), "fghi".getBytes());
		// The offset 0 written in the post data is sent as 2, the length of the work file, as the
		// m_Requests check below shows.
		m_Activity.downloadFileToFile(5, 6, m_URL + "/h", "{\n\"offset\": 0\n}", "h.bin", true);
		// The tick counts 5 of 9: 2 resumed bytes plus "cde". The release must come only after it,
		// or the tick could be skipped.
		Engine.await("onJobTick 6 5/9");
		m_Go.release();
		String finished = Engine.await("onJobFinished 5 ");
		// The m_Header bytes are the characters of "size = 9\n", and the header size matches the 9
		// written after the magic.
		assertThat(finished, startsWith("onJobFinished 5 0 Result{m_FileName=" + file("h.bin") + ", m_Header=[115, 105, 122, 101, 32, 61, 32, 57, 10, "));
		assertThat(finished.substring(finished.indexOf("], ")), startsWith("], m_HeaderSize=9, m_JobID=5, "));
		// Only handlers made by serve record requests, so /w does not appear; the POST body shows
		// the rewritten offset.
		assertEquals("[GET /r bytes=2- , POST /h null {\n\"offset\": 2\n}]", m_Requests.toString());
		assertEquals("abcdefghi", read("h.bin"));
	}

	@Test
	public void reportsBrokenStreamsAndRefusals() {
		// A wrong magic gives -1. A header that promises 20 bytes but delivers 4 gives -3.
		serve("/magic", headed(1, 0, "data"));
		serve("/short", headed(MAGIC, 20, "size"));
		// Deleting the work file during the exchange gives -3, and /none has no handler, so it
		// gives -1. Failed results carry the bare file name, not the full path.
		m_Server.createContext("/gone", x -> {
			file("tmp_g.bin.tmp").delete();
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		m_Activity.downloadFileToFile(10, -1, m_URL + "/magic", "p", "m.bin", true);
		m_Activity.downloadFileToFile(11, -1, m_URL + "/short", "p", "s.bin", true);
		m_Activity.downloadFileToFile(12, -1, m_URL + "/gone", "", "g.bin", false);
		m_Activity.downloadFileToFile(13, -1, m_URL + "/none", "", "n.bin", false);
		assertThat(Engine.await("onJobFinished 10 "), startsWith("onJobFinished 10 -1 Result{m_FileName=m.bin,"));
		assertThat(Engine.await("onJobFinished 11 "), startsWith("onJobFinished 11 -3 Result{m_FileName=s.bin,"));
		assertThat(Engine.await("onJobFinished 12 "), startsWith("onJobFinished 12 -3 Result{m_FileName=g.bin,"));
		assertThat(Engine.await("onJobFinished 13 "), startsWith("onJobFinished 13 -1 Result{m_FileName=n.bin,"));
	}

	@Test
	public void decodesAPictureToRgba() {
		// The pixels are red, 0x102030, transparent and white in a 2 by 2 bitmap, compressed
		// losslessly to PNG.
		Bitmap bitmap = Bitmap.createBitmap(new int[] {0xFFFF0000, 0xFF102030, 0, 0xFFFFFFFF}, 2, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		serve("/p", png.toByteArray());
		// This job goes straight into the job manager instead of through the activity.
		JniLib.getJobManager().AddJob(new DownloadPictureToMemoryJob(8, -1, m_URL + "/p"));
		// The data starts with 0, 2, 0, 2 for width and height, then 4 bytes per pixel in RGBA
		// order: red becomes -1, 0, 0, -1 and 0x102030 becomes 16, 32, 48, -1.
		assertEquals("onJobFinished 8 0 Result{m_Data=[0, 2, 0, 2, -1, 0, 0, -1, 16, 32, 48, -1, 0, 0, 0, -1, -1, -1, -1, -1],"
				+ " m_JobID=8, m_ErrorCode=0}", Engine.await("onJobFinished 8 "));
	}
}

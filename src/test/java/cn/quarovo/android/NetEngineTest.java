/*
 * Robolectric tests that drive NetEngine's per-key network threads against a local HTTP server
 * that echoes each request back as METHOD:body and records it in requests. fetch() sets the
 * method, marks the thread running and polls the status until it is OK or NetThread.StatusFail, so
 * each test calls initThread, then any setters, then fetch. The tests cover GET and POST results
 * and sizes, saving a body to a file, and a sound file that gets ten zero bytes without any
 * request. They also cover an unreachable port, replacing a stopped thread, the wait, notify and
 * join wrappers, and stopping every thread at once.
 */
package cn.quarovo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cn.quarovo.Fish.KooFishGLTest;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetEngineTest {

	/**
	 * Status value the tests treat as a finished, successful fetch.
	 */
	private static final int OK = 1;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private String url;

	@Before
	public void startGameAndServer() throws Exception {
		KooFishGLTest.start();
		// Port 0 lets the system choose a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestMethod() + ":"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(request);
			byte[] body = request.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// 10-second limit; the assertion in the loop fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static int fetch(int key, String method) throws InterruptedException {
		NetEngine.setMethod(key, method);
		NetEngine.setRunning(key, true);
		await(() -> NetEngine.getNetSatus(key) == OK || NetEngine.getNetSatus(key) == NetThread.StatusFail);
		return NetEngine.getNetSatus(key);
	}

	@SuppressWarnings("unchecked")
	private static Map<Integer, NetThread> threads() throws Exception {
		Field f = NetEngine.class.getDeclaredField("threads");
		f.setAccessible(true);
		return (Map<Integer, NetThread>) f.get(null);
	}

	@Test
	public void getAndPostReturnTheBody() throws Exception {
		NetEngine.initThread(11, url, 20000);
		assertEquals(OK, fetch(11, "GET"));
		assertEquals("GET:", new String((byte[]) NetEngine.getResultData(11)));
		// The echoed body GET: is 4 bytes, so the result, total and downloaded sizes must all be
		// 4.
		assertEquals(4, NetEngine.getResultSize(11));
		assertEquals(4, NetEngine.getTotalContentSize(11));
		assertEquals(4, NetEngine.getOverContentSize(11));

		NetEngine.initThread(12, url, 20000);
		NetEngine.setPostContent(12, "score=9&name=小鱼");
		assertEquals(OK, fetch(12, "POST"));
		// Index 1 is this POST because the GET above was recorded first; the Chinese characters
		// must survive the UTF-8 round trip both ways.
		assertEquals("POST:score=9&name=小鱼", requests.get(1));
		assertEquals("POST:score=9&name=小鱼", new String((byte[]) NetEngine.getResultData(12), StandardCharsets.UTF_8));
	}

	@Test
	public void savedBodyAndSoundPlaceholder() throws Exception {
		NetEngine.initThread(13, url, 20000);
		NetEngine.setSaveFilename(13, "net/page.txt");
		assertEquals(OK, fetch(13, "GET"));
		assertEquals("GET:", new String(NativeUtil.loadAppFile("net/page.txt")));

		NetEngine.initThread(14, url, 20000);
		NetEngine.setSaveFilename(14, "sound/boom.ogg");
		assertEquals(OK, fetch(14, "GET"));
		// This sound file name gets a 10-byte all-zero body, and requests still holds only the
		// first fetch, so no HTTP request was made for it.
		assertEquals(10, NetEngine.getResultSize(14));
		assertArrayEquals(new byte[10], NativeUtil.loadAppFile("sound/boom.ogg"));
		assertEquals(1, requests.size());
	}

	@Test
	public void unreachableUrlFails() throws Exception {
		// Nothing listens on port 1 on localhost, so the connection fails and fetch ends with
		// StatusFail.
		NetEngine.initThread(15, "http://127.0.0.1:1/game", 20000);
		assertEquals(NetThread.StatusFail, fetch(15, "GET"));
		NetEngine.stopThread(15);
	}

	@Test
	public void stopThreadLeavesANewWaitingThread() throws Exception {
		NetEngine.initThread(16, url, 20000);
		NetThread old = threads().get(16);
		// stopThread marks the old thread failed and puts a new one under the same key, which must
		// reach WAITING before it takes a url and fetches.
		NetEngine.stopThread(16);
		NetThread fresh = threads().get(16);
		assertNotSame(old, fresh);
		assertEquals(NetThread.StatusFail, old.getNetSatus());
		await(() -> fresh.getState() == Thread.State.WAITING);
		NetEngine.setUrl(16, url);
		assertEquals(OK, fetch(16, "GET"));
		// The old thread must still finish on its own after being replaced.
		await(() -> !old.isAlive());
	}

	@Test
	public void threadControlCalls() throws Exception {
		NetEngine.initThread(19, url, 20000);
		// 50 ms timeouts keep the wrappers from blocking the test for long; afterwards the thread
		// is not running but is still alive.
		NetEngine.waitThread(19, 50);
		NetEngine.notifyThread(19);
		NetEngine.joinThread(19, 50);
		assertFalse(NetEngine.isRunning(19));
		assertTrue(threads().get(19).isAlive());
	}

	@Test
	public void stopDestroyAllthreadsEndsThemAndTheEngineGoesOn() throws Exception {
		NetEngine.initThread(17, url, 20000);
		NetEngine.initThread(18, url, 20000);
		List<NetThread> all = new ArrayList<>(threads().values());
		// Every thread collected before the call must end, and initThread must still work
		// afterwards with a reused key.
		NetEngine.stopDestroyAllthreads();
		for (NetThread nt : all) {
			await(() -> !nt.isAlive());
		}
		NetEngine.initThread(17, url, 20000);
		assertEquals(OK, fetch(17, "GET"));
	}
}

/*
 * Drives the word-sound path under Robolectric: a local HttpServer answering /tts.mp3 with
 * TtsServer is set as the JVM's HTTP proxy, so the app's request to its TTS host arrives here. The
 * queries and served fields record each request's raw query and the body bytes sent, so the saved
 * file and request count can be checked. One test fetches, saves and replays a word; one makes the
 * fetch fail; one calls ExCachedThreadPool directly and checks which callback each outcome
 * reaches.
 */
package com.weltano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.dormeto.framework.FrameworkActivity;
import com.dormeto.util.Engine;
import com.dormeto.util.ExCachedThreadPool;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ttsstub.TtsServer;

/** Tapping a row fetches its sound from the TTS stand-in, reached as the proxy of the app's URL. */
@RunWith(RobolectricTestRunner.class)
public class HearWordTest {

	/**
	 * Stays null in the test that never creates a server, which is why tearDown checks it.
	 */
	private HttpServer server;
	private final List<String> queries = new ArrayList<String>();
	/**
	 * Holds the body bytes passed on by the response wrapper, to compare with the file the app
	 * writes.
	 */
	private final ByteArrayOutputStream served = new ByteArrayOutputStream();

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// The proxy settings are JVM-wide system properties, so they are cleared to keep later
		// tests from sending HTTP to a server that has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Test
	public void firstTapFetchesSavesAndPlaysLaterTapPlaysTheSavedFile() throws Exception {
		TtsServer tts = new TtsServer();
		// Port 0 lets the OS pick a free port, which proxyTo reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tts.mp3", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// setStreams makes later getResponseBody calls, including TtsServer's, return this
			// wrapper, which copies each written chunk into served before writing it on.
			exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					served.write(b, off, len);
					out.write(b, off, len);
				}
			});
			tts.handle(exchange);
		});
		server.start();
		proxyTo(server.getAddress().getPort());

		Words300Activity act = App.start();
		// Row 10 of the first page is "ice cream", the word every assertion below looks for.
		App.row(App.page(act, 0), 10).performClick();
		// The fetch runs on the engine's pool thread, so the database is polled for up to 30
		// seconds until _media names the saved file.
		long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		while (!"icecream".equals(App.stored("ice cream", "_media")) && System.nanoTime() < end) {
			Thread.sleep(50);
		}
		assertEquals("icecream", App.stored("ice cream", "_media"));
		// Exactly one request, with the space sent as '+', while the saved file name "icecream"
		// drops it.
		assertEquals(List.of("q=ice+cream"), queries);
		File saved = new File(act.getFilesDir(), "words300/icecream");
		assertArrayEquals(served.toByteArray(), Files.readAllBytes(saved.toPath()));
		MediaPlayer player = player(act);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// App.start gives each source one second of sound, so two idle seconds carry the player
		// past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
		// A second tap restarts the same player while the query count stays at one, so the saved
		// file is played and nothing is fetched.
		App.row(App.page(act, 0), 10).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(1, queries.size());
	}

	@Test
	public void failedFetchSavesNothing() throws Exception {
		// Closing the socket right after binding leaves a port with nothing listening, so the
		// connection through the proxy is refused.
		ServerSocket free = new ServerSocket(0);
		proxyTo(free.getLocalPort());
		free.close();

		Words300Activity act = App.start();
		App.row(App.page(act, 0), 10).performClick();
		// The executor is read by reflection; shutting it down and awaiting termination lets the
		// queued fetch finish before the assertions run.
		Field pool = Engine.getInstance().getThreadPool().getClass().getDeclaredField("pool");
		pool.setAccessible(true);
		ExecutorService tasks = (ExecutorService) pool.get(Engine.getInstance().getThreadPool());
		tasks.shutdown();
		tasks.awaitTermination(30, TimeUnit.SECONDS);

		assertFalse(new File(act.getFilesDir(), "words300/icecream").exists());
		assertNull(App.stored("ice cream", "_media"));
	}

	/** The pool reports a task or a fetch as failed only when it failed, and always reports one. */
	@Test
	public void poolReportsSuccessAndFailureApart() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tts.mp3", new TtsServer());
		server.start();
		proxyTo(server.getAddress().getPort());
		// A pool of its own, apart from the engine's, with nothing queued but these tasks.
		ExCachedThreadPool pool = new ExCachedThreadPool(RuntimeEnvironment.getApplication());
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		pool.appendTask(new ExCachedThreadPool.IExecTask() {
			@Override
			public void onSuccess() {
				calls.add("success");
			}

			@Override
			public void onError() {
				calls.add("error");
			}
		});
		// The one-second poll after the first report checks that no second report follows.
		assertEquals("success", calls.poll(30, TimeUnit.SECONDS));
		assertNull(calls.poll(1, TimeUnit.SECONDS));

		// A request without q gets 400 from TtsServer, which must reach onError with that code.
		pool.appendGetTask("http://tts-api.com/tts.mp3", new ExCachedThreadPool.IHttpCallback() {
			@Override
			public void onSuccess(int respCode, String desc, byte[] data) {
				calls.add("success " + respCode);
			}

			@Override
			public void onError(int respCode, String desc) {
				calls.add("error " + respCode);
			}
		});
		assertEquals("error 400", calls.poll(30, TimeUnit.SECONDS));
		pool.shutdown();
	}

	private static MediaPlayer player(FrameworkActivity act) throws Exception {
		Field player = FrameworkActivity.class.getDeclaredField("player");
		player.setAccessible(true);
		return (MediaPlayer) player.get(act);
	}
}

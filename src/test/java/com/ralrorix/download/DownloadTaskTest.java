/*
 * Runs DownloadTask end to end against a JDK HttpServer on the loopback address, with a 10000-byte
 * body, and records every Range header the server receives. Each test serves with an ETag, starts
 * or resumes a task, and waits on a Recorder until a given state arrives. The file is then
 * expected whole at its path with no .tmp file left beside it. Some tests seed the .tmp file to
 * force a resume, or start with no server to force a failure and then serve on the same port.
 */
package com.ralrorix.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrorix.http.HttpConnection;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads against a server on 127.0.0.1 that answers byte ranges with Accept-Ranges, ETag and
 * Content-Range.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] body = new byte[10000];
	private final List<String> ranges = new Vector<String>();
	private HttpServer server;
	private int port;
	private File file;
	private String url;

	/** What a listener was told. */
	static class Recorder implements DownloadListener {
		final List<Integer> states = new Vector<Integer>();
		/**
		 * Atomic and volatile because the test thread reads values that callbacks may write from
		 * the download worker.
		 */
		final AtomicInteger bytes = new AtomicInteger();
		volatile int total;

		@Override
		public void onProgress(DownloadTask task, int n) {
			bytes.addAndGet(n);
			total = task.getTotalSize();
		}

		@Override
		public void onStateChanged(DownloadTask task, int state) {
			states.add(state);
		}

		void await(int state) throws InterruptedException {
			// Polls every 50 ms for up to 200 rounds, about 10 seconds.
			for (int i = 0; i < 200 && !states.contains(state); i++) {
				Thread.sleep(50);
			}
			assertTrue(states + " lacks " + state, states.contains(state));
		}
	}

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < body.length; i++) {
			// A fixed pattern, so a misplaced or repeated range shows up in the comparison; for
			// example, byte 4000 is 124000 mod 251 = 6.
			body[i] = (byte) (i * 31 % 251);
		}
		// Borrows a free loopback port and closes it at once, so serve can bind it later and the
		// failure tests can use the same URL before any server listens.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		url = "http://127.0.0.1:" + port + "/file";
		file = new File(folder.getRoot(), "file.bin");
		// Reloads the manager's tasks from the saved records before each test.
		DownloadManager.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(String eTag) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/file", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Every request is expected to carry a Range such as bytes=4000-, from which the
			// offset 4000 is read.
			int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			Headers headers = exchange.getResponseHeaders();
			headers.add("Accept-Ranges", "bytes");
			headers.add("ETag", eTag);
			// Answers 206 with the rest of the body from the offset: for 4000, the Content-Range
			// is bytes 4000-9999/10000 and 6000 bytes follow.
			headers.add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			exchange.sendResponseHeaders(206, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
			exchange.close();
		});
		server.start();
	}

	private static Recorder listen(DownloadTask task) {
		Recorder recorder = new Recorder();
		task.setListener(recorder);
		return recorder;
	}

	private void writeTemp(byte[] data) throws IOException {
		// The partial download is kept beside the target, at its path plus .tmp.
		Files.write(new File(file.getPath() + ".tmp").toPath(), data);
	}

	private void assertWhole() throws IOException {
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	public void downloadsTheWholeFile() throws Exception {
		serve("\"v1\"");
		DownloadTask task = new DownloadTask(url, file, 0);
		Recorder recorder = listen(task);
		task.start();
		recorder.await(4);
		// States 1 and then 2 are expected first, before the awaited 4.
		assertEquals(Arrays.asList(1, 2), recorder.states.subList(0, 2));
		assertEquals(body.length, recorder.bytes.get());
		assertEquals(Arrays.asList("bytes=0-"), ranges);
		assertWhole();
	}

	@Test
	public void resumeAsksForTheRestAndAppendsIt() throws Exception {
		serve("\"v1\"");
		writeTemp(Arrays.copyOf(body, 4000));
		DownloadTask task = new DownloadTask(url, file, 1);
		Recorder recorder = listen(task);
		task.start();
		recorder.await(4);
		assertEquals(Arrays.asList("bytes=4000-"), ranges);
		// Only the 6000 missing bytes are reported as progress.
		assertEquals(6000, recorder.bytes.get());
		assertWhole();
	}

	@Test
	public void resumeOfAFileChangedOnTheServerStartsOver() throws Exception {
		// The saved record holds ETag v1 but the server now answers v2, so the first ranged answer
		// must be refused and the download started again from 0.
		serve("\"v2\"");
		writeTemp(new byte[4000]);
		DownloadConfig config = new DownloadConfig();
		config.url = url;
		config.file = file.getPath();
		config.mode = 1;
		config.state = 5;
		config.eTag = "\"v1\"";
		Context context = RuntimeEnvironment.getApplication();
		DownloadTask task = new DownloadTask(context, config);
		List<HttpConnection> answered = new Vector<HttpConnection>();
		Recorder recorder = new Recorder() {
			@Override
			public void onStateChanged(DownloadTask task, int state) {
				super.onStateChanged(task, state);
				if (state == 2) {
					answered.add(task.getConnection());
				}
			}
		};
		task.setListener(recorder);
		task.resume();
		recorder.await(4);
		assertEquals(Arrays.asList("bytes=4000-", "bytes=0-"), ranges);
		assertWhole();
		// The refused answer's connection is the one closed, not the retry's.
		assertThrows(IOException.class, () -> answered.get(0).getInputStream().read());
	}

	@Test
	public void failsAfterThreeRestartsAndResumesOnceTheServerIsUp() throws Exception {
		writeTemp(Arrays.copyOf(body, 4000));
		DownloadTask task = new DownloadTask(url, file, 1);
		Recorder recorder = listen(task);
		task.start();
		// No server is listening yet, so every connection fails.
		recorder.await(5);
		assertEquals(Arrays.asList(1, 5), recorder.states);
		long tries = ShadowLog.getLogsForTag("android__log").stream()
				.filter(log -> log.msg.equals("trytorecoverdownload")).count();
		// The recovery log line is expected four times: the first try plus three restarts.
		assertEquals(4, tries);

		serve("\"v1\"");
		task.resume();
		recorder.await(4);
		assertEquals(Arrays.asList("bytes=4000-"), ranges);
		// The total is expected to come from the resumed answer's Content-Range, which is 10000.
		assertEquals(body.length, recorder.total);
		assertWhole();
	}

	@Test
	public void aTaskStoppedMidDownloadKeepsItsPartInTheTempFile() throws Exception {
		serve("\"v1\"");
		DownloadTask task = new DownloadTask(url, file, 1);
		Recorder recorder = new Recorder() {
			@Override
			public void onProgress(DownloadTask task, int n) {
				super.onProgress(task, n);
				// Resetting the task from its first progress callback stops it mid-download, and
				// state 0 is awaited.
				task.reset();
			}
		};
		task.setListener(recorder);
		task.start();
		recorder.await(0);
		// One worker runs the downloads in turn, so this one ends after the stopped one.
		DownloadTask other = new DownloadTask(url, new File(folder.getRoot(), "other.bin"), 0);
		Recorder after = listen(other);
		other.start();
		after.await(4);
		// The stopped task never produced the target file.
		assertFalse(file.exists());

		DownloadTask again = new DownloadTask(url, file, 1);
		Recorder resumed = listen(again);
		again.start();
		resumed.await(4);
		// The restart fetches only what the stopped run did not write.
		assertEquals(body.length - recorder.bytes.get(), resumed.bytes.get());
		assertWhole();
	}

	@Test
	public void anExistingFileIsCompleteWithoutARequest() throws Exception {
		serve("\"v1\"");
		Files.write(file.toPath(), body);
		DownloadTask task = new DownloadTask(url, file, 0);
		Recorder recorder = listen(task);
		task.start();
		// No waiting here: an existing target is expected to complete within start, without any
		// request.
		assertTrue(recorder.states.contains(4));
		assertTrue(ranges.isEmpty());
	}

	@Test
	public void aFailedTaskComesBackAfterTheAppRestarts() throws Exception {
		DownloadTask task = new DownloadTask(url, file, 0);
		Recorder recorder = listen(task);
		task.start();
		recorder.await(5);

		// Reloading the records stands in for an app restart; a new task with the same URL and
		// file finds the restored task, which is a separate object.
		DownloadManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		DownloadTask restored = DownloadManager.getInstance().findTask(new DownloadTask(url, file, 0));
		assertNotSame(task, restored);
		assertEquals(5, restored.getState());
		serve("\"v1\"");
		Recorder after = listen(restored);
		restored.resume();
		after.await(4);
		assertWhole();
	}
}

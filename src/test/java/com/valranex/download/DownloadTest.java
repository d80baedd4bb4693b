/*
 * Serves one game from a local HttpServer and drives JSConnect.openGameNES as the game's script
 * does, then checks the scripts sent back, the file on disk and the request count. A good url
 * downloads with start, progress and success scripts and then opens from disk. A 404 ends in fail
 * with no file, and an id that leaves the folder fails before any request.
 */
package com.valranex.download;

import static nes.game.AppHarness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.androidemu.Emulator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nes.game.AppHarness;
import nes.game.JSConnect;
import nes.game.NESActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Sized for the response body. Its first bytes are set in start to the iNES mark that
	 * Emulator.loadROM checks, so the downloaded file can be run.
	 */
	private static final byte[] GAME = new byte[16 + 16384];

	private final AppHarness app = new AppHarness();
	/**
	 * Counts every request the server takes, so tests can prove that a second open or a rejected
	 * id causes none.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private NESActivity activity;
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A, 1 }, 0, GAME, 0, 5);
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/games/mario.nes");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? GAME.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(GAME);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/games/";
		activity = app.start();
		JSConnect.setDownloaderCallback("start", "progress", "success", "fail");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void aGameIsDownloadedWithProgressThenOpensWithNoSecondRequest() throws Exception {
		JSConnect.openGameNES("mario", base + "mario.nes");
		// The transfer finishes off the test thread, so await polls the scripts until success
		// appears.
		app.await("success");
		List<String> scripts = app.scripts();
		assertEquals("start(\"mario\");", scripts.get(0));
		assertEquals("success(\"mario\");", scripts.get(scripts.size() - 1));
		String lastProgress = scripts.get(scripts.size() - 2);
		assertTrue(lastProgress, lastProgress.startsWith("progress(") && lastProgress.contains("%22per%22%3A100"));
		String path = NESDownMgr.instance().getGamePath("mario");
		assertArrayEquals(GAME, Files.readAllBytes(Paths.get(path)));

		JSConnect.openGameNES("mario", base + "mario.nes");
		app.scripts();
		// There is still only one request, because the second open used the file already on disk.
		assertEquals(1, requests.get());
		Emulator emulator = field(activity, "emulator");
		assertEquals(path, emulator.getRomPath());
		assertTrue(emulator.isRunning());
	}

	@Test
	public void aMissingUrlEndsInTheFailScriptAndLeavesNoGame() throws Exception {
		JSConnect.openGameNES("lost", base + "lost.nes");
		assertEquals("fail(\"lost\");", app.await("fail"));
		assertEquals(1, app.scripts().size());
		assertFalse(new File(NESDownMgr.instance().getGamePath("lost")).exists());
	}

	@Test
	public void anIdOutsideTheFolderEndsInTheFailScriptWithNothingWritten() throws Exception {
		JSConnect.openGameNES("../x", base + "mario.nes");
		// Only fail is sent, with the id encoded, and there is no start.
		assertEquals("[fail(\"..%2Fx\");]", app.scripts().toString());
		assertEquals(0, requests.get());
		assertFalse(new File(AppHarness.DOWNLOADS.getParentFile(), "x.nes").exists());
	}
}

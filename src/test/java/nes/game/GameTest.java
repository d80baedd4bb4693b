/*
 * Opens games through JSConnect and checks what the emulator and its view end up with, both read
 * by reflection. A plain file name is a bundled game copied to the game path. A file already there
 * opens without copying, and one lacking the iNES mark is refused. Later tests cover play
 * controls, focus, the surface, and save slots that store state plus a PNG screenshot.
 */
package nes.game;

import static nes.game.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.valranex.download.NESDownMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final AppHarness app = new AppHarness();
	private NESActivity activity;
	private Emulator emulator;
	private EmulatorView view;

	@Before
	public void start() {
		activity = app.start();
		emulator = field(activity, "emulator");
		view = field(activity, "emulatorView");
		JSConnect.setDownloaderCallback("start", "progress", "success", "fail");
	}

	private void openBlank() {
		JSConnect.openGameNES("blank", "blank.nes");
		// Idles the main looper so that work the open left queued is done before the test goes on.
		app.scripts();
	}

	@Test
	public void aBundledGameIsCopiedThenRun() {
		openBlank();
		String path = NESDownMgr.instance().getGamePath("blank");
		assertTrue(new File(path).isFile());
		assertEquals(path, emulator.getRomPath());
		assertTrue(emulator.isRunning());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(256, view.getActualWidth());
		assertEquals(240, view.getActualHeight());
	}

	@Test
	public void aMissingAssetEndsInTheFailScript() {
		JSConnect.openGameNES("missing", "missing.nes");
		assertEquals("[fail(\"missing\");]", app.scripts().toString());
		assertNull(emulator.getRomPath());
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void aGameOnDiskOpensWithNoCopy() throws IOException {
		String path = NESDownMgr.instance().getGamePath("kept");
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The file starts with the iNES mark, so loadROM accepts it even though no such asset
			// exists.
			out.write(new byte[] { 'N', 'E', 'S', 0x1A, 1, 1 });
		}
		JSConnect.openGameNES("kept", "no-such-asset.nes");
		// No script at all is sent: a game found on disk skips the start, success and fail
		// scripts.
		assertTrue(app.scripts().isEmpty());
		assertEquals(path, emulator.getRomPath());
		assertTrue(emulator.isRunning());
	}

	@Test
	public void aFileThatIsNoGameStaysHidden() throws IOException {
		try (FileOutputStream out = new FileOutputStream(NESDownMgr.instance().getGamePath("text"))) {
			// Lacking the iNES mark, this file makes loadROM fail, so nothing runs and the view
			// stays hidden.
			out.write("not a game".getBytes("UTF-8"));
		}
		JSConnect.openGameNES("text", "text.nes");
		app.scripts();
		assertFalse(emulator.isRunning());
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void playReachesTheEmulator() {
		openBlank();
		JSConnect.gamePadPress(0x81);
		assertEquals(0x81, emulator.getKeyStates());
		JSConnect.pauseEmulator(1);
		assertFalse(emulator.isRunning());
		JSConnect.pauseEmulator(0);
		assertTrue(emulator.isRunning());
		JSConnect.enableSound(0);
		assertFalse(emulator.getOption("soundEnabled"));
		assertTrue(emulator.isRunning());

		JSConnect.resizeGame();
		// One call gives mode 3 and two more give mode 2, so resizeGame steps through modes rather
		// than setting one.
		assertEquals(3, view.getScalingMode());
		JSConnect.resizeGame();
		JSConnect.resizeGame();
		assertEquals(2, view.getScalingMode());

		JSConnect.closeGameNES();
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertFalse(emulator.isRunning());
		JSConnect.resetGame("blank", "blank.nes");
		assertTrue(emulator.isRunning());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void focusLostPausesAndFocusBackClearsTheKeysAndResumes() {
		openBlank();
		JSConnect.gamePadPress(4);
		activity.onWindowFocusChanged(false);
		assertFalse(emulator.isRunning());
		activity.onWindowFocusChanged(true);
		assertEquals(0, emulator.getKeyStates());
		assertTrue(emulator.isRunning());
	}

	@Test
	public void theSurfaceGoesToTheEmulatorWithThePictureCentred() {
		SurfaceHolder holder = view.getHolder();
		activity.surfaceCreated(holder);
		assertEquals(holder, emulator.getSurface());
		activity.surfaceChanged(holder, 0, 800, 480);
		// An 800 by 480 surface centres the 256 by 240 picture: left (800 - 256) / 2 = 272, top
		// (480 - 240) / 2 = 120, right 272 + 256 = 528, bottom 120 + 240 = 360.
		assertEquals(new Rect(272, 120, 528, 360), emulator.getSurfaceRegion());
		activity.surfaceDestroyed(holder);
		assertNull(emulator.getSurface());
	}

	@Test
	public void aSlotKeepsTheStateAndAScreenshotUntilDeleted() throws IOException {
		openBlank();
		JSConnect.gamePadPress(3);
		JSConnect.saveGame("blank", "1");
		assertEquals("Save Game Success !", ShadowToast.getTextOfLatestToast());
		assertEquals(1, JSConnect.isSlotAvailable("blank", "1"));
		assertEquals(0, JSConnect.isSlotAvailable("blank", "2"));
		String image = JSConnect.getSlotImage("blank", "1");
		assertEquals(NESDownMgr.instance().getGameImageSlotPath("blank", "1"), image);
		// ISO-8859-1 maps each byte to one char, so the first four bytes compare as the PNG
		// signature.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(Paths.get(image)), 0, 4, StandardCharsets.ISO_8859_1));
		assertTrue(emulator.isRunning());

		JSConnect.gamePadPress(9);
		JSConnect.loadGame("blank", "1");
		// Loading the slot brings back the keys held at save, 3, over the 9 pressed since.
		assertEquals(3, emulator.getKeyStates());
		assertTrue(emulator.isRunning());

		JSConnect.deleteSlot("blank", "1");
		assertEquals(0, JSConnect.isSlotAvailable("blank", "1"));
		// Deleting the slot also drops its image, which is given back as an empty string.
		assertEquals("", JSConnect.getSlotImage("blank", "1"));
	}

	@Test
	public void aSaveWithNoGameOrNoSlotFileSaysItFailed() {
		JSConnect.saveGame("blank", "1");
		// With no game loaded, Emulator.saveState returns false, so the save fails.
		assertEquals("Save Game Fail !", ShadowToast.getTextOfLatestToast());

		openBlank();
		// A directory at the slot path leaves the slot file unwritable, so the save fails while
		// the game keeps running.
		new File(NESDownMgr.instance().getGameSlotPath("blank", "2")).mkdir();
		JSConnect.saveGame("blank", "2");
		assertEquals("Save Game Fail !", ShadowToast.getTextOfLatestToast());
		assertTrue(emulator.isRunning());
	}
}

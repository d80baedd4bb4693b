package nes.game;

import com.androidemu.Emulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches NESActivity as Android's launcher does and, given -Dgame=ID -Durl=URL, opens
 * that game as the game's script would, then prints what the script was given and whether the
 * emulator runs a game. Run by `mvn test -Dtest=NESStart`; a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NESStart {
	@Test
	public void start() throws InterruptedException {
		AppHarness app = new AppHarness();
		NESActivity activity = app.start();
		System.out.println("NESActivity started; games and saves go to " + AppHarness.DOWNLOADS);
		// Without -Dgame, only the launch is run.
		String game = System.getProperty("game");
		if (game != null) {
			// Without -Durl, the url is empty.
			String url = System.getProperty("url", "");
			JSConnect.setDownloaderCallback("onStart", "onProgress", "onEndSuccess", "onEndFail");
			JSConnect.openGameNES(game, url);
			// An http url is downloaded first; the script then opens the game by asking for it
			// again.
			if (url.contains("http") && app.await("onEnd").startsWith("onEndSuccess")) {
				JSConnect.openGameNES(game, url);
			}
		}
		// All scripts since the launch are printed, including those from the download.
		for (String script : app.scripts()) {
			System.out.println("script: " + script);
		}
		Emulator emulator = AppHarness.field(activity, "emulator");
		System.out.println(emulator.isRunning() ? "emulator runs " + emulator.getRomPath() : "emulator runs no game");
	}
}

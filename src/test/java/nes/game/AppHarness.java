package nes.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;

/**
 * Starts NESActivity as Android's launcher does and reads the scripts that the game's script has
 * been given since.
 */
public class AppHarness {
	public static final File DOWNLOADS = new File("/data/data/emulator.nesgames.classic/download/");

	private int mark;

	/** Clears the downloader's folder, then launches the activity and gives its window focus. */
	public NESActivity start() {
		// listFiles gives null when the folder is missing. Only files and empty folders are
		// deleted, so a game left by an earlier test can't open without a download.
		File[] old = DOWNLOADS.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		// The script list is static and never cleared, so mark hides the scripts of earlier tests.
		mark = Cocos2dxJavascriptJavaBridge.scripts().size();
		return Robolectric.buildActivity(NESActivity.class).setup().windowFocusChanged(true).get();
	}

	/** Runs the work waiting on the main looper, then gives the scripts evaluated since start. */
	public List<String> scripts() {
		// Under Robolectric, work posted to the main looper runs only when the looper is idled.
		// Without this, callbacks from download threads never reach the script list.
		shadowOf(getMainLooper()).idle();
		List<String> all = Cocos2dxJavascriptJavaBridge.scripts();
		return all.subList(mark, all.size());
	}

	/** Waits up to ten seconds for a script that starts with the prefix and gives it. */
	public String await(String prefix) throws InterruptedException {
		// 1000 tries of 10 ms make ten seconds.
		for (int i = 0; i < 1000; i++) {
			for (String script : scripts()) {
				if (script.startsWith(prefix)) {
					return script;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No script " + prefix + " in " + scripts());
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField sees only the owner's own class, not its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Stand-in for the native NES emulator core (com.androidemu), which is not part of this project
 * and is not rebuilt here. It takes an iNES file as a game, runs or pauses it, keeps the held keys,
 * the options and the surface, gives a solid placeholder frame as its screenshot, and saves and
 * loads the game's path and keys as its state, which it refuses to save with no game loaded.
 */
package com.androidemu;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Emulator {
	private static final byte[] INES_MARK = { 'N', 'E', 'S', 0x1A };
	private static final String STATE_ENTRY = "state";
	/** Dark blue in RGB_565: the placeholder frame. */
	private static final short FRAME_COLOUR = 0x0010;

	private final Map<String, Boolean> options = new HashMap<String, Boolean>();
	private final Rect surfaceRegion = new Rect();
	private SurfaceHolder surface;
	private String romPath;
	private boolean running;
	private int keyStates;

	public static Emulator createInstance(Context context, String engine) {
		return new Emulator();
	}

	public void setOption(String name, boolean value) {
		options.put(name, value);
	}

	public boolean loadROM(String path) {
		byte[] mark = new byte[INES_MARK.length];
		try (InputStream in = new FileInputStream(path)) {
			if (in.read(mark) != mark.length || !Arrays.equals(mark, INES_MARK)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		romPath = path;
		return true;
	}

	public void unloadROM() {
		romPath = null;
		running = false;
	}

	public void pause() {
		running = false;
	}

	public void resume() {
		running = romPath != null;
	}

	public void setKeyStates(int states) {
		keyStates = states;
	}

	public int getVideoWidth() {
		return 256;
	}

	public int getVideoHeight() {
		return 240;
	}

	public void getScreenshot(ByteBuffer buffer) {
		for (int i = 0; i < getVideoWidth() * getVideoHeight(); i++) {
			buffer.putShort(i * 2, FRAME_COLOUR);
		}
	}

	/**
	 * Adds the state entry to the zip that the caller has written to the file, keeping its other
	 * entries. False with no game loaded, or when the file can't be read or written.
	 */
	public boolean saveState(String file) {
		if (romPath == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			try (ZipOutputStream out = new ZipOutputStream(bytes)) {
				try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
					for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
						out.putNextEntry(new ZipEntry(e.getName()));
						in.transferTo(out);
					}
				}
				out.putNextEntry(new ZipEntry(STATE_ENTRY));
				out.write((romPath + "\n" + keyStates).getBytes("UTF-8"));
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				bytes.writeTo(out);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public void loadState(String file) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(STATE_ENTRY);
			if (entry == null) {
				throw new IOException("No saved state in " + file);
			}
			String[] state = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8").split("\n");
			romPath = state[0];
			keyStates = Integer.parseInt(state[1]);
		}
	}

	public void setSurface(SurfaceHolder holder) {
		surface = holder;
	}

	public void setSurfaceRegion(int x, int y, int width, int height) {
		surfaceRegion.set(x, y, x + width, y + height);
	}

	public String getRomPath() {
		return romPath;
	}

	public boolean isRunning() {
		return running;
	}

	public int getKeyStates() {
		return keyStates;
	}

	public boolean getOption(String name) {
		return Boolean.TRUE.equals(options.get(name));
	}

	public SurfaceHolder getSurface() {
		return surface;
	}

	public Rect getSurfaceRegion() {
		return surfaceRegion;
	}
}

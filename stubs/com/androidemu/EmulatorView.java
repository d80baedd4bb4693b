/*
 * Stand-in for the native NES emulator core's view (com.androidemu): a SurfaceView that keeps the
 * game's picture size and the scaling mode that it is given.
 */
package com.androidemu;

import android.content.Context;
import android.view.SurfaceView;

public class EmulatorView extends SurfaceView {
	private int actualWidth;
	private int actualHeight;
	private int scalingMode;

	public EmulatorView(Context context) {
		super(context);
	}

	public void setActualSize(int width, int height) {
		actualWidth = width;
		actualHeight = height;
	}

	public void setScalingMode(int mode) {
		scalingMode = mode;
	}

	public int getActualWidth() {
		return actualWidth;
	}

	public int getActualHeight() {
		return actualHeight;
	}

	public int getScalingMode() {
		return scalingMode;
	}
}

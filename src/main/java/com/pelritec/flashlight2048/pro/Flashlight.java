/*
 * Holds one CameraPreview for the whole app; the activity fetches it when a CAMERA_ADDED broadcast
 * arrives.
 */
package com.pelritec.flashlight2048.pro;

import android.app.Application;

public class Flashlight extends Application {
	private CameraPreview preview;

	public CameraPreview getCameraPreview() {
		return preview;
	}

	public void setCameraPreview(CameraPreview preview) {
		this.preview = preview;
	}

}

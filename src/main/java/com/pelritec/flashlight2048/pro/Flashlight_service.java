/*
 * Start commands are handled one at a time and never redelivered. FLASH_ON opens the camera once
 * and keeps it in the camera field, and later FLASH_ON commands reuse it. FLASH_OFF only changes
 * the flash mode of a camera that is already open, and is ignored otherwise. This class never
 * releases the camera, so once opened the field stays set for the service's lifetime.
 */
package com.pelritec.flashlight2048.pro;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;

/**
 * Switches the back camera's torch for FLASH_ON and FLASH_OFF, and hands the camera's preview to
 * the activity through the Flashlight application and the CAMERA_ADDED broadcast.
 */
public class Flashlight_service extends Service {
	private Camera camera;

	private static final String ACTION_FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String ACTION_FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_FLASH_ON.equals(action))
			turnOnFlash();
		else if (ACTION_FLASH_OFF.equals(action) && camera != null)
			setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		return START_NOT_STICKY;
	}

	private void turnOnFlash() {
		// The camera is opened only when none is held and the device reports a flash. Camera.open
		// throws RuntimeException when the camera is busy or fails, which leaves the field null
		// and leads to NOT_AVAILABLE.
		if (camera == null
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
			}
		}
		if (camera == null) {
			sendBroadcast(new Intent("NOT_AVAILABLE"));
			return;
		}

		// Torch mode is set before the preview starts, and each FLASH_ON wraps the same camera in
		// a new CameraPreview.
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.startPreview();
		((Flashlight) getApplication()).setCameraPreview(new CameraPreview(this, camera));
		sendBroadcast(new Intent("CAMERA_ADDED"));
	}

	/**
	 * This reads, changes and writes back the parameters, so it needs a non-null camera; both
	 * callers check for one first.
	 */
	private void setFlashMode(String mode) {
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(mode);
		camera.setParameters(params);
	}
}

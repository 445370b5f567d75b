package com.pelritec.flashlight2048.pro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The service's camera shown in the activity's camera frame; its surface is the camera's preview
 * display, which some devices need for the torch to stay lit.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	public void releaseCamera() {
		camera.release();
	}
}

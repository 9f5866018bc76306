package com.elrinia.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import java.util.List;

public class CameraUtils {
	private CameraUtils() {
	}

	public static class Size {
		public final int width;
		public final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Camera info and the preview texture that face detection uses need Honeycomb.
	 */
	public static boolean isExtendedAPISupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isFrontFacingCameraPresent(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
				&& getFrontFacingCameraId() >= 0;
	}

	/**
	 * Returns -1 when the device has no front-facing camera.
	 */
	public static int getFrontFacingCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return id;
			}
		}
		return -1;
	}

	public static Camera.CameraInfo getCameraInfo(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	/**
	 * The angle that graphics are turned by for a display rotation.
	 */
	public static int getGraphicsRotationAngle(int rotation) {
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The device's own turn for a display rotation, the other way round from the graphics.
	 */
	public static int getDeviceRotationAngle(int rotation) {
		return (360 - getGraphicsRotationAngle(rotation)) % 360;
	}

	public static Size getOptimalPictureSize(Camera camera, int width, int height) {
		return getOptimalSize(camera.getParameters().getSupportedPictureSizes(), width, height);
	}

	public static Size getOptimalPreviewSize(Camera camera, int width, int height) {
		return getOptimalSize(camera.getParameters().getSupportedPreviewSizes(), width, height);
	}

	/**
	 * The size closest to the target: the least sum of width and height differences. Null when
	 * there is no size.
	 */
	public static Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
		Camera.Size optimal = null;
		int minDiff = Integer.MAX_VALUE;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
				if (diff < minDiff) {
					optimal = size;
					minDiff = diff;
				}
			}
		}
		return optimal != null ? new Size(optimal.width, optimal.height) : null;
	}
}

/*
 * Checks how CameraUtils turns a display rotation into graphics and device angles, and how it
 * picks the supported size nearest to a requested one.
 */
package com.elrinia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

	@Test
	public void graphicsAndDeviceTurnOppositeWays() {
		int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		int[] graphics = { 0, 90, 180, 270 };
		// Device angles are 360 minus the graphics angle except at 0, so ROTATION_90 gives 90 for
		// graphics and 270 for the device.
		int[] device = { 0, 270, 180, 90 };
		for (int i = 0; i < rotations.length; i++) {
			assertEquals(graphics[i], CameraUtils.getGraphicsRotationAngle(rotations[i]));
			assertEquals(device[i], CameraUtils.getDeviceRotationAngle(rotations[i]));
		}
	}

	@Test
	public void optimalSizeIsClosestSupportedOne() {
		Camera camera = Camera.open(0);
		// Robolectric's camera supports pictures of 320x240, 640x480 and 800x600.
		assertSize(640, 480, CameraUtils.getOptimalPictureSize(camera, 640, 480));
		// 780x620 is not in the supported list, so the closest listed size, 800x600, is expected.
		assertSize(800, 600, CameraUtils.getOptimalPictureSize(camera, 780, 620));
		// For a 100x100 request, 320x240 wins over 1280x960.
		assertSize(320, 240, CameraUtils.getOptimalSize(
				Arrays.asList(camera.new Size(1280, 960), camera.new Size(320, 240)), 100, 100));
		// An empty list gives null rather than a size.
		assertNull(CameraUtils.getOptimalSize(Collections.<Camera.Size>emptyList(), 640, 480));
	}

	private static void assertSize(int width, int height, CameraUtils.Size size) {
		assertEquals(width + "x" + height, size.width + "x" + size.height);
	}
}

/*
 * Tests three things: keeping the screen on only while a face is seen, the face-detection settings
 * screen, and the camera preview. The camera, JPEG encoding and the platform face detector are
 * replaced by shadows that static flags steer. setUp resets every flag and counter, restarts the
 * application and registers one front camera at index 0. Each test therefore starts with no face
 * in view, a working camera and 640x480 pictures. The flags are volatile and the counters atomic
 * because pictures arrive on a thread the shadow starts, while tests poll from their own thread.
 * Tests either start AppsMonitoringService for a foreground app set to lock unless a face is
 * found, or call FaceDetection and the activities directly.
 */
package com.elrinia.android.keepscn.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.gui.FaceDetectionPreferencesActivity;
import com.elrinia.android.keepscn.gui.FaceDetectionPreviewActivity;
import com.elrinia.android.keepscn.prefs.LockCondition;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.service.AppsMonitoringService;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part is played by test shadows: a front camera whose pictures are real JPEGs, a
 * YuvImage that encodes frames (Robolectric's can't), and android.media.FaceDetector, whose native
 * part finds no face under Robolectric, answering as the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { FaceDetectionTest.ShadowPictureCamera.class, FaceDetectionTest.ShadowFaceDetector.class,
		FaceDetectionTest.ShadowJpegYuvImage.class })
public class FaceDetectionTest {
	// When true, the detector shadow reports one face for every bitmap it searches.
	static volatile boolean faceInFront;
	// When true, every Camera.open throws, as if the camera service could not be reached.
	static volatile boolean cameraFails;
	// One-shot: the next startPreview throws and clears the flag, so only one preview start fails.
	static volatile boolean previewFails;
	// Size of the JPEG that takePicture hands back; tests set it before a scan to check scaling.
	static volatile int pictureWidth;
	static volatile int pictureHeight;
	// Width of the last bitmap passed to findFaces.
	static volatile int searchedWidth;
	// Counts the pictures taken; used to prove that scanning stops after release.
	static final AtomicInteger pictures = new AtomicInteger();
	// Counts the bitmaps searched for faces, whether from pictures or from preview frames.
	static final AtomicInteger framesSearched = new AtomicInteger();
	// The last camera returned by open, so a test can reach its shadow to feed it preview frames.
	static volatile Camera lastOpened;

	// Extends Robolectric's camera shadow so that open can fail on demand, one preview start can
	// fail, and pictures come back as real JPEG bytes of the size the test chose.
	@Implements(Camera.class)
	public static class ShadowPictureCamera extends ShadowCamera {
		/**
		 * The real Camera, which is handed back to the picture callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open(int cameraId) {
			if (cameraFails) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Delegates to the stock shadow, which records the opened id, and remembers the camera
			// it returns.
			return lastOpened = ShadowCamera.open(cameraId);
		}

		@Implementation
		@Override
		protected void startPreview() {
			if (previewFails) {
				previewFails = false;
				throw new RuntimeException("startPreview failed");
			}
			super.startPreview();
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				final Camera.PictureCallback jpeg) {
			// As on a device, a picture needs a running preview.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			pictures.incrementAndGet();
			// An RGB_565 bitmap compressed at quality 90 gives JPEG bytes that a decoder can read.
			final Bitmap bitmap = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.RGB_565);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The JPEG callback runs on a new thread, so the code under test receives the picture
			// asynchronously, possibly after takePicture has returned.
			new Thread() {
				@Override
				public void run() {
					jpeg.onPictureTaken(out.toByteArray(), camera);
				}
			}.start();
		}
	}

	@Implements(FaceDetector.class)
	public static class ShadowFaceDetector {
		@RealObject
		private FaceDetector detector;

		/**
		 * Records the width searched and answers zero or one face, depending on faceInFront.
		 */
		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) throws Exception {
			framesSearched.incrementAndGet();
			searchedWidth = bitmap.getWidth();
			if (!faceInFront) {
				return 0;
			}
			// Face has no public constructor, so one is made by reflection through its constructor
			// that takes the detector. Only the first array slot is filled, to match the return
			// value of 1.
			java.lang.reflect.Constructor<FaceDetector.Face> face = FaceDetector.Face.class
					.getDeclaredConstructor(FaceDetector.class);
			face.setAccessible(true);
			faces[0] = face.newInstance(detector);
			return 1;
		}
	}

	@Implements(YuvImage.class)
	public static class ShadowJpegYuvImage {
		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
			return Bitmap.createBitmap(rectangle.width(), rectangle.height(), Bitmap.Config.RGB_565)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	private KeepScnApplication application;
	private SharedPreferences prefs;
	// Set only by tests that start the monitoring service; tearDown destroys it after each test.
	private ServiceController<AppsMonitoringService> service;

	@Before
	public void setUp() {
		faceInFront = false;
		cameraFails = false;
		previewFails = false;
		pictureWidth = 640;
		pictureHeight = 480;
		pictures.set(0);
		framesSearched.set(0);
		application = TestSupport.restartApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(application);
		// Camera index 0 is the only camera and it faces front. The front-camera feature is
		// declared as well, so both the camera info and the feature are present.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
	}

	@After
	public void tearDown() {
		// Null when the test never started the service.
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void screenStaysOnWhileFaceIsSeenAndLivesRunOut() throws Exception {
		// Scans every 700 ms, with three failed scans allowed before the screen is released.
		prefs.edit().putString("pref_face_detection__scan_interval", "700")
				.putString("pref_face_detection__number_of_failed_scans", "3").commit();
		startServiceWithFaceApp();
		// The face appears only after the service is running, so green shows that a scan found it.
		faceInFront = true;

		// Polls for up to 4 s. The status icon turns green once a face is found, and by then a
		// wake lock must be held.
		assertTrue(TestSupport.await(() -> statusIcon() == R.drawable.ic_stat_keep_scn_green, 4000));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// A larger count of failed scans takes effect at once: 3 lives (or 2 after a miss) of 4 are
		// yellow.
		faceInFront = false;
		prefs.edit().putString("pref_face_detection__number_of_failed_scans", "4").commit();
		// Read at once, without waiting, so the preference change alone must update the icon.
		assertEquals(R.drawable.ic_stat_keep_scn_yellow, statusIcon());

		// With no face, each scan costs a life until the icon is red. The lock must then be
		// released; 9 s leaves room for many 700 ms scans.
		assertTrue(TestSupport.await(() -> statusIcon() == R.drawable.ic_stat_keep_scn_red, 4000));
		assertTrue(TestSupport.await(() -> !lock.isHeld(), 9000));
		// The detector is released: no more pictures are taken.
		int taken = pictures.get();
		// Sleeps for more than two scan intervals, so a detector still running would have taken
		// another picture.
		Thread.sleep(1500);
		assertEquals(taken, pictures.get());
	}

	@Test
	public void failedPictureShowsToastAndCostsLife() throws Exception {
		// Every Camera.open throws, so the first scan fails before any picture is taken.
		cameraFails = true;
		startServiceWithFaceApp();

		// The toast is posted to the main looper, so the looper is idled on each poll until a
		// toast appears.
		assertTrue(TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getTextOfLatestToast() != null;
		}, 4000));
		assertEquals(application.getString(R.string.face_detection__failed_to_take_picture),
				ShadowToast.getTextOfLatestToast());
		// A failed picture costs a life rather than keeping the screen on: either no wake lock was
		// made, or it is not held.
		assertTrue(ShadowPowerManager.getLatestWakeLock() == null || !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void scanRecoversFromFailedCameraSetUpAndSearchesWidePictureAtEvenWidth() {
		// Drives the detector directly, without the service.
		FaceDetection.FaceDetector detector = FaceDetection.createFaceDetector(application);
		faceInFront = true;
		// A face is in view, but the first preview start throws, so the first detect must throw
		// too.
		previewFails = true;
		try {
			detector.detect();
			fail();
		} catch (RuntimeException expected) {
		}

		// The half-configured camera was released, so this scan sets up a new one. 1280x720 scales
		// to 853x480, and the platform's detector needs an even width.
		pictureWidth = 1280;
		pictureHeight = 720;
		assertNotNull(detector.detect());
		assertEquals(852, searchedWidth);
	}

	@Test
	public void settingsShowSummariesAndLockFailedScansWhileMonitoring() {
		// 30000 ms, which the summary must show as 30 seconds.
		prefs.edit().putString("pref_face_detection__scan_interval", "30000").commit();
		// With the monitoring service marked as running, the failed-scans setting is locked.
		TestSupport.setMonitoringServiceRunning();

		FaceDetectionPreferencesActivity activity = Robolectric.buildActivity(FaceDetectionPreferencesActivity.class)
				.setup().get();
		ListPreference interval = (ListPreference) activity.findPreference("pref_face_detection__scan_interval");
		ListPreference failedScans = (ListPreference) activity
				.findPreference("pref_face_detection__number_of_failed_scans");
		assertEquals("30 seconds", interval.getSummary());
		// Calling the change listener directly must refresh the summary; 5000 ms reads as 5
		// seconds.
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "5000");
		assertEquals("5 seconds", interval.getSummary());
		assertFalse(failedScans.isEnabled());
		// The locked setting's summary shows its value, 3, followed on a new line by the hint to
		// turn keeping the screen on off before editing.
		assertEquals(application.getString(R.string.pref_face_detection__number_of_failed_scans_sum, "3") + "\n"
				+ application.getString(R.string.prefs__turn_off_keep_scn_on_to_edit), failedScans.getSummary());

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The third row opens the live preview.
		list.performItemClick(null, 2, 2);
		assertEquals(FaceDetectionPreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previewRunsEachFrameThroughDetector() {
		ActivityController<FaceDetectionPreviewActivity> controller = Robolectric
				.buildActivity(FaceDetectionPreviewActivity.class).setup();
		FaceDetectionPreviewActivity activity = controller.get();
		// With a front camera present, the preview stays open and opens camera 0.
		assertFalse(activity.isFinishing());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The preview surface is the content view's first child and is also its SurfaceHolder
		// callback. surfaceChanged is called by hand with 480x640, because no real surface exists.
		Object preview = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		((SurfaceHolder.Callback) preview).surfaceChanged(null, 0, 480, 640);
		// A preview frame holds 1.5 bytes per pixel: 640 × 480 × 3 / 2 = 460800 bytes.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		faceInFront = true;
		ShadowCamera camera = shadowOf(lastOpened);
		// One delivered frame must reach findFaces exactly once, and the same buffer must be
		// handed back as a callback buffer for reuse.
		camera.invokePreviewCallback(frame);
		assertEquals(1, framesSearched.get());
		assertTrue(camera.getAddedCallbackBuffers().contains(frame));
	}

	@Test
	public void previewClosesWithToastWithoutFrontCameraOrWhenItFails() {
		// First case: the front camera exists, but opening it throws.
		cameraFails = true;
		assertTrue(Robolectric.buildActivity(FaceDetectionPreviewActivity.class).setup().get().isFinishing());
		assertEquals(application.getString(R.string.face_detection__failed_to_open_preview),
				ShadowToast.getTextOfLatestToast());

		cameraFails = false;
		// Second case: no camera is registered at all. The toast record is reset so that the check
		// below sees a new toast.
		ShadowCamera.clearCameraInfo();
		ShadowToast.reset();
		assertTrue(Robolectric.buildActivity(FaceDetectionPreviewActivity.class).setup().get().isFinishing());
		assertEquals(application.getString(R.string.face_detection__failed_to_open_preview),
				ShadowToast.getTextOfLatestToast());
	}

	private void startServiceWithFaceApp() {
		// Sets com.f to keep the screen on, but only while a face is detected. It then records
		// com.f as moved to the foreground a second ago and starts the service; callers set
		// faceInFront afterwards.
		PreferencesManager.getInstance().setKeepScreenOn(true, "com.f");
		PreferencesManager.getInstance().setLockCondition(LockCondition.LOCK_ONLY_IF_FACE_DETECTED, "com.f");
		shadowOf((UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent("com.f", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
		service = Robolectric.buildService(AppsMonitoringService.class).create().startCommand(0, 1);
	}

	// The status notification has id 1; 0 means none is posted.
	private int statusIcon() {
		android.app.Notification notification = shadowOf(
				(NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return notification == null ? 0 : notification.getSmallIcon().getResId();
	}
}

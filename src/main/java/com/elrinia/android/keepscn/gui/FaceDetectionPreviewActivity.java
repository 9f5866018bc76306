/*
 * Opens the front-facing camera in a full-screen preview and circles the first face found in each
 * preview frame. onResume opens the camera, sets its display orientation and hands it to the inner
 * surface view, and onPause detaches and releases it. The view picks a preview size in onMeasure.
 * On surfaceChanged it builds a rotation matrix, a detector sized to the rotated frame and one
 * callback buffer, then starts the preview, so onMeasure must have set previewSize before that.
 * Each frame is turned from NV21 into a JPEG and then into an RGB_565 bitmap, rotated and searched
 * for one face. The view is then invalidated so onDraw can circle the face, and the buffer is
 * handed back to the camera.
 */
package com.elrinia.android.keepscn.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.media.FaceDetection;
import com.elrinia.android.log.Log;
import com.elrinia.android.util.CameraUtils;
import com.elrinia.android.util.CollectionUtils;
import com.elrinia.android.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FaceDetectionPreviewActivity extends SherlockActivity {
	private static final String TAG = FaceDetectionPreviewActivity.class.getSimpleName();
	/**
	 * Used as ID only.
	 */
	private int cameraId;

	private Display display;
	private Camera camera;
	private FaceDetectionSurfaceView preview;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!FaceDetection.isFaceDetectionSupported(this)) {
			Toast.makeText(this, R.string.face_detection__failed_to_open_preview, Toast.LENGTH_LONG).show();
			finish();
		}

		// Window features are requested before setContentView, which the platform requires.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		cameraId = CameraUtils.getFrontFacingCameraId();
		setContentView(preview = new FaceDetectionSurfaceView(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The camera is opened on every resume and released on every pause, so no other app is
			// locked out while this screen is hidden.
			camera = Camera.open(cameraId);
			// For example, a sensor orientation of 270 and a display rotation of 0 give (360 -
			// 270) % 360 = 90, while 270 and 90 give (360 - 0) % 360 = 0.
			camera.setDisplayOrientation((360 - (CameraUtils.getCameraInfo(cameraId).orientation
			        + CameraUtils.getGraphicsRotationAngle(display.getRotation())) % 360) % 360);
			preview.setCamera(camera);
		} catch (Exception ex) {
			Toast.makeText(this, R.string.face_detection__failed_to_open_preview, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			// The view is detached before release so its callbacks stop referring to a released
			// camera.
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}

	private class FaceDetectionSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
	        Camera.PreviewCallback {
		private final PointF midPoint = new PointF();
		/**
		 * The array holds one slot, matching the maximum of one face given to the detector.
		 */
		private final FaceDetector.Face[] faces = new FaceDetector.Face[1];
		private List<Camera.Size> supportedPreviewSizes;
		private Camera camera;
		/**
		 * This is chosen in onMeasure from the camera's supported sizes and read by surfaceChanged
		 * and every frame.
		 */
		private CameraUtils.Size previewSize;
		private FaceDetector faceDetector;
		private Bitmap workBitmap;
		private FaceDetector.Face face;
		private Paint paint;
		private Matrix rotationMatrix;

		public FaceDetectionSurfaceView(final Context context) {
			super(context);
			// SurfaceView skips onDraw by default, and this override lets the face circles be
			// painted over the preview.
			setWillNotDraw(false);
			getHolder().addCallback(this);

			paint = new Paint();
			paint.setStrokeWidth(2F);
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.STROKE);

			rotationMatrix = new Matrix();
		}

		public void setCamera(final Camera camera) {
			this.camera = camera;

			if (this.camera != null) {
				// The supported sizes are cached so that onMeasure can choose a preview size
				// without querying the camera.
				supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (camera != null) {
					camera.setPreviewDisplay(holder);
				}
			} catch (IOException e) {
				Toast.makeText(getContext(), R.string.face_detection__failed_to_open_preview, Toast.LENGTH_LONG).show();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.d(TAG, "Surface changed.");

			if (camera != null) {
				updateRotationMatrix();

				/*
				 * Use the width and the height of the preview for the bitmap (not the width and the height of the
				 * surface), because the bitmap size is used to construct the face detector.
				 */
				workBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.RGB_565);

				/* Rotate the work bitmap in order to detect faces easy */
				workBitmap = Bitmap.createBitmap(workBitmap, 0, 0, workBitmap.getWidth(), workBitmap.getHeight(),
				        rotationMatrix, true);
				// The blank bitmap exists only to get the rotated dimensions. A 640x480 preview
				// rotated by 90 degrees gives 480x640, and the detector is built for exactly that
				// size because findFaces needs bitmaps matching it.
				faceDetector = new FaceDetector(workBitmap.getWidth(), workBitmap.getHeight(), 1);

				final Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
				camera.setPreviewCallbackWithBuffer(this);
				// The buffer holds one frame: width * height * bits per pixel / 8. With NV21 at 12
				// bits, 640x480 gives 460800 bytes. With a single buffer, frames that arrive while
				// one is being processed are dropped.
				camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height
				        * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8]);
				camera.startPreview();
			}
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);

			if (face != null) {
				drawFace(canvas, face);
			}
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);

			if (CollectionUtils.isNotEmpty(supportedPreviewSizes)) {
				// The preview size is re-chosen whenever the view is measured, so it fits the
				// measured width and height.
				previewSize = CameraUtils.getOptimalSize(supportedPreviewSizes, width, height);
			}
		}

		public void onPreviewFrame(final byte[] data, final Camera camera) {
			// Frame bytes are read as NV21 at previewSize, so they must match the size set in
			// surfaceChanged.
			final YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
			final ByteArrayOutputStream baout = new ByteArrayOutputStream();

			try {
				// If JPEG compression fails, the frame is skipped, but the view is still
				// invalidated and the buffer is still returned below.
				if (yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()), 100, baout)) {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// FaceDetector.findFaces only accepts RGB_565 bitmaps.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					final ByteArrayInputStream is = new ByteArrayInputStream(baout.toByteArray());

					try {
						workBitmap = BitmapFactory.decodeStream(is, null, options);

						if (workBitmap != null) {
							/* Rotate the work bitmap in order to detect faces easy */
							workBitmap = Bitmap.createBitmap(workBitmap, 0, 0, workBitmap.getWidth(),
							        workBitmap.getHeight(), rotationMatrix, true);

							// Clearing the slot keeps a face from an earlier frame from being
							// reported again.
							Arrays.fill(faces, null);
							try {
								final int numberOfFaces = faceDetector.findFaces(workBitmap, faces);
								// The first face is kept for onDraw, or null when none is found.
								// If the detector rejects the bitmap, the previous face stays.
								face = (numberOfFaces > 0) ? faces[0] : null;
								Log.d(TAG, "Number of faces: " + numberOfFaces);
							} catch (IllegalArgumentException ex) {
								/* The bitmap is not accepted by the face detector; the frame is skipped. */
							}
						}
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			} finally {
				IOUtils.closeQuietly(baout);
			}

			/* Draw the face (if necessary) on canvas */
			invalidate();

			// Returning the buffer lets the camera deliver the next frame. Without it, preview
			// callbacks stop after the first frame.
			camera.addCallbackBuffer(data);
		}

		/**
		 * Draws the circle at the center of a face and the circle which contains the face.
		 * 
		 * @param canvas
		 *            the canvas for preview (current activity screen)
		 * @param face
		 *            the face for which the highlighting circles are drawn
		 */
		private void drawFace(final Canvas canvas, final FaceDetector.Face face) {
			// These ratios map work-bitmap coordinates onto the view. For example, a
			// 1080-pixel-wide view over a 480-pixel-wide bitmap gives 2.25.
			final float xRatio = (float) getWidth() / workBitmap.getWidth();
			final float yRatio = (float) getHeight() / workBitmap.getHeight();
			// The average of the two ratios; for example 1.5 and 2.5 give 2.
			final float avgRatio = (xRatio + yRatio) / 2.0F;

			face.getMidPoint(midPoint);
			// The x coordinate is mirrored across the view width. A midpoint at x = 100 with ratio
			// 2.25 in a 1080-wide view lands at 1080 - 225 = 855. The outer circle's radius is
			// twice the eye distance, scaled by the average ratio.
			final float mpX = getWidth() - (midPoint.x * xRatio);
			final float mpY = midPoint.y * yRatio;

			/* Draw small circle at the face mid point */
			canvas.drawCircle(mpX, mpY, 5.0F, paint);

			/* Draw a circle which contains the face */
			canvas.drawCircle(mpX, mpY, face.eyesDistance() * 2.0F * avgRatio, paint);
		}

		private void updateRotationMatrix() {
			rotationMatrix.reset();
			// The frame is rotated by the sensor orientation minus the device rotation, kept
			// within 0 to 359. For example, 270 and 0 give 270, and 270 and 90 give 180.
			rotationMatrix.postRotate((CameraUtils.getCameraInfo(cameraId).orientation - CameraUtils
			        .getDeviceRotationAngle(display.getRotation()) + 360) % 360);
		}
	}
}

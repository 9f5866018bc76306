/*
 * Takes a still picture with the front camera and looks for one face in it, either once on the
 * caller's thread through detect or over and over on a background thread started by
 * startFaceDetection. Each scan in detectInternal opens and sets up the camera, takes a picture,
 * decodes and scales the JPEG on a new thread, and runs android.media.FaceDetector on it. The
 * caller waits up to five seconds for the result, and the camera is released afterwards. Scans
 * hold the detector's monitor, so a direct detect call and the background loop never use the
 * camera at the same time. The loop repeats at the scan interval from PreferencesManager and
 * follows changes to it through a preference listener.
 */
package com.elrinia.android.keepscn.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.FaceDetector.Face;
import android.os.Build;
import android.view.WindowManager;

import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.log.Log;
import com.elrinia.android.util.CameraUtils;
import com.elrinia.android.util.CameraUtils.Size;
import com.elrinia.android.util.Ref;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Face detection class.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FaceDetection {

    static final String TAG = FaceDetection.class.getSimpleName();

    private FaceDetection() {
    }

    /**
     * Creates face detector.
     * 
     */
    public static FaceDetector createFaceDetector(Context context) {
        return new FaceDetector(context);
    }

    /**
     * Returns true if face detection is supported.
     * 
     */
    public static boolean isFaceDetectionSupported(Context context) {
        // Both checks must pass: the extended camera API and a front-facing camera, whose id the
        // constructor then takes.
        return CameraUtils.isExtendedAPISupported() && CameraUtils.isFrontFacingCameraPresent(context);
    }

    public static class FaceDetector {

        /**
         * Requested picture and preview size; the height is also the fixed height every decoded
         * picture is scaled to before detection.
         */
        private static final int TARGET_WIDTH = 640;
        private static final int TARGET_HEIGHT = 480;

        /**
         * Non-null only between openCamera and releaseCamera, which in practice spans a single
         * scan.
         */
        private Camera camera;
        /**
         * Null while no background loop runs; startFaceDetection and stopFaceDetection set and
         * clear it.
         */
        private FaceDetectionThread faceDetectionThread;
        private int cameraId;
        private PreferencesManager preferences;
        private WindowManager windowManager;

        private FaceDetector(Context context) {
            // Failing here means no detector object exists for an unsupported device, so later
            // methods can assume a front camera id.
            if (!isFaceDetectionSupported(context)) {
                throw new RuntimeException("Face detection is not supported.");
            }

            cameraId = CameraUtils.getFrontFacingCameraId();
            preferences = PreferencesManager.getInstance();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        /**
         * Detects face. This is a synchronous operation.
         * 
         */
        public Face detect() {
            return detectInternal(null);
        }

        /**
         * Detects face. This is a synchronous operation.
         * 
         */
        private Face detectInternal(final FaceDetectionListener listener) {
            Log.d(TAG, "Called detectInternal");
            // Holding the detector's monitor serializes scans, so the shared camera field is
            // opened and released by one thread at a time.
            synchronized (this) {
                if (listener != null) {
                    listener.onFaceDetectionStarted();
                }

                try {
                    openCamera();

                    final Object lock = new Object();
                    final Ref<Face> faceRef = Ref.newRef();

                    // No shutter or raw callbacks are given; only the JPEG callback is used.
                    camera.takePicture(null, null, new Camera.PictureCallback() {

                        @Override
                        public void onPictureTaken(final byte[] data, Camera camera) {
                            Log.d(TAG, "New picture taken.");

                            // Decoding and detection run on their own thread, so the picture
                            // callback returns at once.
                            Thread thread = new Thread() {

                                @Override
                                public void run() {
                                    try {
                                        faceRef.set(detect(data));

                                        if (listener != null) {
                                            listener.onFaceDetection(faceRef.get());
                                        }
                                    } finally {
                                        // Notifying in finally wakes the waiting scan even when
                                        // decoding or detection throws, so it need not sit out the
                                        // full timeout.
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                    }
                                }
                            };

                            thread.start();
                        }
                    });

                    synchronized (lock) {
                        try {
                            // Waits at most 5000 ms; when it ends, by notify, timeout or
                            // interrupt, the scan returns whatever faceRef holds, which is null if
                            // detection has not finished or found nothing.
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                    }

                    return faceRef.get();
                } catch (Exception e) {
                    // The listener hears of the failure before the exception goes on to the
                    // caller; the background loop then swallows it.
                    if (listener != null) {
                        listener.onFaceDetectionFailed(e);
                    }
                    
                    // Unchecked exceptions pass through unchanged and checked ones are wrapped,
                    // since the method declares none.
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                } finally {
                    // The camera is closed after every scan, here on the scanning thread, also when
                    // the picture fails or comes too late, and reopened by openCamera on the next.
                    releaseCamera();
                }
            }
        }

        /**
         * Starts face detection in a separate thread.
         * 
         */
        public void startFaceDetection(FaceDetectionListener faceDetectionListener) {
            // A second call while a loop runs is ignored, and its listener is not used.
            if (faceDetectionThread == null) {
                faceDetectionThread = new FaceDetectionThread(preferences.getScanInterval(), faceDetectionListener);
                // Registration lets a changed scan interval reach the running thread without
                // restarting it.
                preferences.registerPreferenceChangeListener(faceDetectionThread);

                faceDetectionThread.start();
            }
        }

        /**
         * Stops face detection thread.
         * 
         */
        public void stopFaceDetection() {
            if (faceDetectionThread != null) {
                preferences.unregisterPreferenceChangeListener(faceDetectionThread);

                // quit both interrupts and sets a flag; join then blocks until any scan in
                // progress ends, which can take the five-second wait plus camera setup.
                faceDetectionThread.quit();

                try {
                    faceDetectionThread.join();
                } catch (InterruptedException e) {
                    // Do nothing
                }

                faceDetectionThread = null;
            }
        }

        /**
         * Stops face detection and releases camera.
         * 
         */
        public void release() {
            // The thread is joined first, so no scan can reopen the camera after it is released
            // here.
            stopFaceDetection();
            releaseCamera();
        }

        /**
         * Opens camera if it's not opened already.
         * 
         */
        private void openCamera() {
            if (camera == null) {
                Log.d(TAG, "Opening camera with id = " + cameraId + "...");
                // Opened only when the field is null, so a failed earlier open that cleared the
                // field is retried on the next scan.
                camera = Camera.open(cameraId);

                try {
                    Size pictureSize = getOptimalPictureSize();
                    Size previewSize = getOptimalPreviewSize();
                    
                    Log.d(TAG, "Picture size: " + pictureSize.width + ", " + pictureSize.height);
                    Log.d(TAG, "Preview size: " + previewSize.width + ", " + previewSize.height);

                    // The camera needs a running preview before it can take a picture, and this
                    // texture gives the preview a target that is never drawn.
                    camera.setPreviewTexture(new SurfaceTexture(1));
                    setPictureSize(pictureSize);
                    setPreviewSize(previewSize);
                    setCameraRotation(getDisplayOrientation());

                    camera.startPreview();

                    // Wait briefly after starting the preview
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                } catch (Exception e) {
                    // Releasing here also nulls the field, so the next scan opens and sets up the
                    // camera again instead of reusing a half-configured one.
                    releaseCamera();
                    throw new RuntimeException("Failed to initialize face detector.", e);
                }
            }
        }

        /**
         * Releases camera.
         * 
         */
        final void releaseCamera() {
            if (camera != null) {
                Log.d(TAG, "Releasing camera...");

                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    // Do nothing
                }

                camera.stopPreview();
                camera.release();

                camera = null;
            }
        }

        /**
         * Loads jpeg from byte[] and detects face in it using
         * {@link android.media.FaceDetector}.
         * 
         */
        final Face detect(byte[] data) {
            // Stays null when there is no data, the JPEG cannot be decoded, or no face is found.
            Face face = null;
            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                // android.media.FaceDetector accepts only RGB_565 bitmaps.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                if (bitmap != null) {
                    // Height is fixed at 480 and width keeps the aspect ratio, truncated to an even
                    // number, as android.media.FaceDetector needs. For example, 1280x960 becomes
                    // 640x480, and 1920x1080 becomes 852x480.
                    Size scaledSize = new Size((int) (TARGET_HEIGHT * ((float) bitmap.getWidth() / bitmap.getHeight())) / 2 * 2, TARGET_HEIGHT);
                    
                    Log.d(TAG, "Taken picture size: " + bitmap.getWidth() + ", " + bitmap.getHeight());
                    Log.d(TAG, "Scaled picture size: " + scaledSize.width + ", " + scaledSize.height);

                    // Scaling is skipped when the picture already has the target size, as a
                    // 640x480 capture does.
                    if (scaledSize.width != bitmap.getWidth() || scaledSize.height != bitmap.getHeight()) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaledSize.width, scaledSize.height, false);
                    }

                    Face[] faces = new Face[1];
                    // The detector's width and height must match the bitmap, and asking for one
                    // face fills at most faces[0].
                    android.media.FaceDetector faceDetector = new android.media.FaceDetector(scaledSize.width, scaledSize.height, 1);
                    int count = faceDetector.findFaces(bitmap, faces);

                    if (count > 0) {
                        face = faces[0];
                    }
                }
            }

            return face;
        }

        /**
         * Sets camera picture size.
         * 
         */
        private void setPictureSize(Size size) {
            if (size != null) {
                setPictureSize(size.width, size.height);
            }
        }

        /**
         * Sets camera picture size.
         * 
         */
        private void setPictureSize(int width, int height) {
            Camera.Parameters cameraParams = camera.getParameters();
            cameraParams.setPictureSize(width, height);
            camera.setParameters(cameraParams);
        }

        /**
         * Sets camera preview size.
         * 
         */
        private void setPreviewSize(Size size) {
            if (size != null) {
                setPreviewSize(size.width, size.height);
            }
        }

        /**
         * Sets camera preview size.
         * 
         */
        private void setPreviewSize(int width, int height) {
            Parameters cameraParams = camera.getParameters();
            cameraParams.setPreviewSize(width, height);
            camera.setParameters(cameraParams);
        }

        /**
         * Sets the camera picture rotation for the given display rotation.
         * 
         */
        private void setCameraRotation(int displayOrientation) {
            Parameters cameraParams = camera.getParameters();
            int cameraOrientation = CameraUtils.getCameraInfo(cameraId).orientation;
            int deviceOrientation = CameraUtils.getDeviceRotationAngle(displayOrientation);
            
            // The device angle is rounded to the nearest multiple of 90 and subtracted from the
            // camera's orientation, kept in 0 to 359; for example camera 270 and device 100 give
            // (100 + 45) / 90 * 90 = 90, then (270 - 90 + 360) % 360 = 180.
            cameraParams.setRotation(((cameraOrientation - (deviceOrientation + 45) / 90 * 90) + 360) % 360);
            
            camera.setParameters(cameraParams);
        }

        /**
         * Returns current display orientation.
         * 
         */
        private int getDisplayOrientation() {
            return windowManager.getDefaultDisplay().getRotation();
        }

        /**
         * Returns optimal picture size for face detection.
         * 
         */
        private Size getOptimalPictureSize() {
            return CameraUtils.getOptimalPictureSize(camera, TARGET_WIDTH, TARGET_HEIGHT);
        }

        /**
         * Returns optimal preview size for face detection.
         * 
         */
        private Size getOptimalPreviewSize() {
            return CameraUtils.getOptimalPreviewSize(camera, TARGET_WIDTH, TARGET_HEIGHT);
        }

        /**
         * Face detection thread.
         * 
         */
        private class FaceDetectionThread extends Thread implements PreferencesManager.PreferenceChangeListener {

            /**
             * Both are written from other threads, quit and the preference listener, and read in
             * run, hence volatile.
             */
            private volatile boolean quitRequested;
            private volatile int scanInterval;
            private final FaceDetectionListener faceDetectionListener;

            /**
             * Constructor.
             * 
             */
            public FaceDetectionThread(int scanInterval, FaceDetectionListener faceDetectionListener) {
                super("FaceDetectionThread");

                this.scanInterval = scanInterval;
                this.faceDetectionListener = faceDetectionListener;
                this.setPriority(Thread.MAX_PRIORITY);
            }

            @Override
            public void run() {
                // quitRequested is checked too, because the waits inside a scan catch
                // InterruptedException, which clears the interrupt flag set by quit.
                while (!quitRequested && !isInterrupted()) {
                    long faceDetectionBeginTime = System.currentTimeMillis();

                    try {
                        // Failures are already passed to the listener in detectInternal;
                        // swallowing them here keeps the loop alive for the next scan.
                        detectInternal(faceDetectionListener);
                    } catch (Exception e) {
                        // Do nothing
                    }

                    long faceDetectionTime = System.currentTimeMillis() - faceDetectionBeginTime;

                    if (!quitRequested) {
                        // The interval counts from the start of a scan, in milliseconds: with 3000
                        // and a scan of 1200 the thread sleeps 1800; if a scan runs longer than
                        // the interval the next one starts at once.
                        long waitTime = scanInterval - faceDetectionTime;

                        if (waitTime > 0) {
                            try {
                                TimeUnit.MILLISECONDS.sleep(waitTime);
                            } catch (InterruptedException e) {
                                // An interrupt during the sleep ends the loop at the next check.
                                quitRequested = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void onPreferenceChanged(PreferencesManager preferences, String key) {
                // Other preference keys are ignored.
                if (PreferencesManager.PREF_FACE_DETECTION_SCAN_INTERVAL.equals(key)) {
                    setScanInterval(preferences.getScanInterval());
                }
            }

            /**
             * Quits face detection thread.
             * 
             */
            public synchronized void quit() {
                // The interrupt cuts short a sleep between scans, and the flag still stops the
                // loop if the interrupt is swallowed during a scan.
                this.interrupt();
                quitRequested = true;
            }

            /**
             * Sets scan interval.
             * 
             */
            private synchronized void setScanInterval(int scanInterval) {
                assert scanInterval > 0;

                this.scanInterval = scanInterval;
            }
        }
    }
}

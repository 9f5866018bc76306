package com.elrinia.android.keepscn.media;

import android.media.FaceDetector;

/**
 * Callbacks arrive on background threads; onFaceDetection may receive null.
 */
public interface FaceDetectionListener {

    /**
     * Called when face detection has started.
     * 
     */
    public void onFaceDetectionStarted();

    /**
     * Called when face detection has finished.
     * 
     */
    public void onFaceDetection(FaceDetector.Face face);
    
    /**
     * Called when face detection has failed.
     * 
     */
    public void onFaceDetectionFailed(Exception e);
}

/*
 * Creates one native tracker in the constructor and keeps its address. Every later call hands that
 * address to a native method, along with the native addresses of the caller's Mats. detect returns
 * nothing: it writes its boxes into the given MatOfRect, so the caller owns both Mats and reads
 * the faces from the second one.
 */
package net.dorvirex.opencvfacerecognition;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Face detector over OpenCV's native cv::DetectionBasedTracker, in the library
 * detection_based_tracker. It detects on a thread of its own, so a face shows up some frames after
 * it appears.
 */
public class DetectionBasedTracker {

    // Address of the native tracker
    private long mNativeObj;

    public DetectionBasedTracker(String cascadeName, int minFaceSize) {
        mNativeObj = nativeCreateObject(cascadeName, minFaceSize);
    }

    public void setMinFaceSize(int size) {
        nativeSetFaceSize(mNativeObj, size);
    }

    public void detect(Mat imageGray, MatOfRect faces) {
        nativeDetect(mNativeObj, imageGray.getNativeObjAddr(), faces.getNativeObjAddr());
    }

    private static native long nativeCreateObject(String cascadeName, int minFaceSize);

    private static native void nativeSetFaceSize(long thiz, int size);

    private static native void nativeDetect(long thiz, long inputImage, long faces);
}

// Stand-in for OpenCV's Android SDK helper that copies a Mat's pixels into a Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The real helper also takes 3-channel Mats and throws when the Mat and Bitmap sizes or formats
 * don't fit; this one checks nothing. It packs each pixel's RGBA bytes into one ARGB int for
 * setPixels.
 */
public class Utils {

    /** Copies an RGBA (CV_8UC4) or gray (CV_8UC1) Mat into a Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        }
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}

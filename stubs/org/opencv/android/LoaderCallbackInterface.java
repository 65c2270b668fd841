// Stand-in for OpenCV's Android SDK: the statuses that the OpenCV loader reports.
package org.opencv.android;

/**
 * Lacks the real interface's other failure statuses and its onPackageInstall callback.
 */
public interface LoaderCallbackInterface {

    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}

// Stand-in for OpenCV's Android SDK loader, which asks the OpenCV Manager app of a phone for the
// library: here it loads this machine's OpenCV Java library and reports the outcome.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

/**
 * Ignores the version and calls the callback before returning, rather than later from the manager
 * service. It always returns true, whereas the real loader returns false when it cannot bind to
 * that service.
 */
public class OpenCVLoader {

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        callback.onManagerConnected(status);
        return true;
    }
}

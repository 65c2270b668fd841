// Stand-in for OpenCV's Android SDK: when OpenCV fails to load, the activity can't go on and finishes.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Any status other than SUCCESS is logged and the activity finishes at once, while the real
 * callback first shows an error dialog and finishes when it is dismissed. SUCCESS does nothing in
 * either, so subclasses override onManagerConnected.
 */
public class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "OpenCV::BaseLoaderCallback";

    private final Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV failed to load, status " + status);
            ((Activity) mAppContext).finish();
        }
    }
}

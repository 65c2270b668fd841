// Stand-in for OpenCV's Android camera view and the phone's camera: while the view is enabled, a
// thread of its own reads, for each frame, the image file that the system property camera.image
// names (afresh each time; unset or unreadable: no frame), hands it to the listener and shows the
// Mat that the listener returns.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Extends a plain View rather than the real class's SurfaceView, and drives the listener from its
 * own thread instead of a camera. Both the rgba and gray Mats come from one decoded image, so they
 * always have the same size.
 */
public class CameraBridgeViewBase extends View {

    private static final String TAG = "CameraBridge";
    private static final long FRAME_MILLIS = 30;

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    private CvCameraViewListener2 mListener;
    private Thread mThread;
    private volatile boolean mEnabled;
    private boolean mStarted;
    private volatile Bitmap mShown;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * Starts the frame thread at once, whereas the real view waits until its surface exists.
     */
    public void enableView() {
        mEnabled = true;
        mThread = new Thread(this::deliverFrames, TAG);
        mThread.start();
    }

    public void disableView() {
        mEnabled = false;
        if (mThread == null) return;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        if (mStarted) {
            mStarted = false;
            mListener.onCameraViewStopped();
        }
    }

    private void deliverFrames() {
        while (mEnabled) {
            String lPath = System.getProperty("camera.image");
            // Frames are spaced by the 30 ms sleep plus decoding and listener time, not by a
            // camera's frame rate.
            Mat lBgr = lPath == null ? new Mat() : Imgcodecs.imread(lPath);
            if (!lBgr.empty()) {
                Mat lRgba = new Mat();
                Mat lGray = new Mat();
                Imgproc.cvtColor(lBgr, lRgba, Imgproc.COLOR_BGR2RGBA);
                Imgproc.cvtColor(lBgr, lGray, Imgproc.COLOR_BGR2GRAY);
                if (!mStarted) {
                    mStarted = true;
                    // The real view reports the camera's frame size when the camera opens, before
                    // any frame. Here it is reported on the frame thread, with the image's size,
                    // only when the first readable image arrives.
                    mListener.onCameraViewStarted(lBgr.cols(), lBgr.rows());
                }
                Mat lShown = mListener.onCameraFrame(new CvCameraViewFrame() {
                    public Mat rgba() {
                        return lRgba;
                    }

                    public Mat gray() {
                        return lGray;
                    }
                });
                if (lShown != null) {
                    Bitmap lBitmap = Bitmap.createBitmap(lShown.cols(), lShown.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(lShown, lBitmap);
                    mShown = lBitmap;
                    postInvalidate();
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the frame unscaled from the top-left corner, whereas the real view scales the
        // frame to fit and centres it on its surface.
        if (mShown != null) canvas.drawBitmap(mShown, 0, 0, null);
    }
}

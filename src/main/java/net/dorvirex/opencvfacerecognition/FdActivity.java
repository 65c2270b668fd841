/*
 * Shows the camera preview, detects faces in each frame, and lets the user record named face
 * crops, train on them and identify a face. On every resume OpenCV loads asynchronously. Its
 * callback then loads the native libraries, writes the cascade resource to a file, builds both
 * detectors from it and starts the camera. onCameraFrame detects faces on the gray frame and draws
 * them. When exactly one face is found while a name is entered and scan is on, it stores a color
 * crop in mMat and posts a bitmap to the UI handler. The record, train and identify buttons then
 * work on mMat and fr.data from the UI thread.
 */
package net.dorvirex.opencvfacerecognition;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorvirex.opencvfacerecognition.support.Support;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

public class FdActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {

    private static final String TAG = "OCVFR::FdActivity";

    /**
     * fromString accepts only the exact names "JAVA" and "NATIVE". Any other value, null included,
     * misses in sMap and throws IllegalArgumentException.
     */
    public enum DetectorType {
        JAVA, NATIVE;

        private static final Map<String, DetectorType> sMap = new HashMap<>();

        static {
            DetectorType[] values = DetectorType.values();
            for (DetectorType currentValue : values) {
                sMap.put(currentValue.toString(), currentValue);
            }
        }

        public static DetectorType fromString(final String _value) {
            final DetectorType lPossibleEnum = sMap.get(_value);
            if (lPossibleEnum != null) {
                return lPossibleEnum;
            }

            throw new IllegalArgumentException(
                    String.format("Unknown value: <%s> for %s", _value, DetectorType.class.toString()));
        }
    }

    /**
     * Chooses which detector onCameraFrame runs.
     */
    private DetectorType mDetectorType = DetectorType.NATIVE;

    private static final Scalar FACE_RECT_COLOR = new Scalar(0, 255, 0, 255);

    private static final int sCamera = 0;

    /**
     * Minimum face size as a fraction of frame height; onCameraFrame turns it into pixels.
     */
    private float mRelativeFaceSize = 0.2f;
    /**
     * 0 means not yet computed, so the first frame with a usable height sets it.
     */
    private int mAbsoluteFaceSize = 0;

    private CameraBridgeViewBase mOpenCvCameraView;

    private Mat mRgba;
    private Mat mGray;

    private DetectionBasedTracker mNativeDetector;

    private CascadeClassifier mJavaDetector;

    /**
     * Once OpenCV has loaded, this sets up the native libraries and detectors, then starts the
     * camera view.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // Load native library after(!) OpenCV initialization
                    System.loadLibrary("detection_based_tracker");
                    System.loadLibrary("face_recognition");
                    try {
                        // load cascade file from application resources
                        InputStream lInputStream = getResources().openRawResource(R.raw.lbpcascade_frontalface);
                        // CascadeClassifier and DetectionBasedTracker take a file path, so the raw
                        // resource is copied to a private file in 4096-byte chunks.
                        File lCascadeDir = getDir("cascade", Context.MODE_PRIVATE);
                        File lCascadeFile = new File(lCascadeDir, "lbpcascade_frontalface.xml");
                        FileOutputStream lOutputStream = new FileOutputStream(lCascadeFile);

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = lInputStream.read(buffer)) != -1) {
                            lOutputStream.write(buffer, 0, bytesRead);
                        }

                        lInputStream.close();
                        lOutputStream.close();

                        mJavaDetector = new CascadeClassifier(lCascadeFile.getAbsolutePath());
                        // An empty classifier means loading failed. Setting it to null makes the
                        // JAVA branch in onCameraFrame skip detection.
                        if (mJavaDetector.empty()) {
                            Log.e(TAG, "Failed to load cascade classifier");
                            mJavaDetector = null;
                        } else Log.i(TAG, "Loaded cascade classifier from " + lCascadeFile.getAbsolutePath());

                        // The native tracker loads the same cascade file.
                        mNativeDetector = new DetectionBasedTracker(lCascadeFile.getAbsolutePath(), 0);
                        lCascadeDir.delete();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
                    }

                    // The camera starts only on a successful load, and after the detectors have
                    // been set up.
                    mOpenCvCameraView.enableView();
                }
                break;
                default: {
                    // Other statuses are left to the base callback's own handling.
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    Button buttonSearch;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.face_detect_surface_view_layered);

        MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // OpenCV Camera init
        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.fd_activity_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);

        // Face View
        imageViewFace = (ImageView) findViewById(R.id.captured_face);

        // UI init
        buttonTrain = (Button) findViewById(R.id.train_button);
        buttonGrabar = (Button) findViewById(R.id.record_button);
        toggleButtonScan = (ToggleButton) findViewById(R.id.scan_button);

        text = (EditText) findViewById(R.id.editText1);

        fr = new FaceRecognition();

        // Identify button
        buttonSearch = (Button) findViewById(R.id.identify_button);

        // Result
        textresult = (TextView) findViewById(R.id.textViewState);

        // Runs on the UI thread. When a frame has published a capture while scan is on, it clears
        // recorded and unchecks scan, so each press of scan keeps one capture, then shows the
        // captured face.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if ((msg.obj == "IMG") && toggleButtonScan.isChecked() && recorded) {
                    recorded = false;
                    toggleButtonScan.setChecked(false);
                    imageViewFace.setImageBitmap(mBitmap);
                }
            }
        };

        buttonTrain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fr.train();
            }
        });

        buttonGrabar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed name becomes the key under which the current capture is stored.
                String User_Name = text.getText().toString();

                // No face has been captured yet
                if (mMat == null) {
                    return;
                }

                // An empty name records nothing. The first recording for a name creates its list,
                // and later ones add to it.
                if (User_Name.length() > 0) {
                    if (!fr.data.containsKey(User_Name)) {
                        List<Mat> l = new ArrayList<Mat>();
                        fr.data.put(User_Name, l);
                    }

                    // Each stored sample gets its own buffer, apart from mMat, which the frame
                    // callback replaces with each new capture.
                    Mat rgbaT = new Mat(mMat.rows(), mMat.cols(), mMat.type());
                    mMat.copyTo(rgbaT); //copia la imagen a un espacio de memoria fisico

                    fr.data.get(User_Name).add(rgbaT);
                    Log.e("gm:", "recorded face for " + User_Name);
                }
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No face has been captured, or nothing has been trained, yet
                if (mMat == null || fr.first == 0) {
                    return;
                }

                // The probe is a private copy, so a capture arriving during prediction does not
                // touch it. It is released once the name is shown.
                Mat mProbe = new Mat(mMat.rows(), mMat.cols(), mMat.type());
                mMat.copyTo(mProbe); //copia la imagen a un espacio de memoria fisico

                // Key order is the order train used for labels, so the predicted label indexes
                // straight into this list.
                List<String> keys = new ArrayList<String>(fr.data.keySet());
                textresult.setText(keys.get(fr.predict(mProbe)));
                mProbe.release();
            }
        });

        // Check user permission for camera
        Support.hasAccessRight(this, Manifest.permission.CAMERA, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops frame delivery while the activity is not in front. onResume starts it again
        // through the loader callback.
        if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initiate OpenCV
        OpenCVLoader.initAsync("2.4.13", this, mLoaderCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOpenCvCameraView.disableView();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Allocate matrices for the gray and RGBA frames
        mGray = new Mat();
        mRgba = new Mat();
    }

    @Override
    public void onCameraViewStopped() {
        // Release used native matrices
        mGray.release();
        mRgba.release();
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // Get a frame as RGBA and as grayscale
        mRgba = inputFrame.rgba();
        mGray = inputFrame.gray();

        // Computed once. For example, a 480-row frame gives round(480 × 0.2) = 96 px. When
        // rounding gives 0 (heights of 2 rows or fewer), it stays 0 and is tried again on the next
        // frame.
        if (mAbsoluteFaceSize == 0) {
            int lHeight = mGray.rows();
            if (Math.round(lHeight * mRelativeFaceSize) > 0) {
                mAbsoluteFaceSize = Math.round(lHeight * mRelativeFaceSize);
            }
            mNativeDetector.setMinFaceSize(mAbsoluteFaceSize);
        }

        MatOfRect lFaces = new MatOfRect();

        // The Java path scales by 1.1 per step, needs 2 neighbouring hits, and takes a square
        // minimum of mAbsoluteFaceSize with no maximum.
        if (mDetectorType == DetectorType.JAVA) {
            if (mJavaDetector != null)
                mJavaDetector.detectMultiScale(mGray, lFaces, 1.1, 2, Objdetect.CASCADE_SCALE_IMAGE,
                        new Size(mAbsoluteFaceSize, mAbsoluteFaceSize), new Size());
        } else if (mDetectorType == DetectorType.NATIVE) {
            if (mNativeDetector != null) mNativeDetector.detect(mGray, lFaces);
        } else {
            Log.e(TAG, "Detection method is not selected!");
        }

        Rect[] lFacesArray = lFaces.toArray();
        // Rectangles are drawn on the gray frame, since that is the frame returned for display.
        for (Rect rect : lFacesArray) Imgproc.rectangle(mGray, rect.tl(), rect.br(), FACE_RECT_COLOR, 3);

        // Only frames with exactly one face are captured, so a crop can belong to only one person.
        if (lFacesArray.length == 1) {
            Rect rect = lFacesArray[0];
            // submat shares pixels with the frame. The clone below gives mMat its own data before
            // the frame's buffer is reused.
            Mat mROI = mRgba.submat(rect);
            if ((text.getText().toString().length() > 0) && toggleButtonScan.isChecked()) {
                recorded = true;

                // The bitmap matches the crop's size, as matToBitmap needs.
                Bitmap lBitmap = Bitmap.createBitmap(mROI.width(), mROI.height(), Bitmap.Config.ARGB_8888);

                // Both are filled before they are published, as the UI thread reads them.
                mMat = mROI.clone();

                Utils.matToBitmap(mMat, lBitmap);
                mBitmap = lBitmap;
                Message msg = new Message();
                msg.obj = "IMG";
                mHandler.sendMessage(msg);
            }
        }
        // The gray frame with its rectangles is what the camera view shows.
        return mGray;
    }

    /**
     * Holds the named samples and the trained state that all three buttons use.
     */
    FaceRecognition fr;

    /**
     * null until the first capture. The record and identify handlers return early while it is
     * null.
     */
    volatile Mat mMat;

    private ImageView imageViewFace;
    volatile Bitmap mBitmap;
    Handler mHandler;

    Button buttonTrain;
    Button buttonGrabar;
    ToggleButton toggleButtonScan;

    /**
     * Set by a capture in onCameraFrame and cleared by the handler, so a capture is shown only
     * while scan is on.
     */
    boolean recorded = false;

    /**
     * A non-empty name here is one of the conditions for capturing a face.
     */
    EditText text;
    TextView textresult;
}

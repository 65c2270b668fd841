/*
 * Groups face images by name and passes them to native code for training and prediction. train
 * walks data in insertion order, gives each name a label equal to its position starting at 0, and
 * flattens every image into parallel arrays of native addresses and labels before calling nTrain.
 * predict passes the probe's native address together with first, which only a train call with at
 * least one image sets, so train must run before predict.
 */
package net.dorvirex.opencvfacerecognition;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public class FaceRecognition {

    private static final String TAG = "OCVFR::FaceRecognition";
    /**
     * Stays 0 until train has run with at least one image; the activity checks for 0 before
     * predicting.
     */
    long first;
    /**
     * Key order matters: a name's label is its position in this map, and the activity turns a
     * prediction back into a name by that same order.
     */
    public Map<String, List<Mat>> data = new LinkedHashMap<>();

    public void train() {
        List<Integer> labelsList = new ArrayList<>();
        List<Mat> imagesList = new ArrayList<>();

        // Starting at -1 makes the first key label 0. For example, "A" with two images and then
        // "B" with one give the labels [0, 0, 1].
        int i = -1;
        for (String key : data.keySet()) {
            Log.e(TAG, "train:key " + key);
            i++;
            for (Mat mat : data.get(key)) {
                Log.e(TAG, "train:mat " + mat.cols() + " " + mat.rows());
                labelsList.add(i);
                imagesList.add(mat);
            }
        }

        // Both arrays have the same length, and index k pairs image k with label k.
        final long[] matAddresses = new long[imagesList.size()];
        final int[] matLabels = new int[labelsList.size()];
        for (i = 0; i < imagesList.size(); i++) {
            matAddresses[i] = imagesList.get(i).getNativeObjAddr();
            matLabels[i] = labelsList.get(i);
        }

        // With no images there is nothing to train. Otherwise the first training Mat's address is
        // kept for nPredict.
        if (matAddresses.length == 0) return;
        first = matAddresses[0];

        nTrain(matAddresses, matLabels);

        Log.e(TAG, "train " + matAddresses.length + " " + matLabels.length);
    }

    /**
     * The activity reads the returned int as an index into data's key order.
     */
    public int predict(Mat matToPredict) {
        return nPredict(matToPredict.getNativeObjAddr(), first);
    }

    public native void nTrain(long[] matAddresses, int[] matLabels);

    public native int nPredict(long addrToPredict, long addrToTrain);
}

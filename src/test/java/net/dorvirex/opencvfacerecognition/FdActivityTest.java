/*
 * Runs FdActivity under Robolectric, where the stub camera reads whichever image file the
 * camera.image property names. Each test picks what the camera sees, types a name, clicks buttons
 * and then checks the activity's fields. Frames arrive on the camera's own thread, so tests poll
 * with waitFor. Each test except the DetectorType one must call start or startWithoutFace first;
 * stop tears the activity down afterwards.
 */
package net.dorvirex.opencvfacerecognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FdActivityTest {

    private ActivityController<FdActivity> controller;
    private FdActivity activity;

    private void start() {
        // setup() runs create, start and resume and makes the activity visible before any widget
        // is touched.
        controller = Robolectric.buildActivity(FdActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Null when a test never started the activity, as in the DetectorType test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void see(String image) {
        // The stub camera rereads this property for every frame, so changing it mid-test switches
        // the image within a frame or so; the path is relative to the working directory.
        System.setProperty("camera.image", "src/test/resources/faces/" + image);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms until the deadline, about 80 rounds for 4000 ms. It returns false on
        // time-out instead of failing, so callers can assert either outcome.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Robolectric's main looper runs queued tasks only when idled, so work posted to the
            // UI thread happens before each check.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private Object field(String name) {
        try {
            Field lField = FdActivity.class.getDeclaredField(name);
            lField.setAccessible(true);
            return lField.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Puts the image in front of the camera, types the name and turns Scan on; true once Scan turns off
    private boolean scan(String image, String name, long millis) throws InterruptedException {
        see(image);
        // The tracker's boxes take a few frames to move to a new face
        Thread.sleep(1500);
        activity.text.setText(name);
        activity.toggleButtonScan.setChecked(true);
        // False when Scan is still on at the deadline. Scan then stays on, and the next scan call
        // just sets it on again.
        return waitFor(() -> !activity.toggleButtonScan.isChecked(), millis);
    }

    private void record(String image, String name) throws InterruptedException {
        assertTrue(scan(image, name, 15000));
        activity.buttonGrabar.performClick();
    }

    private void startWithoutFace() {
        see("noface.jpg");
        start();
    }

    @Test
    public void startSetsUpCameraDetectorsAndPermission() throws Exception {
        // Keeps an image already named by the property, such as one given to the test JVM.
        if (System.getProperty("camera.image") == null) see("eileen.jpg");
        start();

        assertFalse(activity.isFinishing());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The cascade must have been copied into the app's private cascade directory as a nonempty
        // file.
        assertTrue(new File(activity.getDir("cascade", 0), "lbpcascade_frontalface.xml").length() > 0);
        assertNotNull(field("mJavaDetector"));
        assertNotNull(field("mNativeDetector"));
        // The first frame fixes the minimum face size: 0.2 of 300 rows
        assertTrue(waitFor(() -> (int) field("mAbsoluteFaceSize") == 60, 5000));
    }

    @Test
    public void scanCapturesTheFace() throws Exception {
        startWithoutFace();

        assertTrue(scan("eileen.jpg", "Eileen", 15000));

        int lWidth = ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.captured_face))
                .getDrawable()).getBitmap().getWidth();
        assertEquals(activity.mMat.cols(), lWidth);
        // Accepts widths from 46 to 84 pixels.
        assertTrue(Math.abs(lWidth - 65) < 20);
    }

    @Test
    public void scanCapturesNothingWithoutNameScanOrSingleFace() throws Exception {
        startWithoutFace();

        // With an empty name, Scan stays on for the whole 4000 ms.
        assertFalse("no name", scan("eileen.jpg", "", 4000));
        activity.toggleButtonScan.setChecked(false);
        activity.text.setText("Eileen");
        // Lets frames pass with Scan off and a name set, then runs queued UI work before checking
        // that nothing was captured.
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        assertNull("scan off", activity.mMat);
        // Scan stays on from here, and neither a faceless image nor one with two faces turns it
        // off or captures.
        assertFalse("no face", scan("noface.jpg", "Eileen", 4000));
        assertFalse("two faces", scan("two.jpg", "Eileen", 4000));
        assertNull(activity.mMat);
    }

    @Test
    public void recordStoresTheCapturedFaceUnderTheName() throws Exception {
        startWithoutFace();

        record("eileen.jpg", "Eileen");

        assertEquals(1, activity.fr.data.get("Eileen").size());
        assertEquals(activity.mMat.size(), activity.fr.data.get("Eileen").get(0).size());
    }

    @Test
    public void recordTrainAndIdentifyIgnoreNoCaptureEmptyNameAndNoFaces() throws Exception {
        startWithoutFace();
        activity.text.setText("Eileen");
        activity.textresult.setText("before");
        // With nothing captured yet, all three buttons must leave the data and the result text
        // unchanged.
        activity.buttonTrain.performClick();
        activity.buttonGrabar.performClick();
        activity.buttonSearch.performClick();
        assertTrue("record, no capture yet", activity.fr.data.isEmpty());
        assertEquals("identify, no capture yet", "before", activity.textresult.getText().toString());

        assertTrue(scan("eileen.jpg", "Eileen", 15000));
        activity.text.setText("");
        // A capture exists now, so only the empty name keeps it from being stored.
        activity.buttonGrabar.performClick();
        assertTrue("record, empty name", activity.fr.data.isEmpty());
        activity.buttonSearch.performClick();
        assertEquals("identify, not trained", "before", activity.textresult.getText().toString());
    }

    private void recordLeoAndEileenThenTrain() throws InterruptedException {
        startWithoutFace();
        // Recording Leo before Eileen gives the order behind labels 0 and 1 that
        // trainLearnsEveryRecordedFace expects.
        record("leo.jpg", "Leo");
        record("eileen.jpg", "Eileen");
        activity.buttonTrain.performClick();
    }

    @Test
    public void trainLearnsEveryRecordedFace() throws Exception {
        recordLeoAndEileenThenTrain();

        assertEquals(0, activity.fr.predict(activity.fr.data.get("Leo").get(0)));
        assertEquals(1, activity.fr.predict(activity.fr.data.get("Eileen").get(0)));
    }

    @Test
    public void identifyShowsTheNameOfTheFace() throws Exception {
        recordLeoAndEileenThenTrain();

        assertTrue(scan("eileen-dim.jpg", "Eileen", 15000));
        activity.buttonSearch.performClick();
        assertEquals("Eileen", activity.textresult.getText().toString());

        // The name field still says Eileen, so the result must come from the face, not the typed
        // name.
        assertTrue(scan("leo-dim.jpg", "Eileen", 15000));
        activity.buttonSearch.performClick();
        assertEquals("Leo", activity.textresult.getText().toString());
    }

    @Test
    public void detectorTypeParsesExactNamesOnly() {
        assertEquals(FdActivity.DetectorType.NATIVE, FdActivity.DetectorType.fromString("NATIVE"));
        assertEquals(FdActivity.DetectorType.JAVA, FdActivity.DetectorType.fromString("JAVA"));
        // Matching is case-sensitive, and null must throw IllegalArgumentException too.
        assertThrows(IllegalArgumentException.class, () -> FdActivity.DetectorType.fromString("native"));
        assertThrows(IllegalArgumentException.class, () -> FdActivity.DetectorType.fromString(null));
    }
}

// Native side of DetectionBasedTracker: OpenCV's cv::DetectionBasedTracker with a main and a
// tracking detector, each a cascade classifier on the same cascade file.
#include <opencv2/core.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/objdetect/detection_based_tracker.hpp>
#include "throw_java.hpp"

using namespace cv;

namespace {

class CascadeDetector : public DetectionBasedTracker::IDetector {
public:
    explicit CascadeDetector(const std::string& cascadeName) : mCascade(cascadeName) {
        CV_Assert(!mCascade.empty());
    }

    void detect(const Mat& image, std::vector<Rect>& objects) override {
        mCascade.detectMultiScale(image, objects, scaleFactor, minNeighbours, 0, minObjSize, maxObjSize);
    }

private:
    CascadeClassifier mCascade;
};

struct Tracker {
    Ptr<CascadeDetector> mainDetector;
    Ptr<CascadeDetector> trackingDetector;
    Ptr<DetectionBasedTracker> tracker;

    void setMinFaceSize(int size) {
        if (size > 0) {
            mainDetector->setMinObjectSize(Size(size, size));
            trackingDetector->setMinObjectSize(Size(size, size));
        }
    }
};

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_net_dorvirex_opencvfacerecognition_DetectionBasedTracker_nativeCreateObject(
        JNIEnv* env, jclass, jstring cascadeName, jint minFaceSize) {
    const char* name = env->GetStringUTFChars(cascadeName, nullptr);
    std::string cascade(name);
    env->ReleaseStringUTFChars(cascadeName, name);
    try {
        Tracker* tracker = new Tracker();
        tracker->mainDetector = makePtr<CascadeDetector>(cascade);
        tracker->trackingDetector = makePtr<CascadeDetector>(cascade);
        tracker->setMinFaceSize(minFaceSize);
        tracker->tracker = makePtr<DetectionBasedTracker>(
                tracker->mainDetector, tracker->trackingDetector, DetectionBasedTracker::Parameters());
        tracker->tracker->run();
        return (jlong) tracker;
    } catch (const std::exception& e) {
        throwJava(env, e);
        return 0;
    }
}

JNIEXPORT void JNICALL Java_net_dorvirex_opencvfacerecognition_DetectionBasedTracker_nativeSetFaceSize(
        JNIEnv* env, jclass, jlong thiz, jint size) {
    try {
        ((Tracker*) thiz)->setMinFaceSize(size);
    } catch (const std::exception& e) {
        throwJava(env, e);
    }
}

JNIEXPORT void JNICALL Java_net_dorvirex_opencvfacerecognition_DetectionBasedTracker_nativeDetect(
        JNIEnv* env, jclass, jlong thiz, jlong imageGray, jlong faces) {
    try {
        Tracker* tracker = (Tracker*) thiz;
        std::vector<Rect> rects;
        tracker->tracker->process(*((Mat*) imageGray));
        tracker->tracker->getObjects(rects);
        Mat(rects, true).copyTo(*((Mat*) faces));
    } catch (const std::exception& e) {
        throwJava(env, e);
    }
}

}

// Native side of FaceRecognition: one LBPH face recognizer, kept in the library, trained on the
// recorded face crops and asked for the label of a probe.
#include <opencv2/core.hpp>
#include <opencv2/face.hpp>
#include <opencv2/imgproc.hpp>
#include "throw_java.hpp"

using namespace cv;

namespace {

Ptr<face::LBPHFaceRecognizer> recognizer = face::LBPHFaceRecognizer::create();

// An RGBA face crop, to gray and resized to the given size
Mat toGray(jlong addr, Size size) {
    Mat gray;
    cvtColor(*((Mat*) addr), gray, COLOR_RGBA2GRAY);
    resize(gray, gray, size);
    return gray;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_net_dorvirex_opencvfacerecognition_FaceRecognition_nTrain(
        JNIEnv* env, jobject, jlongArray matAddresses, jintArray matLabels) {
    std::vector<jlong> addresses(env->GetArrayLength(matAddresses));
    std::vector<int> labels(env->GetArrayLength(matLabels));
    env->GetLongArrayRegion(matAddresses, 0, addresses.size(), addresses.data());
    env->GetIntArrayRegion(matLabels, 0, labels.size(), (jint*) labels.data());
    try {
        Size size = ((Mat*) addresses[0])->size();
        std::vector<Mat> images;
        for (jlong address : addresses) images.push_back(toGray(address, size));
        recognizer->train(images, labels);
    } catch (const std::exception& e) {
        throwJava(env, e);
    }
}

JNIEXPORT jint JNICALL Java_net_dorvirex_opencvfacerecognition_FaceRecognition_nPredict(
        JNIEnv* env, jobject, jlong addrToPredict, jlong addrToTrain) {
    try {
        return recognizer->predict(toGray(addrToPredict, ((Mat*) addrToTrain)->size()));
    } catch (const std::exception& e) {
        throwJava(env, e);
        return -1;
    }
}

}

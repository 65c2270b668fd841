// Hands a C++ exception, a cv::Exception among them, on to Java as OpenCV's CvException.
#pragma once
#include <exception>
#include <jni.h>

inline void throwJava(JNIEnv* env, const std::exception& e) {
    env->ThrowNew(env->FindClass("org/opencv/core/CvException"), e.what());
}

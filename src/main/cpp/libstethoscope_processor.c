/* libstethoscope_processor: the natives of com.evnovio.stethoscope.ndk.StethoscopeNdk, one process-wide
 * stethoscope filter for playback. */
#include <jni.h>

#include "filter.h"

static st_filter filter = ST_FILTER_INIT;

#define NATIVE(name) Java_com_evnovio_stethoscope_ndk_StethoscopeNdk_##name

JNIEXPORT jboolean JNICALL NATIVE(nativeConfigureProcessor)(JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    st_filter_configure(&filter, sampleRate);
    return JNI_TRUE;
}

/* n mono samples in, 2 * n interleaved stereo samples out */
JNIEXPORT jshortArray JNICALL NATIVE(nativeStethoscopeProcess)(JNIEnv *env, jobject self, jshortArray inBuffer) {
    jsize n = (*env)->GetArrayLength(env, inBuffer);
    jshort in[n > 0 ? n : 1], out[n > 0 ? 2 * n : 1];
    jshortArray stereo = (*env)->NewShortArray(env, 2 * n);
    if (!stereo) return NULL;
    (*env)->GetShortArrayRegion(env, inBuffer, 0, n, in);
    st_filter_process(&filter, in, out, n);
    (*env)->SetShortArrayRegion(env, stereo, 0, 2 * n, out);
    return stereo;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetMode)(JNIEnv *env, jobject self, jint mode) {
    st_filter_set_mode(&filter, mode);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetSysVol)(JNIEnv *env, jobject self, jdouble value) {
    st_filter_set_sys_vol(&filter, value);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetOutGain)(JNIEnv *env, jobject self, jdouble value) {
    st_filter_set_out_gain(&filter, value);
    return JNI_TRUE;
}

/* libaac_file: the natives of com.evnovio.stethoscope.ndk.AACFile; the handle is a recorder (recorder.h)
 * whose samples arrive through nativeWrite. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "recorder.h"

#define NATIVE(name) Java_com_evnovio_stethoscope_ndk_AACFile_##name
#define REC ((recorder *) (intptr_t) objPtr)

JNIEXPORT jlong JNICALL NATIVE(nativeCreate)(JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bitRate,
                                             jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    recorder *r = p ? rec_create(sampleRate, channels, bitRate, 0, p) : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeClose)(JNIEnv *env, jobject self, jlong objPtr) {
    rec_destroy(REC);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL NATIVE(nativeWrite)(JNIEnv *env, jobject self, jshortArray buffer, jlong objPtr) {
    jsize n = (*env)->GetArrayLength(env, buffer);
    jshort *pcm = malloc(sizeof(jshort) * n + 1);
    (*env)->GetShortArrayRegion(env, buffer, 0, n, pcm);
    int written = rec_write(REC, pcm, n);
    free(pcm);
    return written;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRecordToCircularBuffer)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_record_to_buffer(REC);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRouteRecordToFile)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_route_to_file(REC);
}

JNIEXPORT jboolean JNICALL NATIVE(nativePauseRecord)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_pause(REC);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeResumeRecord)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_resume(REC);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeStopRecord)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_stop(REC);
}

JNIEXPORT jstring JNICALL NATIVE(nativeSaveRecord)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_jni_save(env, REC);
}

JNIEXPORT jfloatArray JNICALL NATIVE(nativeLastAmplitudes)(JNIEnv *env, jobject self, jint maxLength, jlong objPtr) {
    return rec_jni_amplitudes(env, REC, maxLength < 0 ? 0 : maxLength);
}

JNIEXPORT jfloatArray JNICALL NATIVE(nativeAllAmplitudes)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_jni_amplitudes(env, REC, -1);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeUpdateTick)(JNIEnv *env, jobject self, jobject tick, jlong objPtr) {
    return rec_jni_update_tick(env, REC, tick);
}

JNIEXPORT jdouble JNICALL NATIVE(nativeAddMark)(JNIEnv *env, jobject self, jlong objPtr) {
    return rec_add_mark(REC);
}

/* libdectone: the natives of com.evnovio.stethoscope.ndk.DectoneNdk, the live stethoscope engine. The
 * device's streams (stubs/device) deliver microphone blocks; each block goes as it was picked up to the
 * recorder and, while the processor is on, through the stethoscope filter to the headphones. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "device.h"
#include "filter.h"
#include "recorder.h"

#define DEFAULT_SAMPLE_RATE 44100
#define DEFAULT_FRAMES_PER_BUFFER 512

static struct {
    st_filter filter;
    recorder *rec;
    device *dev;
    int rate, frames;
    _Atomic int processor_on;
} engine = {ST_FILTER_INIT};

#define NATIVE(name) Java_com_evnovio_stethoscope_ndk_DectoneNdk_##name
#define WITH_REC(call, otherwise) (engine.rec ? (call) : (otherwise))

static void on_block(const short *in, short *out, int frames, void *user) {
    rec_write(engine.rec, in, frames); /* the Offline tab records with the processor off */
    if (!engine.processor_on) return; /* the headphones stay silent */
    st_filter_process(&engine.filter, in, out, frames);
}

static void release_engine(void) {
    engine.processor_on = 0;
    if (engine.dev) device_close(engine.dev);
    if (engine.rec) rec_destroy(engine.rec);
    engine.dev = NULL;
    engine.rec = NULL;
}

/* a setting: the Java system property, else the environment variable; NULL when neither is set */
static char *setting(JNIEnv *env, const char *property, const char *variable) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, property));
    if (!value) return getenv(variable) ? strdup(getenv(variable)) : NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

/* mode 0 keeps the mode set before (lungs at first); the stand-in device has one microphone, deviceID's */
JNIEXPORT jboolean JNICALL NATIVE(nativeConfigureWith)(JNIEnv *env, jobject self, jint mode, jint sampleRate,
                                                       jint framesPerBuffer, jint deviceID,
                                                       jint maxAmplitudeCapacity, jstring path) {
    release_engine();
    engine.rate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
    engine.frames = framesPerBuffer > 0 ? framesPerBuffer : DEFAULT_FRAMES_PER_BUFFER;
    st_filter_configure(&engine.filter, engine.rate);
    if (mode) st_filter_set_mode(&engine.filter, mode);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    engine.rec = p ? rec_create(engine.rate, 1, 0, maxAmplitudeCapacity, p) : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return engine.rec != NULL;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeStartStreams)(JNIEnv *env, jobject self) {
    if (!engine.rec) return JNI_FALSE;
    if (engine.dev) return JNI_TRUE;
    char *mic = setting(env, "stethoscope.mic.file", "STETHOSCOPE_MIC_FILE");
    char *headphones = setting(env, "stethoscope.headphones.file", "STETHOSCOPE_HEADPHONES_FILE");
    engine.dev = device_open(engine.rate, engine.frames, mic, headphones, on_block, NULL);
    free(mic);
    free(headphones);
    return engine.dev != NULL;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRelease)(JNIEnv *env, jobject self) {
    release_engine();
    return JNI_TRUE;
}

/* returns the processor's new state; it can be on only while the streams run */
JNIEXPORT jboolean JNICALL NATIVE(nativeSetProcessorOn)(JNIEnv *env, jobject self, jboolean on) {
    engine.processor_on = on && engine.dev;
    return engine.processor_on;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetMode)(JNIEnv *env, jobject self, jint mode) {
    st_filter_set_mode(&engine.filter, mode);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetSysVol)(JNIEnv *env, jobject self, jdouble value) {
    st_filter_set_sys_vol(&engine.filter, value);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeSetOutGain)(JNIEnv *env, jobject self, jdouble value) {
    st_filter_set_out_gain(&engine.filter, value);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeCanChooseIODevices)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRecordToCircularBuffer)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_record_to_buffer(engine.rec), JNI_FALSE);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRouteRecordToFile)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_route_to_file(engine.rec), JNI_FALSE);
}

JNIEXPORT jboolean JNICALL NATIVE(nativePauseRecord)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_pause(engine.rec), JNI_FALSE);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeResumeRecord)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_resume(engine.rec), JNI_FALSE);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeStopRecord)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_stop(engine.rec), JNI_FALSE);
}

JNIEXPORT jstring JNICALL NATIVE(nativeSaveRecord)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_jni_save(env, engine.rec), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jfloatArray JNICALL NATIVE(nativeLastAmplitudes)(JNIEnv *env, jobject self, jint maxLength) {
    return WITH_REC(rec_jni_amplitudes(env, engine.rec, maxLength < 0 ? 0 : maxLength), NULL);
}

JNIEXPORT jfloatArray JNICALL NATIVE(nativeAllAmplitudes)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_jni_amplitudes(env, engine.rec, -1), NULL);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeUpdateTick)(JNIEnv *env, jobject self, jobject tick) {
    return WITH_REC(rec_jni_update_tick(env, engine.rec, tick), JNI_FALSE);
}

JNIEXPORT jdouble JNICALL NATIVE(nativeAddMark)(JNIEnv *env, jobject self) {
    return WITH_REC(rec_add_mark(engine.rec), 0);
}

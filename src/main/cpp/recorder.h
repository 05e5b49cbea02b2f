/* The recorder shared by libaac_file and libdectone: 16-bit PCM comes in through rec_write, is kept in a
 * ring buffer (the last 20 s) until it is routed to the temp file, and save encodes the temp file to AAC
 * (ADTS frames) in place. One tick is 100 ms; each completed tick stores its mean amplitude in 0..1, made
 * negative when a mark was added during it. Every function is thread-safe. */
#ifndef STETHOSCOPE_RECORDER_H
#define STETHOSCOPE_RECORDER_H

#include <jni.h>

typedef struct recorder recorder;

/* bit_rate and amp_capacity (the ticks kept for rec_jni_amplitudes) 0 mean defaults; NULL on bad arguments */
recorder *rec_create(int sample_rate, int channels, int bit_rate, int amp_capacity, const char *path);
void rec_destroy(recorder *r);
/* n interleaved samples; returns the samples taken into the record (0 while idle or paused) */
int rec_write(recorder *r, const short *pcm, int n);
int rec_record_to_buffer(recorder *r);
int rec_route_to_file(recorder *r);
int rec_pause(recorder *r);
int rec_resume(recorder *r);
int rec_stop(recorder *r);
/* finishes the temp file as AAC; returns its path, or NULL */
const char *rec_save(recorder *r);
/* the record's time in ms at which the mark was added */
double rec_add_mark(recorder *r);

/* JNI helpers for the two libraries' natives */
jboolean rec_jni_update_tick(JNIEnv *env, recorder *r, jobject tick);
/* the last max_length amplitudes (all when max_length < 0) */
jfloatArray rec_jni_amplitudes(JNIEnv *env, recorder *r, int max_length);
/* the saved path, or "" */
jstring rec_jni_save(JNIEnv *env, recorder *r);

#endif

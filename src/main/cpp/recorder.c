#include "recorder.h"

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEAD_TICKS 200             /* ticks kept in the ring buffer (DectoneRecorder shows the last 200) */
#define DEFAULT_AMP_CAPACITY 54000 /* 90 minutes of ticks, DectoneRecorder's record limit */
#define DEFAULT_BIT_RATE 64000     /* per channel */

enum { IDLE, TO_BUFFER, TO_FILE, PAUSED };

/* the ADTS sampling frequency indexes */
static const int AAC_RATES[13] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                                  11025, 8000, 7350};

struct recorder {
    pthread_mutex_t lock;
    int rate, channels, bit_rate, rate_index, state;
    char *path;
    FILE *file;
    long file_frames;
    short *ring; /* the recent audio, sample i at i % ring_cap */
    long ring_cap, ring_total;
    float *amps; /* the amplitude of tick i at i % amp_cap; ticks amp_first.. are kept */
    long amp_cap, amp_first, amp_count;
    int tick_frames, acc_frames, marked;
    double acc_sum;
};

recorder *rec_create(int sample_rate, int channels, int bit_rate, int amp_capacity, const char *path) {
    int index = 0;
    while (index < 13 && AAC_RATES[index] != sample_rate) index++;
    if (index == 13 || channels < 1 || channels > 2 || !path) return NULL;
    recorder *r = calloc(1, sizeof *r);
    pthread_mutex_init(&r->lock, NULL);
    r->rate = sample_rate;
    r->channels = channels;
    r->rate_index = index;
    r->bit_rate = bit_rate > 0 ? bit_rate : DEFAULT_BIT_RATE * channels;
    r->path = strdup(path);
    r->tick_frames = sample_rate / 10;
    r->ring_cap = (long) HEAD_TICKS * r->tick_frames * channels;
    r->ring = malloc(r->ring_cap * sizeof(short));
    r->amp_cap = amp_capacity > 0 ? amp_capacity : DEFAULT_AMP_CAPACITY;
    r->amps = malloc(r->amp_cap * sizeof(float));
    return r;
}

void rec_destroy(recorder *r) {
    if (r->file) fclose(r->file);
    pthread_mutex_destroy(&r->lock);
    free(r->path);
    free(r->ring);
    free(r->amps);
    free(r);
}

/* frames in the record: what the file holds, or while buffering what routing would put there */
static long record_frames(const recorder *r) {
    if (r->state == TO_BUFFER) return (r->ring_total < r->ring_cap ? r->ring_total : r->ring_cap) / r->channels;
    return r->file_frames;
}

static double record_ms(const recorder *r, long frames) { return frames * 1000.0 / r->rate; }

static void end_tick(recorder *r) {
    float amp = (float) (r->acc_sum / ((double) r->tick_frames * r->channels * 32768));
    if (amp > 1) amp = 1;
    if (r->marked) amp = -fmaxf(amp, 1.0f / 127); /* a mark on silence must still read as negative */
    r->amps[r->amp_count++ % r->amp_cap] = amp;
    long keep = r->state == TO_BUFFER && HEAD_TICKS < r->amp_cap ? HEAD_TICKS : r->amp_cap;
    if (r->amp_count - r->amp_first > keep) r->amp_first = r->amp_count - keep;
    r->marked = r->acc_frames = 0;
    r->acc_sum = 0;
}

int rec_write(recorder *r, const short *pcm, int n) {
    pthread_mutex_lock(&r->lock);
    int frames = n / r->channels;
    if (r->state == TO_BUFFER) {
        for (int i = 0; i < frames * r->channels; i++) r->ring[r->ring_total++ % r->ring_cap] = pcm[i];
    } else if (r->state == TO_FILE) {
        r->file_frames += fwrite(pcm, sizeof(short) * r->channels, frames, r->file);
    } else {
        frames = 0;
    }
    for (int f = 0; f < frames; f++) {
        for (int c = 0; c < r->channels; c++) r->acc_sum += abs(pcm[f * r->channels + c]);
        if (++r->acc_frames == r->tick_frames) end_tick(r);
    }
    pthread_mutex_unlock(&r->lock);
    return frames * r->channels;
}

int rec_record_to_buffer(recorder *r) {
    pthread_mutex_lock(&r->lock);
    if (r->file) fclose(r->file);
    r->file = NULL;
    r->file_frames = r->ring_total = r->amp_first = r->amp_count = 0;
    r->acc_frames = r->marked = 0;
    r->acc_sum = 0;
    r->state = TO_BUFFER;
    pthread_mutex_unlock(&r->lock);
    return 1;
}

/* writes the buffered ticks (as many whole ticks as the ring holds, plus the current one) to the file */
static int route_locked(recorder *r) {
    if (r->state != TO_BUFFER || !(r->file = fopen(r->path, "wb"))) return 0;
    long tick = (long) r->tick_frames * r->channels, partial = (long) r->acc_frames * r->channels;
    long ticks = r->amp_count - r->amp_first;
    if (ticks > (r->ring_cap - partial) / tick) ticks = (r->ring_cap - partial) / tick;
    r->amp_first = r->amp_count - ticks;
    long count = ticks * tick + partial, start = (r->ring_total - count) % r->ring_cap;
    long first = count < r->ring_cap - start ? count : r->ring_cap - start;
    fwrite(r->ring + start, sizeof(short), first, r->file);
    fwrite(r->ring, sizeof(short), count - first, r->file);
    r->file_frames = count / r->channels;
    r->state = TO_FILE;
    return 1;
}

int rec_route_to_file(recorder *r) {
    pthread_mutex_lock(&r->lock);
    int ok = route_locked(r);
    pthread_mutex_unlock(&r->lock);
    return ok;
}

/* moves from state `from` to `to`; true when the recorder is in `to` afterwards */
static int switch_state(recorder *r, int from, int to) {
    pthread_mutex_lock(&r->lock);
    if (r->state == from) r->state = to;
    int ok = r->state == to;
    pthread_mutex_unlock(&r->lock);
    return ok;
}

int rec_pause(recorder *r) { return switch_state(r, TO_FILE, PAUSED); }

int rec_resume(recorder *r) { return switch_state(r, PAUSED, TO_FILE); }

int rec_stop(recorder *r) {
    pthread_mutex_lock(&r->lock);
    if (r->file) fclose(r->file);
    r->file = NULL;
    r->state = IDLE;
    pthread_mutex_unlock(&r->lock);
    return 1;
}

static void write_adts(FILE *out, const recorder *r, const AVPacket *p) {
    int len = p->size + 7, ch = r->channels;
    unsigned char h[7] = {0xFF, 0xF1, /* MPEG-4, no CRC */
                          (unsigned char) (1 << 6 | r->rate_index << 2 | ch >> 2), /* AAC LC */
                          (unsigned char) ((ch & 3) << 6 | len >> 11), (unsigned char) (len >> 3),
                          (unsigned char) ((len & 7) << 5 | 0x1F), 0xFC};
    fwrite(h, 1, sizeof h, out);
    fwrite(p->data, 1, p->size, out);
}

static int drain(AVCodecContext *c, AVPacket *p, FILE *out, const recorder *r) {
    int err;
    while ((err = avcodec_receive_packet(c, p)) == 0) {
        write_adts(out, r, p);
        av_packet_unref(p);
    }
    return err == AVERROR(EAGAIN) || err == AVERROR_EOF ? 0 : err;
}

/* encodes the PCM temp file to AAC in ADTS frames, then puts the result in its place */
static int encode(recorder *r) {
    char *out_path = malloc(strlen(r->path) + 6);
    sprintf(out_path, "%s.part", r->path);
    av_log_set_level(AV_LOG_ERROR);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVCodecContext *c = codec ? avcodec_alloc_context3(codec) : NULL;
    AVFrame *frame = av_frame_alloc();
    AVPacket *packet = av_packet_alloc();
    FILE *in = fopen(r->path, "rb"), *out = fopen(out_path, "wb");
    short *pcm = NULL;
    int err = -1;
    if (c && frame && packet && in && out) {
        c->sample_rate = r->rate;
        c->sample_fmt = AV_SAMPLE_FMT_FLTP;
        c->bit_rate = r->bit_rate;
        av_channel_layout_default(&c->ch_layout, r->channels);
        err = avcodec_open2(c, codec, NULL);
    }
    if (!err) {
        frame->format = c->sample_fmt;
        frame->nb_samples = c->frame_size;
        err = av_channel_layout_copy(&frame->ch_layout, &c->ch_layout);
        if (!err) err = av_frame_get_buffer(frame, 0);
        pcm = malloc(sizeof(short) * r->channels * c->frame_size);
    }
    for (int64_t pts = 0; !err; pts += c->frame_size) {
        int got = (int) fread(pcm, sizeof(short) * r->channels, c->frame_size, in);
        if (got == 0 || (err = av_frame_make_writable(frame))) break;
        frame->nb_samples = got; /* the last frame may be short */
        frame->pts = pts;
        for (int ch = 0; ch < r->channels; ch++)
            for (int i = 0; i < got; i++) ((float *) frame->data[ch])[i] = pcm[i * r->channels + ch] / 32768.0f;
        if (!(err = avcodec_send_frame(c, frame))) err = drain(c, packet, out, r);
    }
    if (!err && !(err = avcodec_send_frame(c, NULL))) err = drain(c, packet, out, r);
    free(pcm);
    av_packet_free(&packet);
    av_frame_free(&frame);
    avcodec_free_context(&c);
    if (in) fclose(in);
    if (out && fclose(out)) err = -1;
    if (!err) err = rename(out_path, r->path);
    if (err) remove(out_path);
    free(out_path);
    return err;
}

const char *rec_save(recorder *r) {
    const char *path = NULL;
    pthread_mutex_lock(&r->lock);
    if (r->state == TO_BUFFER) route_locked(r);
    if (r->state == TO_FILE || r->state == PAUSED) {
        fclose(r->file);
        r->file = NULL;
        r->state = IDLE;
        if (encode(r) == 0) path = r->path;
    }
    pthread_mutex_unlock(&r->lock);
    return path;
}

double rec_add_mark(recorder *r) {
    pthread_mutex_lock(&r->lock);
    r->marked = 1;
    double time = record_ms(r, record_frames(r));
    pthread_mutex_unlock(&r->lock);
    return time;
}

jboolean rec_jni_update_tick(JNIEnv *env, recorder *r, jobject tick) {
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tick), "update", "(IDFD)V");
    if (!update) return JNI_FALSE;
    pthread_mutex_lock(&r->lock);
    float stick = r->amp_count > 0 ? fabsf(r->amps[(r->amp_count - 1) % r->amp_cap]) : 0;
    long frames = record_frames(r);
    double duration = record_ms(r, frames), timestamp = record_ms(r, frames - r->acc_frames);
    if (timestamp < 0) timestamp = 0;
    pthread_mutex_unlock(&r->lock);
    (*env)->CallVoidMethod(env, tick, update, r->rate, timestamp, stick, duration);
    return !(*env)->ExceptionCheck(env);
}

jfloatArray rec_jni_amplitudes(JNIEnv *env, recorder *r, int max_length) {
    pthread_mutex_lock(&r->lock);
    long n = r->amp_count - r->amp_first;
    if (max_length >= 0 && n > max_length) n = max_length;
    float *values = malloc(n * sizeof(float) + 1);
    for (long i = 0; i < n; i++) values[i] = r->amps[(r->amp_count - n + i) % r->amp_cap];
    pthread_mutex_unlock(&r->lock);
    jfloatArray array = (*env)->NewFloatArray(env, (jsize) n);
    if (array) (*env)->SetFloatArrayRegion(env, array, 0, (jsize) n, values);
    free(values);
    return array;
}

jstring rec_jni_save(JNIEnv *env, recorder *r) {
    const char *path = rec_save(r);
    return (*env)->NewStringUTF(env, path ? path : "");
}

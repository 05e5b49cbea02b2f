/* A stand-in for the phone's audio device (microphone and headphones) in this build, used by libdectone's
 * streams. A thread runs one block every frames_per_buffer / sample_rate seconds: the microphone reads
 * 16-bit mono PCM (native byte order, the stream's sample rate) from a file, starting over at its end
 * (silence when there is none), and the headphones append the processed 16-bit stereo blocks to a file
 * (discarded when there is none). libdectone takes the two file names from the settings
 * stethoscope.mic.file / stethoscope.headphones.file (Java system properties) or
 * STETHOSCOPE_MIC_FILE / STETHOSCOPE_HEADPHONES_FILE (environment). */
#include "device.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct device {
    pthread_t thread;
    volatile int running;
    int rate, frames;
    FILE *mic, *headphones;
    device_callback callback;
    void *user;
};

static void read_mic(device *d, short *in) {
    size_t got = d->mic ? fread(in, sizeof(short), d->frames, d->mic) : 0;
    if (got < (size_t) d->frames && d->mic) {
        rewind(d->mic);
        got += fread(in + got, sizeof(short), d->frames - got, d->mic);
    }
    memset(in + got, 0, sizeof(short) * (d->frames - got));
}

static void *run(void *arg) {
    device *d = arg;
    short *in = malloc(sizeof(short) * d->frames), *out = malloc(sizeof(short) * 2 * d->frames);
    long period_ns = (long) (1e9 * d->frames / d->rate);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (d->running) {
        read_mic(d, in);
        memset(out, 0, sizeof(short) * 2 * d->frames);
        d->callback(in, out, d->frames, d->user);
        if (d->headphones) {
            fwrite(out, sizeof(short), 2 * d->frames, d->headphones);
            fflush(d->headphones);
        }
        next.tv_nsec += period_ns;
        next.tv_sec += next.tv_nsec / 1000000000;
        next.tv_nsec %= 1000000000;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(in);
    free(out);
    return NULL;
}

device *device_open(int sample_rate, int frames_per_buffer, const char *mic_path, const char *headphones_path,
                    device_callback callback, void *user) {
    device *d = calloc(1, sizeof *d);
    d->rate = sample_rate;
    d->frames = frames_per_buffer;
    d->mic = mic_path && *mic_path ? fopen(mic_path, "rb") : NULL;
    d->headphones = headphones_path && *headphones_path ? fopen(headphones_path, "wb") : NULL;
    d->callback = callback;
    d->user = user;
    d->running = 1;
    if (pthread_create(&d->thread, NULL, run, d) == 0) return d;
    d->running = 0;
    device_close(d);
    return NULL;
}

void device_close(device *d) {
    if (d->running) {
        d->running = 0;
        pthread_join(d->thread, NULL);
    }
    if (d->mic) fclose(d->mic);
    if (d->headphones) fclose(d->headphones);
    free(d);
}

/* A stand-in for the phone's audio device (microphone and headphones) in this build; see device.c. */
#ifndef STETHOSCOPE_DEVICE_H
#define STETHOSCOPE_DEVICE_H

/* one block: frames mono microphone samples in, 2 * frames interleaved stereo headphone samples out */
typedef void (*device_callback)(const short *in, short *out, int frames, void *user);

typedef struct device device;

/* starts the streams; mic_path and headphones_path may be NULL (silence in, output discarded) */
device *device_open(int sample_rate, int frames_per_buffer, const char *mic_path, const char *headphones_path,
                    device_callback callback, void *user);
void device_close(device *d);

#endif

/* The stethoscope filter shared by libstethoscope_processor and libdectone: a 4th-order Butterworth
 * band-pass (high-pass + low-pass cascade) per mode, scaled by the output gain, mono in, stereo out. */
#ifndef STETHOSCOPE_FILTER_H
#define STETHOSCOPE_FILTER_H

typedef struct {
    double b0, b1, b2, a1, a2, z1, z2;
} biquad;

typedef struct {
    /* settings, written by any thread, taken at the start of each block */
    _Atomic int rate, mode;
    _Atomic double sys_vol, out_gain;
    /* what the biquads are designed for */
    int cur_rate, cur_mode;
    biquad bq[4];
} st_filter;

#define ST_FILTER_INIT { 44100, 0, 1.0, 1.0, 0, -1 }

void st_filter_configure(st_filter *f, int sample_rate);
void st_filter_set_mode(st_filter *f, int mode);
void st_filter_set_sys_vol(st_filter *f, double value);
void st_filter_set_out_gain(st_filter *f, double value);
/* frames mono samples from in, 2 * frames interleaved stereo samples to out */
void st_filter_process(st_filter *f, const short *in, short *out, int frames);

#endif

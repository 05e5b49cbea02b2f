#include "filter.h"

#include <math.h>

/* pass bands in Hz: mode 0 = lungs, mode 1 = heart */
static const double BANDS[2][2] = {{100, 1000}, {20, 200}};
/* the two sections of a 4th-order Butterworth filter */
static const double BUTTERWORTH_Q[2] = {0.54119610, 1.30656296};

/* RBJ cookbook high-pass or low-pass section */
static void design(biquad *b, int high_pass, double freq, double q, int rate) {
    double w = 2 * M_PI * freq / rate, c = cos(w), alpha = sin(w) / (2 * q), a0 = 1 + alpha;
    double k = high_pass ? (1 + c) / 2 : (1 - c) / 2;
    b->b0 = k / a0;
    b->b1 = (high_pass ? -2 * k : 2 * k) / a0;
    b->b2 = k / a0;
    b->a1 = -2 * c / a0;
    b->a2 = (1 - alpha) / a0;
    b->z1 = b->z2 = 0;
}

void st_filter_configure(st_filter *f, int sample_rate) { f->rate = sample_rate; }

void st_filter_set_mode(st_filter *f, int mode) { f->mode = mode; }

void st_filter_set_sys_vol(st_filter *f, double value) { f->sys_vol = value; }

void st_filter_set_out_gain(st_filter *f, double value) { f->out_gain = value; }

void st_filter_process(st_filter *f, const short *in, short *out, int frames) {
    int rate = f->rate, mode = f->mode;
    double gain = f->out_gain;
    if (rate != f->cur_rate || mode != f->cur_mode) {
        for (int i = 0; i < 4; i++)
            design(&f->bq[i], i < 2, BANDS[mode][i >= 2], BUTTERWORTH_Q[i % 2], rate);
        f->cur_rate = rate;
        f->cur_mode = mode;
    }
    for (int n = 0; n < frames; n++) {
        double x = in[n];
        for (int i = 0; i < 4; i++) { /* transposed direct form II */
            biquad *b = &f->bq[i];
            double y = b->b0 * x + b->z1;
            b->z1 = b->b1 * x - b->a1 * y + b->z2;
            b->z2 = b->b2 * x - b->a2 * y;
            x = y;
        }
        x = round(x * gain);
        out[2 * n] = out[2 * n + 1] = (short) (x > 32767 ? 32767 : x < -32768 ? -32768 : x);
    }
}

/* libplayer: the natives of com.evnovio.player.audioprocessors.StereoTransformer. */
#include <jni.h>
#include <stdlib.h>

/* each mono sample to both channels */
JNIEXPORT jshortArray JNICALL
Java_com_evnovio_player_audioprocessors_StereoTransformer_doubleChannel(JNIEnv *env, jobject self, jshortArray buffer) {
    jsize n = (*env)->GetArrayLength(env, buffer);
    jshortArray stereo = (*env)->NewShortArray(env, 2 * n);
    jshort *in = malloc(sizeof(jshort) * 3 * n + 1), *out = in + n;
    if (stereo) {
        (*env)->GetShortArrayRegion(env, buffer, 0, n, in);
        for (jsize i = 0; i < n; i++) out[2 * i] = out[2 * i + 1] = in[i];
        (*env)->SetShortArrayRegion(env, stereo, 0, 2 * n, out);
    }
    free(in);
    return stereo;
}

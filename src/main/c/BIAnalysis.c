/*
 * libBIAnalysis: the natives CameraPreviewFragment declares and its callers use.
 *
 * A stream session is an int handle (0 = none) into a table of contexts, made by initJNI when the
 * stream header arrives and freed by endJNI. processFrame decodes one JPEG frame into the caller's
 * w x h pixel buffer as R,G,B,A bytes (the memory layout of an ARGB_8888 Bitmap); processFrameAudio
 * turns G.711 u-law into 16-bit little-endian PCM (two bytes per input byte) with a squelch gate;
 * initJNITalk / processFrameTalk / endTalk resample the microphone's 44100 Hz PCM to the server's
 * talk rate.
 */
#include <jni.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define MIC_RATE 44100.0
#define SQUELCH_STEP 200 /* peak below volumeLevel * SQUELCH_STEP counts as quiet */
#define SQUELCH_HOLD 8   /* quiet blocks let through after the last loud one */

typedef struct {
    int width, height, channels, rate;
    double talkPos; /* next talk output sample, in input samples from the start of the next call */
} Stream;

static Stream **streams;
static int nStreams;
static int squelchHold;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/*
 * The address and capacity (bytes) of a direct buffer. A stop drops the stream's and the talk's
 * buffers (null) while their threads may still pass them on here; HotSpot would crash on those.
 */
static unsigned char *directBuffer(JNIEnv *env, jobject buf, jlong *capacity) {
    if (buf == NULL) {
        *capacity = 0;
        return NULL;
    }
    *capacity = (*env)->GetDirectBufferCapacity(env, buf);
    return (*env)->GetDirectBufferAddress(env, buf);
}

static Stream *stream(int idx) {
    return idx > 0 && idx <= nStreams ? streams[idx - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_initJNI(
        JNIEnv *env, jclass cls, jint width, jint height, jint channels, jint rate) {
    Stream *s = calloc(1, sizeof(Stream));
    Stream **grown;
    int idx;
    if (s == NULL) return 0;
    s->width = width;
    s->height = height;
    s->channels = channels;
    s->rate = rate;
    /* an ended stream's number is not handed out again: a thread that still holds it (a stopped
       preview's) then reaches no stream, rather than a newer preview's */
    pthread_mutex_lock(&lock);
    grown = realloc(streams, (nStreams + 1) * sizeof(Stream *));
    if (grown == NULL) {
        pthread_mutex_unlock(&lock);
        free(s);
        return 0;
    }
    streams = grown;
    streams[nStreams] = s;
    idx = ++nStreams;
    pthread_mutex_unlock(&lock);
    return idx;
}

JNIEXPORT void JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_endJNI(
        JNIEnv *env, jclass cls, jint idx) {
    pthread_mutex_lock(&lock);
    if (stream(idx) != NULL) {
        free(streams[idx - 1]);
        streams[idx - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

struct jpegError {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void jpegFail(j_common_ptr cinfo) {
    longjmp(((struct jpegError *) cinfo->err)->jump, 1);
}

/* Decodes the frame and scales it (nearest pixel) to the session's size; flip_vert turns it upside down. */
JNIEXPORT jint JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_processFrame(
        JNIEnv *env, jclass cls, jint idx, jbyteArray jpegbuf, jint len, jobject out, jbyte flip_vert) {
    struct jpeg_decompress_struct cinfo;
    struct jpegError err;
    unsigned char *volatile rgb = NULL;
    jlong room;
    unsigned char *pixels = directBuffer(env, out, &room);
    jbyte *jpeg;
    int w, h, sw, sh, x, y, result = -1;

    pthread_mutex_lock(&lock);
    Stream *s = stream(idx);
    w = s ? s->width : 0;
    h = s ? s->height : 0;
    pthread_mutex_unlock(&lock);
    if (w <= 0 || h <= 0 || pixels == NULL || room < (jlong) w * h || len <= 0 || len > (*env)->GetArrayLength(env, jpegbuf))
        return -1;
    jpeg = (*env)->GetByteArrayElements(env, jpegbuf, NULL);
    if (jpeg == NULL) return -1;

    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpegFail;
    if (setjmp(err.jump) == 0) {
        jpeg_create_decompress(&cinfo);
        jpeg_mem_src(&cinfo, (unsigned char *) jpeg, (unsigned long) len);
        jpeg_read_header(&cinfo, TRUE);
        cinfo.out_color_space = JCS_RGB;
        jpeg_start_decompress(&cinfo);
        sw = cinfo.output_width;
        sh = cinfo.output_height;
        rgb = malloc((size_t) sw * sh * 3);
        if (rgb != NULL) {
            while (cinfo.output_scanline < cinfo.output_height) {
                JSAMPROW row = rgb + (size_t) cinfo.output_scanline * sw * 3;
                jpeg_read_scanlines(&cinfo, &row, 1);
            }
            jpeg_finish_decompress(&cinfo);
            for (y = 0; y < h; y++) {
                const unsigned char *src = rgb + (size_t) ((flip_vert ? h - 1 - y : y) * (jlong) sh / h) * sw * 3;
                unsigned char *dst = pixels + (size_t) y * w * 4;
                for (x = 0; x < w; x++) {
                    const unsigned char *p = src + (size_t) (x * (jlong) sw / w) * 3;
                    dst[4 * x] = p[0];
                    dst[4 * x + 1] = p[1];
                    dst[4 * x + 2] = p[2];
                    dst[4 * x + 3] = 0xFF;
                }
            }
            result = 0;
        }
    }
    jpeg_destroy_decompress(&cinfo);
    free(rgb);
    (*env)->ReleaseByteArrayElements(env, jpegbuf, jpeg, JNI_ABORT);
    return result;
}

static int ulaw(unsigned char u) {
    int sample;
    u = ~u;
    sample = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
    return u & 0x80 ? -sample : sample;
}

JNIEXPORT void JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_resetMuting(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    squelchHold = 0;
    pthread_mutex_unlock(&lock);
}

/* volumeLevel 0 lets everything through; 1..10 mute ever louder blocks once the hold has run out. */
JNIEXPORT jint JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_processFrameAudio(
        JNIEnv *env, jclass cls, jint idx, jbyteArray aBuffer, jint length, jobject out, jbyte preBuffer, jint volumeLevel) {
    jlong room;
    unsigned char *pcm = directBuffer(env, out, &room);
    jbyte *in;
    int n = length, i, peak = 0, mute = 0;

    if (pcm == NULL || n < 0) return -1;
    if (n > (*env)->GetArrayLength(env, aBuffer)) n = (*env)->GetArrayLength(env, aBuffer);
    if (n > room / 2) n = (int) (room / 2);
    in = (*env)->GetByteArrayElements(env, aBuffer, NULL);
    if (in == NULL) return -1;
    for (i = 0; i < n; i++) {
        int v = ulaw((unsigned char) in[i]);
        if (abs(v) > peak) peak = abs(v);
        pcm[2 * i] = v & 0xFF;
        pcm[2 * i + 1] = (v >> 8) & 0xFF;
    }
    (*env)->ReleaseByteArrayElements(env, aBuffer, in, JNI_ABORT);
    if (volumeLevel > 0) {
        pthread_mutex_lock(&lock);
        if (peak >= volumeLevel * SQUELCH_STEP)
            squelchHold = SQUELCH_HOLD;
        else if (squelchHold > 0)
            squelchHold--;
        else
            mute = 1;
        pthread_mutex_unlock(&lock);
        if (mute) memset(pcm, 0, (size_t) n * 2);
    }
    return 2 * n;
}

JNIEXPORT void JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_initJNITalk(
        JNIEnv *env, jclass cls, jint idx, jint rate) {
    pthread_mutex_lock(&lock);
    if (stream(idx) != NULL) stream(idx)->talkPos = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_endTalk(
        JNIEnv *env, jclass cls, jint idx) {
    pthread_mutex_lock(&lock);
    if (stream(idx) != NULL) stream(idx)->talkPos = 0;
    pthread_mutex_unlock(&lock);
}

/*
 * Linear resampling of 16-bit little-endian mono PCM from 44100 Hz to rate. Returns
 * {input samples consumed, output samples written}; the input not consumed is passed again,
 * first, in the next call.
 */
JNIEXPORT jintArray JNICALL Java_com_galsaro_blueiris_library_CameraPreviewFragment_processFrameTalk(
        JNIEnv *env, jclass cls, jint idx, jbyteArray aBuffer, jint rate, jobject out, jint length) {
    jlong room;
    unsigned char *dst = directBuffer(env, out, &room);
    jint vals[2] = {0, 0};
    jintArray result = (*env)->NewIntArray(env, 2);
    jbyte *in;
    int n = length / 2, consumed;
    double pos, step;

    if (result == NULL) return NULL;
    if (n > (*env)->GetArrayLength(env, aBuffer) / 2) n = (*env)->GetArrayLength(env, aBuffer) / 2;
    pthread_mutex_lock(&lock);
    Stream *s = stream(idx);
    if (s != NULL && dst != NULL && rate > 0 && (in = (*env)->GetByteArrayElements(env, aBuffer, NULL)) != NULL) {
        const unsigned char *src = (const unsigned char *) in;
        step = MIC_RATE / rate;
        pos = s->talkPos;
        while (pos + 1 < n && vals[1] < room / 2) {
            int i = (int) pos;
            double f = pos - i;
            int a = (short) (src[2 * i] | src[2 * i + 1] << 8);
            int b = (short) (src[2 * i + 2] | src[2 * i + 3] << 8);
            int v = (int) (a + (b - a) * f);
            dst[2 * vals[1]] = v & 0xFF;
            dst[2 * vals[1] + 1] = (v >> 8) & 0xFF;
            vals[1]++;
            pos += step;
        }
        consumed = pos < n ? (int) pos : n;
        s->talkPos = pos - consumed;
        vals[0] = consumed;
        (*env)->ReleaseByteArrayElements(env, aBuffer, in, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, result, 0, 2, vals);
    return result;
}

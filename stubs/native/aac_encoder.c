/*
 * Stand-in for the native library "aac-encoder" that com.baidu.lifenote.audio.AACEncoder loads:
 * a JNI wrapper over Debian's libavcodec AAC (LC) encoder.
 *
 *   init(bitRate, channelCount, sampleRate, sampleBits)
 *       the order in which VoiceService passes them; sampleBits must be 16 and the sample rate
 *       one of AAC's; throws IllegalArgumentException otherwise
 *   encode(pcm)  16-bit little-endian interleaved PCM in any amount; returns the ADTS frames of
 *                every complete 1024-sample frame so far (possibly none); the rest waits for the
 *                next call
 *   uninit()     frees the encoder; a partial frame still waiting is dropped
 *
 * Build (Linux, libavcodec-dev installed):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/native/aac_encoder.c -o target/native/libaac-encoder.so -lavcodec -lavutil
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static AVCodecContext *context;
static AVFrame *frame;
static AVPacket *packet;

/* PCM samples (interleaved int16) waiting for a full frame */
static int16_t *pending;
static int pending_count;
static int pending_capacity;

static int channels;
static int frequency_index;

/* ADTS output of one encode call */
static uint8_t *output;
static size_t output_length;
static size_t output_capacity;

static const int AAC_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                16000, 12000, 11025, 8000, 7350};

static void throw_new(JNIEnv *env, const char *class_name, const char *message) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static void release_all(void) {
    if (context != NULL) {
        avcodec_free_context(&context);
    }
    if (frame != NULL) {
        av_frame_free(&frame);
    }
    if (packet != NULL) {
        av_packet_free(&packet);
    }
    free(pending);
    pending = NULL;
    pending_count = 0;
    pending_capacity = 0;
    free(output);
    output = NULL;
    output_length = 0;
    output_capacity = 0;
}

static int append_output(const uint8_t *data, size_t length) {
    if (output_length + length > output_capacity) {
        size_t capacity = output_capacity == 0 ? 4096 : output_capacity;
        while (capacity < output_length + length) {
            capacity *= 2;
        }
        uint8_t *grown = realloc(output, capacity);
        if (grown == NULL) {
            return -1;
        }
        output = grown;
        output_capacity = capacity;
    }
    memcpy(output + output_length, data, length);
    output_length += length;
    return 0;
}

/* One packet as an ADTS frame: 7-byte header (AAC LC, no CRC) and the raw frame. */
static int append_adts(const AVPacket *pkt) {
    size_t frame_length = (size_t) pkt->size + 7;
    uint8_t header[7];
    header[0] = 0xFF;
    header[1] = 0xF1;
    header[2] = (uint8_t) ((1 << 6) | (frequency_index << 2) | ((channels >> 2) & 1));
    header[3] = (uint8_t) (((channels & 3) << 6) | ((frame_length >> 11) & 3));
    header[4] = (uint8_t) ((frame_length >> 3) & 0xFF);
    header[5] = (uint8_t) (((frame_length & 7) << 5) | 0x1F);
    header[6] = 0xFC;
    if (append_output(header, sizeof(header)) != 0) {
        return -1;
    }
    return append_output(pkt->data, (size_t) pkt->size);
}

/* Sends one frame (NULL to flush) and collects the packets it gives. */
static int encode_frame(AVFrame *input) {
    int ret = avcodec_send_frame(context, input);
    if (ret < 0) {
        return ret;
    }
    for (;;) {
        ret = avcodec_receive_packet(context, packet);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) {
            return 0;
        }
        if (ret < 0) {
            return ret;
        }
        ret = append_adts(packet);
        av_packet_unref(packet);
        if (ret < 0) {
            return ret;
        }
    }
}

JNIEXPORT void JNICALL Java_com_baidu_lifenote_audio_AACEncoder_init(
        JNIEnv *env, jclass cls, jint bit_rate, jint channel_count, jint sample_rate,
        jint sample_bits) {
    (void) cls;
    int index = -1;
    for (int i = 0; i < (int) (sizeof(AAC_RATES) / sizeof(AAC_RATES[0])); i++) {
        if (AAC_RATES[i] == sample_rate) {
            index = i;
        }
    }
    if (index < 0 || channel_count < 1 || channel_count > 2 || sample_bits != 16
            || bit_rate <= 0) {
        throw_new(env, "java/lang/IllegalArgumentException",
                  "AAC needs 16-bit PCM, 1 or 2 channels and an AAC sample rate");
        return;
    }
    pthread_mutex_lock(&lock);
    release_all();
    /* only real errors on stderr (not the bit-rate clamping notes) */
    av_log_set_level(AV_LOG_ERROR);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    const char *failure = NULL;
    if (codec == NULL) {
        failure = "libavcodec has no AAC encoder";
    } else {
        context = avcodec_alloc_context3(codec);
        frame = av_frame_alloc();
        packet = av_packet_alloc();
        if (context == NULL || frame == NULL || packet == NULL) {
            failure = "out of memory";
        }
    }
    if (failure == NULL) {
        context->sample_fmt = AV_SAMPLE_FMT_FLTP;
        context->sample_rate = sample_rate;
        context->bit_rate = bit_rate;
        context->profile = FF_PROFILE_AAC_LOW;
        av_channel_layout_default(&context->ch_layout, channel_count);
        if (avcodec_open2(context, codec, NULL) < 0) {
            failure = "the AAC encoder does not accept these settings";
        }
    }
    if (failure == NULL) {
        frame->nb_samples = context->frame_size;
        frame->format = context->sample_fmt;
        av_channel_layout_copy(&frame->ch_layout, &context->ch_layout);
        frame->sample_rate = sample_rate;
        if (av_frame_get_buffer(frame, 0) < 0) {
            failure = "out of memory";
        }
    }
    if (failure != NULL) {
        release_all();
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/IllegalArgumentException", failure);
        return;
    }
    channels = channel_count;
    frequency_index = index;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_baidu_lifenote_audio_AACEncoder_uninit(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    release_all();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_baidu_lifenote_audio_AACEncoder_encode(
        JNIEnv *env, jclass cls, jbyteArray data) {
    (void) cls;
    pthread_mutex_lock(&lock);
    if (context == NULL) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/IllegalStateException", "AACEncoder.init has not been called");
        return NULL;
    }
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    int samples = length / 2;
    if (pending_count + samples > pending_capacity) {
        int capacity = pending_capacity == 0 ? 8192 : pending_capacity;
        while (capacity < pending_count + samples) {
            capacity *= 2;
        }
        int16_t *grown = realloc(pending, (size_t) capacity * sizeof(int16_t));
        if (grown == NULL) {
            pthread_mutex_unlock(&lock);
            throw_new(env, "java/lang/OutOfMemoryError", "AACEncoder buffer");
            return NULL;
        }
        pending = grown;
        pending_capacity = capacity;
    }
    if (samples > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (int i = 0; i < samples; i++) {
            uint8_t low = (uint8_t) bytes[2 * i];
            uint8_t high = (uint8_t) bytes[2 * i + 1];
            pending[pending_count + i] = (int16_t) (low | (high << 8));
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        pending_count += samples;
    }

    output_length = 0;
    int frame_samples = context->frame_size * channels;
    int used = 0;
    int failed = 0;
    while (!failed && pending_count - used >= frame_samples) {
        if (av_frame_make_writable(frame) < 0) {
            failed = 1;
            break;
        }
        for (int c = 0; c < channels; c++) {
            float *plane = (float *) frame->data[c];
            for (int s = 0; s < context->frame_size; s++) {
                plane[s] = pending[used + s * channels + c] / 32768.0f;
            }
        }
        used += frame_samples;
        if (encode_frame(frame) < 0) {
            failed = 1;
        }
    }
    memmove(pending, pending + used, (size_t) (pending_count - used) * sizeof(int16_t));
    pending_count -= used;

    jbyteArray result = NULL;
    if (failed) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/IllegalStateException", "AAC encoding failed");
        return NULL;
    }
    result = (*env)->NewByteArray(env, (jsize) output_length);
    if (result != NULL && output_length > 0) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) output_length, (const jbyte *) output);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

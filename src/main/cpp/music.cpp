// libmusic: the native side of AudioDecoder, Sing, SingWithVideo and mediaplayer.MediaPlayer.
// Files are decoded with libsndfile and pitch, tempo and rate are changed with SoundTouch. Sound
// goes back to Java through the caller's writeAudioData(short[]) as interleaved 16-bit stereo;
// a mono source is copied to both channels.

#include <jni.h>
#include <sndfile.h>
#include <soundtouch/SoundTouch.h>

#include <cmath>
#include <mutex>
#include <vector>

static const int CHUNK = 4096;  // source frames read per decode call

// One open file and its SoundTouch pipeline. Positions are kept in source frames and converted
// to output-rate frames for Java.
struct Track {
    std::mutex lock;
    SNDFILE *file = nullptr;
    SF_INFO info = {};
    soundtouch::SoundTouch st;
    int outRate = 0;
    sf_count_t pos = 0;
    bool flushed = false;
    bool done = true;
};

static Track sing, singVideo, player;

static void closeTrack(Track &t) {
    if (t.file) sf_close(t.file);
    t.file = nullptr;
    t.info = {};
    t.st.clear();
    t.pos = 0;
    t.flushed = false;
    t.done = true;
}

// Copies the first two channels of interleaved input to stereo output; mono goes to both.
static void toStereo(const float *in, int channels, sf_count_t frames, float *out) {
    for (sf_count_t i = 0; i < frames; i++) {
        out[2 * i] = in[i * channels];
        out[2 * i + 1] = in[i * channels + (channels > 1 ? 1 : 0)];
    }
}

static short toShort(float v) {
    long s = std::lrint(v * 32767.0f);
    return (short)(s > 32767 ? 32767 : s < -32768 ? -32768 : s);
}

// Converts stereo float frames to shorts; with removeVocal each frame becomes right - left on both.
static std::vector<jshort> toPcm(const float *in, size_t frames, bool removeVocal) {
    std::vector<jshort> pcm(frames * 2);
    for (size_t i = 0; i < frames; i++) {
        float l = in[2 * i], r = in[2 * i + 1];
        if (removeVocal) l = r = r - l;
        pcm[2 * i] = toShort(l);
        pcm[2 * i + 1] = toShort(r);
    }
    return pcm;
}

// Hands samples to thiz.writeAudioData(short[]); false if Java threw.
static bool writeOut(JNIEnv *env, jobject thiz, const std::vector<jshort> &pcm) {
    if (pcm.empty()) return true;
    jclass cls = env->GetObjectClass(thiz);
    jmethodID mid = env->GetMethodID(cls, "writeAudioData", "([S)V");
    env->DeleteLocalRef(cls);
    if (!mid) return false;
    jshortArray arr = env->NewShortArray((jsize)pcm.size());
    if (!arr) return false;
    env->SetShortArrayRegion(arr, 0, (jsize)pcm.size(), pcm.data());
    env->CallVoidMethod(thiz, mid, arr);
    env->DeleteLocalRef(arr);
    return !env->ExceptionCheck();
}

static SNDFILE *openFile(JNIEnv *env, jstring path, SF_INFO *info) {
    if (!path) return nullptr;
    const char *p = env->GetStringUTFChars(path, nullptr);
    if (!p) return nullptr;
    *info = {};
    SNDFILE *f = sf_open(p, SFM_READ, info);
    env->ReleaseStringUTFChars(path, p);
    if (f && (info->frames <= 0 || info->channels < 1 || info->samplerate <= 0)) {
        sf_close(f);
        f = nullptr;
    }
    return f;
}

// Source frames -> output-rate frames.
static jint toOut(const Track &t, sf_count_t frames) {
    return t.file ? (jint)(frames * t.outRate / t.info.samplerate) : 0;
}

// Closes any previous file and opens path for rendering at sampleRate; returns total output frames.
static jint openTrack(JNIEnv *env, Track &t, jstring path, jint sampleRate) {
    std::lock_guard<std::mutex> g(t.lock);
    closeTrack(t);
    t.file = openFile(env, path, &t.info);
    if (!t.file) return 0;
    t.outRate = sampleRate > 0 ? sampleRate : t.info.samplerate;
    t.st.setSampleRate(t.info.samplerate);
    t.st.setChannels(2);
    t.st.setRate((double)t.info.samplerate / t.outRate);
    t.st.setTempo(1.0);
    t.st.setPitchSemiTones(0);
    t.done = false;
    return toOut(t, t.info.frames);
}

// Renders the next chunk and writes it to Java; false once the file is done.
static bool renderChunk(JNIEnv *env, jobject thiz, Track &t, int pitch, float speed,
                        bool removeVocal) {
    std::vector<jshort> pcm;
    bool more;
    {
        std::lock_guard<std::mutex> g(t.lock);
        if (!t.file || t.done) return false;
        t.st.setPitchSemiTones(pitch);
        t.st.setTempo(speed > 0 ? speed : 1.0f);
        std::vector<float> in((size_t)CHUNK * t.info.channels), stereo((size_t)CHUNK * 2);
        sf_count_t n = sf_readf_float(t.file, in.data(), CHUNK);
        if (n > 0) {
            toStereo(in.data(), t.info.channels, n, stereo.data());
            t.st.putSamples(stereo.data(), (unsigned)n);
            t.pos += n;
        } else if (!t.flushed) {
            t.st.flush();
            t.flushed = true;
        }
        std::vector<float> out((size_t)t.st.numSamples() * 2);
        size_t got = out.empty() ? 0 : t.st.receiveSamples(out.data(), t.st.numSamples());
        pcm = toPcm(out.data(), got, removeVocal);
        if (t.flushed) t.done = true;
        more = !t.done;
    }
    return writeOut(env, thiz, pcm) && more;
}

// Sing / SingWithVideo decode: the output frame reached, or -1 when done.
static jint singDecode(JNIEnv *env, jobject thiz, Track &t, jint pitch, jboolean removeVocal) {
    if (!renderChunk(env, thiz, t, pitch, 1.0f, removeVocal)) return -1;
    std::lock_guard<std::mutex> g(t.lock);
    return toOut(t, t.pos);
}

extern "C" {

JNIEXPORT void JNICALL Java_com_dn_forefront2_AudioDecoder_decodeAudio(JNIEnv *env, jobject thiz,
                                                                        jstring sourcePath) {
    SF_INFO info;
    SNDFILE *f = openFile(env, sourcePath, &info);
    if (!f) return;
    std::vector<float> in((size_t)CHUNK * info.channels), stereo((size_t)CHUNK * 2);
    sf_count_t n;
    while ((n = sf_readf_float(f, in.data(), CHUNK)) > 0) {
        toStereo(in.data(), info.channels, n, stereo.data());
        if (!writeOut(env, thiz, toPcm(stereo.data(), (size_t)n, false))) break;
    }
    sf_close(f);
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_Sing_open(JNIEnv *env, jobject, jstring path,
                                                       jint sampleRate) {
    return openTrack(env, sing, path, sampleRate);
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_Sing_decode(JNIEnv *env, jobject thiz, jint pitch,
                                                         jboolean removeVocal) {
    return singDecode(env, thiz, sing, pitch, removeVocal);
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_SingWithVideo_open(JNIEnv *env, jobject,
                                                                jstring path, jint sampleRate) {
    return openTrack(env, singVideo, path, sampleRate);
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_SingWithVideo_decode(JNIEnv *env, jobject thiz,
                                                                  jint pitch,
                                                                  jboolean removeVocals) {
    return singDecode(env, thiz, singVideo, pitch, removeVocals);
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_open(JNIEnv *env, jobject,
                                                                          jstring path,
                                                                          jint sampleRate) {
    return openTrack(env, player, path, sampleRate);
}

JNIEXPORT jboolean JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_decode(
        JNIEnv *env, jobject thiz, jint note, jfloat speed, jboolean karaoke) {
    return renderChunk(env, thiz, player, note, speed, karaoke) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_seek(JNIEnv *, jobject,
                                                                          jint pos) {
    std::lock_guard<std::mutex> g(player.lock);
    if (!player.file) return;
    sf_count_t src = (sf_count_t)pos * player.info.samplerate / player.outRate;
    if (src < 0) src = 0;
    if (src > player.info.frames) src = player.info.frames;
    sf_count_t at = sf_seek(player.file, src, SEEK_SET);
    if (at < 0) return;
    player.pos = at;
    player.st.clear();
    player.flushed = false;
    player.done = false;
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_nativeGetDuration(JNIEnv *,
                                                                                       jobject) {
    std::lock_guard<std::mutex> g(player.lock);
    return player.file ? (jint)(player.info.frames * 1000 / player.info.samplerate) : 0;
}

JNIEXPORT jint JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_getCurrentSample(JNIEnv *,
                                                                                      jobject) {
    std::lock_guard<std::mutex> g(player.lock);
    return toOut(player, player.pos);
}

JNIEXPORT jfloat JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_getDurationPerSample(
        JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(player.lock);
    return player.file ? 1000.0f / player.outRate : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_getCurrentMillis(JNIEnv *,
                                                                                        jobject) {
    std::lock_guard<std::mutex> g(player.lock);
    return player.file ? (jfloat)(player.pos * 1000.0 / player.info.samplerate) : 0.0f;
}

JNIEXPORT void JNICALL Java_com_dn_forefront2_mediaplayer_MediaPlayer_nativeRelease(JNIEnv *,
                                                                                   jobject) {
    std::lock_guard<std::mutex> g(player.lock);
    closeTrack(player);
}

}  // extern "C"

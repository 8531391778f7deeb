/*
 * Stand-in for the device's audio stack (libgcomm_jni), written from its callers: the natives of
 * com.google.glass.bluetooth.headset.PhoneNativeWrapper.
 *
 * It is a loopback: what nativeWrite "plays" is queued in a bounded ring buffer and comes back from
 * nativeRead, the "microphone". Where nothing waits, reads give silence. Each read sleeps for about
 * the time its audio lasts (8 kHz, 16-bit mono: 16 bytes per millisecond), so a reading thread
 * keeps real-time pace and never blocks for long. The peer handle is a small allocated struct; the
 * start and stop calls only record state. One process-wide state serves all peers, as the device
 * has one phone audio path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RING_CAPACITY 8000 /* bytes: half a second of audio */
#define BYTES_PER_MS 16
#define MAX_READ_SLEEP_US 20000
#define PEER_MAGIC 0x67636f6dU

struct peer {
  uint32_t magic;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char ring[RING_CAPACITY];
static size_t ring_start; /* index of the oldest byte */
static size_t ring_count; /* bytes waiting */

static int initialized;
static int started;
static int playing;
static int recording;
static char log_level[32];
static char log_filter[256];

static void ring_clear(void) {
  ring_start = 0;
  ring_count = 0;
}

/* Appends bytes, dropping the oldest ones when full so latency stays bounded. */
static void ring_put(const unsigned char *data, size_t len) {
  if (len > RING_CAPACITY) {
    data += len - RING_CAPACITY;
    len = RING_CAPACITY;
  }
  if (ring_count + len > RING_CAPACITY) {
    size_t drop = ring_count + len - RING_CAPACITY;
    ring_start = (ring_start + drop) % RING_CAPACITY;
    ring_count -= drop;
  }
  size_t end = (ring_start + ring_count) % RING_CAPACITY;
  size_t first = RING_CAPACITY - end < len ? RING_CAPACITY - end : len;
  memcpy(ring + end, data, first);
  memcpy(ring, data + first, len - first);
  ring_count += len;
}

/* Takes up to len bytes; returns how many were taken. */
static size_t ring_take(unsigned char *out, size_t len) {
  size_t n = ring_count < len ? ring_count : len;
  size_t first = RING_CAPACITY - ring_start < n ? RING_CAPACITY - ring_start : n;
  memcpy(out, ring + ring_start, first);
  memcpy(out + first, ring, n - first);
  ring_start = (ring_start + n) % RING_CAPACITY;
  ring_count -= n;
  return n;
}

static void set_flag(int *flag, int value) {
  pthread_mutex_lock(&lock);
  *flag = value;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStaticInitialize(
    JNIEnv *env, jclass clazz, jobject context) {
  (void) env;
  (void) clazz;
  (void) context;
  set_flag(&initialized, 1);
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativePeerCreate(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  struct peer *peer = calloc(1, sizeof(struct peer));
  if (peer == NULL) {
    return 0;
  }
  peer->magic = PEER_MAGIC;
  return (jlong) (intptr_t) peer;
}

JNIEXPORT void JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativePeerDestroy(
    JNIEnv *env, jobject thiz, jlong handle) {
  (void) env;
  (void) thiz;
  struct peer *peer = (struct peer *) (intptr_t) handle;
  if (peer != NULL && peer->magic == PEER_MAGIC) {
    peer->magic = 0;
    free(peer);
  }
}

/* A new call starts with an empty queue. */
JNIEXPORT void JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStart(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  pthread_mutex_lock(&lock);
  started = 1;
  ring_clear();
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStop(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  set_flag(&started, 0);
}

JNIEXPORT void JNICALL
Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStartPlayback(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  set_flag(&playing, 1);
}

JNIEXPORT void JNICALL
Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStopPlayback(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  set_flag(&playing, 0);
}

JNIEXPORT void JNICALL
Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStartMicrophone(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  set_flag(&recording, 1);
}

JNIEXPORT void JNICALL
Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeStopMicrophone(
    JNIEnv *env, jobject thiz) {
  (void) env;
  (void) thiz;
  set_flag(&recording, 0);
}

/*
 * Fills the whole buffer: queued audio first, silence after it. Returns the buffer's length.
 */
JNIEXPORT jint JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeRead(
    JNIEnv *env, jobject thiz, jbyteArray buffer) {
  (void) thiz;
  if (buffer == NULL) {
    return -1;
  }
  jsize len = (*env)->GetArrayLength(env, buffer);
  if (len <= 0) {
    return 0;
  }

  /* Pace like a real microphone: wait about as long as the audio asked for lasts. */
  long sleep_us = (long) len * 1000 / BYTES_PER_MS;
  if (sleep_us > MAX_READ_SLEEP_US) {
    sleep_us = MAX_READ_SLEEP_US;
  }
  usleep((useconds_t) sleep_us);

  unsigned char *data = malloc((size_t) len);
  if (data == NULL) {
    return -1;
  }
  pthread_mutex_lock(&lock);
  size_t n = ring_take(data, (size_t) len);
  pthread_mutex_unlock(&lock);
  memset(data + n, 0, (size_t) len - n);
  (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *) data);
  free(data);
  return len;
}

JNIEXPORT void JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeWrite(
    JNIEnv *env, jobject thiz, jbyteArray buffer, jint count) {
  (void) thiz;
  if (buffer == NULL || count <= 0) {
    return;
  }
  jsize len = (*env)->GetArrayLength(env, buffer);
  if (count > len) {
    count = len;
  }
  jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
  if (data == NULL) {
    return;
  }
  pthread_mutex_lock(&lock);
  ring_put((const unsigned char *) data, (size_t) count);
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
}

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size) {
  out[0] = '\0';
  if (value == NULL) {
    return;
  }
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  if (chars == NULL) {
    return;
  }
  strncpy(out, chars, size - 1);
  out[size - 1] = '\0';
  (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_google_glass_bluetooth_headset_PhoneNativeWrapper_nativeSetLogging(
    JNIEnv *env, jobject thiz, jstring level, jstring filter) {
  (void) thiz;
  pthread_mutex_lock(&lock);
  copy_string(env, level, log_level, sizeof(log_level));
  copy_string(env, filter, log_filter, sizeof(log_filter));
  pthread_mutex_unlock(&lock);
}

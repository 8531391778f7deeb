/*
 * Stand-in for the device's audio stack (libbtscopcm), written from its callers: the natives of
 * com.google.glass.bluetooth.headset.BluetoothPcmInterfaceWrapper.
 *
 * On the device the two start calls pump call audio between the Bluetooth PCM interface and the
 * SCO link until the call ends. Here they move no audio: each blocks until nativePhoneCallAllStop
 * is called on the same wrapper, then returns 0.
 *
 * Stopping is per wrapper object and final: once a wrapper is stopped, its start calls return at
 * once, including those that enter only after the stop (a connection may be closed before its
 * audio threads have begun). Each connection makes its own wrapper, so a new connection blocks
 * again, and one wrapper's stop (say from its finalizer) never ends another connection's calls.
 * Wrappers are told apart by weak global references; entries of collected wrappers are dropped.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

struct wrapper_state {
  jweak ref;
  int stopped;
  int waiters; /* start calls blocked on this wrapper */
  struct wrapper_state *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped_cond = PTHREAD_COND_INITIALIZER;
static struct wrapper_state *states;

/*
 * Finds the state of the wrapper, making one if needed, and drops the entries of collected
 * wrappers on the way. Call with the lock held. Returns NULL if out of memory.
 */
static struct wrapper_state *find_state(JNIEnv *env, jobject wrapper) {
  struct wrapper_state *found = NULL;
  struct wrapper_state **link = &states;
  while (*link != NULL) {
    struct wrapper_state *state = *link;
    if (state->waiters == 0 && (*env)->IsSameObject(env, state->ref, NULL)) {
      *link = state->next;
      (*env)->DeleteWeakGlobalRef(env, state->ref);
      free(state);
      continue;
    }
    if (found == NULL && (*env)->IsSameObject(env, state->ref, wrapper)) {
      found = state;
    }
    link = &state->next;
  }
  if (found != NULL) {
    return found;
  }
  found = calloc(1, sizeof(struct wrapper_state));
  if (found == NULL) {
    return NULL;
  }
  found->ref = (*env)->NewWeakGlobalRef(env, wrapper);
  if (found->ref == NULL) {
    free(found);
    return NULL;
  }
  found->next = states;
  states = found;
  return found;
}

/* Blocks until the wrapper is stopped. */
static jint wait_for_stop(JNIEnv *env, jobject wrapper) {
  pthread_mutex_lock(&lock);
  struct wrapper_state *state = find_state(env, wrapper);
  if (state == NULL) {
    pthread_mutex_unlock(&lock);
    return -1;
  }
  state->waiters++;
  while (!state->stopped) {
    pthread_cond_wait(&stopped_cond, &lock);
  }
  state->waiters--;
  pthread_mutex_unlock(&lock);
  return 0;
}

JNIEXPORT jint JNICALL
Java_com_google_glass_bluetooth_headset_BluetoothPcmInterfaceWrapper_nativePhoneCallInStart(
    JNIEnv *env, jobject thiz) {
  return wait_for_stop(env, thiz);
}

JNIEXPORT jint JNICALL
Java_com_google_glass_bluetooth_headset_BluetoothPcmInterfaceWrapper_nativePhoneCallOutStart(
    JNIEnv *env, jobject thiz) {
  return wait_for_stop(env, thiz);
}

JNIEXPORT jint JNICALL
Java_com_google_glass_bluetooth_headset_BluetoothPcmInterfaceWrapper_nativePhoneCallAllStop(
    JNIEnv *env, jobject thiz) {
  pthread_mutex_lock(&lock);
  struct wrapper_state *state = find_state(env, thiz);
  if (state == NULL) {
    pthread_mutex_unlock(&lock);
    return -1;
  }
  state->stopped = 1;
  pthread_cond_broadcast(&stopped_cond);
  pthread_mutex_unlock(&lock);
  return 0;
}

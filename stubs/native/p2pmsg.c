/*
 * Stand-in for the intercom's P2P message library (libp2pmsg), loaded by
 * epic.life.via_intercom.P2PMsg. It plays the intercom's link on this machine over loopback UDP.
 *
 * The p2p string (the "p2p" key of the JSON that P2PMsgHelper is given) is "udp://HOST:PORT" or
 * "HOST:PORT", HOST a numeric IPv4 address such as 127.0.0.1: the address that the app's end of
 * the link binds. The intercom (a test, the start console) sends its datagrams there.
 *
 * Datagram framing, both ways: 1 byte type, 8 bytes pts (big-endian), then the payload.
 *   type 2    PCM 16 kHz mono 16-bit (p2pMsgChannelSendAudio)
 *   type 1    H.264 Annex-B (p2pMsgChannelSendVideo)
 *   type 0    a message (p2pMsgChannelSend; the five ints are not sent), pts 0
 *   type 255  the far side drops the link; only this first byte is read.
 * Each datagram that arrives goes to P2PMsg.onMsgRecved(type, payload, pts, cookie) on the
 * channel's thread, the first one from a new peer after onNetStatus(2, 0, cookie); type 255 gives
 * onNetStatus(3, 0, cookie) and forgets the peer. Sends go to the last peer heard from (-1 before
 * any). The cookie is the channel's index, which p2pMsgChannelCreate returns (-1 on failure);
 * run and the sends act on the channel created last.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_CNT 5
#define HEADER 9
#define TYPE_DROP 255

typedef struct {
    int used;              /* 0 free, 1 open, 2 being freed */
    int fd, started, has_peer;
    volatile int running;
    struct sockaddr_in peer;
    pthread_t thread;
} channel_t;

static JavaVM *jvm;
static jclass p2p_class;   /* cached: native threads can't find P2PMsg's class loader by name */
static jmethodID on_msg, on_status;
static channel_t chans[MAX_CNT];
static int current = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static void report(JNIEnv *env, int status, int cookie) {
    (*env)->CallStaticVoidMethod(env, p2p_class, on_status, status, 0, cookie);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void *recv_loop(void *arg) {
    int idx = (int) (intptr_t) arg;
    channel_t *c = &chans[idx];
    JNIEnv *env;
    unsigned char buf[65536];
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
    while (c->running) {
        struct sockaddr_in from;
        socklen_t len = sizeof from;
        ssize_t n = recvfrom(c->fd, buf, sizeof buf, 0, (struct sockaddr *) &from, &len);
        if (n < 1) continue;   /* timeout: look at running again */
        if (buf[0] == TYPE_DROP) {
            pthread_mutex_lock(&lock);
            c->has_peer = 0;
            pthread_mutex_unlock(&lock);
            report(env, 3, idx);
            continue;
        }
        if (n < HEADER) continue;
        pthread_mutex_lock(&lock);
        int fresh = !c->has_peer;
        c->peer = from;
        c->has_peer = 1;
        pthread_mutex_unlock(&lock);
        if (fresh) report(env, 2, idx);
        jlong pts = 0;
        for (int i = 1; i < HEADER; i++) pts = (pts << 8) | buf[i];
        jbyteArray data = (*env)->NewByteArray(env, (jsize) (n - HEADER));
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) (n - HEADER), (jbyte *) buf + HEADER);
        (*env)->CallStaticVoidMethod(env, p2p_class, on_msg, (jint) buf[0], data, pts, idx);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, data);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void free_channel(int idx) {
    channel_t *c = &chans[idx];
    pthread_mutex_lock(&lock);
    if (c->used != 1) {
        pthread_mutex_unlock(&lock);
        return;
    }
    c->used = 2;
    c->running = 0;
    if (current == idx) current = -1;
    pthread_mutex_unlock(&lock);
    if (c->started) {
        if (pthread_equal(c->thread, pthread_self())) pthread_detach(c->thread);
        else pthread_join(c->thread, NULL);
    }
    close(c->fd);
    pthread_mutex_lock(&lock);
    memset(c, 0, sizeof *c);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelCreate(JNIEnv *env, jobject thiz, jstring p2p) {
    if (!p2p_class) {
        p2p_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
        on_msg = (*env)->GetStaticMethodID(env, p2p_class, "onMsgRecved", "(I[BJI)V");
        on_status = (*env)->GetStaticMethodID(env, p2p_class, "onNetStatus", "(III)V");
    }
    const char *s = (*env)->GetStringUTFChars(env, p2p, NULL);
    char host[64] = "";
    const char *hp = strncmp(s, "udp://", 6) == 0 ? s + 6 : s;
    const char *colon = strrchr(hp, ':');
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    if (colon && colon - hp < (long) sizeof host) memcpy(host, hp, colon - hp);
    int ok = colon && inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    if (ok) addr.sin_port = htons((uint16_t) atoi(colon + 1));
    (*env)->ReleaseStringUTFChars(env, p2p, s);
    if (!ok) return -1;

    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) return -1;
    struct timeval tv = {0, 200000};   /* recvfrom wakes up to see a free */
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        close(fd);
        return -1;
    }
    pthread_mutex_lock(&lock);
    int idx = 0;
    while (idx < MAX_CNT && chans[idx].used) idx++;
    if (idx < MAX_CNT) {
        chans[idx].used = 1;
        chans[idx].fd = fd;
        current = idx;
    }
    pthread_mutex_unlock(&lock);
    if (idx == MAX_CNT) {
        close(fd);
        return -1;
    }
    return idx;
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelRun(JNIEnv *env, jobject thiz) {
    int r = -1;
    pthread_mutex_lock(&lock);
    if (current >= 0 && !chans[current].started) {
        chans[current].running = 1;
        r = pthread_create(&chans[current].thread, NULL, recv_loop, (void *) (intptr_t) current) == 0 ? 0 : -1;
        chans[current].started = r == 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelFreeAll(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_CNT; i++) free_channel(i);
    return 0;
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelFreeByIndex(JNIEnv *env, jclass cls, jint idx) {
    if (idx < 0 || idx >= MAX_CNT) return -1;
    free_channel(idx);
    return 0;
}

static jint send_frame(JNIEnv *env, int type, jbyteArray data, jint len, jlong pts) {
    jsize have = (*env)->GetArrayLength(env, data);
    if (len > have) len = have;
    if (len < 0) len = 0;
    unsigned char *buf = malloc(HEADER + len);
    buf[0] = (unsigned char) type;
    for (int i = 0; i < 8; i++) buf[1 + i] = (unsigned char) ((uint64_t) pts >> (56 - 8 * i));
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf + HEADER);
    jint r = -1;
    pthread_mutex_lock(&lock);
    if (current >= 0 && chans[current].has_peer)
        r = (jint) sendto(chans[current].fd, buf, HEADER + len, 0,
                          (struct sockaddr *) &chans[current].peer, sizeof chans[current].peer);
    pthread_mutex_unlock(&lock);
    free(buf);
    return r;
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelSend(JNIEnv *env, jobject thiz,
        jint a, jint b, jint c, jint d, jint e, jbyteArray data, jint len) {
    return send_frame(env, 0, data, len, 0);
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelSendVideo(JNIEnv *env, jobject thiz,
        jbyteArray data, jint len, jlong pts, jint flag) {
    return send_frame(env, 1, data, len, pts);
}

JNIEXPORT jint JNICALL Java_epic_life_via_1intercom_P2PMsg_p2pMsgChannelSendAudio(JNIEnv *env, jobject thiz,
        jbyteArray data, jint len, jlong pts) {
    return send_frame(env, 2, data, len, pts);
}

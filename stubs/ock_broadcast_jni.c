/*
 * Stand-in for the native library ock_broadcast_jni, the client of a cluster cache service, which
 * is not rebuilt here. It implements the native methods that NativeBroadcast declares, keeps its
 * state in this process's memory and treats every node as this one process: an address is an
 * address of this process's memory. The Maven build compiles it into
 * target/native/libock_broadcast_jni.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_huawei_ock_ucache_broadcast_NativeBroadcast_##name
#define LEN 256
#define MAX_BLOCKS 64
#define MAX_HOLDERS 16
#define COUNT(table) (int)(sizeof(table) / sizeof(table[0]))
#define FIND(table, name) find(table, sizeof(table[0]), COUNT(table), name)
#define SLOT(table, name) slot(table, sizeof(table[0]), COUNT(table), name)
#define KNOWN(table, name, why) known(env, call, table, sizeof(table[0]), COUNT(table), name, why)
#define FAIL(why, value) do { fail(call, why); return value; } while (0)
#define CHECK_INIT(value) do { if (!g_init) FAIL("not initialized", value); } while (0)

/* The head of every table entry: in use, and the name it is found by. */
struct entry {
    int used;
    char name[LEN];
};

struct app {
    struct entry e;
    int completed;
};

struct var {
    struct entry e;
    int owner;
    int ttl;
    long created;
    int blockNum;
    jlong blocks[MAX_BLOCKS];
    int obtained[MAX_BLOCKS];
    int holderNum;
    char holders[MAX_HOLDERS][LEN];
};

/* A node's last written block. */
struct node {
    struct entry e;
    jlong addr;
    jlong len;
};

static int g_init;
static char g_ip[LEN];
static char g_error[2 * LEN];
static struct app g_apps[64];
static struct var g_vars[64];
static struct node g_nodes[64];

static void fail(const char *call, const char *why)
{
    snprintf(g_error, sizeof(g_error), "%s: %s", call, why);
}

/* Copies a Java string into buf, of LEN bytes; null gives "". */
static const char *str(JNIEnv *env, jstring s, char *buf)
{
    buf[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, LEN, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

/* The entry in use with this name, or with a NULL name a free entry. */
static void *find(void *table, size_t size, int count, const char *name)
{
    for (int i = 0; i < count; i++) {
        struct entry *e = (struct entry *)((char *)table + i * size);
        if (name == NULL ? !e->used : e->used && strcmp(e->name, name) == 0) {
            return e;
        }
    }
    return NULL;
}

/* The entry with this name, else a cleared free one that takes it; NULL when the table is full. */
static void *slot(void *table, size_t size, int count, const char *name)
{
    struct entry *e = find(table, size, count, name);
    if (e == NULL && (e = find(table, size, count, NULL)) != NULL) {
        memset(e, 0, size);
        e->used = 1;
        snprintf(e->name, LEN, "%s", name);
    }
    return e;
}

/* The entry named by the Java string; NULL, with the call's error set to why, when there is none. */
static void *known(JNIEnv *env, const char *call, void *table, size_t size, int count, jstring name,
    const char *why)
{
    char buf[LEN];
    void *e = find(table, size, count, str(env, name, buf));
    if (e == NULL) {
        fail(call, why);
    }
    return e;
}

/* The variable named by batchName; NULL, with the call's error set, when it is unknown or expired. */
static struct var *liveVar(JNIEnv *env, const char *call, jstring batchName, jint timeStamp)
{
    struct var *v = KNOWN(g_vars, batchName, "unknown variable");
    if (v != NULL && timeStamp > v->created + v->ttl) {
        fail(call, "expired");
        return NULL;
    }
    return v;
}

static int holds(const struct var *v, const char *ip)
{
    for (int i = 0; i < v->holderNum; i++) {
        if (strcmp(v->holders[i], ip) == 0) {
            return 1;
        }
    }
    return 0;
}

static int addHolder(struct var *v, const char *ip)
{
    if (!holds(v, ip)) {
        if (v->holderNum == MAX_HOLDERS) {
            return -1;
        }
        snprintf(v->holders[v->holderNum++], LEN, "%s", ip);
    }
    return 0;
}

FN(jint, nativeBroadcastInitialize)(JNIEnv *env, jclass cls, jstring infoIp, jstring infoPort,
    jstring socketPathName, jint localRank)
{
    const char *call = "broadcastInitialize";
    char ip[LEN], port[LEN], path[LEN];
    if (g_init) {
        FAIL("already initialized", -1);
    }
    if (!*str(env, infoIp, ip) || !*str(env, infoPort, port) || !*str(env, socketPathName, path)) {
        FAIL("empty argument", -1);
    }
    if (strlen(port) > 5 || strspn(port, "0123456789") != strlen(port) || atoi(port) < 1 || atoi(port) > 65535) {
        FAIL("bad port", -1);
    }
    if (localRank < 0) {
        FAIL("bad rank", -1);
    }
    snprintf(g_ip, LEN, "%s", ip);
    g_init = 1;
    return 0;
}

FN(jint, nativeBroadcastUninitialize)(JNIEnv *env, jclass cls)
{
    const char *call = "broadcastUninitialize";
    CHECK_INIT(-1);
    memset(g_apps, 0, sizeof(g_apps));
    memset(g_vars, 0, sizeof(g_vars));
    memset(g_nodes, 0, sizeof(g_nodes));
    g_init = 0;
    return 0;
}

FN(jint, nativeRegisterBroadcastApp)(JNIEnv *env, jclass cls, jstring batchName, jboolean bmCreator,
    jstring tenantId)
{
    const char *call = "registerBroadcastApp";
    char name[LEN];
    CHECK_INIT(-1);
    if (!*str(env, batchName, name)) {
        FAIL("empty name", -1);
    }
    if (FIND(g_apps, name) != NULL) {
        return 0;
    }
    if (!bmCreator) {
        FAIL("unknown app", -1);
    }
    if (SLOT(g_apps, name) == NULL) {
        FAIL("table full", -1);
    }
    return 1;
}

FN(jint, nativeUnRegisterBroadcastApp)(JNIEnv *env, jclass cls, jstring batchName)
{
    const char *call = "unRegisterBroadcastApp";
    CHECK_INIT(-1);
    struct app *a = KNOWN(g_apps, batchName, "unknown app");
    if (a == NULL) {
        return -1;
    }
    a->e.used = 0;
    return 0;
}

FN(jint, nativeMarkBroadcastApplicationCompleted)(JNIEnv *env, jclass cls, jstring batchName)
{
    const char *call = "markBroadcastApplicationCompleted";
    CHECK_INIT(-1);
    struct app *a = KNOWN(g_apps, batchName, "unknown app");
    if (a == NULL) {
        return -1;
    }
    if (a->completed) {
        FAIL("already completed", -1);
    }
    a->completed = 1;
    return 0;
}

FN(jint, nativeCreateBroadcastVar)(JNIEnv *env, jclass cls, jstring batchName, jint nodeIndex, jint ttlSec)
{
    const char *call = "createBroadcastVar";
    char name[LEN];
    CHECK_INIT(-1);
    if (!*str(env, batchName, name)) {
        FAIL("empty name", -1);
    }
    if (nodeIndex < 0) {
        FAIL("bad node index", -1);
    }
    if (ttlSec <= 0) {
        FAIL("bad ttl", -1);
    }
    if (FIND(g_vars, name) != NULL) {
        FAIL("exists", -1);
    }
    struct var *v = SLOT(g_vars, name);
    if (v == NULL) {
        FAIL("table full", -1);
    }
    v->owner = nodeIndex;
    v->ttl = ttlSec;
    v->created = (long)time(NULL);
    addHolder(v, g_ip);
    return 0;
}

FN(jint, nativeDeleteBroadcastVar)(JNIEnv *env, jclass cls, jstring batchName, jint timeStamp)
{
    const char *call = "deleteBroadcastVar";
    CHECK_INIT(-1);
    struct var *v = KNOWN(g_vars, batchName, "unknown variable");
    if (v == NULL) {
        return -1;
    }
    for (int i = 0; i < v->blockNum; i++) {
        if (v->obtained[i] > 0) {
            FAIL("block still obtained", -1);
        }
    }
    v->e.used = 0;
    return 0;
}

FN(jint, nativeCreateBroadcastBlockBatch)(JNIEnv *env, jclass cls, jstring batchName, jint nodeIndex,
    jlongArray bmAddrs, jint blockNum)
{
    const char *call = "createBroadcastBlockBatch";
    jlong addrs[MAX_BLOCKS];
    CHECK_INIT(-1);
    struct var *v = KNOWN(g_vars, batchName, "unknown variable");
    if (v == NULL) {
        return -1;
    }
    if (nodeIndex != v->owner) {
        FAIL("not the owner", -1);
    }
    if (blockNum <= 0 || bmAddrs == NULL || blockNum != (*env)->GetArrayLength(env, bmAddrs)) {
        FAIL("bad block count", -1);
    }
    if (blockNum > MAX_BLOCKS) {
        FAIL("table full", -1);
    }
    (*env)->GetLongArrayRegion(env, bmAddrs, 0, blockNum, addrs);
    for (int i = 0; i < blockNum; i++) {
        if (addrs[i] == 0) {
            FAIL("null address", -1);
        }
    }
    if (v->blockNum > 0) {
        FAIL("blocks already set", -1);
    }
    memcpy(v->blocks, addrs, sizeof(jlong) * blockNum);
    v->blockNum = blockNum;
    return 0;
}

FN(jlongArray, nativeFetchBroadcastBlockBatch)(JNIEnv *env, jclass cls, jstring batchName, jint timeStamp,
    jint blockNum)
{
    const char *call = "fetchBroadcastBlockBatch";
    CHECK_INIT(NULL);
    struct var *v = liveVar(env, call, batchName, timeStamp);
    if (v == NULL) {
        return NULL;
    }
    if (v->blockNum == 0) {
        FAIL("no blocks", NULL);
    }
    if (blockNum != v->blockNum) {
        FAIL("bad block count", NULL);
    }
    jlongArray out = (*env)->NewLongArray(env, blockNum);
    (*env)->SetLongArrayRegion(env, out, 0, blockNum, v->blocks);
    return out;
}

FN(jlong, nativeObtainBroadcastBlockAddr)(JNIEnv *env, jclass cls, jstring batchName, jint timeStamp,
    jint blockIndex)
{
    const char *call = "obtainBroadcastBlockAddr";
    CHECK_INIT(-1);
    struct var *v = liveVar(env, call, batchName, timeStamp);
    if (v == NULL) {
        return -1;
    }
    if (blockIndex < 0 || blockIndex >= v->blockNum) {
        FAIL("index out of range", -1);
    }
    v->obtained[blockIndex]++;
    return v->blocks[blockIndex];
}

FN(jint, nativeReleaseBroadcastBlockAddr)(JNIEnv *env, jclass cls, jstring batchName, jint timeStamp,
    jint blockIndex, jlong bmAddr)
{
    const char *call = "releaseBroadcastBlockAddr";
    CHECK_INIT(-1);
    struct var *v = KNOWN(g_vars, batchName, "unknown variable");
    if (v == NULL) {
        return -1;
    }
    if (blockIndex < 0 || blockIndex >= v->blockNum) {
        FAIL("index out of range", -1);
    }
    if (bmAddr != v->blocks[blockIndex]) {
        FAIL("not the block's address", -1);
    }
    if (v->obtained[blockIndex] == 0) {
        FAIL("block not obtained", -1);
    }
    v->obtained[blockIndex]--;
    return 0;
}

FN(jobjectArray, nativeGetRemoteNodeInfo)(JNIEnv *env, jclass cls, jstring key, jobjectArray nodeIps,
    jboolean isSrc)
{
    const char *call = "getRemoteNodeInfo";
    char name[LEN], ip[LEN];
    CHECK_INIT(NULL);
    const struct var *v = FIND(g_vars, str(env, key, name));
    jsize n = nodeIps == NULL ? 0 : (*env)->GetArrayLength(env, nodeIps);
    jstring picked[n + 1];
    jsize count = 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, nodeIps, i);
        if ((v != NULL && holds(v, str(env, s, ip))) == (isSrc != JNI_FALSE)) {
            picked[count++] = s;
        }
    }
    jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, out, i, picked[i]);
    }
    return out;
}

FN(jobjectArray, nativeCreateBroadcastBlockBatchRemote)(JNIEnv *env, jclass cls, jstring key, jstring ownerIp,
    jint timeStamp, jlongArray blocks, jint base, jstring ip, jshort adPort, jstring res)
{
    const char *call = "createBroadcastBlockBatchRemote";
    char owner[LEN], node[LEN], text[3 * LEN];
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray empty = (*env)->NewObjectArray(env, 0, stringClass, NULL);
    CHECK_INIT(empty);
    struct var *v = liveVar(env, call, key, timeStamp);
    if (v == NULL) {
        return empty;
    }
    if (!holds(v, str(env, ownerIp, owner))) {
        FAIL("owner does not hold it", empty);
    }
    jsize n = blocks == NULL ? 0 : (*env)->GetArrayLength(env, blocks);
    if (n == 0) {
        FAIL("no blocks", empty);
    }
    if (!*str(env, ip, node)) {
        FAIL("empty ip", empty);
    }
    if (addHolder(v, node) != 0) {
        FAIL("table full", empty);
    }
    jlong addrs[n];
    (*env)->GetLongArrayRegion(env, blocks, 0, n, addrs);
    jobjectArray out = (*env)->NewObjectArray(env, n, stringClass, NULL);
    for (jsize i = 0; i < n; i++) {
        snprintf(text, sizeof(text), "%s:%d:%lld", node, adPort, (long long)(addrs[i] + base));
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, text));
    }
    return out;
}

FN(jint, nativeWriteRemoteBlock)(JNIEnv *env, jclass cls, jstring srcIp, jstring dstIp, jbyteArray data,
    jlong pointer, jstring path)
{
    const char *call = "writeRemoteBlock";
    char node[LEN];
    CHECK_INIT(-1);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (n == 0) {
        FAIL("empty data", -1);
    }
    if (pointer == 0) {
        FAIL("null pointer", -1);
    }
    if (!*str(env, dstIp, node)) {
        FAIL("empty dstIp", -1);
    }
    struct node *d = SLOT(g_nodes, node);
    if (d == NULL) {
        FAIL("table full", -1);
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(intptr_t)pointer);
    d->addr = pointer;
    d->len = n;
    return 0;
}

FN(jbyteArray, nativeReadRemoteBlock)(JNIEnv *env, jclass cls, jstring ip, jint bPort, jint dPort, jlong len,
    jstring srcIp, jbyteArray res)
{
    const char *call = "readRemoteBlock";
    char node[LEN];
    CHECK_INIT(NULL);
    const struct node *d = FIND(g_nodes, str(env, ip, node));
    if (d == NULL) {
        FAIL("nothing written", NULL);
    }
    if (len <= 0 || len > d->len) {
        FAIL("bad length", NULL);
    }
    if (res == NULL || (*env)->GetArrayLength(env, res) < len) {
        res = (*env)->NewByteArray(env, (jsize)len);
    }
    (*env)->SetByteArrayRegion(env, res, 0, (jsize)len, (const jbyte *)(intptr_t)d->addr);
    return res;
}

FN(jint, nativeHeartBeat)(JNIEnv *env, jclass cls, jstring key, jint nodeIndex, jstring targetIp,
    jstring protocol, jboolean lastDead)
{
    const char *call = "heartBeat";
    char target[LEN], proto[LEN];
    CHECK_INIT(-1);
    if (KNOWN(g_vars, key, "unknown variable") == NULL) {
        return -1;
    }
    if (!*str(env, targetIp, target) || !*str(env, protocol, proto)) {
        FAIL("empty argument", -1);
    }
    return 0;
}

FN(jstring, getLastErrorMessage)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, g_error);
}

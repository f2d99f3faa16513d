/*
 * kxnet: the native side of com.velderen.net.VelderenNet. Each Third_* call posts a signed JSON
 * body to the lock cloud with libcurl and hands the answer back as a Java string. The signing is
 * the one VelderenHttp uses: HMAC-SHA256 keyed by the app id over the signed fields in sorted key
 * order as compact JSON, in lower-case hex. A transport failure answers {"code":-E,"msg":...}
 * with E curl's error number.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

static char *app_id, *net_address, *face_address;

typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void append(buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void add(buffer *b, const char *s) {
    append(b, s, strlen(s));
}

static void add_int(buffer *b, long n) {
    char text[24];
    snprintf(text, sizeof text, "%ld", n);
    add(b, text);
}

/* A JSON string: quotes, backslashes and control characters escaped. */
static void add_quoted(buffer *b, const char *s) {
    add(b, "\"");
    for (; *s; s++) {
        char esc[8];
        switch (*s) {
            case '"': add(b, "\\\""); break;
            case '\\': add(b, "\\\\"); break;
            case '\n': add(b, "\\n"); break;
            case '\r': add(b, "\\r"); break;
            case '\t': add(b, "\\t"); break;
            default:
                if ((unsigned char) *s < 0x20) {
                    snprintf(esc, sizeof esc, "\\u%04x", *s);
                    add(b, esc);
                } else {
                    append(b, s, 1);
                }
        }
    }
    add(b, "\"");
}

/* One body field: kind 's' a string, 'i' a number, 'r' ready JSON (an array). */
typedef struct {
    const char *key;
    char kind;
    const char *text;
    long number;
    int signed_field;
} field;

static int by_key(const void *a, const void *b) {
    return strcmp(((const field *) a)->key, ((const field *) b)->key);
}

static size_t collect(char *data, size_t size, size_t count, void *target) {
    append(target, data, size * count);
    return size * count;
}

static char *copy(JNIEnv *env, jstring s) {
    jclass cls;
    jstring charset;
    jbyteArray bytes;
    jsize n;
    char *result;
    if (s == NULL) return strdup("");
    cls = (*env)->GetObjectClass(env, s);
    charset = (*env)->NewStringUTF(env, "UTF-8");
    bytes = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B"), charset);
    n = (*env)->GetArrayLength(env, bytes);
    result = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) result);
    result[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jstring to_java(JNIEnv *env, jobject self, const char *text) {
    jsize n = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID convert = (*env)->GetStaticMethodID(env, cls, "convertCStringToJniSafeString", "([B)Ljava/lang/String;");
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, convert, bytes);
}

/* Signs the fields, posts them with app_id and sign to base + path, returns the answer. */
static jstring post(JNIEnv *env, jobject self, jlong client, const char *base, const char *path,
                    field *fields, int count) {
    CURL *curl = (CURL *) (intptr_t) client;
    field all[16];
    buffer params = {0}, body = {0}, url = {0}, answer = {0};
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int mac_len = 0, i;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    struct curl_slist *headers;
    CURLcode res;
    jstring result;

    memcpy(all, fields, count * sizeof(field));
    all[count++] = (field) {"app_id", 's', app_id ? app_id : "", 0, 1};
    qsort(all, count, sizeof(field), by_key);

    add(&params, "{");
    add(&body, "{");
    for (i = 0; i < (unsigned int) count; i++) {
        if (all[i].signed_field) {
            if (params.len > 1) add(&params, ",");
            add(&params, "\"");
            add(&params, all[i].key);
            add(&params, "\":");
            if (all[i].kind == 's') {
                add(&params, "\"");
                add(&params, all[i].text);
                add(&params, "\"");
            } else {
                add_int(&params, all[i].number);
            }
        }
        add_quoted(&body, all[i].key);
        add(&body, ":");
        if (all[i].kind == 's') add_quoted(&body, all[i].text);
        else if (all[i].kind == 'r') add(&body, all[i].text);
        else add_int(&body, all[i].number);
        add(&body, ",");
    }
    add(&params, "}");
    HMAC(EVP_sha256(), app_id ? app_id : "", app_id ? (int) strlen(app_id) : 0,
         (const unsigned char *) params.data, params.len, mac, &mac_len);
    for (i = 0; i < mac_len; i++) sprintf(hex + 2 * i, "%02x", mac[i]);
    hex[2 * mac_len] = '\0';
    add(&body, "\"sign\":\"");
    add(&body, hex);
    add(&body, "\"}");

    add(&url, base ? base : "");
    add(&url, path);
    headers = curl_slist_append(NULL, "Content-Type: application/json; charset=utf-8");
    curl_easy_reset(curl);
    curl_easy_setopt(curl, CURLOPT_URL, url.data);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body.data);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long) body.len);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 15L);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 20L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &answer);
    res = curl_easy_perform(curl);
    curl_slist_free_all(headers);
    if (res != CURLE_OK) {
        free(answer.data);
        answer = (buffer) {0};
        add(&answer, "{\"code\":");
        add_int(&answer, -(long) res);
        add(&answer, ",\"msg\":");
        add_quoted(&answer, curl_easy_strerror(res));
        add(&answer, "}");
    } else if (answer.data == NULL) {
        add(&answer, "");
    }
    result = to_java(env, self, answer.data);
    free(params.data);
    free(body.data);
    free(url.data);
    free(answer.data);
    return result;
}

#define JNI(name) Java_com_velderen_net_VelderenNet_##name
#define STR(key, value) (field) {key, 's', value, 0, 1}
#define INT(key, value) (field) {key, 'i', NULL, value, 1}

static jstring post_lock(JNIEnv *env, jobject self, jlong client, const char *path, jint lid) {
    field fields[] = {INT("lock_id", lid)};
    return post(env, self, client, net_address, path, fields, 1);
}

static jstring post_result(JNIEnv *env, jobject self, jlong client, const char *path, jint lid, jint seq, jint result) {
    field fields[] = {INT("lock_id", lid), INT("seq", seq), INT("state", result)};
    return post(env, self, client, net_address, path, fields, 3);
}

static jstring post_text(JNIEnv *env, jobject self, jlong client, const char *path, const char *key, jstring value) {
    char *text = copy(env, value);
    field fields[] = {STR(key, text)};
    jstring result = post(env, self, client, net_address, path, fields, 1);
    free(text);
    return result;
}

static void set(char **target, JNIEnv *env, jstring value) {
    free(*target);
    *target = copy(env, value);
}

JNIEXPORT void JNICALL JNI(InitLibrary)(JNIEnv *env, jobject self) {
    curl_global_init(CURL_GLOBAL_DEFAULT);
}

JNIEXPORT void JNICALL JNI(UninitLibrary)(JNIEnv *env, jobject self) {
    curl_global_cleanup();
}

JNIEXPORT void JNICALL JNI(SetAppId)(JNIEnv *env, jobject self, jstring value) {
    set(&app_id, env, value);
}

JNIEXPORT void JNICALL JNI(SetNetAddress)(JNIEnv *env, jobject self, jstring value) {
    set(&net_address, env, value);
}

JNIEXPORT void JNICALL JNI(SetFaceIdentifyNetAddress)(JNIEnv *env, jobject self, jstring value) {
    set(&face_address, env, value);
}

JNIEXPORT jlong JNICALL JNI(CreateHttpClient)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) curl_easy_init();
}

JNIEXPORT void JNICALL JNI(DestroyHttpClient)(JNIEnv *env, jobject self, jlong client) {
    curl_easy_cleanup((CURL *) (intptr_t) client);
}

JNIEXPORT jstring JNICALL JNI(Third_1InitLock)(JNIEnv *env, jobject self, jlong client, jstring mac) {
    return post_text(env, self, client, "/third/lock/init", "lock_mac", mac);
}

JNIEXPORT jstring JNICALL JNI(Third_1ForceInitLock)(JNIEnv *env, jobject self, jlong client, jint lid) {
    return post_lock(env, self, client, "/third/lock/init/forth", lid);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockInfo)(JNIEnv *env, jobject self, jlong client, jint lid) {
    return post_lock(env, self, client, "/third/lock/get", lid);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLocksInfo)(JNIEnv *env, jobject self, jlong client, jintArray lids) {
    buffer list = {0};
    jsize i, n = lids ? (*env)->GetArrayLength(env, lids) : 0;
    jint *ids = n ? (*env)->GetIntArrayElements(env, lids, NULL) : NULL;
    field fields[1];
    jstring result;
    add(&list, "[");
    for (i = 0; i < n; i++) {
        if (i) add(&list, ",");
        add_int(&list, ids[i]);
    }
    add(&list, "]");
    if (ids) (*env)->ReleaseIntArrayElements(env, lids, ids, JNI_ABORT);
    fields[0] = (field) {"locks", 'r', list.data, 0, 0};
    result = post(env, self, client, net_address, "/third/locks/get", fields, 1);
    free(list.data);
    return result;
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockInfoByMac)(JNIEnv *env, jobject self, jlong client, jstring mac) {
    return post_text(env, self, client, "/third/lock/by_mac/get", "mac", mac);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetGetLocksInfoByMac)(JNIEnv *env, jobject self, jlong client, jobjectArray macs) {
    buffer list = {0};
    jsize i, n = macs ? (*env)->GetArrayLength(env, macs) : 0;
    field fields[1];
    jstring result;
    add(&list, "[");
    for (i = 0; i < n; i++) {
        jstring mac = (jstring) (*env)->GetObjectArrayElement(env, macs, i);
        char *text = copy(env, mac);
        (*env)->DeleteLocalRef(env, mac);
        if (i) add(&list, ",");
        add_quoted(&list, text);
        free(text);
    }
    add(&list, "]");
    fields[0] = (field) {"macs", 'r', list.data, 0, 0};
    result = post(env, self, client, net_address, "/third/locks/by_macs/get", fields, 1);
    free(list.data);
    return result;
}

JNIEXPORT jstring JNICALL JNI(Third_1OpenLock)(JNIEnv *env, jobject self, jlong client, jint lid, jstring extrainfo) {
    char *text = copy(env, extrainfo);
    field fields[] = {INT("lock_id", lid), STR("attach", text)};
    jstring result = post(env, self, client, net_address, "/third/lock/open", fields, 2);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL JNI(Third_1OpenLockByFace)(JNIEnv *env, jobject self, jlong client, jint lid,
                                                      jstring faceid, jstring tel, jstring path) {
    char *name = copy(env, faceid), *id_num = copy(env, tel), *image = copy(env, path);
    field fields[] = {INT("lock_id", lid), STR("name", name), STR("id_num", id_num),
                      {"img_code", 's', image, 0, 0}};
    jstring result = post(env, self, client, face_address, "/third/lock/open/face", fields, 4);
    free(name);
    free(id_num);
    free(image);
    return result;
}

JNIEXPORT jstring JNICALL JNI(Third_1PushLockOpenResult)(JNIEnv *env, jobject self, jlong client, jint lid, jint seq, jint result) {
    return post_result(env, self, client, "/third/lock/open/result", lid, seq, result);
}

JNIEXPORT jstring JNICALL JNI(Third_1LockAlarmHanlde)(JNIEnv *env, jobject self, jlong client, jint lid) {
    return post_lock(env, self, client, "/third/lock/alarm/handle", lid);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockState)(JNIEnv *env, jobject self, jlong client, jint lid) {
    return post_lock(env, self, client, "/third/lock/state/get", lid);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockOptLogs)(JNIEnv *env, jobject self, jlong client, jint lid, jint page, jint pagesize) {
    field fields[] = {INT("lock_id", lid), INT("offset", (long) page * pagesize), INT("limit", pagesize)};
    return post(env, self, client, net_address, "/third/lock/opt/log/get", fields, 3);
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockPassword)(JNIEnv *env, jobject self, jlong client, jint lid, jint monent, jint ttl) {
    field fields[] = {INT("lock_id", lid), INT("effective_at", monent), INT("expire", ttl)};
    return post(env, self, client, net_address, "/third/lock/pwd/get", fields, 3);
}

JNIEXPORT jstring JNICALL JNI(Third_1ShareLockPwd)(JNIEnv *env, jobject self, jlong client, jint lid, jint monent, jint ttl, jstring tel) {
    char *text = copy(env, tel);
    field fields[] = {INT("lock_id", lid), INT("effective_at", monent), INT("expire", ttl), STR("tel", text)};
    jstring result = post(env, self, client, net_address, "/third/lock/pwd/share", fields, 4);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL JNI(Third_1GetLockSeq)(JNIEnv *env, jobject self, jlong client, jint lid) {
    return post_lock(env, self, client, "/third/lock/time_sync/seq/get", lid);
}

JNIEXPORT jstring JNICALL JNI(Third_1PushLockTimeSyncResult)(JNIEnv *env, jobject self, jlong client, jint lid, jint seq, jint result) {
    return post_result(env, self, client, "/third/lock/time_sync/result", lid, seq, result);
}

/*
 * Stand-in for the app's native hook engine, the JNI library "esnative" that IOUtils loads.
 * The real engine is not rebuilt here. This file holds only the natives that IOUtils's own Java
 * methods call: a table of redirected folders that paths are rewritten by, the uids of the
 * running processes read from /proc, and a white-pid call that it accepts.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

struct redirect {
    char *source;
    char *dest;
};

static struct redirect *table;
static int table_size;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_pelvorix_vbox_client_iohook_IOUtils_nativeIORedirect(
        JNIEnv *env, jclass clazz, jstring source, jstring dest) {
    const char *s = (*env)->GetStringUTFChars(env, source, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    pthread_mutex_lock(&table_lock);
    int i = 0;
    while (i < table_size && strcmp(table[i].source, s) != 0) {
        i++;
    }
    if (i == table_size) {
        table = realloc(table, (table_size + 1) * sizeof(struct redirect));
        table[i].source = strdup(s);
        table_size++;
    } else {
        free(table[i].dest);
    }
    table[i].dest = strdup(d);
    pthread_mutex_unlock(&table_lock);
    (*env)->ReleaseStringUTFChars(env, source, s);
    (*env)->ReleaseStringUTFChars(env, dest, d);
}

/* The path rewritten by the longest recorded source prefix, or the path itself. */
static jstring resolve(JNIEnv *env, jstring path) {
    if (path == NULL) {
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jstring result = path;
    pthread_mutex_lock(&table_lock);
    int best = -1;
    size_t best_len = 0;
    for (int i = 0; i < table_size; i++) {
        size_t len = strlen(table[i].source);
        if (len > best_len && strncmp(p, table[i].source, len) == 0) {
            best = i;
            best_len = len;
        }
    }
    if (best >= 0) {
        size_t size = strlen(table[best].dest) + strlen(p + best_len) + 1;
        char *out = malloc(size);
        strcpy(out, table[best].dest);
        strcat(out, p + best_len);
        result = (*env)->NewStringUTF(env, out);
        free(out);
    }
    pthread_mutex_unlock(&table_lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_pelvorix_vbox_client_iohook_IOUtils_nativeResolvePath(
        JNIEnv *env, jclass clazz, jstring path) {
    return resolve(env, path);
}

JNIEXPORT jstring JNICALL Java_com_pelvorix_vbox_client_iohook_IOUtils_nativeRedirectMediaPath(
        JNIEnv *env, jclass clazz, jstring path, jboolean readonly) {
    return resolve(env, path);
}

JNIEXPORT jintArray JNICALL Java_com_pelvorix_vbox_client_iohook_IOUtils_nativeGetRunningUids(
        JNIEnv *env, jclass clazz) {
    int count = 0, capacity = 64;
    jint *uids = malloc(capacity * sizeof(jint));
    DIR *proc = opendir("/proc");
    struct dirent *entry;
    while (proc != NULL && (entry = readdir(proc)) != NULL) {
        if (entry->d_name[0] < '0' || entry->d_name[0] > '9') {
            continue;
        }
        char path[300] = "/proc/";
        struct stat st;
        strcat(path, entry->d_name);
        if (stat(path, &st) != 0) {
            continue;
        }
        if (count == capacity) {
            capacity *= 2;
            uids = realloc(uids, capacity * sizeof(jint));
        }
        uids[count++] = (jint) st.st_uid;
    }
    if (proc != NULL) {
        closedir(proc);
    }
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, uids);
    free(uids);
    return result;
}

/* The stand-in has no native server to tell of the pid. */
JNIEXPORT void JNICALL Java_com_pelvorix_vbox_client_iohook_IOUtils_nativeSetWhitePid(
        JNIEnv *env, jclass clazz, jstring name, jint pid) {
}

/* JNI side of com.calrozo.mynativeutillibrary.NativeUtils: a table of typed native arrays addressed by int handles. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define NATIVE_TYPE_INT    1
#define NATIVE_TYPE_FLOAT  2
#define NATIVE_TYPE_LONG   3
#define NATIVE_TYPE_DOUBLE 4

typedef struct {
    int type;
    int count;
    void *data;
} NativeArray;

/* Handle 0 means "no array"; slot i holds handle i + 1. */
static NativeArray *g_arrays = NULL;
static int g_capacity = 0;
static pthread_mutex_t g_mutex = PTHREAD_MUTEX_INITIALIZER;

static size_t type_size(int type) {
    switch (type) {
        case NATIVE_TYPE_INT: return sizeof(jint);
        case NATIVE_TYPE_FLOAT: return sizeof(jfloat);
        case NATIVE_TYPE_LONG: return sizeof(jlong);
        case NATIVE_TYPE_DOUBLE: return sizeof(jdouble);
        default: return 0;
    }
}

/* Caller holds g_mutex. Returns the array of the handle if it has the type and index in range. */
static NativeArray *get_array(jint handle, int type, jint index) {
    if (handle < 1 || handle > g_capacity) return NULL;
    NativeArray *a = &g_arrays[handle - 1];
    if (a->data == NULL || a->type != type || index < 0 || index >= a->count) return NULL;
    return a;
}

JNIEXPORT jint JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_createNativeArray
        (JNIEnv *env, jclass cls, jint typeId, jint objectsCount) {
    size_t size = type_size(typeId);
    if (size == 0 || objectsCount < 0) return 0;
    void *data = calloc(objectsCount > 0 ? (size_t) objectsCount : 1, size);
    if (data == NULL) return 0;

    pthread_mutex_lock(&g_mutex);
    int slot = -1;
    for (int i = 0; i < g_capacity; i++) {
        if (g_arrays[i].data == NULL) { slot = i; break; }
    }
    if (slot < 0) {
        int newCapacity = g_capacity == 0 ? 64 : g_capacity * 2;
        NativeArray *grown = realloc(g_arrays, newCapacity * sizeof(NativeArray));
        if (grown == NULL) {
            pthread_mutex_unlock(&g_mutex);
            free(data);
            return 0;
        }
        memset(grown + g_capacity, 0, (newCapacity - g_capacity) * sizeof(NativeArray));
        slot = g_capacity;
        g_arrays = grown;
        g_capacity = newCapacity;
    }
    g_arrays[slot].type = typeId;
    g_arrays[slot].count = objectsCount;
    g_arrays[slot].data = data;
    pthread_mutex_unlock(&g_mutex);
    return slot + 1;
}

JNIEXPORT void JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_deleteNativeArray
        (JNIEnv *env, jclass cls, jint arrayId) {
    pthread_mutex_lock(&g_mutex);
    if (arrayId >= 1 && arrayId <= g_capacity) {
        free(g_arrays[arrayId - 1].data);
        memset(&g_arrays[arrayId - 1], 0, sizeof(NativeArray));
    }
    pthread_mutex_unlock(&g_mutex);
}

/* Returns the first itemsCount ints of the array (fewer if the array is shorter). */
JNIEXPORT jintArray JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_getIntValueArray
        (JNIEnv *env, jclass cls, jint arrayId, jint itemsCount) {
    pthread_mutex_lock(&g_mutex);
    NativeArray *a = get_array(arrayId, NATIVE_TYPE_INT, 0);
    jint n = 0;
    if (a != NULL && itemsCount > 0) n = itemsCount < a->count ? itemsCount : a->count;
    jintArray result = (*env)->NewIntArray(env, n);
    if (result != NULL && n > 0) {
        (*env)->SetIntArrayRegion(env, result, 0, n, (const jint *) a->data);
    }
    pthread_mutex_unlock(&g_mutex);
    return result;
}

/* Copies values into the array starting at startIndex; what does not fit is dropped. */
JNIEXPORT void JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_setIntValueArray
        (JNIEnv *env, jclass cls, jint arrayId, jint startIndex, jintArray values) {
    if (values == NULL) return;
    jint len = (*env)->GetArrayLength(env, values);
    pthread_mutex_lock(&g_mutex);
    NativeArray *a = get_array(arrayId, NATIVE_TYPE_INT, startIndex);
    if (a != NULL && len > 0) {
        jint n = a->count - startIndex;
        if (len < n) n = len;
        (*env)->GetIntArrayRegion(env, values, 0, n, ((jint *) a->data) + startIndex);
    }
    pthread_mutex_unlock(&g_mutex);
}

#define GETTER_SETTER(NAME, JTYPE, TYPEID)                                                        \
JNIEXPORT JTYPE JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_get##NAME##Value        \
        (JNIEnv *env, jclass cls, jint arrayId, jint index) {                                     \
    JTYPE value = 0;                                                                              \
    pthread_mutex_lock(&g_mutex);                                                                 \
    NativeArray *a = get_array(arrayId, TYPEID, index);                                           \
    if (a != NULL) value = ((JTYPE *) a->data)[index];                                            \
    pthread_mutex_unlock(&g_mutex);                                                               \
    return value;                                                                                 \
}                                                                                                 \
JNIEXPORT void JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_set##NAME##Value         \
        (JNIEnv *env, jclass cls, jint arrayId, jint index, JTYPE val) {                          \
    pthread_mutex_lock(&g_mutex);                                                                 \
    NativeArray *a = get_array(arrayId, TYPEID, index);                                           \
    if (a != NULL) ((JTYPE *) a->data)[index] = val;                                              \
    pthread_mutex_unlock(&g_mutex);                                                               \
}

GETTER_SETTER(Int, jint, NATIVE_TYPE_INT)
GETTER_SETTER(Float, jfloat, NATIVE_TYPE_FLOAT)
GETTER_SETTER(Long, jlong, NATIVE_TYPE_LONG)
GETTER_SETTER(Double, jdouble, NATIVE_TYPE_DOUBLE)

/* Frees every array; handles given out before are no longer valid. */
JNIEXPORT void JNICALL Java_com_calrozo_mynativeutillibrary_NativeUtils_onDestroy
        (JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_mutex);
    for (int i = 0; i < g_capacity; i++) {
        free(g_arrays[i].data);
    }
    free(g_arrays);
    g_arrays = NULL;
    g_capacity = 0;
    pthread_mutex_unlock(&g_mutex);
}

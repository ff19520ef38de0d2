/* Stand-in for the game's native engine, libjnilib (not the real engine): it implements every
 * native method of com.lanlerel.px.JniLib and logs each call with its arguments through
 * android.util.Log (tag "jnilib"), so that a run or a test can read what reached the engine.
 * Arrays are spelled out, and objects of the game's own classes as Name{field=value, ...}. */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>

static void log_text(JNIEnv *env, jstring msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "jnilib"), msg);
}

static void log_line(JNIEnv *env, const char *text)
{
    log_text(env, (*env)->NewStringUTF(env, text));
}

static jobject invoke(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, m, args);
    va_end(args);
    return result;
}

static void append(JNIEnv *env, jobject sb, const char *text)
{
    invoke(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", (*env)->NewStringUTF(env, text));
}

/* Appends obj to sb: null, an array element by element, a Java library object by String.valueOf,
 * any other object by its fields (own class first, then its superclasses). */
static void describe(JNIEnv *env, jobject sb, jobject obj, int depth)
{
    if (obj == NULL) {
        append(env, sb, "null");
        return;
    }
    (*env)->PushLocalFrame(env, 64);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring name = invoke(env, cls, "getName", "()Ljava/lang/String;");
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    int library = strncmp(cname, "java", 4) == 0 || depth > 2;
    (*env)->ReleaseStringUTFChars(env, name, cname);
    jclass array = (*env)->FindClass(env, "java/lang/reflect/Array");
    if ((*env)->CallBooleanMethod(env, cls, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls), "isArray", "()Z"))) {
        jmethodID get = (*env)->GetStaticMethodID(env, array, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;");
        jsize n = (*env)->GetArrayLength(env, (jarray) obj);
        append(env, sb, "[");
        for (jsize i = 0; i < n; i++) {
            if (i > 0)
                append(env, sb, ", ");
            jobject element = (*env)->CallStaticObjectMethod(env, array, get, obj, i);
            describe(env, sb, element, depth + 1);
            (*env)->DeleteLocalRef(env, element);
        }
        append(env, sb, "]");
    } else if (library) {
        invoke(env, sb, "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", obj);
    } else {
        invoke(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;",
               invoke(env, cls, "getSimpleName", "()Ljava/lang/String;"));
        append(env, sb, "{");
        int first = 1;
        jclass object = (*env)->FindClass(env, "java/lang/Object");
        for (jclass c = cls; c != NULL && !(*env)->IsSameObject(env, c, object);
             c = invoke(env, c, "getSuperclass", "()Ljava/lang/Class;")) {
            jobjectArray fields = invoke(env, c, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
            for (jsize i = 0; i < (*env)->GetArrayLength(env, fields); i++) {
                jobject field = (*env)->GetObjectArrayElement(env, fields, i);
                jclass fcls = (*env)->GetObjectClass(env, field);
                jint modifiers = (*env)->CallIntMethod(env, field, (*env)->GetMethodID(env, fcls, "getModifiers", "()I"));
                jboolean synthetic = (*env)->CallBooleanMethod(env, field, (*env)->GetMethodID(env, fcls, "isSynthetic", "()Z"));
                if ((modifiers & 0x8) == 0 && !synthetic) {
                    (*env)->CallVoidMethod(env, field, (*env)->GetMethodID(env, fcls, "setAccessible", "(Z)V"), JNI_TRUE);
                    jobject value = invoke(env, field, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", obj);
                    if ((*env)->ExceptionCheck(env)) {
                        (*env)->ExceptionClear(env);
                        value = NULL;
                    }
                    append(env, sb, first ? "" : ", ");
                    invoke(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;",
                           invoke(env, field, "getName", "()Ljava/lang/String;"));
                    append(env, sb, "=");
                    describe(env, sb, value, depth + 1);
                    first = 0;
                }
                (*env)->DeleteLocalRef(env, fcls);
                (*env)->DeleteLocalRef(env, field);
            }
        }
        append(env, sb, "}");
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* Logs "<call> <text> <object>", the object described as above. */
static void log_call(JNIEnv *env, const char *text, jobject obj)
{
    jclass cls = (*env)->FindClass(env, "java/lang/StringBuilder");
    jobject sb = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    append(env, sb, text);
    append(env, sb, " ");
    describe(env, sb, obj, 0);
    log_text(env, invoke(env, sb, "toString", "()Ljava/lang/String;"));
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lanlerel_px_JniLib_##name

JNI(jboolean, IsUnlimitedDisplay)(JNIEnv *env, jclass cls)
{
    log_line(env, "IsUnlimitedDisplay false");
    return JNI_FALSE;
}

JNI(jstring, GetPlatform)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "amazon");
}

JNI(void, nativeShutdown)(JNIEnv *env, jclass cls) { log_line(env, "shutdown"); }
JNI(void, onPause)(JNIEnv *env, jclass cls) { log_line(env, "onPause"); }
JNI(void, onResume)(JNIEnv *env, jclass cls) { log_line(env, "onResume"); }
JNI(void, onSurfaceCreated)(JNIEnv *env, jclass cls) { log_line(env, "onSurfaceCreated"); }
JNI(void, onDrawFrame)(JNIEnv *env, jclass cls) { }
JNI(void, muteMusic)(JNIEnv *env, jclass cls) { log_line(env, "muteMusic"); }

JNI(void, onWindowFocusChanged)(JNIEnv *env, jclass cls, jboolean hasFocus)
{
    log_line(env, hasFocus ? "onWindowFocusChanged true" : "onWindowFocusChanged false");
}

JNI(void, onOnlineStateChanged)(JNIEnv *env, jclass cls, jboolean online)
{
    log_line(env, online ? "onOnlineStateChanged true" : "onOnlineStateChanged false");
}

JNI(void, accelerometer)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    char text[96];
    snprintf(text, sizeof text, "accelerometer %g %g %g", x, y, z);
    log_line(env, text);
}

JNI(void, onSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
    char text[64];
    snprintf(text, sizeof text, "onSurfaceChanged %d %d", width, height);
    log_line(env, text);
}

JNI(void, onTouch)(JNIEnv *env, jclass cls, jint action, jint pointer, jfloat x, jfloat y)
{
    char text[96];
    snprintf(text, sizeof text, "onTouch %d %d %g %g", action, pointer, x, y);
    log_line(env, text);
}

JNI(void, onRequestCompleted)(JNIEnv *env, jclass cls, jint id, jint status, jobject result)
{
    char text[64];
    snprintf(text, sizeof text, "onRequestCompleted %d %d", id, status);
    log_call(env, text, result);
}

JNI(void, onJobFinished)(JNIEnv *env, jclass cls, jint id, jint error, jobject result)
{
    char text[64];
    snprintf(text, sizeof text, "onJobFinished %d %d", id, error);
    log_call(env, text, result);
}

/* The engine reads a download's progress from the job. */
JNI(void, onJobTick)(JNIEnv *env, jclass cls, jint id, jobject job)
{
    jclass jcls = (*env)->GetObjectClass(env, job);
    jmethodID readed = (*env)->GetMethodID(env, jcls, "GetReadedByteNum", "()I");
    jmethodID total = (*env)->GetMethodID(env, jcls, "GetFileByteNum", "()I");
    char text[64];
    if (readed == NULL || total == NULL) {
        (*env)->ExceptionClear(env);
        snprintf(text, sizeof text, "onJobTick %d", id);
    } else {
        snprintf(text, sizeof text, "onJobTick %d %d/%d", id,
                 (*env)->CallIntMethod(env, job, readed), (*env)->CallIntMethod(env, job, total));
    }
    log_line(env, text);
}

JNI(void, ProcessPushNotification)(JNIEnv *env, jclass cls, jstring message)
{
    log_call(env, "ProcessPushNotification", message);
}

JNI(void, onUserLoggedIn)(JNIEnv *env, jclass cls, jobject user)
{
    log_call(env, "onUserLoggedIn", user);
}

JNI(void, onUserLoggedOut)(JNIEnv *env, jclass cls, jobject user)
{
    log_call(env, "onUserLoggedOut", user);
}

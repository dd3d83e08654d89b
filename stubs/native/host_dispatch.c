/*
 * Stand-in for the game's C++ side (the Cocos2d-x engine host). The build compiles this file into
 * libElmeTia, libKTAccountmanager, libKTFriendship and libKTLeaderboard, the libraries that
 * KryptaniumAdapter loads. Each dispatchEvent2C4* entry prints one line to stderr (through
 * System.err, so a test can read it) with the event code, the success flag and the object it got,
 * and returns null.
 */
#include <jni.h>
#include <stdio.h>

static jstring describe(JNIEnv *env, jobject obj) {
    jclass strings = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, strings, "valueOf",
                                                  "(Ljava/lang/Object;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, strings, valueOf, obj);
}

static void print(JNIEnv *env, const char *entry, jint what, jboolean flag, jobject obj,
                  jlong score, jobject error) {
    char head[160];
    snprintf(head, sizeof head, "%s what=%d success=%s score=%lld obj=", entry, (int) what,
             flag ? "true" : "false", (long long) score);
    jstring objText = describe(env, obj);
    jstring errorText = describe(env, error);
    const char *objChars = (*env)->GetStringUTFChars(env, objText, NULL);
    const char *errorChars = (*env)->GetStringUTFChars(env, errorText, NULL);
    char line[4096];
    snprintf(line, sizeof line, "%s%s error=%s", head, objChars, errorChars);
    (*env)->ReleaseStringUTFChars(env, objText, objChars);
    (*env)->ReleaseStringUTFChars(env, errorText, errorChars);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass stream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jobject JNICALL Java_com_elmetia_open_KryptaniumAdapter_dispatchEvent2C4KTAccountmanager(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject obj, jobject error) {
    print(env, "dispatchEvent2C4KTAccountmanager", what, success, obj, 0, error);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_elmetia_open_KryptaniumAdapter_dispatchEvent2C4KTFriendship(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject obj, jobject error) {
    print(env, "dispatchEvent2C4KTFriendship", what, success, obj, 0, error);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_elmetia_open_KryptaniumAdapter_dispatchEvent2C4KTLeaderboard(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject obj, jlong myScore,
        jobject error) {
    print(env, "dispatchEvent2C4KTLeaderboard", what, success, obj, myScore, error);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_elmetia_open_KryptaniumAdapter_dispatchEvent2C4ElmeTia(
        JNIEnv *env, jclass cls, jint what, jboolean hasNewActivity, jobject obj) {
    print(env, "dispatchEvent2C4ElmeTia", what, hasNewActivity, obj, 0, NULL);
    return NULL;
}

/* Stand-in for the native game library "game" that DCDL loads: the game itself is not here. It
 * receives DCDL's nativeactionFinished(callback, code) and appends each call to the system property
 * game.nativeactionFinished as "callback:code", calls separated by spaces, so that a run and the
 * tests can see what reached the native side. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_fr_jallenia_dcdl_cla_DCDL_nativeactionFinished(JNIEnv *env, jclass cls, jlong callback, jint code)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "game.nativeactionFinished");
    jstring before = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, (*env)->NewStringUTF(env, ""));
    const char *chars = (*env)->GetStringUTFChars(env, before, NULL);
    size_t size = strlen(chars) + 48;
    char *calls = malloc(size);
    snprintf(calls, size, "%s%s%lld:%d", chars, *chars ? " " : "", (long long) callback, (int) code);
    (*env)->ReleaseStringUTFChars(env, before, chars);
    (*env)->CallStaticObjectMethod(env, system, set, key, (*env)->NewStringUTF(env, calls));
    free(calls);
}

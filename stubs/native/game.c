/*
 * Stand-in for libgame, the game engine's native library, which can't be had. It implements the natives of
 * com.telbelor.Callback: getStringById answers its key (the engine's string table is not here); every other
 * call is written to the app's log (android.util.Log, tag "game").
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

#define CALL(name) Java_com_telbelor_Callback_##name

JNIEXPORT jstring JNICALL CALL(getStringById)(JNIEnv *env, jclass cls, jstring id)
{
	return id;
}

JNIEXPORT void JNICALL CALL(addLotInfo)(JNIEnv *env, jclass cls, jstring key, jstring value)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	char text[512];
	snprintf(text, sizeof text, "addLotInfo %s = %s", k, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
	say(env, text);
}

JNIEXPORT void JNICALL CALL(cleanResource)(JNIEnv *env, jclass cls) { say(env, "cleanResource"); }
JNIEXPORT void JNICALL CALL(fullBack)(JNIEnv *env, jclass cls) { say(env, "fullBack"); }
JNIEXPORT void JNICALL CALL(fullHideWait)(JNIEnv *env, jclass cls) { say(env, "fullHideWait"); }
JNIEXPORT void JNICALL CALL(goToMainMenu)(JNIEnv *env, jclass cls) { say(env, "goToMainMenu"); }
JNIEXPORT void JNICALL CALL(onObbDownloadCompleted)(JNIEnv *env, jclass cls) { say(env, "onObbDownloadCompleted"); }

JNIEXPORT void JNICALL CALL(onObbDownloadProgress)(JNIEnv *env, jclass cls, jlong progress, jlong total, jlong remaining, jfloat speed)
{
	char text[160];
	snprintf(text, sizeof text, "onObbDownloadProgress %lld of %lld, %lld ms left, %.1f", (long long) progress, (long long) total, (long long) remaining, speed);
	say(env, text);
}

JNIEXPORT void JNICALL CALL(onObbDownloadStateChanged)(JNIEnv *env, jclass cls, jint state)
{
	char text[64];
	snprintf(text, sizeof text, "onObbDownloadStateChanged %d", (int) state);
	say(env, text);
}

JNIEXPORT void JNICALL CALL(purchaseResult)(JNIEnv *env, jclass cls, jboolean success)
{
	say(env, success ? "purchaseResult true" : "purchaseResult false");
}

/*
 * Stand-in for libbfgCrypto, the SDK's native key library, which can't be had.
 * It loads, so the classes that load it can run; it holds no keys and decodes nothing:
 * every gen* returns an empty array and stringFromJNI an empty string, so each check that needs a key refuses.
 */
#include <jni.h>

static jbyteArray empty(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }

#define GEN(name) JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_##name( \
	JNIEnv *env, jobject self, jbyteArray bytes, jbyteArray num, jbyteArray nameBytes) { return empty(env); }

JNIEXPORT jstring JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_stringFromJNI(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

GEN(genServerOne) GEN(genServerTwo) GEN(genServerThree) GEN(genServerFour)
GEN(genVmodeOne) GEN(genVmodeTwo) GEN(genVmodeThree) GEN(genVmodeFour)
GEN(genPublicKey) GEN(genDataStore) GEN(genHealthCheck)

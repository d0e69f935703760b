/* Stand-in for the game engine's native library (libGame.so), which these machines lack.
 * It implements Photo's two native methods and only reports what it receives through
 * android.util.Log (tag "Game"), so that a run prints it and a test can read it. */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Game"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Photo_NativeRegisterClass(JNIEnv *env, jclass cls)
{
	report(env, "NativeRegisterClass");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Photo_OnGetPhotoPathCallback(JNIEnv *env, jclass cls, jstring path, jint width, jint height)
{
	char msg[4096];
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(msg, sizeof msg, "OnGetPhotoPathCallback %s %d %d", p, (int)width, (int)height);
	(*env)->ReleaseStringUTFChars(env, path, p);
	report(env, msg);
}

/*
 * Stand-in for the game's native engine library "koofish", which is not in this
 * repository and is not rebuilt here. It only binds what the Java side declares
 * native, and answers each call the way the engine reaches Java: through the
 * static methods of cn.quarovo.android.NativeUtil (here XLOG). It writes to stderr only.
 */
#include <jni.h>
#include <stdio.h>

static void xlog(JNIEnv *env, const char *msg)
{
	jclass util = (*env)->FindClass(env, "cn/quarovo/android/NativeUtil");
	jmethodID m;
	if (util == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, util, "XLOG", "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, util, m, (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_cn_quarovo_ui_KooUiActivity_NativeBroadcast(JNIEnv *env, jclass cls)
{
	fprintf(stderr, "koofish stand-in: NativeBroadcast\n");
	xlog(env, "koofish stand-in: NativeBroadcast");
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	fprintf(stderr, "koofish stand-in: loaded\n");
	return JNI_VERSION_1_6;
}

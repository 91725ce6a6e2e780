/*
 * Stand-in for the emulator core (libppsspp_jni.so), which is not part of this project.
 * It boots nothing: it reports the game it was handed to the activity, as a core reports to the screen.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_calrarex_arc_NativeActivity_startGame(JNIEnv *env, jobject activity, jstring romPath) {
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID postCommand = (*env)->GetMethodID(env, cls, "postCommand", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, activity, postCommand, (*env)->NewStringUTF(env, "toast"), romPath);
}

/* Stand-in for libasquadron, the game's native core (the game and the native
 * half of Fuse), which is not rebuilt here. It logs each call from the Java side
 * to fuse.log in the app's files directory, and drives FuseAudio as the core does. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static FILE *m_log;
static jobject m_audio;
static int m_frames;
static int m_phase;

static void FuseLog(const char *fmt, ...) {
	va_list ap;
	if (!m_log)
		return;
	va_start(ap, fmt);
	vfprintf(m_log, fmt, ap);
	va_end(ap);
	fputc('\n', m_log);
	fflush(m_log);
}

static jint FuseAudioCall(JNIEnv *env, const char *name, const char *sig, ...) {
	va_list ap;
	jint ret = 0;
	jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m_audio), name, sig);
	va_start(ap, sig);
	if (sig[strlen(sig) - 1] == 'I')
		ret = (*env)->CallIntMethodV(env, m_audio, mid, ap);
	else
		(*env)->CallVoidMethodV(env, m_audio, mid, ap);
	va_end(ap);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnCreate(JNIEnv *env, jclass c, jobject obj, jstring path, jstring filespath) {
	char name[4096];
	const char *dir = (*env)->GetStringUTFChars(env, filespath, NULL);
	const char *code = (*env)->GetStringUTFChars(env, path, NULL);
	jmethodID test = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "JNITest", "(I)Z");
	if (m_log)
		fclose(m_log);
	snprintf(name, sizeof(name), "%sfuse.log", dir);
	m_log = fopen(name, "a");
	FuseLog("FuseOnCreate %d %s", (*env)->CallBooleanMethod(env, obj, test, 1) ? 1 : 0, code);
	(*env)->ReleaseStringUTFChars(env, filespath, dir);
	(*env)->ReleaseStringUTFChars(env, path, code);
	return 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnPause(JNIEnv *env, jclass c) {
	FuseLog("FuseOnPause");
	if (m_audio)
		FuseAudioCall(env, "AudioStop", "()V");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnResume(JNIEnv *env, jclass c) {
	FuseLog("FuseOnResume");
	if (m_audio)
		FuseAudioCall(env, "AudioPlay", "()V");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnLeave(JNIEnv *env, jclass c) {
	FuseLog("FuseOnLeave");
	if (m_log)
		fclose(m_log);
	m_log = NULL;
	if (m_audio)
		(*env)->DeleteGlobalRef(env, m_audio);
	m_audio = NULL;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnTouch(JNIEnv *env, jclass c, jint action, jint x, jint y) {
	FuseLog("FuseOnTouch %d %d %d", action, x, y);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnInput(JNIEnv *env, jclass c, jint keyCode, jint action) {
	FuseLog("FuseOnInput %d %d", keyCode, action);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnEvent(JNIEnv *env, jclass c, jint event, jint x, jint y, jint z) {
	FuseLog("FuseOnEvent %d %d %d %d", event, x, y, z);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioUpdate(JNIEnv *env, jclass c, jobject at) {
	FuseLog("FuseAudioUpdate");
	if (m_audio)
		(*env)->DeleteGlobalRef(env, m_audio);
	m_audio = (*env)->NewGlobalRef(env, at);
}

/* a 441 Hz square wave at 22050 Hz, 16-bit mono */
JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioMix(JNIEnv *env, jclass c, jobject buf, jint frames) {
	short *out = (*env)->GetDirectBufferAddress(env, buf);
	FuseLog("FuseAudioMix %d", frames);
	for (int i = 0; i < frames; i++, m_phase++)
		out[i] = (m_phase / 25) % 2 ? 4000 : -4000;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_FuseRenderer_FuseOnSurfaceCreate(JNIEnv *env, jclass c, jobject r) {
	jint created = FuseAudioCall(env, "AudioCreate", "(IIII)I", 22050, 1, 16, 4096);
	FuseLog("FuseOnSurfaceCreate %d %d", created, FuseAudioCall(env, "AudioStart", "()I"));
	return 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseRenderer_FuseOnResize(JNIEnv *env, jclass c, jint w, jint h) {
	FuseLog("FuseOnResize %d %d", w, h);
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_FuseRenderer_FuseOnDraw(JNIEnv *env, jclass c, jobject r) {
	FuseLog("FuseOnDraw %d", ++m_frames);
	return 0;
}

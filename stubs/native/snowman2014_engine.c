/*
 * Stand-in for the game's C++ engine (libsnowman2014_library.so), which is not part of this
 * project. It implements every native method of the Java side by its JNI name and logs each call
 * with its arguments through android.util.Log (tag "engine"), so a run's log shows what the engine
 * received. Its build-time answers come from Java system properties:
 *   snowman2014.store          store name                      (default GOOGLE)
 *   snowman2014.expansionFiles expansion files are used        (default false)
 *   snowman2014.analytics      analytics is enabled            (default false)
 *   snowman2014.soundChannels  number of sound channels        (default 8)
 *   snowman2014.handleBack     the engine handles back presses (default false)
 *   snowman2014.handleMenu     the engine handles menu presses (default false)
 * It keeps a copy of the last input stream it was handed and gives it back as its output stream,
 * so a save written by the Java side is the data last read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jbyte *streamData = NULL;
static jsize streamSize = 0;

static void logCall(JNIEnv *env, const char *format, ...)
{
	char message[512];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* System.getProperty(name, fallback), copied into value. */
static void property(JNIEnv *env, const char *name, const char *fallback, char *value, size_t size)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, name);
	jstring def = (*env)->NewStringUTF(env, fallback);
	jstring result = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, def);
	const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
	snprintf(value, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, result, chars);
	(*env)->DeleteLocalRef(env, result);
	(*env)->DeleteLocalRef(env, def);
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, system);
}

/* Answers a call with a boolean property, and logs the call with its answer. */
static jboolean booleanAnswer(JNIEnv *env, const char *call, const char *name)
{
	char value[16];
	property(env, name, "false", value, sizeof value);
	jboolean answer = strcmp(value, "true") == 0 ? JNI_TRUE : JNI_FALSE;
	logCall(env, "%s() -> %d", call, answer);
	return answer;
}

/* Logs a call with one string argument. */
static void logStringCall(JNIEnv *env, const char *name, jstring argument)
{
	const char *chars = argument ? (*env)->GetStringUTFChars(env, argument, NULL) : NULL;
	logCall(env, "%s(%s)", name, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, argument, chars);
}

/* libActivity */

JNIEXPORT void JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeDone(JNIEnv *env, jobject self)
{
	logCall(env, "nativeDone()");
}

JNIEXPORT jboolean JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeHandleBack(JNIEnv *env, jobject self)
{
	return booleanAnswer(env, "nativeHandleBack", "snowman2014.handleBack");
}

JNIEXPORT jboolean JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeHandleMenu(JNIEnv *env, jobject self)
{
	return booleanAnswer(env, "nativeHandleMenu", "snowman2014.handleMenu");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativePassFlags(JNIEnv *env, jobject self, jstring flags)
{
	logStringCall(env, "nativePassFlags", flags);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeHandleAlertOption(JNIEnv *env, jclass cls, jint choice)
{
	logCall(env, "nativeHandleAlertOption(%d)", choice);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeSetExpansionFilesDownloading(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeSetExpansionFilesDownloading()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeSetGoogleGameServicesAvailable(JNIEnv *env, jclass cls, jboolean available)
{
	logCall(env, "nativeSetGoogleGameServicesAvailable(%d)", available);
}

JNIEXPORT jstring JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeGetStoreName(JNIEnv *env, jclass cls)
{
	char store[64];
	property(env, "snowman2014.store", "GOOGLE", store, sizeof store);
	logCall(env, "nativeGetStoreName() -> %s", store);
	return (*env)->NewStringUTF(env, store);
}

JNIEXPORT jboolean JNICALL Java_uk_co_rentanix_snowman2014_library_libActivity_nativeGetFlurryEnabled(JNIEnv *env, jclass cls)
{
	return booleanAnswer(env, "nativeGetFlurryEnabled", "snowman2014.analytics");
}

/* CLaudioSystem */

JNIEXPORT jint JNICALL Java_uk_co_rentanix_audio_CLaudioSystem_nativeGetMaxSoundChannels(JNIEnv *env, jclass cls)
{
	char value[16];
	property(env, "snowman2014.soundChannels", "8", value, sizeof value);
	logCall(env, "nativeGetMaxSoundChannels() -> %s", value);
	return atoi(value);
}

/* CLshakeSensor */

JNIEXPORT void JNICALL Java_uk_co_rentanix_input_CLshakeSensor_nativeHandleAccelerometerUpdate(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	logCall(env, "nativeHandleAccelerometerUpdate(%.2f, %.2f, %.2f)", x, y, z);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_input_CLshakeSensor_nativeHandleShake(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeHandleShake()");
}

/* CLengineGLSurfaceView */

JNIEXPORT void JNICALL Java_uk_co_rentanix_render_CLengineGLSurfaceView_nativeSurfaceCreated(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeSurfaceCreated()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_render_CLengineGLSurfaceView_nativeSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
	logCall(env, "nativeSurfaceChanged(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_render_CLengineGLSurfaceView_nativeDrawFrame(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeDrawFrame()");
}

/* CLfileManager */

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeIFStream(JNIEnv *env, jclass cls, jbyteArray buffer, jint size)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	if (size < length)
		length = size;
	free(streamData);
	streamData = malloc(length > 0 ? length : 1);
	streamSize = length;
	(*env)->GetByteArrayRegion(env, buffer, 0, length, streamData);
	/* The first bytes go to the log in hex */
	char hex[65] = "";
	for (jsize i = 0; i < length && i < 32; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char) streamData[i]);
	logCall(env, "nativeIFStream(%s, %d)", hex, size);
}

JNIEXPORT jint JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeOFStreamSize(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeOFStreamSize() -> %d", streamSize);
	return streamSize;
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeOFStreamRead(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	if (streamSize < length)
		length = streamSize;
	(*env)->SetByteArrayRegion(env, buffer, 0, length, streamData);
	logCall(env, "nativeOFStreamRead(%d)", length);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeTextureData(JNIEnv *env, jclass cls, jobject bitmap, jint width, jint height, jint loadingQueueIndex, jboolean hasAlpha)
{
	logCall(env, "nativeTextureData(%s, %d, %d, %d, %d)", bitmap ? "bitmap" : "null", width, height, loadingQueueIndex, hasAlpha);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeForceReturnToMainMenu(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeForceReturnToMainMenu()");
}

JNIEXPORT jboolean JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeGetUsingExpansionFiles(JNIEnv *env, jclass cls)
{
	return booleanAnswer(env, "nativeGetUsingExpansionFiles", "snowman2014.expansionFiles");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeSetSharedStorageUnavailable(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeSetSharedStorageUnavailable()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeSetExpansionFilesUnavailable(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeSetExpansionFilesUnavailable()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeSetExpansionFilesAvailable(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeSetExpansionFilesAvailable()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeExpansionFileDownloadDidComplete(JNIEnv *env, jclass cls)
{
	logCall(env, "nativeExpansionFileDownloadDidComplete()");
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeExpansionFileDownloadDidFail(JNIEnv *env, jclass cls, jboolean licensingConnectionError)
{
	logCall(env, "nativeExpansionFileDownloadDidFail(%d)", licensingConnectionError);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeConnectionDidFinishLoading(JNIEnv *env, jclass cls, jint requestIndex)
{
	logCall(env, "nativeConnectionDidFinishLoading(%d)", requestIndex);
}

JNIEXPORT void JNICALL Java_uk_co_rentanix_io_CLfileManager_nativeConnectionDidFailWithError(JNIEnv *env, jclass cls, jint requestIndex, jstring errorDescription)
{
	const char *chars = (*env)->GetStringUTFChars(env, errorDescription, NULL);
	logCall(env, "nativeConnectionDidFailWithError(%d, %s)", requestIndex, chars);
	(*env)->ReleaseStringUTFChars(env, errorDescription, chars);
}

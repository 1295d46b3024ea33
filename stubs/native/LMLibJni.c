/*
 * Stand-in for the native library LMLibJni (libLMLibJni.so) that dalladex.lib.NativeLMLibFunc
 * loads: the lane, vehicle, traffic-light, sign and driving detectors, the phone-sensor analysis
 * and the licence check. The real library cannot be had. Here every detector and the sensor
 * analysis work with real handles (made by initialize, kept across the process calls, freed by
 * destroy) but find nothing: their result arrays come back cleared. The licence check
 * checkValidAuthenticationName always refuses, so the service runs its refused path.
 * Built by the pom with gcc into <build dir>/native/libLMLibJni.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HANDLE_MAGIC 0x4c4d4c48 /* what a live handle holds */

typedef struct { int magic; int kind; } handle_t;

/* Makes a handle of the given kind and stores it in handles[0]. */
static jint open_handle(JNIEnv *env, jlongArray handles, int kind)
{
    if (handles == NULL || (*env)->GetArrayLength(env, handles) < 1) return -1;
    handle_t *h = malloc(sizeof(handle_t));
    if (h == NULL) return -1;
    h->magic = HANDLE_MAGIC;
    h->kind = kind;
    jlong value = (jlong)(intptr_t)h;
    (*env)->SetLongArrayRegion(env, handles, 0, 1, &value);
    return 0;
}

/* The live handle of the given kind in handles[0], or NULL. */
static handle_t *get_handle(JNIEnv *env, jlongArray handles, int kind)
{
    if (handles == NULL || (*env)->GetArrayLength(env, handles) < 1) return NULL;
    jlong value;
    (*env)->GetLongArrayRegion(env, handles, 0, 1, &value);
    handle_t *h = (handle_t *)(intptr_t)value;
    return (h != NULL && h->magic == HANDLE_MAGIC && h->kind == kind) ? h : NULL;
}

static jint close_handle(JNIEnv *env, jlongArray handles, int kind)
{
    handle_t *h = get_handle(env, handles, kind);
    if (h == NULL) return -1;
    h->magic = 0;
    free(h);
    jlong zero = 0;
    (*env)->SetLongArrayRegion(env, handles, 0, 1, &zero);
    return 0;
}

static void clear_ints(JNIEnv *env, jintArray a)
{
    if (a == NULL) return;
    jint *p = (*env)->GetIntArrayElements(env, a, NULL);
    memset(p, 0, sizeof(jint) * (*env)->GetArrayLength(env, a));
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

static void clear_floats(JNIEnv *env, jfloatArray a)
{
    if (a == NULL) return;
    jfloat *p = (*env)->GetFloatArrayElements(env, a, NULL);
    memset(p, 0, sizeof(jfloat) * (*env)->GetArrayLength(env, a));
    (*env)->ReleaseFloatArrayElements(env, a, p, 0);
}

static void clear_booleans(JNIEnv *env, jbooleanArray a)
{
    if (a == NULL) return;
    jboolean *p = (*env)->GetBooleanArrayElements(env, a, NULL);
    memset(p, 0, sizeof(jboolean) * (*env)->GetArrayLength(env, a));
    (*env)->ReleaseBooleanArrayElements(env, a, p, 0);
}

static void clear_bytes(JNIEnv *env, jbyteArray a)
{
    if (a == NULL) return;
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    memset(p, 0, (*env)->GetArrayLength(env, a));
    (*env)->ReleaseByteArrayElements(env, a, p, 0);
}

static void clear_longs(JNIEnv *env, jlongArray a)
{
    if (a == NULL) return;
    jlong *p = (*env)->GetLongArrayElements(env, a, NULL);
    memset(p, 0, sizeof(jlong) * (*env)->GetArrayLength(env, a));
    (*env)->ReleaseLongArrayElements(env, a, p, 0);
}

enum { LANE = 1, VEHICLE, FULL_SIGN, TRAFFIC_LIGHT, DRIVING, SENSOR };

/* Lane detection */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeForlaneDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jint w, jint h, jint channels)
{
    return open_handle(env, handle, LANE);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_processFrameForlaneDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jbyteArray image, jint w, jint h, jintArray laneStatus,
   jintArray maxDistance, jbyteArray output)
{
    if (get_handle(env, handle, LANE) == NULL) return -1;
    clear_ints(env, maxDistance);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyForlaneDetect
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, LANE);
}

/* Vehicle detection */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeForVehicleDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jint w, jint h, jfloat focusX, jfloat focusY, jint roiX,
   jint roiY, jint roiWidth, jintArray speedTriggers)
{
    return open_handle(env, handle, VEHICLE);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_processFrameForVehicleDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jbyteArray image, jint w, jint h, jintArray croppedX,
   jintArray croppedY, jbyteArray outputFrame, jintArray headwaySpeeds, jintArray headwayDistances,
   jintArray fcwAlerts, jint criticalStatus, jintArray fcwPreviews, jintArray fcwBreachAlertTime)
{
    if (get_handle(env, handle, VEHICLE) == NULL) return -1;
    clear_ints(env, croppedY);
    clear_bytes(env, outputFrame);
    clear_ints(env, headwaySpeeds);
    clear_ints(env, headwayDistances);
    clear_ints(env, fcwAlerts);
    clear_ints(env, fcwPreviews);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyForVehicleDetect
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, VEHICLE);
}

/* Speed and stop sign detection */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeForFullSignDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jint streamingMode, jint w, jint h, jintArray speedLimits)
{
    return open_handle(env, handle, FULL_SIGN);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_processFrameForFullSignDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jbyteArray image, jint w, jint h, jintArray laneStatus,
   jintArray maxDistance, jbyteArray output, jintArray dLData, jintArray dRData, jintArray speedSignData,
   jintArray speedSignX, jintArray speedSignY, jintArray speedSignWidth, jint deviationStatus,
   jintArray ldwBreachAlertTime)
{
    if (get_handle(env, handle, FULL_SIGN) == NULL) return -1;
    clear_ints(env, maxDistance);
    clear_ints(env, dLData);
    clear_ints(env, dRData);
    clear_ints(env, speedSignData);
    clear_ints(env, speedSignX);
    clear_ints(env, speedSignY);
    clear_ints(env, speedSignWidth);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_setLaneInfoForFullSign
  (JNIEnv *env, jclass cls, jlongArray handle, jintArray cropCoordinates)
{
    return get_handle(env, handle, FULL_SIGN) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyForFullSignDetect
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, FULL_SIGN);
}

/* Traffic light detection */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeForTrafficLightDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jint w, jint h, jint channels)
{
    return open_handle(env, handle, TRAFFIC_LIGHT);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_processFrameForTrafficLightDetect
  (JNIEnv *env, jclass cls, jlongArray handle, jbyteArray image, jint w, jint h, jintArray output,
   jintArray trafficLightData, jbyteArray outputFrame)
{
    if (get_handle(env, handle, TRAFFIC_LIGHT) == NULL) return -1;
    clear_ints(env, output);
    clear_ints(env, trafficLightData);
    clear_bytes(env, outputFrame);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyForTrafficLightDetect
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, TRAFFIC_LIGHT);
}

/* Driving detection */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeDetectDriving
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return open_handle(env, handle, DRIVING);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_detectDrivingProcessCall
  (JNIEnv *env, jclass cls, jlongArray handle, jfloatArray accel, jfloatArray mag, jfloatArray gyro,
   jint speed, jfloatArray drivingClass)
{
    if (get_handle(env, handle, DRIVING) == NULL) return -1;
    clear_floats(env, drivingClass);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyDetectDriving
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, DRIVING);
}

/* Phone sensor analysis */

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_initializeProcessSensor
  (JNIEnv *env, jclass cls, jlongArray handle, jint sampleFreq, jint maxWindowSecs, jint stabilityIndex,
   jfloatArray thresholds, jint appListener)
{
    return open_handle(env, handle, SENSOR);
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_resetLTProcessSensor
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return get_handle(env, handle, SENSOR) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_setDeviceMount
  (JNIEnv *env, jclass cls, jlongArray handle, jint deviceMount)
{
    return get_handle(env, handle, SENSOR) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_setInertialThresholds
  (JNIEnv *env, jclass cls, jlongArray handle, jfloatArray thresholds)
{
    return get_handle(env, handle, SENSOR) != NULL ? 0 : -1;
}

/* Takes no handle: the samples are analysed and no event is found. */
JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_analyzeProcessSensor
  (JNIEnv *env, jclass cls, jfloatArray accel, jfloatArray gyro, jfloatArray orientation, jboolean speedChange,
   jboolean stability1, jint ldwReset, jlong elapsedRealtime, jlong timeMillis, jlong speedLimitUnits,
   jlongArray speedLimitUnitsOut, jfloatArray output3D, jbooleanArray speedChangeOut, jbooleanArray stability1Out,
   jbooleanArray stability3Out, jbooleanArray stability4Out, jbooleanArray stability5Out,
   jbooleanArray stability2Out, jintArray stabilityValues)
{
    clear_longs(env, speedLimitUnitsOut);
    clear_floats(env, output3D);
    clear_booleans(env, speedChangeOut);
    clear_booleans(env, stability1Out);
    clear_booleans(env, stability3Out);
    clear_booleans(env, stability4Out);
    clear_booleans(env, stability5Out);
    clear_booleans(env, stability2Out);
    clear_ints(env, stabilityValues);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_getStdDev
  (JNIEnv *env, jclass cls, jlongArray handle, jint windowType, jint sampleIndex, jboolean speedup,
   jlong sampleSize, jfloat avgThreshold, jfloat minThreshold, jfloat maxThreshold, jint warmup,
   jfloat movingAverageThreshold, jint stableCycles, jfloatArray outputBuffer, jfloatArray data,
   jboolean initialCycles, jint graphType)
{
    if (get_handle(env, handle, SENSOR) == NULL) return -1;
    clear_floats(env, outputBuffer);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_destroyProcessSensor
  (JNIEnv *env, jclass cls, jlongArray handle)
{
    return close_handle(env, handle, SENSOR);
}

/* Licence check: always refused. No buffer is filled and every length stays 0. */
JNIEXPORT jint JNICALL Java_dalladex_lib_NativeLMLibFunc_checkValidAuthenticationName
  (JNIEnv *env, jclass cls, jstring name, jintArray conflictIndex, jintArray vehicleType, jbyteArray b0,
   jbyteArray b1, jbyteArray b2, jbyteArray b3, jbyteArray b4, jbyteArray b5, jbyteArray b6, jbyteArray b7,
   jbyteArray b8, jbyteArray b9, jbyteArray b10, jbyteArray b11, jintArray lengths)
{
    clear_ints(env, lengths);
    return -1;
}

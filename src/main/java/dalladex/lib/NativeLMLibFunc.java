/*
 * JNI bindings into the native library LMLibJni, which the static initializer loads once when the
 * class loads. Lane, vehicle, full-sign, traffic-light, driving and sensor routines each pair an
 * initialize and a destroy method around processing calls. Each keeps state through a caller-owned
 * long array that is passed again to the later calls. Results come back in caller-allocated output
 * arrays plus an int return value. If loading fails, only an error is printed, and each native
 * call then throws UnsatisfiedLinkError.
 */
package dalladex.lib;

class NativeLMLibFunc {

	native static int initializeForlaneDetect(long[] lLaneDetectHandle, int inp_w, int inp_h, int channels);
	native static int initializeForVehicleDetect(long[] lVehicleDetectHandle, int inp_w, int inp_h, float inp_focus_x, float inp_focus_y, int inp_roi_x_start,int inp_roi_y_start,int inp_roi_width, int[] inp_speed_triger_values);
	native static int initializeForFullSignDetect(long lLaneDetectHandle[], int streaming_mode, int inp_w, int inp_h, int[] speedLimits);
	native static int initializeForTrafficLightDetect(long lTrafficLightDetectHandle[], int inp_w, int inp_h, int channels);
	native static int initializeDetectDriving(long[] lDetectDrivingHandle);
	native static int detectDrivingProcessCall(long[] lDetectDrivingHandle, float[] accelBuffer, float[] magBuffer, float[] gyroBuffer, int current_speed, float[] driving_class);

	/**
	 * Frame results are written into laneStatus, maxDistance and output, so the caller must size
	 * them before the call.
	 */
	native static int processFrameForlaneDetect(long lLaneDetectHandle[], byte input_image[], int w, int h, int[] laneStatus,
												int[] maxDistance, byte[] output);

	/**
	 * The int arrays receive headway, forward-collision and preview results for the frame;
	 * criticalStatus is an input.
	 */
	native static int processFrameForVehicleDetect(long lVehicleDetectHandle[], byte input_image[], int w, int h, int[] croppedX,
												   int[] croppedY,
												   byte[] outputFrame, int[] headwaySpeedsBuffer, int[] headwayDistancesBuffer,
												   int[] fcwAlerts, int 
												   criticalStatus, int[] fcwPreviews, int[] fcwBreachAlertTime);
	/**
	 * Speed sign values and positions are written into the arrays; deviationStatus is an input.
	 */
	native static int processFrameForFullSignDetect(long lLaneDetectHandle[], byte input_image[], int w, int h, int[] laneStatus, int[] maxDistance,
													byte[] output, int[] dLData, int[] dRData, int[] speedSignData,
													int[] speedSignXAxis, int[] speedSignYAxis, int[] speedSignWidth,
													int deviationStatus, int[] ldwBreachAlertTime);

	native static int processFrameForTrafficLightDetect(long lTrafficLightDetectHandle[], byte input_image[], int w, int h, int[] output, int[] trafficLightData, byte[] trafficLightOutputFrame);
	native static int destroyForlaneDetect(long[] lLaneDetectHandle);
	native static int destroyForVehicleDetect(long[] lVehicleDetectHandle);
	native static int destroyForFullSignDetect(long lFullSignDetectHandle[]);
	native static int destroyForTrafficLightDetect(long lTrafficLightDetectHandle[]);
	native static int destroyDetectDriving(long[] lDetectDrivingHandle);
	/**
	 * Takes the lane-detection handle together with crop coordinates for full-sign detection.
	 */
	native static int setLaneInfoForFullSign(long[] lLaneDetectHandle, int[] cropCoordinates);

    /**
     * Starts the sensor-processing routine; resetLTProcessSensor, setDeviceMount,
     * setInertialThresholds and getStdDev use the same handle until destroyProcessSensor.
     */
    native static int initializeProcessSensor(long lProcessSensorHandle[], int sample_freq, int max_window_in_secs, int stability_paramerter_1_index, float[] inp_thresholds, int app_listner);
	native static int resetLTProcessSensor(long lProcessSensorHandle[]);
	native static int setDeviceMount(long lProcessSensorHandle[], int deviceMount);
	native static int setInertialThresholds(long lProcessSensorHandle[], float[] inertialThreshold);	

	/**
	 * Unlike the other sensor calls it takes no handle; results come back in output3DData and the
	 * boolean and int arrays.
	 */
	native static int analyzeProcessSensor(float[] accelData, float[] gyroscopeData, float[] orientationData, boolean speedChange, boolean stability_param_1_value, int ldwReset, long 
		current_time_elapsed_real_time, long current_time_in_millis, long speedLimitSignUnits, long[] speedLimitSignUnitsArr, float[] output3DData, boolean[] speedChangeArr, boolean[] 
		stability_param_1_value_arr, boolean[] stability_param_3_value_arr, boolean[] stability_param_4_value_arr, boolean[] stability_param_5_value_arr, boolean[] stability_param_2_value_arr, int[]
		stabilityValues);
	native static int getStdDev(long lProcessSensorHandle[], int windowType, int currentSampleIndex, boolean flagSpeedup, long sampleSize, float avgThreshold, float minThreshold, float maxThreshold, int warmuptime, float movingAverageThreshold, int stableCyclesThreshold, float[] outputBuffer, float[] data, boolean initialCycles, int graphType);
	native static int destroyProcessSensor(long lProcessSensorHandle[]);

	/**
	 * Text fields are passed as byte arrays; results come back in the latency, authentication and
	 * applicationNameValid arrays.
	 */
	native static int checkValidAuthenticationName(String serverUrl, int[] latency_failures_array, int[] authentication_array, byte[] col_name, byte[] keyword_value, byte[] organization_name, byte[] package_name, byte[] secure_code, byte[] organization_id, byte[] username, byte[] application_name, byte[] version, byte[] userAgent, byte[] operating_system_details, byte[] unique_device_identifier, int[] applicationNameValid);

	/**
	 * Runs once when the class is first used, before any native method can be called.
	 */
	static
	{		
		try {	

			System.loadLibrary("LMLibJni");		
			
		} catch (UnsatisfiedLinkError e) {

			// Catching the error keeps class loading from failing; native calls then throw
			// UnsatisfiedLinkError when invoked.
			System.err.println(new StringBuilder("Library not loaded: ").append(e));
		}
	}
}

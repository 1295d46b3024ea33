/*
 * Holds one asset's settings: identity values such as asset, fleet and duty type, a package list,
 * an active flag, and a nested Configuration of per-event detection and recording settings.
 * Callers read everything through getters, and each getter returns its field as is, with no
 * computation or defaulting. No code in this class assigns any field, so a field that nothing else
 * sets keeps its Java default of false, 0.0f or null. Configuration is a non-static inner class,
 * so each instance belongs to an enclosing AssetConfig.
 */
package dalladex.lib;

public class AssetConfig {

    private static final String LOG_TAG = "AssetConfig" ;

    static AssetConfig fromJsonString(String json) {
        return null ;
    }

    /**
     * Identity and status of the asset; assetId, fleetId and dutyType stay null, and active stays
     * false, until something sets them.
     */
    private String assetId ;
    private String[] packages ;
    private String fleetId ;
    private boolean active ;
    private String dutyType ;
    /**
     * Null until set, so callers of getConfiguration need a null check before reading any event
     * setting.
     */
    private Configuration configuration ;

    /**
     * The fields repeat the same few kinds of setting once per driving event, such as hard
     * braking, cornering, lane drift, speeding, stop sign and anomaly. Because it is an inner
     * class, a Configuration can only be created through an enclosing AssetConfig instance, for
     * example outer.new Configuration().
     */
    public class Configuration {
        /**
         * Per-event on/off switches; each is false by default, so its isXEnabled getter reports
         * false unless something sets it.
         */
        private boolean speedingEnabled ;
        private boolean speedCapEnabled ;
        private boolean harshAccelerationEnabled ;
        private boolean hardBrakingEnabled ;
        private boolean corneringEnabled ;
        private boolean laneDriftEnabled ;
        private boolean tailgatingEnabled ;
        private boolean laneDepartureEnabled ;
        private boolean stopSignEnabled ;
        private boolean anomalyEnabled ;
        private boolean usePreviousLaneCalibration ;
        /**
         * Tuning numbers for detection; nothing here applies a range or unit to them, and a getter
         * returns 0.0f when the value was never set.
         */
        private float laneDriftSensitivity ;
        private float tailgatingSensitivity ;
        private float speedingAllowance ;
        private float hardBrakingThreshold ;
        private float harshAccelerationThreshold ;
        private float corneringThreshold ;
        /**
         * Recording windows around an event, one pre value and one post value per event; the
         * stop-sign pair is declared in the later field block.
         */
        private float preEventVideoDurationHardBraking ;
        private float preEventVideoDurationHarshAcceleration ;
        private float preEventVideoDurationCornering ;
        private float preEventVideoDurationTailgating ;
        private float preEventVideoDurationLaneDeparture ;
        private float preEventVideoDurationLaneDrift ;
        private float preEventVideoDurationSpeeding ;
        private float preEventVideoDurationAnomaly ;
        private float postEventVideoDurationHardBraking ;
        private float postEventVideoDurationHarshAcceleration ;
        private float postEventVideoDurationCornering ;
        private float postEventVideoDurationTailgating ;
        private float postEventVideoDurationLaneDeparture ;
        private float postEventVideoDurationLaneDrift ;
        private float postEventVideoDurationSpeeding ;
        private float postEventVideoDurationAnomaly ;
        /**
         * Resolution per event, kept as free text; nothing here checks its format, and null means
         * it was not set.
         */
        private String eventVideoResolutionHardBraking ;
        private String eventVideoResolutionHarshAcceleration ;
        private String eventVideoResolutionCornering ;
        private String eventVideoResolutionTailgating ;
        private String eventVideoResolutionLaneDeparture ;
        private String eventVideoResolutionLaneDrift ;
        private String eventVideoResolutionSpeeding ;
        private String eventVideoResolutionAnomaly ;
        /**
         * Video quality per event as a float, with no range enforced here.
         */
        private float eventVideoQualityHardBraking ;
        private float eventVideoQualityHarshAcceleration ;
        private float eventVideoQualityCornering ;
        private float eventVideoQualityTailgating ;
        private float eventVideoQualityLaneDeparture ;
        private float eventVideoQualityLaneDrift ;
        private float eventVideoQualitySpeeding ;
        private float eventVideoQualityAnomaly ;
        /**
         * Whether to keep media for each event; the stop-sign flag and the tailgating
         * warning-image flag sit in the later field block.
         */
        private boolean captureMediaOnEventHardBraking ;
        private boolean captureMediaOnEventHarshAcceleration ;
        private boolean captureMediaOnEventCornering ;
        private boolean captureMediaOnEventTailgating ;
        private boolean captureMediaOnEventLaneDeparture ;
        private boolean captureMediaOnEventLaneDrift ;
        private boolean captureMediaOnEventSpeeding ;
        private boolean captureMediaOnEventAnomaly ;
        /**
         * Only speeding has a media-type setting, and it is stored as plain text.
         */
        private String eventMediaTypeSpeeding ;

        public float getHardBrakingThreshold() {
            return hardBrakingThreshold;
        }

        public float getHarshAccelerationThreshold() {
            return harshAccelerationThreshold;
        }

        public float getCorneringThreshold() {
            return corneringThreshold;
        }

        public float getSpeedingAllowance() {
            return speedingAllowance;
        }

        /**
         * Reads speedUpperLimit, which is declared after the getters; Java lets method bodies use
         * fields declared later in the class.
         */
        public float getSpeedUpperLimit() {
            return speedUpperLimit;
        }

        public float getTailgatingSensitivity() {
            return tailgatingSensitivity;
        }

        public float getStopSignMaximumSpeed() {
            return stopSignMaximumSpeed;
        }

        public float getLaneDriftSensitivity() {
            return laneDriftSensitivity;
        }

        public float getPreEventVideoDurationHardBraking() {
            return preEventVideoDurationHardBraking;
        }

        public float getPreEventVideoDurationHarshAcceleration() {
            return preEventVideoDurationHarshAcceleration;
        }

        public float getPreEventVideoDurationCornering() {
            return preEventVideoDurationCornering;
        }

        public float getPreEventVideoDurationTailgating() {
            return preEventVideoDurationTailgating;
        }

        public float getPreEventVideoDurationLaneDeparture() {
            return preEventVideoDurationLaneDeparture;
        }

        public float getPreEventVideoDurationLaneDrift() {
            return preEventVideoDurationLaneDrift;
        }

        public float getPostEventVideoDurationHardBraking() {
            return postEventVideoDurationHardBraking;
        }

        public float getPostEventVideoDurationHarshAcceleration() {
            return postEventVideoDurationHarshAcceleration;
        }

        public float getPostEventVideoDurationCornering() {
            return postEventVideoDurationCornering;
        }

        public float getPostEventVideoDurationTailgating() {
            return postEventVideoDurationTailgating;
        }

        public float getPostEventVideoDurationLaneDeparture() {
            return postEventVideoDurationLaneDeparture;
        }

        public float getPostEventVideoDurationLaneDrift() {
            return postEventVideoDurationLaneDrift;
        }

        public float getPostEventVideoDurationSpeeding() {
            return postEventVideoDurationSpeeding;
        }

        public float getPostEventVideoDurationStopSign() {
            return postEventVideoDurationStopSign;
        }

        public String getEventVideoResolutionHardBraking() {
            return eventVideoResolutionHardBraking;
        }

        public String getEventVideoResolutionHarshAcceleration() {
            return eventVideoResolutionHarshAcceleration;
        }

        public String getEventVideoResolutionCornering() {
            return eventVideoResolutionCornering;
        }

        public String getEventVideoResolutionTailgating() {
            return eventVideoResolutionTailgating;
        }

        public String getEventVideoResolutionLaneDeparture() {
            return eventVideoResolutionLaneDeparture;
        }

        public String getEventVideoResolutionLaneDrift() {
            return eventVideoResolutionLaneDrift;
        }

        public String getEventVideoResolutionSpeeding() {
            return eventVideoResolutionSpeeding;
        }

        public String getEventVideoResolutionStopSignViolation() {
            return eventVideoResolutionStopSignViolation;
        }

        public float getEventVideoQualityHardBraking() {
            return eventVideoQualityHardBraking;
        }

        public float getEventVideoQualityHarshAcceleration() {
            return eventVideoQualityHarshAcceleration;
        }

        public float getEventVideoQualityCornering() {
            return eventVideoQualityCornering;
        }

        public float getEventVideoQualityTailgating() {
            return eventVideoQualityTailgating;
        }

        public float getEventVideoQualityLaneDeparture() {
            return eventVideoQualityLaneDeparture;
        }

        public float getEventVideoQualityLaneDrift() {
            return eventVideoQualityLaneDrift;
        }

        public float getEventVideoQualitySpeeding() {
            return eventVideoQualitySpeeding;
        }

        public float getEventVideoQualityStopSignViolation() {
            return eventVideoQualityStopSignViolation;
        }

        public boolean isCaptureMediaOnEventHardBraking() {
            return captureMediaOnEventHardBraking;
        }

        public boolean isCaptureMediaOnEventHarshAcceleration() {
            return captureMediaOnEventHarshAcceleration;
        }

        public boolean isCaptureMediaOnEventCornering() {
            return captureMediaOnEventCornering;
        }

        public boolean isCaptureMediaOnEventTailgating() {
            return captureMediaOnEventTailgating;
        }

        public boolean isCaptureMediaOnEventLaneDeparture() {
            return captureMediaOnEventLaneDeparture;
        }

        public boolean isCaptureMediaOnEventLaneDrift() {
            return captureMediaOnEventLaneDrift;
        }

        public boolean isCaptureMediaOnEventSpeeding() {
            return captureMediaOnEventSpeeding;
        }

        public boolean isCaptureMediaOnEventStopSignViolation() {
            return captureMediaOnEventStopSignViolation;
        }

        public boolean isCaptureImageOnWarningTailgating() {
            return captureImageOnWarningTailgating;
        }

        public String getEventMediaTypeSpeeding() {
            return eventMediaTypeSpeeding;
        }

        /**
         * Reads usePreviousLaneCalibration; the getter's name leaves out the word Lane.
         */
        public boolean isUsePreviousCalibration() {
            return usePreviousLaneCalibration;
        }

        public boolean isHardBrakingEnabled() {
            return hardBrakingEnabled;
        }

        public boolean isHarshAccelerationEnabled() {
            return harshAccelerationEnabled;
        }

        public boolean isCorneringEnabled() {
            return corneringEnabled;
        }

        public boolean isSpeedingEnabled() {
            return speedingEnabled;
        }

        public boolean isSpeedCapEnabled() {
            return speedCapEnabled;
        }

        public boolean isLaneDriftEnabled() {
            return laneDriftEnabled;
        }

        public boolean isTailgatingEnabled() {
            return tailgatingEnabled;
        }

        public boolean isLaneDepartureEnabled() {
            return laneDepartureEnabled;
        }

        public boolean isStopSignEnabled() {
            return stopSignEnabled;
        }

        public boolean isAnomalyEnabled() {
            return anomalyEnabled;
        }

        public float getPreEventVideoDurationSpeeding() {
            return preEventVideoDurationSpeeding;
        }

        public float getPreEventVideoDurationStopSign() {
            return preEventVideoDurationStopSign;
        }

        public float getPreEventVideoDurationAnomaly() {
            return preEventVideoDurationAnomaly;
        }

        public float getPostEventVideoDurationAnomaly() {
            return postEventVideoDurationAnomaly;
        }

        public String getEventVideoResolutionAnomaly() {
            return eventVideoResolutionAnomaly;
        }

        public float getEventVideoQualityAnomaly() {
            return eventVideoQualityAnomaly;
        }

        public boolean isCaptureMediaOnEventAnomaly() {
            return captureMediaOnEventAnomaly;
        }

        /**
         * These fields back several getters above (speed upper limit, stop-sign values, the
         * tailgating warning image); their position after the methods does not change how they are
         * initialised.
         */
        private float speedUpperLimit ;
        private float stopSignMaximumSpeed ;
        private float preEventVideoDurationStopSign ;
        private float postEventVideoDurationStopSign ;
        private String eventVideoResolutionStopSignViolation ;
        private float eventVideoQualityStopSignViolation ;
        private boolean captureMediaOnEventStopSignViolation ;
        private boolean captureImageOnWarningTailgating ;
        private float eventImageQualityAnomaly ;
        private float eventImageQualityCornering ;
        private float eventImageQualityHardBraking ;
        private float eventImageQualityHarshAcceleration ;
        private float eventImageQualityLaneDeparture ;
        private float eventImageQualityLaneDrift ;
        private float eventImageQualitySpeeding ;
        private float eventImageQualityStopSignViolation ;
        private float eventImageQualityTailgating ;

    }

    /**
     * Returns the stored nested object, or null if none was set.
     */
    public Configuration getConfiguration() {
        return configuration ;
    }

    public String getAssetId() {
        return assetId ;
    }

    public String getFleetId() {
        return fleetId ;
    }

    public String getDutyType() {
        return dutyType ;
    }

    public boolean isActive() {
        return active ;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller's changes to its elements
     * show up here; it is null when no packages were set.
     */
    public String[] getPackages() {
        return packages ;
    }
}

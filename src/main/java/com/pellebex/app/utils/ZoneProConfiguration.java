package com.pellebex.app.utils;

import com.pellebex.core.enums.ZoneProConfigurationType;
import com.pellebex.core.models.response.DriverFeedbackModel;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.core.models.response.TripAutomationModel;
import com.pellebex.infra.prefs.PrefsConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import dalladex.lib.ADASParams;

/**
 * Keeps the server's camera settings: the event configurations in the pref map
 * "zoneProConfiguration" (by feature type), the trip automation in the TRIP_AUTOMATION_* prefs,
 * and hands the media settings of the video features to the SDK's ADASParams.
 */
public class ZoneProConfiguration {

    public static void updateEventConfig(ArrayList<EventConfigurationModel> eventConfigurationModels) {
        HashMap<String, EventConfigurationModel> configurationMap = new HashMap<>();
        for (EventConfigurationModel model : eventConfigurationModels) {
            if (model.getFeatureType() != null) {
                configurationMap.put(model.getFeatureType(), model);
            }
        }
        try {
            new PrefsConfig().setZoneProSetting("zoneProConfiguration", configurationMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each configuration whose feature type a feedback entry names with that entry's state.
     */
    public static void updateDriverFeedback(ArrayList<EventConfigurationModel> eventConfigurationModels,
                                            ArrayList<DriverFeedbackModel> driverFeedbackModels) {
        for (DriverFeedbackModel feedback : driverFeedbackModels) {
            for (EventConfigurationModel model : eventConfigurationModels) {
                if (feedback.getEventType() != null && feedback.getEventType().equals(model.getFeatureType())) {
                    model.setDriverFeedbackActive(feedback.isActive());
                }
            }
        }
    }

    public static void updateTripAutomationConfig(TripAutomationModel tripAutomationModel) {
        PrefsConfig prefsConfig = new PrefsConfig();
        prefsConfig.setBooleanValue("TRIP_AUTOMATION_ENABLED", tripAutomationModel.isAutoStart());
        prefsConfig.setFloatValue("TRIP_AUTOMATION_START_SPEED", tripAutomationModel.getAutoStartSpeed());
        prefsConfig.setBooleanValue("AUTO_TRIP_END_ENABLED", tripAutomationModel.isAutoEnd());
        prefsConfig.setFloatValue("TRIP_AUTOMATION_END_SPEED", tripAutomationModel.getAutoEndSpeed());
        prefsConfig.setFloatValue("TRIP_AUTOMATION_END_TIME", tripAutomationModel.getAutoEndTimeDuration());
        prefsConfig.setBooleanValue("AUTO_TRIP_ASSOCIATION_POPUP_ENABLED", tripAutomationModel.isShowAssociationPopup());
    }

    /**
     * The lane departure, lane drift and tailgating events record a video unless their media type
     * is an image; the 640x360 resolution asks for the high quality.
     */
    public static void updateSetting(EventConfigurationModel configurationModel, ADASParams params) {
        if (configurationModel == null || configurationModel.getFeatureType() == null) {
            return;
        }
        boolean videoDisabled = configurationModel.getMediaType() == ZoneProConfigurationType.MEDIA_TYPE_IMAGE.getType();
        byte videoQuality = (byte) (configurationModel.getMediaResolution() == ZoneProConfigurationType.RESOLUTION_640_360.getType() ? 1 : 0);
        switch (configurationModel.getFeatureType()) {
            case "LaneDeparture":
                params.setLdwVideo(videoDisabled, videoQuality);
                break;
            case "LaneDrift":
                params.setLaneDriftVideo(videoDisabled, videoQuality);
                break;
            case "TailGateWarning":
                params.setTailgateVideo(videoDisabled, videoQuality);
                break;
        }
    }
}

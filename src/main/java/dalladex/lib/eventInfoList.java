/*
 * Serializable record of one event: its value, violation value, timestamp, location text, id,
 * type, coordinates, bearing, and driver and trip fields, each with a getter.
 */
package dalladex.lib;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so one is derived from the class shape, and changing members
 * makes earlier serialized instances unreadable.
 */
public class eventInfoList implements Serializable
{
    private int uploadFlag;
    int eventValue;
    int eventViolationValue;
    String eventTimeStamp;
    String eventLocalLocation;
    int eventUniqueID;
    String eventType;
    float latitude;
    float longitude;
    float bearing;
    String driverId, tripId, tripDate, tripStartTime;

    public int getEventViolationValue() { return eventViolationValue; }

    public int getEventValue() { return eventValue; }

    public float getLongitude() {  return longitude; }

    public float getLatitude() { return latitude; }

    public float getBearing() {return bearing; }

    public String getEventLocalLocation() { return eventLocalLocation;}

    public String getTripDate() { return tripDate; }

    public int getUploadFlag() {
        return uploadFlag;
    }

    /**
     * uploadFlag is the only private field and the only one with a setter; the others are
     * package-visible and set directly.
     */
    public void setUploadFlag(int uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public int getEventUniqueID() {
        return eventUniqueID;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventTimeStamp() {
        return eventTimeStamp;
    }

    public String getTripId() { return tripId;}

    public String getDriverId() { return driverId;}

    public String getTripStartTime() { return tripStartTime;}
}

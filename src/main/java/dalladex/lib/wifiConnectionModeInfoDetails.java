/*
 * Carries the dashcam's connection-mode flags and SSID/password pairs across an Android Parcel.
 * writeToParcel writes eleven arrays in a fixed order: four enabled/set flag pairs, then the three
 * detail arrays. The private Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so the two lists must always change together.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the dashcam may be reached: access point, Wi-Fi Direct, hotspot, only Wi-Fi Direct. Each
 * mode has an enabled flag and a flag telling the client set it (slot 0), and the modes with
 * details keep an SSID and a password (slots 0 and 1).
 */
public final class wifiConnectionModeInfoDetails implements Parcelable
{
    /**
     * Each flag is a one-element array rather than a plain boolean. Parcel writes each array
     * together with its length, so an unparcelled copy has whatever length was written, not
     * necessarily one.
     */
    boolean[] apEnabled = new boolean[1], apSet = new boolean[1];
    boolean[] wifiDirectEnabled = new boolean[1], wifiDirectSet = new boolean[1];
    boolean[] onlyWifiDirectEnabled = new boolean[1], onlyWifiDirectSet = new boolean[1];
    boolean[] hotSpotEnabled = new boolean[1], hotSpotSet = new boolean[1];
    String[] apDetails = new String[2], wifiDirectDetails = new String[2], hotSpotDetails = new String[2];

    /**
     * The defaults stay as declared: every flag false and every SSID and password slot null.
     */
    wifiConnectionModeInfoDetails() { }

    private wifiConnectionModeInfoDetails(Parcel in)
    {
        // Parcel carries no field names, only order. Swapping two of these reads would silently
        // load one mode's flags or details into another.
        apEnabled = in.createBooleanArray(); apSet = in.createBooleanArray();
        wifiDirectEnabled = in.createBooleanArray(); wifiDirectSet = in.createBooleanArray();
        onlyWifiDirectEnabled = in.createBooleanArray(); onlyWifiDirectSet = in.createBooleanArray();
        hotSpotEnabled = in.createBooleanArray(); hotSpotSet = in.createBooleanArray();
        apDetails = in.createStringArray(); wifiDirectDetails = in.createStringArray(); hotSpotDetails = in.createStringArray();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeBooleanArray(apEnabled); dest.writeBooleanArray(apSet);
        dest.writeBooleanArray(wifiDirectEnabled); dest.writeBooleanArray(wifiDirectSet);
        dest.writeBooleanArray(onlyWifiDirectEnabled); dest.writeBooleanArray(onlyWifiDirectSet);
        dest.writeBooleanArray(hotSpotEnabled); dest.writeBooleanArray(hotSpotSet);
        dest.writeStringArray(apDetails); dest.writeStringArray(wifiDirectDetails); dest.writeStringArray(hotSpotDetails);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild instances; newArray only
     * allocates an array of nulls.
     */
    public static final Parcelable.Creator<wifiConnectionModeInfoDetails> CREATOR = new Parcelable.Creator<wifiConnectionModeInfoDetails>() {
        @Override
        public wifiConnectionModeInfoDetails createFromParcel(Parcel in) { return new wifiConnectionModeInfoDetails(in); }
        @Override
        public wifiConnectionModeInfoDetails[] newArray(int size) { return new wifiConnectionModeInfoDetails[size]; }
    };
}

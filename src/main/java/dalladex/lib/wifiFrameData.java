/*
 * Wraps one typed chunk of camera-stream bytes so it can cross a Parcel. writeToParcel writes the
 * type and then the payload, and the private Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chunk of the camera stream handed to the client callback. Type 0 is H.264 video.
 */
public final class wifiFrameData implements Parcelable
{
    int frameType;
    byte[] payload;

    /**
     * The payload array is stored by reference, not copied, so a caller that reuses its buffer
     * also changes this frame.
     */
    wifiFrameData(int frameType, byte[] payload)
    {
        this.frameType = frameType;
        this.payload = payload;
    }

    private wifiFrameData(Parcel in)
    {
        frameType = in.readInt();
        payload = in.createByteArray();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(frameType);
        dest.writeByteArray(payload);
    }

    public static final Parcelable.Creator<wifiFrameData> CREATOR = new Parcelable.Creator<wifiFrameData>() {
        @Override
        public wifiFrameData createFromParcel(Parcel in) { return new wifiFrameData(in); }
        @Override
        public wifiFrameData[] newArray(int size) { return new wifiFrameData[size]; }
    };
}

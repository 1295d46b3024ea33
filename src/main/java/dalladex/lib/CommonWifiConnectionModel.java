package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the Wi-Fi packet service shares with the recorder: the client callback it reports to.
 * Across a parcel only the callback's binder travels; callbackToClient is the in-process object.
 */
public final class CommonWifiConnectionModel implements Parcelable
{
    ICallbackToClient callback;
    CallbackToClientImpl callbackToClient;

    CommonWifiConnectionModel() { }

    private CommonWifiConnectionModel(Parcel in)
    {
        callback = ICallbackToClient.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
    }

    public static final Parcelable.Creator<CommonWifiConnectionModel> CREATOR = new Parcelable.Creator<CommonWifiConnectionModel>() {
        @Override
        public CommonWifiConnectionModel createFromParcel(Parcel in) { return new CommonWifiConnectionModel(in); }
        @Override
        public CommonWifiConnectionModel[] newArray(int size) { return new CommonWifiConnectionModel[size]; }
    };
}

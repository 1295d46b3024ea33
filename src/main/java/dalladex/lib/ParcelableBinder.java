/*
 * Wraps a single IBinder so it can travel as a Parcelable extra. writeToParcel and the Parcel
 * constructor pass it as a strong binder, so the receiving side gets a live reference to the same
 * binder object.
 */
package dalladex.lib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a binder (the client's Messenger) inside an Intent extra.
 */
public final class ParcelableBinder implements Parcelable
{
    IBinder binder;

    ParcelableBinder(IBinder binder)
    {
        this.binder = binder;
    }

    private ParcelableBinder(Parcel in)
    {
        binder = in.readStrongBinder();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStrongBinder(binder);
    }

    /**
     * Parcelable requires this public static CREATOR; it rebuilds instances through the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ParcelableBinder> CREATOR = new Parcelable.Creator<ParcelableBinder>() {
        @Override
        public ParcelableBinder createFromParcel(Parcel in) { return new ParcelableBinder(in); }
        @Override
        public ParcelableBinder[] newArray(int size) { return new ParcelableBinder[size]; }
    };
}

/*
 * Defines a Binder callback interface with two calls, notifyClient and sendWifiFrameData, together
 * with its IPC plumbing. A caller holding a Proxy writes the interface token and the arguments
 * into a Parcel, then transacts with a numeric code. In the receiving process, Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the implementation and writes a
 * no-exception reply. Both sides must agree on the descriptor, the transaction codes and the
 * argument order, or calls fail or misread their data.
 */
package dalladex.lib;

import android.os.RemoteException;

public interface ICallbackToClient extends android.os.IInterface
{
    public void notifyClient(String eventType, String[] data) throws RemoteException;
    void sendWifiFrameData(wifiFrameData data) throws RemoteException;

    /**
     * Subclass this to receive callbacks; the constructor registers the object under the
     * descriptor so asInterface can find it locally.
     */
    abstract class Stub extends android.os.Binder implements ICallbackToClient
    {
        static final class Proxy implements ICallbackToClient
        {
            private android.os.IBinder remote;
            Proxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }
            public android.os.IBinder asBinder()
            {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void notifyClient(String eventType, String[] data) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventType);
                    _data.writeStringArray(data);
                    // Flags 0 make a blocking two-way call: the thread waits for the reply, and
                    // readException rethrows any exception the receiver reported.
                    remote.transact(Stub.TRANSACTION_notifyClient, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendWifiFrameData(wifiFrameData data) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading 1 or 0 marks whether an object follows, so null can be sent;
                    // onTransact reads the same marker before creating the object.
                    if ((data!=null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_sendWifiFrameData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final java.lang.String DESCRIPTOR = "dalladex.lib.ICallbackToClient";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION: notifyClient is +0 and sendWifiFrameData is
         * +1. Changing either on one side only breaks the pairing between Proxy and Stub.
         */
        static final int TRANSACTION_sendWifiFrameData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_notifyClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns the local object itself when the binder lives in this process and implements the
         * interface, which skips parceling. Otherwise it wraps the binder in a Proxy, and a null
         * binder gives null.
         */
        public static ICallbackToClient asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ICallbackToClient))) {
                return ((ICallbackToClient) iin);
            }
            return new Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyClient: {
                    // enforceInterface rejects a parcel whose token does not match DESCRIPTOR, the
                    // token the Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);
                    notifyClient(data.readString(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendWifiFrameData: {
                    data.enforceInterface(DESCRIPTOR);
                    wifiFrameData _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = wifiFrameData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    sendWifiFrameData(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

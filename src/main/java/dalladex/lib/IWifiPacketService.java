/*
 * Defines a Binder IPC contract through which another process can read a connection model, set
 * several flags, pass an int array and stop a stream extractor. Stub is the service side:
 * onTransact checks the interface token, maps transaction codes 1 to 7 onto the abstract methods
 * and writes the reply. Proxy is the client side: each method writes the token and any argument
 * into a Parcel, makes a blocking transact with the matching code and rethrows any remote
 * exception. asInterface chooses between the local Stub and a Proxy. The code numbers in Proxy and
 * onTransact must match pair by pair, or calls reach the wrong method.
 */
package dalladex.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWifiPacketService extends IInterface {
    /**
     * May return null; across processes the null travels as a 0 presence flag ahead of the model's
     * fields.
     */
    CommonWifiConnectionModel getCommonWifiConnectionModel() throws RemoteException;

    void setCameraRestartFlag() throws RemoteException;

    void setCameraToSTAFlag() throws RemoteException;

    void setDecoderStartFlag() throws RemoteException;

    /**
     * A null array is allowed, because Parcel marshals null as length -1 and the receiving side
     * rebuilds it as null.
     */
    void setInternetStatusValue(int[] internetStatusValue) throws RemoteException;

    void setUserConfigDoneFlag() throws RemoteException;

    void stopStreamExtractor() throws RemoteException;

    public static abstract class Stub extends Binder implements IWifiPacketService {
        /**
         * Interface token that every proxy call writes first and that enforceInterface checks on
         * arrival, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "dalladex.lib.IWifiPacketService";

        static class Proxy implements IWifiPacketService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public CommonWifiConnectionModel getCommonWifiConnectionModel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                CommonWifiConnectionModel _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the remote method has
                    // returned and filled the reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the remote method reported, so reading the presence
                    // flag starts after the exception header.
                    _reply.readException();
                    // A leading 1 means a parcelled model follows; 0 means the remote returned
                    // null.
                    if (_reply.readInt() != 0) {
                        _result = (CommonWifiConnectionModel) CommonWifiConnectionModel.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopStreamExtractor() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setDecoderStartFlag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setUserConfigDoneFlag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setInternetStatusValue(int[] internetStatusValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The array is written after the token, in the order that createIntArray reads
                    // it back in case 5.
                    _data.writeIntArray(internetStatusValue);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setCameraRestartFlag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setCameraToSTAFlag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // returns it, and asInterface can skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a same-process Stub is returned directly, so calls are plain
         * method calls; any other binder is wrapped in a new Proxy.
         */
        public static IWifiPacketService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a local object registered under the same descriptor but
            // of another type from being cast.
            if (iin == null || !(iin instanceof IWifiPacketService)) {
                return new Proxy(obj);
            }
            return (IWifiPacketService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so the method is never run.
                    data.enforceInterface(DESCRIPTOR);
                    CommonWifiConnectionModel _result = getCommonWifiConnectionModel();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // Flag 1 marks the write as a return value; the leading int 1 tells the
                        // proxy a model follows.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    stopStreamExtractor();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    setDecoderStartFlag();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    setUserConfigDoneFlag();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    // createIntArray reads what writeIntArray wrote and gives null for a null
                    // array.
                    setInternetStatusValue(data.createIntArray());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    setCameraRestartFlag();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    setCameraToSTAFlag();
                    reply.writeNoException();
                    return true;
                // Value of IBinder.INTERFACE_TRANSACTION: a request for the interface descriptor,
                // answered without a token check.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which reports them as
                    // unhandled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

/*
 * Defines a Binder callback with two outcomes, success carrying one string and failure carrying an
 * int code and a string, so a configuration result can be delivered across processes. Stub is the
 * receiving side: it unpacks each incoming transaction and calls the implementer's onSucceed or
 * onFailed. Proxy is the sending side: it writes the interface token and arguments into a Parcel
 * and transacts them to the remote binder. When a transaction is not handled, Proxy falls back to
 * a process-wide default implementation. Default is a no-op implementation that can serve as that
 * fallback.
 */
package com.xiaomi.smarthome.uwb.kuailian.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConfigCompletionHandler extends IInterface {
    void onFailed(int i, String str) throws RemoteException;

    void onSucceed(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements IConfigCompletionHandler {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface in
         * onTransact; both sides must use the same string or the check throws.
         */
        private static final String DESCRIPTOR = "com.xiaomi.smarthome.uwb.kuailian.callback.IConfigCompletionHandler";
        /**
         * These codes must match the values Proxy passes to transact: 1 for onSucceed and 2 for
         * onFailed.
         */
        static final int TRANSACTION_onFailed = 2;
        static final int TRANSACTION_onSucceed = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly when
            // the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local Stub itself when queryLocalInterface finds
         * one. Any other binder is wrapped in a Proxy that marshals each call.
         */
        public static IConfigCompletionHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn == null || !(iIn instanceof IConfigCompletionHandler)) {
                return new Proxy(obj);
            }
            return (IConfigCompletionHandler) iIn;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatch by code: 1 reads a string for onSucceed, and 2 reads an int then a string
            // for onFailed, in the order Proxy writes them. The standard interface query code
            // answers with the descriptor, and anything else goes to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                onFailed(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onSucceed(data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IConfigCompletionHandler {
            /**
             * Shared by all Proxy instances; it is set through setDefaultImpl and consulted only
             * when transact returns false.
             */
            public static IConfigCompletionHandler sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.xiaomi.smarthome.uwb.kuailian.callback.IConfigCompletionHandler
            public void onSucceed(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(deviceId);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default is installed, is the call routed to that
                    // default; otherwise any exception recorded in the reply is rethrown here.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onSucceed(deviceId);
                    }
                } finally {
                    // Both parcels go back to the pool even if transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.xiaomi.smarthome.uwb.kuailian.callback.IConfigCompletionHandler
            public void onFailed(int status_code, String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(status_code);
                    _data.writeString(reason);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onFailed(status_code, reason);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Once a default is installed, any further call throws. Before that, a null argument
         * returns false and leaves the default unset.
         */
        public static boolean setDefaultImpl(IConfigCompletionHandler impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IConfigCompletionHandler getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements IConfigCompletionHandler {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Returning null means no binder backs this object, so it works only as a local
            // fallback.
            return null;
        }

        @Override // com.xiaomi.smarthome.uwb.kuailian.callback.IConfigCompletionHandler
        public void onFailed(int status_code, String reason) throws RemoteException {
        }

        @Override // com.xiaomi.smarthome.uwb.kuailian.callback.IConfigCompletionHandler
        public void onSucceed(String deviceId) throws RemoteException {
        }
    }
}

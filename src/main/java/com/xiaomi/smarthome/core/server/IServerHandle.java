/*
 * A binder interface with a single call, cancel. Stub is the receiving side, which the process
 * doing the work implements. Proxy is the sending side, which marshals the call into a
 * transaction. asInterface returns the local object when the binder lives in this process, so
 * cancel then runs directly without parcels; otherwise it wraps the binder in a Proxy.
 */
package com.xiaomi.smarthome.core.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Handle of work running in another process (or this one): cancel() stops it. Written out by
 * hand in the shape an AIDL file "interface IServerHandle { void cancel(); }" generates.
 */
public interface IServerHandle extends IInterface {

    /**
     * The interface token that Proxy writes and Stub checks with enforceInterface, so both sides
     * must use the same string or the call is rejected.
     */
    String DESCRIPTOR = "com.xiaomi.smarthome.core.server.IServerHandle";

    void cancel() throws RemoteException;

    abstract class Stub extends Binder implements IServerHandle {

        /**
         * Both sides must agree on this code; it is the first user transaction code.
         */
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object so queryLocalInterface returns it, which lets asInterface skip
            // the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IServerHandle asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServerHandle) {
                return (IServerHandle) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor, and the reply carries it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_cancel) {
                data.enforceInterface(DESCRIPTOR);
                cancel();
                // Pairs with reply.readException in Proxy.cancel.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServerHandle {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call, so it waits until the remote cancel()
                    // returns.
                    mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    // Rethrows on this side an exception that the remote side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Parcels taken from obtain() return to the pool here, even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

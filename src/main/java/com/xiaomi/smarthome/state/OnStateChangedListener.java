/*
 * Defines the callback contract through which a state holder reports property changes to listeners
 * in this process or another one. Receiving implementations extend Stub, which decodes the two
 * transactions and calls onStateChanged or onTimeChanged. Callers in other processes hold a Proxy
 * that parcels the same five arguments. Proxy calls catch and log every exception, so a failed
 * delivery never reaches the notifying code.
 */
package com.xiaomi.smarthome.state;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.smarthome.core.server.internal.plugin.util.ParcelUtils;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

public interface OnStateChangedListener extends IInterface {

    /**
     * Does nothing by default, so implementers override only the callbacks they need.
     */
    default void onStateChanged(String mapName, String propName, final Object newValue, long changedTime, byte type) {

    }

    /**
     * By default a time change is delivered like a state change, so a listener that overrides only
     * onStateChanged receives both kinds of event.
     */
    default void onTimeChanged(String mapName, String propName, final Object newValue, long changedTime, byte type) {
        onStateChanged(mapName, propName, newValue, changedTime, type);
    }

    /**
     * Returns null unless overridden; Stub and Proxy both override it. An implementation that
     * keeps this default is sent as a null binder by IStateHolder's Proxy, and the holder then
     * receives a null listener.
     */
    @Override
    default IBinder asBinder() {
        return null;
    }

    abstract class Stub extends Binder implements OnStateChangedListener {
        private static final String DESCRIPTOR = "com.xiaomi.smarthome.state.OnStateChangedListener";

        static final int TRANSACTION_onStateChanged = 1;
        static final int TRANSACTION_onTimeChanged = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Uses the same lookup as IStateHolder.Stub.asInterface: null for null, the local object
         * when it is in this process, and a Proxy otherwise.
         */
        public static OnStateChangedListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnStateChangedListener))) {
                return ((OnStateChangedListener) iin);
            }
            return new OnStateChangedListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    Object val = ParcelUtils.readValue(data, getClass().getClassLoader());
                    long time = data.readLong();
                    byte type = data.readByte();
                    this.onStateChanged(_arg0, _arg1, val, time, type);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTimeChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    Object val = ParcelUtils.readValue(data, getClass().getClassLoader());
                    long time = data.readLong();
                    byte type = data.readByte();
                    this.onTimeChanged(_arg0, _arg1, val, time, type);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a listener binder held by the notifying process; every call blocks until the
         * listener's onTransact returns.
         */
        private static class Proxy implements OnStateChangedListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(String key, String prop, final Object newValue, long changedTime, byte type) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(prop);
                    ParcelUtils.writeValue(data, newValue);
                    data.writeLong(changedTime);
                    data.writeByte(type);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } catch (Exception e) {
                    MiJiaLog.writeLogOnAll(LogType.CARD, DESCRIPTOR, Log.getStackTraceString(e));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimeChanged(String key, String prop, final Object newValue, long changedTime, byte type) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(prop);
                    ParcelUtils.writeValue(data, newValue);
                    data.writeLong(changedTime);
                    data.writeByte(type);
                    mRemote.transact(Stub.TRANSACTION_onTimeChanged, data, reply, 0);
                    reply.readException();
                } catch (Exception e) {
                    MiJiaLog.writeLogOnAll(LogType.CARD, DESCRIPTOR, Log.getStackTraceString(e));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a cross-process binder contract for a holder of named property maps, with a Stub that
 * the serving object extends and a Proxy that clients receive. A call on the Proxy writes the
 * interface token and the arguments into a Parcel and sends them under a fixed transaction code.
 * It then reads back any remote exception, followed by the result. Stub.onTransact reads the same
 * fields in the same order, calls the implementation and writes the reply. Both sides use the
 * shared writeValueEntry and readValueEntry helpers, so entries are encoded identically in each
 * direction.
 */
package com.xiaomi.smarthome.state;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.smarthome.core.server.internal.plugin.util.ParcelUtils;

import java.util.HashMap;
import java.util.Map;

public interface IStateHolder extends IInterface {

    abstract class Stub extends Binder implements IStateHolder {

        /**
         * Interface token written at the start of every Proxy call and checked by enforceInterface
         * in onTransact; if the two processes disagree on this string, every transaction is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.xiaomi.smarthome.state.IStateHolder";

        /**
         * Transaction codes shared by the Proxy (sender) and onTransact (receiver); changing a
         * value on only one side routes calls to the wrong method or to Binder's default handling.
         */
        static final int TRANSACTION_registerStateChangedListener = 1;
        static final int TRANSACTION_savePropsCache = 2;
        static final int TRANSACTION_loadPropsFromLocal = 3;
        static final int TRANSACTION_getPropsMap = 4;
        static final int TRANSACTION_getProp = 5;
        static final int TRANSACTION_notifyPropChangedListener = 6;
        static final int TRANSACTION_removePropMap = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, finds it through queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the Stub itself when the binder lives in this
         * process, so those calls skip parceling entirely. Otherwise it returns a Proxy wrapping
         * the remote binder.
         */
        public static IStateHolder asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStateHolder))) {
                return ((IStateHolder) iin);
            }
            return new IStateHolder.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query, which carries no interface token
                    // to enforce.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerStateChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnStateChangedListener _arg0;
                    // A null binder in the parcel yields a null listener, which is handed to the
                    // implementation unchanged.
                    _arg0 = OnStateChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.registerStateChangedListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_savePropsCache: {
                    data.enforceInterface(DESCRIPTOR);
                    this.savePropsCache();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadPropsFromLocal: {
                    data.enforceInterface(DESCRIPTOR);
                    this.loadPropsFromLocal();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPropsMap: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Map<String, ValueEntry> _result = this.getPropsMap(_arg0);
                    reply.writeNoException();
                    // A count of -1 marks a null map so the Proxy can tell it apart from an empty
                    // one (count 0). For a map {a=e1, b=e2} the reply is 2, "a", e1, "b", e2, with
                    // each entry in writeValueEntry's format.
                    if (_result == null) {
                        reply.writeInt(-1);
                    } else {
                        final int _N = _result.size();
                        reply.writeInt(_N);
                        for (Map.Entry<String, ValueEntry> item : _result.entrySet()) {
                            reply.writeString(item.getKey());
                            writeValueEntry(reply, item.getValue(), flags);
                        }
                    }
                    return true;
                }
                case TRANSACTION_getProp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    ValueEntry _result = getProp(_arg0, _arg1);
                    reply.writeNoException();
                    writeValueEntry(reply, _result, flags);
                    return true;
                }
                case TRANSACTION_notifyPropChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The value is decoded with the class loader of this Stub's runtime class, so
                    // any type it names must be loadable from there.
                    Object _arg2 = ParcelUtils.readValue(data, getClass().getClassLoader());
                    long _arg3 = data.readLong();
                    byte _arg4 = data.readByte();
                    Object _result = notifyPropChangedListener(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // The implementation's return value goes back with the same generic value
                    // encoding used for the argument.
                    ParcelUtils.writeValue(reply, _result);
                    return true;
                }
                case TRANSACTION_removePropMap: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.removePropMap(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStateHolder {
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
            public void registerStateChangedListener(OnStateChangedListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, and so is a listener whose
                    // asBinder returns null.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerStateChangedListener, _data, _reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void savePropsCache() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_savePropsCache, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void loadPropsFromLocal() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_loadPropsFromLocal, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map<String, ValueEntry> getPropsMap(String map) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map<String, ValueEntry> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(map);
                    mRemote.transact(Stub.TRANSACTION_getPropsMap, _data, _reply, 0);
                    _reply.readException();
                    // Reads the count written by the Stub. A negative count leaves the result
                    // null, and the loop below then runs zero times. A count of 0 gives an empty
                    // map, and a count of N reads N key/entry pairs.
                    int _N = _reply.readInt();
                    if (_N < 0) {
                        _result = null;
                    } else {
                        _result = new HashMap<>();
                    }
                    for (int _i = 0; _i < _N; ++_i) {
                        String _key = _reply.readString();
                        ValueEntry _value = readValueEntry(_reply);
                        _result.put(_key, _value);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ValueEntry getProp(String map, String prop) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ValueEntry _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(map);
                    _data.writeString(prop);
                    mRemote.transact(Stub.TRANSACTION_getProp, _data, _reply, 0);
                    _reply.readException();
                    // A null entry on the remote side comes back as null through the -1 presence
                    // byte.
                    _result = readValueEntry(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Object notifyPropChangedListener(String map, String prop, Object val, long changedTime, byte type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Object _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(map);
                    _data.writeString(prop);
                    // The argument order (map, prop, value, time, type) must match the reads in
                    // the notify case of onTransact.
                    ParcelUtils.writeValue(_data, val);
                    _data.writeLong(changedTime);
                    _data.writeByte(type);
                    mRemote.transact(Stub.TRANSACTION_notifyPropChangedListener, _data, _reply, 0);
                    _reply.readException();
                    // Decoded with the class loader of the Proxy's own class.
                    _result = ParcelUtils.readValue(_reply, getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void removePropMap(String map) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(map);
                    mRemote.transact(Stub.TRANSACTION_removePropMap, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Prefixes each entry with a presence byte: -1 for null, or 1 followed by the entry's own
         * fields. Only the value and time cross the boundary (see ValueEntry.writeToParcel), so
         * the type and the other fields of a received entry keep their defaults.
         */
        private static void writeValueEntry(Parcel parcel, ValueEntry valueEntry, int flags) {
            if (valueEntry == null) {
                parcel.writeByte((byte) -1);
            } else {
                parcel.writeByte((byte) 1);
                valueEntry.writeToParcel(parcel, flags);
            }
        }

        private static ValueEntry readValueEntry(Parcel parcel) {
            byte temp = parcel.readByte();
            // Any byte other than -1 counts as present, and the fields are then read by
            // ValueEntry's parcel constructor.
            if (temp == -1) {
                return null;
            } else {
                return new ValueEntry(parcel);
            }
        }
    }

    void registerStateChangedListener(OnStateChangedListener listener) throws RemoteException;

    void savePropsCache() throws RemoteException;

    void loadPropsFromLocal() throws RemoteException;

    /**
     * Returns null or a map from property name to entry for the named map; the difference between
     * null and empty survives the binder crossing.
     */
    Map<String, ValueEntry> getPropsMap(String map) throws RemoteException;

    ValueEntry getProp(String map, String key) throws RemoteException;

    /**
     * The result is whatever the implementation returns, carried back through the generic value
     * encoding.
     */
    Object notifyPropChangedListener(String map, String prop, final Object newValue, long changedTime, byte type) throws RemoteException;

    void removePropMap(String map) throws RemoteException;
}

package de.dorroza.gmon2;

/**
 * Callback interface for sending notifications back to clients.
 * This is a one-way interface, so the server does not block
 * waiting for the client.
 */
public interface IRemoteServiceCallback extends android.os.IInterface {
    /**
     * Reports a new value. Incoming IPC calls are dispatched through a
     * binder thread pool, not the main thread, so UI updates have to be
     * posted via a Handler.
     */
    public void valueChanged(int value) throws android.os.RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements de.dorroza.gmon2.IRemoteServiceCallback {
        /**
         * The proxy writes this as the interface token and enforceInterface checks it, so both
         * processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "de.dorroza.gmon2.IRemoteServiceCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an de.dorroza.gmon2.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static de.dorroza.gmon2.IRemoteServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this returns the stub itself, so calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof de.dorroza.gmon2.IRemoteServiceCallback))) {
                return ((de.dorroza.gmon2.IRemoteServiceCallback) iin);
            }
            return new de.dorroza.gmon2.IRemoteServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_valueChanged: {
                    // Rejects a parcel whose token is not DESCRIPTOR before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // No reply is written because the proxy sends one-way with a null reply
                    // parcel.
                    this.valueChanged(_arg0);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements de.dorroza.gmon2.IRemoteServiceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends a new value to the remote side as a one-way call.
             */
            public void valueChanged(int value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    // FLAG_ONEWAY returns without waiting, so exceptions from the remote
                    // valueChanged never reach the caller.
                    mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Done in finally so the pooled parcel is returned even if transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and proxy must agree on this code.
         */
        static final int TRANSACTION_valueChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}

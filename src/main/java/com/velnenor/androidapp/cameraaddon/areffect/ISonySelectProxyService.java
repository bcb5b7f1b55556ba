/*
 * Defines a Binder IPC interface with a single call, startSync, which hands a SonySelectObserver
 * callback to the service. Stub is the receiving side: onTransact decodes incoming transactions by
 * code and calls the implementation. Proxy is the calling side: it writes the arguments into a
 * Parcel and sends them through the remote binder. asInterface chooses between the two. Both sides
 * must agree on DESCRIPTOR and on the transaction code.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

public interface ISonySelectProxyService extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements ISonySelectProxyService {

        /**
         * Proxy writes this token into every call, and enforceInterface checks it, so both sides
         * must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.velnenor.androidapp.cameraaddon.areffect.ISonySelectProxyService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISonySelectProxyService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, this returns the object attached in the
            // constructor, and calls then skip parcel marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISonySelectProxyService))) {
                return ((ISonySelectProxyService) iin);
            }
            // A binder from another process is wrapped so that calls on it are marshalled.
            return new ISonySelectProxyService.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the standard query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_startSync: {
                    // Throws if the caller's token differs from this descriptor.
                    data.enforceInterface(descriptor);
                    com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver _arg0;
                    _arg0 = com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver.Stub.asInterface(data.readStrongBinder());
                    this.startSync(_arg0);
                    // This tells the Proxy's readException call that the call succeeded.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes are passed to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISonySelectProxyService {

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

            public void startSync(com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags of 0 make this a blocking two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_startSync, _data, _reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * This is the first code available to user calls, and it must match on both sides.
         */
        static final int TRANSACTION_startSync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    void startSync(com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver callback) throws android.os.RemoteException;
}

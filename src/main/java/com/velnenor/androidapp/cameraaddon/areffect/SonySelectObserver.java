/*
 * Declares a Binder callback, onSyncFinish, that carries an array of package name strings across
 * processes, using the standard AIDL stub and proxy layout. A caller turns an IBinder into the
 * interface with Stub.asInterface. In the same process it gets the local object back; otherwise it
 * gets a Proxy that writes the array into a Parcel and calls transact. On the receiving side,
 * Stub.onTransact checks the interface token, reads the array back and dispatches to the
 * implementer's onSyncFinish. Both ends must agree on the descriptor string and the transaction
 * code for the call to be routed.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

public interface SonySelectObserver extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver {
        private static final java.lang.String DESCRIPTOR = "com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver";

        /**
         * Proxy sends this code and onTransact matches on it, so both ends must compute the same
         * value.
         */
        static final int TRANSACTION_onSyncFinish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object attached in the constructor only when obj lives
            // in this process, so same-process callers skip marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver))) {
                return ((com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Lets a client ask which descriptor this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSyncFinish: {
                    // Throws SecurityException when the token written by the proxy's
                    // writeInterfaceToken does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSyncFinish(data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.velnenor.androidapp.cameraaddon.areffect.SonySelectObserver {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSyncFinish(java.lang.String[] packageNames) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(packageNames);
                    // Flags 0 makes the call synchronous: it blocks until the remote onSyncFinish
                    // returns, and readException then rethrows any exception the remote side
                    // wrote.
                    mRemote.transact(Stub.TRANSACTION_onSyncFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onSyncFinish(String[] packageNames) throws android.os.RemoteException;
}

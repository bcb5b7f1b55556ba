// Stand-in for the device's thermal monitor service interface (a system service of the device, not
// served): the AIDL interface with the two calls the app makes, for a service in this process.
package com.sonyericsson.psm.sysmonservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISysmonService extends IInterface {
    int getThermalLevelForCamera() throws RemoteException;

    int getCameraLowTempBurnTimeoutSec() throws RemoteException;

    abstract class Stub extends android.os.Binder implements ISysmonService {
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysmonService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISysmonService ? (ISysmonService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

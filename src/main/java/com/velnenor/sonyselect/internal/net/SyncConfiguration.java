/*
 * Reads the SIM's mcc and mnc plus the system locale into a value object. It saves that object to
 * the private "SyncConfig" preferences and reads it back, so a saved configuration can be compared
 * with a fresh one through equals. Callers build the current state with fromContext, store it
 * after a sync, and later load the stored copy with fromSharedPreferences. reset empties the file,
 * so the next load has all three fields null.
 */
package com.velnenor.sonyselect.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.velnenor.sonyselect.internal.util.DeviceInfo;

/**
 * Methods for storing and restoring the configuration (mcc, mnc and locale)
 * used for a sync, so that it can be compared with the current one.
 */
public class SyncConfiguration {
	private static final String SHARED_PREFERENCES_NAME = "SyncConfig";

	// The mobile country code.
	private static final String MCC_KEY = "mcc_key";
	// The mobile network code, combined with the MCC it identifies the
	// network.
	private static final String MNC_KEY = "mnc_key";

	// The locale of the device, e.g. en_US.
	private static final String LOCALE_KEY = "locale_key";

	private final String mcc;
	private final String mnc;
	private final String locale;

	/**
	 * Private, so instances come only from fromContext or fromSharedPreferences; any of the three
	 * fields may be null.
	 */
	private SyncConfiguration(String mcc, String mnc, String locale) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.locale = locale;
	}

	public void storeToSharedPreferences(Context context) {
		SharedPreferences shp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shp.edit();
		edit.putString(MCC_KEY, mcc);
		edit.putString(MNC_KEY, mnc);
		edit.putString(LOCALE_KEY, locale);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later fromSharedPreferences in the same process already sees the new values.
		edit.apply();
	}

	public static SyncConfiguration fromContext(Context context) {
		Configuration systemConfig = context.getResources().getConfiguration();
		DeviceInfo info = new DeviceInfo(context);

		String mcc = info.getMcc();
		String mnc = info.getMnc();
		String locale = systemConfig.locale.toString();

		return new SyncConfiguration(mcc, mnc, locale);
	}

	public static SyncConfiguration fromSharedPreferences(Context context) {
		SharedPreferences shp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys read as null, so before any store or after reset the loaded object has
		// three null fields and differs from a context-built one whose values are non-null.
		String mcc = shp.getString(MCC_KEY, null);
		String mnc = shp.getString(MNC_KEY, null);
		String locale = shp.getString(LOCALE_KEY, null);
		return new SyncConfiguration(mcc, mnc, locale);
	}

	public static void reset(Context context) {
		SharedPreferences shp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shp.edit();
		edit.clear();
		edit.apply();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash to 0, which keeps the result consistent with equals treating two nulls
		// as equal; with all fields null the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((mcc == null) ? 0 : mcc.hashCode());
		result = prime * result + ((mnc == null) ? 0 : mnc.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match rather than instanceof, so a subclass instance never equals a
		// SyncConfiguration.
		if (getClass() != obj.getClass())
			return false;
		SyncConfiguration other = (SyncConfiguration) obj;
		if (locale == null) {
			if (other.locale != null)
				return false;
		} else if (!locale.equals(other.locale))
			return false;
		if (mcc == null) {
			if (other.mcc != null)
				return false;
		} else if (!mcc.equals(other.mcc))
			return false;
		if (mnc == null) {
			if (other.mnc != null)
				return false;
		} else if (!mnc.equals(other.mnc))
			return false;
		return true;
	}
}

package co.midalor.sdk.internal;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * This device's id as the SDK's server knows it: the Android id (shared by the applications of one publisher),
 * else an id made once and kept.
 */
public class RaveDeviceIDManager {

	private static final String PREFS = "RaveDevice";
	private static final String DEVICE_ID = "device_id";

	private Context context;
	private String deviceId;

	public RaveDeviceIDManager(Context context) {
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public synchronized void init() {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(DEVICE_ID, null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(DEVICE_ID, deviceId).commit();
			}
		}
	}

	public synchronized String getDeviceId() {
		if (deviceId == null) {
			init();
		}
		return deviceId;
	}
}

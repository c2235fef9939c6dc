/*
 * Copies the application's manifest meta-data into RaveSettings, keeping only entries whose names
 * start with one of the two settings prefixes.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;

/** Loads the settings the application's manifest gives as meta-data named after them ("RaveSettings.…", "BigFishSettings.…"). */
public class ManifestSettingsLoader {

	private final Context context;

	public ManifestSettingsLoader(Context context) {
		this.context = context;
	}

	public void loadSettings() throws PackageManager.NameNotFoundException {
		// A failed package lookup throws NameNotFoundException out to the caller.
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		Bundle metaData = info.metaData;
		if (metaData == null) {
			return;
		}
		for (String name : metaData.keySet()) {
			// Other meta-data entries are ignored; values pass through as the Bundle typed them.
			if (name.startsWith("RaveSettings.") || name.startsWith("BigFishSettings.")) {
				RaveSettings.set(name, metaData.get(name));
			}
		}
	}
}

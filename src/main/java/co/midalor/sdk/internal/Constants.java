package co.midalor.sdk.internal;

import android.content.Context;

import java.io.File;

/** Fixed places of the SDK. */
public class Constants {

	/** Where a downloaded skin is unpacked; the scenes' assets are looked up there first. */
	public static String getSkinDefaultDirectoryPath(Context context) {
		return new File(context.getFilesDir(), "rave_skin").getAbsolutePath();
	}
}

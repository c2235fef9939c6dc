package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads the settings of the game's JSON configuration ({"RaveSettings.General.ServerURL": …}); they override the manifest's. */
public class JsonSettingsLoader {

	private final InputStream stream;

	public JsonSettingsLoader(Context context, InputStream stream) {
		this.stream = stream;
	}

	public void loadSettings() throws IOException, JSONException {
		if (stream == null) {
			return;
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0; ) {
			text.write(buffer, 0, n);
		}
		stream.close();
		JSONObject settings = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
		for (Iterator<String> names = settings.keys(); names.hasNext(); ) {
			String name = names.next();
			RaveSettings.set(name, settings.isNull(name) ? null : settings.get(name));
		}
	}
}

/*
 * Reads one whole JSON object from the given stream and passes each top-level name and value to
 * RaveSettings.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the settings of the game's JSON configuration ({"RaveSettings.General.ServerURL": …}); they override the manifest's. */
public class JsonSettingsLoader {

	private final InputStream stream;

	public JsonSettingsLoader(Context context, InputStream stream) {
		this.stream = stream;
	}

	public void loadSettings() throws IOException, JSONException {
		// With no stream, no settings are applied and nothing is thrown.
		if (stream == null) {
			return;
		}
		String text = IOUtils.toString(stream, StandardCharsets.UTF_8);
		stream.close();
		JSONObject settings = new JSONObject(text);
		for (Iterator<String> names = settings.keys(); names.hasNext(); ) {
			String name = names.next();
			// A JSON null is passed on as a Java null; other values go as parsed, e.g. nested
			// objects as JSONObject.
			RaveSettings.set(name, settings.isNull(name) ? null : settings.get(name));
		}
	}
}

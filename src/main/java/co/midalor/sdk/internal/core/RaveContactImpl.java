package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A contact: a user of the SDK's server, or a friend on a connect plugin's network known by its id there. */
public class RaveContactImpl implements RaveContact {

	private final RaveUser user;

	public RaveContactImpl(RaveUser user) {
		this.user = user;
	}

	/** @param key the connect plugin the friend is from ("Facebook", "Google+"), @param id the friend's id there */
	public RaveContactImpl(String key, String id, String name, String url) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Facebook".equals(key) ? "fb_uid" : "Google+".equals(key) ? "gp_uid" : "third_party_id", id);
		data.put("display_name", name);
		data.put("profile_image_url", url);
		user = new RaveUser(new JSONObject(data));
	}

	@Override
	public RaveUser getUser() {
		return user;
	}
}

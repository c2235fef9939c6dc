package co.midalor.sdk.core;

import org.json.JSONObject;

/**
 * A user of the SDK's server, as the server describes it: its Rave id ("uuid"), whether it is a guest,
 * its profile and the ids of the accounts connected to it.
 */
public class RaveUser {

	private final JSONObject data;

	public RaveUser(JSONObject data) {
		this.data = data;
	}

	public String getRaveId() {
		return text("uuid");
	}

	public boolean isGuest() {
		return data.optBoolean("is_guest", true);
	}

	public String getDisplayName() {
		return text("display_name");
	}

	public String getEmail() {
		return text("email");
	}

	public String getPictureURL() {
		return text("profile_image_url");
	}

	public String getFacebookId() {
		return text("fb_uid");
	}

	public String getGooglePlusId() {
		return text("gp_uid");
	}

	/** The user's id with the game's own account service (the third-party source). */
	public String getThirdPartyId() {
		return text("third_party_id");
	}

	private String text(String name) {
		return data.isNull(name) ? null : data.optString(name);
	}
}

package co.midalor.sdk.internal.net.action.v2.enums;

/** Where a user's contacts come from, by its path at the server. */
public enum ContactsSource {
	GPLUS("gplus"), FACEBOOK("facebook");

	private final String path;

	ContactsSource(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}

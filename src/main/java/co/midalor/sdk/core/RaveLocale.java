package co.midalor.sdk.core;

import java.util.Locale;

/** The locale the SDK works in: a language and a region (country code, may be empty). */
public class RaveLocale {

	private final Locale locale;

	public RaveLocale(Locale locale) {
		this.locale = locale;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	public String getRegion() {
		return locale.getCountry();
	}
}

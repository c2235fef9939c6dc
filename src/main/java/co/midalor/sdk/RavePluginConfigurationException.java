package co.midalor.sdk;

/** A connect plugin can't work: its service or its settings are missing. */
public class RavePluginConfigurationException extends RaveException {

	public RavePluginConfigurationException(String message) {
		super(message);
	}
}

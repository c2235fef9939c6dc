package co.midalor.sdk;

/** The source of the root view scenes are shown in, as the game registers it with RaveSystemManager. */
public interface RaveRootViewSource {
}

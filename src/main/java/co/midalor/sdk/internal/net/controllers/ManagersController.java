package co.midalor.sdk.internal.net.controllers;

import android.content.Context;

import co.midalor.sdk.internal.net.GGServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/** Holds the API controllers the managers send their calls through, made from their classes, and the server registry. */
public class ManagersController {

	private final List<AbsApiController<?>> registry = new ArrayList<AbsApiController<?>>();

	public ManagersController(Context context) {
	}

	public GGServiceManager getServiceManager() {
		return GGServiceManager.getInstance();
	}

	public synchronized void addToRegistry(Class<? extends AbsApiController<?>> controllerClass)
			throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		registry.add(controllerClass.getConstructor().newInstance());
	}

	/** The registered controller of this type (class or interface), or null. */
	public synchronized <T> T getController(Class<T> type) {
		for (AbsApiController<?> controller : registry) {
			if (type.isInstance(controller)) {
				return type.cast(controller);
			}
		}
		return null;
	}
}

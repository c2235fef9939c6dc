package co.midalor.sdk.internal.net;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The registry of the SDK's servers by type, and of the actions scheduled to run later on the main thread, by id. */
public class GGServiceManager {

	private static GGServiceManager instance;

	private final Map<ServerType, Object> servers = new EnumMap<ServerType, Object>(ServerType.class);
	private final Map<Integer, Runnable> scheduledActions = new HashMap<Integer, Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized GGServiceManager getInstance() {
		if (instance == null) {
			instance = new GGServiceManager();
		}
		return instance;
	}

	public synchronized void registerServerByType(ServerType type, Object server) {
		servers.put(type, server);
	}

	public synchronized Object getServerByType(ServerType type) {
		return servers.get(type);
	}

	/** Runs an action after a delay, in place of any action scheduled under the same id. */
	public synchronized void scheduleAction(final int id, long delayMillis, final Runnable action) {
		removeScheduledAction(id);
		Runnable once = new Runnable() {
			@Override
			public void run() {
				synchronized (GGServiceManager.this) {
					if (scheduledActions.get(id) == this) {
						scheduledActions.remove(id);
					}
				}
				action.run();
			}
		};
		scheduledActions.put(id, once);
		handler.postDelayed(once, delayMillis);
	}

	public synchronized void removeScheduledAction(int id) {
		Runnable action = scheduledActions.remove(id);
		if (action != null) {
			handler.removeCallbacks(action);
		}
	}
}

package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager.AppDataKeyListener;
import co.midalor.sdk.core.RaveAppDataKeysManager.AppDataKeySetListener;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.util.List;

/** What the core managers share: their context, the server gateway, listener calls that can't break the caller, and argument checks. */
public class RaveCoreSupport {

	protected final Context context;

	public RaveCoreSupport(Context context) {
		this.context = context;
	}

	protected RaveServerGateway getServerGateway() {
		return RaveSystemManager.getInstance().getServerGateway();
	}

	/** Tells the listener, if there is one; what it throws is logged under the tag. The SDK's plugins and MidaLor call this one too. */
	public static void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, AppDataKeyListener listener, String key, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(key, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, AppDataKeySetListener listener, List<RaveAppDataKeyUserPair> keyPairs, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(keyPairs, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	/** True when the value is there; else the listener is told and false returned. */
	protected boolean validateNotNull(String name, Object value, Object listener) {
		if (value != null) {
			return true;
		}
		fail(listener, new RaveException(name + " must not be null"));
		return false;
	}

	/** True when the value has the form of a Rave id (32 hex digits); else the listener is told and false returned. */
	protected boolean validateRaveId(String name, String value, Object listener) {
		if (value.matches("[0-9a-fA-F]{32}")) {
			return true;
		}
		fail(listener, new RaveException(name + " is not a valid id: " + value));
		return false;
	}

	private void fail(Object listener, RaveException exception) {
		String tag = getClass().getSimpleName();
		if (listener instanceof RaveCompletionListener) {
			callSafely(tag, (RaveCompletionListener) listener, exception);
		} else if (listener instanceof AppDataKeyListener) {
			callSafely(tag, (AppDataKeyListener) listener, null, exception);
		} else if (listener instanceof AppDataKeySetListener) {
			callSafely(tag, (AppDataKeySetListener) listener, null, exception);
		} else {
			RaveLog.e(tag, exception.getMessage());
		}
	}
}

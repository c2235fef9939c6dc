/*
 * Keeps a user's app data keys (one selected key plus rejected, unresolved and plain available
 * ones) in a local DAO table and reconciles them with the server's save_keys REST endpoints. The
 * public fetch methods answer from the local table in offline mode or when a request fails with
 * RaveNoNetworkException. Otherwise they queue Volley JSON requests whose handlers may rewrite the
 * table, then report through callSafely overloads that log and swallow listener exceptions.
 * fetchCurrentState does the core work: it compares the local selection with the server's and then
 * adopts it, pushes it back, or marks both keys unresolved. updateStatus tells the state observer
 * about changes; it runs when an observer is registered and whenever the current user's raveId
 * changes.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core implementation of the Rave app data key manager. Keys are kept in the local
 * database and synchronized with the server through REST requests.
 */
public class RaveAppDataKeysManagerImpl extends RaveCoreSupport implements RaveAppDataKeysManager, RaveCoreAppDataKeys, RaveUsersManager.RaveCurrentUserObserver
{
	private static final String TAG = "RaveAppDataKeysManager";
	private RaveAppDataKeysStateObserver stateObserver;
	/**
	 * Together with lastNotifiedUnresolvdKeys, this holds the last state handed to stateObserver,
	 * so notifyState reports an identical state only once.
	 */
	private String lastNotifiedSelectedKey;
	private List<String> lastNotifiedUnresolvdKeys;

	public RaveAppDataKeysManagerImpl(Context context)
	{
		super(context);
		// Registering here means userChanged is called for current-user changes for as long as
		// this manager exists.
		RaveUsers.addCurrentUserObserver(this);
	}
	
	@Override
	public void userChanged(Collection<String> changedKeys) {
        // Only a raveId change triggers a refresh, because keys belong to the user identity;
        // changedKeys must not be null.
        if (changedKeys.contains("raveId")) {
            updateStatus(null);
        }
    }

	@Override
	public void setStateObserver(RaveAppDataKeysStateObserver observer) {
		// Passing the same observer again still reaches the refresh below, so re-registering
		// forces a fresh state fetch.
		if (observer != this.stateObserver) {
			this.stateObserver = observer;
        }

        // A null observer clears it and skips the refresh. The refresh also waits for
        // initialization, because getDAO goes through MidaLor.getManager().
        if (observer != null && MidaLor.isInitialized()) {
            updateStatus(null);
        }
    }
	
	
	@Override
	public void clearCache()
	{
		// This removes every row, selected and last-selected ones included, so the next fetch's
		// insureKey generates a brand-new random key.
		getDAO().deleteAll();
	}

	@Override
	public String getLastSelectedKey()
	{
		// Reads the first row flagged LastSelected, or null when none exists.
		return loadLastSelectedKey();
	}

	private void notifyState(String selectedKey, List<String> unresolvedKeys)
	{
		// Notifies only when the selected key or the unresolved list differs from the last
		// notified values.
		if (!(RaveUtils.equals(selectedKey, lastNotifiedSelectedKey) &&
				RaveUtils.equals(unresolvedKeys, lastNotifiedUnresolvdKeys))) {
			lastNotifiedSelectedKey = selectedKey;
			lastNotifiedUnresolvdKeys = unresolvedKeys;
			// stateObserver is assumed non-null here; updateStatus checks it before starting the
			// fetch that leads here.
			stateObserver.appDataKeyStateChanged(selectedKey, unresolvedKeys);
		}
	}
	
	@Override
	public void updateStatus(final RaveCompletionListener listener)
	{
		// With no observer, nobody needs the state, so the listener completes with no error and no
		// request is made.
		if (stateObserver == null)
		{
            callSafely(TAG, listener, null);
		} else {
			fetchCurrentState(new RaveAppDataKeysStateListener() {
				
				@Override
				public void onComplete(String selectedKey, List<String> rejectedKeys,
						List<String> unresolvedKeys, RaveException e)
				{
					// The listener gets the error first. The observer is then notified even after
					// an error; for a non-network failure fetchCurrentState passes null selection
					// and null unresolved, which the observer sees as a change.
					callSafely(TAG, listener, e);
					notifyState(selectedKey, unresolvedKeys);
				}
			});
		}
    }
	
	/**
	 * Acts only when the table has no rows at all. A fresh install then gets a random UUID with
	 * its four hyphens removed (32 hex characters), which saveSelectedKey stores as selected and
	 * last selected.
	 */
	private void insureKey() {
		if (loadAllAvailableKeys().isEmpty() && loadSelectedKey() == null) {
			saveSelectedKey(UUID.randomUUID().toString().replace("-", ""));
		}
	}

	@Override
	public void fetchCurrentState(final RaveAppDataKeysStateListener listener)
	{
		// Guarantees a local key exists before the server comparison below, so a first run pushes
		// a new key instead of adopting nothing.
		insureKey();
		if (MidaLor.isOfflineMode()) {
			// Offline mode reports the LastSelected row. The no-network branch below reports the
			// Selected row instead.
			callSafely(TAG, listener, loadLastSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
		}else {
			
			String path = "/me/application/save_keys";
			RaveServerGateway server = getServerGateway();
            JsonObjectRequest req = server.createJSONGETRequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
				@Override
				public void onResponse(JSONObject response, RaveException exception) {
					if (exception != null) {
						if (exception instanceof RaveNoNetworkException) {
							callSafely(TAG, listener, loadSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
						} else {
							callSafely(TAG, listener, null, null, null, exception);
						}
					} else {
						try {
							// A JSON null "selected" becomes Java null. The "rejected" and
							// "unresolved" arrays are required, and a missing one throws the
							// JSONException handled below.
							String remoteSelection = response.isNull("selected") ? null : response.getString("selected");
							ArrayList<String> rejected = toStringArrayList(response.getJSONArray("rejected"));
							ArrayList<String> unresolved = toStringArrayList(response.getJSONArray("unresolved"));
							
							final String localSelection = loadSelectedKey();
							// Four cases follow: no local key, no remote key, matching keys, or
							// conflicting keys.
							if (localSelection == null) {
								// With no local selection, the server's whole state is adopted as
								// is.
								saveAllUsedKeys(remoteSelection, rejected, unresolved);
								callSafely(TAG, listener, remoteSelection, rejected, unresolved, null);
							} else if (remoteSelection == null) {
								//check to see if this selection is in the unresolved list
								if (unresolved.contains(localSelection)) {
									//clear as we need to resolve this key
									saveAllUsedKeys(null, rejected, unresolved);
									// The local key is waiting for resolution, so the local
									// selection is cleared and the listener gets no selected key.
									callSafely(TAG, listener, null, rejected, unresolved, null);
								} else if (rejected.contains(localSelection)) {
									// The server rejected the local key, so it is selected again
									// remotely and dropped from the rejected list. The listener
									// still gets a null selection this round, although the key is
									// stored locally as selected.
									selectKey(localSelection, null);
									rejected.remove(localSelection);
									saveAllUsedKeys(localSelection, rejected, unresolved);
									callSafely(TAG, listener, null, rejected, unresolved, null);
								} else {
									// The server does not know the key, so it is created first and
									// selected once the create request completes; the create
									// result is not inspected.
									createKey(localSelection, new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException e) {
											selectKey(localSelection, null);
										}
									});
									
									// This local save happens at once, before the create and
									// select requests have answered.
									saveAllUsedKeys(localSelection, rejected, unresolved);
									callSafely(TAG, listener, null, rejected, unresolved, null);
								}
							} else if (localSelection.equals(remoteSelection)) {
								// Both sides agree, so the state is stored and reported unchanged.
								saveAllUsedKeys(remoteSelection, rejected, unresolved);
								callSafely(TAG, listener, remoteSelection, rejected, unresolved, null);
							} else {
								// Conflict: for example, local "a", remote "b" and unresolved []
								// become unresolved ["a","b"], pushed to the server without a
								// listener, with no key selected locally.
								unresolved.add(localSelection);
								unresolved.add(remoteSelection);
								unresolveKeys(null, unresolved);
								
								saveAllUsedKeys(null, rejected, unresolved);
								callSafely(TAG, listener, null, rejected, unresolved, null);
							}
						} catch (JSONException e) {
							// A malformed response is reported with every key value null.
							callSafely(TAG, listener, null, null, null, new RaveException(e));
						}
					}
				}
			});
	        // The request runs asynchronously, so the listener is called from the response handler
	        // after this method has returned.
	        server.queueRequest(req);
		}
	}
	
	@Override
	public void fetchUnresolved(final AppDataKeyListListener listener)
	{
		if (MidaLor.isOfflineMode()) {
			// The offline path skips insureKey and reports only the stored unresolved rows.
			callSafely(TAG, listener, loadUnresolvedKeys(), null);
		} else {
			fetchCurrentState(new RaveAppDataKeysStateListener() {
			
				@Override
				public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys,
						RaveException e) {
					if (e instanceof RaveNoNetworkException) {
						callSafely(TAG, listener, loadUnresolvedKeys(), null);
					} else {
						// Passes the unresolved list and any error from fetchCurrentState through
						// unchanged.
						callSafely(TAG, listener, unresolvedKeys, e);
					}
				}
			});
			
		}
	}
	
	@Override
	public void fetchSelected(final AppDataKeyListener listener)
	{
		// Runs before the offline check so that even offline callers get a generated key.
		insureKey();
		if (MidaLor.isOfflineMode()) {
			// Offline mode reports the LastSelected row, like fetchCurrentState does.
			callSafely(TAG, listener, loadLastSelectedKey(), null);
		} else {
			fetchCurrentState(new RaveAppDataKeysStateListener() {
				
				@Override
				public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys,
						RaveException e) {
					if (e instanceof RaveNoNetworkException) {
						callSafely(TAG, listener, loadSelectedKey(), null);
					} else {
						// The selected key may be null while a conflict or a re-selection is
						// pending.
						callSafely(TAG, listener, selectedKey, e);
					}
				}
			});
		}
	}
	
	@Override
	public void fetchAvailable(final AppDataKeyListListener listener) {
		insureKey();
		if (MidaLor.isOfflineMode()) {
			callSafely(TAG, listener, loadAllAvailableKeys(), null);
		} else {
			
			// Lists all keys the server has for this user, whatever their state.
			String path = "/me/application/save_keys/available";
			RaveServerGateway server = getServerGateway();
	        JsonObjectRequest req = server.createJSONGETRequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
				@Override
				public void onResponse(JSONObject response, RaveException exception) {
					
					if (exception != null) {
						if (exception instanceof RaveNoNetworkException) {	
							callSafely(TAG, listener, loadAllAvailableKeys(), null);
						} else {
							callSafely(TAG, listener, null, exception);
						}
					} else {
						try {
							// The response must contain a "uuids" array; otherwise the
							// JSONException below is reported.
							ArrayList<String> available = toStringArrayList(response.getJSONArray("uuids"));
							// Trims and extends the local table to match the server's list before
							// the listener sees it.
							saveAllAvailableKeys(available);
							callSafely(TAG, listener, available, null);
						} catch (JSONException e) {
							callSafely(TAG, listener, null, new RaveException(e));
						}
					}
				}
			});
	        server.queueRequest(req);
		}
	}
	
	/**
	 * Each validator returns false for a bad value, and the method then returns without sending
	 * any request.
	 */
	private void createKey(String key, final RaveCompletionListener listener) {
		//Must be a valid rave id
		if (validateNotNull("key", key, listener)) {
			if (!validateRaveId("key", key, listener)) {
				return;
			}
		} else {
			return;
		}
		
		String path = "/me/application/save_keys";
		RaveServerGateway server = getServerGateway();
		JSONObject data = new JSONObject();
		try {
			// The request body is {"uuid": key}, sent as a POST to the collection path.
			data.put("uuid", key);
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
        JsonObjectRequest req = server.createJSONPOSTRequest(path, data, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				// The listener gets the server error, or null on success; nothing is stored
				// locally here.
				callSafely(TAG, listener, exception);
			}
		});
        server.queueRequest(req);
	}
	
	@Override
	public void selectKey(final String key, final RaveCompletionListener listener) {
		//must be a valid rave id
		if (validateNotNull("key", key, listener)) {
			if (!validateRaveId("key", key, listener)) {
				return;
			}
		} else {
			return;
		}
		
		// The key goes into the path through String.format; the body below only flags it as
		// selected.
		String path = "/me/application/save_keys/%s";
		RaveServerGateway server = getServerGateway();
		JSONObject data = new JSONObject();
		try {
			data.put("selected", true);
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
        JsonObjectRequest req = server.createJSONPUTRequest(String.format(path, key), data, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception == null) {
					// The local selection changes only after the server accepts it, so a failed
					// PUT leaves local state as it was.
					saveSelectedKey(key);
				}
				callSafely(TAG, listener, exception);
			}
		});
        server.queueRequest(req);
	}
	
	@Override
	public void deactivateKey(final String key, final RaveCompletionListener listener) {
		//must be a valid rave id
		if (validateNotNull("key", key, listener)) {
			if (!validateRaveId("key", key, listener)) {
				return;
			}
		} else {
			return;
		}
		
		String path = "/me/application/save_keys/%s";
		RaveServerGateway server = getServerGateway();
        // DELETE on the key's own path; the local row goes only on success.
        JsonObjectRequest req = server.createJSONDELETERequest(String.format(path, key), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception == null) {
					deleteKey(key);
				}
				callSafely(TAG, listener, exception);
			}
		});
        server.queueRequest(req);
	}
	
	@Override
	public void unresolveKeys(final RaveCompletionListener listener, List<String> keys) {
		// A null or empty list returns at once without calling the listener at all.
		if (keys == null || keys.size() < 1) return;
		
		JSONObject data = new JSONObject();
		try {
			// The keys are sent as an "app_data_keys" array in a PUT body.
			data.put("app_data_keys", new JSONArray(keys));
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		
		String path = "/me/application/save_keys/unresolve";
		RaveServerGateway server = getServerGateway();
        JsonObjectRequest req = server.createJSONPUTRequest(path, data, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				callSafely(TAG, listener, exception);
			}
		});
        server.queueRequest(req);
	}
	
	@Override
	public void fetchUserKey(final String raveId, final AppDataKeyListener listener)
	{
		//must be a valid rave id
		if (validateNotNull("raveId", raveId, listener)) {
			if (!validateRaveId("raveId", raveId, listener)) {
				return;
			}
		} else {
			return;
		}
		
		// Reads another user's key, selected by raveId; nothing is cached locally.
		String path = "/users/%s/save_key";
		RaveServerGateway server = getServerGateway();
	    JsonObjectRequest req = server.createJSONGETRequest(String.format(path, raveId), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception != null)
				{
					callSafely(TAG, listener, null, exception);
				} else {
					try {
						// A missing "uuid" throws, and the catch below reports it as a
						// RaveException with a null key.
						callSafely(TAG, listener, response.getString("uuid"), exception);
					} catch (Exception e) {
						callSafely(TAG, listener, null, new RaveException(e));
					}
				}
			}
		});
	    server.queueRequest(req);
	}
	
	@Override
	public void fetchUserKeySet(final List<String> raveIds, final AppDataKeySetListener listener) {
		if (!validateNotNull("raveIds", raveIds, listener))
		{
			return;
		}
		
		JSONObject params = new JSONObject();
		final JSONArray raveIdJsonArray = new JSONArray();
		// Ids are copied in order with no per-id validation; an empty list still sends a request.
		for (String raveId : raveIds)
		{
			raveIdJsonArray.put(raveId);
		}
		try {
			params.put("user_uuids", raveIdJsonArray);
			
			String path = "/application/users/save_keys";
	        RaveServerGateway server = getServerGateway();
	        JsonObjectRequest req = server.createJSONPOSTRequest(path, params, new RaveServerGateway.RaveServerJSONResponseHandler() {
	        	@Override
				public void onResponse(JSONObject response, RaveException exception) {
	        		if (exception != null) {
	        			callSafely(TAG, listener, null, exception);
	        		} else {
	        			try
	        			{
	        				List<RaveAppDataKeyUserPair> pairList = new ArrayList<RaveAppDataKeyUserPair>();
	        				JSONArray jsonArray = response.getJSONArray("key_sets");
	        				for (int i=0; i<jsonArray.length(); i++)
	        				{
	        					JSONObject currentObject = jsonArray.getJSONObject(i);
	        					// Each entry needs both user_uuid and app_data_key_uuid; a missing
	        					// field fails the whole result, not just that entry.
	        					pairList.add(new RaveAppDataKeyUserPair(currentObject.getString("user_uuid"), currentObject.getString("app_data_key_uuid")));
	        				}
	        				callSafely(TAG, listener, pairList, exception);
	        			} catch (Exception e) {
	        				callSafely(TAG, listener, null, new RaveException(e));
	        			}
	        		}
	            }
	        });
	        server.queueRequest(req);
		} catch (JSONException e) {
			// Only params.put throws here; failures while parsing the response are caught inside
			// the handler.
			callSafely(TAG, listener, null, new RaveException(e));
		}
	}
	
	@Override
	public void fetchUserKeySetForContacts(AppDataKeySetListener listener) {
		List<String> raveIds = new ArrayList<String>();
		// Collects the raveId of every stored contact, in order, and delegates to fetchUserKeySet.
		List<RaveContact> contacts = MidaLor.contactsManager.getAll();
		for (RaveContact contact : contacts) {
			raveIds.add(contact.getUser().getRaveId());
		}
		fetchUserKeySet(raveIds, listener);
	}
	
    /**
     * Each callSafely overload skips a null listener and logs any Throwable from it, so a failing
     * callback cannot break the response handler or the local saves that ran before it.
     */
    @Override
    protected void callSafely(String tag, final AppDataKeySetListener listener, final List<RaveAppDataKeyUserPair> keyPairs, final RaveException t) {
        if (listener != null)
        {
        	try {
                listener.onComplete(keyPairs, t);
        	} catch (Throwable t2) {
        		RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), t2);
        	}
        }
    }

    /**
     * Overload for state listeners; it passes all four values through unchanged.
     */
    private void callSafely(String tag, RaveAppDataKeysStateListener listener,
			String selectedKey, List<String> rejectedKeys,
			List<String> unresolvedKeys, RaveException e) {
		if (listener != null)
        {
        	try {
                listener.onComplete(selectedKey, rejectedKeys, unresolvedKeys, e);
        	} catch (Throwable t) {
        		RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
        	}
        }    
	}

    /**
     * Overload for key-list listeners such as the unresolved and available fetches.
     */
    private void callSafely(String tag, final AppDataKeyListListener listener, final List<String> keys, RaveException t) {
        if (listener != null)
        {
        	try {
                listener.onComplete(keys, t);
        	} catch (Throwable t2) {
        		RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t2);
        	}
        }
	}
    
    /**
     * Overload for single-key listeners, used by fetchSelected and fetchUserKey.
     */
    @Override
    protected void callSafely(String tag, final AppDataKeyListener listener, final String key, RaveException t) {
        if (listener != null)
        {
        	try {
                listener.onComplete(key, t);
        	} catch (Throwable t2) {
        		RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t2);
        	}
        }
	}
    
    
    /**
     * Keeps array order and throws JSONException for any element that cannot be read as a string.
     */
    protected ArrayList<String> toStringArrayList(JSONArray array) throws JSONException{
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
		{
			ret.add(array.getString(i));
		}
		return ret;
	}
	
    
    /**
     * Looked up anew on every call through the MidaLor manager, so it requires an initialized SDK.
     */
    private AppDataKeyDao getDAO()
	{
		return MidaLor.getManager().getMediator().getDaoSession().getAppDataKeyDao();
	}
	
	/**
	 * Removes every flagged row and any row holding a listed key, then inserts fresh flagged rows.
	 * Plain available rows with other keys stay in place.
	 */
	private void saveAllUsedKeys(String selected, List<String> rejected, List<String> unresolved) {
		//delete keys
		//1 delete all previously saved selected keys
		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		//2 delete all previously saved rejected keys
		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		//3 delete all previously saved unresolved keys
		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		//4 delete all in the passed lists
		ArrayList<String> all = new ArrayList<String>();
		all.add(selected);
		all.addAll(rejected);
		all.addAll(unresolved);
		// Deleting the listed keys removes plain rows with the same keys, so the inserts below do
		// not duplicate them.
		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.in(all)).buildDelete().executeDeleteWithoutDetachingEntities();
		
		//insert keys
		//1 insert the selected key
		if (selected != null)
		{
			//1.1 save and persist this as the "last selected"
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
			
			// The new selected row also becomes the only LastSelected row, since the older ones
			// were deleted just above.
			AppDataKey key = new AppDataKey();
			key.setKey(selected);
			key.setSelected(true);
			key.setLastSelected(true);
			getDAO().insert(key);
		}
		
		//2 insert the rejected keys
		if (rejected != null)
		{
			// Each rejected key becomes its own row, flagged rejected only.
			for (String rejectedKey : rejected)
			{
				AppDataKey key = new AppDataKey();
				key.setKey(rejectedKey);
				key.setRejected(true);
				getDAO().insert(key);
			}
		}
		//3 insert the unresolved keys
		if (unresolved != null)
		{
			// Each unresolved key becomes its own row, flagged unresolved only.
			for (String unresolvedKey : unresolved)
			{
				AppDataKey key = new AppDataKey();
				key.setKey(unresolvedKey);
				key.setUnresolved(true);
				getDAO().insert(key);
			}
		}
	}
	
	/**
	 * A null list leaves the table untouched. For example, rows {a (selected), b} with available
	 * [b, c] become b with its flags kept plus a plain row c, and row a is deleted despite being
	 * selected.
	 */
	private void saveAllAvailableKeys(ArrayList<String> available) {
		if (available != null)
		{
			//delete all not in the list
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(available)).buildDelete().executeDeleteWithoutDetachingEntities();
			//retrieve the existing keys
			List<AppDataKey> currentKeys = getDAO().queryBuilder().build().list();
			// A set of the keys already stored, so each key already present is skipped and only
			// new keys are inserted.
			HashSet<String> currentKeyLookup = new HashSet<String>(); 
			for (AppDataKey key : currentKeys)
			{
				currentKeyLookup.add(key.getKey());
			}
			//add the unique keys
			for (String key : available)
			{
				if (!currentKeyLookup.contains(key))
				{
					AppDataKey newKey = new AppDataKey();
					newKey.setKey(key);
					getDAO().insert(newKey);
				}
			}
		}
	}
	
	/**
	 * A null key does nothing.
	 */
	private void saveSelectedKey(String key) {
		if (key != null)
		{
			//delete the key if stored as simple
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
			
			//set current selected and last selected keys to false
			List<AppDataKey> selectedKeys = getDAO().queryBuilder().whereOr(AppDataKeyDao.Properties.Selected.eq(true), AppDataKeyDao.Properties.LastSelected.eq(true)).build().list();
			if (selectedKeys != null) {
				for (AppDataKey selectedKey : selectedKeys)
				{
					selectedKey.setSelected(false);
					selectedKey.setLastSelected(false);
					getDAO().update(selectedKey);
				}
			}
			//insert key as selected
			AppDataKey newKey = new AppDataKey();
			newKey.setKey(key);
			newKey.setSelected(true);
			if (newKey.getKey().length() > 0) {
				newKey.setLastSelected(true);
			}
			getDAO().insert(newKey);
		}
	}
	
	/**
	 * Removes every row with this key, whatever its flags; a null key does nothing.
	 */
	private void deleteKey(String key)
	{
		if (key != null)
		{
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
		}
	}
	
	private String loadSelectedKey() {
		// limit(1) with no ordering: if several rows are flagged, whichever row the query returns
		// first is used.
		List<AppDataKey> found = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).build().list();
		if (found != null && found.size() > 0) {
			return found.get(0).getKey();
		}
		return null;
	}
	
	private String loadLastSelectedKey() {
		List<AppDataKey> found = getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).limit(1).build().list();
		if (found != null && found.size() > 0) {
			return found.get(0).getKey();
		}
		return null;
	}
	

	/**
	 * Returns an empty list, never null, when nothing is rejected.
	 */
	private ArrayList<String> loadRejectedKeys() {
		List<AppDataKey> found = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).build().list();
		ArrayList<String> rejected = new ArrayList<String>();
		if (found != null && found.size() > 0) {
			for (AppDataKey key : found) {
				rejected.add(key.getKey());
			}
		}
		return rejected;
	}
	
	/**
	 * Returns an empty list, never null, when nothing is unresolved.
	 */
	private ArrayList<String> loadUnresolvedKeys() {
		List<AppDataKey> found = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).build().list();
		ArrayList<String> unresolved = new ArrayList<String>();
		if (found != null && found.size() > 0) {
			for (AppDataKey key : found) {
				unresolved.add(key.getKey());
			}
		}
		return unresolved;
	}

	private ArrayList<String> loadAllAvailableKeys() {
		// Every row regardless of flags, so selected, rejected and unresolved keys are included;
		// insureKey relies on this list being empty only for an empty table.
		List<AppDataKey> found = getDAO().queryBuilder().build().list();
		ArrayList<String> all = new ArrayList<String>();
		if (found != null && found.size() > 0) {
			for (AppDataKey key : found) {
				all.add(key.getKey());
			}
		}
		return all;
	}
	
}

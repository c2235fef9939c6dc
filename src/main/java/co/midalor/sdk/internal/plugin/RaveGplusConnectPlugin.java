/*
 * Connects an app's users to Google+ through Google Play services and exposes token, contacts and
 * sharing operations to the SDK's connect-plugin framework. getNewToken either shows the account
 * picker, whose result is handled by onActivityResult and HandleAccountSelectedTask, or connects a
 * lazily built GoogleApiClient and starts resolution intents when a connection fails. One pending
 * token listener is held in newTokenListener and completed once through
 * callAndClearNewTokenListener. post and share launch share intents under request codes stored in
 * shareListeners, and onActivityResult resolves them. All GoogleApiClient calls go through
 * reflection helpers, and the Google+ user id and deep link id are kept in SharedPreferences.
 */
package co.midalor.sdk.internal.plugin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveGplusConnectPlugin extends RaveConnectPluginBase
		implements ConnectionCallbacks, OnConnectionFailedListener {

	private static final String	TAG = RaveGplusConnectPlugin.class.getSimpleName();

	/**
	 * TYPE is returned by getKeyName and tags every contact built in loadPeople, while TOKEN_KEY
	 * names the slot in the base class's token storage.
	 */
	public static final String TYPE = "Google+";
	public static final String TOKEN_KEY = "Gplus";
	private static final String DISPLAY_NAME = "Google+";
	/**
	 * The scopes are read in two places: initClient adds them to the client, and
	 * HandleAccountSelectedTask joins them into the OAuth scope string for
	 * GoogleAuthUtil.getToken.
	 */
	private String[] scopes = DEFAULT_SCOPES;
	private Api[] apis = DEFAULT_APIS;
	private static final String[] DEFAULT_SCOPES = {
			"https://www.googleapis.com/auth/plus.login",
			"https://www.googleapis.com/auth/userinfo.email",
			"https://www.googleapis.com/auth/userinfo.profile"
        };
	private static final Api[] DEFAULT_APIS = {Plus.API};

	/**
	 * The two fixed codes route token-flow results in onActivityResult, and share requests take
	 * codes from nextRequestCode upward so they never collide with them.
	 */
	private static final int ACCOUNT_PICKER_REQUEST_CODE = 49404;
	private static final int RESOLUTION_REQUEST_CODE = 49405;
	/**
	 * This field is static, so every plugin instance draws share request codes from one counter,
	 * and onActivityResult moves it back to a code once that code is freed.
	 */
	private static int nextRequestCode = 49406;

	/**
	 * The client is built only by initClient while it is null, and it is set back to null after a
	 * logout disconnect or a logout-time failure so the next use builds a new one.
	 */
	private GoogleApiClient client;
	/**
	 * This holds the one getNewToken caller still waiting for a result, and only
	 * callAndClearNewTokenListener invokes and clears it.
	 */
	private RaveCompletionListener newTokenListener;
	/**
	 * Both getNewToken and onStart write this flag, and isServiceAvailable reports its inverse.
	 */
	private boolean isPlayServicesUnavailable;

	/**
	 * This keeps the last failed connection so a later doGetNewToken can start its resolution
	 * instead of reconnecting, and onActivityResult clears it on every result.
	 */
	private ConnectionResult mConnectionResult;

	private boolean isRegistering = false;

	/**
	 * The flag is true while a token request is waiting on a connection, and only then does
	 * onConnectionFailed start a resolution or report an error.
	 */
	private boolean mResolveOnFail = false;

	/**
	 * Keys are request codes as decimal strings, and every access synchronizes on the map itself.
	 */
	private HashMap<String, RaveConnectPluginShareRequestsListener> shareListeners;

	private static final String SHARED_PREF_KEY_GUID = "co.midalor.login.GplusLoginProvider.guid";
	
	private static final String SHARED_PREF_DEEP_LINK = "co.midalor.login.GplusLoginProvider.DeepLinkId";
	private static final String SHARED_PREF_DEEP_LINK_KEY = "DeepLinkId";

	private Context context;

	public String[] getScopes() {
		return scopes;
	}

	/**
	 * A new scope or API list takes effect for the OAuth token request right away, but it reaches
	 * the client only if initClient has not built one yet.
	 */
	public void setScopes(String... scopes) {
		this.scopes = scopes;
	}

	public Api[] getApis() {
		return apis;
	}

	public void setApis(Api... apis) {
		this.apis = apis;
	}

	public RaveGplusConnectPlugin() {
		isRegistering = false;
		shareListeners = new HashMap<String, RaveConnectPluginShareRequestsListener>();
	}

	/**
	 * The context is stored because the preference helpers, the Play services check and the
	 * MediaStore insert in post all depend on it.
	 */
	@Override
	public void initialize(Context c) {
		super.initialize(c);
		this.context = c;
		migrateV2TokenStorage(TOKEN_KEY);
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	/**
	 * While a token request is waiting, a resolvable failure launches the resolution through the
	 * proxy activity and its answer comes back under RESOLUTION_REQUEST_CODE. If the intent cannot
	 * be sent, the client simply reconnects. A failure with no resolution ends the request with an
	 * error. The result is stored in every case.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		RaveLog.v(TAG, "ConnectionFailed " + result.toString());
		if (result.hasResolution() && mResolveOnFail) {
			RaveLog.i(TAG, "Requires resolution");
			try {
				result.startResolutionForResult(new RaveConnectPluginProxyActivity(this,
								MidaLor.getManager().getCurrentActivity()),
								RESOLUTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				clientConnect();
			}
		} else if (mResolveOnFail) {
			mResolveOnFail = false;
			callAndClearNewTokenListener(new RaveException("Unable to login to Google+"));
		}
		mConnectionResult = result;
	}

	/**
	 * Stores the signed-in person's id as the cached Google+ user id, then completes the pending
	 * request with no error. The request still succeeds when the person is null, but no id is
	 * cached.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		RaveLog.v(TAG, "Connected. Yay!");
		mResolveOnFail = false;

		Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
		if (currentPerson == null) {
			RaveLog.e(TAG, "Current Person is null!  Cannot get GUID!");
		} else {
			String guid = currentPerson.getId();
			onGplusUserIdRetrieved(guid);
		}

		callAndClearNewTokenListener(null);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		RaveLog.v(TAG, "Connection Suspended. Bye!");
	}

	@Override
	public void getNewToken(RaveCompletionListener listener) {
		// Any result other than SUCCESS fails the request here, without touching the client or the
		// stored listener.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			isPlayServicesUnavailable = true;
			callSafely(TAG, listener, new RavePluginConfigurationException("Google Play services are unavailable or out of date. Please install or update and try again."));
		} else {
			isPlayServicesUnavailable = false;
			doGetNewToken(listener);
		}
	}

	/**
	 * Picks one of three paths. With no cached token it opens the account picker. With a token but
	 * no connection it either resolves the stored failure or connects. With a token and a live
	 * connection it reports success at once. The listener is stored first so that any path can
	 * complete it later.
	 */
	private void doGetNewToken(RaveCompletionListener listener) {
		initClient(this, this);
		
		RaveLog.v(TAG, "Tapped sign in");

		String currentToken = getCurrentToken();
		newTokenListener = listener;

		if (RaveUtils.isNullOrEmpty(currentToken)) {
			initAccountPicker();
		} else if (!isClientConnected()) {
			RaveLog.i(TAG, "Attempting to connect");
			mResolveOnFail = true;
			if (mConnectionResult != null) {
				startResolution();
			} else {
				clientConnect();
				
			}
		} else {
			callAndClearNewTokenListener(null);
		}
	}

	/**
	 * The picker offers only accounts of type "com.google", and its result returns under
	 * ACCOUNT_PICKER_REQUEST_CODE.
	 */
	private void initAccountPicker() {
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"},
                false, null, null, null, null);
        startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE);
	}

	/**
	 * The client is built once, on a proxy activity that wraps the current activity. The callbacks
	 * passed in are used only when this call actually builds the client, and later calls ignore
	 * them.
	 */
	private void initClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		if (null == client) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(new RaveConnectPluginProxyActivity(this,
							MidaLor.getManager().getCurrentActivity()),
							connectionCallbacks, failedListener);
	
			for (String scopeUri : scopes) {
				builder.addScope(new Scope(scopeUri));
			}
	
			for (Api api : apis) {
				builder.addApi(api);
			}
	
			client = builder.build();
		}
	}

	/**
	 * Clears the cached user id and token and removes scheduled action -101. It then connects the
	 * client so the default account can be cleared and the session dropped. The logout callbacks
	 * below are attached only if no client existed before this call.
	 */
	@Override
	public void logOut() {
		onGplusUserIdRetrieved(null);
		cacheToken(null);
		// remove the scheduled token refresh
		GGServiceManager.getInstance().removeScheduledAction(-101);
		
		// and, disconnect Gplus if necessary
		try {
			initClient(new ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					RaveLog.d(TAG, "Connected (for logout)");
					disconnectGplus();
				}

				@Override
				public void onConnectionSuspended(int cause) {
					RaveLog.d(TAG, "Connection suspended (for logout)");
					client = null;		// need to create it new next time.
				}
			}, new OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					RaveLog.d(TAG, "Connection failed (for logout)");
					client = null;		// need to create it new next time.
				}

			});

			// An already connected client is disconnected right away. Otherwise the connect
			// request finishes asynchronously, and the logout onConnected callback does the
			// disconnect.
			if (client != null) {
				if (!isClientConnected()) {
					clientConnect();
				} else {
					disconnectGplus();
				}
			}
		} catch (Throwable t) {
			RaveLog.w(TAG, "Error logging out of G+", t);
		}
        
		super.logOut();
	}

	/**
	 * The default account must be cleared while the client is still connected, so it happens
	 * before the disconnect. Setting client to null afterwards makes the next use build a fresh
	 * client.
	 */
	private void disconnectGplus() {
		RaveLog.d(TAG, "disconnecting Gplus");
		Plus.AccountApi.clearDefaultAccount(client);
		if (isClientConnected()) {
			clientDisconnect();
		}
		client = null;		// need to create it new next time.
	}

	/**
	 * The deep link id is read from the current activity's intent, but it is saved through the
	 * activity passed in. getShareInstallId later returns it once and clears it.
	 */
	@Override
	public void onStart(Activity activity) {
		Intent intent = MidaLor.getManager().getCurrentActivity().getIntent();
		String deepLinkId = PlusShare.getDeepLinkId(intent);
		
		if(deepLinkId != null) {
			Log.i(TAG, "Deep link id: " + deepLinkId);
			// Save the deep link for later retrieval
			saveDeepLinkId(activity,deepLinkId);
		}
		
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Only the disabled, invalid and missing results mark the service unavailable here, while
		// any other non-success result leaves it marked available.
		if (ConnectionResult.SERVICE_DISABLED == result ||
			ConnectionResult.SERVICE_INVALID == result ||
			ConnectionResult.SERVICE_MISSING == result) 
		{
			isPlayServicesUnavailable = true;
		} else {
			isPlayServicesUnavailable = false;
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        RaveLog.v(TAG, "ActivityResult: "+requestCode);

		// Clearing this first means the next doGetNewToken connects again instead of replaying a
		// stale resolution.
		mConnectionResult = null;
		// A successful pick fetches the account id and token in the background. This branch does
		// not return early: it falls through to the share lookup, finds no entry for this code and
		// returns false.
		if (requestCode == ACCOUNT_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	        new HandleAccountSelectedTask(MidaLor.getManager().getCurrentActivity(), email).execute();
		} else if (requestCode == ACCOUNT_PICKER_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				callAndClearNewTokenListener(new RaveCanceledException("Canceled"));
			} else {
				callAndClearNewTokenListener(new RaveException("Error with Account Picker"));
			}
			return true;
		} else if (requestCode == RESOLUTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			mResolveOnFail = true;
			clientConnect();
			return true;
		} else if (requestCode == RESOLUTION_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				callAndClearNewTokenListener(new RaveCanceledException("Canceled"));
			} else {
				callAndClearNewTokenListener(new RaveException("Error Connecting to Google+"));
			}
			return true;
		}

		RaveConnectPluginShareRequestsListener listener = null;

		// Any other code is checked against pending shares. A matching entry is removed and
		// answered, and nextRequestCode drops back to that code so it is reused. For example, if
		// shares are pending on 49406 and 49407 and 49406 returns, the next share probes from
		// 49406. Share results still return false.
		synchronized (shareListeners) {
		
			String reqCodeString = String.valueOf(requestCode);
			if (shareListeners.containsKey(reqCodeString)) {
	
				listener = shareListeners.remove(reqCodeString);
				nextRequestCode = requestCode;
	
	            if (resultCode == Activity.RESULT_OK) {
	            	listener.onComplete(null, null, null);
	            } else {
	            	listener.onComplete(null, null, new RaveException("Gplus Error - " + resultCode));
	            }
			}
		}
		
		return false;
	}
	
	/**
	 * The listener fires at most once, and any later call does nothing. HandleAccountSelectedTask
	 * relies on this because it reports errors and then also calls with null.
	 */
	private void callAndClearNewTokenListener(RaveException error) {
		if (newTokenListener != null) {
			callSafely(TAG, newTokenListener, error);
			newTokenListener = null;
		}
	}

	/**
	 * The caller must have checked that mConnectionResult is non-null. If the stored result has no
	 * resolution, it is cleared and the request fails, so the next attempt connects from scratch.
	 */
	private void startResolution() {
		RaveLog.i(TAG, "Starting connection resolution");
		if (mConnectionResult.hasResolution()) {
			try {
				mConnectionResult.startResolutionForResult(
						new RaveConnectPluginProxyActivity(
								this, MidaLor.getManager().getCurrentActivity()),
								RESOLUTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				clientDisconnect();
				clientConnect();
				callAndClearNewTokenListener(new RaveException(e));
			}
		} else {
			mConnectionResult = null;
			callAndClearNewTokenListener(new RaveException("Unable to login to Google+"));
		}
	}
	
	@Override
	public String getKeyName() {
		return TYPE;
	}

	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		// Fails at once when no token is cached. Otherwise the outcome arrives through the
		// operation callback set just before postContacts is called.
		if (getCurrentToken() == null) {
			callSafely(TAG, listener, new RaveException("No token available"));
			return;
		}
		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {

			@Override
			public void publishResult(int opCode, Object resultObj) {
				// The last friends sync date is saved only on success.
				saveLastFriendsSyncDate();
				RaveLog.i(TAG, "Added G+ Friends");
            	callSafely(TAG, listener, null);
            }
			
			@Override
			public void error(int opCode, String errorString) {
				RaveLog.e(TAG, "Error adding G+ Friends");
            	callSafely(TAG, listener, RaveException.exception(opCode, errorString));
			}
		});
		MidaLor.getManager().getMeManager().postContacts(ContactsSource.GPLUS, null, null);
	}

	/**
	 * Writes synchronously with commit. Passing null removes the key, so getCachedGplusUserId then
	 * returns null.
	 */
	private void onGplusUserIdRetrieved(String guid){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putString(SHARED_PREF_KEY_GUID, guid).commit();
	}

	private String getCachedGplusUserId(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(SHARED_PREF_KEY_GUID, null);
	}

	/**
	 * If the client is not connected, registers a one-shot callback that removes itself on either
	 * event, connects, and loads people once connected. A suspension is reported to the listener
	 * as a failure.
	 */
	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {

		initClient(this, this);

		if (!isClientConnected()) {
        	clientRegisterConnectionCallbacks(new ConnectionCallbacks() {
				@Override
				public void onConnectionSuspended(int cause) {
					clientUnregisterConnectionCallbacks(this);
					callSafely(TAG, listener, null, new RaveException("G+ Connection Failed"));
				}

				@Override
				public void onConnected(Bundle connectionHint) {
					clientUnregisterConnectionCallbacks(this);
					loadPeople(listener);
				}
			});

        	clientConnect();
		} else {
			loadPeople(listener);
		}
		
	}

	/**
	 * loadVisible is given a null page token. Each returned Person becomes a contact with TYPE as
	 * its source, its id and display name, and its image URL or null. The buffer is closed after
	 * copying, and exceptions thrown while starting the load are passed to the listener.
	 */
	private void loadPeople(final RaveContactsManager.RaveContactsListener listener) {
		try {
			PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.loadVisible(client, null);
			result.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
				@Override
				public void onResult(People.LoadPeopleResult loadPeopleResult) {
					if (loadPeopleResult.getStatus().isSuccess()) 
					{
					
						ArrayList<RaveContact> list = new ArrayList<RaveContact>();
						PersonBuffer pb = loadPeopleResult.getPersonBuffer();
						for (int i = 0; i < pb.getCount(); i++) {
							Person p = pb.get(i);
							String url = null;
							if (p.getImage() != null) {
								url = p.getImage().getUrl();
							}
		
							RaveContact c = new RaveContactImpl(getKeyName(),
									p.getId(), p.getDisplayName(), url);
							list.add(c);
						}
		
						pb.close();
			            	callSafely(TAG, listener, list, null);
					}
					else
					{
		            	callSafely(TAG, listener, null, new RaveException(loadPeopleResult.getStatus().toString()));
					}
		        }
			});
		} catch (Exception e) {
        	callSafely(TAG, listener, null, new RaveException(e));
		}
	}
	

	@Override
	public boolean supportsExternalContacts() {
		return true;
	}

	@Override
	public boolean supportsShare() {
		return true;
	}

	/**
	 * The image is copied into MediaStore to get a content Uri for the share intent. That copy is
	 * deleted when the share result arrives. Every failure while preparing the image completes the
	 * listener and returns before any intent is built.
	 */
	@Override
	public void post(String subject, String comment, String filePath,
			final RaveCompletionListener listener) {
		
		
		Uri stream = null;

		
		try {
			
			// A null filePath makes this constructor throw, and the catch below reports it as
			// "Image file not found or invalid."
			File file = new File(filePath);
			if (!file.exists())
			{
				listener.onComplete(new RaveException("Image file does not exist."));
				return;
			}
			
			File picturesDir  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
			if (!picturesDir.exists()) {
				picturesDir.mkdirs();
			}
			
			String insertedUrl = MediaStore.Images.Media.insertImage(this.context.getContentResolver(), filePath, null, null);

			if (null == insertedUrl) {
				listener.onComplete(new RaveException("There was an error preparing the image"));
				return;
			}

			stream = Uri.parse(insertedUrl);
		} catch (Exception e) {
			listener.onComplete(new RaveException("Image file not found or invalid."));
			return;
		}
		
		PlusShare.Builder b = new PlusShare.Builder(MidaLor.getManager().getCurrentActivity())
              .setText(comment)
              .setType("text/plain")
              .setStream(stream);

        Intent shareIntent = b.getIntent();
        // Probes upward from nextRequestCode to find a free code. For example, if 49406 is
        // pending, the loop picks 49407 and also advances nextRequestCode to 49407.
        int requestCode = nextRequestCode;
        
        final Uri inserted = stream;

        synchronized (shareListeners) {
        
	        while (shareListeners.get(Integer.toString(requestCode)) != null) {
	        	requestCode = ++nextRequestCode;
	        }
	        
	        shareListeners.put(Integer.toString(requestCode), new RaveConnectPluginShareRequestsListener() {

				@Override
				public void onComplete(List<String> requestIds,
						List<String> userIds, RaveException error) {
	            	listener.onComplete(error);

					// delete the inserted image
					context.getContentResolver().delete(inserted, null, null);
				}
	        });
        }
        // The share result returns through onActivityResult, which looks up this code in
        // shareListeners.
        startActivityForResult(shareIntent, requestCode);
		
	}

	/**
	 * Builds a share post with a random deep link id and an install call to action. The content
	 * URL comes from the RaveGplusShareContentURL setting, or else the app's Play Store page.
	 */
	@Override
	public void share(List<String> users, String description, String text,
			final RaveConnectPluginShareRequestsListener listener) {
		// Generate request data
		SecureRandom random = new SecureRandom();
		// A 64-bit random value printed in hex, at most 16 digits with no leading zeros. It serves
		// as both deep link ids and is reported back as the single request id.
		final String linkId = new BigInteger(64, random).toString(16);
		String url = RaveSettings.get("RaveGplusShareContentURL");
		if (url == null) {
			url = "https://play.google.com/store/apps/details?id="+context.getPackageName();
		}
		
		Uri contentUrl = Uri.parse(url);
		// Build the intent
		final PlusShare.Builder b = new PlusShare.Builder(MidaLor.getManager().getCurrentActivity())
                .setText(description)
                .setType("text/plain")
                .addCallToAction("INSTALL_APP", contentUrl, linkId)
                .setContentUrl(contentUrl)
                .setContentDeepLinkId(linkId);
        
        final List<String> ids = users;
        // Translates the share result into the caller's terms. On success the request ids list
        // holds only linkId and the user ids are the requested users. On error both lists are
        // empty.
        final RaveConnectPluginShareRequestsListener proxyListener = new RaveConnectPluginShareRequestsListener() {

			@Override
			public void onComplete(List<String> requestIds,
					List<String> userIds, RaveException error) {
				if (null == error) {
					List<String> theIds = new ArrayList<String>();
					theIds.add(linkId);
					listener.onComplete(theIds, ids, error);
				} else {
					listener.onComplete(new ArrayList<String>(), new ArrayList<String>(), error);
				}
			}
        };

		// When recipients are given, their Person records are loaded first and the share intent is
		// launched from the result callback. If that load fails, the caller is told directly, with
		// the status code and no share intent.
		if (ids != null && ids.size() > 0) {
			PendingResult<People.LoadPeopleResult> result = 
				Plus.PeopleApi.load(client, ids);
			
			result.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
			@Override
				public void onResult(People.LoadPeopleResult loadPeopleResult) {
				
				com.google.android.gms.common.api.Status result = loadPeopleResult.getStatus();
				if (result.isSuccess()) 
				{
					PersonBuffer pb = loadPeopleResult.getPersonBuffer();
					List<Person> list = new ArrayList<Person>();
					for (int i = 0; i < pb.getCount(); i++) {
						Person p = pb.get(i);
						list.add(p);
					}
					pb.close();
					// The current person is the sender and the loaded people are the recipients.
					// Each Person is taken from the buffer before close, and that buffer is closed
					// right after.
					b.setRecipients(Plus.PeopleApi.getCurrentPerson(client), list);
			        Intent shareIntent = b.getIntent();
			        int requestCode = nextRequestCode;
			        synchronized (shareListeners) {
				        while (shareListeners.get(Integer.toString(requestCode)) != null) {
				        	requestCode = ++nextRequestCode;
				        }
				        shareListeners.put(Integer.toString(requestCode), proxyListener);
			        }
			        startActivityForResult(shareIntent, requestCode);
				}
				else
				{
	            	listener.onComplete(null, null, new RaveException("Google Plus Error - "+result.getStatusCode()));
				}
	        }
		});
		} else {
	        // With no recipients, the share launches right away under the next free request code.
	        Intent shareIntent = b.getIntent();
	        int requestCode = nextRequestCode;
	        synchronized(shareListeners) {
		        while (shareListeners.get(Integer.toString(requestCode)) != null) {
		        	requestCode = ++nextRequestCode;
		        }
		        shareListeners.put(Integer.toString(requestCode), proxyListener);
	        }
	        startActivityForResult(shareIntent, requestCode);
		}
	}
	

	/**
	 * This is a one-shot read: a stored deep link id is returned once and then cleared, so the
	 * next call returns null until onStart saves a new one.
	 */
	@Override
	public String getShareInstallId() {

		String result = getDeepLinkId(MidaLor.getManager().getCurrentActivity());

		// Once requested, clear for the next use
		if (result != null) {
			clearShareInstallId();
		}

		return result;
	}
	
	private void clearShareInstallId() {
		Activity activity = MidaLor.getManager().getCurrentActivity();
		String externalId = getDeepLinkId(activity);
		if (externalId != null) {
			saveDeepLinkId(activity,null);
		}
	}
	
	private void saveDeepLinkId(Activity activity, String requestId) {
		SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREF_DEEP_LINK, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(SHARED_PREF_DEEP_LINK_KEY, requestId);
	    editor.commit();
	}
	
	private String getDeepLinkId(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREF_DEEP_LINK, Context.MODE_PRIVATE);
		return prefs.getString(SHARED_PREF_DEEP_LINK_KEY, null);
	}
	
	/**
	 * Clears the cached user id whenever a stored token is removed or replaced. For example, going
	 * from "a" to "b" or from "a" to null clears it, while going from null to "b" or from "a" to
	 * "a" keeps it.
	 */
	public void cacheToken(String token) {
		// if we are clearing the token or changing the user to another user, clear the gplusUserId cache
		String lastToken = getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
		if ( (token == null && lastToken != null) || (lastToken != null && !lastToken.equals(token)) ) {
			this.onGplusUserIdRetrieved(null);
		}
		cacheToken(TOKEN_KEY, token);
	}

	/**
	 * The token type is ignored, so every type returns the same cached value under TOKEN_KEY.
	 */
	@Override
	public String getCurrentToken(RaveConnectPlugin.RaveTokenType tokenType) {
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public boolean isServiceAvailable() {
		return !isPlayServicesUnavailable;
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return user.getGooglePlusId();
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, String> authDict = new HashMap<String, String>();
		authDict.put("token", getCurrentToken());
		return authDict;
	}

	@Override
	public String getRaveAuthKey() {
		return "gplus";
	}

	/**
	 * A missing gplus object or connected flag throws JSONException. A missing gp_uid becomes an
	 * empty string because optString is used.
	 */
	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject data) throws JSONException {
		RaveConnectPlugin.ConnectState cs = new RaveConnectPlugin.ConnectState();
		
		cs.isConnected = data.getJSONObject("gplus").getBoolean("connected");
		cs.userId = data.getJSONObject("user").optString("gp_uid");
		
		return cs;
	}

	/**
	 * Fetches the account id and an OAuth token for the chosen account on a background thread, and
	 * the pending listener is invoked on that thread.
	 */
	public class HandleAccountSelectedTask extends AsyncTask<Void, Void, Void> {
        private String email;
        private Activity activity;

        public HandleAccountSelectedTask(Activity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	String id = null;
        	String token = null;

        	try {
        		id = GoogleAuthUtil.getAccountId(activity, email);
				// The scope string is "oauth2:" followed by the scopes joined with single spaces.
				token = GoogleAuthUtil.getToken(activity, email, "oauth2:" + TextUtils.join(" ", scopes));
			} catch (UserRecoverableAuthException userRecoverableException) {
				startActivityForResult(
						userRecoverableException.getIntent(),
						ACCOUNT_PICKER_REQUEST_CODE);
				return null;
			} catch (GoogleAuthException fatalException) {
				Log.e(TAG, fatalException.getMessage());
				callAndClearNewTokenListener(new RaveException(fatalException));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				callAndClearNewTokenListener(new RaveException(e));
			}
        	
        	// The id and token are stored only when a token was obtained. After an error, the call
        	// below does nothing because the listener is already cleared.
        	if (token != null) {
        		onGplusUserIdRetrieved(id);
        		cacheToken(token);
        	}
            callAndClearNewTokenListener(null);

            return null;
        }
    }

	/**
	 * Compares the Google+ id with the current user's stored id. If no id is cached but a user
	 * exists, the id is read from a connected client and cached first. A missing user, or an
	 * unconnected client with no cached id, reports an error with false.
	 */
	@Override
	protected void checkTokenUidMatchesRaveId(final RaveConnectPluginBase.UIDMatchListener listener) {
		String gpUid = getCachedGplusUserId();
		RaveUser user = MidaLor.getCurrentUser();
		if (gpUid == null && user != null) {
			initClient(this, this);
			if (client == null || !isClientConnected() || Plus.PeopleApi.getCurrentPerson(client) == null) {
				listener.onCompletion(false, new RaveException("Invalid Google+ Token"));
				return;
			}
			gpUid = Plus.PeopleApi.getCurrentPerson(client).getId();
			onGplusUserIdRetrieved(gpUid);
			listener.onCompletion(gpUid.equals(user.getGooglePlusId()), null);
		}
		else if (user != null && gpUid != null) {
			listener.onCompletion(gpUid.equals(user.getGooglePlusId()), null);
		}
		else {
			listener.onCompletion(false, new RaveException("No GooglePlusUID or no user available to check"));
		}
	}

	@Override
	public String getCurrentUid() {
		return getCachedGplusUserId();
	}

	/**
	 * These helpers call methods on the client's runtime class and log any reflection failure
	 * instead of throwing. They need a non-null client, and isClientConnected returns false when
	 * the call fails.
	 */
	private void clientConnect() {
		try {
			Method connectMethod = client.getClass().getMethod("connect");
			connectMethod.invoke(client);
		}
		catch( NoSuchMethodException e ) {
			RaveLog.e(TAG, "No such method GoogleApiclientConnect()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientConnect()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientConnect()", e);
		}
	}
	
	private void clientDisconnect() {
		try {
			Method disconnectMethod = client.getClass().getMethod("disconnect");
			disconnectMethod.invoke(client);
		}
		catch( NoSuchMethodException e ) {
			RaveLog.e(TAG, "No such method GoogleApiclientDisconnect()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientDisconnect()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiclientDisconnect()", e);
		}
	}
	
	private void clientRegisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		try {
			Method registerMethod = client.getClass().getMethod("registerConnectionCallbacks", ConnectionCallbacks.class);
			registerMethod.invoke(client, callbacks);
		}
		catch( NoSuchMethodException e ) {
			RaveLog.e(TAG, "No such method GoogleApiClient.registerConnectionCallbacks()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionCallbacks()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.registerConnectionCallbacks()", e);
		}
	}

	private void clientUnregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		try {
			Method unregisterMethod = client.getClass().getMethod("unregisterConnectionCallbacks", ConnectionCallbacks.class);
			unregisterMethod.invoke(client, callbacks);
		}
		catch( NoSuchMethodException e ) {
			RaveLog.e(TAG, "No such method GoogleApiClient.unregisterConnectionCallbacks()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionCallbacks()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.unregisterConnectionCallbacks()", e);
		}
	}
	
	private boolean isClientConnected() {
		boolean connected = false;

		try {
			Method isConnectedMethod = client.getClass().getMethod("isConnected");
			connected = (Boolean) isConnectedMethod.invoke(client);
		}
		catch( NoSuchMethodException e ) {
			RaveLog.e(TAG, "No such method GoogleApiClient.isConnected()!");
		} catch (InvocationTargetException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.isConnected()", e);
		} catch (IllegalAccessException e) {
			RaveLog.e(TAG, "Error calling GoogleApiClient.isConnected()", e);
		}

		return connected;
	}
}

/*
 * Shows the modal sign-in home screen, which offers email sign-up, email login, Facebook login and
 * Google login, and sends each result to the welcome scene or to an error dialog. The constructor
 * wires the email tap events. onSceneViewCreated picks the Google-enabled or Google-disabled
 * layout, attaches completion listeners to the login widgets and adds touch overlays that mark a
 * third-party login as started. The static flags sLoginFlowInitiated and
 * sWelcomeSceneNavigationPending are shared by every instance and are read in onResume, which
 * replays a completion that arrived while activities were not resumed. mPostLoginDone keeps the
 * welcome scene from opening twice until onStart or invalidStateExitToWelcome clears it.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class RaveAuthHomeScene extends ModalWindowScene
{
	private static final String       TAG = RaveAuthHomeScene.class.getSimpleName();

	private static final String SCENE_NAME = "RaveAuthHomeScene";
	private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";
	private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";

	private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";
	private static final String BFG_REGISTER_WITH_EMAIL_EVENT = "handleSignUp";

	private static final String PROVIDER_BIG_FISH = "BigFish";

	private final Handler mHandler = new Handler();

	/**
	 * Set when a login completion arrives while activities are not resumed; onResume then replays
	 * the completion saved by saveRaveInstanceState.
	 */
	private static boolean sWelcomeSceneNavigationPending = false;
	/**
	 * Set by the touch overlays when a third-party hotspot is touched, and cleared by the widget
	 * completion listeners or by onResume's delayed task.
	 */
	private static boolean sLoginFlowInitiated = false;

	/**
	 * Per-instance guard so doPostLogin opens at most one welcome scene per start of this scene.
	 */
	private boolean mPostLoginDone = false;

	public RaveAuthHomeScene(Activity activity)
	{
		super(activity);
		initializeEventListeners();
	}

	@Override
	protected String getXmlResourceFileName()
	{
		return XML_RESOURCE_FILE_NAME;
	}

	@Override
	protected String getCSSResourceFileName()
	{
		return CSS_RESOURCE_FILE_NAME;
	}

	@Override
	public void onSceneViewCreated(ViewGroup rootView)
	{
		// Fetch settings view holders and show appropriate views.
		final View googleEnabledView = findViewByXMLId("google-enabled");
		final View googleDisabledView = findViewByXMLId("google-disabled");

		final RaveConnectPlugin googleConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");

		if (googleEnabledView != null)
		{
			googleEnabledView.setVisibility(HAS_ENABLED_GOOGLE_LOGIN && googleConnectPlugin.isServiceAvailable() ? View.VISIBLE : View.GONE);
		}

		if (googleDisabledView != null)
		{
			googleDisabledView.setVisibility(!HAS_ENABLED_GOOGLE_LOGIN || !googleConnectPlugin.isServiceAvailable() ? View.VISIBLE : View.GONE);
		}

		// These calls run here because they look up views and widgets that exist only once the
		// scene view has been created.
		initializeThirdPartyWidgets();
		registerForTouchOverlayEvents();
		addAutomationSupport();
	}

	/**
	 * Adds the touch overlay event handlers
	 */
	private void registerForTouchOverlayEvents()
	{
		// Click detection view for login hotspot - google
		View touchView = findViewByXMLId("reportingGoogleTouchOverlay");
		if (touchView != null)
		{
			// Returning false leaves the touch unconsumed so the login widget under the overlay
			// still gets it; the listener can fire for several events of one gesture, so the tap
			// may be reported more than once.
			touchView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					onStartUserLogin("sign in with Google");
					return false;
				}
			});
		}

		// Click detection view for login hotspot when google is enabled.
		touchView = findViewByXMLId("reportingGoogleEnabledFBTouchOverlay");
		if (touchView != null)
		{
			touchView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					onStartUserLogin("sign in FB");
					return false;
				}
			});
		}

		// Click detection view for login hotspot when google is disabled.
		touchView = findViewByXMLId("reportingGoogleDisabledFBTouchOverlay");
		if (touchView != null)
		{
			touchView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					onStartUserLogin("sign in FB");
					return false;
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		final CharSequence locPrivacyAndTos = getLocalizedString("BFTermsAndPrivacy");
		interceptTosPrivacy("privacy-statement", locPrivacyAndTos);

		final String pluginKeyNameInstance = getPluginKeyNameInstance();

		// A flow was started but no widget completion cleared the flag, for example the user
		// touched the Facebook hotspot and came back without finishing; after 4000 ms the cancel
		// button is shown again and the flag is reset.
		if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending)
		{
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					updateCancelButtonVisibility(View.VISIBLE);
					sLoginFlowInitiated = false;
				}
			}, 4000);
		}
		else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyNameInstance))
		{
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onLoginWidgetCompletion(pluginKeyNameInstance, getExceptionInstance());
				}
			}, 1000);
		}
		else if (MidaLor.isAuthenticated())
		{
			dismissAll();
		}
	}

	/**
	 * Helper method to configure the Privacy and ToS text view component
	 * 
	 * @param xmlId
	 *            XmlId of the text view.
	 * @param text
	 *            The Text value to be displayed. For this context, this text is Privacy and Terms of service text
	 */
	private void interceptTosPrivacy(String xmlId, CharSequence text)
	{
		// The cast assumes the element with this id is laid out as a TextView.
		final TextView termsPrivacyLabel = (TextView) findViewByXMLId(xmlId);

		if (termsPrivacyLabel != null)
		{
			HtmlTextView.prepareTextView(termsPrivacyLabel, new HtmlTextView.Callback()
			{
				@Override
				public boolean onClick(View view, String url)
				{
					if (url != null)
					{
						// Only the URL path is compared, so the host part of the link does not
						// matter; a link whose path matches the privacy page's path opens privacy,
						// and returning true reports the click as handled.
						String urlPath = Uri.parse(url).getPath();
						if (urlPath.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html").getPath()))
						{
							getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
							bfgManager.sharedInstance().showPrivacy();
							return true;
						}
						if (urlPath.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html").getPath()))
						{
							getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
							bfgManager.sharedInstance().showTerms();
							return true;
						}
					}

					return false;
				}
			}, text);
		}
	}

	/**
	 * Handles the completion of the authentication process
	 */
	private void onLoginWidgetCompletion(final String pluginKeyName, final RaveException exception)
	{
		// Scenes cannot be shown while the app's activities are paused, so the result is stored
		// and onResume replays it later.
		if (!bfgManagerInternal.activitiesStateResumed())
		{
			sWelcomeSceneNavigationPending = true;
			saveRaveInstanceState(pluginKeyName, exception);
			return;
		}
		sWelcomeSceneNavigationPending = false;

		// A null exception means success; a cancellation is ignored on purpose, and the other
		// cases show an error dialog.
		if (exception == null)
		{
			doPostLogin(pluginKeyName);
		}
		else if (exception instanceof RaveNoNetworkException)
		{
			// No Internet Connectivity
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
				}
			});
		}
		else if (exception instanceof RaveCanceledException)
		{
			// Do nothing.
		}
		else if (exception instanceof RavePluginConfigurationException)
		{
			showErrorAlertDialog(exception.getLocalizedMessage());
		}
		else
		{
			// For error code 442 or 445, dismissing the dialog logs out the BigFish plugin and
			// then still continues to the welcome scene under the third-party plugin name.
			if (exception.getErrorCode() == 442 || exception.getErrorCode() == 445)
			{
				BigFishDialogScene.DismissHandler dismissHandlerInstance = new BigFishDialogScene.DismissHandler()
				{
					@Override
					public void onDismiss(boolean canceled)
					{
						setSceneIsBusy(false);
						final RaveConnectPlugin bigFishConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
						bigFishConnectPlugin.logOut();
						doPostLogin(pluginKeyName);
					}
				};
				showErrorAlertDialog(dismissHandlerInstance, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
			}
			else
			{
				bfgLog.e(TAG, "Third party login failed with error code " + exception.getErrorCode() + ": " + exception.getLocalizedMessage());
				showErrorAlertDialog(exception.getLocalizedMessage());
			}
		}
	}

	private void doPostLogin(final String pluginKeyName)
	{
		// The switch only reports which welcome variant is shown; an unknown key skips reporting
		// but still opens the welcome scene.
		if (!mPostLoginDone)
		{
			switch (pluginKeyName)
			{
				case "BigFish":
				{
					getAuthFlowReporting().logSceneShown("joinBFG welcome");
					break;
				}
				case "Facebook":
				{
					getAuthFlowReporting().logSceneShown("FB welcome");
					break;
				}
				case "Google+":
				{
					getAuthFlowReporting().logSceneShown("Google welcome");
					break;
				}
				default:
				{
					break;
				}
			}

			RaveWelcomeScene scene = new RaveWelcomeScene(getActivity());
			scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
			scene.show();

			mPostLoginDone = true;
		}
	}

	/**
	 * Both handlers check authentication first; constructing the target scene can also throw
	 * RaveAlreadyAuthenticatedException, directly or as a cause, and in either case the user is
	 * sent on to the welcome scene. Other exceptions are only logged, and this scene stays open.
	 */
	private void initializeEventListeners()
	{
		// Open up registration using email flow
		addOnTapListener(BFG_REGISTER_WITH_EMAIL_EVENT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (MidaLor.isAuthenticated())
				{
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
					invalidStateExitToWelcome();
				}
				else
				{
					getAuthFlowReporting().logUserTap("authStart", "register with email");
					try
					{
						final RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(getActivity(), null);
						signUpEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

						getAuthFlowReporting().logSceneShown("joinBFG Main");
						signUpEmailScene.show();
					}
					catch (RaveAlreadyAuthenticatedException e)
					{
						// Already logged in
						bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
						invalidStateExitToWelcome();
					}
					catch (Exception ex)
					{
						if (isRaveAlreadyAuthenticatedCause(ex))
						{
							bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
							invalidStateExitToWelcome();
						}
						else
						{
							// Falls back to a fixed message when the exception has no message, so
							// the log line is never empty.
							bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : "An Unexpected error occurred while authenticating user");
						}
					}
				}
			}
		});

		// Open up Login using email flow
		addOnTapListener(BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (MidaLor.isAuthenticated())
				{
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Login scene.");
					invalidStateExitToWelcome();
				}
				else
				{
					getAuthFlowReporting().logUserTap("authStart", "log in with email");
					try
					{
						final RaveLoginScene loginScene = new RaveLoginScene(getActivity());
						loginScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

						getAuthFlowReporting().logSceneShown("signInBFG Main");
						loginScene.show();
					}
					catch (RaveAlreadyAuthenticatedException e)
					{
						bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
						invalidStateExitToWelcome();
					}
					catch (Exception exception)
					{
						if (isRaveAlreadyAuthenticatedCause(exception))
						{
							bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
							invalidStateExitToWelcome();
						}
						else
						{
							bfgLog.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "An Unexpected error occurred while authenticating user");
						}
					}
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Re-arms doPostLogin every time the scene starts, so a later login can open the welcome
		// scene again.
		mPostLoginDone = false;
	}

	/**
	 * Automation support
	 */
	private void addAutomationSupport()
	{
	}

	private void onStartUserLogin(String hotspot)
	{
		// Marks a third-party login as under way, which onResume uses to bring the cancel button
		// back if no completion follows.
		sLoginFlowInitiated = true;
		getAuthFlowReporting().logUserTap("authStart", hotspot);
	}

	/**
	 * Registers completion listeners for third party login widgets like Google and Facebook.
	 */
	private void initializeThirdPartyWidgets()
	{
		FacebookLoginWidgetBuilder builder = null;
		// The Facebook widget id depends on the Google flag and on a Play Services check; only the
		// widget that matches the chosen layout is looked up.
		if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(bfgManager.getParentViewController()))
		{
			builder = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-enabled", FacebookLoginWidgetBuilder.class);
		}
		else
		{
			builder = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-disabled", FacebookLoginWidgetBuilder.class);
		}

		if (builder != null)
		{
			builder.setCompletionListener(new RaveCompletionListener()
			{
				@Override
				public void onComplete(RaveException exception)
				{
					// Clearing the flag first stops onResume from scheduling the cancel-button
					// timer for a flow that has already finished.
					sLoginFlowInitiated = false;
					onLoginWidgetCompletion("Facebook", exception);
				}
			});
		}
		else
		{
			bfgLog.w(TAG, "Facebook login widget not found. Unable to authenticate using a Facebook account.");
		}

		GplusLoginWidgetBuilder widget = (GplusLoginWidgetBuilder) findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);

		if (widget != null)
		{
			widget.setCompletionListener(new RaveCompletionListener()
			{
				@Override
				public void onComplete(RaveException exception)
				{
					sLoginFlowInitiated = false;
					onLoginWidgetCompletion("Google+", exception);
				}
			});
		}
		else
		{
			bfgLog.w(TAG, "Google login widget not found. Unable to authenticate using a Google account.");
		}
	}

	
	
	/**
	 * Runs when a user who is already signed in reaches an email flow; it sends them out through
	 * the welcome scene that matches their current sign-in method.
	 */
	private void invalidStateExitToWelcome(){
		/*
		 * Just cleaning up the state for this scene invoke onPostLogin to navigate user out of this scene
		 */
		mPostLoginDone = false;
		setSceneIsBusy(false);
		
		/*
		 * Get the current authenticated method/plugin to identify the exit point of this Authentication home page
		 */
		final String currentAuthenticatedMethod = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();
		// Matching ignores case and maps to the plugin keys doPostLogin expects; for example
		// "GOOGLE" leads to doPostLogin("Google+"). An empty or unknown method closes every scene
		// instead.
		if(!TextUtils.isEmpty(currentAuthenticatedMethod)){
			if(currentAuthenticatedMethod.equalsIgnoreCase("facebook")){
				doPostLogin("Facebook");
			}
			else if(currentAuthenticatedMethod.equalsIgnoreCase("google")){
				doPostLogin("Google+");
			}
			else if(currentAuthenticatedMethod.equalsIgnoreCase("big_fish")){
				doPostLogin("BigFish");
			}
			else{
				bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
				// Dismiss this scene
				dismissAll();
			}
		}
		else{
			bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
			// Dismiss this scene
			dismissAll();								
		}
		
	}
}

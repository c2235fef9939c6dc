/*
 * Drives a modal sign-in screen that accepts an email and password for the BigFish provider, or a
 * Facebook or Google login widget, and then moves on to a welcome scene. Every path ends in
 * onLoginWidgetCompletion, which either shows an error dialog or calls doPostLogin to open
 * RaveWelcomeScene. Credential checking for the email route happens in an Authenticator installed
 * on the BigFish plugin in onResume and removed in onPause, so it exists only while the scene is
 * resumed. Results that arrive while activities are not resumed are saved and replayed from
 * onResume. Static fields carry the email, password, flow flags and widget listeners across scene
 * instances.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scene for logging in with a BFG account, Facebook or Google.
 */
public class RaveLoginScene extends ModalWindowScene {
	private static final String TAG = RaveLoginScene.class.getSimpleName();

	public static final String SCENE_NAME = "Login";
	private static final String PROVIDER_BIG_FISH = "BigFish";
	/**
	 * Static, so the typed email survives scene recreation; written by onPause, the sign-in tap,
	 * the forgot-password result and doPostLogin, and read for prefill and by the Authenticator.
	 */
	private static String sEmail;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that builds the
	 * scene.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Keeps doPostLogin from opening more than one welcome scene per start; cleared in onStart and
	 * invalidStateExitToWelcome.
	 */
	private boolean mPostLoginDone = false;
	private boolean mCallbackDone = false;
	private Button signInButton = null;
	/**
	 * Set when a login result arrives while activities are paused; onResume then replays the saved
	 * result instead of running its other branches.
	 */
	private static boolean sWelcomeSceneNavigationPending = false;
	/**
	 * Set when an overlay over a third-party login button is touched, and cleared when that widget
	 * reports completion or by the delayed task in onResume.
	 */
	private static boolean sLoginFlowInitiated = false;

	/**
	 * Kept in static fields so the widget callbacks stay referenced beyond this method; both are
	 * dropped in onDestroy.
	 */
	private static RaveCompletionListener sFacebookCompletionListener = null;
	private static RaveCompletionListener sGoogleCompletionListener = null;
	
	private String mXmlResourceFileName = "LoginScene.xml";

	/**
	 * The authentication check runs before any tap listeners are registered, so an already
	 * signed-in user never gets a usable scene.
	 */
	public RaveLoginScene(Activity activity) throws RaveAlreadyAuthenticatedException {
		super(activity);

		// Ensure that the user is not already logged in when trying to log in
		if (MidaLor.isAuthenticated()) {
			throw new RaveAlreadyAuthenticatedException();
		}
		addOnTapListeners();
	}

	public RaveLoginScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
		this(activity);
		// Overwrites the shared email even with null; onSceneViewCreated then falls back to the
		// last used address.
		sEmail = email;
	}

	protected String getXmlResourceFileName() {
		return mXmlResourceFileName;
	}
	
	protected String getCSSResourceFileName() {
		return "LoginScene.css";
	}
	
	/**
	 * Each handler first re-checks authentication, since a session can begin after the scene was
	 * built, and sends such users to invalidStateExitToWelcome.
	 */
	protected void addOnTapListeners() {
		/**
		 * Listener for sign in with BFG Account button
		 */
		addOnTapListener("loginWithEmail", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Invalid login attempt. User is already logged in.");
					invalidStateExitToWelcome();
				} else {

					getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");

					if (MidaLor.isNetworkAvailable(getActivity())) {

						// The email field is read into the static here so the Authenticator, which
						// reads sEmail, sees the same value that passed validation.
						sEmail = mEmailTextField.getText().toString();
						if (sEmail.isEmpty() || !BFIDConnectPlugin.isValidEmail(sEmail)) {
							sHasPrimaryEmailError = true;
							if (mInvalidEmailErrorDialog != null) {
								mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
								getAuthFlowReporting().logSubsceneShown("signInBFG Main invalid email");
							}
							updateTextBoxState(0, 2);
						}

						String password = mPasswordTextField.getText().toString();

						// Accepts lengths from 5 to 12 inclusive: "abcd" (4) and a 13-character
						// password are rejected, "abcde" and a 12-character password pass.
						if (password.length() == 0 || password.length() < 5 || password.length() > 12) {
							sHasPrimaryPasswordError = true;
							mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
							updateTextBoxState(1, 2);
							getAuthFlowReporting().logSubsceneShown("signInBFG Main invalid password");
						}

						// If all inputs are valid, continue
						if (!sHasPrimaryEmailError && !sHasPrimaryPasswordError) {
							loginWithBigFish();
						}
					} else {
						showServerUnavailableDialog();
					}

				}
			}
		});

		/**
		 * Listener for Sign Up button
		 */
		addOnTapListener("signUp", new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
					invalidStateExitToWelcome();
				} else {
					// Display Sign Up Screen
					try {
						RaveSignUpEmailScene signUpEmailScene;

						// The sign-up scene is prefilled only when the Authenticator found no
						// BigFish account for this email, which is when sHasSecondaryEmailError is
						// set.
						if (sHasSecondaryEmailError) {
							signUpEmailScene = new RaveSignUpEmailScene(getActivity(), sEmail);
						} else {
							signUpEmailScene = new RaveSignUpEmailScene(getActivity(), null);
						}

						// Flags and password are cleared before the next scene shows, so errors
						// from this screen do not follow the user back.
						resetErrorFlags();
						clearPassword();
						signUpEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
						getAuthFlowReporting().logSceneShown("joinBFG Main");
						signUpEmailScene.show();
					} catch (RaveAlreadyAuthenticatedException e) {
						bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
						invalidStateExitToWelcome();
					} catch (Exception ex) {
						// Exceptions whose cause is an already-authenticated error get the same
						// handling as the direct catch above.
						if (isRaveAlreadyAuthenticatedCause(ex)) {
							bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
							invalidStateExitToWelcome();
						} else {
							bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : "An Unexpected error occurred while authenticating user");
						}
					}

				}
			}
		});


	/**
	 * Listener for displaying Forgot Password scene
	 */
		addOnTapListener("handleForgot", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene. User is already logged in.");
					invalidStateExitToWelcome();
				} else {
					getAuthFlowReporting().logUserTap(getCurrentSceneName(), "forgot");
					resetErrorFlags();
					clearPassword();

		 	 		// Display Forgot Password screen
					try {
						final RaveForgotPasswordScene forgotPasswordScene = new RaveForgotPasswordScene(getActivity(), sEmail);
						forgotPasswordScene.setForgotPasswordListener(new BigFishForgotPasswordListener() {
							@Override
							public void onSceneComplete(RaveCallbackResult result, RaveException e, String emailAddress) {
								// Only a successful result with no exception copies the email back
								// into this scene's field, with the cursor placed at its end.
								if (result == RaveCallbackResult.RESULT_SUCCESSFUL && e == null) {

									sEmail = emailAddress;
									if (!TextUtils.isEmpty(sEmail)) {
										mEmailTextField.setText(sEmail);
										mEmailTextField.setSelection(sEmail.length());
									}

								}
							}
						});
						forgotPasswordScene.setSceneCompleteListener(null); // the forgot password listener handles completion
						getAuthFlowReporting().logSceneShown("signInBFG forgot password");
						forgotPasswordScene.show();
					} catch (RaveAlreadyAuthenticatedException e) {
						bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene.");
						invalidStateExitToWelcome();
					}  catch (Exception ex) {
						if (isRaveAlreadyAuthenticatedCause(ex)) {
							bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
							invalidStateExitToWelcome();
						} else {
							bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : "An Unexpected error occurred while authenticating user");
						}
					}
				}
			}
		});
	}

	/**
	 * Handles BFG Account log in
	 */
	protected void loginWithBigFish() {

		// The busy state set here is cleared in the shown code only by the 442/445 dialog
		// dismissal and by invalidStateExitToWelcome.
		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
		bflp.cacheToken(null);
		setSceneIsBusy(true);

		try {
			// The result of this provider login goes through the same onLoginWidgetCompletion
			// routing as the Facebook and Google widgets; the typed email and password are used by
			// the Authenticator installed in onResume.
			MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException e) {
					onLoginWidgetCompletion(PROVIDER_BIG_FISH, e);
				}
		});
		} catch (RaveAlreadyAuthenticatedException e) {
			bfgLog.e(TAG, "Exception in loginWith", e);
			invalidStateExitToWelcome();
		} catch (Exception ex) {
			if (isRaveAlreadyAuthenticatedCause(ex)) {
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
				invalidStateExitToWelcome();
			} else {
				bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : "An Unexpected error occurred while authenticating user");
			}
		}
	}

	@Override
	public void onSceneViewCreated(ViewGroup viewGroup) {
		// Determine whether or not to show Google sign in type
		View googleEnabled = findViewByXMLId("google-enabled");
		View googleDisabled = findViewByXMLId("google-disabled");

		RaveConnectPlugin googleConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");

		if (googleEnabled != null) {
			googleEnabled.setVisibility(HAS_ENABLED_GOOGLE_LOGIN && googleConnectPlugin.isServiceAvailable() ? View.VISIBLE : View.GONE);
		}
		if (googleDisabled != null) {
			googleDisabled.setVisibility(HAS_ENABLED_GOOGLE_LOGIN && googleConnectPlugin.isServiceAvailable() ? View.GONE : View.VISIBLE);
		}
		signInButton = (Button) findViewByXMLId("sign-in-button");

		if (mEmailTextField == null) {
			RaveLog.e(TAG, "No email field with XML ID login-email found");
		} else {
			// Prefill the field with the cached or last used e-mail address
			if (!TextUtils.isEmpty(sEmail)) {
				mEmailTextField.setText(sEmail);
				mEmailTextField.setSelection(sEmail.length());
			} else {
				String email = BFIDConnectPlugin.getLastUsedEmailAddress();
				if (!TextUtils.isEmpty(email)) {
					mEmailTextField.setText(email);
					mEmailTextField.setSelection(email.length());
				}
			}

			mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false lets the default editor action run as well as the focus
					// change.
					if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId ==  EditorInfo.IME_ACTION_NEXT) {
						// Move focus to the password field on Tab or Next
						mPasswordTextField.requestFocus();
					}
					return false;
				}
			});

			mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		if (mPasswordTextField == null) {
			RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
		} else {
			if (!TextUtils.isEmpty(sCachedPassword)) {
				mPasswordTextField.setText(sCachedPassword);
				mPasswordTextField.setSelection(sCachedPassword.length());
			}
			// Setting the password input variation can switch the field to a monospace typeface,
			// so the earlier typeface is saved and put back.
			Typeface typeface = mPasswordTextField.getTypeface();
			mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mPasswordTextField.setTypeface(typeface);
			mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// Enter or Done clicks the sign-in button, so the keyboard path runs the same
					// validation as a tap.
					if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
						signInButton.performClick();
					} else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
						mEmailTextField.requestFocus();
					}
					return false;
				}
			});
			mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		View helpText = findViewByXMLId("help-text");
		if (helpText != null) {
			helpText.setVisibility(View.INVISIBLE);
		}

		mCallbackDone = false;

		// Widgets get their completion listeners before the reporting overlays are wired over
		// them.
		initializeThirdPartyWidgets();
		registerForTouchOverlayEvents();
		addAutomationSupport();
	}
	
	/**
	 * Routes every login outcome, whether from the email provider or a third-party widget, to
	 * either an error dialog or doPostLogin.
	 */
	private void onLoginWidgetCompletion(String pluginKeyName, RaveException e) {

		// Defer handling until the activities are resumed again
		if (!bfgManagerInternal.activitiesStateResumed()) {
			sWelcomeSceneNavigationPending = true;
			saveRaveInstanceState(pluginKeyName, e);
		} else {
			sWelcomeSceneNavigationPending = false;

			if (e == null) {
				doPostLogin(pluginKeyName);
			} else {
				dismissRaveProgressDialog();
				if (e instanceof RaveNoNetworkException) {
					// The no-network dialog is posted to the handler rather than shown inline.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
						}
					});
				} else if (!(e instanceof RaveCanceledException)) {
					// Returns early, so a configuration error leaves the password field untouched.
					if (e instanceof RavePluginConfigurationException) {
						showErrorAlertDialog(e.getLocalizedMessage());
						return;
					}
					// For error codes 442 and 445, dismissing the dialog logs out the BigFish
					// plugin and still proceeds to the welcome scene for the provider that
					// reported the error.
					if (e.getErrorCode() == 442 ||
						e.getErrorCode() == 445) {

						showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
							@Override
							public void onDismiss(boolean canceled) {
								setSceneIsBusy(false);
								RaveConnectPlugin bflp = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
								bflp.logOut();
								doPostLogin(pluginKeyName);
							}
						}, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
					} else if (!PROVIDER_BIG_FISH.equals(pluginKeyName)) {
						showErrorAlertDialog(e.getLocalizedMessage());
					}
				}
				clearPassword();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh start lets doPostLogin open the welcome scene again.
		mPostLoginDone = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The Authenticator is removed while paused and reinstalled in onResume, and the field
		// contents are saved so onSceneViewCreated can restore them.
		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
		if (bflp != null) {
			bflp.setAuthenticator(null);
		}

		if (mEmailTextField != null) {
			sEmail = mEmailTextField.getText().toString();
		}

		if (mPasswordTextField != null) {
			sCachedPassword = mPasswordTextField.getText().toString();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		RaveLog.i(TAG, "onResume");
		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);

		if (bflp != null) {
			// Checks the network, then whether sEmail belongs to an account, then signs in; each
			// failure calls handler.onFailed, dismisses the progress dialog and shows an error.
			bflp.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
			public void authenticate(BFIDConnectPlugin.Authenticator.ResultHandler handler) {

				if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {

					MidaLor.usersManager.checkThirdPartyAccountExists(sEmail, new RaveUsersManager.RaveAccountExistsListener() {

						@Override
						public void onComplete(boolean hasUserAccount, boolean isBigFishAccount, RaveException e) {
							if (e != null) {
								handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
								showServerUnavailableDialog();
								dismissRaveProgressDialog();
							} else {
								final String password = mPasswordTextField.getText().toString();

								// Both flags must be true: an account that exists but is not a
								// BigFish account is reported as "no account found".
								if (!hasUserAccount || !isBigFishAccount) {
									sHasSecondaryEmailError = true;
									if (mAccountValidityErrorDialog != null) {
										mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
									}
									updateTextBoxState(0, 2);
									handler.onFailed("No account found for this email address");
									dismissRaveProgressDialog();
								} else if (hasUserAccount) {
									if (hasUserAccount) {
										SusiAPI.getInstance().signIn(sEmail, password, new SignInListener() {

											@Override
											public void onResponse(SignInResponse response, SocketTimeoutException exception) {
												if (exception != null) {
													handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
													dismissRaveProgressDialog();
													showServerUnavailableDialog();
												} else if (response == null) {
													handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
													dismissRaveProgressDialog();
													showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
												} else if (response.success) {
													// On success the handler gets the token, email and
													// user name from the response.
													handler.onAuthenticated(response.usertoken, response.useremail, response.username);
												} else {
													handler.onFailed(response.getValidationText());
													// Collects up to two messages, from the email and
													// password validation entries, skipping null or
													// empty ones.
													List<String> errorMessages = new ArrayList<>();
													if (response.email_login != null && !response.email_login.msg.isEmpty()) {
														errorMessages.add(response.email_login.msg);
													}
													if (response.pass != null && !response.pass.msg.isEmpty()) {
														errorMessages.add(response.pass.msg);
													}
													dismissRaveProgressDialog();
													showErrorAlertDialog(errorMessages.toArray(new String[errorMessages.size()]));
												}
											}
										});
									}
								}
							}
						}
					});
				} else {
					handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
					showServerUnavailableDialog();
					dismissRaveProgressDialog();
				}
			}
		});
		}

		// Three cases: a login started from an overlay with no pending result shows the cancel
		// button after 4000 ms; a pending result with a saved provider key is replayed after 1000
		// ms; otherwise an already authenticated user closes every scene.
		final String pluginKeyName = getPluginKeyNameInstance();
		if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
			mHandler.postDelayed(new Runnable() {
				@Override public void run() {
					updateCancelButtonVisibility(View.VISIBLE);
					sLoginFlowInitiated = false;
				}
			}, 4000L);
		} else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName)) {
			// Deliver the deferred login result once the scene has resumed
			mHandler.postDelayed(new Runnable() {
				@Override public void run() {
					onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
				}
			}, 1000L);

		} else {
			if (MidaLor.isAuthenticated()) {
				dismissAll();
			}
		}
	}

	protected String getSceneName() {
		return SCENE_NAME;
	}

	/**
	 * Error flags are reset on every call, but the welcome scene is opened only by the first call
	 * since the last onStart or invalidStateExitToWelcome.
	 */
	private void doPostLogin(String pluginKeyName) {
		resetErrorFlags();

		if (!mPostLoginDone) {
			final String pluginKeyNameLocal = pluginKeyName;
			mHandler.post(new Runnable() {
				@Override
        public void run() {
					switch(pluginKeyNameLocal) {
						case "Facebook":
							getAuthFlowReporting().logSceneShown("FB welcome");
							break;
						case "Google+":
							getAuthFlowReporting().logSceneShown("Google welcome");
							break;
						// The BigFish key and any unrecognised key both log the "joinBFG welcome"
						// scene.
						case PROVIDER_BIG_FISH:
						default:
							getAuthFlowReporting().logSceneShown("joinBFG welcome");
							break;
					}

					RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity());
					welcomeScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
					welcomeScene.show();
	                // After the welcome scene is shown, the shared email becomes the plugin's last
	                // used address.
	                sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
					clearPassword();
				}
			});
		}
		// Set synchronously, not in the posted runnable, so a second call before the runnable runs
		// is ignored.
		mPostLoginDone = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clears the password and drops the static widget listeners, so a destroyed scene's
		// callbacks are not kept.
		clearPassword();
		sFacebookCompletionListener = null;
		sGoogleCompletionListener = null;
		super.onDestroy();
	}
	
	private void addAutomationSupport() {
	}

	/**
	 * Each overlay reports a tap and returns false, so the touch still reaches the login widget
	 * underneath; this runs for every touch event the overlay receives.
	 */
	private void registerForTouchOverlayEvents() {
		View touchOverlay;

		touchOverlay = findViewByXMLId("reportingGoogleTouchOverlay");
		if (touchOverlay != null) {
			touchOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					onStartUserLogin("sign in with Google");
					return false;
				}
			});
		}

		touchOverlay = findViewByXMLId("reportingGoogleEnabledFBTouchOverlay");
		if (touchOverlay != null) {
			touchOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					onStartUserLogin("sign in FB");
					return false;
				}
			});
		}

		touchOverlay = findViewByXMLId("reportingGoogleDisabledFBTouchOverlay");
		if (touchOverlay != null) {
			touchOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					onStartUserLogin("sign in FB");
					return false;
				}
			});
		}
	}

	protected void onStartUserLogin(final String hotspot) {
		// Sets the flag that onResume checks to show the cancel button after the third-party login
		// activity returns.
		sLoginFlowInitiated = true;
		getAuthFlowReporting().logUserTap("signInBFG Main", hotspot);
	}

	private void initializeThirdPartyWidgets() {
		// Pick the Facebook widget that matches the Google-enabled or Google-disabled layout
		FacebookLoginWidgetBuilder fbLoginWidget;
		// Uses the same Google-enabled or Google-disabled split as the layout, picking the
		// matching one of the two Facebook widgets.
		if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
			fbLoginWidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-enabled", FacebookLoginWidgetBuilder.class);
		} else {
			fbLoginWidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-disabled", FacebookLoginWidgetBuilder.class);
		}

		if (fbLoginWidget != null) {
			sFacebookCompletionListener = new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException e) {
					// The flag is cleared before routing, so onResume does not also schedule the
					// cancel-button task for this login.
					sLoginFlowInitiated = false;
					onLoginWidgetCompletion("Facebook", e);
				}
			};

			fbLoginWidget.setCompletionListener(sFacebookCompletionListener);
		} else {
			bfgLog.w(TAG, "Facebook login widget not found. Unable to authenticate using a Facebook account.");
		}

		GplusLoginWidgetBuilder gplusLoginWidget = (GplusLoginWidgetBuilder) findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
		if (gplusLoginWidget != null) {
			sGoogleCompletionListener = new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException e) {
					sLoginFlowInitiated = false;
					onLoginWidgetCompletion("Google+", e);
				}
			};
			gplusLoginWidget.setCompletionListener(sGoogleCompletionListener);
		} else {
			bfgLog.w(TAG, "Google login widget not found. Unable to authenticate using a Google account.");
		}
	}

	private void invalidStateExitToWelcome() {
		// mPostLoginDone is cleared first so the doPostLogin calls below are not skipped.
		mPostLoginDone = false;
		setSceneIsBusy(false);

		String currentAuthenticatedMethod = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();

		// Maps the stored plugin name case-insensitively: "facebook" to "Facebook", "google" to
		// "Google+", "big_fish" to the BigFish key; an empty or unrecognised name closes every
		// scene instead.
		if (!TextUtils.isEmpty(currentAuthenticatedMethod)) {
			if (currentAuthenticatedMethod.equalsIgnoreCase("facebook")) {
				doPostLogin("Facebook");
			} else if (currentAuthenticatedMethod.equalsIgnoreCase("google")) {
				doPostLogin("Google+");
			} else if (currentAuthenticatedMethod.equalsIgnoreCase("big_fish")) {
				doPostLogin(PROVIDER_BIG_FISH);
			} else {
				bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
				dismissAll();
			}
		} else {
			bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
			dismissAll();
		}
	}

}

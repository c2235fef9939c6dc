/*
 * Shows the modal welcome screen after sign-up, picking either the sign-up landing layout or the
 * newsletter completion layout, and either a success panel or a COPPA failure panel. The
 * constructor registers tap handlers keyed by action names from the scene markup.
 * onSceneViewCreated and onResume fill the user label, the profile picture and the
 * Facebook-connect or done panel from the SDK's current user. A Facebook connect runs
 * asynchronously, and two static flags carry its state across pause and resume: doPostLogin hands
 * its work to onResume when the activities are not resumed. setIsNewsletterLandingScene must run
 * before the views are built, because resource names and view lookups read the flag it sets.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.HtmlTextView;

/**
 * RaveWelcomeScene is responsible for rendering the Welcome Scene
 * 
 */
public class RaveWelcomeScene extends ModalWindowScene
{
	private final String TAG = this.getClass().getSimpleName();
	final private static String SCENE_NAME = "Welcome";
	final private static String DEFAULT_WELCOME_XML_RESOURCE_NAME = "SignUpLandingScene.xml";
	final private static String DEFAULT_WELCOME_CSS_RESOURCE_NAME = "SignUpLandingScene.css";
	final private static String NEWSLETTER_WELCOME_XML_RESOURCE_NAME = "NewsletterCompletionScene.xml";
	final private static String NEWSLETTER_WELCOME_CSS_RESOURCE_NAME = "NewsletterCompletionScene.css";
	/**
	 * Action names are matched against tap targets in the scene markup through addOnTapListener;
	 * the "dismiss" action is registered as a literal further down.
	 */
	private static final String ACTION_DONE = "done";
	private static final String ACTION_CONNECT_TO_FACEBOOK = "connectToFacebook";
	private static final String ACTION_NOT_NOW = "handleNotNow";
	private static final String ACTION_CLOSE = "handleClose";

	private TextView mUserIdLabel;
	private ImageView mProfilePicHolder;
	private View mSignUpDone;
	private View mConnectToFacebookOptions;
	/**
	 * Set only by the constructor; it selects the failure panel and changes what the back button
	 * does.
	 */
	private boolean mSignUpFailed = false;
	/**
	 * Defaults to false; it chooses both resource files and decides whether the close paths finish
	 * preceding scenes.
	 */
	private boolean mIsNewsletterLandingScene;
	private RaveUser mCurrentUser = null;
	/**
	 * Static, so every instance shares it and it survives the scene being recreated. It is true
	 * from the connect tap until the completion callback or the delayed runnable in onResume
	 * clears it.
	 */
	private static boolean sFacebookConnectInitiated = false;
	/**
	 * Set by doPostLogin when a connect result arrives while the activities are not resumed.
	 * onResume then replays doPostLogin, which clears the flag.
	 */
	private static boolean sFacebookConnectCallbackPending = false;

	public RaveWelcomeScene(Activity activity)
	{
		this(activity, false);
	}

	/**
	 * When signUpFailed is true, the COPPA failure panel is shown instead of the welcome details.
	 * Tap listeners are registered here, before any view exists.
	 */
	public RaveWelcomeScene(Activity activity, boolean signUpFailed)
	{
		super(activity);
		mSignUpFailed = signUpFailed;
		addOnTapListeners();
	}

	private void addOnTapListeners()
	{
		addOnTapListener(ACTION_CONNECT_TO_FACEBOOK, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// set the flag to true to indicate the pending state
				sFacebookConnectInitiated = true;
				getAuthFlowReporting().logUserTap("joinBFG welcome", "connect to FB");
				// The callback checks the exception type first and then the error code. A null
				// exception means the connect succeeded, and a cancellation is ignored.
				MidaLor.connectTo("Facebook", new RaveCompletionListener()
				{
					@Override
					public void onComplete(RaveException exception)
					{
						// Unset the flag to indicate the completion of the pending state
						sFacebookConnectInitiated = false;
						if (exception == null)
						{
							doPostLogin();
						}
						else if (exception instanceof RaveNoNetworkException)
						{
							// The no-network dialog is posted through a Handler, unlike the other
							// error dialogs, which are shown inline.
							new Handler().post(new Runnable()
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
							// Canceled by the user; nothing to do.
						}
						else if (exception instanceof RavePluginConfigurationException)
						{
							showErrorAlertDialog(exception.getLocalizedMessage());
						}
						else if (exception.getErrorCode() == 442)
						{
							showErrorAlertDialog(new BigFishDialogScene.DismissHandler()
							{
								@Override
								public void onDismiss(boolean wasCanceled)
								{
									setSceneIsBusy(false);
									// Log out the BigFish connect plugin user before refreshing the views.
									((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
									doPostLogin();
								}
							}, RaveWelcomeScene.this.getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
						}
						else if (exception.getErrorCode() == 445)
						{
							showErrorAlertDialog(new BigFishDialogScene.DismissHandler()
							{
								@Override
								public void onDismiss(boolean wasCanceled)
								{
									setSceneIsBusy(false);
									// Log out the BigFish connect plugin user before refreshing the views.
									((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
									doPostLogin();
								}
							}, RaveWelcomeScene.this.getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
						}
						else
						{
							showErrorAlertDialog(exception.getLocalizedMessage());
						}
					}
				});
			}
		});

		// Done always finishes preceding scenes and dismisses everything; the newsletter flag only
		// changes what is logged.
		addOnTapListener(ACTION_DONE, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mIsNewsletterLandingScene)
				{
					getAuthFlowReporting().logUserTap("newsletter subscribed", "done");
				}
				else
				{
					getAuthFlowReporting().logUserTap("done");
				}
				finish();
				dismissAll();
			}
		});
		// Close and the "dismiss" action below differ only in what they log. Both reset the error
		// flags and keep preceding scenes alive in the newsletter flow.
		addOnTapListener(ACTION_CLOSE, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetErrorFlags();
				getAuthFlowReporting().logUserTap("close");

				// Only call finish (on preceding modal scenes, ex: Sign Up scene) if not in Newsletter landing scene
				// flow.
				if (!mIsNewsletterLandingScene)
				{
					finish();
				}

				dismissAll();
			}
		});

		// Not now finishes preceding scenes whatever the newsletter flag says.
		addOnTapListener(ACTION_NOT_NOW, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getAuthFlowReporting().logUserTap("not now");
				finish();
				dismissAll();
			}
		});

		addOnTapListener("dismiss", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String currentSceneName = getCurrentSceneName();
				// The X-close tap is logged only when there is a current scene name to attach to
				// it.
				if (!TextUtils.isEmpty(currentSceneName))
				{
					getAuthFlowReporting().logUserTap(currentSceneName, "X close");
				}
				resetErrorFlags();

				// Only call finish (on preceding modal scenes, ex: Sign Up scene) if not in Newsletter landing scene
				// flow.
				if (!mIsNewsletterLandingScene)
				{
					finish();
				}

				dismissAll();
			}
		});
	}

	/**
	 * Both resource getters read mIsNewsletterLandingScene, so the setter has to run before the
	 * base class loads resources.
	 */
	@Override
	protected String getXmlResourceFileName()
	{
		if (mIsNewsletterLandingScene)
		{
			return NEWSLETTER_WELCOME_XML_RESOURCE_NAME;
		}
		else
		{
			return DEFAULT_WELCOME_XML_RESOURCE_NAME;
		}
	}

	@Override
	protected String getCSSResourceFileName()
	{
		if (mIsNewsletterLandingScene)
		{
			return NEWSLETTER_WELCOME_CSS_RESOURCE_NAME;
		}
		else
		{
			return DEFAULT_WELCOME_CSS_RESOURCE_NAME;
		}
	}

	@Override
	public void onSceneViewCreated(final ViewGroup rootLayout)
	{
		// Both panels are looked up in either layout, and exactly one of them is made visible.
		View signUpFailureLayout = findViewByXMLId("sign-up-coppa-failure");
		View signUpSuccessfulLayout = findViewByXMLId("sign-up-successful");
		if (mSignUpFailed)
		{
			signUpFailureLayout.setVisibility(View.VISIBLE);
			signUpSuccessfulLayout.setVisibility(View.GONE);
			// Only the failure panel has its hyperlink routed to the in-app browser.
			interceptHyperlink("coppa-eligibility-error-hyperlink");
		}
		else
		{
			signUpFailureLayout.setVisibility(View.GONE);
			signUpSuccessfulLayout.setVisibility(View.VISIBLE);
			// The user label, picture and Facebook options are looked up only for the sign-up
			// landing layout, so updateViews, which uses them, is called only in that case.
			if (!mIsNewsletterLandingScene)
			{
				mUserIdLabel = (TextView)findViewByXMLId("user-id-label");
				// Long names or emails wrap to two lines and are cut with an ellipsis at the end.
				mUserIdLabel.setMaxLines(2);
				mUserIdLabel.setEllipsize(TextUtils.TruncateAt.END);
				mProfilePicHolder = (ImageView)findViewByXMLId("profile-pic");
				mConnectToFacebookOptions = findViewByXMLId("connect-to-facebook-options");
			}

			mSignUpDone = findViewByXMLId("sign-up-done");

			if (!mIsNewsletterLandingScene)
			{
				updateViews();
			}
		}

		addAutomationSupport();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The views are refreshed on every resume, so a Facebook id gained while the scene was
		// paused is shown.
		if (!mSignUpFailed && !mIsNewsletterLandingScene)
		{
			// Updating here to make sure we get the facebookId information, if
			// any. Not done for the newsletter landing scene.
			updateViews();
		}

		// Show the cancel button when the Facebook connect result
		// is not received after a particular amount of time
		if (sFacebookConnectInitiated && !sFacebookConnectCallbackPending)
		{
			// If a connect was started and no deferred result is waiting, the cancel button
			// appears after 4000 ms. The initiated flag is then cleared so that later resumes do
			// not schedule it again.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					updateCancelButtonVisibility(View.VISIBLE);
					sFacebookConnectInitiated = false;
				}
			}, 4000);
		}
		// When the pending result is received from the library. Continue doing
		// the pending tasks.
		else if (sFacebookConnectCallbackPending)
		{
			// A result deferred by doPostLogin is replayed 1000 ms after resume, once the progress
			// dialog has been dismissed.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					dismissRaveProgressDialog();
					doPostLogin();
				}
			}, 1000);
		}

	}

	/**
	 * Do the post login tasks once the login is successful. If the activity is
	 * in pause state, the status is stored in sFacebookConnectCallbackPending.
	 */
	private void doPostLogin()
	{
		// If the activities are not in resumed state, defer until onResume.
		if (!bfgManagerInternal.activitiesStateResumed())
		{
			// Because the flag is static, the next onResume of this instance or a recreated one
			// picks up the deferred work.
			sFacebookConnectCallbackPending = true;
			return;
		}

		sFacebookConnectCallbackPending = false;
		// The refresh runs later instead of inline. It re-reads the current user, because the
		// connect may have changed the picture and the Facebook id.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				mCurrentUser = MidaLor.getCurrentUser();
				updateProfilePicture(mCurrentUser.getPictureURL());
				updateViews();
			}
		});
	}

	private void updateViews()
	{
		// The label falls back from the display name to the email, and then to empty text.
		mCurrentUser = MidaLor.getCurrentUser();
		if (!TextUtils.isEmpty(mCurrentUser.getDisplayName()))
		{
			mUserIdLabel.setText(mCurrentUser.getDisplayName());
		}
		else if (!TextUtils.isEmpty(mCurrentUser.getEmail()))
		{
			mUserIdLabel.setText(mCurrentUser.getEmail());
		}
		else
		{
			mUserIdLabel.setText("");
		}

		updateProfilePicture(mCurrentUser.getPictureURL());

		// An empty Facebook id means the user is not yet connected, so the connect options are
		// shown and done is hidden; otherwise the reverse.
		if (TextUtils.isEmpty(mCurrentUser.getFacebookId()))
		{
			mConnectToFacebookOptions.setVisibility(View.VISIBLE);
			mSignUpDone.setVisibility(View.GONE);
		}
		else
		{
			mConnectToFacebookOptions.setVisibility(View.GONE);
			mSignUpDone.setVisibility(View.VISIBLE);
		}
	}

	private void updateProfilePicture(String imageUrl)
	{
		try
		{
			// A new loader is built on each call for the picture holder; a RaveException from it
			// is printed and not rethrown.
			BigFishProfilePictureLoader profilePictureLoader = new BigFishProfilePictureLoader(getActivity(), mProfilePicHolder);
			profilePictureLoader.loadProfilePicture(imageUrl);
		}
		catch (RaveException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before the scene builds its views. It selects the layout, skips the user
	 * details and stops close actions from finishing preceding scenes.
	 */
	public void setIsNewsletterLandingScene(boolean isNewsletterLandingScene)
	{
		mIsNewsletterLandingScene = isNewsletterLandingScene;
	}

	private void addAutomationSupport()
	{
	}

	@Override
	public void onBackPressed()
	{
		// Outside the failure state, back behaves like the close action.
		if (!mSignUpFailed)
		{
			getAuthFlowReporting().logUserTap(getCurrentSceneName(), "close");
			if (!mIsNewsletterLandingScene)
			{
				finish();
			}
			dismissAll();
		}
		// If we are in COPPA error state, close the scenes entirely.
		else
		{
			// In the failure state, finish(true) is used and the base back handling also runs
			// after dismissAll.
			finish(true);
			dismissAll();
			super.onBackPressed();
		}
	}

	private void interceptHyperlink(String targetId)
	{
		// If the view is missing, nothing is intercepted.
		TextView textView = (TextView)findViewByXMLId(targetId);

		if (textView != null)
		{
			HtmlTextView.prepareTextView(textView, new HtmlTextView.Callback()
			{
				@Override
				public boolean onClick(View view, String url)
				{
					boolean result = false;
					// Any non-null link is logged and opened in the web browser, and returning
					// true marks the click as handled; a null url returns false.
					if (url != null)
					{
						getAuthFlowReporting().logUserTap("need help");
						Uri linkUri = Uri.parse(url);
						String path = linkUri.getPath();
						bfgManager.sharedInstance().showWebBrowser(url);
						result = true;
					}

					return result;
				}
			});
		}
	}
}

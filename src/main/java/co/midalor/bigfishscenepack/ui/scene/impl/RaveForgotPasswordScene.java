/*
 * Runs the modal scene where a signed-out user asks for a password-reset email. The constructor
 * refuses to run when a user is already authenticated, stores the optional prefill and registers
 * tap handlers for sending, switching to sign-up and returning to sign-in. When the view is built,
 * a static flag decides whether the request form or the confirmation panel is visible, so that
 * choice carries over to new instances until it is cleared. Sending first validates the address
 * locally, then checks the network and asks the users manager whether the account exists. Only
 * then does it call the reset service, whose response either switches to the confirmation panel or
 * shows an error dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;

public class RaveForgotPasswordScene extends ModalWindowScene {

    private static final String TAG = RaveForgotPasswordScene.class
            .getSimpleName();
    /**
     * This flag is shared by every instance and becomes true after a successful reset request, so
     * a newly created scene opens on the confirmation panel; the sign-in handler and back
     * navigation clear it.
     */
    private static boolean sHasSentEmail = false;
    private static final String CSS_RESOURCE_FILE_NAME = "ForgotPasswordScene.css";
    private static final String XML_RESOURCE_FILE_NAME = "ForgotPasswordScene.xml";
    /**
     * The send handler is registered under this action name, so the scene's XML must refer to the
     * same string.
     */
    private static final String ACTION_SEND_EMAIL = "send_email";

    private static final String SCENE_NAME = "ForgotPasswordScene";

    private View mForgotPasswordScene;
    private View mEmailSentScene;
    private Button mSendEmailButton;
    /**
     * Never null after construction: it starts as the prefill (or an empty string), is overwritten
     * with the field text on each send tap, and is passed to sign-up and sign-in.
     */
    private CharSequence mEmailAddress;
    /**
     * Optional; only the sign-in tap handler reads it.
     */
    private BigFishForgotPasswordListener mForgotPasswordListener;

    /**
     * Creates a new instance of RaveForgotPasswordScene class.
     * @param activity
     * @throws RaveAlreadyAuthenticatedException
     */
    public RaveForgotPasswordScene(Activity activity) throws RaveAlreadyAuthenticatedException{
        // Delegates with no prefill, so the field starts empty.
        this(activity, null);
    }

    /**
     * Creates a new instance of RaveForgotPasswordScene class.
     * @param activity
     * @param emailAddress Email address to prefill, may be null.
     * @throws RaveAlreadyAuthenticatedException
     */
    public RaveForgotPasswordScene(Activity activity, String emailAddress) throws RaveAlreadyAuthenticatedException{
        super(activity);
        // The check runs after the base constructor but before any tap handler is registered, so a
        // refused scene never gets handlers.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        // Null becomes an empty string, so the later toString calls and the isEmpty check never
        // see null.
        mEmailAddress = emailAddress == null ? "" : emailAddress;
        // Handlers are registered at construction, before onSceneViewCreated builds the views they
        // act on.
        addOnTapListeners();
    }

    /**
     * Static, so it affects every instance, including ones created later.
     */
    public static void setHasSentEmail(boolean hasSent){
        sHasSentEmail = hasSent;
    }


    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup rootView) {
        // Exactly one of the two panels is visible. For example, after a successful send followed
        // by reopening the scene, the flag is true, so the form is hidden and the confirmation is
        // shown.
        mForgotPasswordScene = (View) findViewByXMLId("forgot-password-scene");
        mForgotPasswordScene.setVisibility(sHasSentEmail ? View.GONE
                : View.VISIBLE);
        mEmailSentScene = (View) findViewByXMLId("email-sent-scene");
        mEmailSentScene.setVisibility(!sHasSentEmail ? View.GONE : View.VISIBLE);
        mSendEmailButton = (Button) findViewByXMLId("send-email-button");

        // The inherited field may be null if the layout lacks that element; in that case only an
        // error is logged, and no prefill, keyboard setup or Enter handling happens.
        if (mEmailTextField != null) {
            if (!TextUtils.isEmpty(mEmailAddress)) {
                mEmailTextField.setText(mEmailAddress);
                // Places the cursor after the prefilled text; for example, a 12-character address
                // puts it at position 12.
                mEmailTextField.setSelection(mEmailAddress.length());
            }
            mEmailTextField.requestFocus();
            // Combining these flags gives an email keyboard layout without suggestions.
            int inputType = InputType.TYPE_CLASS_TEXT;
            inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            mEmailTextField.setInputType(inputType);
            // Keeps the soft keyboard from switching to full-screen extract mode.
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEmailTextField
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView textView,
                                int actionId, KeyEvent keyEvent) {
                            // A hardware Enter key event and the keyboard's Done action both
                            // trigger the same path as tapping send. Returning false leaves the
                            // action unconsumed for the editor's default handling.
                            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                    || actionId == EditorInfo.IME_ACTION_DONE) {
                                if (mSendEmailButton != null) {
                                    mSendEmailButton.performClick();
                                }
                            }
                            return false;
                        }
                    });
        } else {
            RaveLog.e(TAG,
                    "SignUpEmailScene XML missing element with id signup-email-field");
        }

        // The same link callback is installed again in onResume with the localized text. Both
        // versions report the tap and open the URL in the in-app browser, returning true only when
        // a URL was supplied.
        TextView needHelpView = (TextView) findViewByXMLId("need-help-label");
        if (needHelpView != null) {
            HtmlTextView.prepareTextView(needHelpView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View v, String url) {
                    boolean result = false;
                    if (url != null) {
                        getAuthFlowReporting().logUserTap(
                                "signInBFG forgot password",
                                "need help");
                        bfgManager.sharedInstance().showWebBrowser(url);
                        result = true;
                    }
                    return result;
                }
            });
        }
        addAutomationSupport();
    }

    private void addOnTapListeners() {
        addOnTapListener(ACTION_SEND_EMAIL, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "send email");
                // The progress dialog appears before validation. On invalid input it is dismissed
                // below; otherwise verifyAndSendResetEmail's callbacks dismiss it.
                showRaveProgressDialog("Sending email...", null);
                mEmailAddress = mEmailTextField.getText().toString();
                if (!BFIDConnectPlugin.isValidEmail(mEmailAddress)) {
                    // Sets an inherited error flag before updating the text box state; the
                    // invalid-email message view is shown only if the layout provides it.
                    sHasPrimaryEmailError = true;
                    updateTextBoxState(0, 2);
                    if (mInvalidEmailErrorDialog != null) {
                        mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                    }
                    getAuthFlowReporting().logSubsceneShown("signInBFG forgot password invalid email");
                    dismissRaveProgressDialog();
                } else {
                    verifyAndSendResetEmail();
                }
            }
        });


        // Opens sign-up prefilled with the current address. Error flags and text box state are
        // reset first so they don't carry over.
        addOnTapListener("handleSignUp", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTextBoxState(0, 0);
                resetErrorFlags();
                try {
                    RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(getActivity(),
                            mEmailAddress.toString());

                    signUpEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                    getAuthFlowReporting().logSceneShown("joinBFG Main");
                    signUpEmailScene.show();
                } catch (RaveAlreadyAuthenticatedException e) {
                    bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                    dismissAll();
                } catch (Exception ex) {
                    bfgLog.e(TAG, ex.getMessage());
                }
            }
        });

        addOnTapListener("handleSignIn", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(),
                        "sign in");
                // Clears the static flag so the next forgot-password scene opens on the form, then
                // reports success with the address to the optional listener before closing.
                setHasSentEmail(false);
                if (mForgotPasswordListener != null) {
                    mForgotPasswordListener
                            .onSceneComplete(
                                    RaveCallbackResult.RESULT_SUCCESSFUL, null,
                                    mEmailAddress.toString());
                }
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CharSequence strFromXml;
        // Reapplies the localized help text to the help label on every resume, together with its
        // link handling.
        strFromXml = getLocalizedString("BFNeedHelp");
        interceptHyperlink("need-help-label", strFromXml);
    }

    /**
     * Binds the given text to the help label and routes link taps in it to the in-app browser,
     * reporting each tap.
     */
    private void interceptHyperlink(String viewName, CharSequence strFromXml) {

        TextView needHelpView = (TextView) findViewByXMLId("need-help-label");
        if (needHelpView != null) {
            HtmlTextView.prepareTextView(needHelpView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View v, String url) {
                    boolean result = false;
                    if (url != null) {
                        getAuthFlowReporting().logUserTap(
                                "signInBFG forgot password",
                                "need help");
                        bfgManager.sharedInstance().showWebBrowser(url);
                        result = true;
                    }
                    return result;
                }
            }, strFromXml);
        }
    }

    private void verifyAndSendResetEmail() {
        // Network availability is checked against the SDK manager's current activity rather than
        // the scene's own activity.
        Activity currentActivity = MidaLor.getManager().getCurrentActivity();
        if (MidaLor.isNetworkAvailable(currentActivity)) {
            MidaLor.usersManager.checkThirdPartyAccountExists(
                    mEmailAddress.toString(),
                    new RaveUsersManager.RaveAccountExistsListener() {
                        @Override
                        public void onComplete(boolean accountExists,
                                boolean hasPassword, RaveException exception) {
                            // A lookup error takes precedence over the existence result. A missing
                            // account sets an inherited secondary error flag and shows the account
                            // error view if the layout has one.
                            if (exception != null) {
                                dismissRaveProgressDialog();
                                showServerUnavailableDialog();
                            } else if (!accountExists) {
                                dismissRaveProgressDialog();
                                sHasSecondaryEmailError = true;
                                updateTextBoxState(0, 2);
                                if (mAccountValidityErrorDialog != null) {
                                    mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Reached only for an existing account. The reset callback
                                // dismisses the progress dialog before branching, and a timeout
                                // shows the server-unavailable dialog.
                                SusiAPI.getInstance().forgotPassword(
                                        mEmailAddress.toString(),
                                        new ForgotPasswordListener() {

                                            @Override
                                            public void onResponse(
                                                    ForgotPasswordResponse response,
                                                    SocketTimeoutException e) {
                                                dismissRaveProgressDialog();
                                                if (e != null) {
                                                    showServerUnavailableDialog();
                                                } else {
                                                    if (response != null
                                                            && response.success) {
                                                        // On success the flag is set and both panels are
                                                        // swapped, so reopening the scene keeps showing the
                                                        // confirmation.
                                                        setHasSentEmail(true);
                                                        mEmailSentScene
                                                                .setVisibility(View.VISIBLE);
                                                        mForgotPasswordScene
                                                                .setVisibility(View.GONE);
                                                        getAuthFlowReporting().logSubsceneShown("signInBFG forgot password email sent");
                                                    } else if (response == null) {
                                                        // Call back with a zero response for internet connection error
                                                        showMessageAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                                    } else {
                                                        // A failed response shows the localized "Error"
                                                        // followed by ": " and the server message, which is
                                                        // itself used as a localization key; if the response
                                                        // has no forgotPassword part, only the prefix is
                                                        // shown.
                                                        showErrorAlertDialog(getLocalizedString("Error") + ": " +
                                                            (response.forgotPassword == null ? "":getLocalizedString(response.forgotPassword.msg)));
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    });
        } else {
            // No network available
            showServerUnavailableDialog();
        }

    }

    public void setForgotPasswordListener(
            BigFishForgotPasswordListener forgotPasswordListener) {
        mForgotPasswordListener = forgotPasswordListener;
    }

    private void addAutomationSupport() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the flag after the base handling means a later scene starts on the form again.
        setHasSentEmail(false);

    }
}

/*
 * Drives email account creation as a modal scene, either with a typed password or, in newsletter
 * mode, with a generated 8-character one. The region picks the layout: ca adds a newsletter
 * opt-in, and us adds a birth-year check. Tapping continue validates the fields and checks that
 * the email is unused. connectBigFish then logs in through the BigFish plugin, whose authenticator
 * (installed in onResume, removed in onPause) performs the SUSI sign-up and sign-in. After login
 * the welcome scene follows, with a password reset request first in newsletter mode, and static
 * flags carry the password and deferred scene changes across instances.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Sign-up scene for creating a Big Fish account with an email address
 */
public class RaveSignUpEmailScene extends ModalWindowScene {

    private static final String TAG = RaveSignUpEmailScene.class.getSimpleName();

    /**
     * Email used to prefill the field, open the login scene and request a password reset; it is
     * refreshed from the field in onPause and when continue is tapped.
     */
    private String mEmail;
    /**
     * Static so a typed or generated password survives the view being rebuilt: onPause copies the
     * field into it, onSceneViewCreated restores it, and doPostLogin sets it back to null after a
     * successful login.
     */
    private static String sPassword;

    public static final String SCENE_NAME = "SignUp";

    /**
     * Set by connectBigFish when activities are not resumed, so onResume retries connectBigFish
     * after a delay; the authenticator clears it once a sign-up request is sent.
     */
    private static boolean sSignUpFlowPendingInitialization = false;

    /**
     * Set when the welcome or failure scene could not be shown because activities were not
     * resumed; onResume replays the redirect, and both show methods clear it after a scene is
     * shown.
     */
    private static boolean sSignUpLandingSceneRedirectPending = false;
    /**
     * Selects MidaLor.connectTo instead of MidaLor.loginWith in connectBigFish; set through
     * useMergeConnectMethod.
     */
    private boolean mUseMergeConnectMethod = false;
    /**
     * Newsletter mode loads the newsletter resources and uses the generated password instead of
     * the password field; after login it requests a password reset before the welcome scene.
     */
    private boolean mIsNewsletterScene = false;

    // Visibility of newsletter link on landing scene
    private static int sNewsletterSignUpVisibility;

    /*
    * Necessary data for newsletter and COPPA signups
    */
    private boolean mCheckNewsletter;
    /**
     * Toggled by the toggleNewsletter tap and mirrored into mSignUpData; it is passed to the
     * sign-up request only when mCheckNewsletter is set.
     */
    private boolean mAcceptedNewsletter;
    /**
     * True only for the us region, as set in onSceneViewCreated; it makes verifyCompliancePassed
     * require mSignUpData.passedCoppaCheck.
     */
    private boolean mCheckCOPPA;
    /**
     * Starts true and is overwritten by verifyCompliancePassed; the delayed task in onResume reads
     * it to choose the failure scene over the welcome scene.
     */
    private boolean mComplianceCheckPassed = true;

    /**
     * Age, counted as current year minus birth year, that must be exceeded to pass the COPPA check
     * in onYearSelected.
     */
    private static final int COPPA_AGE_FLOOR = 13;

    private int mCurrentYear;
    /**
     * Starts equal to mCurrentYear, so the birth-year label shows the current year until the
     * picker is used.
     */
    private int mSelectedYear;

    // UI Elements
    private TextView mBirthdayLabel;
    /**
     * Checked and unchecked newsletter box views; one is visible and the other invisible, matching
     * mAcceptedNewsletter. They are looked up only for the ca region.
     */
    private View mNewsletterOn;
    private View mNewsletterOff;
    /**
     * Container of the newsletter sign-up link; its visibility follows the static
     * sNewsletterSignUpVisibility.
     */
    private View mNewsletterSignUpScene;

    /**
     * Created lazily by the newsletter toggle, the year picker or connectBigFish. It carries birth
     * year, newsletter acceptance and the COPPA result to verifyCompliancePassed and to the
     * scene-complete event.
     */
    private BigFishSignUpData mSignUpData;

    private static final String NEWSLETTER_ON_ID = "newsletter-checkbox-on";
    private static final String NEWSLETTER_OFF_ID = "newsletter-checkbox-off";

    /**
     * Which layout and style pair loads depends on mIsNewsletterScene; see getXmlResourceFileName
     * and getCSSResourceFileName.
     */
    private static final String CREATE_BF_ACCOUNT_XML_RESOURCE_NAME = "SignUpEmailScene.xml";
    private static final String CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME = "SignUpEmailScene.css";
    private static final String NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME = "NewsletterScene.xml";
    private static final String NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME = "NewsletterScene.css";

    /**
     * Throws for an already authenticated user before any tap listener is registered. Both year
     * fields are set from the calendar, and the newsletter link visibility is reset to visible for
     * every new instance.
     */
    public RaveSignUpEmailScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        super(activity);
        if (mIsNewsletterScene) {
            sPassword = UUID.randomUUID().toString().substring(0, 8);
        } else {
            sPassword = null;
        }

        mEmail = email;

        if (MidaLor.isAuthenticated()) {
            // Should not create this scene.
            throw new RaveAlreadyAuthenticatedException();
        }

        addOnTapListeners();

        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        mSelectedYear = mCurrentYear;
        mAcceptedNewsletter = false;

        sNewsletterSignUpVisibility = View.VISIBLE;
    }

    /**
     * mIsNewsletterScene is assigned only after the delegated constructor has completed.
     */
    public RaveSignUpEmailScene(Activity activity, String email, boolean isNewsletterScene) throws RaveAlreadyAuthenticatedException {
        this(activity, email);
        mIsNewsletterScene = isNewsletterScene;
    }

    /**
     * Static, so the value applies to every instance and to scenes built later;
     * updateNewsletterSignUpVisibility also stores through here.
     */
    public static void setNewsletterSignUpVisibility(int visibility) {
        sNewsletterSignUpVisibility = visibility;
    }

    @Override
    protected String getXmlResourceFileName() {
        // Newsletter mode loads the NewsletterScene resources, otherwise the SignUpEmailScene
        // ones; the CSS method below makes the same choice.
        return mIsNewsletterScene ? NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME : CREATE_BF_ACCOUNT_XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return mIsNewsletterScene ? NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME : CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup parent) {
        // Alternative appearance blocks: the region check below shows either the Canadian or the
        // COPPA block and hides the normal one; for other regions none of them is changed here.
        View normalAppearance = findViewByXMLId("normal-appearance");
        View coppaAppearance = findViewByXMLId("coppa-appearance");
        View canadianAppearance = findViewByXMLId("newsletter-appearance");
        mNewsletterSignUpScene = findViewByXMLId("sign-up-newsletter-scene");
        updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);

        // Restores a password kept in sPassword with the cursor at its end. The masked input type
        // and bundled font are applied even when the field starts empty.
        if (mPasswordTextField != null) {
            if (!TextUtils.isEmpty(sPassword)) {
                mPasswordTextField.setText(sPassword);
                mPasswordTextField.setSelection(sPassword.length());
            }
            mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mPasswordTextField.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "resources/default/Fonts/Montserrat-Medium.ttf"));
        }

        if (mEmailTextField != null) {
            if (!TextUtils.isEmpty(mEmail)) {
                mEmailTextField.setText(mEmail);
                mEmailTextField.setSelection(mEmail.length()); // Place cursor in email field at length of currently-displayed email.
            }
            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            
            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the scene with a
            // full-screen editor in landscape.
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Tab or Next moves focus to the password field, and Enter or Done runs the
                    // region-specific action. Returning false in every case leaves the event to
                    // default handling too.
                    if (mPasswordTextField != null && (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB || actionId == EditorInfo.IME_ACTION_NEXT)) {
                        mPasswordTextField.requestFocus();
                        return false;
                    }
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        setUpLocaleBasedKeyboardActions(mEmailTextField.getWindowToken());
                    }
                    return false;
                }
            });
        } else {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
        }

        if (mPasswordTextField != null) {
            mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Done or Enter runs the region-specific action, and Previous returns focus to the
            // email field.
            mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        setUpLocaleBasedKeyboardActions(mPasswordTextField.getWindowToken());
                    } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        mEmailTextField.requestFocus();
                    }
                    return false;
                }
            });
        } else if (!mIsNewsletterScene) {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-password-field");
        }

        // Both checks are reset on every view build and then set from the region: ca enables the
        // newsletter opt-in, us enables the birth-year check, and any other region enables
        // neither.
        mCheckNewsletter = false;
        mCheckCOPPA = false;

        RaveLocale currentLocale = MidaLor.getLocale();
        if("ca".equalsIgnoreCase(currentLocale.getRegion())) {
            mCheckNewsletter = true;
            canadianAppearance.setVisibility(View.VISIBLE);
            normalAppearance.setVisibility(View.INVISIBLE);

            // The checkbox views are redrawn from mAcceptedNewsletter, so a rebuilt view keeps the
            // earlier choice.
            mNewsletterOn = findViewByXMLId(NEWSLETTER_ON_ID);
            mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
            mNewsletterOff = findViewByXMLId(NEWSLETTER_OFF_ID);
            mNewsletterOff.setVisibility(mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE);
        } else if("us".equalsIgnoreCase(currentLocale.getRegion())) {
            mCheckCOPPA = true;
            coppaAppearance.setVisibility(View.VISIBLE);
            normalAppearance.setVisibility(View.INVISIBLE);

            mBirthdayLabel = (TextView) findViewByXMLId("year-of-birth-label");
            mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));
        }

        addAutomationSupport();
    }

    /**
     * Makes links in the label clickable and routes the privacy and terms links to in-app screens,
     * logging the tap first. Only the URL path is compared, so a link matches whatever its host
     * is; any other link returns false. An id absent from the loaded layout is skipped.
     */
    private void interceptTosPrivacy(String xmlId, CharSequence labelText) {
        TextView tosPrivacyView = (TextView) findViewByXMLId(xmlId);
        if (tosPrivacyView != null) {
            HtmlTextView.prepareTextView(tosPrivacyView, new HtmlTextView.Callback() {

                @Override
                public boolean onClick(View view, String url) {
                    if (url != null) {
                        String urlPath = Uri.parse(url).getPath();
                        if (urlPath.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html").getPath())) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
                            bfgManager.sharedInstance().showPrivacy();
                            return true;
                        } else if (urlPath.equalsIgnoreCase(Uri.parse("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html").getPath())) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
                            bfgManager.sharedInstance().showTerms();
                            return true;
                        }
                    }
                    return false;
                }
            }, labelText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same localized text goes to all three statement variants, since only the variant in
        // the loaded layout exists.
        CharSequence locPrivacyAndTos = getLocalizedString("BFTermsAndPrivacy");
        interceptTosPrivacy("privacy-statement-normal", locPrivacyAndTos);
        interceptTosPrivacy("privacy-statement-coppa", locPrivacyAndTos);
        interceptTosPrivacy("privacy-statement-casl", locPrivacyAndTos);

        // Reapplies the static visibility, which another scene may have changed while this one was
        // paused.
        updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);

        // The authenticator registers the account: it sends a SUSI sign-up with the field values
        // and, on success, signs in and passes the token, email and user name to the handler.
        // Every failure path dismisses the progress dialog and calls handler.onFailed.
        final BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bflp != null) {
            bflp.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
                @Override
                public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
                    // this email param needs to be final so it can be used within the anonymous class methods below
                    final String email = mEmailTextField.getText().toString();
                    String password;
                    // Newsletter mode regenerates the 8-character password if sPassword was
                    // cleared, for example by doPostLogin. The typed password is used only when
                    // the field exists and the scene is not in newsletter mode.
                    if (mIsNewsletterScene && TextUtils.isEmpty(sPassword)) {
                        sPassword = UUID.randomUUID().toString().substring(0, 8);
                    }
                    if (mPasswordTextField != null && !mIsNewsletterScene) {
                        password = mPasswordTextField.getText().toString();
                    } else {
                        password = sPassword;
                    }
                    RaveLog.i(TAG, "Authenticating BFID User");
                    // Final copies are needed for the anonymous listeners; the sign-in below
                    // reuses exactly the password sent with the sign-up.
                    final String pwd = password;

                    SignUpListener signUpListener = new SignUpListener() {
                        @Override
                        public void onResponse(SignUpResponse response, SocketTimeoutException exception) {

                            // A timeout or a missing response is reported as server unavailable,
                            // both to the handler and in a dialog.
                            if (exception != null || response == null) {
                                dismissRaveProgressDialog();
                                handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                showServerUnavailableDialog();
                                return;
                            }

                            if (response.success) {
                                // If registration is successful, Sign in to complete the process..
                                SusiAPI.getInstance().signIn(email, pwd, new SignInListener() {
                                    @Override
                                    public void onResponse(SignInResponse response, SocketTimeoutException exception) {
                                        if (response == null) {
                                            dismissRaveProgressDialog();
                                            handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                            showServerUnavailableDialog();
                                        } else if (response.success) {
                                            handler.onAuthenticated(response.usertoken, response.useremail, response.username);
                                        } else {
                                            dismissRaveProgressDialog();
                                            handler.onFailed(response.getValidationText());
                                        }
                                    }
                                });
                            } else {
                                if (response.errors != null && response.errors.message != null) {
                                    dismissRaveProgressDialog();
                                    handler.onFailed(response.errors.message);

                                    BigFishDialogScene.DismissHandler dialogHandler = null;
                                    // Error code 3: open the sign-in scene once the dialog is dismissed
                                    if ("3".equalsIgnoreCase(response.errors.code)) {
                                        dialogHandler = new BigFishDialogScene.DismissHandler() {
                                            @Override
                                            public void onDismiss(boolean wasCancelled) {
                                                // The busy state is released before opening the
                                                // login scene, which receives the current mEmail.
                                                setSceneIsBusy(false);
                                                handleSignIn();
                                            }
                                        };
                                    }
                                    showErrorAlertDialog(dialogHandler, response.errors.message);
                                } else {
                                    // A failed sign-up without an error message still fails the
                                    // handler and shows a generic dialog.
                                    dismissRaveProgressDialog();
                                    handler.onFailed("Unknown error occured. Please contact developers.");
                                    showErrorAlertDialog("Unknown error occured. Please contact developers.");
                                }
                            }
                        }
                    };

                    // The progress dialog is dismissed and then shown again with the sign-up text.
                    // Clearing sSignUpFlowPendingInitialization here stops the delayed retry in
                    // onResume from starting a second sign-up. The request carries the newsletter
                    // flag only when mCheckNewsletter is set (ca region).
                    if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                        dismissRaveProgressDialog();
                        showRaveProgressDialog("Signing up...", null);
                        sSignUpFlowPendingInitialization = false;
                        if (mCheckNewsletter) {
                            SusiAPI.getInstance().signUp(email, password, mAcceptedNewsletter, signUpListener);
                        } else {
                            SusiAPI.getInstance().signUp(email, password, signUpListener);
                        }
                    } else {
                        // Offline, the handler fails without a dialog.
                        dismissRaveProgressDialog();
                        handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                    }
                }
            });
        }

        // Resume any sign-up step or landing scene that was deferred while activities were not resumed.
        if (sSignUpFlowPendingInitialization || sSignUpLandingSceneRedirectPending) {
            // Using Handler to push to scene stack to the end.
            new Handler().postDelayed(new Runnable() {

                // After the one-second delay, a pending connect is retried first. Otherwise a
                // failed compliance check leads to the failure scene, and an authenticated user to
                // the welcome scene; if neither applies, nothing is shown and the redirect flag
                // stays set.
                @Override
                public void run() {
                    if (sSignUpFlowPendingInitialization) {

                        connectBigFish();

                    } else if (!mComplianceCheckPassed){
                        showSignUpFailureScene();

                    } else if(bfgRave.sharedInstance().isCurrentAuthenticated()) {
                        showWelcomeScene();
                    }
                }
            }, 1000);

        } else if (MidaLor.isAuthenticated()) {
            // With no deferred work, an already signed-in user closes all scenes instead of seeing
            // the form.
            dismissAll();
        }
        
        if (mPasswordTextField != null) {
            mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_placeholder_text));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the authenticator means connection attempts reach this scene only while it is
        // resumed.
        BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bflp != null) {
            bflp.setAuthenticator(null);
        }

        // Field values are saved for the next view build; the password only in regular mode, so
        // the generated one is not overwritten.
        if (mPasswordTextField != null && !mIsNewsletterScene) {
            sPassword = mPasswordTextField.getText().toString();
        }

        if (mEmailTextField != null) {
            mEmail = mEmailTextField.getText().toString();
        }
    }

    /**
     * Registers the scene's XML tap actions; called once from the constructor.
     */
    private void addOnTapListeners() {
        addOnTapListener("continueSignUp", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An already authenticated user goes to the welcome scene instead of creating
                // another account.
                if (MidaLor.isAuthenticated()) {
                    String message = "RaveAlreadyAuthenticatedException: Invalid attempt to create an Account while user is already logged in.";
                    bfgLog.e(TAG, message);
                    showWelcomeScene();
                } else {
                    if (mIsNewsletterScene) {
                        getAuthFlowReporting().logUserTap("newsletter signup", "sign up");
                    } else {
                        getAuthFlowReporting().logUserTap("joinBFG Main", "register");
                    }

                    showRaveProgressDialog("Signing up...", null);
                    mEmailTextField.clearFocus();
                    if (mPasswordTextField != null) {
                        mPasswordTextField.clearFocus();
                    }

                    if (MidaLor.isNetworkAvailable(getActivity())) {

                        RaveLog.i(TAG, "Logging in with email");
                        // The regular sign-up cannot go on without a password field, so it only
                        // logs and dismisses the dialog.
                        if (!mIsNewsletterScene && mPasswordTextField == null) {
                            dismissRaveProgressDialog();
                            RaveLog.e(TAG, "No password field with XML ID password-field found");
                        } else {

                            String password;
                            if (mIsNewsletterScene) {
                                if (TextUtils.isEmpty(sPassword)) {
                                    sPassword = UUID.randomUUID().toString().substring(0, 8);
                                }

                                // Use automatically-generated password
                                password = sPassword;
                            } else {
                                password = mPasswordTextField.getText().toString();
                            }

                            // Accepted lengths are 5 to 12 characters inclusive: a 4- or
                            // 13-character password fails. The failure marks the field and sets
                            // sHasPrimaryPasswordError, which later blocks the account check, but
                            // execution continues so that email errors show in the same pass.
                            if (!mIsNewsletterScene && (password.length() < 5 || password.length() > 12)) {
                                dismissRaveProgressDialog();
                                updateTextBoxState(1, 2);

                                mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                                sHasPrimaryPasswordError = true;

                                if (!mIsNewsletterScene) {
                                    getAuthFlowReporting().logSubsceneShown("joinBFG Main invalid password");
                                }
                            }

                            // Always perform all email validation even if password fails
                            mEmail = mEmailTextField.getText().toString();
                            // An empty or malformed email shows the invalid-email message and sets
                            // sHasPrimaryEmailError, with no network call.
                            if (TextUtils.isEmpty(mEmail) || !BFIDConnectPlugin.isValidEmail(mEmail)) {

                                dismissRaveProgressDialog();
                                updateTextBoxState(0, 2);

                                mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);

                                if (mIsNewsletterScene) {
                                    getAuthFlowReporting().logSubsceneShown("newsletter signup invalid email");
                                } else {
                                    getAuthFlowReporting().logSubsceneShown("joinBFG Main invalid email");
                                }

                                sHasPrimaryEmailError = true;
                            } else {
                                // Network is checked a second time, this time against the
                                // manager's current activity.
                                if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                                    // While sHasPrimaryPasswordError is set, the existence check
                                    // is skipped and the highlighted fields stay for the user to
                                    // correct.
                                    if (!sHasPrimaryPasswordError) {
                                        // Only create the account when no account exists for this email
                                        MidaLor.usersManager.checkThirdPartyAccountExists(mEmail, new RaveUsersManager.RaveAccountExistsListener() {
                                            @Override
                                            public void onComplete(boolean success, boolean passwordSet, RaveException error) {
                                                // Here success means the account was found, not that
                                                // the call worked. Only when it is false does
                                                // sign-up continue, after the email is saved as the
                                                // last used one.
                                                if (error != null) {
                                                    dismissRaveProgressDialog();
                                                    showServerUnavailableDialog();
                                                } else if (success) {
                                                    // an account with this email already exists
                                                    dismissRaveProgressDialog();
                                                    updateTextBoxState(0, 2);
                                                    mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                                    sHasSecondaryEmailError = true;
                                                    if (mIsNewsletterScene) {
                                                        getAuthFlowReporting().logSubsceneShown("newsletter signup email exists");
                                                    } else {
                                                        getAuthFlowReporting().logSubsceneShown("joinBFG Main email exists");
                                                    }
                                                } else {
                                                    setLastUsedEmailAddress(mEmail);
                                                    // Log in to BigFish with email and password
                                                    connectBigFish();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Signup will not work without active internet connection.
                                    dismissRaveProgressDialog();
                                    showServerUnavailableDialog();
                                }
                            }
                        }
                    } else {
                        // Signup will not work without active internet connection.
                        dismissRaveProgressDialog();
                        showServerUnavailableDialog();
                    }
                }
            }
        });

        addOnTapListener("handleSignIn", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsNewsletterScene) {
                    getAuthFlowReporting().logUserTap("joinBFG Main", "log in with email");
                }
                handleSignIn();
            }
        });

        addOnTapListener("toggleNewsletter", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the choice and redraws both checkbox views; the value also goes into
                // mSignUpData, created on first toggle, for verifyCompliancePassed.
                mAcceptedNewsletter = !mAcceptedNewsletter;
                mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
                mNewsletterOff.setVisibility(mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE);

                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }

                mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
            }
        });

        addOnTapListener("selectBirthYear", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the birth-year picker; used in the us layout.
                launchYearPickerDialog();
            }
        });
    }

    /**
     * Opens the email login scene prefilled with mEmail after clearing error flags. An already
     * authenticated user goes to the welcome scene, whether detected up front, by the login
     * scene's constructor, or as the cause of another exception; any other exception is only
     * logged.
     */
    private void handleSignIn() {
        if (MidaLor.isAuthenticated()) {
            // Should not create this scene.
            String message = "RaveAlreadyAuthenticatedException: Access denied to login scene.";
            bfgLog.e(TAG, message);
            showWelcomeScene();
        } else {
            resetErrorFlags();

            try {
                RaveLoginScene scene = new RaveLoginScene(getActivity(), mEmail);
                scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                getAuthFlowReporting().logSceneShown("signInBFG Main");
                scene.show();
            } catch (RaveAlreadyAuthenticatedException e) {
                String message = "User is already Authenticated. Access denied to Login scene";
                bfgLog.w(TAG, message);
                showWelcomeScene();
            } catch (Exception e) {

                if (isRaveAlreadyAuthenticatedCause(e)) {

                    String message = "RaveAlreadyAuthenticatedException: Access denied to Login scene.";
                    bfgLog.e(TAG, message);
                    showWelcomeScene();
                } else {
                    // unexpected error, only logged
                    bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "An Unexpected error occurred while authenticating user");
                }
            }
        }
    }

    /**
     * Must be set before connectBigFish runs to take effect.
     */
    public void useMergeConnectMethod(boolean useMergeConnect) {
        mUseMergeConnectMethod = useMergeConnect;
    }

    /**
     * Completes the sign-up by logging in through the BigFish plugin, whose authenticator from
     * onResume makes the SUSI calls. If activities are not resumed, it only sets
     * sSignUpFlowPendingInitialization and returns, and onResume retries it. A failed compliance
     * check shows the failure scene without any network call.
     */
    protected void connectBigFish() {

        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpFlowPendingInitialization = true;
            return;
        }

        // If the user never used the toggle or the picker, the data is built here. For COPPA the
        // birth year defaults to the current year; otherwise the current newsletter choice is
        // copied.
        if ((mCheckNewsletter || mCheckCOPPA) && mSignUpData == null) {

            mSignUpData = new BigFishSignUpData();

            if (mCheckCOPPA) {
                mSignUpData.birthYear = "" + mCurrentYear;
            } else {
                mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
            }
        }

        if (!verifyCompliancePassed()) {
            showSignUpFailureScene();

        } else {
            // Clear the cached token before connecting.
            BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
            bflp.cacheToken(null);

            // Both branches handle completion alike: success goes to doPostLogin, and an error is
            // logged and the dialog dismissed, leaving the form open for another try.
            if (mUseMergeConnectMethod) {
                        // the MidaLor connector plugin here will call SUSI's signUp with the entered email and password,
                        // This is going to register the new user in BigFish's server.
                        MidaLor.connectTo("BigFish", new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                if (error == null) {
                                    doPostLogin();
                                } else {
                                    RaveLog.e(TAG, error.getMessage(), error);
                                    dismissRaveProgressDialog();
                                }
                            }
                        });
            } else {
                MidaLor.loginWith("BigFish", new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        if (error == null) {
                            doPostLogin();
                        } else {
                            RaveLog.e(TAG, error.getMessage(), error);
                            dismissRaveProgressDialog();
                        }
                    }
                });
            }
        }
    }

    private void setLastUsedEmailAddress(String email) {
        // commit() writes synchronously, so the email is stored before connectBigFish starts.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("LastUsedEmail", email).commit();
    }

    /**
     * Clears error flags, then newsletter accounts get a forgot-password request for mEmail before
     * the welcome scene, while others go straight to it. The shared password is cleared in both
     * cases, before the asynchronous reset returns.
     */
    private void doPostLogin() {

        resetErrorFlags();

        if (mIsNewsletterScene) {
            resetAndSendTempPassword();
        } else {
            showWelcomeScene();
        }

        sPassword = null;
    }

    public void setEmail(final String email) {
        mEmail = email;
    }

    /**
     * A timeout shows the server-unavailable dialog and no welcome scene; any response, whatever
     * its content, proceeds to the welcome scene.
     */
    private void resetAndSendTempPassword() {
        SusiAPI.getInstance().forgotPassword(mEmail, new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException exception) {
                if (exception != null) {
                    showServerUnavailableDialog();
                } else {
                    showWelcomeScene();
                }
            }
        });
    }

    private void addAutomationSupport() {
    }

    private void launchYearPickerDialog() {

        resetErrorFlags();

        // The picker opens at the last chosen year, initially the current one.
        RaveYearPickerScene scene = new RaveYearPickerScene(getActivity(), mSelectedYear);
        scene.setYearSelectionListener(new BigFishYearSelectionListener() {

            @Override
            public void onYearSelected(int year) {

                mSelectedYear = year;

                mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));

                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }

                mSignUpData.birthYear = "" + mSelectedYear;
                // With current year Y, picking Y-14 gives 14 > 13 and passes; picking Y-13 gives
                // 13, which is not greater than the floor, so it fails.
                mSignUpData.passedCoppaCheck = mCurrentYear - mSelectedYear > COPPA_AGE_FLOOR;
            }
        });

        scene.show();
    }

    /**
     * Depending on the localization, can set up a subsequent action after Done/Enter pressed.
     * Intended to be used in email and password fields
     */
    private void setUpLocaleBasedKeyboardActions(IBinder token){
        // ca hides the keyboard, us opens the birth-year picker, and other regions click the
        // sign-up button, running the whole continueSignUp flow.
        Button signUpButton = (Button) findViewByXMLId("signup-button");
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        RaveLocale locale = MidaLor.getLocale();
        if(locale.getRegion().equalsIgnoreCase("ca")){
            inputMethodManager.hideSoftInputFromWindow(token, 0);
        } else if(locale.getRegion().equalsIgnoreCase("us")){
            launchYearPickerDialog();
        } else {
            signUpButton.performClick();
        }
    }

    private void updateNewsletterSignUpVisibility(int visibility) {
        // Values other than VISIBLE, INVISIBLE and GONE are ignored. A valid value is stored
        // statically even before the view exists, so the next onSceneViewCreated or onResume
        // applies it.
        if ((visibility == View.VISIBLE || visibility == View.GONE || visibility == View.INVISIBLE)) {
            setNewsletterSignUpVisibility(visibility);

            if (mNewsletterSignUpScene != null) {
                mNewsletterSignUpScene.setVisibility(visibility);
            }
        }
    }

    /**
     * Checks against present data to determine whether the user is eligible to sign up for the newsletter.
     */
    private boolean verifyCompliancePassed() {
        // COPPA applies only when mCheckCOPPA is set, and newsletter acceptance only in newsletter
        // mode with the ca check. For example, a ca newsletter sign-up without the box ticked
        // fails. mSignUpData must exist when either check is on; connectBigFish creates it first.
        mComplianceCheckPassed = (!mCheckCOPPA || mSignUpData.passedCoppaCheck) &&
                (!mIsNewsletterScene || !mCheckNewsletter || mSignUpData.acceptedNewsletter);
        return mComplianceCheckPassed;
    }

    /**
     * Shows the welcome scene in its failure variant. When activities are not resumed, it records
     * a pending redirect, releases the busy state and returns for onResume to replay. In
     * newsletter mode, the logged name tells an underage block from a missing CASL consent, and
     * the newsletter link stays hidden until the shown scene completes.
     */
    private void showSignUpFailureScene() {

        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpLandingSceneRedirectPending = true;
            setSceneIsBusy(false);
            return;
        }

        resetErrorFlags();
        dismissRaveProgressDialog();

        RaveWelcomeScene scene = new RaveWelcomeScene(getActivity(), true);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                // reenabling the newsletter signup link
                updateNewsletterSignUpVisibility(View.VISIBLE);
            }
        });
        if (mIsNewsletterScene) {
            if (mCheckCOPPA && !mSignUpData.passedCoppaCheck) {
                getAuthFlowReporting().logSceneShown("newsletter underage");
            } else {
                getAuthFlowReporting().logSceneShown("newsletter CASL");
            }
            scene.setIsNewsletterLandingScene(true);
            updateNewsletterSignUpVisibility(View.GONE);
        } else {
            getAuthFlowReporting().logSceneShown("joinBFG underage");
        }
        scene.show();

        // Cleared only after a scene has actually been shown.
        sSignUpLandingSceneRedirectPending = false;
    }

    /**
     * Uses the same deferral as showSignUpFailureScene. In newsletter mode, the welcome scene is a
     * landing scene without completion reporting, and this scene finishes at once. Otherwise the
     * welcome scene's completion is raised as this scene's, passing this scene's mSignUpData
     * instead of the data the welcome scene reports.
     */
    private void showWelcomeScene() {

        if (!bfgManagerInternal.activitiesStateResumed()) {
            sSignUpLandingSceneRedirectPending = true;
            setSceneIsBusy(false);
            return;
        }

        RaveWelcomeScene scene = new RaveWelcomeScene(getActivity());
        if (mIsNewsletterScene) {
            scene.setIsNewsletterLandingScene(true);
            disableSceneCompletionReporting(scene);
            getAuthFlowReporting().logSceneShown("newsletter subscribed");
            finish();
        } else {
            // the welcome scene completes the sign-up, with its data (birth year, newsletter) for the game
            scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                    raiseSceneCompleteEvent(result, mSignUpData, exception);
                }
            });
            getAuthFlowReporting().logSceneShown("joinBFG welcome");
        }
        scene.show();

        sSignUpLandingSceneRedirectPending = false;
    }
}

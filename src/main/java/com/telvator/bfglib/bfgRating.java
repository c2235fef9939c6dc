/*
 * Decides when to show an in-app rating prompt and shows it, along with a feedback survey and a
 * thank-you dialog, recording each choice through reporting. A lazily created singleton reads the
 * "ratings_prompt" setting into a static enabled flag, and userDidSignificantEvent runs
 * ratingConditionsHaveBeenMet before showing RatingsDialogFragment. That dialog's buttons call
 * back into the singleton: rate opens the review URL, later and close only log, and feedback opens
 * SurveyDialogFragment, whose submit leads to ThankYouDialogFragment. The static
 * sRatingsPromptOpen is shared by all of these and blocks a second prompt, while rating or opening
 * the survey persists "rating_happened" so the prompt never returns. Each dialog pauses the app
 * in onStart and resumes it in onStop, so the count stays right across a stop and start of the host.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * In-app Ratings and Surveys.
 * This class handles the display, logic, and user response for Ratings and Surveys.
 *
 */
public class bfgRating {

    /**
     * Created by sharedInstance and cleared by destroy; the static flags below live outside it and
     * survive destroy.
     */
    protected static bfgRating sSharedInstance = null;

    /**
     * Field constant for the rating button.
     */
    public final static String BFG_RATING_BUTTON = "button";

    /**
     * Field constant that identifies the user clicking the yes button
     */
    public final static String BFG_RATING_YES = "yes";

    /**
     * Field constant that identifies the user clicking the later button
     */
    public final static String BFG_RATING_LATER = "later";

    /**
     * Field constant that identifies the user clicking the no button
     */
    public final static String BFG_RATING_NO = "no";


    /**
     * Log Tag.
     */
    private static final String TAG = bfgRating.class.getSimpleName();

    /**
     * Are we currently showing the ratings prompt?
     */
    private static boolean sRatingsPromptOpen = false;

    /**
     * Flag to enable or disable recording ratings.
     */
    private static boolean sBrgRatingEnabled = false;

    /**
     * Events for ratings.
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    /**
     * Posted by rateApp (only when a review URL exists), later and showSurvey; OPENED is posted
     * only by showRatingAlert.
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

    /**
     * Returns instance of the singleton object.
     *
     * @return instance of the singleton object
     */
    public static synchronized bfgRating sharedInstance() {
        // Synchronized so concurrent first calls cannot build two instances, and so each lifetime
        // runs the constructor's settings read only once.
        if (sSharedInstance == null) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgRating();
        }
        return sSharedInstance;
    }

    /**
     * Initialize in-app ratings.
     */
    public static void initialize() {
        // Creating the instance is the whole job here: the constructor sets the enabled flag from
        // settings.
        sharedInstance();
    }

    /**
     * Destroy internal reference to ratings object.
     */
    public static synchronized void destroy() {
        // A later sharedInstance builds a fresh object whose constructor re-reads
        // "ratings_prompt", overwriting any earlier enableRatingsPrompt or disableRatingsPrompt;
        // sRatingsPromptOpen is left as it was.
        if (sSharedInstance != null) {
            sSharedInstance = null;
        }
    }

    /**
     * Private constructor.  Gets and sets internal data members.
     */
    private bfgRating() {

        // The flag is static even though the constructor writes it, so each new instance resets it
        // for every caller.
        sBrgRatingEnabled = false;

        // A missing setting defaults to 1, so the prompt is enabled unless the setting holds
        // another value, for example 0.
        if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
            sBrgRatingEnabled = true;
        }
    }

    /******************************** Public API **************************************************/

    /**
     * Rate the app.
     * To be called from a menu button.
     */
    public void mainMenuRateApp() {
        // Skips every check in ratingConditionsHaveBeenMet, so the menu can rate even while the
        // prompt is disabled or the network is down.
        rateApp();
    }

    /**
     * A significant user event of some type has occurred.  It may be a good opportunity to show
     * a rating.
     */
    public void userDidSignificantEvent(Activity activity) {
        // Both calls receive the same argument; when it is null, each one resolves the top-most
        // activity on its own.
        if (ratingConditionsHaveBeenMet(activity)) {
            showRatingAlert(activity);
        }
    }

    /**
     * Show the feedback survey.
     * To be called from a menu button.
     * @param activity the current Activity
     */
    public void mainMenuGiveFeedback(Activity activity) {
        // showSurvey also logs "no" and sets "rating_happened", so opening feedback from the menu
        // stops the rating prompt for good.
        showSurvey(activity);
    }

    /**
     * Determine whether the Rate button should be shown on the main menu.
     * We do not show the Rate button if the user has already clicked.
     *
     * @return true if yes, otherwise false.
     */
    public boolean canShowMainMenuRateButton() {
        // "rating_happened" is written only by disableRatingsPermanently, so this turns false
        // after rating with a review URL or after opening the survey.
        return !bfgSettings.getBoolean("rating_happened", false);
    }

    /**
     * Disable the ability to show the ratings prompt.
     */
    public void disableRatingsPrompt() {
        bfgLog.debug(TAG, "Disabling ratings prompt.");
        // Changes only the in-memory flag; nothing is persisted, and a new instance built after
        // destroy restores the setting's value.
        sBrgRatingEnabled = false;
    }

    /**
     * Enable the ability to show the ratings prompt.
     */
    public void enableRatingsPrompt() {
        bfgLog.debug(TAG, "Enabling ratings prompt.");
        sBrgRatingEnabled = true;
    }

    /******************************** Internal Use Only *******************************************/

    /**
     * Should we show the ratings dialog?
     *
     * @param activity the current Activity, may be used to check for Branding.
     * @return true if the ratings conditions have been met to show ratings
     */
    public boolean ratingConditionsHaveBeenMet(Activity activity) {
        // The checks run in a fixed order, and the first one that fails logs its reason and leaves
        // the result false.
        boolean showRating = false;

        // Set by showRatingAlert and RatingsDialogFragment.onStart; cleared by later, by rateApp,
        // by the dialog's onStop and by the survey and thank-you close buttons.
        if (sRatingsPromptOpen) {

            bfgLog.debug(TAG, "Not launching ratings: Attempting to display second instance of ratings dialog.");

        } else {

            // The caller may pass null; the top-most activity is used instead, and the check gives
            // up if there is none.
            if (activity == null) {
                // Use the topmost activity in case there isn't one being passed in.
                activity = bfgManager.sharedInstance().getTopMostViewController();
                if (activity == null) {
                    bfgLog.debug(TAG, "Not launching ratings: Null activity.");
                    return showRating;
                }
            }

            // A FragmentActivity is required because showRatingAlert casts to it to reach the
            // support fragment manager.
            if (activity instanceof bfgBrandingViewController) {

                bfgLog.debug(TAG, "Not launching ratings: Branding is showing.");

            } else if (!(activity instanceof FragmentActivity)) {

                bfgLog.debug(TAG, "Not launching ratings: Activity is not a FragmentActivity.");

            }

            else if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                // The status comes from bfgReachability's cached value, which stays NOT_REACHABLE
                // until startMonitoringConnectivity has run, so the prompt is blocked before
                // monitoring starts.
                bfgLog.debug(TAG, "Not launching ratings: No internet.");
            }
            else if (bfgSettings.getBoolean("rating_happened", false)) {
                bfgLog.debug(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
            } else if (!sBrgRatingEnabled) {
                bfgLog.debug(TAG, "Not launching ratings: Ratings disabled.");
            } else {
                // True only when no prompt is open, the activity is a non-branding
                // FragmentActivity, the network is reachable, the prompt was never acted on, and
                // ratings are enabled.
                showRating = true;
            }
        }

        return showRating;
    }

    /**
     * Show the ratings dialog.
     * Log the results for reporting.
     *
     * @param activity the current Activity.
     */
    public void showRatingAlert(Activity activity) {

        // Runs none of the checks in ratingConditionsHaveBeenMet; callers must supply, or have on
        // top, a FragmentActivity, since the cast below requires one.
        if (activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }

        if (activity != null) {
            FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();

            RatingsDialogFragment ratingsDialogFragment = new RatingsDialogFragment();
            // show commits a fragment transaction that runs later, so the open flag is set right
            // away to block a second prompt before the dialog's onStart runs.
            ratingsDialogFragment.show(fm, "tag");

            bfgLog.d(TAG, "BFG SDK - Displaying rating dialog.");

            // Set here as well as in onStart so that it is true from the moment the dialog is
            // requested.
            sRatingsPromptOpen = true;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
        }
    }

    /**
     * Show the survey dialog.
     * Log the results for reporting.
     */
    public void showSurvey(Activity activity) {

        // Same null fallback and FragmentActivity precondition as showRatingAlert.
        if (activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }

        if (activity != null) {
            FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();

            SurveyDialogFragment surveyDialogFragment = new SurveyDialogFragment();
            surveyDialogFragment.show(fm, "tag");

            bfgLog.d(TAG, "BFG SDK - Displaying survey dialog.");

            // Opening the survey counts as a "no" and permanently stops the rating prompt, whether
            // it came from the prompt's feedback button or from the main menu.
            logForReporting(BFG_RATING_NO);
            disableRatingsPermanently();

            // CLOSED is posted even when no rating prompt was open, as happens when the survey
            // comes from the menu.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
        }
    }

    /**
     * Launch the review URL so the user can rate the app.
     * Log the results of this action.
     */
    public void rateApp() {

        // "yes" is logged before the URL check, so it is recorded even when "review_url" is
        // missing; in that case no navigation happens and the open flag and "rating_happened" are
        // left unchanged.
        logForReporting(BFG_RATING_YES);

        String reviewURL = bfgSettings.getString("review_url", null);
        if (reviewURL != null) {
            bfgLog.debug(TAG, "reviewURL:" + reviewURL);
            // The session end event is set to "rate" before the app leaves for the review page.
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(reviewURL);

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);

            sRatingsPromptOpen = false;
            // Rating once, with a review URL present, keeps the prompt from showing again, even
            // after a restart.
            disableRatingsPermanently();
        }
    }

    /**
     * Log the user's having clicked the later button.
     */
    public void later() {
        // Neither the enabled flag nor "rating_happened" changes, so the prompt can show again at
        // the next significant event.
        logForReporting(BFG_RATING_LATER);

        sRatingsPromptOpen = false;

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    /**
     * Internal method to call down into reporting library to record a ratings button click event.
     */
    private void logForReporting(String clickType) {
        bfgReportingInternal.updateRatingType(clickType);
    }

    /**
     * Make sure rating dialog does not appear again.
     */
    private void disableRatingsPermanently() {
        // The in-memory flag stops prompts for the rest of this run, and the persisted
        // "rating_happened" stops them after a restart, because both canShowMainMenuRateButton and
        // ratingConditionsHaveBeenMet read it.
        sBrgRatingEnabled = false;
        bfgSettings.set("rating_happened", true);
        // write is called so that the flag reaches storage.
        bfgSettings.write();
    }

    /**
     * RatingsDialogFragment
     */
    public static class RatingsDialogFragment extends DialogFragment {

        /**
         * These stay null until onCreateDialog looks them up in the inflated layout.
         */
        public Button positiveButton = null;
        public Button neutralButton =  null;
        public Button negativeButton = null;

        /** {@inheritDoc} */
        public void onStart() {
            super.onStart();

            // Raised again each time the dialog becomes visible, including when the host activity
            // comes back after being stopped.
            sRatingsPromptOpen = true;
            bfgManager.pauseApp();
        }

        /** {@inheritDoc} */
        public void onStop() {
            super.onStop();

            // onStop also runs when the host activity stops, not only when the dialog is
            // dismissed, so the flag is false whenever the dialog is not visible.
            sRatingsPromptOpen = false;

            // Pairs with the pauseApp call in onStart.
            bfgManager.resumeApp();
        }

        /** {@inheritDoc} */
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Launch on parent instead of getting a reference to pass in.
            Activity activity = this.getActivity();
            // Layout and view ids are looked up by name, so the "ratings_prompt" layout must
            // define every id used below; the lookups are dereferenced with no null checks.
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView;
            dialogView = inflater.inflate(bfgUtils.getResourceId(
                    activity,
                    "layout",
                    "ratings_prompt"),
                    null);

            // The Holo theme wrapper styles the dialog whatever theme the host activity uses.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            alertDialogBuilder.setView(dialogView);
            final AlertDialog ratingsDialog = alertDialogBuilder.create();
            // Touches outside the dialog are ignored, so the user leaves it through one of its
            // buttons.
            ratingsDialog.setCanceledOnTouchOutside(false);
            ratingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //Edit the text in ratings view to display specific app name
            TextView alertText = (TextView) dialogView.findViewById(bfgUtils.getResourceId(
                    activity,
                    "id",
                    "ratings_alert_text"));
            // The "bfgratings_alert_text" resource is used as a format string, with its
            // placeholder filled by the app's display name.
            alertText.setText(String.format(
                    bfgUtils.getStringFromRes("bfgratings_alert_text"),  bfgUtils.getAppDisplayName()));

            //Do things when user hits positive button ("Rate Us")
            positiveButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(
                    activity,
                    "id",
                    "positive_button"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means onStop clears the open flag even when rateApp finds
                    // no review URL and leaves the flag set.
                    dismiss();
                    sharedInstance().rateApp();
                }
            });

            //Do things when user hits neutral button ("Later")
            neutralButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(
                    activity,
                    "id",
                    "neutral_button"));
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs "later" and posts CLOSED before the dialog goes away; onStop then
                    // clears the flag again and resumes the app.
                    sharedInstance().later();
                    dismiss();
                }
            });

            //Do things when user hits negative button ("Give Feedback")
            negativeButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(
                    activity,
                    "id",
                    "negative_button"));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called before dismiss, while this fragment is still attached, so getActivity
                    // returns the host that the survey opens on.
                    sharedInstance().showSurvey(getActivity());
                    dismiss();
                }
            });

            ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing with the X button is treated exactly like choosing later.
                    sharedInstance().later();
                    dismiss();
                }
            });

            return ratingsDialog;
        }
    }

    /**
     * SurveyDialogFragment
     */
    public static class SurveyDialogFragment extends DialogFragment {

        /**
         * Assigned in onCreateDialog and read by the submit and touch listeners.
         */
        public CheckBox checkBoxConfused = null;
        public CheckBox checkBoxNoReward = null;
        public CheckBox checkBoxTechIssue = null;
        public EditText editTextComments = null;
        public ScrollView sv = null;
        public Button buttonSubmit = null;
        /**
         * Static, so it is shared by every survey instance; it is written by the layout listener
         * and read by the comments touch listener.
         */
        public static boolean softkeyboardIsUp = false;

        /** {@inheritDoc} */
        public void onStart() {
            super.onStart();
            bfgManager.pauseApp();
        }

        /** {@inheritDoc} */
        public void onStop() {
            super.onStop();

            // Pairs with the pauseApp call in onStart.
            bfgManager.resumeApp();
        }

        /**
         * Creates the survey dialog.

         * @param savedInstanceState the last data saved by this Activity.
         * @return the survey dialog.
         */
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Launch on parent instead of getting a reference to pass in.
            Activity activity = this.getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View dialogView;
            dialogView = inflater.inflate(bfgUtils.getResourceId(
                            activity,
                            "layout",
                            "ratings_survey"),
                    null);

            // Guesses whether the keyboard is showing from the view's height, which shrinks
            // because of SOFT_INPUT_ADJUST_RESIZE. With heights of 800, then 500, then 800, the
            // largest becomes 800, then the keyboard counts as up, then as down again.
            dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // Kept per listener, so each new dialog starts by learning its own full height.
                private int largestHeight = 0;

                @Override
                public void onGlobalLayout() {

                    // read size and compare to largest spotted.
                    int currentHeight = dialogView.getHeight();

                    if (currentHeight > largestHeight) {
                        largestHeight = currentHeight;
                    } else if (currentHeight < largestHeight) {
                        softkeyboardIsUp = true;
                    } else {
                        softkeyboardIsUp = false;
                    }
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            alertDialogBuilder.setView(dialogView);
            final AlertDialog surveyDialog = alertDialogBuilder.create();
            surveyDialog.setCanceledOnTouchOutside(false);
            surveyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The fullscreen flag is kept off the dialog window, since a fullscreen window does not
            // resize for the soft keyboard.
            surveyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // ADJUST_RESIZE shrinks the window when the keyboard opens, which the height listener
            // above depends on.
            surveyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            TextView tv = (TextView) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "textview_detail_request"));

            String detailRequestStringUnformatted = bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder");
            // The placeholder resource is formatted with the app name and the "darkred" color,
            // then parsed as HTML so the color markup renders.
            tv.setText(Html.fromHtml(String.format(detailRequestStringUnformatted, bfgUtils.getAppDisplayName(), bfgUtils.getColorFromRes("darkred"))));

            checkBoxConfused = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_confused"));
            checkBoxNoReward = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_no_reward"));
            checkBoxTechIssue = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue"));
            editTextComments = (EditText) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "edittext_comments"));
            sv = (ScrollView) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "survey_scrollview"));

            // Returns false, so the touch still reaches the EditText and focus and keyboard
            // handling go on as usual.
            editTextComments.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Scroll the comments field into view once the keyboard has had time to appear.
                    if (!softkeyboardIsUp) {
                        // Only when the keyboard is not yet up: the Handler is made on the UI
                        // thread inside the touch callback, and the 500 ms delay gives the resize
                        // time to happen before scrolling.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls so that the top of the comments field sits at the top of
                                // the scroll view.
                                sv.smoothScrollTo(0, editTextComments.getTop());
                            }
                        }, 500);
                    }
                    return false;
                }
            });
            
            buttonSubmit = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "btnSubmit"));
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String textComments = editTextComments.getText().toString();

                    // matches("") is true only for an empty string, so a comment made only of
                    // spaces counts as input and is sent.
                    if (!checkBoxConfused.isChecked() && !checkBoxNoReward.isChecked() && !checkBoxTechIssue.isChecked() && textComments.matches("")) {
                        // User didn't click on anything.  Don't send any data.
                    } else {
                        // User clicked or typed something.  Send the survey data.
                        bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(),
                                                                     checkBoxNoReward.isChecked(),
                                                                     checkBoxTechIssue.isChecked(),
                                                                     editTextComments.getText().toString());
                    }
                    // The thank-you dialog appears whether or not any survey data was sent.
                    DialogFragment thankYouDialogFragment = new ThankYouDialogFragment();
                    thankYouDialogFragment.show(getFragmentManager(), "tag");
                    dismiss();
                }
            });

            ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The survey has no onStart or onStop flag handling, so closing it clears the
                    // open flag here.
                    dismiss();
                    sRatingsPromptOpen = false;
                }
            });

            return surveyDialog;
        }

    }

    /**
     *   ThankYou Dialog Fragment
     */
    public static class ThankYouDialogFragment extends DialogFragment {

        /**
         * Creates the thank you dialog.
         *
         * @param savedInstanceState the last data saved by this Activity.
         * @return the thank you dialog.
         */
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Launch on parent instead of getting a reference to pass in.
            Activity activity = this.getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView;
            // The "ratings_thanks" layout must define "positive_button" and "close_button", which
            // are used below with no null checks.
            dialogView = inflater.inflate(bfgUtils.getResourceId(
                            activity,
                            "layout",
                            "ratings_thanks"),
                    null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            alertDialogBuilder.setView(dialogView);
            final AlertDialog thanksDialog = alertDialogBuilder.create();
            thanksDialog.setCanceledOnTouchOutside(false);
            thanksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Both buttons only close the dialog and clear the shared open flag; the order of the
            // two steps differs but has no effect.
            Button positive_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
            positive_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    sRatingsPromptOpen = false;
                }
            });

            ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sRatingsPromptOpen = false;
                    dismiss();
                }
            });
            return thanksDialog;
        }

        /** {@inheritDoc} */
        public void onStart() {
            super.onStart();
            bfgManager.pauseApp();
        }

        /**
         * Resumes the app whenever the dialog stops, matching the pauseApp call in onStart.
         */
        public void onStop() {
            super.onStop();
            bfgManager.resumeApp();
        }
    }

}

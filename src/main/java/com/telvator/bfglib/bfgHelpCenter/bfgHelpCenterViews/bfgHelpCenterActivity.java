package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.RequestLoadingListener;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestListFragment;
import com.zendesk.service.ErrorResponse;

public class bfgHelpCenterActivity extends bfgActivity implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
    private static final String TAG = bfgHelpCenterActivity.class.getSimpleName();
    private static String mCurrentSelectedFragment = "help_center_landing_page";
    private static boolean sIsShowingNonBfgActivity = false;

    private View mDecorView;

    private View mToolbarHolder;
    private TextView mToolbarTitle;
    private ImageButton mToolbarSendButton;
    private ImageButton mToolbarAttachmentsButton;

    private bfgHelpCenterMenuOptionsClickListener mBfgHelpCenterMenuOptionsClickListener;

    @Override
    public void onClick(View v) {
        final int clickedViewId = v.getId();
        if (clickedViewId ==  R.id.back_button) {
            // For the back button, there is no need to update UI elements. This will have to be done
            // once we are done handling the click event. Let onBackPressed() handle any UI updates.
            onBackPressed();
        } else if (clickedViewId ==  R.id.send_button) {
            if (mBfgHelpCenterMenuOptionsClickListener != null) {
                if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_my_requests")) {
                    // New Request Button Pressed
                    mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(1);
                    launchHelpCenterFragment("help_center_contact_us", true);
                } else if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_contact_us")) {
                    // Send Request Button Pressed
                    mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(3);
                }
            } else {
                if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_my_requests")) {
                    // New Request Button Pressed
                    launchHelpCenterFragment("help_center_contact_us", true);
                }
            }
        } else if (clickedViewId ==  R.id.attachments_button) {
            if (mBfgHelpCenterMenuOptionsClickListener != null) {
                // Attachments Button Pressed
                mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(2);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        // r will be populated with the coordinates of your view that area still visible.
        Rect r = new Rect();
        mDecorView.getWindowVisibleDisplayFrame(r);

        int deltaNavigationBarHeight = 0;
        final int resourceId = getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            deltaNavigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int extraStatusBarOffset = 0;
        final int statusBarResourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (statusBarResourceId > 0) {
            extraStatusBarOffset = getResources().getDimensionPixelSize(statusBarResourceId);
        }

        Rect r2 = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r2);

        final int keyboardHeight = mDecorView.getRootView().getHeight() - ( extraStatusBarOffset + deltaNavigationBarHeight + r2.height());

        if (keyboardHeight <= 0) {
            // Keyboard hidden
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            // Keyboard shown
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mDecorView.post(new Runnable() {
            @Override
            public void run() {
                mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(bfgHelpCenterActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center_landing);

        // We will clear the non-fullscreen state when the layout changes.
        final int fullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(fullScreenFlag, fullScreenFlag);
        mDecorView = getWindow().getDecorView();

        // Toolbar and toolbar button initializations
        mToolbarHolder = findViewById(R.id.help_center_toolbar_container);
        mToolbarTitle = (TextView) findViewById(R.id.scene_title);
        final ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        mToolbarSendButton = (ImageButton) findViewById(R.id.send_button);
        mToolbarSendButton.setOnClickListener(this);
        mToolbarAttachmentsButton = (ImageButton) findViewById(R.id.attachments_button);
        mToolbarAttachmentsButton.setOnClickListener(this);

        // Launch initial Help Center Fragment, i.e. the Help Center Landing page
        if (savedInstanceState == null) {
            launchHelpCenterFragment("help_center_landing_page", false);
        } else {
            // Point a retained request list at this activity instance.
            final Fragment requestListFragment = getSupportFragmentManager().findFragmentByTag("help_center_my_requests");
            if (requestListFragment instanceof RequestListFragment) {
                ((RequestListFragment) requestListFragment).setRequestLoadingListener(createRequestLoadingListener());
            }
        }

        // Hook up the layout change observer to listen for resize events.
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Toolbar visibility handler
     */
    private void updateToolbarStatus() {
        if (mToolbarHolder != null) {
            switch (mCurrentSelectedFragment) {
                case "help_center_contact_us":
                    final String contactUsTitle = getResources().getString(R.string.contact_us);
                    setToolbarTitle(contactUsTitle);
                    final SafeMobileSettings safeMobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                    if (safeMobileSettings.isAttachmentsEnabled() && safeMobileSettings.getMaxAttachmentSize() > 0) {
                        setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
                    } else {
                        setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                    }
                    break;
                case "help_center_my_requests":
                    final String myTicketsTitle = getResources().getString(R.string.my_tickets);
                    setToolbarTitle(myTicketsTitle);
                    setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                    break;
                case "help_center_landing_page":
                default:
                    setToolBarVisibility(View.GONE, View.GONE, View.GONE);
                    break;
            }
        }
    }

    /**
     * Sets the help center toolbar container's visibility.
     *
     * @param statusBarVisibility The `help_center_toolbar_container` view's target visibility.
     * @param sendButtonVisibility The `send_button` view's target visibility.
     * @param attachmentsButtonVisibility The `attachments_button` view's target visibility.
     */
    private void setToolBarVisibility(final int statusBarVisibility, final int sendButtonVisibility, final int attachmentsButtonVisibility) {
        mToolbarHolder.setVisibility(statusBarVisibility);
        mToolbarSendButton.setVisibility(sendButtonVisibility);
        mToolbarAttachmentsButton.setVisibility(attachmentsButtonVisibility);

        if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_contact_us")) {
            mToolbarSendButton.setImageResource(R.drawable.ic_send_black_24dp);
        } else {
            mToolbarSendButton.setImageResource(R.drawable.ic_add_black_24dp);
        }
    }

    /**
     * Sets the help center toolbar title view's title value.
     *
     * @param sceneTitle The toolbar title's actual value. If it is `null` or empty, it will leave
     *                   the title view's text intact.
     */
    private void setToolbarTitle(final String sceneTitle) {
        if (mToolbarTitle != null && !TextUtils.isEmpty(sceneTitle))
            mToolbarTitle.setText(sceneTitle);
    }

    /**
     * Loads a Fragment within the Help Center layout as well as applies UI changes that are needed for that
     * specific Fragment as well as add it to the backstack so that it can be navigated to via a back press.
     *
     * @param newFragment The Fragment that needs to loaded onto the activity.
     * @param launchHelpCenterHomeFragment determines whether the current Fragment is popped off the back stack
     *                                     before the new Fragment is launched.
     */
    protected void launchHelpCenterFragment(String newFragment, boolean launchHelpCenterHomeFragment) {
        Fragment fragment;
        final FragmentManager fragmentManager = getSupportFragmentManager();

        switch (newFragment) {
            case "help_center_contact_us":
                if (!(isZendeskSdkAvailable())) {
                    // Do not proceed with launching the Fragment since there is something wrong
                    // with the Zendesk SDK. User will be shown an error dialog with the option to
                    // close the help center.
                    return;
                }

                // Set flag to indicate that the Contact Us Fragment is being shown.
                sIsShowingNonBfgActivity = false;

                // Prepare the New Contact Us Fragment.
                fragment = new bfgHelpCenterContactUsFragment();
                mCurrentSelectedFragment = "help_center_contact_us";
                break;
            case "help_center_my_requests":
                if (!(isZendeskSdkAvailable())) {
                    // Do not proceed with launching the Fragment since there is something wrong
                    // with the Zendesk SDK. User will be shown an error dialog with the option to
                    // close the help center.
                    return;
                }

                // Set flag to indicate that the My Request Fragment is being shown.
                sIsShowingNonBfgActivity = true;

                // Prepare the New RequestList Fragment.
                fragment = new RequestListFragment();
                ((RequestListFragment) fragment).setRequestLoadingListener(createRequestLoadingListener());

                mCurrentSelectedFragment = "help_center_my_requests";

                break;
            case "help_center_landing_page":
            default:
                // Set flag to indicate that the Help Center Home Fragment is being shown.
                sIsShowingNonBfgActivity = false;

                mCurrentSelectedFragment = "help_center_landing_page";

                // Prepare the new Help Center Home Fragment.
                fragment = new bfgHelpCenterHomeFragment();
                break;
        }

        // Pass in flag to indicate if we're on the `bfgHelpCenterActivity` or a non BFG Activity.
        bfgManagerInternal.setIsShowingNonBfgActivity(sIsShowingNonBfgActivity);

        // Update the toolbar status Visibility & Title
        updateToolbarStatus();

        // Retain the new Fragment's instance across configuration changes.
        fragment.setRetainInstance(true);

        // Proceed to display the newly initialized Help Center Fragment.
        if (launchHelpCenterHomeFragment) {
            // Remove the current Fragment from the back stack
            fragmentManager.popBackStackImmediate();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, newFragment)
                .addToBackStack(newFragment).commit();
    }

    private RequestLoadingListener createRequestLoadingListener() {
        return new RequestLoadingListener() {
            @Override
            public void onLoadStarted() {
                // List loading started.
                bfgLog.d(TAG, "Loading List of requests");
            }

            @Override
            public void onLoadFinished(int requestListCount) {
                // Request list loaded successfully
                bfgLog.d(TAG, "Request List loaded successfully");
            }

            @Override
            public void onLoadError(ErrorResponse errorResponse) {
                //Print out error information
                bfgLog.e(TAG,
                        "Request List Load Error::" +
                        "\nError Status: " + errorResponse.getStatus() +
                        "\nError Reason: " + errorResponse.getReason() +
                        "\nError Body: " + errorResponse.getResponseBody());

                final DialogInterface.OnClickListener loadRequestsErrorActionListener = null;
                showErrorAlertDialog(getString(R.string.error_header), getString(R.string.load_request_error_dialogue), null, loadRequestsErrorActionListener);
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (mBfgHelpCenterMenuOptionsClickListener != null) {
            // Notify the listener that back was pressed
            mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(0);
        }

        final int fragmentsOnBackStack = getSupportFragmentManager().getBackStackEntryCount();

        // If the only Fragment that is on the screen, the Help Center Home Fragment, finish the activity.
        // Otherwise, remove current Fragment and show previous Fragment.
        if (fragmentsOnBackStack > 1) {
            if (fragmentsOnBackStack == 2) {
                mCurrentSelectedFragment = "help_center_landing_page";
            }

            // Update the toolbar status Visibility & Title
            updateToolbarStatus();

            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pass in flag to indicate if we're on the `bfgHelpCenterActivity` or a non BFG Activity.
        bfgManagerInternal.setIsShowingNonBfgActivity(sIsShowingNonBfgActivity);

        // Update the toolbar status Visibility & Title
        updateToolbarStatus();
    }

    /**
     * Shows an error dialog with the specified message to the user.
     *
     * @param message The actual error dialog message.
     */
    protected void showErrorAlertDialog(CharSequence message) {
        showErrorAlertDialog(getString(R.string.error_header), message, null, null);
    }

    /**
     * Shows an error dialog with the specified message to the user and the ability to perform
     * particular actions on the dialog's dismiss or pressed events.
     *
     * @param title The dialog title.
     * @param message The actual error dialog message.
     */
    protected void showErrorAlertDialog(CharSequence title, CharSequence message, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnClickListener okButtonClickedListener) {
        final AlertDialog errorDialog = new AlertDialog.Builder(bfgHelpCenterActivity.this)
                .setCancelable(true)
                .setTitle((TextUtils.isEmpty(title))? "" : title)
                .setMessage((TextUtils.isEmpty(message))? "" : message)
                .setOnDismissListener(onDismissListener)
                .setPositiveButton(getResources().getString(R.string.ok), okButtonClickedListener)
                .show();

        encapsulateDialogWindow(errorDialog);
    }

    /**
     * Sets the flag to indicate if the `bfgHelpCenterActivity` Activity is showing an
     * activity outside of this bfg library.
     *
     * @param isShowingNonBfgActivity flag to indicate whether we are showing the bfg Activity
     *                                or a non bfg one.
     */
    protected void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
        sIsShowingNonBfgActivity = isShowingNonBfgActivity;
    }

    /**
     * Spawns a dialog that is actually within the bounds of the parent activity. This will
     * prevent any instances where the activity's content assumes too much extra space once
     * a dialog is spawned.
     *
     * @param dialog dialog to set bounds for.
     */
    protected void encapsulateDialogWindow(Dialog dialog) {
        // Encapsulate window on the activity's view
        if (dialog.getWindow() != null && dialog.getWindow().getAttributes() != null) {
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }
    }

    protected void setBfgHelpCenterMenuOptionsClickListener(bfgHelpCenterMenuOptionsClickListener listener) {
        mBfgHelpCenterMenuOptionsClickListener = listener;
    }

    /**
     * Checks whether or not the Zendesk SDK is initialized AND that the SDK mobile settings are
     * available. This method will be used for determining whether or not certain Zendesk SDK
     * classes or methods may be called. The user will be shown a dialog stating that there is a
     * problem with the Help Center and be shown the option to close it.
     *
     * @return boolean that indicates whether or not the Zendesk SDK is available for use.
     */
    protected boolean isZendeskSdkAvailable() {
        boolean isZendeskSdkAvailable;
        if (!ZendeskConfig.INSTANCE.isInitialized() || !ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings()) {
            bfgLog.w(TAG, "Zendesk SDK is not initialized yet, or mobile SDK settings are not yet available. Closing help center.");
            final DialogInterface.OnDismissListener genericErrorDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    bfgHelpCenterActivity.this.finish();
                }
            };
            showErrorAlertDialog(null, getString(R.string.generic_error_dialogue), genericErrorDismissListener, null);
            isZendeskSdkAvailable = false;
        } else {
            isZendeskSdkAvailable = true;
        }

        return isZendeskSdkAvailable;
    }

    protected interface bfgHelpCenterMenuOptionsClickListener {
        void onMenuOptionClicked(int buttonClickedIndex);
    }
}

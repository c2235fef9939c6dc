/*
 * Shows the help center landing screen inside bfgHelpCenterActivity and routes its buttons. Close
 * finishes the host activity; every other button first checks internet reachability, then either
 * opens the Zendesk SupportActivity for articles or asks the host to swap in the my-requests or
 * contact-us fragment. Creating the view requests Zendesk mobile settings when none are stored,
 * and replaces the header icon if the app defines an override drawable. Resuming clears the host's
 * non-bfg flag and hides the soft keyboard. Every path casts getActivity() to
 * bfgHelpCenterActivity, so the fragment must be hosted there.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgZendeskManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.ContactUsButtonVisibility;
import com.zendesk.sdk.support.SupportActivity;

public class bfgHelpCenterHomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = bfgHelpCenterHomeFragment.class.getSimpleName();

    private View mRootView;
    private Context mContext;

    private ImageButton mCloseButton;

    private Button mHelpArticles;
    private Button mMyTickets;
    private TextView mContactUs;

    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * empty.
     */
    public bfgHelpCenterHomeFragment() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_help_center_landing, container, false);

        // Kept for launching SupportActivity later, since the articles button needs a Context to
        // start it from.
        mContext = mRootView.getContext();

        initializeViews();

        // Fetch mobile config settings in case they were not fetched before
        if (!ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings()) {
            // This only starts the fetch; if settings are still missing when a button is tapped,
            // the host's isZendeskSdkAvailable shows the error dialog instead.
            bfgZendeskManager.fetchZendeskMobileSettings();
        }

        return mRootView;
    }

    private void initializeViews() {
        mCloseButton = (ImageButton) mRootView.findViewById(R.id.close_button);

        mHelpArticles = (Button) mRootView.findViewById(R.id.btn_help_articles);

        mMyTickets = (Button) mRootView.findViewById(R.id.btn_my_tickets);

        mContactUs = (TextView) mRootView.findViewById(R.id.contact_us);

        mCloseButton.setOnClickListener(this);
        mHelpArticles.setOnClickListener(this);
        mMyTickets.setOnClickListener(this);
        mContactUs.setOnClickListener(this);

        checkForHeaderIconOverride();
    }

    @Override
    public void onClick(View view) {
        // Checked before the reachability test so the user can still leave the help center while
        // offline.
        if (view.getId() == R.id.close_button) {
            getActivity().finish();
            return;
        }

        // 0 means no internet connection is reachable
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            // With a null listener the OK button only dismisses the dialog, and the user stays on
            // the landing page.
            final DialogInterface.OnClickListener noConnectionListener = null;
            ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.error_header), getString(R.string.no_connection), null, noConnectionListener);
            return;
        }

        if (view.getId() == R.id.btn_help_articles) {

            // A false result means the host has already shown an error dialog whose dismissal
            // finishes the activity, so this method only has to stop.
            if (!((bfgHelpCenterActivity) getActivity()).isZendeskSdkAvailable()) {
                // Do not proceed with current operation since there is something wrong with the Zendesk SDK.
                return;
            }

            // Need to override flag here just in case the app returns out to the bfgHelpCenterActivity
            // and then subsequently closes it.
            bfgManagerInternal.setIsShowingNonBfgActivity(true);
            // SupportActivity is a separate screen, which is why the flag above is set to true
            // first. It opens with the contact-us button off, categories collapsed and no
            // conversations menu.
            new SupportActivity.Builder()
                    .withContactUsButtonVisibility(ContactUsButtonVisibility.OFF)
                    .withCategoriesCollapsed(true)
                    .showConversationsMenuButton(false)
                    .show(mContext);
        } else if (view.getId() == R.id.btn_my_tickets) {
            ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_my_requests", false);
        } else if (view.getId() == R.id.contact_us) {
            ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_contact_us", false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Pass in flag to indicate if we're on the `bfgHelpCenterActivity` or a non BFG Activity.
        ((bfgHelpCenterActivity) getActivity()).setIsShowingNonBfgActivity(false);

        // Hide keyboard
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is null while the view is detached, so the keyboard is hidden only when
        // a token exists.
        if (getView() != null && getView().getWindowToken() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void checkForHeaderIconOverride() {
        try {
            // Looks up a drawable named zendesk_landing_page in the app's own package; 0 means the
            // app defines none.
            final int headerIconResourceId = getResources().getIdentifier("zendesk_landing_page", "drawable", getActivity().getApplication().getPackageName());

            if (headerIconResourceId == 0) {
                // Keep the default header icon from the layout
                bfgLog.debug(TAG, "Header icon override resource not found. Using the default header icon for the landing page.");
            } else {
                // Set the header icon to be the override value.
                bfgLog.debug(TAG, "Header icon override resource found. Attempting to replace default header icon.");
                final Drawable headerIconResource = ContextCompat.getDrawable(getActivity(), headerIconResourceId);
                if (headerIconResource != null) {
                    ((ImageView) mRootView.findViewById(R.id.iv_header_icon)).setImageDrawable(headerIconResource);
                } else {
                    bfgLog.e(TAG, "Unable to resolve override header icon. Using the default header icon for the landing page.");
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving the layout's default header icon in
            // place.
            bfgLog.e(TAG, "Exception occurred while attempting to override Landing Page header icon: " + e.getLocalizedMessage());
        }
    }
}

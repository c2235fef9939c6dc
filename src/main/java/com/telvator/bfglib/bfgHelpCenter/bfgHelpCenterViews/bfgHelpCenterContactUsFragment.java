/*
 * Shows a support contact form with name, email, birth year, subject, description and image
 * attachments, and submits it as a Zendesk request. onCreateView inflates the layout and wires the
 * fields, the attachment upload helper and a menu listener on the host activity. That listener
 * resets the form, opens an image chooser, or validates and submits. Submission checks
 * connectivity, the required fields, the email format and an age worked out from the birth year,
 * then updates the anonymous identity and sends a CreateRequest with custom fields and upload
 * tokens. Field values carry over between pause and resume through a static cache written in
 * onPause and read and cleared in onResume.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgMontserratSemiBoldViews;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgYearPickerListViewAdapter;
import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every cast of getActivity() in this class assumes the host is a bfgHelpCenterActivity, and
 * several happen inside callbacks, so the fragment must still be attached when they run.
 */
public class bfgHelpCenterContactUsFragment extends Fragment {
    private static final String TAG = bfgHelpCenterContactUsFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the fragment and outlives any single one.
     * isEmpty stays true until storeFieldValues writes a snapshot, and goes back to true once
     * restoreFieldValues or resetCache consumes it.
     */
    private static FieldValuesCache sCachedFieldValues = new FieldValuesCache();
    private static class FieldValuesCache {
        public boolean isEmpty = true;
        public String name;
        public String email;
        public String subject;
        public String description;
        /**
         * Holds a reference to the fragment's own attachments map, keyed by file name, rather than
         * a copy, so later changes to that map show through here.
         */
        public Map<String, BelvedereResult> currentSelectedAttachments;
        public String birthYear;
    }

    private View mRootView;

    private View mNameFieldContainer;
    private View mEmailFieldContainer;
    private View mBirthYearFieldContainer;
    private View mSubjectFieldContainer;
    private View mDescriptionFieldContainer;

    private EditText mNameField;
    private EditText mEmailField;
    private EditText mBirthYearField;
    private EditText mSubjectField;
    private EditText mDescriptionField;

    /**
     * These listeners and the upload helper are created only while null, so a retained instance
     * reuses them each time the view is rebuilt.
     */
    private AttachmentContainerHost.AttachmentContainerListener attachmentContainerListener;
    private AttachmentContainerHost attachmentContainerHost;
    private ImageUploadHelper imageUploadService;
    private ImageUploadHelper.ImageUploadProgressListener imageUploadProgressListener;
    private BelvedereCallback<List<BelvedereResult>> imagesExtracted;
    /**
     * Keyed by file name, so picking the same file again does not add a second entry. Read back by
     * storeFieldValues and restoreFieldValues.
     */
    private Map<String, BelvedereResult> mCurrentSelectedAttachments = new HashMap<>();

    private Context mContext;
    private ProgressDialog mLoadingIndicator;
    /**
     * Holds the ID of a field container, not of the EditText inside it; requestCurrentFocus
     * resolves the EditText from it. A negative value (-1) means no field should get focus and the
     * keyboard should stay hidden.
     */
    private int mCurrentFocusedContainerId;

    /**
     * Birth year as text; it defaults to mCurrentYear when empty and is parsed for the age check
     * on submit.
     */
    private String mBirthYear;

    /**
     * Lets a failed submission retry once. onError reads the flag and clears it before retrying,
     * so a second failure shows the error dialog instead of looping. The 'done' and 'reset'
     * options and a successful submit set it back to true.
     */
    private boolean mShouldRetrySubmission = false;
    /**
     * Captured once when the instance is built. Both the year picker's row index and the age check
     * are measured from this value.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_help_center_contact_us, container, false);
        mContext = mRootView.getContext();

        // Keeps this fragment object across configuration changes, so fields such as
        // imageUploadService, the listeners, mBirthYear and mCurrentFocusedContainerId survive
        // while onCreateView rebuilds the views.
        setRetainInstance(true);

        initializeViews();

        // Only a fresh start targets the name field; otherwise the focus target already held in
        // the field is kept.
        if (savedInstanceState == null) {
            mCurrentFocusedContainerId = R.id.name_field;
        }

        return mRootView;
    }

    /**
     * Order matters: the containers must be found first because both initializeContactUsRows and
     * initializeContactUsEntryFields look inside them.
     */
    private void initializeViews() {
        mNameFieldContainer = mRootView.findViewById(R.id.name_field);
        mEmailFieldContainer = mRootView.findViewById(R.id.email_field);
        mBirthYearFieldContainer = mRootView.findViewById(R.id.birth_year_field);

        mSubjectFieldContainer = mRootView.findViewById(R.id.subject_field);
        mDescriptionFieldContainer = mRootView.findViewById(R.id.description_field);

        initializeContactUsRows();
        initializeAttachmentsTool();
        // Registers with the activity, so it needs getActivity() to be non-null while the view is
        // being created.
        attachMenuOptionsEventListener();
    }

    private void initializeContactUsRows() {
        setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
        setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
        setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));

        setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
        setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));

        initializeContactUsEntryFields();
    }

    /**
     * Appends a colon to the label text, for example "Name" becomes "Name:". A missing container
     * or label is skipped.
     */
    private void setContactUsFieldLabel(View container, String fieldName) {
        if (container != null) {
            TextView fieldLabel = (TextView) container.findViewById(R.id.field_label);

            if (fieldLabel != null) {
                fieldLabel.setText(fieldName.concat(":"));
            }
        }
    }

    /**
     * Each container holds its own field_entry view, so every lookup is scoped to its container to
     * get the right EditText. The editor action listeners form a next-field chain: name to email
     * to birth year, then subject to description.
     */
    private void initializeContactUsEntryFields() {
        mNameField = (EditText) mNameFieldContainer.findViewById(R.id.field_entry);
        mEmailField = (EditText) mEmailFieldContainer.findViewById(R.id.field_entry);
        mBirthYearField = (EditText) mBirthYearFieldContainer.findViewById(R.id.field_entry);

        mSubjectField = (EditText) mSubjectFieldContainer.findViewById(R.id.field_entry);
        mDescriptionField = (EditText) mDescriptionFieldContainer.findViewById(R.id.field_entry);

        if (mNameField != null) {
            mNameField.setHint(getString(R.string.name_label));
            mNameField.setInputType (InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Records this container as the focus target when the field is touched, so focus can
            // be restored on resume.
            mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
            mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
        }

        if (mEmailField != null) {
            mEmailField.setHint(getString(R.string.email_label));
            mEmailField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
            // The next field is the birth year, so the listener opens the year picker instead of
            // moving focus.
            mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
        }

        if (mBirthYearField != null) {
            // Set default selected year to current year
            if (TextUtils.isEmpty(mBirthYear)) {
                mBirthYear = Integer.toString(mCurrentYear);
            }

            // Restores the retained or default year into the new view after a rebuild.
            mBirthYearField.setText(mBirthYear);
            mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_drop_down_black_24dp, 0);
            // Not focusable and no cursor, so the soft keyboard does not open; a click opens the
            // picker, and the drop-down arrow drawn on the right marks it as a picker.
            mBirthYearField.setFocusable(false);
            mBirthYearField.setClickable(true);
            mBirthYearField.setCursorVisible(false);
            mBirthYearField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded so requestCurrentFocus knows to leave this field alone, since it
                    // cannot take text focus.
                    mCurrentFocusedContainerId = R.id.birth_year_field;
                    showBirthYearPicker();
                }
            });
        }

        if (mSubjectField != null) {
            mSubjectField.setHint(getString(R.string.subject_label));
            mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
            mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
        }

        // Description is the last field, so it gets no next-field editor action listener.
        if (mDescriptionField != null) {
            mDescriptionField.setHint(getString(R.string.description_label));
            // A weight of 1.0 lets the description take the remaining space of its LinearLayout
            // parent.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            mDescriptionField.setLayoutParams(param);
            mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
            mDescriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    /**
     * Wires the Zendesk attachment views to an ImageUploadHelper. The listener and helper objects
     * persist across view rebuilds, but the container host is looked up fresh each time and gets
     * the helper's state. imagesExtracted receives picked files and starts their upload.
     */
    private void initializeAttachmentsTool() {
        if (attachmentContainerListener == null) {
            attachmentContainerListener = new AttachmentContainerHost.AttachmentContainerListener() {
                @Override
                public void attachmentRemoved(File file) {
                    // The attachment has been removed, we must inform the uploadHelper.
                    imageUploadService.removeImage(file);

                    // Uses the same file-name key that imagesExtracted used when it added the
                    // entry.
                    mCurrentSelectedAttachments.remove(file.getName());
                }

            };
        }

        attachmentContainerHost = (AttachmentContainerHost) mRootView.findViewById(com.zendesk.sdk.R.id.contact_fragment_attachments);
        attachmentContainerHost.setState(imageUploadService);
        attachmentContainerHost.setAttachmentContainerListener(attachmentContainerListener);

        if (imageUploadProgressListener == null){
            imageUploadProgressListener = new ImageUploadHelper.ImageUploadProgressListener() {
                @Override
                public void allImagesUploaded(Map<File, UploadResponse> successfulUploads) {
                    // Closes the indicator opened when the file chooser was launched.
                    dismissLoadingIndicator();
                }

                @Override
                public void imageUploaded(UploadResponse response, BelvedereResult file) {
                    // Set the attachment to have been uploaded
                    attachmentContainerHost.setAttachmentUploaded(file.getFile());
                }

                @Override
                public void imageUploadError(ErrorResponse error, BelvedereResult file) {
                    bfgLog.e(getClass().getSimpleName(), String.format(Locale.US, "Image upload error; Reason: %s, Status: %s, isHttpError: %s", error.getReason(), error.getStatus(), error.isHTTPError()));
                    dismissLoadingIndicator();

                    // Drops the failed file from the map and from the container so a later restore
                    // does not send it again.
                    mCurrentSelectedAttachments.remove(file.getFile().getName());
                    // Remove the attachment
                    if (attachmentContainerHost != null){
                        attachmentContainerHost.removeAttachment(file.getFile());
                    }

                    ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.generic_error_dialogue));
                }
            };
        }

        if (imageUploadService == null) {
            // The first call builds the helper with the progress listener and the SDK's upload
            // provider; later calls keep the helper and its uploads and only swap in the current
            // listener.
            imageUploadService = new ImageUploadHelper(imageUploadProgressListener, ZendeskConfig.INSTANCE.provider().uploadProvider());
        }
        else {
            // Re-attach the progress listener to the existing upload helper
            imageUploadService.setImageUploadProgressListener(imageUploadProgressListener);
        }

        imagesExtracted = new BelvedereCallback<List<BelvedereResult>>() {
            @Override
            public void success(List<BelvedereResult> files) {
                // File selected successfully, processed, and placed on disk for us to pick up. Begin uploading.
                for (BelvedereResult result: files) {
                    // Only the first result for a file name goes into the map, but the whole list,
                    // duplicates included, is still passed on for processing and upload.
                    if (!mCurrentSelectedAttachments.containsKey(result.getFile().getName())) {
                        mCurrentSelectedAttachments.put(result.getFile().getName(), result);
                    }
                }

                SafeMobileSettings storedSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                // Hands the files to the SDK helper, which uses the stored mobile settings,
                // uploads through imageUploadService and shows them in attachmentContainerHost.
                AttachmentHelper.processAndUploadSelectedFiles(files, imageUploadService, getActivity(), attachmentContainerHost, storedSettings);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The loading indicator was shown when the file chooser was opened. If files were picked,
        // hand them to Belvedere for upload; otherwise dismiss the indicator right away.
        if (requestCode == 1602 &&
                resultCode == Activity.RESULT_OK && data != null) {

            // Request code 1602 must match the one used by startActivityForResult in the 'add
            // file' menu handler.
            final Belvedere belvedere = ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext());
            belvedere.getFilesFromActivityOnResult(requestCode, resultCode, data, imagesExtracted);
        } else {
            dismissLoadingIndicator();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((bfgHelpCenterActivity) getActivity()).setIsShowingNonBfgActivity(false);

        // Restores only when onPause left a snapshot; restoreFieldValues then clears it.
        if (!sCachedFieldValues.isEmpty) {
            restoreFieldValues();
        }

        requestCurrentFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Snapshots the form so onResume can put it back, including after a rebuild of the
        // fragment.
        storeFieldValues();
    }

    /**
     * Changes only an anonymous identity: it builds a new one with the given email and keeps the
     * old name if it has one. A missing or non-anonymous identity is left as it is and only
     * logged. The caller passes the email trimmed and lower-cased.
     */
    private void updateIdentity(String email) {
        // Update existing identity to add email to anonymous identity
        bfgLog.d(TAG, "Updating existing anonymous identity with an email address");
        Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();

        if (identity != null && identity instanceof AnonymousIdentity) {
            AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;

            AnonymousIdentity.Builder newIdentity = new AnonymousIdentity.Builder();
            newIdentity.withEmailIdentifier(email);

            if (StringUtils.hasLength(anonymousIdentity.getName())) {
                newIdentity.withNameIdentifier(anonymousIdentity.getName());
            }

            ZendeskConfig.INSTANCE.setIdentity(newIdentity.build());
        }
        else {
            bfgLog.d("FacebookSDK", "No valid identity found ");
        }
    }

    /**
     * Row i of the list stands for year mCurrentYear - i. With current year Y and a stored birth
     * year of Y - 30, row 30 starts checked. mCurrentYear is passed as the fallback when
     * mBirthYear cannot be parsed.
     */
    private void showBirthYearPicker() {
        int currentSelectedYear = bfgTextUtils.parseInt(mBirthYear, mCurrentYear);

        AlertDialog.Builder birthYearSelectionDialogBuilder = new AlertDialog.Builder(getActivity());

        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView titleView = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(mContext);

        birthYearSelectionDialogBuilder.setSingleChoiceItems(
                new bfgYearPickerListViewAdapter(mContext, currentSelectedYear),
                (mCurrentYear - currentSelectedYear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Maps the row back to a year; row 0 is mCurrentYear.
                        mBirthYear = String.valueOf(mCurrentYear - i);
                        mBirthYearField.setText(mBirthYear);
                        dialogInterface.dismiss();

                        // Picking a year moves focus on to the subject field.
                        onYearPickerDismissed();
                    }
                });

        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding((int) getResources().getDimension(R.dimen.year_picker_title_padding_left), (int) getResources().getDimension(R.dimen.year_picker_title_padding_top),0,0);
        titleView.setText(getResources().getString(R.string.pick_birth_year_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        titleView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        birthYearSelectionDialogBuilder.setCustomTitle(titleView);

        // Hides the keyboard so it does not cover the dialog.
        bfgKeyboardUtils.hideSoftKeyboard(getActivity());
        birthYearSelectionDialogBuilder.show();
    }

    /**
     * Clears every text field, sets the birth year back to the current year, starts a new empty
     * attachments map, then clears the cache so the next onResume does not restore the old values.
     */
    private void resetFieldValues() {
        if (mNameField != null) {
            mNameField.setText("");
        }

        if (mEmailField != null) {
            mEmailField.setText("");
        }

        if (mSubjectField != null) {
            mSubjectField.setText("");
        }

        if (mDescriptionField != null) {
            mDescriptionField.setText("");
        }

        if (mBirthYearField != null) {
            mBirthYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
            mBirthYearField.setText(mBirthYear);
        }

        // A new map is assigned instead of clearing the old one in place.
        mCurrentSelectedAttachments = new HashMap<>();

        resetCache();
    }

    /**
     * Marks the cache as filled even when every field is empty. Text is stored trimmed, and the
     * attachments map is stored by reference.
     */
    private void storeFieldValues() {
        sCachedFieldValues.isEmpty = false;

        if (mNameField != null) {
            sCachedFieldValues.name = mNameField.getText().toString().trim();
        }

        if (mEmailField != null) {
            sCachedFieldValues.email = mEmailField.getText().toString().trim();
        }

        if (mSubjectField != null) {
            sCachedFieldValues.subject = mSubjectField.getText().toString().trim();
        }

        if (mDescriptionField != null) {
            sCachedFieldValues.description = mDescriptionField.getText().toString().trim();
        }

        if (mBirthYearField != null) {
            sCachedFieldValues.birthYear = mBirthYearField.getText().toString().trim();
        }

        sCachedFieldValues.currentSelectedAttachments = mCurrentSelectedAttachments;
    }

    /**
     * Writes the cached values back into the views. An empty cached birth year falls back to the
     * current year.
     */
    private void restoreFieldValues() {

        if (mNameField != null) {
            mNameField.setText(TextUtils.isEmpty(sCachedFieldValues.name) ? "" : sCachedFieldValues.name);
        }

        if (mEmailField != null) {
            mEmailField.setText(TextUtils.isEmpty(sCachedFieldValues.email) ? "" : sCachedFieldValues.email);
        }

        if (mSubjectField != null) {
            mSubjectField.setText(TextUtils.isEmpty(sCachedFieldValues.subject) ? "" : sCachedFieldValues.subject);
        }

        if (mDescriptionField != null) {
            mDescriptionField.setText(TextUtils.isEmpty(sCachedFieldValues.description) ? "" : sCachedFieldValues.description);
        }

        if (mBirthYearField != null) {
            mBirthYear = TextUtils.isEmpty(sCachedFieldValues.birthYear) ? Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) : sCachedFieldValues.birthYear;
            mBirthYearField.setText(mBirthYear);
        }

        // The same map means this instance already holds these attachments, so nothing is re-sent.
        // A different map comes from another instance and is replayed through imagesExtracted. Its
        // entries are already present, so only the upload runs again.
        boolean attachmentsAlreadyHeld = sCachedFieldValues.currentSelectedAttachments == mCurrentSelectedAttachments;
        mCurrentSelectedAttachments = sCachedFieldValues.currentSelectedAttachments;
        if (!attachmentsAlreadyHeld && imagesExtracted != null && mCurrentSelectedAttachments.size() > 0) {
            imagesExtracted.success(new ArrayList<>(mCurrentSelectedAttachments.values()));
        }

        // Consumes the snapshot so it is restored only once.
        resetCache();
    }

    /**
     * Static because the cache is static. Nulling the attachments drops the cache's hold on the
     * map.
     */
    private static void resetCache() {
        sCachedFieldValues.isEmpty = true;

        sCachedFieldValues.name = null;
        sCachedFieldValues.email = null;
        sCachedFieldValues.subject = null;
        sCachedFieldValues.description = null;
        sCachedFieldValues.birthYear = null;
        sCachedFieldValues.currentSelectedAttachments = null;
    }

    /**
     * Builds a CreateRequest from the form and posts it. On a retry after a 422, isFieldErrorRetry
     * is true and only the name custom field is sent instead of the full set from addCustomFields.
     * The callback handles success, one retry, and the final error dialog.
     */
    private void sendFeedback(boolean isFieldErrorRetry) {
        CreateRequest request = new CreateRequest();

        if (isFieldErrorRetry) {
            List<CustomField> customFields = new ArrayList<CustomField>();
            // Same field ID and value as the first entry added by addCustomFields.
            customFields.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
            request.setCustomFields(customFields);
        }
        else {
            // addCustomFields also passes the list to ZendeskConfig as a side effect.
            request.setCustomFields(addCustomFields());
        }

        request.setDescription(mDescriptionField.getText().toString().trim());
        request.setSubject(mSubjectField.getText().toString().trim());
        request.setTicketFormId(ZendeskConfig.INSTANCE.getTicketFormId());
        // Adds the SDK's device details as request metadata.
        request.setMetadata(new DeviceInfo(mContext).getDeviceInfoAsMapForMetaData());

        // Tags are set only when the mobile settings list at least one.
        if (ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags().size() > 0) {
            request.setTags(ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags());
        }

        // Tokens of the uploads the helper has finished; when null, the request goes without
        // attachments.
        List<String> attachments = imageUploadService.getUploadTokens();
        if (attachments != null) {
            request.setAttachments(attachments);
        }

        final RequestProvider requestProvider = ZendeskConfig.INSTANCE.provider().requestProvider();
        requestProvider.createRequest(request, new SafeZendeskCallback<CreateRequest>(new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest createRequest) {
                bfgLog.d(TAG, "Feedback submitted successfully");
                if (createRequest != null && createRequest.getId() != null) {
                    // Records one comment for the new request ID in the SDK's request storage.
                    ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(createRequest.getId(), 1);
                } else {
                    bfgLog.e(TAG, "Attempted to store a null request in callback");
                }

                // Reads the email before resetFieldValues clears the field; the lower-cased value
                // is saved under "help_center_last_used_email" and written out at once.
                bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
                bfgSettings.write();

                resetFieldValues();

                ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_my_requests", true);
                dismissLoadingIndicator();

                // Re-arms the single retry for the next submission.
                mShouldRetrySubmission = true;
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Read then cleared, so only one retry happens. The 'done' option sets the flag
                // true; a first failure clears it and retries; a second failure finds it false and
                // shows the error dialog.
                final boolean shouldRetrySubmission = mShouldRetrySubmission;
                mShouldRetrySubmission = false;

                if (errorResponse != null) {
                    final Integer errorCode = errorResponse.getStatus();
                    final String errorReason = errorResponse.getReason() == null ? "" : errorResponse.getReason();
                    final String errorDescription = getResources().getString(R.string.zendesk_generic_submission_error);

                    bfgLog.e(TAG, "Error occurred while submitting feedback: " +
                            "\nError Status: " + errorCode +
                            "\nError Reason: " + errorReason +
                            "\nError Body: " + errorDescription);

                    if (shouldRetrySubmission) {
                        boolean isFieldErrorRetry = false;
                        // After a 422 the retry is sent with only the name field. Other status
                        // codes are reported and retried with the full field set.
                        if (errorCode == 422){
                            // A 422 is treated as invalid custom field data: resubmit the
                            // feedback with only the name custom field.
                            isFieldErrorRetry = true;
                            bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
                        } else {
                            logZendeskSubmissionError(errorCode, errorReason, errorDescription);
                        }

                        sendFeedback(isFieldErrorRetry);
                    } else {
                        dismissLoadingIndicator();
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                    }
                } else {
                    // With no error response there is no status or reason, so only the generic
                    // description is reported.
                    logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));

                    if (shouldRetrySubmission) {
                        sendFeedback(false);
                    } else {
                        dismissLoadingIndicator();
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                    }
                }
            }
        }));
    }

    /**
     * Reports under the "zendeskError" event with just a description; the overload below adds the
     * status code and reason.
     */
    private void logZendeskSubmissionError(String errorDescription) {
        Hashtable<String, Object> errorData = new Hashtable<>();

        errorData.put("errorDescription", errorDescription);

        bfgReporting.sharedInstance().logGenericError("zendeskError", errorData);
    }

    private void logZendeskSubmissionError(int errorCode, String errorResponse, String errorDescription) {
        Hashtable<String, Object> errorData = new Hashtable<>();

        errorData.put("errorCode", errorCode);
        errorData.put("zendeskErrorResponse", errorResponse);
        errorData.put("errorDescription", errorDescription);

        bfgReporting.sharedInstance().logGenericError("zendeskError", errorData);
    }

    /**
     * Returns false so the EditText still handles the touch (focus, cursor); the listener only
     * records which container was touched.
     */
    private View.OnTouchListener generateCustomFieldTouchListener(final int containerId) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mCurrentFocusedContainerId = containerId;
                return false;
            }
        };
    }

    /**
     * Returns true only when it opens the birth year picker, which consumes the action. In every
     * other case it returns false and the default editor handling moves focus.
     */
    private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int nextFieldContainerId) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Tab key or the IME "next" action moves focus to the next field; the birth year
                // field opens its picker instead of taking focus.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    mCurrentFocusedContainerId = nextFieldContainerId;

                    if (mCurrentFocusedContainerId == R.id.birth_year_field && mBirthYearField != null) {
                        mBirthYearField.performClick();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * A negative ID keeps the keyboard hidden, as set before opening the chooser or submitting.
     * Otherwise the container's EditText gets focus and the keyboard, except the birth year field,
     * which is not focusable and is handled by its picker.
     */
    private void requestCurrentFocus() {
        if (mCurrentFocusedContainerId < 0) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        else {
            View currentFocusedContainer = mRootView.findViewById(mCurrentFocusedContainerId);

            if (currentFocusedContainer != null) {
                EditText currentFocusedEditText = (EditText) currentFocusedContainer.findViewById(R.id.field_entry);

                if (currentFocusedEditText != null && mCurrentFocusedContainerId != R.id.birth_year_field) {
                    currentFocusedEditText.requestFocus();
                    bfgKeyboardUtils.showSoftKeyboard(getActivity());
                }
            }
        }
    }

    /**
     * Collects the custom fields for a full submission and also hands them to ZendeskConfig.
     * Durations are turned into fractional strings: a session of 90000 ms gives "1.5" minutes and
     * 5400 s of playtime gives "1.5" hours. Spend is added only when non-null, and the last level
     * only when non-empty.
     */
    private List<CustomField> addCustomFields() {
        Float playerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
        String lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
        long sessionDurationInMilliseconds = bfgSettings.getLong("session_duration", 0L);
        String sessionDurationInMinutes = String.valueOf(sessionDurationInMilliseconds / 60000d);
        long totalPlaytimeInSeconds = bfgSettings.getLong("game_playtime", 0L);
        String totalPlaytimeInHours = String.valueOf(totalPlaytimeInSeconds / 3600d);
        // The first launch time in milliseconds becomes a Date so BFG_INSTALL_TIME_FORMAT can
        // format it.
        Date firstLaunchTimeInMilliseconds = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        List<CustomField> customFields = new ArrayList<CustomField>();

        customFields.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
        customFields.add(new CustomField(42265087L, bfgRave.sharedInstance().currentRaveId()));
        customFields.add(new CustomField(114097378474L, bfgSettings.getString("session_id", "")));
        customFields.add(new CustomField(114094160994L, "android " + Build.VERSION.RELEASE));
        customFields.add(new CustomField(114094159133L, Build.MODEL));
        customFields.add(new CustomField(114094159153L, bfgUtils.getAppVersionName()));
        customFields.add(new CustomField(48932648L, String.valueOf(bfgUtils.uid())));
        customFields.add(new CustomField(114094161034L, bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.format(firstLaunchTimeInMilliseconds)));

        if (playerSpend != null) {
            customFields.add(new CustomField(114094159393L, Float.toString(playerSpend)));
        }

        customFields.add(new CustomField(114094159193L, bfgRave.sharedInstance().getCurrentAuthenticatedPlugin()));

        if (!TextUtils.isEmpty(lastLevelPlayed)) {
            customFields.add(new CustomField(114094161074L, lastLevelPlayed));
        }

        customFields.add(new CustomField(114094161094L, sessionDurationInMinutes));
        customFields.add(new CustomField(114094159213L, totalPlaytimeInHours));

        ZendeskConfig.INSTANCE.setCustomFields(customFields);

        return customFields;
    }

    /**
     * Moves focus only if the subject field exists.
     */
    private void onYearPickerDismissed() {
        if (mSubjectField != null) {
            mCurrentFocusedContainerId = R.id.subject_field;
            requestCurrentFocus();
        }
    }

    /**
     * Runs when the COPPA failure dialog closes: clears the form, dismisses the dialog and leaves
     * the screen with a back press. It does nothing once the fragment is detached.
     */
    private void onCoppaDialogDismissed(DialogInterface dialogInterface) {
        if (getActivity() != null) {
            resetFieldValues();

            dialogInterface.dismiss();

            getActivity().onBackPressed();
        }
    }

    /**
     * The dialog is built once and reused. It cannot be cancelled by the user, so it stays up
     * until dismissLoadingIndicator runs. The transparent window background lets the custom
     * progress layout, set after show(), appear without a dialog frame.
     */
    private void showLoadingIndicator() {
        if (mLoadingIndicator == null) {
            mLoadingIndicator = new ProgressDialog(mContext);
            mLoadingIndicator.setCancelable(false);

            if (mLoadingIndicator.getWindow() != null) {
                mLoadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        mLoadingIndicator.show();
        mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);
        ((bfgHelpCenterActivity) getActivity()).encapsulateDialogWindow(mLoadingIndicator);
    }

    /**
     * Does nothing when the indicator was never created or is not showing, so callbacks may call
     * it freely.
     */
    private void dismissLoadingIndicator() {
        if (mLoadingIndicator != null && mLoadingIndicator.isShowing()) {
            mLoadingIndicator.dismiss();
        }
    }

    /**
     * Menu option IDs handled: 0 resets the form, 2 opens the image chooser, 3 validates and
     * submits. Any other ID is ignored.
     */
    private void attachMenuOptionsEventListener(){
        ((bfgHelpCenterActivity) getActivity()).setBfgHelpCenterMenuOptionsClickListener(new bfgHelpCenterActivity.bfgHelpCenterMenuOptionsClickListener() {
            @Override
            public void onMenuOptionClicked(int menuOptionId) {
                // Handle 'reset' button being clicked.
                if (menuOptionId == 0) {
                    resetFieldValues();
                    // A reset also re-arms the single submission retry.
                    mShouldRetrySubmission = true;

                } else if (menuOptionId == 2) {
                    // Handle 'add file' button being clicked.
                    bfgManagerInternal.setIsShowingNonBfgActivity(true);
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    // -1 makes requestCurrentFocus keep the keyboard hidden when the screen
                    // resumes after the chooser.
                    mCurrentFocusedContainerId = -1;

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // The chooser allows several images. Its result comes back to onActivityResult
                    // under request code 1602.
                    startActivityForResult(Intent.createChooser(intent, "Add Attachments"), 1602);
                    // Dismissed by onActivityResult when nothing was picked, or by the upload
                    // callbacks.
                    showLoadingIndicator();
                } else if (menuOptionId == 3) {
                    // Handle 'done' button being clicked.
                    mShouldRetrySubmission = true;

                    // Checks then run in order: network, required fields, email pattern, age. Age
                    // is mCurrentYear minus the birth year, so with current year Y a birth year of
                    // Y - 12 gives 12 and is blocked, while Y - 13 gives 13 and passes.
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    mCurrentFocusedContainerId = -1;

                    if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.error_header),
                                getString(R.string.no_connection), null, null);
                    }
                    else if (mNameField == null || TextUtils.isEmpty(mNameField.getText().toString().trim()) ||
                            mEmailField == null || TextUtils.isEmpty(mEmailField.getText().toString().trim()) ||
                            mSubjectField == null || TextUtils.isEmpty(mSubjectField.getText().toString().trim()) ||
                            mDescriptionField == null || TextUtils.isEmpty(mDescriptionField.getText().toString().trim())) {
                        // Required fields (name, email, subject & description) have not been filled out.
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.empty_field_error_dialogue));
                    }
                    else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString().trim()).matches()) {
                        // Configure email-related immediate-feedback error dialogue box.
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.invalid_email_warning));
                    }
                    else if (mCurrentYear - Integer.valueOf(mBirthYear) < 13) {
                        // Configure COPPA failure error dialogue box.
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.error_header), getResources().getString(R.string.coppa_failure_dialogue), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Both the dismiss and the click listeners route to the same
                                // handler.
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        });
                    }
                    else {
                        // User has passed COPPA check, submit user information to Zendesk
                        attachmentContainerHost.setAttachmentsDeletable(false);
                        // Stays up until sendFeedback's callbacks or the upload callbacks dismiss
                        // it.
                        showLoadingIndicator();

                        // The identity gets the lower-cased email before the request is created.
                        updateIdentity(mEmailField.getText().toString().trim().toLowerCase());

                        // false sends the full custom field set on the first attempt.
                        sendFeedback(false);
                    }
                }
            }
        });
    }

}

/*
 * Shows the current account and lets the user change its display name and profile picture. Edits
 * are staged in mPendingFields and mPendingSaveMode until saved. Saving checks the name, pushes
 * the display name change, uploads any staged picture, refetches the current user and then closes
 * the scene. Between onResume and onPause the scene observes current-user changes and redraws the
 * email label and picture. Pressing back discards staged edits when a save is pending, and closes
 * the scene otherwise.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as a current-user observer only from onResume to onPause, so userChanged runs only
 * while the scene is active.
 */
public class RaveAccountInfoScene extends ModalWindowScene implements
		RaveUsersManager.RaveCurrentUserObserver {

	private static final String PROFILE_PICTURE_FIELD = "profilePicture";
	private static final String SCREEN_NAME_FIELD = "screenName";

	private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
	public static final String SCENE_NAME = "AccountInfo";

	/**
	 * Staged edits keyed by field name. PROFILE_PICTURE_FIELD holds a local file path, and only
	 * cancel clears the map.
	 */
	private Map<String, String> mPendingFields = new HashMap<String, String>();
	/**
	 * Set when a picture is picked or a save starts, and reset when the push completes or on
	 * cancel. onBackPressed reads it to choose between cancel and finish.
	 */
	private boolean mPendingSaveMode = false;

	private TextView mEmailAddressLabel;

	private EditProfilePictureWidget mProfilePictureWidget;
	private Button mSaveAndCloseButton;
	/**
	 * Returned by getXmlResourceFileName, so a new name only affects layouts read after
	 * setXmlFilename is called.
	 */
	private String xmlFilename = "AccountInfoScene.xml";

	public RaveAccountInfoScene(Activity activity) {
		super(activity);
		// Tap handlers are bound in the constructor by the names the layout uses, "handleSignOut"
		// and "handleSave".
		addOnTapListeners();
	}

	public void setXmlFilename(String filename) {
		xmlFilename = filename;
	}

	@Override
	public void userChanged(Collection<String> changedKeys) {
		refreshControls();
	}

	@Override
	protected String getXmlResourceFileName() {
		return xmlFilename;
	}

	@Override
	protected String getCSSResourceFileName() {
		return "AccountScene.css";
	}

	@Override
	public void onSceneViewCreated(ViewGroup rootView) {

		mEmailAddressLabel = (TextView) findViewByXMLId("email-address-label");

		mSaveAndCloseButton = (Button) findViewByXMLId("save-button");

		// The picture widget is optional in the layout, so the picture handling here and in
		// updateProfilePicture is skipped when it is null.
		mProfilePictureWidget = findWidgetById(
				"profile-picture-widget", EditProfilePictureWidget.class);
		if (mProfilePictureWidget != null) {
			mProfilePictureWidget.setSceneContext(this);
			mProfilePictureWidget
					.setListener(new EditProfilePictureWidget.ProfilePictureListener() {
						@Override
						public void profilePictureSelected(String filename) {
							// Picking a picture only stages its local path and previews it. The
							// upload happens in saveProfile, after the display name push succeeds.
							mPendingFields.put(PROFILE_PICTURE_FIELD,
									filename);
							mPendingSaveMode = true;
							updateProfilePicture();
						}

						@Override
						public void onError(RaveException e) {
							// No-network errors get the connection dialog, other errors show their
							// messages, and a null exception shows nothing.
							if (e instanceof RaveNoNetworkException) {
								showNoConnectionDialog();
							} else if (e != null) {
								showErrorAlertDialog(e.getMessages());
							}
						}
					});
		}

		// This field holds the display name: it is filled from getDisplayName and saved through
		// setDisplayName.
		if (mEmailTextField != null) {
			mEmailTextField
					.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
							| InputType.TYPE_CLASS_TEXT);
			mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEmailTextField
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView,
								int actionid, KeyEvent event) {
							// Either an Enter key event or action id 6 clicks the save button.
							// Returning false leaves the event unconsumed.
							if ((event != null
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionid == 6)) {
								if (mSaveAndCloseButton != null) {
									mSaveAndCloseButton.performClick();
								}
							}
							return false;
						}
					});

			String scrName = null;

			if (MidaLor.getCurrentUser() != null) {
				scrName = MidaLor.getCurrentUser().getDisplayName();
			}

			// The cursor is placed after the prefilled name; an empty or missing name leaves the
			// field blank.
			if (!TextUtils.isEmpty(scrName)) {
				mEmailTextField.setText(scrName);
				mEmailTextField.setSelection(scrName.length());
			} else {
				mEmailTextField.setText("");
			}

			// A non-empty staged screen name replaces the text that was filled in from the current
			// user.
			if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {

				String name = mPendingFields.get(SCREEN_NAME_FIELD);

				if (!TextUtils.isEmpty(name)) {
					mEmailTextField.setText(name);
					mEmailTextField.setSelection(name.length());
				}
			}
		}

		updateLabels();
		updateProfilePicture();
		// Labels are first drawn from the cached user, then redrawn when updateCurrent completes,
		// whether or not it failed.
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				updateLabels();
			}
		});
	    addAutomationSupport();
	}

	private void addOnTapListeners() {
		addOnTapListener("handleSignOut", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getAuthFlowReporting().logUserTap("sign out");
                
				RaveSignOutScene signOutScene = new RaveSignOutScene(
						getActivity());
				signOutScene
						.setSceneCompleteListener(new BigFishSceneCompleteListener() {

							@Override
							public void onSceneComplete(
									RaveCallbackResult result,
									BigFishSignUpData signUpData, RaveException error) {
								// Successful sign-out closes this scene, an error is passed on
								// through raiseSceneCompleteEvent, and any other result is
								// ignored.
								switch (result) {
								case RESULT_SUCCESSFUL:
									finish();
									break;
								case RESULT_ERROR:
									raiseSceneCompleteEvent(result, signUpData,
											error);
									break;
								default:
									break;
								}
							}

						});
                
                getAuthFlowReporting().logSceneShown("sign out");
				signOutScene.show();
			}
		});

		addOnTapListener("handleSave", getSaveListener());
	}

	/**
	 * Protected so that a subclass can supply a different save action. The default logs the tap,
	 * then calls save.
	 */
	protected View.OnClickListener getSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		getAuthFlowReporting().logUserTap("profile", "save");
				save();
			}
		};
	}

	@Override
	public void onBackPressed() {
		if (mPendingSaveMode) {
			cancel();
		} else {
			finish();
		}
	}

	private void save() {

		// The network is checked first, so no name validation runs while offline.
		if (!MidaLor.isNetworkAvailable(getActivity())) {
			showNoConnectionDialog();

		} else {
			RaveUser user = MidaLor.usersManager.getCurrent();
			String newName = mEmailTextField.getText().toString().trim();

			// A guest who leaves the name empty just closes the scene and nothing is pushed.
			if (user.isGuest() && newName.isEmpty()) {
				finish();
			} else {
				// The 4 to 16 length rule applies only when the name differs from the current one,
				// ignoring case. With current name "Sam", "SAM" passes at 3 characters, "Bob"
				// fails, and "Bobby" (5) goes on to saveProfile.
				if (!newName.equalsIgnoreCase(MidaLor.getCurrentUser()
						.getDisplayName())
						&& (newName.length() < 4 || newName.length() > 16)) {
					// Marks the field as in error and shows the inline error view instead of
					// saving.
					sHasPrimaryEmailError = true;
					if (mInvalidEmailErrorDialog != null) {
						mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
					}
					updateTextBoxState(0, 2);
				} else {
					saveProfile();
				}
			}
		}
	}

	private void saveProfile() {

		RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
		String readme = mEmailTextField.getText().toString().trim();

		// Empty text leaves the display name unset on the change set.
		if (!TextUtils.isEmpty(readme)) {
			changes.setDisplayName(readme);
		}

		mPendingSaveMode = true;

		showRaveProgressDialog("Saving Profile", null);
		// The save runs as a chain: push name, upload staged picture, refetch user, finish. A
		// failure at any step dismisses the progress dialog, shows a dialog and leaves the scene
		// open.
		MidaLor.usersManager.pushUserChanges(changes,
				new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException e) {

						mPendingSaveMode = false;
						dismissRaveProgressDialog();
						
						if (e != null) {
							if (e instanceof RaveNoNetworkException) {
								showNoConnectionDialog();
							} else if (e.getErrorCode() == 440) {
								boolean foundSpecialCaseError = false;
								for(String reason : e.getMessages()) {
									if (reason.contains("email")) {
										showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
										foundSpecialCaseError = true;
										break;
									}
								}
								if (!foundSpecialCaseError) {
									showErrorAlertDialog(e.getLocalizedMessage());
								}
							} else {
								showErrorAlertDialog(e.getLocalizedMessage());
							}
							
							// Runs after any push error, once the dialog is shown.
							revertUser();
							
						} else if (mPendingFields
								.containsKey(PROFILE_PICTURE_FIELD)) {
							// The picture upload starts only after the name push succeeded without
							// error.
							showRaveProgressDialog("Uploading Profile Picture",
									null);
							mProfilePictureWidget.uploadPhoto(
									mPendingFields.get(PROFILE_PICTURE_FIELD),
									new RaveCompletionListener() {

										@Override
										public void onComplete(
												RaveException exception) {
											if (exception != null) {
												dismissRaveProgressDialog();
												if (exception instanceof RaveNoNetworkException) {
													showNoConnectionDialog();
												} else {
													showErrorAlertDialog(exception
															.getLocalizedMessage());
												}
											} else {
												// The open progress dialog gets a new message rather
												// than being reopened. The refetch callback
												// dismisses it.
												MidaLor
														.getProgress()
														.setMessage(
																"Updating Profile");
												MidaLor.usersManager
														.updateCurrent(new RaveCompletionListener() {
															@Override
															public void onComplete(
																	RaveException exception) {
																dismissRaveProgressDialog();
																if (exception == null) {
																	// The picture is redrawn from the refetched user
																	// before the scene finishes.
																	updateProfilePicture();
																	finishFlow();
																} else if (exception instanceof RaveNoNetworkException) {
																	showNoConnectionDialog();
																} else {
																	showErrorAlertDialog(exception
																			.getLocalizedMessage());
																}
															}
														});
											}
										}
									});
						} else {
							// Without a staged picture the scene closes as soon as the push
							// succeeds.
							finishFlow();
						}
					}
				});
	}

	private void finishFlow() {
		finish();
	}

	private void revertUser() {
	}

	/**
	 * Discards staged edits. The picture is redrawn only if one was staged, so the current user's
	 * picture replaces the preview.
	 */
	private void cancel() {
		mPendingSaveMode = false;
		boolean refreshProfilePic = false;

		if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
			refreshProfilePic = true;
		}

		mPendingFields.clear();

		updateLabels();
		if (refreshProfilePic) {
			updateProfilePicture();
		}

		clearFocus();
		closeSoftKeyboard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The observer is added here and removed in onPause, keeping the registration paired.
		MidaLor.usersManager.addCurrentUserObserver(this);
		refreshControls();
		updateUserInfo();
	}

	@Override
	public void onPause() {
		RaveLog.i(TAG, "onPause");
		super.onPause();
		MidaLor.usersManager.removeCurrentUserObserver(this);
        
        /*
         * We need to remove the authenticator you may have set here.
         */
        BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        // The connect plugin lookup can return null, so the authenticator is cleared only when a
        // plugin is found.
        if (bflp != null) {
        	bflp.setAuthenticator(null);
        }
	}

	private void updateUserInfo() {
		// Posted to the UI thread because it touches views and progress dialogs.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When nobody is logged in, only the email label is refreshed and no fetch runs.
				if (MidaLor.isLoggedIn() == false) {
					updateLabels();
				} else {
					// The progress dialog appears only when the scene is open, the user is unknown
					// or not a guest, and the network is up. Its cancel handler does nothing, and
					// the fetch below runs in every logged-in case.
					if (!isFinished()
							&& (MidaLor.getCurrentUser() == null || MidaLor
									.getCurrentUser().isGuest() == false)) {
						if (MidaLor.isNetworkAvailable(getActivity())) {
							showRaveProgressDialog("Getting user info",
									new RaveProgressDisplay.CancelHandler() {
										@Override
										public void onCancel() {

										}
									});
						}
					}

					MidaLor.usersManager
							.updateCurrent(new RaveCompletionListener() {
								public void onComplete(RaveException ex) {
									// Dismissal is called even when no dialog was shown.
									dismissRaveProgressDialog();
									if (ex != null) {
										RaveLog.e(TAG,
												"Error - " + ex.getMessage(), ex);

									} else {
										refreshControls();
									}
								};
							});

					// When online, controls are also redrawn at once from cached data, before the
					// fetch returns.
					if (MidaLor.isNetworkAvailable(getActivity())) {
						refreshControls();
					}
				}
			}
		});
	}

	private void refreshControls() {
		updateLabels();
		updateProfilePicture();
	}

	public void updateLabels() {
		// If the label or the current user is missing, the label keeps its old text.
		if (mEmailAddressLabel != null && MidaLor.getCurrentUser() != null) {
			mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());
		}
	}

	private void updateProfilePicture() {
		if (!isFinished() && mProfilePictureWidget != null
				&& MidaLor.getCurrentUser() != null) {
			ImageView profilePictureView = (ImageView) XMLSceneUtils.findXMLViewById(
					mProfilePictureWidget.getBuildingResultResult().view,
					"primary-profile-picture-view");
			String imageUrl = null;

			// A locally selected picture that is not yet uploaded takes precedence
			if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
				imageUrl = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
			}
			if (imageUrl == null) {
				imageUrl = MidaLor.getCurrentUser().getPictureURL();
			}
			// A loader failure is only printed, leaving the previous image in place.
			try {
				BigFishProfilePictureLoader profilePictureLoader = new BigFishProfilePictureLoader(
						getActivity(), profilePictureView);
				profilePictureLoader.loadProfilePicture(imageUrl);
			} catch (RaveException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go to the picture widget before the superclass gets them.
		if (mProfilePictureWidget != null) {
			mProfilePictureWidget.onActivityResult(requestCode, resultCode,
					data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    private void addAutomationSupport() {
    }
}

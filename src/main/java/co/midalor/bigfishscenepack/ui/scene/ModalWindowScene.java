package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.SwitchWidgetBuilder;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.xmlscene.LayoutFactory;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene of the pack in a modal window (ModalWindowWidget.xml, whose "content-view" holds the scene's XML): its
 * close button and the back key cancel it. It holds the sign-in forms' e-mail and password fields and their error
 * labels (ids login-email / signup-email-field, login-password-field / signup-password-field / password-field,
 * invalid-email-error, invalid-password-error, account-validity-error); an error stays until its field is edited.
 * It shows the pack's one progress dialog and its error and message dialogs, and reports its completion to a
 * {@link BigFishSceneCompleteListener} once; the scenes it opens report through it.
 */
public abstract class ModalWindowScene extends BigFishDialogScene {

	private static final String MODAL_WINDOW_XML_FILE_NAME = "ModalWindowWidget.xml";
	private static final String MODAL_WINDOW_CSS_FILE_NAME = "ModalWindowWidget.css";
	private static final String[] EMAIL_FIELD_IDS = { "login-email", "signup-email-field" };
	private static final String[] PASSWORD_FIELD_IDS = { "login-password-field", "signup-password-field", "password-field" };
	private static final int FIELD_EMAIL = 0;
	private static final int TEXT_BOX_NORMAL = 0;
	private static final int TEXT_BOX_EDITING = 1;
	private static final int TEXT_BOX_ERROR = 2;

	static {
		LayoutFactory.registerViewBuilder(BigFishProgressDialog.Builder.class);
		LayoutFactory.registerViewBuilder(SwitchWidgetBuilder.class);
	}

	/** Whether Google sign-in is offered (bfgRave sets it with its Google login setting). */
	public static boolean HAS_ENABLED_GOOGLE_LOGIN = false;

	protected static boolean sHasPrimaryEmailError = false;
	protected static boolean sHasPrimaryPasswordError = false;
	protected static boolean sHasSecondaryEmailError = false;
	protected static String sCachedPassword;

	private static final bfgAuthFlowReporting sAuthFlowReporting = new bfgAuthFlowReporting();
	private static final List<ModalWindowScene> sShownScenes = new ArrayList<ModalWindowScene>();
	private static BigFishProgressDialog sProgressDialog;

	protected EditText mEmailTextField;
	protected EditText mPasswordTextField;
	protected View mInvalidEmailErrorDialog;
	protected View mInvalidPasswordErrorDialog;
	protected View mAccountValidityErrorDialog;

	private BigFishSceneCompleteListener mSceneCompleteListener;
	private boolean mSceneCompletionReported = false;
	private String mPluginKeyNameInstance;
	private RaveException mExceptionInstance;
	private int mTextBoxColor;

	public ModalWindowScene(Activity activity) {
		super(activity);
		addOnTapListener("dismiss", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishScene(true);
			}
		});
		addOnTapListener("handleBack", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public ViewGroup createDefaultRootView() {
		ViewGroup rootView = super.createDefaultRootView();
		loadSceneXML(MODAL_WINDOW_XML_FILE_NAME, rootView);
		applyCSS(MODAL_WINDOW_CSS_FILE_NAME, rootView);
		ViewGroup contentView = (ViewGroup) findViewByXMLId("content-view");
		onSetupContentView(contentView);
		hashTaggedIds(rootView);
		mEmailTextField = findField(EMAIL_FIELD_IDS);
		mPasswordTextField = findField(PASSWORD_FIELD_IDS);
		mInvalidEmailErrorDialog = findViewByXMLId("invalid-email-error");
		mInvalidPasswordErrorDialog = findViewByXMLId("invalid-password-error");
		mAccountValidityErrorDialog = findViewByXMLId("account-validity-error");
		if (mEmailTextField != null) {
			mTextBoxColor = mEmailTextField.getCurrentTextColor();
		}
		showErrorViews();
		onSceneViewCreated(contentView);
		watchField(mEmailTextField, 0);
		watchField(mPasswordTextField, 1);
		return rootView;
	}

	private EditText findField(String[] xmlIds) {
		for (String xmlId : xmlIds) {
			View view = findViewByXMLId(xmlId);
			if (view instanceof EditText) {
				return (EditText) view;
			}
		}
		return null;
	}

	/** Editing a field clears its errors. */
	private void watchField(EditText field, final int fieldIndex) {
		if (field == null) {
			return;
		}
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (fieldIndex == FIELD_EMAIL) {
					sHasPrimaryEmailError = false;
					sHasSecondaryEmailError = false;
				} else {
					sHasPrimaryPasswordError = false;
				}
				showErrorViews();
				updateTextBoxState(fieldIndex, TEXT_BOX_EDITING);
			}
		});
	}

	private void showErrorViews() {
		setVisible(mInvalidEmailErrorDialog, sHasPrimaryEmailError);
		setVisible(mInvalidPasswordErrorDialog, sHasPrimaryPasswordError);
		setVisible(mAccountValidityErrorDialog, sHasSecondaryEmailError);
		updateTextBoxState(0, sHasPrimaryEmailError || sHasSecondaryEmailError ? TEXT_BOX_ERROR : TEXT_BOX_NORMAL);
		updateTextBoxState(1, sHasPrimaryPasswordError ? TEXT_BOX_ERROR : TEXT_BOX_NORMAL);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows a form field's state: 0 the e-mail field, 1 the password field; state 0 normal, 1 being edited, 2 in
	 * error (its text in red).
	 */
	public void updateTextBoxState(int field, int state) {
		EditText textBox = field == FIELD_EMAIL ? mEmailTextField : mPasswordTextField;
		if (textBox != null) {
			textBox.setTextColor(state == TEXT_BOX_ERROR ? Color.RED : mTextBoxColor);
		}
	}

	/** Clears the form errors of the pack's scenes. */
	public void resetErrorFlags() {
		sHasPrimaryEmailError = false;
		sHasPrimaryPasswordError = false;
		sHasSecondaryEmailError = false;
		showErrorViews();
	}

	public void clearPassword() {
		sCachedPassword = null;
		if (mPasswordTextField != null) {
			mPasswordTextField.setText("");
		}
	}

	@Override
	public void show() {
		dismissRaveProgressDialog();
		sShownScenes.add(this);
		super.show();
	}

	@Override
	public void onDestroy() {
		sShownScenes.remove(this);
		super.onDestroy();
	}

	public void finishScene(boolean canceled) {
		closeSoftKeyboard();
		finish(canceled);
	}

	/**
	 * Closes every scene; those that have not reported their completion report a cancel, after the completion
	 * being reported now (a scene that finishes can make the scene below dismiss all).
	 */
	public void dismissAll() {
		dismissRaveProgressDialog();
		final List<ModalWindowScene> scenes = new ArrayList<ModalWindowScene>(sShownScenes);
		sShownScenes.clear();
		MidaLor.getManager().getSceneViewManager().dismissAll();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (int i = scenes.size() - 1; i >= 0; i--) {
					scenes.get(i).raiseSceneCompleteEvent(RaveCallbackResult.RESULT_CANCELED, null, null);
				}
			}
		});
	}

	/** While busy, the progress dialog shows over the scene. */
	public void setSceneIsBusy(boolean busy) {
		if (busy) {
			showRaveProgressDialog(null, null);
		} else {
			dismissRaveProgressDialog();
		}
	}

	public void showRaveProgressDialog(String message, RaveProgressDisplay.CancelHandler cancelHandler) {
		if (sProgressDialog == null || sProgressDialog.isFinished()) {
			sProgressDialog = new BigFishProgressDialog(getActivity());
			sProgressDialog.setMessage(message);
			sProgressDialog.setCallback(cancelHandler);
			sProgressDialog.show();
			MidaLor.setProgress(sProgressDialog);
		} else {
			sProgressDialog.setMessage(message);
			sProgressDialog.setCallback(cancelHandler);
		}
	}

	public void dismissRaveProgressDialog() {
		BigFishProgressDialog progressDialog = sProgressDialog;
		sProgressDialog = null;
		if (progressDialog != null) {
			MidaLor.setProgress(null);
			progressDialog.dismiss();
		}
	}

	/** Shows or hides the progress dialog's cancel button. */
	public void updateCancelButtonVisibility(int visibility) {
		if (sProgressDialog != null) {
			sProgressDialog.setCancelButtonVisibility(visibility);
		}
	}

	public void setSceneCompleteListener(BigFishSceneCompleteListener listener) {
		mSceneCompleteListener = listener;
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean canceled, RaveException exception) {
				RaveCallbackResult result = RaveCallbackResult.RESULT_ERROR;
				if (canceled) {
					result = RaveCallbackResult.RESULT_CANCELED;
				} else if (exception == null) {
					result = RaveCallbackResult.RESULT_SUCCESSFUL;
				}
				raiseSceneCompleteEvent(result, null, exception);
			}
		});
	}

	/** Tells the scene's listener how the scene completed; a scene reports once. */
	public void raiseSceneCompleteEvent(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
		if (!mSceneCompletionReported && mSceneCompleteListener != null) {
			mSceneCompletionReported = true;
			mSceneCompleteListener.onSceneComplete(result, signUpData, exception);
		}
	}

	/**
	 * For a scene this one opens: its success or error completes this scene too; its cancel returns here.
	 */
	public BigFishSceneCompleteListener getDefaultSceneCompleteListener() {
		return new BigFishSceneCompleteListener() {
			@Override
			public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
				if (result != RaveCallbackResult.RESULT_CANCELED) {
					raiseSceneCompleteEvent(result, signUpData, exception);
				}
			}
		};
	}

	/** The scene will not report its completion. */
	public void disableSceneCompletionReporting(ModalWindowScene scene) {
		scene.mSceneCompletionReported = true;
	}

	public bfgAuthFlowReporting getAuthFlowReporting() {
		return sAuthFlowReporting;
	}

	public String getCurrentSceneName() {
		return sAuthFlowReporting.getCurrentSceneName();
	}

	/** Keeps a sign-in result that came while the activities were not resumed, for onResume to go on with. */
	public void saveRaveInstanceState(String pluginKeyName, RaveException exception) {
		mPluginKeyNameInstance = pluginKeyName;
		mExceptionInstance = exception;
	}

	public String getPluginKeyNameInstance() {
		return mPluginKeyNameInstance;
	}

	public RaveException getExceptionInstance() {
		return mExceptionInstance;
	}

	/** Whether the exception was caused, at any depth, by the user being already signed in. */
	public boolean isRaveAlreadyAuthenticatedCause(Exception exception) {
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof RaveAlreadyAuthenticatedException) {
				return true;
			}
		}
		return false;
	}

	/** The scene pack's text for a key (see RaveAssetsContext); the key itself when there is none. */
	public CharSequence getLocalizedString(String key) {
		CharSequence text = RaveAssetsContext.getInstance().getString(getContext(), key);
		return text == null ? key : text;
	}

	public void showServerUnavailableDialog() {
		showErrorAlertDialog(getLocalizedString("BFServerUnavailableStr"));
	}

	public void showNoConnectionDialog() {
		showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
	}

	@Override
	public void showErrorAlertDialog(String... messages) {
		showErrorAlertDialog(null, (CharSequence[]) messages);
	}

	public void showErrorAlertDialog(CharSequence... messages) {
		showErrorAlertDialog(null, messages);
	}

	/** Shows the messages in an error dialog; the dismiss handler (may be null) is told when it closes. */
	public void showErrorAlertDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence... messages) {
		showAlertDialog(getLocalizedString("Error"), dismissHandler, messages);
	}

	@Override
	public void showMessageAlertDialog(String... messages) {
		showMessageAlertDialog((CharSequence[]) messages);
	}

	public void showMessageAlertDialog(CharSequence... messages) {
		showAlertDialog(null, null, messages);
	}

	private void showAlertDialog(CharSequence title, final BigFishDialogScene.DismissHandler dismissHandler, CharSequence... messages) {
		StringBuilder text = new StringBuilder();
		for (CharSequence message : messages) {
			if (!TextUtils.isEmpty(message)) {
				text.append(text.length() > 0 ? "\n" : "").append(message);
			}
		}
		final boolean[] canceled = { false };
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				canceled[0] = true;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (dismissHandler != null) {
					dismissHandler.onDismiss(canceled[0]);
				}
			}
		});
		dialog.show();
	}
}

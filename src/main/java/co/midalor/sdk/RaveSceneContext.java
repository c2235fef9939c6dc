package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.css.PCssStyleSheet;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A scene of the sign-in SDK: views built from XML scene files (see {@link RaveAssetsContext}) and styled by CSS,
 * its tap events bound to listeners by name, and a life on the scene stack of {@link RaveSceneViewManager}.
 * {@link #show()} puts it on top of the current activity (started, then resumed while it is in front);
 * {@link #finish(boolean)} takes it off (paused, stopped, destroyed) and tells its {@link RaveSceneListener}.
 */
public class RaveSceneContext {
	private static final String TAG = "RaveSceneContext";

	static {
		LayoutFactory.registerViewBuilder(FacebookLoginWidgetBuilder.class);
		LayoutFactory.registerViewBuilder(GplusLoginWidgetBuilder.class);
		LayoutFactory.registerViewBuilder(UserProfilePictureWidget.class);
		LayoutFactory.registerViewBuilder(EditProfilePictureWidget.class);
		LayoutFactory.registerViewBuilder(RaveConnectFriendsWidget.class);
	}

	private Context mContext;
	private RaveSceneListener mListener;
	private final Map<String, View.OnClickListener> mTapListeners = new HashMap<String, View.OnClickListener>();
	private final Map<String, View> mTaggedViews = new HashMap<String, View>();
	private final Map<String, CharSequence> mSavedInput = new HashMap<String, CharSequence>();
	private ViewGroup mRootView;
	private boolean mStarted;
	private boolean mResumed;
	private boolean mFinished;

	public RaveSceneContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setListener(RaveSceneListener listener) {
		mListener = listener;
	}

	/** Binds a listener to a tap event of the scene's XML; a null listener unbinds it. */
	public void addOnTapListener(String event, View.OnClickListener listener) {
		mTapListeners.put(event, listener);
	}

	/** Makes the scene's root view, empty: subclasses load their scene XML and CSS into it. */
	public ViewGroup createDefaultRootView() {
		mTaggedViews.clear();
		mRootView = new FrameLayout(mContext);
		return mRootView;
	}

	/** Builds an XML scene file's views into the parent; their ids and tap events become the scene's. */
	public void loadSceneXML(String fileName, ViewGroup parent) {
		BuildingResult result = new LayoutFactory().buildView(mContext, fileName, RaveAssetsContext.getInstance(), parent);
		bindTapEvents(result.view);
		XMLSceneUtils.collectXMLIds(result.view, mTaggedViews);
	}

	/** Styles the views under root with a CSS file; no name, or no such file, leaves them as they are. */
	public void applyCSS(String fileName, ViewGroup root) {
		if (TextUtils.isEmpty(fileName)) {
			return;
		}
		InputStream in = RaveAssetsContext.getInstance().getFile(mContext, fileName);
		if (in == null) {
			RaveLog.w(TAG, "No style sheet " + fileName);
			return;
		}
		try {
			PCssStyleSheet.parse(in).apply(root, RaveAssetsContext.getInstance());
		} catch (IOException e) {
			RaveLog.e(TAG, "Could not read the style sheet " + fileName, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				RaveLog.w(TAG, "Closing " + fileName, e);
			}
		}
	}

	/** Indexes the views under root by their XML ids, for {@link #findViewByXMLId(String)}. */
	public void hashTaggedIds(ViewGroup root) {
		mTaggedViews.clear();
		XMLSceneUtils.collectXMLIds(root, mTaggedViews);
	}

	public View findViewByXMLId(String xmlId) {
		return mTaggedViews.get(xmlId);
	}

	/** The builder of the widget with the XML id, when it is of the class; else null. */
	public <T> T findWidgetById(String xmlId, Class<T> type) {
		View view = findViewByXMLId(xmlId);
		Object builder = view == null ? null : XMLSceneUtils.getViewBuilder(view);
		return type.isInstance(builder) ? type.cast(builder) : null;
	}

	private void bindTapEvents(View view) {
		final Object event = view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY);
		if (event != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View.OnClickListener listener = mTapListeners.get(event);
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				bindTapEvents(group.getChildAt(i));
			}
		}
	}

	/** Puts the scene on top of the current activity. MidaLor.onStart must have run. */
	public void show() {
		RaveSceneViewManager manager = MidaLor.getManager().getSceneViewManager();
		manager.assertUsage();
		if (!(mContext instanceof Activity)) {
			mContext = MidaLor.getManager().getCurrentActivity();
		}
		SceneContextView view = new SceneContextView((Activity) mContext, this);
		view.addToWindow();
		onStart();
		onViewAdded();
		manager.onSceneViewAdded(view);
	}

	public void finish() {
		finish(false);
	}

	/** Takes the scene (and the scenes above it) off the stack, then tells the listener. */
	public void finish(boolean canceled) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (mResumed) {
			onPause();
		}
		if (mStarted) {
			onStop();
		}
		// the scene's current view: the one its root view was last built into
		if (mRootView != null && mRootView.getParent() instanceof SceneContextView) {
			SceneContextView view = (SceneContextView) mRootView.getParent();
			MidaLor.getManager().getSceneViewManager().onSceneViewRemoved(view);
			view.removeFromWindow();
		}
		onDestroy();
		if (mListener != null) {
			mListener.onSceneComplete(canceled, null);
		}
	}

	public boolean isFinished() {
		return mFinished;
	}

	public boolean isResumed() {
		return mResumed;
	}

	/** A dialog shows over the scene below it, which stays in front. */
	public boolean isDialog() {
		return false;
	}

	public void onStart() {
		mStarted = true;
	}

	public void onResume() {
		mResumed = true;
	}

	public void onPause() {
		mResumed = false;
	}

	public void onStop() {
		mStarted = false;
	}

	public void onDestroy() {
		mTaggedViews.clear();
	}

	/** The back key: the scene is canceled. */
	public void onBackPressed() {
		finish(true);
	}

	/** An activity result for the scene; scenes that start activities take theirs. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RaveLog.d(TAG, "Activity result " + requestCode + " not taken by " + getClass().getSimpleName());
	}

	/** Keeps what the user typed, for the scene's next view (the activity was stopped). */
	public void saveViewState() {
		mSavedInput.clear();
		for (Map.Entry<String, View> tagged : mTaggedViews.entrySet()) {
			if (tagged.getValue() instanceof EditText) {
				mSavedInput.put(tagged.getKey(), ((EditText) tagged.getValue()).getText().toString());
			}
		}
	}

	/** The scene's view is in the window: what the user typed before it was rebuilt is put back. */
	public void onViewAdded() {
		for (Map.Entry<String, CharSequence> saved : mSavedInput.entrySet()) {
			View view = findViewByXMLId(saved.getKey());
			if (view instanceof EditText) {
				((EditText) view).setText(saved.getValue());
			}
		}
		mSavedInput.clear();
	}

	public void clearFocus() {
		View focused = mRootView == null ? null : mRootView.findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
	}

	public void closeSoftKeyboard() {
		if (mRootView != null) {
			InputMethodManager keyboard = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
		}
	}
}

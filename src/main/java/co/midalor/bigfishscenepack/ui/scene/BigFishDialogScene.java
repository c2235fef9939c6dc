/*
 * Base class for dialog-style scenes. Each subclass names an XML layout and a CSS file, which are
 * loaded into the content view, and gets a "dismiss" tap action that finishes the scene. When the
 * scene stops after being finished, an optional DismissHandler is told about it.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

public abstract class BigFishDialogScene extends RaveSceneContext {
	private Activity mActivity;

	public interface DismissHandler {
		public void onDismiss(boolean cancelled);
	}

	protected DismissHandler mDismissHandler;

	public BigFishDialogScene(Activity activity) {
		super(activity);
		mActivity = activity;
		// Registered in the constructor, so the "dismiss" action exists before any view is built.
		addOnTapListener("dismiss", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public BigFishDialogScene(Activity activity, DismissHandler dismissHandler) {
		super(activity);
		mActivity = activity;
		mDismissHandler = dismissHandler;
		addOnTapListener("dismiss", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onSetupContentView(ViewGroup sceneFragmentContentView) {
		// The CSS is applied to the same container after the XML has filled it.
		loadSceneXML(getXmlResourceFileName(), sceneFragmentContentView);
		applyCSS(getCSSResourceFileName(), sceneFragmentContentView);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a finished scene with a handler reports, and the flag passed is always true,
		// whichever way the scene was finished.
		if (isFinished() && mDismissHandler != null)
			mDismissHandler.onDismiss(true);
	}
	
	public void dismiss() {
		finish(false);
	}

	public Activity getActivity() {
		return mActivity;
	}
	
	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// A non-Activity context leaves the previously stored activity in place.
		if(context instanceof Activity)
			mActivity = (Activity)context;
	}

	@Override
	public ViewGroup createDefaultRootView() {
		return super.createDefaultRootView();
	}
	
	protected abstract String getXmlResourceFileName();

	protected abstract String getCSSResourceFileName();
	
	public abstract void onSceneViewCreated(ViewGroup sceneView);
	
	public void showErrorAlertDialog(String... s){
		
		}
	
	public void showMessageAlertDialog(String...s){
		
	}
}

package co.midalor.sdk.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.midalor.sdk.RaveSceneContext;

/**
 * The view of a scene in an activity's window: the scene's root view, over the whole content area, taking the
 * touches and the back key while it shows. The scene outlives it: a stopped activity's views are dropped and
 * {@link #createNewView(Activity)} makes the scene's view again for the next one.
 */
public class SceneContextView extends FrameLayout {

	private final Activity mActivity;
	private final RaveSceneContext mSceneContext;

	public SceneContextView(Activity activity, RaveSceneContext sceneContext) {
		super(activity);
		mActivity = activity;
		mSceneContext = sceneContext;
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		addView(sceneContext.createDefaultRootView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public RaveSceneContext getSceneContext() {
		return mSceneContext;
	}

	public SceneContextView createNewView(Activity activity) {
		mSceneContext.setContext(activity);
		return new SceneContextView(activity, mSceneContext);
	}

	public void addToWindow() {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void removeFromWindow() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void saveState() {
		mSceneContext.saveViewState();
	}

	/** The scene shows (resumed) when in front, and is hidden (paused) behind another. */
	public void onFrontChanged(boolean front) {
		setVisibility(front ? VISIBLE : INVISIBLE);
		if (front && !mSceneContext.isFinished() && !mSceneContext.isResumed()) {
			mSceneContext.onResume();
		} else if (!front && mSceneContext.isResumed()) {
			mSceneContext.onPause();
		}
	}

	public boolean isDialog() {
		return mSceneContext.isDialog();
	}

	public void finish() {
		mSceneContext.finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				mSceneContext.onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}

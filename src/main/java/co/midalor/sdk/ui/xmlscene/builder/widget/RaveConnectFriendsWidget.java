package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * A row of the find-friends scene (element connect-friends-widget) for one source: a switch showing whether finding
 * friends there is on, then its children (the source's name); it toggles it through its controller. A source whose
 * plugin can't be used here is not shown. The switch only shows the state: the tap is the widget's.
 */
public class RaveConnectFriendsWidget extends AbsPWidgetBuilder {
	public static final String PEGASUS_XML_TAG_NAME = "connect-friends-widget";

	private static final String TAG = "RaveConnectFriendsWidget";

	private RaveSceneContext mScene;
	private RaveConnectFriendsController mController;
	private RaveCompletionListener mListener;
	private Switch mIndicator;

	@Override
	public BuildingResult buildView(Context context) {
		BuildingResult result = super.buildView(context);
		mIndicator = new Switch(context);
		mIndicator.setClickable(false);
		mIndicator.setFocusable(false);
		((ViewGroup) result.view).addView(mIndicator);
		return result;
	}

	/** @param listener told when a toggle ends (may be null) */
	public void init(RaveSceneContext scene, RaveConnectFriendsController controller, RaveCompletionListener listener) {
		mScene = scene;
		mController = controller;
		mListener = listener;
		getBuildingResultResult().view.setVisibility(controller.isAvailable() ? View.VISIBLE : View.GONE);
		updateState();
	}

	public void toggle() {
		mController.toggle(mScene.getContext(), new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					RaveLog.e(TAG, "Could not toggle finding friends: " + exception.getMessage());
				}
				// the scene's view is rebuilt when its activity comes back (from a sign-in screen): the row shown now takes the state
				RaveConnectFriendsWidget shown = mScene.findWidgetById(XMLSceneUtils.getXMLId(getBuildingResultResult().view), RaveConnectFriendsWidget.class);
				(shown != null ? shown : RaveConnectFriendsWidget.this).updateState();
				if (mListener != null) {
					mListener.onComplete(exception);
				}
			}
		});
	}

	private void updateState() {
		boolean enabled = mController.isEnabled(mScene.getContext());
		getBuildingResultResult().view.setSelected(enabled);
		mIndicator.setChecked(enabled);
	}
}

/*
 * Builds a container whose only added child is an image that fills it and is centre-cropped, then
 * shows a user's picture in that image when setUser is called. buildView has to run before
 * setUser, because setUser uses the image view made there. A RaveException from the picture loader
 * is logged rather than passed on to the caller.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * A user's profile picture (element user-profile-picture-widget): an image filling the widget, showing the
 * picture of the user it is given.
 */
public class UserProfilePictureWidget extends AbsPWidgetBuilder {
	public static final String PEGASUS_XML_TAG_NAME = "user-profile-picture-widget";

	private static final String TAG = "UserProfilePictureWidget";

	private ImageView mPictureView;

	@Override
	public BuildingResult buildView(Context context) {
		BuildingResult result = super.buildView(context);
		mPictureView = new ImageView(context);
		// CENTER_CROP scales the picture until it covers the whole widget and cuts off whatever
		// overflows, so a non-square photo fills a square frame.
		mPictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		((ViewGroup) result.view).addView(mPictureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return result;
	}

	public void setUser(RaveUser user) {
		try {
			// The loader is given the image view's context as an Activity, so the widget must have
			// been built with an Activity context, or this cast fails.
			new BigFishProfilePictureLoader((Activity) mPictureView.getContext(), mPictureView).loadProfilePicture(user.getPictureURL());
		} catch (RaveException e) {
			RaveLog.e(TAG, "Could not show the profile picture", e);
		}
	}
}

/*
 * Modal scene with three friend-source toggles: Facebook, Google+ and phonebook. The constructor
 * creates one RaveConnectFriendsController per source. onSceneViewCreated finds the matching
 * widgets in the layout and binds each one to its controller. Each tap handler toggles its widget
 * only while a network is available, and otherwise shows the no-connection dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

public class FindFriendsScene extends ModalWindowScene {
	/**
	 * Never read in this class.
	 */
	private static final String TAG = FindFriendsScene.class.getSimpleName();
	public static final String SCENE_NAME = "FindFriends";

	public FindFriendsScene(Activity activity) {
		super(activity);
		// Registering the handlers before the controllers exist is fine, because the handlers read
		// the widget fields only when tapped.
		addOnTapListeners();
		mFacebookController = new RaveConnectFriendsController("Facebook");
		mGPlusController = new RaveConnectFriendsController("Google+");
		mPhoneBookController = new RaveConnectFriendsController("Phonebook");
	}

	/**
	 * These declarations have no initializers, so they do not overwrite the values the constructor
	 * assigns even though they appear after it.
	 */
	private RaveConnectFriendsController mFacebookController;
	/**
	 * Null until onSceneViewCreated finds the widget. A tap before then, or with the widget absent
	 * from the layout, would dereference null.
	 */
	private RaveConnectFriendsWidget mFacebookConnectWidget;

	private RaveConnectFriendsController mGPlusController;
	private RaveConnectFriendsWidget mGPlusConnectWidget;

	private RaveConnectFriendsController mPhoneBookController;
	private RaveConnectFriendsWidget mPhoneBookWidget;

	@Override
	protected String getXmlResourceFileName() {
		return "FindFriendsScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "FindFriendsScene.css";
	}

	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {
		// get Facebook toggle
		mFacebookConnectWidget = (RaveConnectFriendsWidget) findWidgetById("facebook-connect-widget",
				RaveConnectFriendsWidget.class);
		if (null != mFacebookConnectWidget) {
			mFacebookConnectWidget.init(FindFriendsScene.this, mFacebookController, null);
		}

		// get Google+ toggle
		mGPlusConnectWidget = (RaveConnectFriendsWidget) findWidgetById("gplus-connect-widget",
				RaveConnectFriendsWidget.class);
		if (null != mGPlusConnectWidget) {
			mGPlusConnectWidget.init(FindFriendsScene.this, mGPlusController, null);
		}

		// get Phone Book toggle
		mPhoneBookWidget = (RaveConnectFriendsWidget) findWidgetById("phone-book-connect-widget",
				RaveConnectFriendsWidget.class);
		if (null != mPhoneBookWidget) {
			mPhoneBookWidget.init(FindFriendsScene.this, mPhoneBookController, null);
		}
	}

	private void addOnTapListeners() {
		addOnTapListener("toggleFacebook", getFacebookToggleListener());
		addOnTapListener("toggleGPlus", getGplusToggleListener());
		addOnTapListener("togglePhonebook", getPhoneBookToggleListener());
	}

	private View.OnClickListener getGplusToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked on every tap rather than once, so the toggles start
				// working again as soon as the network returns.
				if (MidaLor.isNetworkAvailable(getActivity())) {
					mGPlusConnectWidget.toggle();
				} else {
					showNoConnectionDialog();
				}
			}
		};
	}

	private View.OnClickListener getFacebookToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MidaLor.isNetworkAvailable(getActivity())) {
					mFacebookConnectWidget.toggle();
				} else {
					showNoConnectionDialog();
				}
			}
		};
	}

	private View.OnClickListener getPhoneBookToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MidaLor.isNetworkAvailable(getActivity())) {
					mPhoneBookWidget.toggle();
				} else {
					showNoConnectionDialog();
				}
			}
		};
	}

}

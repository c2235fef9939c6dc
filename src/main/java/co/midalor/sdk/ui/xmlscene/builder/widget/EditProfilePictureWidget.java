package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editable profile picture of the account scene (element edit-profile-picture-widget): a tap lets the user
 * choose a picture (any image the device offers); the chosen picture is copied to the app's cache and its file
 * named to the listener. The scene shows it, and uploads it with {@link #uploadPhoto} when the profile is saved:
 * the picture goes to the server as the user's profile_image (base64), which makes it the user's picture.
 */
public class EditProfilePictureWidget extends AbsPWidgetBuilder {
	public static final String PEGASUS_XML_TAG_NAME = "edit-profile-picture-widget";

	private static final int CHOOSE_PICTURE_REQUEST_CODE = 49510;

	public interface ProfilePictureListener {
		void profilePictureSelected(String filename);

		void onError(RaveException e);
	}

	private RaveSceneContext mSceneContext;
	private ProfilePictureListener mListener;

	public void setSceneContext(RaveSceneContext sceneContext) {
		mSceneContext = sceneContext;
	}

	public void setListener(ProfilePictureListener listener) {
		mListener = listener;
	}

	@Override
	public BuildingResult buildView(Context context) {
		BuildingResult result = super.buildView(context);
		result.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooserActivity.sScene = mSceneContext;
				v.getContext().startActivity(new Intent(v.getContext(), ChooserActivity.class));
			}
		});
		return result;
	}

	/** The chosen picture: the scene hands on the results of the activities it started. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != CHOOSE_PICTURE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
				|| mListener == null) {
			return;
		}
		Context context = mSceneContext.getContext();
		File picture = new File(context.getCacheDir(), "profile_picture");
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(picture);
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
				out.close();
			}
			mListener.profilePictureSelected(picture.getAbsolutePath());
		} catch (IOException | RuntimeException e) {
			mListener.onError(new RaveException("Could not read the chosen picture: " + e.getMessage()));
		}
	}

	/** Makes the picture in the file the current user's picture at the server. */
	public void uploadPhoto(String filename, final RaveCompletionListener listener) {
		JSONObject changes;
		try {
			changes = new JSONObject().put("profile_image", Base64.encodeToString(FileUtils.readFileToByteArray(new File(filename)), Base64.NO_WRAP));
		} catch (IOException | JSONException e) {
			listener.onComplete(new RaveException("Could not read the picture " + filename + ": " + e.getMessage()));
			return;
		}
		MidaLor.getManager().getMeManager().pushChanges(changes, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				listener.onComplete(exception);
			}
		});
	}

	/**
	 * Asks the device for a picture and hands the answer to the scene that asked, whose activity can't take it
	 * (the game's activity does not hand results on).
	 */
	public static class ChooserActivity extends Activity {
		static RaveSceneContext sScene;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOOSE_PICTURE_REQUEST_CODE);
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			RaveSceneContext scene = sScene;
			sScene = null;
			if (scene != null) {
				scene.onActivityResult(requestCode, resultCode, data);
			}
			finish();
		}
	}
}

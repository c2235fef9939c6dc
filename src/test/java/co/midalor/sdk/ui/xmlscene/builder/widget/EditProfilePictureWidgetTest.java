package co.midalor.sdk.ui.xmlscene.builder.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.SdkRun;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The account scene's picture: a picture the user chooses becomes, once uploaded, the user's picture at the server. */
@RunWith(RobolectricTestRunner.class)
public class EditProfilePictureWidgetTest {

	private StubServer server;
	private SdkRun run;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		run = new SdkRun(server).start(new SdkRun(server).configuration());
	}

	@After
	public void tearDown() {
		run.stop();
		server.stop();
	}

	@Test
	public void aChosenPictureBecomesTheUsersPicture() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<EditProfilePictureWidget> widget = new AtomicReference<EditProfilePictureWidget>();
		// A scene handing its activity results to the widget, as the account scene does.
		RaveSceneContext scene = new RaveSceneContext(activity) {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				widget.get().onActivityResult(requestCode, resultCode, data);
			}
		};
		ViewGroup root = scene.createDefaultRootView();
		scene.loadSceneXML("AccountInfoScene.xml", root);
		widget.set(scene.findWidgetById("profile-picture-widget", EditProfilePictureWidget.class));
		widget.get().setSceneContext(scene);
		AtomicReference<String> chosen = new AtomicReference<String>();
		widget.get().setListener(new EditProfilePictureWidget.ProfilePictureListener() {
			@Override
			public void profilePictureSelected(String filename) {
				chosen.set(filename);
			}

			@Override
			public void onError(RaveException e) {
				throw new AssertionError(e);
			}
		});

		byte[] picture = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		Uri gallery = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(picture));
		widget.get().getBuildingResultResult().view.performClick();
		EditProfilePictureWidget.ChooserActivity chooser = Robolectric.buildActivity(EditProfilePictureWidget.ChooserActivity.class,
				shadowOf(activity).getNextStartedActivity()).create().get();
		Intent choose = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(gallery));

		assertNull(SdkRun.complete(listener -> widget.get().uploadPhoto(chosen.get(), listener)));
		assertNull(SdkRun.complete(MidaLor.usersManager::updateCurrent));
		String url = MidaLor.getCurrentUser().getPictureURL();
		assertTrue(url, url.startsWith(server.url()));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(picture, IOUtils.toByteArray(in));
		}
	}
}

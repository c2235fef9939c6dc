/*
 * With external storage removed, GGSkinDownloader downloads the skin inside the app and broadcasts
 * DOWNLOAD_COMPLETE with the saved file's path. The test checks that the file lies under the app's
 * files directory and holds exactly the served bytes. No SDK is started; only a stub server is.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import co.midalor.sdk.SdkRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.DataService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GGSkinDownloaderTest
{
	private StubServer server;

	/**
	 * The server is created inside the test, so it must have been started before tearDown runs.
	 */
	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void withoutExternalStorageTheSkinIsDownloadedInTheAppAndItsPathBroadcast() throws Exception
	{
		server = StubServer.start();
		// Only the download is checked here, not unzipping, so the bytes are compared exactly as
		// served.
		byte[] skin = "PK skin bytes".getBytes("UTF-8");
		server.service(DataService.class).put("/data/skins/blue.zip", skin);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Application app = RuntimeEnvironment.getApplication();
		new GGSkinDownloader().downloadSkin(app, Uri.parse(server.url() + "/data/skins/blue.zip"));

		// await runs the main looper until Robolectric's application shadow has recorded a
		// broadcast, and the first one is the download's.
		SdkRun.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE", broadcasts.get(0).getAction());
		File file = new File(broadcasts.get(0).getStringExtra("gg_skin_file_path_bundle_key"));
		assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
		assertArrayEquals(skin, Files.readAllBytes(file.toPath()));
	}
}

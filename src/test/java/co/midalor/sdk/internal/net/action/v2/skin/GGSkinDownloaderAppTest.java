/*
 * Runs the whole app with the Downloads shadow, serving skin zips from the stub server's data
 * service, and feeds skins to GGSkinDownloader. A good skin is unzipped and its scene replaces the
 * bundled one. A truncated skin leaves nothing behind, so the bundled scenes show again, and a
 * good skin after that applies once more. firstLine reads a file's first line through
 * RaveAssetsContext and turns any failure into an AssertionError so the test fails even inside a
 * runUntil condition.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveAssetsContext;

import com.telvator.bfglib.bfgreporting.bfgRave;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import start.App;
import start.Downloads;
import start.Scenes;
import stubserver.DataService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.class)
public class GGSkinDownloaderAppTest
{
	@Test
	public void skinDownloadedByAndroidIsUnzippedAndItsScenesReplaceTheBundledOnes() throws Exception
	{
		// The phone's storage is mounted, so Android's download service fetches the skin; the server holds one that
		// restyles the sign-out scene.
		ByteArrayOutputStream skin = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(skin))
		{
			zip.putNextEntry(new ZipEntry("SignOutScene.xml"));
			zip.write("<view id='dark'/>\n".getBytes(StandardCharsets.UTF_8));
		}
		// The launch callback puts the zip on the data service, so the download URL below answers
		// it.
		App app = App.launch(true, new Hashtable<String, Object>(), server -> server.service(DataService.class).put("/data/skins/dark.zip", skin.toByteArray()));
		Context context = RuntimeEnvironment.getApplication();
		// Before any download the bundled scene file is read.
		assertEquals("<view>", firstLine(context, "SignOutScene.xml"));

		new GGSkinDownloader().downloadSkin(context, Uri.parse(app.server.url() + "/data/skins/dark.zip"));
		app.runUntil(() -> "<view id='dark'/>".equals(firstLine(context, "SignOutScene.xml")));

		// Half of a skin arrives: none of it stays, and the bundled sign-in scene shows again.
		ByteArrayOutputStream broken = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(broken))
		{
			zip.putNextEntry(new ZipEntry("AuthHomeScene.xml"));
			// Random(1) gives the same bytes each run; an 80000-bit number is up to 20000 hex
			// digits, which makes the entry large enough that half the archive cuts into its data.
			zip.write(("<view id='broken'/>\n" + new BigInteger(80000, new Random(1)).toString(16)).getBytes(StandardCharsets.UTF_8));
		}
		// Only the first half of the archive is served, so its end, with the zip's central
		// directory, is missing.
		app.server.service(DataService.class).put("/data/skins/broken.zip", Arrays.copyOf(broken.toByteArray(), broken.size() / 2));
		new GGSkinDownloader().downloadSkin(context, Uri.parse(app.server.url() + "/data/skins/broken.zip"));
		File skinDirectory = new File(context.getFilesDir(), "rave_skin");
		// Waits both for a log from the unzip task and for the skin directory to be empty, so the
		// dark skin unzipped earlier is gone too.
		app.runUntil(() -> !ShadowLog.getLogsForTag("UnzippingAsyncTask").isEmpty() && skinDirectory.list().length == 0);
		assertEquals("<view>", firstLine(context, "SignOutScene.xml"));
		// privacy-statement is an id of AuthHomeScene, so finding it shown means the bundled
		// sign-in scene is back.
		bfgRave.sharedInstance().presentSignIn(app.top());
		app.idle();
		assertTrue(new Scenes(app).shown("privacy-statement"));

		// A good skin after that applies again.
		new GGSkinDownloader().downloadSkin(context, Uri.parse(app.server.url() + "/data/skins/dark.zip"));
		// The same good archive is fetched again and replaces the scene once more.
		app.runUntil(() -> "<view id='dark'/>".equals(firstLine(context, "SignOutScene.xml")));
		app.stop();
	}

	private static String firstLine(Context context, String path)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(RaveAssetsContext.getInstance().getFile(context, path), StandardCharsets.UTF_8)))
		{
			// trim drops whitespace around the line, so the comparison does not depend on spaces
			// or a carriage return in the file.
			return in.readLine().trim();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}

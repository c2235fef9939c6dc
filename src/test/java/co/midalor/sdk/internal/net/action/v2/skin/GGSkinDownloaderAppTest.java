package co.midalor.sdk.internal.net.action.v2.skin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveAssetsContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.App;
import start.Downloads;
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
		App app = App.launch(true, new Hashtable<String, Object>(), server -> server.service(DataService.class).put("/data/skins/dark.zip", skin.toByteArray()));
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("<view>", firstLine(context, "SignOutScene.xml"));

		new GGSkinDownloader().downloadSkin(context, Uri.parse(app.server.url() + "/data/skins/dark.zip"));
		app.runUntil(() -> "<view id='dark'/>".equals(firstLine(context, "SignOutScene.xml")));
		app.stop();
	}

	private static String firstLine(Context context, String path)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(RaveAssetsContext.getInstance().getFile(context, path), StandardCharsets.UTF_8)))
		{
			return in.readLine().trim();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}

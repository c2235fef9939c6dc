/*
 * Serves a 1 MiB pack from the stub data server over a shadowed Wi-Fi connection, starts a
 * download, stops it on the first status callback, and then resumes it. The resumed request must
 * carry a Range header that starts at the number of bytes already on disk, and the finished file
 * must equal the served pack byte for byte.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.App;
import stubserver.DataService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadAppTest
{
	@Test
	public void dataFileDownloadsOverWifiStopsAndResumesWhereItStopped() throws Exception
	{
		// The phone is on Wi-Fi; the game's data server (data_url) holds a level pack.
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// 1 << 20 is 1,048,576 bytes, filled with i * 31 cut to a byte so that the final compare
		// checks the content and not only the length.
		byte[] pack = new byte[1 << 20];
		for (int i = 0; i < pack.length; i++)
		{
			pack[i] = (byte) (i * 31);
		}
		Hashtable<String, Object> settings = new Hashtable<>();
		// The setup receives the stub server, so the pack is served under
		// /data/<package>/levels.pak and data_url points at that server's own url.
		App app = App.launch(true, settings, server -> {
			server.service(DataService.class).put("/data/" + context.getPackageName() + "/levels.pak", pack);
			settings.put("data_url", server.url() + "/data");
		});

		// The game starts the download and follows it in its status callback, where it stops it once it is under way.
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		bfgDownload.setDownloadStatusChangeCallback(() -> {
			statuses.add(bfgDownload.getDownloadStatus("levels.pak"));
			// Only the first status stops the download, so the resumed run is left to finish.
			if (statuses.size() == 1)
			{
				bfgDownload.stopDownload("levels.pak");
			}
		});
		File file = new File(bfgDownload.getLocalStoragePath(), "levels.pak");
		assertTrue(bfgDownload.beginDownload("levels.pak", file.getPath(), false));
		app.runUntil(() -> statuses.contains(bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER));
		assertEquals(bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS, (int) statuses.get(0));
		long stoppedAt = file.length();
		// The stop left a partial file, with some bytes but fewer than the pack holds.
		assertTrue(stoppedAt > 0 && stoppedAt < pack.length);

		// Resumed, it asks only for the rest and completes the file.
		assertTrue(bfgDownload.beginDownload("levels.pak", file.getPath(), true));
		app.runUntil(() -> statuses.contains(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS));
		assertArrayEquals(pack, Files.readAllBytes(file.toPath()));
		List<StubServer.Call> gets = app.server.received("/data/");
		// The last GET to /data/ must ask from the stopped length onward; for example, a stop at
		// 65536 bytes gives "bytes=65536-".
		assertEquals("bytes=" + stoppedAt + "-", gets.get(gets.size() - 1).headers.get("range"));
		app.stop();
	}
}

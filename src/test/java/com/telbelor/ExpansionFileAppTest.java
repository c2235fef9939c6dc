/*
 * Sends the downloader's alarm while no expansion file exists and waits for the logged licence
 * refusal. It then writes an expansion file by hand, sends the alarm again, and checks that no new
 * refusal appears. Finally it checks that the reader returns each entry's bytes with two streams
 * open at once.
 */
package com.telbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileAppTest
{
	@Test
	public void licenceRefusedDownloadsNothingAndAnInstalledExpansionFileReadsEntryByEntry() throws Exception
	{
		App app = App.launch();
		Context context = RuntimeEnvironment.getApplication();
		// The name is main.<versionCode>.<package>.obb in the OBB directory, so version 12 of
		// package p gives main.12.p.obb.
		File expansionFile = new File(context.getObbDir(), "main." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
				+ "." + context.getPackageName() + ".obb");

		// The downloader's alarm goes off while the expansion file is missing: the download service runs its licence
		// check, which the licensing server refuses, so nothing is fetched.
		context.sendBroadcast(new Intent().setClass(context, NotAlarmReceiver.class));
		app.runUntil(() -> refusals() == 1);
		assertFalse(expansionFile.exists());

		// Installed with the app, the expansion file needs no download, and the game reads its entries from streams
		// opened together.
		byte[] script = "chapter one".getBytes(StandardCharsets.UTF_8);
		// A patterned payload far larger than the script; each byte is i*7 truncated, so i=40
		// gives 280, stored as 24.
		byte[] sound = new byte[300000];
		for (int i = 0; i < sound.length; i++)
		{
			sound[i] = (byte) (i * 7);
		}
		expansionFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(expansionFile))
		{
			// The header is each entry's name and byte length on their own lines, ended by a blank
			// line; the data follows in the same order. Here that is "data/script.txt", 11,
			// "sounds/lake.ogg", 300000, then a blank line.
			out.write(("data/script.txt\n" + script.length + "\nsounds/lake.ogg\n" + sound.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
			out.write(script);
			out.write(sound);
		}
		context.sendBroadcast(new Intent().setClass(context, NotAlarmReceiver.class));
		app.idle();
		// Still one refusal: with the file in place, the second alarm started no licence check.
		assertEquals(1, refusals());

		NotObbReader reader = new NotObbReader(expansionFile.getPath());
		assertTrue(reader.exists());
		assertTrue(reader.isValid());
		// Both streams are opened before either is read, so each must keep its own position.
		InputStream scriptStream = reader.getInputStream("data/script.txt");
		InputStream soundStream = reader.getInputStream("sounds/lake.ogg");
		assertArrayEquals(script, scriptStream.readAllBytes());
		assertArrayEquals(sound, soundStream.readAllBytes());
		app.stop();
	}

	private static long refusals()
	{
		// Counts log lines under the LVLDL tag that start with the refusal text.
		return ShadowLog.getLogsForTag("LVLDL").stream().filter(log -> log.msg.startsWith("licence check refused")).count();
	}
}

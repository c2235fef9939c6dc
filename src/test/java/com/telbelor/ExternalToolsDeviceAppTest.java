package com.telbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import start.App;

/** The game engine's calls on the device, made on a landscape tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ExternalToolsDeviceAppTest
{
	@Test
	public void gameSavesPicturesAndSoundsKeepsTheScreenOnAndReadsTheDevice() throws Exception
	{
		App app = App.launch();
		ExternalTools tools = app.tools();
		Context context = RuntimeEnvironment.getApplication();
		String appName = context.getString(com.telvator.hauntedsilentwatersgoog.R.string.app_name);

		// A picture: decoded and saved as a JPEG in the phone's Pictures, under the game's name, and scanned.
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		tools.AndroidSaveToPhotos("screens/ending", png.toByteArray());
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName + "_ending.jpg");
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(saved);
		assertEquals(8, saved.getWidth());
		assertTrue(Color.red(saved.getPixel(4, 3)) > 200);
		assertScanned(context, photo);

		// A sound: its bytes saved as they are in the phone's Music, and scanned.
		byte[] sound = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
		tools.AndroidSaveToMusics("sounds/theme", sound);
		File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), appName + "_theme.mp3");
		assertArrayEquals(sound, Files.readAllBytes(music.toPath()));
		assertScanned(context, music);

		// No sleep on and off: the game screen's window keeps the screen on, then lets it sleep.
		tools.AndroidNoSleep(1);
		app.idle();
		assertTrue((app.game().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		tools.AndroidNoSleep(0);
		app.idle();
		assertEquals(0, app.game().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The phone's language, and its connection as Android reports it.
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", tools.getLang());
		assertTrue(tools.internetConnection());
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		app.idle();
		assertFalse(tools.internetConnection());
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idle();
		assertTrue(tools.internetConnection());

		// The game screen hides the navigation (immersive); its screen manager reads the screen: a landscape tablet.
		assertEquals(5894, app.game().getWindow().getDecorView().getSystemUiVisibility());
		AppScreenManager screen = new AppScreenManager(app.game());
		Point size = new Point();
		app.game().getWindowManager().getDefaultDisplay().getRealSize(size);
		assertEquals(size.x, screen.GetWidth());
		assertEquals(size.y, screen.GetHeight());
		assertTrue(screen.GetWidth() > screen.GetHeight());
		assertTrue(screen.isTablet());
		assertEquals("landscape", screen.getOrientation());
		assertEquals("xlarge", screen.getParadigm());
		app.stop();
	}

	private static void assertScanned(Context context, File file)
	{
		for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData()))
			{
				return;
			}
		}
		throw new AssertionError("no media scan for " + file);
	}
}

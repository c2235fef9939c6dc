package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would: StartActivity is created, started and resumed, the main looper runs
 * and the clock moves on until the game screen is up; the log goes to stdout and the screen to target/screen.png.
 * Run by JUnitCore from the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		Class<? extends Activity> startClass;
		try
		{
			startClass = Class.forName("com.telbelor.StartActivity").asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("StartActivity is not in the build yet (README: classes left out).");
			return;
		}
		Activity start = Robolectric.buildActivity(startClass).setup().get();
		for (int i = 0; i < 120; i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		screenshot(start, "target/screen.png");
		System.out.println("started: " + start.getClass().getName());
	}

	static void screenshot(Activity activity, String path) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

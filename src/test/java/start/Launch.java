package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, run by JUnitCore: opens the app as a phone would against the stand-in server
 * (App), with its log on stdout, and writes the game screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		App app = App.launch();
		app.idle();
		app.screenshot("target/screen.png");
		System.out.println("started: " + app.top().getClass().getName() + "; screen in target/screen.png");
		app.stop();
	}
}

package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReportingService;

/**
 * The README's start command, run by JUnitCore: opens the app as a phone would against the stand-in server
 * (App), with its log on stdout, waits for the session start and install events to reach the stand-in's reporting
 * service and names each event it received, and writes the game screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		App app = App.launch();
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> !reporting.events("sessionStart").isEmpty() && !reporting.events("install").isEmpty());
		app.idle();
		for (ReportingService.Event event : reporting.events())
		{
			System.out.println("the stand-in's reporting service received the " + event.eventType() + " event at " + event.path);
		}
		app.screenshot("target/screen.png");
		System.out.println("started: " + app.top().getClass().getName() + "; screen in target/screen.png");
		app.stop();
	}
}

package stubserver;

import java.io.IOException;

/** The time service: its answer is the Date header every reply of the stand-in carries (HEAD or GET). */
public class TimeService implements StubServer.Service
{
	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		call.reply(200, "text/plain", "");
	}
}

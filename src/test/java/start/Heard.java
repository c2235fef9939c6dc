package start;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hears the SDK's notifications of the names given, in order (the notification center calls on by its name). */
public class Heard
{
	final List<String> names = new CopyOnWriteArrayList<>();

	public Heard(String... names)
	{
		hear(names);
	}

	/** Hears these names too, from now on. */
	public void hear(String... names)
	{
		for (String name : names)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, "on", name, null);
		}
	}

	public void on(NSNotification notification)
	{
		names.add(notification.getName());
	}

	public int count(String name)
	{
		return (int) names.stream().filter(name::equals).count();
	}
}

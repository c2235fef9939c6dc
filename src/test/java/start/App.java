package start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.telbelor.ExternalTools;
import com.telbelor.NeActivity;
import com.telbelor.StartActivity;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.hauntedsilentwatersgoog.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StartupSettingsService;
import stubserver.StubServer;

/**
 * Opens the app as a phone would, against the stand-in server, and hands a test the game screen, its
 * ExternalTools and the server. The run gives the app saved settings (the JSON file bfgSettings loads at start)
 * that point its server settings at the stand-in; StartActivity is created, started and resumed, the storage
 * permission is answered as a user answers the system's dialog, and the main looper runs with the clock moving
 * on until the game screen is up. Meanwhile the harness plays Android: each activity the app starts is created and
 * resumed over the one before (which stops, or only pauses under a see-through one), a finished one goes and the one
 * below comes back, and each service the app starts is run (see run).
 *
 * The SDK keeps its state in static fields for the life of the process, so the app is opened once a JVM: a test
 * class that opens it is named *AppTest, and each such class runs in a JVM of its own (app/pom.xml). A test of
 * what outlives the process opens it again in a new JVM (restartAs).
 */
public class App
{
	/** The file the SDK keeps its settings in (bfgSettings, through bfgUtils.readFromDisk/writeToFile). */
	private static final String SETTINGS_FILE = "bfglib_settings";
	/** What a restarted run is handed: where the phone's storage was left, and its Android id. */
	private static final String PHONE = "start.phone", ANDROID_ID = "start.androidId";
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final Duration STEP = Duration.ofMillis(100);
	private static final int MAX_STEPS = 600;

	public final StubServer server;
	public final ActivityController<StartActivity> start;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStart = new HashMap<>();
	private int startId;
	private ActivityController<? extends Activity> focused;

	private App(StubServer server, ActivityController<StartActivity> start)
	{
		this.server = server;
		this.start = start;
		screens.add(start);
	}

	/** Opens the app with the storage permission granted and returns once the game screen is up. */
	public static App launch() throws Exception
	{
		return launch(true, new Hashtable<String, Object>());
	}

	/**
	 * Opens the app, answering the storage permission as given, with these settings saved beside the server
	 * settings. Granted, it returns once the game screen is up; refused, once the app has answered the refusal.
	 */
	public static App launch(boolean grantStorage, Hashtable<String, Object> settings) throws Exception
	{
		return launch(grantStorage, settings, server -> {});
	}

	/** Opens the app as launch(grantStorage, settings) does, the stand-in set up first as given (what it keeps for the app). */
	public static App launch(boolean grantStorage, Hashtable<String, Object> settings, Consumer<StubServer> setUp) throws Exception
	{
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		if (Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
		{
			// A phone has its Android id from its first boot.
			Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		}
		StubServer server = StubServer.start();
		setUp.accept(server);
		Hashtable<String, Object> saved = serverSettings(application, server);
		saved.putAll(settings);
		bfgUtils.writeToFile(application, SETTINGS_FILE, saved);
		return open(server, grantStorage);
	}

	/** Opens the app as launch() does, the stand-in answering the app's startup settings (the company's, for its package) with this JSON. */
	public static App launchWithStartupSettings(String json) throws Exception
	{
		return launchWithStartupSettings(new Hashtable<String, Object>(), json);
	}

	/** Opens the app as launchWithStartupSettings(json) does, with these settings saved beside the server settings. */
	public static App launchWithStartupSettings(Hashtable<String, Object> settings, String json) throws Exception
	{
		return launch(true, settings, server -> server.service(StartupSettingsService.class).setSettings(RuntimeEnvironment.getApplication().getPackageName(), json));
	}

	/**
	 * The app's process ends, as when the system reclaims it, and the phone opens the app again in a new process: a
	 * JVM of its own runs the test class given, whose test opens the app with relaunch() on the phone's storage and
	 * Android id as this run leaves them; the stand-in runs on here. Returns when that run ends, failing if it fails.
	 */
	public void restartAs(Class<?> run) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Path phone = Files.createTempDirectory("phone");
		copy(application.getDataDir().toPath(), phone);
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-D" + PHONE + "=" + phone);
		command.add("-D" + ANDROID_ID + "=" + Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", run.getName()));
		Path log = Files.createTempFile("run", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		boolean ended = process.waitFor(5, TimeUnit.MINUTES);
		process.destroyForcibly();
		System.out.println(Files.readString(log));
		if (!ended || process.exitValue() != 0)
		{
			throw new AssertionError("The run after the restart (" + run.getSimpleName() + ") failed: see its log above");
		}
	}

	/** Opens the app again in a run restartAs started, on the phone as the run before left it. Returns once the game screen is up. */
	public static App relaunch() throws Exception
	{
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty(ANDROID_ID));
		copy(Paths.get(System.getProperty(PHONE)), application.getDataDir().toPath());
		Shadows.shadowOf(application).grantPermissions(STORAGE);
		return open(null, true);
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Path copy = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
				{
					Files.createDirectories(copy);
				}
				else
				{
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static App open(StubServer server, boolean grantStorage) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// A phone's shared storage is mounted, with its standard folders (and the apps' expansion file folders).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (RuntimeEnvironment.getApplication().getObbDir() == null)
		{
			ShadowEnvironment.addExternalDir("emulated");
		}
		for (String folder : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS})
		{
			Environment.getExternalStoragePublicDirectory(folder).mkdirs();
		}
		App app = new App(server, Robolectric.buildActivity(StartActivity.class));
		app.start.create().start().postCreate(null).resume().visible();
		app.idle();

		if (Shadows.shadowOf(app.start.get()).getLastRequestedPermission() != null)
		{
			// The system's permission dialog covers the screen while the user answers it.
			app.start.pause();
			int answer = PackageManager.PERMISSION_DENIED;
			if (grantStorage)
			{
				Shadows.shadowOf(application).grantPermissions(STORAGE);
				answer = PackageManager.PERMISSION_GRANTED;
			}
			int requestCode = Shadows.shadowOf(app.start.get()).getLastRequestedPermission().requestCode;
			app.start.get().onRequestPermissionsResult(requestCode, STORAGE, new int[] {answer, answer});
			app.start.resume();
		}

		if (grantStorage)
		{
			app.runUntil(() -> NeActivity.getInstance() != null);
		}
		else
		{
			app.idle();
		}
		return app;
	}

	/** The app's server settings pointed at the stand-in, as a run may save them for the app. */
	static Hashtable<String, Object> serverSettings(Context context, StubServer server) throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("mts_serverdomain", server.url());
		settings.put("time_serverdomain", server.url() + "/time/");
		settings.put("kt_serverdomain", server.url() + "/kontagent");
		settings.put("zendesk_url", server.url());
		settings.put("gdn_serverdomain", server.url() + "/gdn/");
		settings.put("web_serverdomain", server.url());
		settings.put("bfg_interstitial_service", server.url() + "/scenario/v1/scenario");
		settings.put("bfg_interstitial_transition_service", server.url() + "/scenario/v1/transitions/");
		try (InputStream in = context.getResources().openRawResource(R.raw.bfg_first_launch_settings))
		{
			Hashtable<String, Object> firstLaunch = bfgSettings.readFromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> rave = new Hashtable<>((Hashtable<String, Object>) firstLaunch.get("rave"));
			rave.put("RaveSettings.General.ServerURL", server.url());
			rave.put("BigFishSettings.General.SusiURL", server.url());
			settings.put("rave", rave);
		}
		return settings;
	}

	public NeActivity game()
	{
		return NeActivity.getInstance();
	}

	public ExternalTools tools()
	{
		return game().getExternalTools();
	}

	/** What the app told the game engine, in order: the engine's stand-in logs each of its calls under the tag "game". */
	public List<String> gameCalls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
		{
			calls.add(item.msg);
		}
		return calls;
	}

	/** What the app told the game engine after its first n calls. */
	public List<String> gameCallsSince(int n)
	{
		List<String> calls = gameCalls();
		return calls.subList(n, calls.size());
	}

	/** The activity on top of the screen. */
	public Activity top()
	{
		return screens.get(screens.size() - 1).get();
	}

	/** Lets the app run for a second of its clock (and the network answer). */
	public void idle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
		{
			step();
		}
	}

	/** Lets the app run until the condition holds; fails after a minute of the app's clock. */
	public void runUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < MAX_STEPS; i++)
		{
			if (condition.getAsBoolean())
			{
				return;
			}
			step();
		}
		throw new AssertionError("The app did not get there in " + MAX_STEPS * STEP.toMillis() + " ms of its clock: see its log");
	}

	private void step() throws InterruptedException
	{
		Thread.sleep(10); // the network threads answer in real time
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(STEP);
		Intent started;
		while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			show(started);
		}
		while (screens.size() > 1 && top().isFinishing())
		{
			// The host's part when the activity on top finishes: it goes, and the one below comes back.
			ActivityController<? extends Activity> gone = screens.remove(screens.size() - 1);
			if (gone.get().isResumed())
			{
				gone.pause();
			}
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			if (stopped(below.get()))
			{
				below.restart();
			}
			below.resume();
			if (!stopped(gone.get()))
			{
				gone.stop();
			}
			gone.destroy();
		}
		focus();
		// Services started while these run wait for the next step, as for the looper's next idle.
		List<Intent> startedServices = new ArrayList<>();
		while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			startedServices.add(started);
		}
		for (Intent service : startedServices)
		{
			run(service);
		}
		for (Class<?> type : new ArrayList<>(services.keySet()))
		{
			// stopSelf(startId) stops a service only once it names its latest start.
			ShadowService service = Shadows.shadowOf(services.get(type).get());
			if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStart.get(type)))
			{
				services.remove(type).destroy();
			}
		}
	}

	/**
	 * The window manager's part, its word reaching the app behind the work already queued: the window on top has the
	 * focus, a dialog's while the screen on top shows one, else that screen's while it is resumed and on the display
	 * (laid out); a screen hears (onWindowFocusChanged) when its window gains or loses it.
	 */
	private void focus()
	{
		ActivityController<? extends Activity> next = screens.get(screens.size() - 1);
		if (!next.get().isResumed() || !onDisplay(next.get()) || showsDialog(next.get()))
		{
			next = null;
		}
		if (next == focused)
		{
			return;
		}
		if (focused != null && onDisplay(focused.get()))
		{
			focused.windowFocusChanged(false);
		}
		focused = next;
		if (next != null)
		{
			next.windowFocusChanged(true);
		}
	}

	private static boolean onDisplay(Activity screen)
	{
		return !screen.isDestroyed() && screen.getWindow().getDecorView().getViewRootImpl() != null;
	}

	private static boolean showsDialog(Activity screen)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			Context context = dialog.getContext();
			while (!(context instanceof Activity) && context instanceof ContextWrapper)
			{
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (context == screen && dialog.isShowing())
			{
				return true;
			}
		}
		return false;
	}

	/** The phone's network goes (null) or comes back as given, and the app hears so; returns the one it had. */
	public NetworkInfo network(NetworkInfo info) throws InterruptedException
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo had = connectivity.getActiveNetworkInfo();
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null));
		runUntil(() -> (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) == (info != null));
		return had;
	}

	/** The user leaves for the home screen and comes back: the screen on top stops, then starts again. */
	public void leaveAndReturn() throws InterruptedException
	{
		leave();
		comeBack();
	}

	/** The user leaves for the home screen: the screen on top stops, and those seen through it. */
	public void leave() throws InterruptedException
	{
		screens.get(screens.size() - 1).pause();
		for (int i = screens.size() - 1; i >= inSight(); i--)
		{
			screens.get(i).stop();
		}
		idle();
	}

	/** The user leaves for the home screen, the system reclaims the screen on top (its state saved) and brings it back when the user returns. */
	public void leaveAndReturnRecreated() throws InterruptedException
	{
		leave();
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		Bundle state = new Bundle();
		top.saveInstanceState(state).destroy();
		ActivityController<? extends Activity> again = Robolectric.buildActivity(top.get().getClass(), top.get().getIntent());
		again.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
		screens.add(again);
		idle();
	}

	/** The user comes back to the screen left: it starts again, after those seen through it. */
	public void comeBack() throws InterruptedException
	{
		for (int i = inSight(); i < screens.size(); i++)
		{
			screens.get(i).restart();
		}
		screens.get(screens.size() - 1).resume();
		idle();
	}

	// The lowest screen in sight: the one on top, or below it as far as the screens above are see-through.
	private int inSight()
	{
		int lowest = screens.size() - 1;
		while (lowest > 0 && seeThrough(screens.get(lowest).get()))
		{
			lowest--;
		}
		return lowest;
	}

	/**
	 * The host's part when an intent reaches a screen that is up already: a new intent to a single-instance activity
	 * (StartActivity, alone in its task, when a notification or the launcher opens the app) brings that task to the
	 * front over the game's, which lives on behind it; FLAG_ACTIVITY_REORDER_TO_FRONT brings the screen named to the
	 * front of its task, and that task to the front. The screen gets the intent (onNewIntent) and comes back; the one
	 * that was on top pauses and stops behind it.
	 */
	private boolean bringBack(Class<? extends Activity> type, Intent intent)
	{
		int index = screens.size() - 1;
		while (index >= 0 && screens.get(index).get().getClass() != type)
		{
			index--;
		}
		if (index < 0 || (intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0))
		{
			return false;
		}
		ActivityController<? extends Activity> above = screens.get(screens.size() - 1);
		ActivityController<? extends Activity> screen = screens.remove(index);
		screens.add(screen);
		if (above.get().isResumed())
		{
			above.pause();
		}
		if (stopped(screen.get()))
		{
			screen.restart();
		}
		screen.newIntent(intent).resume();
		if (above != screen && !stopped(above.get()))
		{
			above.stop();
		}
		return true;
	}

	private static boolean stopped(Activity activity)
	{
		return ReflectionHelpers.getField(activity, "mStopped");
	}

	// The host's part when the app starts one of its activities: the new one comes up over the one on top.
	// Another app's screen (the system's account chooser, say) is the test's to answer, as the user would.
	private void show(Intent intent)
	{
		Class<? extends Activity> type = component(intent, Activity.class);
		if (type == null || bringBack(type, intent))
		{
			return;
		}
		ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
		below.pause();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
		screen.create().start().postCreate(null).resume().visible();
		if (!seeThrough(screen.get()))
		{
			below.stop();
		}
		screens.add(screen);
	}

	/** A translucent or floating (dialog) window lets the screen below show through: Android only pauses that one. */
	private static boolean seeThrough(Activity activity)
	{
		TypedArray window = activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
		boolean seeThrough = window.getBoolean(0, false) || window.getBoolean(1, false);
		window.recycle();
		return seeThrough;
	}

	/**
	 * The host's part when the app starts one of its services, once the looper idles: the service is created at its
	 * first start, has each start handed to onStartCommand (an IntentService handles it on its own thread), and ends
	 * once it stops itself.
	 */
	private void run(Intent intent)
	{
		Class<? extends Service> type = component(intent, Service.class);
		if (type == null)
		{
			return;
		}
		ServiceController<? extends Service> service = services.computeIfAbsent(type, created -> Robolectric.buildService(type, intent).create());
		lastStart.put(type, ++startId);
		service.withIntent(intent).startCommand(0, startId);
	}

	// The app's own class an explicit intent names, if it is one of the given kind (another app's is not run here).
	private static <T> Class<? extends T> component(Intent intent, Class<T> kind)
	{
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
		{
			return null;
		}
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			return kind.isAssignableFrom(type) ? type.asSubclass(kind) : null;
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	/** Writes a PNG of the screen on top. */
	public void screenshot(String path) throws Exception
	{
		screenshot(top().getWindow(), path);
	}

	/** Writes a PNG of a window (a dialog's, say). */
	public void screenshot(Window window, String path) throws Exception
	{
		View root = window.getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void stop()
	{
		server.stop();
	}
}

package co.midalor.sdk;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.login.RaveLoginStatusListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServer;

/**
 * A run of the sign-in SDK in a test: the stand-in server, the SDK started as the game starts it (the scene pack with a
 * JSON configuration pointing at the stand-in), and what the login status listener heard.
 */
public class SdkRun implements RaveLoginStatusListener
{
	public final StubServer server;
	public final List<String> statuses = new ArrayList<>();
	public RaveException startError;

	public SdkRun(StubServer server)
	{
		this.server = server;
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The game's configuration: the stand-in's URL (with a trailing slash, which the SDK strips), a guest at start. */
	public JSONObject configuration() throws Exception
	{
		return new JSONObject().put("RaveSettings.General.ServerURL", server.url() + "/")
				.put("RaveSettings.General.AutoGuestLogin", true);
	}

	/** Starts the SDK and waits for its start listener. */
	public SdkRun start(JSONObject configuration)
	{
		boolean[] done = { false };
		MidaLor.setLoginListener(this);
		BigFishScenePack.initializeScenePackWithConfig(context(),
				new ByteArrayInputStream(configuration.toString().getBytes(StandardCharsets.UTF_8)), e -> {
					startError = e;
					done[0] = true;
				});
		await(() -> done[0]);
		return this;
	}

	/** An earlier run of the app: the player signed in with the game's sign-in as "ann" (ann@example.com). */
	public static void signedInEarlier(StubServer server)
	{
		SdkRun run = new SdkRun(server);
		try
		{
			run.start(run.configuration());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		signInWithBigFish("ann@example.com", "ann");
		run.stop();
	}

	/** The player signs in with the game's sign-in (BigFish), its account service answering for this e-mail and name; answers the SDK's error. */
	public static RaveException signInWithBigFish(String email, String name)
	{
		((BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish"))
				.setAuthenticator(handler -> handler.onAuthenticated("susi-token", email, name));
		return complete(listener -> MidaLor.loginWith("BigFish", listener));
	}

	/** Ends the SDK as the process would (its state stays on the device). */
	public void stop()
	{
		RaveSystemManager.getInstance().destroy();
	}

	@Override
	public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception)
	{
		statuses.add(status + (exception == null ? "" : ": " + exception.getMessage()));
	}

	/** Runs the main looper (where the server's answers arrive) until the condition holds. */
	public static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Waits for a completion listener; answers its error. */
	public static RaveException complete(Consumer<RaveCompletionListener> call)
	{
		Object[] result = { null, false };
		call.accept(e -> {
			result[0] = e;
			result[1] = true;
		});
		await(() -> (Boolean) result[1]);
		return (RaveException) result[0];
	}
}

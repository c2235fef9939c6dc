package start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.function.Predicate;

/** The sign-in SDK's scenes on the app's screen, as the user sees and uses them: views by their XML id, taps on what raises an event. */
public class Scenes
{
	private final App app;

	public Scenes(App app)
	{
		this.app = app;
	}

	/** The scene in front (not a dialog over it). */
	public View scene()
	{
		View scene = showing();
		if (scene == null)
		{
			throw new AssertionError("No scene on screen");
		}
		return scene;
	}

	/** The scene in front, or null when none shows. */
	public View showing()
	{
		ViewGroup content = (ViewGroup) app.top().findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--)
		{
			if (content.getChildAt(i) instanceof SceneContextView && !((SceneContextView) content.getChildAt(i)).isDialog())
			{
				return content.getChildAt(i);
			}
		}
		return null;
	}

	public View find(Predicate<View> condition)
	{
		View found = find(scene(), condition);
		if (found == null)
		{
			throw new AssertionError("Not on the scene");
		}
		return found;
	}

	private static View find(View view, Predicate<View> condition)
	{
		if (condition.test(view) && view.isShown())
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), condition);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	public View view(String xmlId)
	{
		return XMLSceneUtils.findXMLViewById(scene(), xmlId);
	}

	/** Whether a scene in front shows the view. */
	public boolean shown(String xmlId)
	{
		View view = XMLSceneUtils.findXMLViewById(showing(), xmlId);
		return view != null && view.isShown();
	}

	/** The user taps what raises the scene's event. */
	public void tap(String event) throws InterruptedException
	{
		find(view -> event.equals(view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY))).performClick();
		app.idle();
	}

	public void type(String xmlId, String text)
	{
		((EditText) view(xmlId)).setText(text);
	}

	/** A new player signs up through the sign-in scenes (born 30 years ago) and is left on the welcome scene. */
	public void signUp(String email, String password) throws InterruptedException
	{
		bfgRave.sharedInstance().presentSignIn(app.top());
		app.idle();
		tap("handleSignUp");
		type("signup-email-field", email);
		type("signup-password-field", password);
		tap("selectBirthYear");
		((ListView) find(ListView.class::isInstance)).performItemClick(null, 30, 30);
		tap("continueSignUp");
		app.runUntil(() -> shown("sign-up-successful"));
	}
}

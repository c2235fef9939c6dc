/*
 * Starts the SDK against a new stub server, builds an activity and shows a progress dialog over it
 * to check its message and how it can be cancelled. showProgress sets the message and a cancel
 * callback that flips canceled[0], then shows the dialog. scenesShown counts the SceneContextView
 * children of the activity's content view, so it answers 1 while the dialog shows and 0 once it
 * has finished. tearDown destroys the SDK before stopping the server.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SdkRun;
import co.midalor.sdk.ui.SceneContextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BigFishProgressDialogTest {

    private StubServer server;
    private SdkRun run;
    private Activity activity;
    private ViewGroup content;
    /**
     * A one-element array lets the lambda in showProgress set it. JUnit makes a new test instance
     * for each test method, so it starts false every time.
     */
    private final boolean[] canceled = { false };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        run = new SdkRun(server);
        run.start(run.configuration());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        MidaLor.onStart(activity);
    }

    @After
    public void tearDown() {
        run.stop();
        server.stop();
    }

    private BigFishProgressDialog showProgress() {
        BigFishProgressDialog dialog = new BigFishProgressDialog(activity);
        dialog.setMessage("Signing in...");
        dialog.setCallback(() -> canceled[0] = true);
        dialog.show();
        return dialog;
    }

    /**
     * Only direct children of the content view are counted, which is where a shown scene is added.
     */
    private int scenesShown() {
        int scenes = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            scenes += content.getChildAt(i) instanceof SceneContextView ? 1 : 0;
        }
        return scenes;
    }

    @Test
    public void itShowsItsMessageOverTheActivityAndItsCancelButtonTellsTheHandler() {
        BigFishProgressDialog dialog = showProgress();

        assertEquals(1, scenesShown());
        TextView status = (TextView) dialog.findViewByXMLId("status-label");
        assertEquals("Signing in...", status.getText().toString());
        assertTrue(status.isShown());
        // The cancel button starts hidden until setCancelButtonVisibility shows it.
        assertFalse(dialog.findViewByXMLId("cancel-button").isShown());

        dialog.setCancelButtonVisibility(View.VISIBLE);
        // Clicking the button runs the callback, finishes the dialog and takes its scene off the
        // activity, as the next three asserts check.
        dialog.findViewByXMLId("cancel-button").performClick();

        assertTrue(canceled[0]);
        assertTrue(dialog.isFinished());
        assertEquals(0, scenesShown());
    }

    @Test
    public void theBackKeyCancelsItOnlyWhileItsCancelButtonShows() {
        BigFishProgressDialog dialog = showProgress();
        dialog.setCancelButtonVisibility(View.GONE);
        // The last child of the content view is the dialog's scene, added by show, so key events
        // are sent straight to it.
        View scene = content.getChildAt(content.getChildCount() - 1);

        // With the cancel button gone, an ACTION_UP back key leaves the dialog open; once the
        // button is visible, the same key cancels it like a click would.
        scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isFinished());

        dialog.setCancelButtonVisibility(View.VISIBLE);
        scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(canceled[0]);
        assertTrue(dialog.isFinished());
        assertEquals(0, scenesShown());
    }
}

package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.sdk.SdkRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class RaveSignUpEmailSceneTest {

    private SceneRun run;
    private RaveSignUpEmailScene scene;

    @Before
    public void setUp() throws Exception {
        run = new SceneRun();
        scene = new RaveSignUpEmailScene(run.activity, null);
    }

    @After
    public void tearDown() {
        scene.dismissAll();
        run.sdk.stop();
    }

    private View view(String xmlId) {
        return scene.findViewByXMLId(xmlId);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anE_mailThatHasAnAccountIsRefusedBeforeAnythingIsCreated() throws Exception {
        run.account("bea@example.com", "secret1");
        scene.show();
        int signUps = SceneRun.server.received("/api/rave/signup").size();

        ((EditText) view("signup-email-field")).setText("bea@example.com");
        ((EditText) view("signup-password-field")).setText("secret1");
        view("signup-button").performClick();

        SdkRun.await(() -> view("account-validity-error").getVisibility() == View.VISIBLE);
        assertEquals(signUps, SceneRun.server.received("/api/rave/signup").size());
    }

    @Test
    public void theBirthYearIsPickedFromTheYearPickerWhereTheAgeCheckApplies() throws Exception {
        scene.show();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        ViewGroup content = (ViewGroup) run.activity.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, view("coppa-appearance").getVisibility());
        assertEquals("" + thisYear, ((TextView) view("year-of-birth-label")).getText().toString());

        view("year-of-birth-label").performClick();
        ListView years = find(content.getChildAt(content.getChildCount() - 1), ListView.class);
        years.performItemClick(null, 30, 30);

        assertEquals("" + (thisYear - 30), ((TextView) view("year-of-birth-label")).getText().toString());
        assertTrue(find(content, ListView.class) == null);
    }
}

/*
 * Reads scene files and strings through the shared RaveAssetsContext. It checks that a file in the
 * skin directory replaces the bundled one only after resetCachedResources, and that a scene string
 * keeps its links. firstLine opens a file through the assets context and reads its first line as
 * UTF-8.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;

import co.midalor.sdk.internal.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class RaveAssetsContextTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RaveAssetsContext assets = RaveAssetsContext.getInstance();

    private String firstLine(String path) {
        InputStream in = assets.getFile(context, path);
        return new Scanner(in, "UTF-8").nextLine();
    }

    @Test
    public void aSkinFileTakesThePlaceOfTheBundledOneOnceTheSkinIsReset() throws Exception {
        // Resetting first means the bundled file is read even if an earlier test left cached
        // resources.
        assets.resetCachedResources();
        assertEquals("<view>", firstLine("SignOutScene.xml"));

        File skin = new File(Constants.getSkinDefaultDirectoryPath(context), "SignOutScene.xml");
        skin.getParentFile().mkdirs();
        FileWriter out = new FileWriter(skin);
        out.write("<view id='skinned'/>\n");
        out.close();
        // The skin file is on disk already, but the cached bundled file is still answered until
        // the next reset.
        assertEquals("<view>", firstLine("SignOutScene.xml"));

        assets.resetCachedResources();
        assertEquals("<view id='skinned'/>", firstLine("SignOutScene.xml"));
        // Deleting the skin and resetting again puts the bundled file back for later tests in the
        // same JVM.
        skin.delete();
        assets.resetCachedResources();
    }

    @Test
    public void aSceneStringKeepsItsLinksAndAMissingOneIsNone() {
        Spanned terms = (Spanned) assets.getString(context, "BFTermsAndPrivacy");
        // The string comes back as Spanned, so its links survive as URLSpan objects, two of them
        // in order: terms first, privacy second.
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);

        assertEquals(2, links.length);
        assertTrue(links[0].getURL().endsWith("/company/terms.html"));
        assertTrue(links[1].getURL().endsWith("/company/privacy.html"));
        // A name with no string answers null rather than the name itself.
        assertEquals(null, assets.getString(context, "Error logging out"));
    }
}

package co.midalor.xmlscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;

/**
 * Where an XML scene finds what it names: its files (scene XML, CSS), images, localised strings and fonts.
 * Each getter answers null when it has nothing under that name.
 */
public interface IAssetsContext {

    InputStream getFile(Context context, String path);

    Bitmap getImage(Context context, String path);

    CharSequence getString(Context context, CharSequence stringKey);

    Typeface getFont(Context context, String fontPath, int style);

    /**
     * @return an already built description of the named scene file, or null to have it read from
     *         {@link #getFile(Context, String)}
     */
    XMLSceneViewBuilder getXmlScene(Context context, String fileName);
}

package co.midalor.xmlscene.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import co.midalor.xmlscene.IAssetsContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DefaultAssetsContext implements IAssetsContext {
    private static final String TAG = "DefaultAssetsContext";

    private IAssetsContext externalAssetsContext;

    /**
     * Set external assets context. Default implementation will check it in first place.
     * 
     * @param assetsContext
     *            external assets context.
     */
    public void setExternalAssetsContext(IAssetsContext assetsContext) {
        externalAssetsContext = assetsContext;
    }

    @Override
    public InputStream getFile(Context context, String path) {
        InputStream out = null;

        if (externalAssetsContext != null) {
            out = externalAssetsContext.getFile(context, path);
        }

        if (out == null) {
            out = getDefaultFile(context, path);
        }

        return out;
    }

    /**
     * @param context
     *            the context
     * @param path
     *            path to the asset
     * @return InputStream object or null if failed.
     */
    protected static InputStream getDefaultFile(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return null;
    }

    @Override
    public Bitmap getImage(Context context, String path) {
        Bitmap out = null;

        if (externalAssetsContext != null) {
            out = externalAssetsContext.getImage(context, path);
        }

        if (out == null) {
            out = getDefaultImage(context, path);
        }

        return out;
    }

    /***
     * Default implementation of getting image resource
     * 
     * @param context
     *            the context
     * @param path
     *            path to the asset
     * @return Bitmap object or null if failed.
     */
    protected Bitmap getDefaultImage(Context context, String path) {

        InputStream in = getFile(context, path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    public CharSequence getString(Context context, CharSequence stringKey) {
        CharSequence result = null;

        if (externalAssetsContext != null) {
            result = externalAssetsContext.getString(context, stringKey);
        }

        if (result == null) {
            result = getDefaultString(context, stringKey);
        }

        return result;
    }

    /**
     * Try find string by key, if not found, then return null.
     * 
     * @param context
     *            the context
     * @param stringKey
     *            key
     * @return string or null if failed to find.
     */
    private static CharSequence getDefaultString(Context context, CharSequence stringKey) {
        Resources resources = context.getResources();
        int resId = getStringResourceIdentifier(stringKey, resources, context);

        return resId != 0 ? resources.getString(resId) : null;
    }

    /**
     * Get identifier.
     * 
     * @param stringKey
     *            key
     * @param resources
     *            with string
     * @param context
     *            in which do all
     * @return resId of the string
     */
    private static int getStringResourceIdentifier(CharSequence stringKey, Resources resources, Context context) {
        int resId = resources.getIdentifier(stringKey.toString(), "string", context.getPackageName());

        if (resId == 0) {
            Resources resourcesSystem = Resources.getSystem();
            if (resourcesSystem != null) {
                resId = resourcesSystem.getIdentifier(stringKey.toString(), "string", "android");
            }
        }

        return resId;
    }

    @Override
    public Typeface getFont(Context context, String fontPath, int style) {
        Typeface result = null;

        if (externalAssetsContext != null) {
            result = externalAssetsContext.getFont(context, fontPath, style);
        }

        if (result == null) {
            result = getDefaultFont(context, fontPath, style);
        }

        return result;
    }

    /**
     * @param context
     *            the context
     * @param fontPath
     *            path to the font
     * @param style
     *            style of the font
     * @return Typeface object, or the default typeface with the given style if
     *         not found in assets
     */
    private static Typeface getDefaultFont(Context context, String fontPath, int style) {
        Typeface result = null;

        try {
            result = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (RuntimeException ex) {

        }

        if (result == null) {
            result = Typeface.create((Typeface) null, style);
        } else {
            result = Typeface.create(result, style);
        }

        return result;
    }

    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, String fileName) {
        XMLSceneViewBuilder result = null;

        if (externalAssetsContext != null) {
            result = externalAssetsContext.getXmlScene(context, fileName);
        }

        return result;
    }
}

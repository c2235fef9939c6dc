package co.midalor.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.DefaultAssetsContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in SDK's assets: a scene's files, images and fonts come from the downloaded skin
 * ({@link Constants#getSkinDefaultDirectoryPath(Context)}) when it has them, else from the app's assets under
 * resources/default/ (or the path as given); strings are the app's string resources by name, with their links
 * and styles. Which skin files exist is remembered until {@link #resetCachedResources()} (a new skin).
 */
public class RaveAssetsContext extends DefaultAssetsContext {
	private static final String TAG = "RaveAssetsContext";
	private static final String DEFAULT_ASSETS_PATH = "resources/default/";

	private static RaveAssetsContext sInstance;

	private final Map<String, File> mSkinFiles = new HashMap<String, File>();

	public static synchronized RaveAssetsContext getInstance() {
		if (sInstance == null) {
			sInstance = new RaveAssetsContext();
		}
		return sInstance;
	}

	/** Forgets which files the skin has, for a newly installed skin to be used. */
	public synchronized void resetCachedResources() {
		mSkinFiles.clear();
	}

	private synchronized File getSkinFile(Context context, String path) {
		if (!mSkinFiles.containsKey(path)) {
			File file = new File(Constants.getSkinDefaultDirectoryPath(context), path);
			mSkinFiles.put(path, file.isFile() ? file : null);
		}
		return mSkinFiles.get(path);
	}

	/** The asset path of a bundled font: under resources/default/ when it is there, else as given. */
	private static String getAssetPath(Context context, String path) {
		try {
			context.getAssets().open(DEFAULT_ASSETS_PATH + path).close();
			return DEFAULT_ASSETS_PATH + path;
		} catch (IOException e) {
			return path;
		}
	}

	@Override
	public InputStream getFile(Context context, String path) {
		File skinFile = getSkinFile(context, path);
		if (skinFile != null) {
			try {
				return new FileInputStream(skinFile);
			} catch (IOException e) {
				RaveLog.w(TAG, "Could not read the skin's " + path, e);
			}
		}
		InputStream bundled = getDefaultFile(context, DEFAULT_ASSETS_PATH + path);
		return bundled != null ? bundled : super.getFile(context, path);
	}

	@Override
	public Typeface getFont(Context context, String fontPath, int style) {
		File skinFile = getSkinFile(context, fontPath);
		if (skinFile != null) {
			return Typeface.create(Typeface.createFromFile(skinFile), style);
		}
		return super.getFont(context, getAssetPath(context, fontPath), style);
	}

	@Override
	public CharSequence getString(Context context, CharSequence stringKey) {
		Resources resources = context.getResources();
		int resId = resources.getIdentifier(stringKey.toString(), "string", context.getPackageName());
		return resId != 0 ? resources.getText(resId) : super.getString(context, stringKey);
	}
}

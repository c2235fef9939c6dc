package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows a user's profile picture (an http(s) or file URL) in an image view: the picture is read off the main
 * thread, scaled to the image size when one is set, and shown unless another picture was asked for meanwhile.
 * No URL clears the view.
 */
public class BigFishProfilePictureLoader {
	private static final String TAG = "BigFishProfilePictureLoader";

	private final Activity mActivity;
	private final ImageView mImageView;
	private int mImageSizePx;

	public BigFishProfilePictureLoader(Activity activity, ImageView imageView) throws RaveException {
		if (activity == null || imageView == null) {
			throw new RaveException("A profile picture needs an activity and an image view");
		}
		mActivity = activity;
		mImageView = imageView;
	}

	/** The size (dp) of the square the picture is scaled to. */
	public void setImageSize(int sizeDp) {
		mImageSizePx = Math.round(sizeDp * mActivity.getResources().getDisplayMetrics().density);
	}

	public void loadProfilePicture(final String url) {
		mImageView.setTag(url);
		if (TextUtils.isEmpty(url)) {
			mImageView.setImageDrawable(null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap picture = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						picture = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					RaveLog.w(TAG, "Could not load the profile picture " + url, e);
				}
				if (picture != null && mImageSizePx > 0) {
					picture = Bitmap.createScaledBitmap(picture, mImageSizePx, mImageSizePx, true);
				}
				final Bitmap loaded = picture;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mImageView.getTag())) {
							mImageView.setImageBitmap(loaded);
						}
					}
				});
			}
		}).start();
	}
}

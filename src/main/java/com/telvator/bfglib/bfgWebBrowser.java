/*
 * Full-screen activity that shows the page named by the startURL intent extra in a
 * JavaScript-enabled WebView under a back button, and loads every link it follows in that same
 * view. While the page loads, a logo image and a loading label cover the area below the button,
 * and the label blinks through fade animations chained in onAnimationEnd. The activity is itself a
 * Runnable, posted on a Handler every 500 ms until the WebView reports 100 percent progress, after
 * which it fades the overlay out. The game is paused in onCreate and resumed in onDestroy, and
 * both exit paths ask bfgManagerInternal to remove the browser.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The lint suppression covers setJavaScriptEnabled(true) in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, Runnable, Animation.AnimationListener {
	public static final String TAG = "bfgWebBrowser";
	public static final String START_URL_EXTRA_KEY = "startURL";
	/**
	 * Duration in ms of every fade, and also the wait between reaching full progress and starting
	 * the fade-out.
	 */
	private static final int kAnimTime = 1000;
	private static final int WEB_VIEW = 5001;
	/**
	 * BACK_BTN is the anchor for the RelativeLayout.BELOW rules on the web view, logo and label,
	 * so the button must keep this id.
	 */
	private static final int BACK_BTN = 5000;
	/**
	 * Extra left padding for the back button, indexed by the screen resolution type, which must be
	 * 0 to 3 or onCreate throws ArrayIndexOutOfBoundsException. For example, type 1 gives the
	 * button its default left padding plus 26.
	 */
	private static final int kBackButtonLeftPadding[] = {(12), (26), (26), (22)};
	private static final int TEXT_DPI_SIZE = 26;
	
	/**
	 * Set once progress reaches 100, so that the next run() starts the fade-out instead of polling
	 * again.
	 */
	private boolean mDismissLoading;
	/**
	 * True while the current label animation fades from 1 to 0; it flips each time a non-final
	 * label animation ends.
	 */
	private boolean mTextFadeOut;
	/**
	 * Marks the label's last fade, so that onAnimationEnd hides the label instead of chaining
	 * another blink.
	 */
	private boolean mFinalTextAnim;
	private String mStartPage;
	private String mUrl;
	private WebView mWebView;
	private bfgWebViewClient mWebViewClient;
	private RelativeLayout mRootLayout;
	private ImageView mLoadingImage;
	private GradientRelativeLayout mLoadingBG;
	private TextView mLoadingText;
	private Button mBackBtn;
	private Handler mBrowserHandler;
	private AlphaAnimation mAnimImage;
	private AlphaAnimation mAnimText;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Retrieve the extras
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// Passing mStartPage as the default keeps its current value, initially null, when the
			// extra is absent.
			mStartPage = extras.getString(START_URL_EXTRA_KEY, mStartPage);
		}
		
		// Determine which url to use
		if (mStartPage != null) {
			mUrl = mStartPage;
		}
		
		// Determine what resolution type we're in
		int resType = bfgUtils.sharedInstance().getScreenResolutionType();
		
		// Create the webview client
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);
		
		// The web view
		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);
		
		// Setup the settings for the web view
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		// Make the layout parameters which fill the screen
		ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// Add the views to a relative layout
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(fillParams);
		
		// Get an image for a state drawable
		Drawable bmpPressed = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
		Drawable bmpFocused = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		Drawable bmpDefault = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		StateListDrawable drawableStates = new StateListDrawable();
		// StateListDrawable uses the first entry whose state matches, so the pressed entry must
		// stay ahead of focused and enabled, which share the normal image.
		drawableStates.addState(new int[] {android.R.attr.state_pressed}, bmpPressed);
		drawableStates.addState(new int[] {android.R.attr.state_focused}, bmpFocused);
		drawableStates.addState(new int[] {android.R.attr.state_enabled}, bmpDefault);
		
		// Create the button for the web browser
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable(drawableStates);
		mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(layoutParams);
		mRootLayout.addView(mBackBtn);
		
		// Place the web view below the back button
		RelativeLayout.LayoutParams routParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// BELOW together with ALIGN_PARENT_BOTTOM stretches the web view from the button down to
		// the bottom edge despite WRAP_CONTENT.
		routParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		routParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(routParams);
		mRootLayout.addView(mWebView);
		
		// Set the content view
		this.setContentView(mRootLayout);
		
		// Load the current webpage
		mWebView.loadUrl(mUrl);
		
		// Setup loading stuff
		mBrowserHandler = new Handler();
		// Starts the progress poll in run(). Because this activity is the Runnable,
		// removeCallbacks(this) in onDestroy cancels it.
		mBrowserHandler.postDelayed(this, 500);
		
		// Place the overlay below the back button
		RelativeLayout.LayoutParams loadparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// The logo and then the label are added after the web view, so RelativeLayout draws them
		// on top of the page until they fade out.
		loadparams.addRule(RelativeLayout.BELOW, BACK_BTN);
		
		// Logo
		mLoadingImage = new ImageView(this);
		mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
		mLoadingImage.setPadding(50, 90, 50, 10);
		mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		mLoadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mLoadingImage.setLayoutParams(loadparams);
		mRootLayout.addView(mLoadingImage);
		
		// Text
		RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textparams.addRule(RelativeLayout.BELOW, BACK_BTN);
		textparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLoadingText = new TextView(this);
		mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
		mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
		mLoadingText.setTextColor(Color.WHITE);
		mLoadingText.setPadding(0, 0, 0, 0);
		mLoadingText.setLayoutParams(textparams);
		mRootLayout.addView(mLoadingText);
		
		// Animate the loading text
		mAnimText = new AlphaAnimation(1.0F, 0.0F);
		mAnimText.setDuration(kAnimTime);
		mAnimText.setRepeatCount(0);
		mAnimText.setAnimationListener(this);
		mLoadingText.startAnimation(mAnimText);
		// The first label animation fades out, which matches this flag; onAnimationEnd then
		// alternates between fade-in and fade-out.
		mTextFadeOut = true;
		
		mDismissLoading = false;
		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);
		
		// Pause the game
		bfgManager.pauseApp();
		this.setEnableRave(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the callback posted with this activity as the Runnable is removed here.
		mBrowserHandler.removeCallbacks(this);
		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");
		
		// Resume the game
		bfgManager.resumeApp();
	}
	
	@Override
	public void run() {
		if (mWebView != null) {
			// Two phases run here. While loading, progress is checked every 500 ms; once
			// mDismissLoading is set, this branch runs once after kAnimTime and posts nothing
			// more. For example, with 40 percent at 500 ms and 100 at 1000 ms, the fade-out starts
			// at 2000 ms.
			if (mDismissLoading) {
				// Animate out the logo
				if (mLoadingImage != null || mLoadingBG != null) {
					mAnimImage = new AlphaAnimation(1.0F, 0.0F);
					mAnimImage.setDuration(kAnimTime);
					mAnimImage.setRepeatCount(0);
					mAnimImage.setAnimationListener(this);
					if (mLoadingImage != null) {
						mLoadingImage.startAnimation(mAnimImage);
					}
					else {
						mLoadingBG.startAnimation(mAnimImage);
					}
				}
				
				// Animate out the text
				if (mLoadingText != null) {
					// Stop the other animation
					if (mAnimText != null) {
						mAnimText.cancel();
					}
					// With this flag set, the end of the new fade takes the branch in
					// onAnimationEnd that hides the label.
					mFinalTextAnim = true;
					
					// New text animation
					mAnimText = new AlphaAnimation(1.0F, 0.0F);
					mAnimText.setDuration(kAnimTime);
					mAnimText.setRepeatCount(0);
					mAnimText.setAnimationListener(this);
					mLoadingText.startAnimation(mAnimText);
				}
			}
			// Keep checking for loading progress change
			else {
				// Only a progress of exactly 100 ends the polling; any other value re-posts this
				// runnable after 500 ms.
				if (mWebView.getProgress() == 100) {
					mDismissLoading = true;
					mBrowserHandler.postDelayed(this, kAnimTime);
				}
				else {
					mBrowserHandler.postDelayed(this, 500);
				}
			}
		}
	}
	
	// Remove web browser after back key hit
	@Override
	public void onBackPressed() {
		// After the superclass handles Back, the manager is told to drop its browser, as the back
		// button does in onClick.
		super.onBackPressed();
		((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
	}
	
	public void onClick(View v) {
		if (v == mBackBtn) {
			// Unlike the Back key path, this path also reports the finished activity through
			// bfgManager.activityFinished.
			bfgWebBrowser.this.finish();
			((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
			bfgManager.activityFinished(bfgWebBrowser.this);
		}
	}
	
	/**
	 * Tells the logo's fade-out apart from the label animations by comparing the animation with
	 * mAnimImage and mAnimText by identity.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == mAnimImage) {
			mAnimImage.reset();
			if (mLoadingImage != null) {
				mLoadingImage.setAnimation(null);
				mLoadingImage.setVisibility(View.INVISIBLE);
			}
			else {
				mLoadingBG.setAnimation(null);
				mLoadingBG.setVisibility(View.INVISIBLE);
			}
			mAnimImage = null;
		}
		else if (animation == mAnimText) {
			// Final animation
			if (mFinalTextAnim) {
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				mLoadingText.setVisibility(View.INVISIBLE);
				mAnimText = null;
			}
			else {
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				
				// Determine what animation to use now
				mTextFadeOut = !mTextFadeOut;
				final float alphaFrom = mTextFadeOut ? 1.0F : 0.0F;
				final float alphaTo = mTextFadeOut ? 0.0F : 1.0F;
				final bfgWebBrowser browser = bfgWebBrowser.this;
				
				// The next animation is posted rather than started inside this callback, so it
				// begins after the current end handling has returned.
				mBrowserHandler.post(new Runnable() {
					@Override
					public void run() {
						// Create the next text animation
						mAnimText = new AlphaAnimation(alphaFrom, alphaTo);
						mAnimText.setDuration(kAnimTime);
						mAnimText.setRepeatCount(0);
						mAnimText.setAnimationListener(browser);
						mLoadingText.startAnimation(mAnimText);
					}
				});
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Every link the WebView would follow comes through here. Loading it into mWebView and
	 * returning true keeps navigation inside this view instead of handing the URL elsewhere.
	 */
	public boolean handleWebClientUrl(String url) {
		mWebView.loadUrl(url);
		return true;
	}
	
	/**
	 * setHostActivity must be called before any page loads, as onCreate does, because
	 * shouldOverrideUrlLoading calls through mHostActivity.
	 */
	private class bfgWebViewClient extends WebViewClient {
		private bfgWebBrowser mHostActivity;
		
		public void setHostActivity(bfgWebBrowser activity) {
			mHostActivity = activity;
		}
		
		@Override	
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return mHostActivity.handleWebClientUrl(url);
		}
	}
}

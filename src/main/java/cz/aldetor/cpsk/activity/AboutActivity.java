/*
 * Shows the About screen: app name, version name and code, the install ID, and buttons for
 * external pages. It also scrolls the content slowly down and back up in an endless loop.
 * autoScroll measures the laid-out scroll view and starts a linear ValueAnimator whose duration
 * comes from the screen's vertical dpi, so the speed in millimetres stays the same on every
 * screen. The scrollAnimating flag is shared by autoScroll, the touch listener and onStop, so the
 * first touch or leaving the screen stops the loop. onStart can start it again, but only while the
 * view is still at the top.
 */
package cz.aldetor.cpsk.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.container.BaseTaskHost;
import app.log.CommonUtils;
import app.log.DeviceInfo;
import app.ranges2.ProducerUtils;
import display.DisplayUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

public class AboutActivity extends BaseActivityWithActionBar
{
	/** Index of the More menu entry that opens this screen (MoreMenuClickListener). */
	public static final int SCREEN_ID = 5;
	public static final int DEFAULT_FLAG = 0;
	
	public ScrollView scrollView;

	public ValueAnimator scrollAnimator;
	public boolean scrollAnimating;

	@Override
	public final String getScreenName() {
		return "About";
	}

	/**
	 * Sends an ACTION_VIEW intent for the URL. Any exception, such as no app able to handle it, is
	 * reported with the URL and shown as a generic error toast instead of crashing the screen.
	 */
	public final void openUrl(String url)
	{
		try {
			Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(openURL);
		}
		catch (Exception e)
		{
			CommonUtils.reportErrorWithCause("AboutActivity", "Failed to open external URL: " + url, e);
			makeToastWithResId(this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Height 0 means layout has not happened yet, so with delayed set a global-layout handler is
	 * registered instead. Without delayed, the call just does nothing.
	 */
	public final void autoScroll(boolean delayed)
	{
		int viewHeight = scrollView.getHeight();
		int contentHeight = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0).getHeight() : 0;
		if (viewHeight <= 0 || contentHeight <= 0)
		{
			if (delayed)
				DisplayUtils.addOnGlobalLayoutListener(scrollView, new GlobalLayoutHandler(this, DEFAULT_FLAG));
			return;
		}

		// Y dpi converted to pixels per millimetre (0.03937008 inch per mm) gives the pixel speed
		// for 3.7 mm/s. For example, at 400 dpi that is about 58.27 px/s, so 1200 px of overflow
		// takes about 20.59 s, which becomes 20594 ms.
		float densityY = getResources().getDisplayMetrics().ydpi; // rely on Y dpi

		// Runs only when the content overflows and the user has not scrolled yet. The dpi guard
		// keeps the divisor from being zero or absurdly small; Math.max(1, ...) and the 600 ms
		// floor add further protection.
		if (contentHeight > viewHeight && scrollView.getScrollY() == 0 && densityY > 0.2f)
		{
			float tmp = (contentHeight - viewHeight) / (float) Math.max(1, densityY * 0.03937008f * 3.7f); // seconds at 3.7 mm per second
			long durationInMilis = Math.max(600L, (long) (tmp*1000f));

			scrollAnimator.setDuration(durationInMilis);
			scrollAnimating = true;
			scrollAnimator.start();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_activity);

		setTitle(getResources().getString(R.string.title_about));
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setHomeButtonEnabled(true);
		}

		scrollView = findViewById(R.id.scroll_view);
		TextView appName = findViewById(R.id.tv_app_name);
		final TextView txtVersion = findViewById(R.id.txt_version);
		final TextView txtInstallId = findViewById(R.id.txt_install_id);
		final TextView txtBuild = findViewById(R.id.txt_git_info);
		View btnSvt = findViewById(R.id.btn_svt);
		View btnChaps = findViewById(R.id.btn_chaps);

		final View llFollowUs = findViewById(R.id.ll_follow_us);
		View btnInstagram = findViewById(R.id.btn_instagram);
		View btnFacebook = findViewById(R.id.btn_facebook);
		View btnYouTube = findViewById(R.id.btn_youtube);

		final ImageView imageView = findViewById(R.id.logo_about);

		applyPaddingInsets(scrollView);

		txtBuild.setVisibility(View.GONE);

		String appNameS = this.getString(R.string.app_name_long) + " " + this.getString(R.string.app_name_suffix);
		appName.setText(appNameS);


		// Stays "err" if the package lookup fails, so the version line still renders.
		String versionName = "err";
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) { }


		int versionCode = DeviceInfo.getVersionCode(this);
		String userId = BaseTaskHost.instance.getUserId();

		txtVersion.setText(getString(R.string.about_app_version, versionName, versionCode));
		txtInstallId.setText(getString(R.string.about_install_id, userId));

		txtInstallId.setOnClickListener(new ModeClickListener(DEFAULT_FLAG, this, userId));
		btnSvt.setOnClickListener(new AboutClickListener(this, DEFAULT_FLAG));
		btnChaps.setOnClickListener(new AboutClickListener(this, 1));

		// The follow-us row is hidden when ProducerUtils.isCpskPackage reports true for this
		// context.
		llFollowUs.setVisibility(ProducerUtils.isCpskPackage(this) ? View.GONE : View.VISIBLE);

		btnInstagram.setOnClickListener(new AboutClickListener(this, 2));
		btnFacebook.setOnClickListener(new AboutClickListener(this, 3));
		btnYouTube.setOnClickListener(new AboutClickListener(this, 4));


		// set up scroll animator
		scrollAnimator = ValueAnimator.ofFloat(0, 1f);
		scrollAnimator.addUpdateListener(valueAnimator -> {
			// Maps the animated fraction 0..1 onto the scroll offset 0..(content height - view
			// height). With REVERSE repeat it scrolls down and then back up, forever.
			scrollView.smoothScrollTo(0, (int) ((Float)valueAnimator.getAnimatedValue() * (scrollView.getChildAt(0).getHeight() - scrollView.getHeight())));
		});
		scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
		scrollAnimator.setRepeatMode(ValueAnimator.REVERSE);
		scrollAnimator.setInterpolator(new LinearInterpolator()); // linear movement -> speed must depend on y density
		// The delay applies when start() is called, giving the user two seconds to read before
		// motion begins.
		scrollAnimator.setStartDelay(2000L);

		autoScroll(true);
		
		scrollView.setOnTouchListener((v, event) -> {
			
			// Only the first ACTION_DOWN during animation is consumed, so that touch stops the
			// loop without also dragging the content. Later touches fall through to normal
			// scrolling.
			if (scrollAnimating && event.getAction() == MotionEvent.ACTION_DOWN)
			{
				scrollAnimating = false; 
				scrollAnimator.cancel();
				return true;
			}
			return false;
		});
		
	
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		autoScroll(true);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		
		// Clearing the flag together with cancel keeps the touch listener from swallowing the next
		// tap after the user returns.
		scrollAnimating = false;
		scrollAnimator.cancel();
	}

}

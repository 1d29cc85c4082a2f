/*
 * Shows the static support and contacts screen with up navigation and pull-to-refresh switched
 * off. Three support rows and three social buttons get click listeners that are told apart by the
 * index 0, 1 or 2. The follow-us block is hidden when ProducerUtils.isCpskPackage is true.
 * openExternalUrl opens a link in whatever app handles ACTION_VIEW; if that fails it reports the
 * error and shows a generic error toast instead of crashing.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.log.CommonUtils;
import app.ranges2.ProducerUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

public class SupportActivity extends BaseActivityWithActionBar
{
	/** Index of the More menu entry that opens this screen (MoreMenuClickListener). */
	public static final int SCREEN_ID = 4;

	// ==============================================================================================
	// ===	Static & Statics ========================================================================
	//

	public static final int DEFAULT_INT = 0;

	// ==============================================================================================
	// ===	Public methods ==========================================================================
	//

	@Override
	public final boolean hasSideInsets() { return false; }

	@Override
	public final String getScreenName()
	{
		return "SupportAndContacts";
	}

	/**
	 * startActivity throws when no installed app can handle the URI. The catch covers that, logs
	 * the URL with the cause and tells the user through a toast.
	 */
	public final void openExternalUrl(String urlString) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			startActivity(intent);
		} catch (Exception e) {
			CommonUtils.reportErrorWithCause("SupportActivity", "Failed to open external URL: ".concat(urlString), e);
			makeToastWithResId(this, R.string.err_unknown_error, 0).show();
		}
	}

	// ==============================================================================================
	// ===	Event listeners =========================================================================
	//

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//
		// Initialize views
		//
		setContentView(R.layout.support_activity);
		setTitle(getResources().getString(R.string.title_support));

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		View rootTicketSupport = findViewById(R.id.root_ticket_support);
		View rootWriteToUs = findViewById(R.id.root_write_to_us);
		View rootRateUs = findViewById(R.id.root_rate_us);
		View llFollowUs = findViewById(R.id.ll_follow_us);
		View btnInstagram = findViewById(R.id.btn_instagram);
		View btnFacebook = findViewById(R.id.btn_facebook);
		View btnYoutube = findViewById(R.id.btn_youtube);

		// The layout is used only as a container here, so disabling it stops the pull gesture from
		// showing a refresh spinner.
		swipeRefreshLayout.setEnabled(false);
		// Adds the system bottom inset as margin so the content is not drawn under the navigation
		// bar.
		applyBottomMarginInsets(swipeRefreshLayout);

		// The second argument picks which support action the shared listener class performs for
		// each row.
		rootTicketSupport.setOnClickListener(new SupportOptionClickListener(this, 0));
		rootWriteToUs.setOnClickListener(new SupportOptionClickListener(this, 1));
		rootRateUs.setOnClickListener(new SupportOptionClickListener(this, 2));

		// The social links block is visible only when the running package is not the one
		// isCpskPackage detects.
		llFollowUs.setVisibility(ProducerUtils.isCpskPackage(this) ? View.GONE : View.VISIBLE);
		// Each social button uses the same listener class, and the index selects its link.
		btnInstagram.setOnClickListener(new SupportLinkClickListener(this, 0));
		btnFacebook.setOnClickListener(new SupportLinkClickListener(this, 1));
		btnYoutube.setOnClickListener(new SupportLinkClickListener(this, 2));
	}

}

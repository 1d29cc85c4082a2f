/*
 * Base activity that inflates a layout with a Toolbar set as the support action bar, turns window
 * insets into paddings and margins, and shows a dismissible hint banner under the toolbar with an
 * optional arrow. setupContent finds the root and toolbar and registers the inset listeners.
 * initHintViews must run after setupContent because it reads the toolbar's right padding, and
 * after onCreate because showHint reads hintRegistry. showHint and hideHint slide the banner in
 * and out over 250 ms, HintAnimatorListener finishes each animation, and HintLayoutListener with
 * updateHintPadding places the arrow once sizes are known. The current hint is saved in
 * SavedState, read back in onCreate and shown again by initHintViews.
 */
package cz.aldetor.cpsk.activity.base;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.callback.CallbackDispatcher;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.container.BaseTaskHost;
import display.DisplayUtils;
import app.fragment.MainFragment;
import app.fragment.PendingNavigation;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;

public abstract class BaseActivityWithActionBar extends BaseActivity {
	/**
	 * Bundle key under which onSaveInstanceState stores SavedState and onCreate reads it back.
	 */
	private static final String STATE_VAR = "cz.aldetor.cpsk.activity.base.l";

	public Toolbar actionBar;

	public RelativeLayout hintLayout;
	public RobotoTextView hintTextView;
	public ImageButton hintCancelButton;
	public ImageView hintArrow;

	/**
	 * -1 means not measured yet; setupContent fills it and the toolbar paddings only while it is
	 * negative.
	 */
	public int actionBarHeight = -1;
	public int actionBarPaddingLeft;
	public int actionBarPaddingTop;
	public int actionBarPaddingRight;
	public int actionBarPaddingBottom;
	public int contentPaddingBottom;

	public RelativeLayout rootLayout;

	public boolean hintArrowVisible;
	/**
	 * 0 means no hint; showHint rejects id 0 and hideHint resets it to 0.
	 */
	public int hintId = 0;
	public String hintText;
	public boolean hintArrowUp;

	public AppSession hintRegistry;

	/**
	 * Set by setHintOffset and never negative; it is added unchanged to the arrow's computed left
	 * padding.
	 */
	public int hintOffsetX;

	@Override
	public final View inflateBaseLayout() {
		return getLayoutInflater().inflate(R.layout.base_activity_with_action_bar, null, false);
	}

	@Override
	public final View setupContent(View contentView, View rawContentView, ViewGroup.LayoutParams rawContentLayoutParams) {
		super.setupContent(contentView, rawContentView, rawContentLayoutParams);
		rootLayout = (RelativeLayout) contentView.findViewById(R.id.base_activity_root);
		actionBar = (Toolbar)contentView.findViewById(R.id.action_bar);
		setSupportActionBar(actionBar);

		if (rootLayout != null && actionBar != null) {
			// Runs only on the first call. A layout height of 0 or less (wrap, match or unset)
			// falls back to the theme's actionBarSize.
			if (actionBarHeight < 0) {
				actionBarHeight = actionBar.getLayoutParams().height;
				if (actionBarHeight <= 0) {
					actionBarHeight = getActionBarHeight();
				}
				// Capture the original paddings once
				actionBarPaddingLeft = actionBar.getPaddingLeft();
				actionBarPaddingTop = actionBar.getPaddingTop();
				actionBarPaddingRight = actionBar.getPaddingRight();
				actionBarPaddingBottom = actionBar.getPaddingBottom();
			}

			ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new CallbackDispatcher(this, 21));
			ViewCompat.requestApplyInsets(rootLayout);
		}

		// Records the frame's bottom padding in contentPaddingBottom and hands the other three
		// paddings to the listener, so they can be restored when insets change.
		if (contentFrame != null && hasBottomInset()) {
			contentPaddingBottom = contentFrame.getPaddingBottom();
			int left = contentFrame.getPaddingLeft();
			int top = contentFrame.getPaddingTop();
			int right = contentFrame.getPaddingRight();
			ViewCompat.setOnApplyWindowInsetsListener(contentFrame, new SideInsetsPaddingListener(this, left, top, right));
			ViewCompat.requestApplyInsets(contentFrame);
		}

		return contentView;
	}

	/**
	 * Does nothing for a null view or one whose layout params carry no margins; otherwise the
	 * current bottom margin is kept as the base for the listener.
	 */
	public static void applyBottomMarginInsets(View view) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}
		int bottomMargin = ((ViewGroup.MarginLayoutParams) params).bottomMargin;
		ViewCompat.setOnApplyWindowInsetsListener(view, new BottomMarginListener(bottomMargin));
		// Asks for a fresh inset dispatch so the new listener runs without waiting for the next
		// window change.
		ViewCompat.requestApplyInsets(view);
	}

	@Override
	public final void applyPaddingInsets(View view) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Only a fixed positive height is passed on; wrap_content and match_parent (negative) and
		// 0 all become -1.
		int configuredHeight = (params != null && params.height > 0) ? params.height : -1;
		int originalLeft = view.getPaddingLeft();
		int originalTop = view.getPaddingTop();
		int originalRight = view.getPaddingRight();
		int originalBottom = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(
				view,
				new BottomInsetsPaddingListener(this, configuredHeight, originalLeft, originalTop, originalRight, originalBottom));
		ViewCompat.requestApplyInsets(view);
	}

	@Override
	public boolean hasTopInset() {
		return false;
	}

	/**
	 * Resolves the theme's actionBarSize and converts it to pixels, returning 0 when the theme
	 * does not define it.
	 */
	public final int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Where the arrow points, in dp: positive counts from the left edge, negative from the right
	 * (see updateHintPadding). 0 here puts it at the left edge.
	 */
	public int getHintWidthDp(int hintId) {
		return 0;
	}

	public void onHintShown(int hintId) {
	}

	public void onHintHidden(int hintId) {
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Arrow placement depends on screen width, so it is redone after the next layout when an
		// arrow is showing.
		if (hintArrowVisible && hintLayout != null && hintArrow != null) {
			DisplayUtils.addOnGlobalLayoutListener(hintLayout, new GlobalLayoutListener(this, 0));
		}
	}

	public final void hideHint() {
		if (hintLayout != null && hintLayout.getVisibility() == View.VISIBLE) {

			// Slides the banner up by its own height, or by line_height_large if it was never
			// measured, while fading the arrow out; HintAnimatorListener kind 1 sets both to GONE
			// when it ends.
			AnimatorSet set = new AnimatorSet();
			int heightPix = getResources().getDimensionPixelOffset(R.dimen.line_height_large);
			hintArrow.setAlpha(1.0f);
			set.playTogether(
					ObjectAnimator.ofFloat(hintLayout, View.TRANSLATION_Y, hintLayout.getHeight() != 0 ? -hintLayout.getHeight() : -heightPix),
					ObjectAnimator.ofFloat(hintArrow, View.ALPHA, 0.0f)
			);
			set.setDuration(250);
			set.addListener(new HintAnimatorListener(this, 1));
			set.start();
		}
		// Cleared at once rather than when the animation ends, so a state save during the
		// animation does not bring the hint back.
		hintId = 0;
		hintText = null;
		hintArrowVisible = false;

		// Also clears the pending flag of the current MainFragment's PendingNavigation when this
		// is the main activity.
		if (this instanceof MainActivity) {
			MainActivity activity = (MainActivity) this;
			if (activity.navigator.getCurrentFragment() instanceof MainFragment) {
				PendingNavigation pendingNavigation = ((MainFragment) activity.navigator.getCurrentFragment()).pendingNavigation;
				if (pendingNavigation != null) {
					pendingNavigation.pending = false;
				}
			}
		}
	}

	public final void initHintViews() {
		hintLayout = (RelativeLayout) findViewById(R.id.hint);
		hintTextView = (RobotoTextView) findViewById(R.id.tv_hint);
		hintCancelButton = (ImageButton) findViewById(R.id.iv_cancel_hint);

		if (hintLayout != null && hintTextView != null && hintCancelButton != null) {
			// The arrow is added to the decor view's root so it can be drawn across both the
			// toolbar and the content; it stays invisible until showHint.
			final ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
			hintArrow = new ImageView(root.getContext());
			FrameLayout.LayoutParams set = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			hintArrow.setLayoutParams(set);
			root.addView(hintArrow);
			hintArrow.setVisibility(View.INVISIBLE);

			hintLayout.setOnClickListener(new ClickListener(this, 0));
			hintCancelButton.setOnClickListener(new ClickListener(this, 1));

			int paddingLeftRightDp = 8;
			int paddingTopBottomDp = 10;
			int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeftRightDp, getResources().getDisplayMetrics());
			int paddingTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTopBottomDp, getResources().getDisplayMetrics());

			// Horizontal padding is 8 dp plus the toolbar's right padding, so the cancel button
			// lines up with the toolbar's inset; vertical padding is 10 dp.
			hintCancelButton.setPadding(paddingLeftRight + actionBar.getPaddingRight(), paddingTopBottom,
					paddingLeftRight + actionBar.getPaddingRight(), paddingTopBottom);

			// Shows again a hint restored in onCreate, but without its arrow, since showHintArrow
			// is false and showHint overwrites hintArrowVisible with it.
			showHint(hintId, hintText, false, false, false, false);
		}

	}

	public final void setHintOffset(int offsetDp) {
		// Negative offsets are clamped to 0.
		offsetDp = Math.max(0, offsetDp);
		hintOffsetX = offsetDp;
		if (hintArrowVisible && hintLayout != null && hintArrow != null) {
			DisplayUtils.addOnGlobalLayoutListener(hintLayout, new GlobalLayoutListener(this, 1));
		}
	}

	public final void updateHintPadding(int topOffset) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int hintWidthDp = getHintWidthDp(hintId);

		// Slightly adjust the arrow offset on low and very high densities
		if (getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_HIGH) {
			hintWidthDp *= 1.07;
		} else if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
			hintWidthDp *= 0.93;
		}

		int widthPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hintWidthDp, getResources().getDisplayMetrics());
		// Negative offsets are measured from the right edge of the screen
		if (widthPix < 0) {
			// Example at density 2 (no scaling): -48 dp gives -96 px, and on a 1080 px wide screen
			// that becomes 984 px, before hintOffsetX is added.
			widthPix += metrics.widthPixels;
		}

		int paddingLeft = Math.max(0, widthPix + hintOffsetX);


		Rect arrowPadding = hintArrow.getDrawable().getBounds();

		// topOffset -1 (arrow up) gives action bar height minus the drawable's bounds bottom. A
		// non-negative topOffset (arrow down) cancels the arrow height: a 168 px toolbar with a
		// 120 px banner and offset 0 gives 288, just under the banner.
		int paddingTop = (getSupportActionBar() != null ? getSupportActionBar().getHeight() : 0) +
				(topOffset < 0 ? (-arrowPadding.bottom +
						(topOffset != -1 ? hintArrow.getHeight() + topOffset : 0)) :
						(-hintArrow.getHeight() + (topOffset != -1 ? hintArrow.getHeight() + topOffset : 0)));
		hintArrow.setPadding(paddingLeft, paddingTop, 0, 0);
	}

	public final boolean showHint(int hintId, String hintText, boolean showHintArrow, boolean showHintArrowUp, boolean showHintLarge, boolean evenIfAlreadyShown) {
		// Text and flags are stored whenever the hint is allowed, but it animates and returns true
		// only if the banner is GONE or evenIfAlreadyShown is set; otherwise it returns false.
		if (hintId != 0 && hintRegistry.getSettings().shouldShowHint(hintId) && hintLayout != null) {
			hintTextView.setText(hintText);
			this.hintId = hintId;
			this.hintText = hintText;
			hintArrowVisible = showHintArrow;
			hintArrowUp = showHintArrowUp;
			if (hintLayout.getVisibility() == View.GONE || evenIfAlreadyShown) {
				int heightOffset = showHintLarge ? getResources().getDimensionPixelOffset(R.dimen.line_height_large) : 0;
				if (showHintArrow && hintArrow != null) {
					if (showHintArrowUp) {
						hintArrow.setImageResource(R.drawable.action_bar_arrow);
					} else {
						hintArrow.setImageResource(R.drawable.action_bar_arrow_down);
					}
					HintLayoutListener listener = new HintLayoutListener(this, showHintArrowUp, heightOffset);
					// An arrow that has been measured is placed at once; otherwise the listener is
					// queued on hintLayout with DisplayUtils.addOnGlobalLayoutListener.
					if (hintArrow.getHeight() > 0) {
						listener.onGlobalLayout();
					} else {
						DisplayUtils.addOnGlobalLayoutListener(hintLayout, listener);
					}
				}

				hintLayout.setVisibility(View.VISIBLE);
				hintArrow.setVisibility(showHintArrow ? View.VISIBLE : View.GONE);
				int fullOffset = getResources().getDimensionPixelOffset(R.dimen.line_height_large);

				// The start is above the final spot by the banner height plus the large-hint
				// extra, or by line_height_large before first measure; the banner then slides to
				// 0.
				hintLayout.setTranslationY(hintLayout.getHeight() == 0 ? -fullOffset : -hintLayout.getHeight() - heightOffset);
				hintArrow.setAlpha(0.0f);
				AnimatorSet set = new AnimatorSet();
				// Only the upward arrow fades in with the slide; a downward arrow stays at alpha 0
				// until HintAnimatorListener kind 0 sets it to 1 at the end.
				if (showHintArrowUp) {
					set.playTogether(
							ObjectAnimator.ofFloat(hintLayout, View.TRANSLATION_Y, 0.0f),
							ObjectAnimator.ofFloat(hintArrow, View.ALPHA, 1.0f)
					);
				} else {
					set.playTogether(ObjectAnimator.ofFloat(hintLayout, View.TRANSLATION_Y, 0.0f));
				}
				set.setDuration(250);
				set.addListener(new HintAnimatorListener(this, 0));
				set.start();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// showHint reads the hint settings from this, so it must be set before any hint is shown.
		hintRegistry = BaseTaskHost.instance;

		if (savedInstanceState != null) {
			SavedState state = savedInstanceState.getParcelable(STATE_VAR);
			hintId = state.showingHintId;
			hintText = state.showingHintText;
			hintArrowVisible = state.showingHintArrow;
			hintArrowUp = state.showHintArrowUp;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_VAR, new SavedState(hintId, hintText, hintArrowVisible, hintArrowUp));
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (actionBar != null) {
					actionBar.showOverflowMenu();
				}
				// The menu key is consumed even when there is no toolbar.
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's home/up button closes this activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The hint shown when the state was saved, so onCreate can show it again.
	 */
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator CREATOR = new SavedStateCreator();

		public final int showingHintId;
		public final String showingHintText;
		public final boolean showingHintArrow;
		public final boolean showHintArrowUp;

		public SavedState(int showingHintId, String showingHintText, boolean showingHintArrow, boolean showHintArrowUp) {
			this.showingHintId = showingHintId;
			this.showingHintText = showingHintText;
			this.showingHintArrow = showingHintArrow;
			this.showHintArrowUp = showHintArrowUp;
		}

		public SavedState(ParcelReader in) {
			showingHintId = in.readInt();
			showingHintText = in.readOptString();
			showingHintArrow = in.readBoolean();
			showHintArrowUp = in.readBoolean();
		}

		/**
		 * Field order must match the ParcelReader constructor: int, optional string, then the two
		 * booleans.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(showingHintId);
			out.writeOpt(showingHintText);
			out.write(showingHintArrow);
			out.write(showHintArrowUp);
		}
	}
}

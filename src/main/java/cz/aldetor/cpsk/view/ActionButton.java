/*
 * Image-only action button that mirrors one MenuItem from a Menu. setMenuData stores the menu and
 * item and copies the item's id, icon and title onto the view. The stored pair is read back
 * through the static getters, and click and long-click handlers are attached at construction.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class ActionButton extends ImageView {
	public static final int ATTR_STYLE = android.R.attr.actionButtonStyle;


	private View.OnClickListener mOnClick = new com.google.android.material.datepicker.ViewClickListener(this, 15);

	private View.OnLongClickListener mOnLongClick = new LongClickHandler(0, this);

	private Menu mMenu;

	private MenuItem mMenuItem;

	public ActionButton(Context context) {
		this(context, null);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, ATTR_STYLE);
	}

	/**
	 * Attaches the click and long-click handlers built around this view, then sets 4 dp left and
	 * right padding with none at top or bottom. The minimum width drops to 0, so the width follows
	 * the icon plus padding.
	 */
	public ActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOnClickListener(mOnClick);
		setOnLongClickListener(mOnLongClick);

		int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		setMinimumWidth(0);
		setPadding(horizontalPadding, 0, horizontalPadding, 0);
	}

	public static Menu getMenu(ActionButton view) {
		return view.mMenu;
	}

	public static MenuItem getMenuItem(ActionButton view) {
		return view.mMenuItem;
	}

	/**
	 * menuItemId must exist in menu, or findItem returns null and getIcon throws. The view id
	 * becomes the item id, and the item title is used as the content description.
	 */
	public void setMenuData(Menu menu, int menuItemId) {
		mMenu = menu;
		mMenuItem = menu.findItem(menuItemId);

		setId(menuItemId);
		setImageDrawable(mMenuItem.getIcon());
		setContentDescription(mMenuItem.getTitle());
	}
}

/*
 * Builds one passenger row of a booking form, with name, surname and birthdate fields, a passenger
 * type, reduction cards and two optional checkboxes for a baby carriage and a wheelchair.
 * onFinishInflate binds the child views and attaches listeners, each built with this row and an
 * integer code. It must therefore run before setParam, which takes the CommonDb.Passenger, fills
 * the fields from its profile and decides which rows are visible. Later edits go back into the
 * same passenger object through setPassengerType, setPassengerReductions and setUserProfile, and
 * getParam returns that object. The two static helpers serve the name autocomplete: one checks the
 * saved names and the other sizes the dropdown.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.circlegate.roboto.RobotoCheckBox;
import com.circlegate.roboto.RobotoTextView;
import com.google.android.material.textfield.TextInputLayout;

import app.container.BaseTaskHost;
import app.log.TimeConstants;
import app.ui.TimeFormats;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.EditorActionListener;
import cz.aldetor.cpsk.activity.PassengerNameAdapter;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.CommonDb;

import java.util.ArrayList;
import java.util.Locale;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

public class ParamsPassengerLine extends LinearLayout {

	/**
	 * Height in pixels of one dropdown item. computeDropdownHeight measures it once and every row
	 * then shares the value; 0 means it has not been measured yet.
	 */
	public static int dropdownItemHeight = 0;

	public ParamsPassengerLine(Context context) {
		super(context);
	}

	public ParamsPassengerLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppSession appConfig;
	public FragmentManager fragmentManager;
	public app.adapter.EventRouter listener;
	public AutoCompleteTextView etUserName;
	public AutoCompleteTextView etUserSurname;
	public AutoCompleteTextView etUserBirthdate;
	public RelativeLayout rlName;
	public RelativeLayout rlSurname;
	public RelativeLayout rlBirthdate;
	public View lineBelowName;
	public View lineBelowSurname;
	public View lineBelowBirthdate;
	public ImageButton btnClearName;
	public ImageButton btnClearSurname;
	public ImageButton btnClearPassenger;
	public TextView tvPassengerType;
	public RelativeLayout rlPassengerType;
	public LinearLayout rootReductionCards;
	public ImageButton btnClearCards;
	public RelativeLayout rlReductionCards;
	public View lineBelowCards;
	public RelativeLayout rlCheckboxes;
	public RobotoCheckBox chbBabyCarriage;
	public RobotoCheckBox chbWheelchair;
	public AutoCompleteTextView suggestionInput;
	public LayoutInflater layoutInflater;

	public boolean showBabyCarriage = false;
	public boolean showWheelchair = false;
	/**
	 * These cached strings and the birthdate are copied from the profile in setParam only when
	 * nameFilled is true; otherwise they keep their initial values.
	 */
	public String nameText = "";
	public String surnameText = "";
	public DateTime birthdate = new DateTime();

	public String titleText = "";
	public String phoneText = "";

	public int defaultTextColor;

	public CommonDb.Passenger passenger;
	public CommonDb.UserProfile userProfile;
	/**
	 * Copy of the passenger's reductions taken in setParam. Later calls to setPassengerReductions
	 * update the passenger, not this copy.
	 */
	public ImmutableList reductionList;

	/**
	 * Each of these listeners carries this row and a distinct code from 0 to 5. onFinishInflate
	 * creates further listeners with codes 6 to 8 for the name, surname and birthdate controls.
	 */
	public final PassengerLineClickListener clearPassengerListener = new PassengerLineClickListener(this, 0);

	public final PassengerLineClickListener passengerTypeListener = new PassengerLineClickListener(this, 1);

	public final PassengerLineClickListener reductionCardsListener = new PassengerLineClickListener(this, 2);

	public final PassengerLineClickListener clearCardsListener = new PassengerLineClickListener(this, 3);

	public final PassengerLineClickListener babyCarriageListener = new PassengerLineClickListener(this, 4);

	public final PassengerLineClickListener wheelchairListener = new PassengerLineClickListener(this, 5);

	/**
	 * Scans the saved passenger names in the session settings. It returns true when any entry's
	 * first name (firstName true) or surname (firstName false) equals text exactly,
	 * case-sensitively, stopping at the first match. It needs line.appConfig, which
	 * onFinishInflate sets.
	 */
	public static boolean containsPassengerName(ParamsPassengerLine line, String text, boolean firstName) {
		for (UnmodifiableListIterator localIterator = line.appConfig.getSettings().getPassengerNames().getNames().listIterator(0); localIterator.hasNext(); ) {
			CommonDb.PassengerName item = (CommonDb.PassengerName) localIterator.next();
			if (firstName ? item.getName().equals(text) : item.getSurname().equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		// forces initialization of the session class
		int dummy = AppSession.OFFLINE_FEATURES_MODE;
		// Session object that containsPassengerName later reads the saved names through.
		appConfig = BaseTaskHost.instance;

		etUserName = (AutoCompleteTextView) findViewById(R.id.et_user_name);
		etUserSurname = (AutoCompleteTextView) findViewById(R.id.et_user_surname);
		etUserBirthdate = (AutoCompleteTextView) findViewById(R.id.et_user_birthdate);
		rlName = (RelativeLayout) findViewById(R.id.rl_name);
		rlSurname = (RelativeLayout) findViewById(R.id.rl_surname);
		rlBirthdate = (RelativeLayout) findViewById(R.id.rl_birthdate);
		lineBelowName = findViewById(R.id.line_below_name);
		lineBelowSurname = findViewById(R.id.line_below_surname);
		lineBelowBirthdate = findViewById(R.id.line_below_birthdate);
		btnClearName = (ImageButton) findViewById(R.id.btn_clear_name);
		btnClearSurname = (ImageButton) findViewById(R.id.btn_clear_surname);
		ImageButton btnClearBirthdate = (ImageButton) findViewById(R.id.btn_clear_birthdate);
		btnClearPassenger = (ImageButton) findViewById(R.id.btn_clear_passenger);
		tvPassengerType = (TextView) findViewById(R.id.tv_passenger_type);
		rlPassengerType = (RelativeLayout) findViewById(R.id.rl_passenger_type);
		rootReductionCards = (LinearLayout) findViewById(R.id.root_reduction_cards);
		btnClearCards = (ImageButton) findViewById(R.id.btn_clear_cards);
		rlReductionCards = (RelativeLayout) findViewById(R.id.rl_reduction_cards);
		lineBelowCards = findViewById(R.id.line_below_cards);
		rlCheckboxes = (RelativeLayout) findViewById(R.id.rl_checkboxes);
		chbBabyCarriage = (RobotoCheckBox) findViewById(R.id.chb_baby_carriage);
		chbWheelchair = (RobotoCheckBox) findViewById(R.id.chb_whellchair);

		// The name field gets a focus listener and a text watcher with code 0, and the surname
		// field below gets code 1 plus an editor-action listener.
		etUserName.setOnFocusChangeListener(new PassengerLineFocusListener(this, 0));
		etUserName.addTextChangedListener(new PassengerLineTextWatcher(this, 0));
		btnClearName.setOnClickListener(new PassengerLineClickListener(this, 6));

		etUserSurname.setOnFocusChangeListener(new PassengerLineFocusListener(this, 1));
		etUserSurname.addTextChangedListener(new PassengerLineTextWatcher(this, 1));
		etUserSurname.setOnEditorActionListener(new EditorActionListener(this, 4));
		btnClearSurname.setOnClickListener(new PassengerLineClickListener(this, 7));

		// The birthdate field cannot take focus, so it cannot be typed into; a tap reaches the
		// code-8 click listener attached below instead.
		etUserBirthdate.setFocusable(false);

		etUserBirthdate.setOnClickListener(new PassengerLineClickListener(this, 8));

		btnClearPassenger.setOnClickListener(clearPassengerListener);
		rlPassengerType.setOnClickListener(passengerTypeListener);
		rlReductionCards.setOnClickListener(reductionCardsListener);
		btnClearCards.setOnClickListener(clearCardsListener);
		chbBabyCarriage.setOnClickListener(babyCarriageListener);
		chbWheelchair.setOnClickListener(wheelchairListener);

		// setPassengerReductions uses this inflater to create the reduction items, so that method
		// also depends on onFinishInflate having run.
		layoutInflater = LayoutInflater.from(rootReductionCards.getContext());
	}

	/**
	 * Binds a passenger to the row and needs onFinishInflate to have run. firstPassenger switches
	 * both hints to their first-passenger variants. With a profile present, the name and surname
	 * rows are filled when showName or firstPassenger is set and hidden otherwise, and
	 * showPhoneNumber decides whether the birthdate row is filled or hidden. nameFilled picks the
	 * secondary text color and copies the profile values into the cached fields. Without a profile
	 * those rows are left as they are.
	 */
	public void setParam(CommonDb.Passenger passenger, app.adapter.EventRouter listener, FragmentManager fm, boolean showLeftBtn, boolean showName, boolean showPhoneNumber, boolean showBabyCarriage, boolean showWheelchair, boolean nameFilled, int defaultTextColor, boolean firstPassenger) {
		this.passenger = passenger;
		this.listener = listener;
		this.fragmentManager = fm;
		this.showBabyCarriage = showBabyCarriage;
		this.showWheelchair = showWheelchair;
		this.defaultTextColor = defaultTextColor;
		reductionList = ImmutableList.copyOf(passenger.getReductions());

		TextInputLayout etName = (TextInputLayout) findViewById(R.id.input_layout_name);
		etName.setHint(getResources().getString(firstPassenger ? R.string.passengers_name_only_first_passenger : R.string.passengers_name));
		TextInputLayout etSURName = (TextInputLayout) findViewById(R.id.input_layout_surname);
		etSURName.setHint(getResources().getString(firstPassenger ? R.string.passengers_surname_only_first_passenger : R.string.passengers_surname));

		if (passenger.getProfile() != null) {
			userProfile = passenger.getProfile();
			if (showName || firstPassenger){
				setName(nameFilled);
				setSurname(nameFilled);

				if (nameFilled) {
					nameText = passenger.getProfile().getName();
					surnameText = passenger.getProfile().getSurname();
					birthdate = passenger.getProfile().getBirthdate();
					titleText = passenger.getProfile().getEmail();
					phoneText = passenger.getProfile().getPhone();
				}
			}
			else {
				rlName.setVisibility(View.GONE);
				rlSurname.setVisibility(View.GONE);
				lineBelowName.setVisibility(View.GONE);
				lineBelowSurname.setVisibility(View.GONE);
			}
			if (showPhoneNumber) {
				setBirthdate(nameFilled);

				if (nameFilled) {
					birthdate = passenger.getProfile().getBirthdate();
				}
			} else {
				rlBirthdate.setVisibility(View.GONE);
				lineBelowBirthdate.setVisibility(View.GONE);
			}
		}
		// showLeftBtn true hides the clear-name button; the clear-surname button is hidden in
		// every case.
		if (showLeftBtn){
			btnClearName.setVisibility(View.GONE);
		}

		btnClearSurname.setVisibility(View.GONE);

		// Card row visibility is set here and again at the end of setPassengerReductions, which
		// also rebuilds the card list and the checkboxes from the passenger's reductions.
		updateCardsVisibility();

		String passengerType = AppUtils.capitalizeFirstLetter(this.passenger.getPassengerType().getDescription());
		tvPassengerType.setText(passengerType);
		setPassengerReductions(passenger.getReductions());

	}

	private void setSurname(boolean fromProfile) {
		// getColor takes a resource ID, so defaultTextColor must be a color resource ID, not a
		// color value. Profile values are shown in the secondary color, and the cursor goes after
		// the last character.
		etUserSurname.setTextColor(getResources().getColor(fromProfile ? R.color.text_secondary_light : defaultTextColor));
		etUserSurname.setText(userProfile.getSurname());
		etUserSurname.setSelection(userProfile.getSurname().length());
	}

	private void setName(boolean fromProfile) {
		etUserName.setTextColor(getResources().getColor(fromProfile ? R.color.text_secondary_light : defaultTextColor));
		etUserName.setText(userProfile.getName());
		etUserName.setSelection(userProfile.getName().length());
	}

	/**
	 * A profile birthdate equal to TimeConstants.EPOCH is treated as absent and leaves the field
	 * empty. Any other value is written as day.month.year, with no leading zeros on day and month
	 * and a four-digit year.
	 */
	private void setBirthdate(boolean fromProfile) {
		etUserBirthdate.setTextColor(getResources().getColor(fromProfile ? R.color.text_secondary_light : defaultTextColor));
		String birthdateText;
		if (!userProfile.getBirthdate().equals(TimeConstants.EPOCH)) {
			Locale locale = TimeFormats.cachedLocale;
			birthdateText = userProfile.getBirthdate().toString("d.M.yyyy");
		} else {
			birthdateText = "";
		}
		etUserBirthdate.setText(birthdateText);
	}

	public CommonDb.Passenger getParam() {
		return passenger;
	}

	public void setPassengerType(CommonDb.PassengerType passengerType) {
		passenger.setPassengerType(passengerType);
		String passengerTypeString = AppUtils.capitalizeFirstLetter(passengerType.getDescription());
		tvPassengerType.setText(passengerTypeString);
	}

	public AutoCompleteTextView getEtUserName() {
		return etUserName;
	}

	public AutoCompleteTextView getEtUserSurname() {
		return etUserSurname;
	}

	/**
	 * Stores the reductions on the passenger and rebuilds one text item per reduction, or a single
	 * no-reduction item when the list is empty. It then sets the checkbox row and the clear-cards
	 * button. A null list is replaced by an empty immutable list, so the passenger is never left
	 * with null here.
	 */
	public void setPassengerReductions(ImmutableList list) {
		if (list == null) {
			list = ImmutableList.copyOf(java.util.Arrays.copyOf(new Object[4], 0));
		}
		passenger.setReductions(list);
		rootReductionCards.removeAllViews();

		if (passenger.getReductions().isEmpty()) {
			RobotoTextView tv = (RobotoTextView) layoutInflater.inflate(R.layout.passenger_reduction_card_item, rootReductionCards, false);
			tv.setText(getContext().getString(R.string.passengers_no_reduction));
			rootReductionCards.addView(tv);
		} else {
			for (UnmodifiableListIterator localIterator = passenger.getReductions().listIterator(0); localIterator.hasNext(); ) {
				CommonDb.PassengerReduction item = (CommonDb.PassengerReduction) localIterator.next();
				RobotoTextView tv = (RobotoTextView) layoutInflater.inflate(R.layout.passenger_reduction_card_item, rootReductionCards, false);
				tv.setText(item.getDescription());
				rootReductionCards.addView(tv);
			}
		}

		// The checkbox row and its divider start visible and are hidden again below when neither
		// checkbox ends up shown.
		rlCheckboxes.setVisibility(View.VISIBLE);
		lineBelowCards.setVisibility(View.VISIBLE);

		// bit 1 of the passenger type flags allows a baby carriage
		if ((showBabyCarriage) && ((passenger.getPassengerType().getFlags() & 1) != 0)) {
			// For example, with type flags 3 the value 3 & 1 is 1, so the checkbox shows and takes
			// its state from isFlagOne.
			chbBabyCarriage.setVisibility(View.VISIBLE);
			chbBabyCarriage.setChecked(passenger.isFlagOne());
		} else {
			chbBabyCarriage.setVisibility(View.GONE);
		}

		// a wheelchair is offered only if some reduction has bit 2 set
		boolean hasWheelchairReduction = false;
		// The loop stops at the first reduction whose flags have that bit set: for flags 6, 6 & 2
		// = 2, so the wheelchair checkbox is shown. With showWheelchair false the loop is skipped
		// and the checkbox stays hidden.
		if (showWheelchair) {
			ImmutableList reductions = passenger.getReductions();
			for (int i = 0; i < reductions.size(); i++) {
				if ((((CommonDb.PassengerReduction) reductions.get(i)).getFlags() & 2) != 0) {
					hasWheelchairReduction = true;
					break;
				}
			}
		}

		if (hasWheelchairReduction) {
			chbWheelchair.setVisibility(View.VISIBLE);
			chbWheelchair.setChecked(passenger.isFlagTwo());
		} else {
			chbWheelchair.setVisibility(View.GONE);
		}

		// The empty branch keeps the row visible when at least one checkbox is visible.
		if ((chbWheelchair.getVisibility() == View.VISIBLE) || (chbBabyCarriage.getVisibility() == View.VISIBLE)) {
		} else {
			rlCheckboxes.setVisibility(View.GONE);
			lineBelowCards.setVisibility(View.GONE);
		}

		if (passenger.getReductions().isEmpty()) {
			// INVISIBLE rather than GONE keeps the button's space in the layout when there is
			// nothing to clear.
			btnClearCards.setVisibility(View.INVISIBLE);
		} else {
			btnClearCards.setVisibility(View.VISIBLE);
		}

		// This must run last, because it hides lineBelowCards again when the passenger type allows
		// no reductions, undoing the VISIBLE set above.
		updateCardsVisibility();
	}

	public void setClearButtonVisible(boolean visible) {
		btnClearPassenger.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when both name and surname hold something besides whitespace; a surname of only
	 * spaces counts as empty.
	 */
	public final boolean isNameFilled() {
		return !(etUserName.getText().toString().trim().length() == 0)
				&& !(etUserSurname.getText().toString().trim().length() == 0);
	}

	/**
	 * Keeps only the saved names whose name and surname are both non-empty and copies each into a
	 * new PassengerName. The two fields each get their own adapter over that same list.
	 */
	public final void setNameAdapters(ImmutableList passengerNames) {
		ArrayList arrayList = new ArrayList();

		for (UnmodifiableListIterator localIterator = passengerNames.listIterator(0); localIterator.hasNext(); ) {
			CommonDb.PassengerName item = (CommonDb.PassengerName) localIterator.next();
			if ((!item.getName().isEmpty()) && (!item.getSurname().isEmpty())) {
				arrayList.add(new CommonDb.PassengerName(item.getName(), item.getSurname(), item.getBirthdate(), item.getEmail(), item.getPhone()));
			}
		}

		PassengerNameAdapter adapterName = new PassengerNameAdapter(this,
				getContext(), arrayList);
		PassengerNameAdapter adapterSurname = new PassengerNameAdapter(this,
				getContext(), arrayList);
		etUserName.setAdapter(adapterName);
		etUserSurname.setAdapter(adapterSurname);
	}

	/**
	 * Action bar height in pixels, read from the theme's actionBarSize attribute, or 0 when the
	 * theme does not define it.
	 */
	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Platform status bar height, looked up by name in the android package; 0 when the resource is
	 * not found.
	 */
	private int getStatusBarHeight() {
		int result = 0;

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Shows the reduction card row only when the passenger type lists reduction IDs; a null or
	 * empty list hides the row and its divider. The visible branch does not show the divider
	 * again.
	 */
	public final void updateCardsVisibility() {
		if ((passenger.getPassengerType().getReductionIds() == null) || (passenger.getPassengerType().getReductionIds().isEmpty())) {
			rlReductionCards.setVisibility(View.GONE);
			lineBelowCards.setVisibility(View.GONE);
		} else {
			rlReductionCards.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attaches the profile to the passenger and refills name and surname in the secondary color.
	 * The birthdate field and the cached fields are left unchanged.
	 */
	public final void setUserProfile(CommonDb.UserProfile profile) {
		passenger.setProfile(profile);
		userProfile = profile;
		setName(true);
		setSurname(true);
	}

	// Returns the maximal dropdown height if the list does not fit on the screen, otherwise 0.
	public static int computeDropdownHeight(ParamsPassengerLine line, int listCount) {
		// Available height is the visible frame's bottom less the action bar and twice the status
		// bar, for example 1920 - 168 - 2 * 72 = 1608.
		Rect rectgle = new Rect();
		line.getWindowVisibleDisplayFrame(rectgle);
		int maxHeight = rectgle.bottom - line.getActionBarHeight() - line.getStatusBarHeight() * 2;

		if (dropdownItemHeight == 0) {
			LayoutInflater layoutInflater = LayoutInflater.from(line.getContext());
			RelativeLayout mainLayout = (RelativeLayout) layoutInflater.inflate(R.layout.my_simple_dropdown_item_1line, null, false);
			TextView tv = (TextView) mainLayout.findViewById(R.id.name_birthdate);

			Rect bounds = new Rect();
			Paint textPaint = new Paint();
			textPaint.setTypeface(tv.getTypeface());
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(tv.getTextSize());
			textPaint.getTextBounds("I", 0, 1, bounds);
			int w = tv.getPaddingBottom() + bounds.height() + tv.getPaddingTop();

			dropdownItemHeight = w;
		}

		// Each item counts as twice the measured height. With 54 px items, 15 items need 1620,
		// which is more than 1608, so the method returns 1608; 10 items need 1080 and it returns
		// 0.
		if (maxHeight < listCount * dropdownItemHeight * 2) {
			return maxHeight;
		}
		return 0;
	}
}

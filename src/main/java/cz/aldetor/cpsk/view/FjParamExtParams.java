/*
 * Binds a panel of extended connection parameters to its child views, reads their values back, and
 * saves them per timetable id through the app controller's sync manager. The parameters are the
 * via place, vehicle and agency filters, direct-only, walking at start and end, max changes,
 * minimum interchange time and five option checkboxes. Each setter updates a view and then calls
 * saveSettings, which builds an FjExtParam from the current widgets; bulk loads run inside
 * saveWhenFinishedIfNeeded so their many setter calls collapse into one write.
 * setupExtSettingsVisibilities decides which rows show from preference masks and the timetable's
 * CppTtInfo, and getters taking onlyIfVisible let hidden rows fall back to defaults. The open flag
 * drives a slide animation on views owned by the FjParamFragment reached through callbacks, and
 * SavedState carries the panel across instance-state save and restore.
 */
package cz.aldetor.cpsk.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.adapter.TaggedDelegate;
import app.log.LineCountLayoutListener;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.favorites.SessionPrefs;
import display.DisplayUtils;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.fragment.FjParamCallback;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.CommonClasses;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Panel with fj params.
 */
public class FjParamExtParams extends LinearLayout {

	public static final int NONE = 0;
	/*
	 * Params.
	 */
	public String timetableId = null;
	/**
	 * Whether the panel is expanded; setOpen compares against it and ignores calls that would not
	 * change it.
	 */
	public boolean open = false;
	/**
	 * Compared with DEFAULT in getTitlesForNonDefaultExtSettings to decide whether a via title
	 * appears; its compound name feeds buildExtParam when no ttInfo is passed.
	 */
	public CrwsPlaces.CrwsObjectName via = CrwsPlaces.CrwsObjectName.DEFAULT;
	/**
	 * Raw vehicle list, including entries that setVehicles leaves out of the button text;
	 * buildExtParam saves this field directly, while getVehicles returns an empty list whenever
	 * the vehicles row is hidden.
	 */
	public ImmutableList vehicles = ImmutableList.of();
	/**
	 * Stays null until setAgencies runs, which then always stores a non-null value; getAgencies
	 * substitutes an empty unchecked Agencies while it is null.
	 */
	public FjParamsDb.Agencies agencies;
	/**
	 * Saved alongside the agencies through buildExtParam; setAgenciesString replaces it without an
	 * equality check.
	 */
	public String agenciesString = "";
	/**
	 * Starts true, so the first setupExtSettingsVisibilities call that finds nothing visible sees
	 * a change and hides the fragment's header and divider.
	 */
	public boolean anyExtSettingVisible = true;
	// via
	public View viaRoot;
	public TextView viaButton;
	public View clearViaButton;
	public View viaDivider;
	// vehicles
	public View vehiclesRoot;
	public TextView vehiclesButton;
	public View clearVehiclesButton;
	// agencies
	public View agenciesRoot;
	public TextView agenciesButton;
	public View clearAgenciesButton;
	// direct journeys
	public CheckBox directJourneysCheckBox;
	// walking beginning end
	public CheckBox walkingBeginningEndCheckBox;
	// max changes
	public View maxChangesRoot;
	public TextView maxChangesLabel;
	public TextView maxChangesValue;
	/**
	 * Set when the max-changes popup is shown and carried in SavedState, so restoreState can show
	 * the popup again.
	 */
	public boolean popupMaxChangesShown = false;
	// min interchange time
	public View minInterchangeRoot;
	public TextView minInterchangeLabel;
	public TextView minInterchangeValue;
	/**
	 * Minutes of minimum interchange time; any negative value, -1 by default, means the standard
	 * value, which is shown with the std label and left out of the non-default titles.
	 */
	public int minInterchangeTime = -1;
	public boolean popupMinInterchangeTimeShown = false;
	/**
	 * Records which std label length is currently shown, so applyMinInterchangeTime can re-render
	 * the text when only the label length changes.
	 */
	public boolean minInterchangeShortLabel = false;
	// Checkboxes root
	public View checkboxesRoot;
	// No reservation required
	public CheckBox noReservationCheckBox;
	// No barriers
	public CheckBox barrierlessCheckBox;
	// Low floor
	public CheckBox lowFloorCheckBox;
	// Bikes allowed
	public CheckBox bikesCheckBox;
	// Children allowed
	public CheckBox childrenCheckBox;
	// Internal resources.
	public TypedValue primaryColorValue;
	// Misc.
	public ParamsViewMarker callbacks;
	/**
	 * Taken from BaseTaskHost.instance in onFinishInflate; every settings, sync and analytics
	 * access goes through it, so those methods depend on inflation having finished first.
	 */
	public AppSession appController;
	// Database stuff.
	public boolean saving = false;
	/**
	 * saving is true while saveWhenFinishedIfNeeded runs its runnable; during that time
	 * saveSettings only sets savePending, and the pending write happens once after the runnable
	 * returns.
	 */
	public boolean savePending = false;

	public FjParamExtParams(Context context) {
		super(context);
	}

	public FjParamExtParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Looks up every child view, tints the down arrow and wires listeners; each listener gets this
	 * panel plus a small integer code, so one listener class serves several widgets.
	 */
	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		// The layout editor has no running application, so the controller lookup and listener
		// wiring are skipped there.
		if(isInEditMode()) {
			return;
		}

		// Set up application controller.
		this.appController = BaseTaskHost.instance;

		// Resolve primary color.
		primaryColorValue=new TypedValue();
		// With resolveRefs true, resourceId holds the color resource that primary_color points at;
		// the arrow tint and the via text color both use it.
		getContext().getTheme().resolveAttribute(R.attr.primary_color, primaryColorValue, true);

		final Resources res=getResources();
		// Root children.
		viaRoot=findViewById(R.id.root_via);
		viaButton=(TextView)findViewById(R.id.btn_via);
		clearViaButton=findViewById(R.id.btn_clear_via);
		viaDivider=findViewById(R.id.divider_via);
		vehiclesRoot=findViewById(R.id.root_vehicles);
		agenciesRoot=findViewById(R.id.root_agencies);
		vehiclesButton=(TextView)findViewById(R.id.btn_vehicles);
		agenciesButton=(TextView)findViewById(R.id.btn_agencies);
		clearVehiclesButton=findViewById(R.id.btn_clear_vehicles);
		clearAgenciesButton=findViewById(R.id.btn_clear_agencies);
		directJourneysCheckBox=(CheckBox)findViewById(R.id.chb_direct_journeys_only);
		walkingBeginningEndCheckBox=(CheckBox)findViewById(R.id.chb_walking_beginning_end);
		maxChangesRoot=findViewById(R.id.root_max_changes);
		maxChangesLabel=(TextView)findViewById(R.id.txt_max_changes_label);
		maxChangesValue=(TextView)findViewById(R.id.txt_max_changes_value);
		minInterchangeRoot=findViewById(R.id.root_min_interchange_time);
		minInterchangeLabel=(TextView)findViewById(R.id.txt_min_interchange_time_label);
		minInterchangeValue=(TextView)findViewById(R.id.txt_min_interchange_time_value);
		checkboxesRoot=findViewById(R.id.root_checkboxes);
		noReservationCheckBox=(CheckBox)findViewById(R.id.chb_no_reservation_required);
		barrierlessCheckBox=(CheckBox)findViewById(R.id.chb_barrierless_journeys);
		lowFloorCheckBox=(CheckBox)findViewById(R.id.chb_low_floor_vehicles);
		bikesCheckBox=(CheckBox)findViewById(R.id.chb_bikes);
		childrenCheckBox=(CheckBox)findViewById(R.id.chb_children);

		// Colorized down-arrow.
		Drawable drawable=res.getDrawable(R.drawable.down_arrow);
		// mutate gives this drawable its own state, so the color filter does not tint other users
		// of the down_arrow resource; the same instance then serves both value views.
		drawable=drawable.mutate();
		int color=ContextCompat.getColor(getContext(), primaryColorValue.resourceId);
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		// The relative variant places the arrow at the end side, which follows the layout
		// direction.
		maxChangesValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
		minInterchangeValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, drawable, null);

		// Set listeners.
		viaButton.setOnClickListener(new ParamClickListener(this, 4));
		viaButton.addTextChangedListener(new com.google.android.material.search.ViaTextWatcher(this, 2));
		clearViaButton.setOnClickListener(new ParamClickListener(this, 5));

		directJourneysCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 4));
		walkingBeginningEndCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 5));

		maxChangesRoot.setOnClickListener(new ParamClickListener(this, 6));
		minInterchangeRoot.setOnClickListener(new ParamClickListener(this, 7));
		DisplayUtils.addOnGlobalLayoutListener(minInterchangeValue, new LineCountLayoutListener(minInterchangeValue, new CommonClasses.IntMutableWrp(0), new TaggedDelegate(this, 11)));

		noReservationCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 6));
		barrierlessCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 0));
		lowFloorCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 1));
		bikesCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 2));
		childrenCheckBox.setOnCheckedChangeListener(new ParamCheckedListener(this, 3));

		vehiclesButton.setOnClickListener(new ParamClickListener(this, 0));
		clearVehiclesButton.setOnClickListener(new ParamClickListener(this, 1));
		agenciesButton.setOnClickListener(new ParamClickListener(this, 2));
		clearAgenciesButton.setOnClickListener(new ParamClickListener(this, 3));

		// The panel starts hidden whatever visibility the layout gives it.
		setVisibility(GONE);
	}

	/**
	 * With onlyIfVisible true, a checkbox that is not VISIBLE counts as unchecked; with false its
	 * checked state is returned even when hidden. buildExtParam relies on that so hidden values
	 * stay saved. The other checkbox getters below follow the same rule.
	 */
	public final boolean isDirectJourneysOnly(boolean onlyIfVisible) {
		return (onlyIfVisible == false || directJourneysCheckBox.getVisibility() == VISIBLE) && directJourneysCheckBox.isChecked();
	}

	/**
	 * Groups as: fetchCountE != 2 AND ((checkbox GONE AND flagNotSet()) OR ((not onlyIfVisible OR
	 * checkbox VISIBLE) AND checked)). So fetchCountE 2 always gives false. A GONE box gives
	 * flagNotSet(), or true when onlyIfVisible is false and it is checked. An INVISIBLE box read
	 * with onlyIfVisible true gives false.
	 */
	public final boolean isWalkingBeginningEndChecked(boolean onlyIfVisible) {
		return appController.getSettings().fetchCountE != 2 && (walkingBeginningEndCheckBox.getVisibility() == GONE && appController.getSettings().flagNotSet() || (onlyIfVisible == false || walkingBeginningEndCheckBox.getVisibility() == VISIBLE)
				&& walkingBeginningEndCheckBox.isChecked());
	}

	/**
	 * A hidden row read with onlyIfVisible reports 4, the value setMaxChanges uses for negative
	 * input and the one the titles treat as default. Otherwise the number is parsed from the value
	 * text, so that text must hold a decimal integer, as setMaxChanges writes it.
	 */
	public final int getMaxChanges(boolean onlyIfVisible) {
		if(onlyIfVisible && maxChangesRoot.getVisibility() != VISIBLE) {
			return 4;
		}
		return Integer.parseInt(maxChangesValue.getText().toString());
	}

	/**
	 * Unlike the other getters there is no onlyIfVisible switch: a hidden vehicles row always
	 * reads as empty.
	 */
	public final ImmutableList getVehicles() {
		if(vehiclesRoot.getVisibility() != VISIBLE) {
			return ImmutableList.of();
		}
		return vehicles;
	}

	/**
	 * Returns the stored agencies only when the row is visible (or visibility is ignored) and they
	 * are set; otherwise it returns a fresh empty unchecked Agencies, so callers can read names
	 * without a null check.
	 */
	public final FjParamsDb.Agencies getAgencies(boolean onlyIfVisible) {
		if((onlyIfVisible == false || agenciesRoot.getVisibility() == VISIBLE) && agencies != null) {
			return agencies;
		}
		return new FjParamsDb.Agencies(ImmutableList.of(), false);
	}

	public final boolean isNoReservationChecked(boolean onlyIfVisible) {
		return (onlyIfVisible == false || noReservationCheckBox.getVisibility() == VISIBLE) && noReservationCheckBox.isChecked();
	}

	public final boolean isBarrierlessChecked(boolean onlyIfVisible) {
		return (onlyIfVisible == false || barrierlessCheckBox.getVisibility() == VISIBLE) && barrierlessCheckBox.isChecked();
	}

	public final boolean isLowFloorChecked(boolean onlyIfVisible) {
		return (onlyIfVisible == false || lowFloorCheckBox.getVisibility() == VISIBLE) && lowFloorCheckBox.isChecked();
	}

	public final boolean isBikesChecked(boolean onlyIfVisible) {
		return (onlyIfVisible == false || bikesCheckBox.getVisibility() == VISIBLE) && bikesCheckBox.isChecked();
	}

	public final boolean isChildrenChecked(boolean onlyIfVisible) {
		return (onlyIfVisible == false || childrenCheckBox.getVisibility() == VISIBLE) && childrenCheckBox.isChecked();
	}

	/**
	 * Packs the checkboxes into a bit set: barrierless 1, low floor 2, bikes 4, children 8, no
	 * reservation 32, plus 16 when the given CppTtInfo has bit 0x100. Example: barrierless and
	 * bikes checked with cppTtInfo null gives 1|4 = 5. Every getter is called with onlyIfVisible
	 * false, so hidden rows keep their values instead of resetting to defaults.
	 */
	public final FjParamsDb.FjExtParam buildExtParam(CrwsPlaces.CrwsTimetableObjectInfo ttInfo, CppTtInfo cppTtInfo) {
		// A passed ttInfo wins; otherwise an info object is built from the current via's compound
		// name.
		final CrwsPlaces.CrwsTimetableObjectInfo viaInfo = (ttInfo != null ? ttInfo : new CrwsPlaces.CrwsTimetableObjectInfo(this.via.getCompoundName()));
		final int flags = (isBarrierlessChecked(false) ? 1 : 0) | (isLowFloorChecked(false) ? 2 : 0) | (isBikesChecked(false) ? 4 : 0) | (isChildrenChecked(false) ? 8
				: 0) | (isNoReservationChecked(false) != false ? 32 : 0) | (cppTtInfo != null && (cppTtInfo.getFlags() & 0x100) != 0 ? 16 : 0);

		return new FjParamsDb.FjExtParam(viaInfo, isDirectJourneysOnly(false), getMaxChanges(false), flags, this.minInterchangeTime, this.vehicles, getAgencies(false), this.agenciesString, isWalkingBeginningEndChecked(false));
	}

	/**
	 * Writes the current widget values for timetableId through the sync manager, unless a batch is
	 * running, in which case it only marks savePending. Nothing is written while timetableId is
	 * null or empty. The fragment is told to refresh either way; callbacks must be an
	 * FjParamCallback, because it is cast without a check.
	 */
	public final void saveSettings() {
		if(this.saving == false) {
			this.savePending = false;
			if(TextUtils.isEmpty(this.timetableId) == false) {
				final CppDataFile cppFile = appController.getCppManager().getDataFile();
				// A missing data file yields a null CppTtInfo, which buildExtParam accepts; flag
				// bit 16 then stays clear.
				final CppTtInfo cppTtInfo = (cppFile == null || TextUtils.isEmpty(this.timetableId) ? null : cppFile.getTtInfo(this.timetableId));

				// ttInfo is passed as null here, so the via info is always rebuilt from the via's
				// compound name.
				appController.getSyncManager().putExtParam(this.timetableId, buildExtParam(null, cppTtInfo));
			}
		} else {
			this.savePending = true;
		}

		if(this.callbacks != null) {
			((FjParamCallback)this.callbacks).fragment.updateExtParamsState(false);
		}
	}

	/**
	 * Runs a batch of setters so that their individual saveSettings calls collapse into one write
	 * at the end. Calls must not nest: a second call while saving is true throws
	 * IllegalStateException. When nothing asked to save, the fragment is still refreshed once.
	 */
	public final void saveWhenFinishedIfNeeded(Runnable runnable) {
		if(this.saving) {
			throw new IllegalStateException("FjParamExtParams - saveWhenFinishedIfNeeded: can't nest call to saveWhenFinishedIfNeeded!");
		}
		this.saving = true;
		runnable.run();
		this.saving = false;
		if(this.savePending) {
			saveSettings();
		} else if(this.callbacks != null) {
			((FjParamCallback)this.callbacks).fragment.updateExtParamsState(false);
		}
	}

	public void setupCallbacks(ParamsViewMarker callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Binds the panel to timetableId before loading, so the batch's single save goes to the new
	 * id; an empty id loads defaults and saves nothing. The loader runs with mode 0.
	 */
	public void setupDefaultState(String timetableId, boolean resetToCpp) {
		this.timetableId = timetableId;

		final FjParamsDb.FjExtParam extParam;
		if(resetToCpp || TextUtils.isEmpty(timetableId)) {
			extParam = FjParamsDb.FjExtParam.createDefault();
		} else {
			// Read from the same sync-manager store that saveSettings writes to.
			extParam = appController.getSyncManager().getExtParam(timetableId);
		}

		saveWhenFinishedIfNeeded(new ParamExtLoader(this,extParam, 0));
	}

	/**
	 * Shows or hides each row from preference flag masks and, for vehicles, agencies and the
	 * checkbox group, from the timetable's CppTtInfo, then recomputes anyExtSettingVisible. When
	 * that aggregate flips, the fragment's header and divider follow it, and the panel is closed
	 * without animation when nothing is left to show.
	 */
	public void setupExtSettingsVisibilities(CppTtInfo ttInfo) {
		final SessionPrefs preferences = appController.getSettings();

		final boolean previousAnyExtSettingVisible = this.anyExtSettingVisible;
		// via
		final boolean showVia = preferences.hasFlagMask(32);
		setVisibilityPair(showVia, this.viaRoot, this.viaDivider);
		// Plain assignment starts the aggregate afresh; every later row ORs into it.
		this.anyExtSettingVisible = showVia;
		// direct journeys
		final boolean showDirectOnly = preferences.hasFlagMask(16384);
		setVisibilityPair(showDirectOnly, this.directJourneysCheckBox, null);
		this.anyExtSettingVisible |= showDirectOnly;
		// walking beginning end
		final boolean showWalkingBeginningEnd = appController.getSettings().fetchCountE != 2 && preferences.hasFlagMask(2097152);
		setVisibilityPair(showWalkingBeginningEnd, this.walkingBeginningEndCheckBox, null);
		this.anyExtSettingVisible |= showWalkingBeginningEnd;
		// max changes
		final boolean showMaxChanges = preferences.hasFlagMask(64);
		setVisibilityPair(showMaxChanges, this.maxChangesRoot, null);
		this.anyExtSettingVisible |= showMaxChanges;
		// min interchange time
		final boolean showMinimalTransferTime = preferences.hasFlagMask(128);
		setVisibilityPair(showMinimalTransferTime, this.minInterchangeRoot, null);
		this.anyExtSettingVisible |= showMinimalTransferTime;
		// vehicles and agencies
		if(ttInfo != null) {
			// vehicles
			final boolean showVehicles = ttInfo.getCanDisableVehicles() & preferences.hasFlagMask(8192);
			setVisibilityPair(showVehicles, this.vehiclesRoot, null);
			this.anyExtSettingVisible |= showVehicles;
			// agencies
			final boolean showAgencies = ttInfo.getCanDisableAgencies() & preferences.hasFlagMask(131072);
			setVisibilityPair(showAgencies, this.agenciesRoot, null);
			this.anyExtSettingVisible |= showAgencies;
			/*
			 * Checkboxes - "barrierless journeys", "low floor vehicles",
			 * "bikes allowed", "children" and "no reservation required".
			 */
			int ttInfoFlags = ttInfo.getFlags();
			// Types 4 and 5 select the low-floor rules and label below; every other type counts as
			// neither.
			final boolean isCityTransit = ttInfo.getType() == 4;
			final boolean isEntireCountry = ttInfo.getType() == 5;
			// barrierless
			final boolean barrierlessAllowed = (ttInfoFlags & 1) != 0 && preferences.hasFlagMask(256);
			// Now, let's selectively allow showing each based on each timetable
			// and user preferences.
			setVisibleOrGone(barrierlessCheckBox, barrierlessAllowed);
			// low floor one
			final boolean orAnytypeLowFloorAllowed = isEntireCountry && (preferences.hasFlagMask(512) || preferences.hasFlagMask(1024));
			// Low floor also needs timetable bit 0x10. Type 5 accepts mask 512 or 1024, type 4
			// needs 512, and other types need 1024. Example: type 5 with only 512 set shows it,
			// while type 3 with only 512 set hides it.
			final boolean typedLowFloorAllowed = preferences.hasFlagMask(isCityTransit ? 512
					: 1024);
			final boolean lowFloorAllowed = (ttInfoFlags & 0x10) != 0 && (orAnytypeLowFloorAllowed || typedLowFloorAllowed);
			setVisibleOrGone(lowFloorCheckBox, lowFloorAllowed);
			// bikes
			final boolean bikesAllowed = (ttInfoFlags & 2) != 0 && preferences.hasFlagMask(2048);
			setVisibleOrGone(bikesCheckBox, bikesAllowed);
			// children
			final boolean childrenAllowed = (ttInfoFlags & 4) != 0 && preferences.hasFlagMask(4096);
			setVisibleOrGone(childrenCheckBox, childrenAllowed);
			// no reservation required
			final boolean showNoReservationRequired = (ttInfoFlags & 0x800) != 0 && preferences.hasFlagMask(524288);
			setVisibleOrGone(noReservationCheckBox, showNoReservationRequired);
			// Whole checkboxes family.
			final boolean showCheckboxesFamily = barrierlessAllowed | lowFloorAllowed | bikesAllowed | childrenAllowed | showNoReservationRequired;
			setVisibleOrGone(checkboxesRoot, showCheckboxesFamily);

			this.anyExtSettingVisible |= showCheckboxesFamily;

			// Change low floor label depending on timetable type.
			this.lowFloorCheckBox.setText(isEntireCountry ? R.string.fj_param_low_floor_vehicles_all_timetables : (isCityTransit ? R.string.fj_param_low_floor_vehicles_city
					: R.string.fj_param_low_floor_vehicles_train_bus));
		} else {
			// Disable everything around vehicles and agencies.
			this.vehiclesRoot.setVisibility(GONE);
			// Along with the vehicles row above, every timetable-dependent row is hidden here, and
			// none of them adds to anyExtSettingVisible.
			this.agenciesRoot.setVisibility(GONE);
			this.noReservationCheckBox.setVisibility(GONE);
			this.barrierlessCheckBox.setVisibility(GONE);
			this.lowFloorCheckBox.setVisibility(GONE);
			this.bikesCheckBox.setVisibility(GONE);
			this.childrenCheckBox.setVisibility(GONE);
			this.checkboxesRoot.setVisibility(GONE);
		}
		// This refresh runs on every call, even when the aggregate did not change.
		if(this.callbacks != null) {
			((FjParamCallback)this.callbacks).fragment.updateExtParamsState(false);
		}
		// A running open or close animation is ended first so that it cannot overwrite the
		// visibility set here.
		if(this.anyExtSettingVisible != previousAnyExtSettingVisible && this.callbacks != null) {
			final FjParamCallback callbacks2 = (FjParamCallback)this.callbacks;
			final Animator animator = callbacks2.fragment.extParamsAnimator;
			if(animator != null) {
				animator.end();
				callbacks2.fragment.extParamsAnimator = null;
			}
			if(this.anyExtSettingVisible) {
				callbacks2.fragment.extParamsHeader.setVisibility(VISIBLE);
				callbacks2.fragment.extParamsDivider.setVisibility(VISIBLE);
			} else {
				callbacks2.fragment.extParamsHeader.setVisibility(GONE);
				callbacks2.fragment.extParamsDivider.setVisibility(GONE);
				// Closing goes through setOpen without animation, so the panel is hidden at once
				// and settings are saved.
				if(callbacks2.fragment.extParams.getOpen()) {
					callbacks2.fragment.extParams.setOpen(false, false);
				}
			}
		}
	}

	public static void setVisibleOrGone(View v, boolean visible) {
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * v2 may be null when a row has no companion view such as a divider.
	 */
	public static void setVisibilityPair(boolean visible, View v1, View v2) {
		v1.setVisibility(visible ? View.VISIBLE : View.GONE);
		if(v2 != null) {
			v2.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Loads the given parameters as one batch with loader mode 1, where setupDefaultState uses
	 * mode 0.
	 */
	public void setupState(FjParamsDb.FjExtParam fjParams) {
		saveWhenFinishedIfNeeded(new ParamExtLoader(this, fjParams, 1));
	}

	public String getAnalyticScreenName() {
		return "Connections";
	}

	/**
	 * Acts only when newOpen differs from open. With callbacks set, any running animation is ended
	 * first. Opening shows the fragment's extParams and then either zeroes the translations or
	 * defers the slide to the next global layout of extParams. Closing zeroes the translations and
	 * then either hides the panel at once or slides it and the views below it up. saveSettings
	 * runs after every real change, with or without callbacks.
	 */
	public void setOpen(boolean newOpen, boolean animate) {
		if(this.open != newOpen) {
			this.open = newOpen;
			if(this.callbacks != null) {
				final FjParamCallback callback = (FjParamCallback)this.callbacks;
				final FjParamFragment fragment = callback.fragment;
				final Animator animator = fragment.extParamsAnimator;
				if(animator != null) {
					animator.end();
					fragment.extParamsAnimator = null;
				}
				if(newOpen) {
					fragment.extParams.setVisibility(VISIBLE);
					if(!animate) {
						fragment.extParams.setTranslationY(0.0F);
						fragment.slidingContent.setTranslationY(0.0F);
						fragment.slidingFooter.setTranslationY(0.0F);
						fragment.updateExtParamsState(false);
					} else {
						DisplayUtils.runOnGlobalLayout(fragment.extParams, new GlobalLayoutHandler(callback, 7));
					}
				} else {
					// Translations are reset first so that an animated close always starts from
					// the resting position.
					fragment.extParams.setTranslationY(0.0F);
					fragment.slidingContent.setTranslationY(0.0F);
					fragment.slidingFooter.setTranslationY(0.0F);
					if(!animate) {
						fragment.extParams.setVisibility(GONE);
						fragment.updateExtParamsState(false);
					} else {
						// Slide the panel and the views below it up by its height.
						final int height = fragment.extParams.getHeight();
						final AnimatorSet set = new AnimatorSet();
						// Example: a 300 px tall panel moves all three views from 0 to -300 over
						// 250 ms; the end listener is created with code 10.
						final float offset = -height;
						final Property<View, Float> property = View.TRANSLATION_Y;
						set.playTogether(ObjectAnimator.ofFloat(fragment.extParams, property, offset),
								ObjectAnimator.ofFloat(fragment.slidingContent, property, offset),
								ObjectAnimator.ofFloat(fragment.slidingFooter, property, offset));
						set.setDuration(250L);
						set.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(callback, 10));
						// Kept on the fragment so that a later setOpen or visibility change can
						// end it early.
						fragment.extParamsAnimator = set;
						set.start();
					}
				}
			}
			// Save new view state.
			saveSettings();
		}
	}

	public boolean getOpen() {
		return this.open;
	}

	/**
	 * Ignored when objectsEqual reports no change; otherwise the via text takes the primary color
	 * and shows the name without its region. via must not be null, because its compound name is
	 * read directly.
	 */
	public void setVia(CrwsPlaces.CrwsObjectName via) {
		if(AppUtils.objectsEqual(this.via, via) == false) {
			this.viaButton.setTextColor(getResources().getColor(this.primaryColorValue.resourceId));
			this.via = via;
			this.viaButton.setText(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(via.getCompoundName()));
			saveSettings();
		}
	}

	/**
	 * Ignored when listsEqual reports no change. A rail-type entry shows only when its type is 1.
	 * A hidden rail entry turns on display of the non-rail type 3 entries that follow, until the
	 * next rail entry; a shown rail entry turns it off. Other non-rail entries always show. Shown
	 * entries are split into enabled and disabled lists for the button text.
	 */
	public void setVehicles(ImmutableList vehicles) {
		if(AppUtils.listsEqual(this.vehicles, vehicles) == false) {
			this.vehicles = vehicles;

			// An empty list clears the text, and the clear button below is hidden as well.
			if(vehicles.size() == 0) {
				this.vehiclesButton.setText("");
			} else {
				final Resources resources = getResources();

				// Put all enabled vehicles to string.
				final StringBuilder enabledVehiclesStringBuilder = new StringBuilder();
				int enabledVehiclesCount = 0;
				// Put all disabled vehicles to string.
				final StringBuilder disabledVehiclesStringBuilder = new StringBuilder(resources.getString(R.string.fj_param_vehicles_off) + " ");
				int disabledVehiclesCount = 0;

				String vehicleTitle;

				// Put vehicles into string.
				boolean isFirstVisibleVehicle = true;
				// Starts false, so non-rail type 3 entries that come before any rail entry are
				// hidden.
				boolean isNextToBeProcessed = false;

				UnmodifiableListIterator it = vehicles.listIterator(0);
				while(it.hasNext()) {
					final FjParamsDb.Vehicle vehicle = (FjParamsDb.Vehicle)it.next();
					final boolean isTrainObject = vehicle.isRailType();
					final String vehicleName = vehicle.getName();
					final int vehicleType = vehicle.getType();

					boolean vehicleShown;
					// Example: for [rail type 2, non-rail type 3 A, rail type 1, non-rail type 3
					// B], A is shown because the hidden rail entry set the flag, and B is hidden
					// because the shown type 1 rail entry cleared it.
					if(isTrainObject) {
						vehicleShown = vehicleType == 1;
						// Vehicles of type 3 that follow are shown only if this one is hidden.
						isNextToBeProcessed = !vehicleShown;
					} else {
						vehicleShown = !(vehicleType == 3 && !isNextToBeProcessed);
					}

					if(vehicleShown) {
						if(vehicle.isEnabled()) {
							if(enabledVehiclesStringBuilder.length() > 0) {
								enabledVehiclesStringBuilder.append(", ");
							}

							// Vehicle is enabled.
							vehicleTitle = FjParamsDb.Vehicle.localizeName(vehicleName, getContext());

							enabledVehiclesStringBuilder.append(vehicleTitle);
							enabledVehiclesCount++;
						} else {
							// Vehicle is disabled.
							if(isFirstVisibleVehicle == false) {
								disabledVehiclesStringBuilder.append(", ");
							}

							vehicleTitle = FjParamsDb.Vehicle.localizeName(vehicleName, getContext());

							disabledVehiclesStringBuilder.append(vehicleTitle);
							disabledVehiclesCount++;
							isFirstVisibleVehicle = false;
						}
					}
				}

				// One or two enabled names are listed. Failing that, one or two disabled names are
				// listed with the prefix. Otherwise the enabled count is shown as a plural.
				// Example: 5 enabled and 1 disabled gives the prefix plus that one name; 4 enabled
				// and 3 disabled gives the plural for 4; nothing shown gives the plural for 0.
				if(enabledVehiclesCount > 0 && enabledVehiclesCount <= 2) {
					this.vehiclesButton.setText(AppUtils.capitalize(enabledVehiclesStringBuilder.toString()));
				} else if(disabledVehiclesCount > 0 && disabledVehiclesCount <= 2) {
					this.vehiclesButton.setText(AppUtils.capitalize(disabledVehiclesStringBuilder.toString()));
				} else {
					final String enabledVehiclesString = resources.getQuantityString(R.plurals.vehicle, enabledVehiclesCount, enabledVehiclesCount);
					this.vehiclesButton.setText(AppUtils.capitalize(enabledVehiclesString));
				}
			}
			// Based on the whole list, hidden entries included, so the clear button can appear
			// while the text counts no vehicles.
			this.clearVehiclesButton.setVisibility(vehicles.size() > 0 ? View.VISIBLE : View.GONE);
			saveSettings();
		}
	}

	/**
	 * Not compared with the old value, so every call saves.
	 */
	public void setAgenciesString(String agenciesString) {
		this.agenciesString = agenciesString;
		// Save settings into database automatically.
		saveSettings();
	}

	/**
	 * The field is normalised to an empty unchecked Agencies on null, but the text and the clear
	 * button use the argument as passed. Unchecked names are listed as disabled with the off
	 * prefix when there are at most two; more give the agencies_others_checked text. Checked names
	 * are listed plainly when there are one or two; more give a count plural, so three checked
	 * names show the plural for 3.
	 */
	public void setAgencies(FjParamsDb.Agencies agencies) {
		this.agencies = agencies != null ? agencies : new FjParamsDb.Agencies(ImmutableList.of(), false);

		// Set agency button text.
		if(agencies != null && agencies.names.size() != 0) {
			if(agencies.isChecked() == false) {
				final StringBuilder disabledAgenciesStringBuilder = new StringBuilder();
				int disabledAgenciesCount = 0;

				String agencyName;

				UnmodifiableListIterator it = agencies.names.listIterator(0);
				while(it.hasNext()) {
					agencyName = (String)it.next();
					// The separator goes before every name but the first, so the joined text has
					// no leading or trailing comma.
					if(disabledAgenciesStringBuilder.length() > 0) {
						disabledAgenciesStringBuilder.append(", ");
						disabledAgenciesStringBuilder.append(agencyName);
					} else {
						disabledAgenciesStringBuilder.append(agencyName);
					}
					++disabledAgenciesCount;
				}

				if(disabledAgenciesCount <= 2) {
					disabledAgenciesStringBuilder.insert(0, getResources().getString(R.string.fj_param_vehicles_off) + " ");
					this.agenciesButton.setText(AppUtils.capitalize(disabledAgenciesStringBuilder.toString()));
				} else {
					this.agenciesButton.setText(getResources().getString(R.string.agencies_others_checked));
				}
			} else {
				final StringBuilder enabledAgenciesStringBuilder = new StringBuilder();
				int enabledAgenciesCount = 0;

				String agencyName;

				for(int i = 0, e = agencies.names.size(); i < e; ++i) {
					agencyName = (String)agencies.names.get(i);
					if(enabledAgenciesStringBuilder.length() > 0) {
						enabledAgenciesStringBuilder.append(", ");
						enabledAgenciesStringBuilder.append(agencyName);
					} else {
						enabledAgenciesStringBuilder.append(agencyName);
					}
					++enabledAgenciesCount;
				}

				// The count is at least 1 here because the list is non-empty, so only three or
				// more names reach the plural.
				if(enabledAgenciesCount > 0 && enabledAgenciesCount <= 2) {
					this.agenciesButton.setText(enabledAgenciesStringBuilder.toString());
				} else {
					this.agenciesButton.setText(AppUtils.capitalize(getResources().getQuantityString(R.plurals.agency_plurals, enabledAgenciesCount, enabledAgenciesCount)));
				}
			}
		} else {
			this.agenciesButton.setText("");
		}

		// Set visibility of clear agencies button.
		this.clearAgenciesButton.setVisibility(agencies != null && agencies.names.size() > 0 ? View.VISIBLE : View.GONE);

		// Save settings.
		saveSettings();
	}

	/**
	 * Builds a title for each visible setting whose value differs from its default. The timetable
	 * type is read from the current data file only to pick the low-floor wording.
	 */
	public ArrayList<String> getTitlesForNonDefaultExtSettings() {
		ArrayList<String> titles=new ArrayList<String>();

		// Timetable type.
		final boolean isEntireCountry;
		final boolean isLowFloorCityTransit;
		{
			final CppDataFile cppFile = this.appController.getCppManager().getDataFile();
			final CppTtInfo ttInfo = (cppFile == null || TextUtils.isEmpty(this.timetableId) ? null : cppFile.getTtInfo(this.timetableId));

			isEntireCountry = (ttInfo != null && ttInfo.getType() == 5);
			isLowFloorCityTransit = (ttInfo != null && ttInfo.getType() == 4);
		}

		/*
		 * Titles of visible settings that differ from defaults.
		 */
		// via
		final boolean isViaVisible = this.viaRoot.getVisibility() == VISIBLE;
		if(isViaVisible && AppUtils.objectsEqual(isViaVisible ? this.via : CrwsPlaces.CrwsObjectName.DEFAULT, CrwsPlaces.CrwsObjectName.DEFAULT) == false) {
			titles.add(getResources().getString(R.string.fj_param_via)+": "+CrwsPlaces.CrwsObjectName.getNameWithoutRegion(this.via.getCompoundName()));
		}
		/*
		 * We don't need those connections with max changes or broken
		 * connections if we want just direct connections.
		 */
		if(this.directJourneysCheckBox.getVisibility() == VISIBLE && isDirectJourneysOnly(true)) {
			titles.add(getResources().getString(R.string.fj_param_direct_journeys_only));
		} else {
			// max changes
			if(this.maxChangesRoot.getVisibility() == VISIBLE && getMaxChanges(true) != 4) {
				titles.add(getResources().getString(R.string.fj_param_max_changes)+": "+getMaxChanges(false));
			}
			// min interchange time
			final int minInterchangeTime = this.minInterchangeRoot.getVisibility() == VISIBLE ? this.minInterchangeTime : -1;
			if(this.minInterchangeRoot.getVisibility() == VISIBLE && minInterchangeTime >= 0) {
				titles.add(getResources().getString(R.string.fj_param_min_interchange_time)+": "+minInterchangeTime+" min");
			}
		}
		// walking beginning/end
		if(appController.getSettings().fetchCountE != 2 && this.walkingBeginningEndCheckBox.getVisibility() == VISIBLE && appController.getSettings().flagNotSet() != isWalkingBeginningEndChecked(true)) {
			if(appController.getSettings().flagNotSet()) {
				titles.add(getResources().getString(R.string.fj_param_walking_beginning_end_off));
			} else {
				titles.add(getResources().getString(R.string.fj_param_walking_beginning_end));
			}
		}
		// no reservation required
		if(this.noReservationCheckBox.getVisibility() == VISIBLE && isNoReservationChecked(true)) {
			titles.add(getResources().getString(R.string.fj_param_no_reservation_required));
		}
		// barrierless journeys
		if(this.barrierlessCheckBox.getVisibility() == VISIBLE && isBarrierlessChecked(true)) {
			titles.add(getResources().getString(R.string.fj_param_barrierless_journeys));
		}
		// low floor vehicles
		if(this.lowFloorCheckBox.getVisibility() == VISIBLE && isLowFloorChecked(true)) {
			String lowFloor;
			if(isEntireCountry) {
				// All timetables
				lowFloor = getResources().getString(R.string.fj_param_low_floor_vehicles_all_timetables);
			} else {
				// Train/bus or city transit timetables
				lowFloor = getResources().getString(isLowFloorCityTransit ? R.string.fj_param_low_floor_vehicles_city : R.string.fj_param_low_floor_vehicles_train_bus);
			}
			titles.add(lowFloor);
		}
		// bikes allowed
		if(this.bikesCheckBox.getVisibility() == VISIBLE && isBikesChecked(true)) {
			titles.add(getResources().getString(R.string.fj_param_bikes));
		}
		// children allowed
		if(this.childrenCheckBox.getVisibility() == VISIBLE && isChildrenChecked(true)) {
			titles.add(getResources().getString(R.string.fj_param_children));
		}
		// vehicles
		if(this.vehiclesRoot.getVisibility() == VISIBLE) {
			ImmutableList vehicles = getVehicles();
			if(vehicles.size()  > 0) {
				titles.add( vehiclesButton.getText().toString());
			}
		}
		// agencies
		if(this.agenciesRoot.getVisibility() == VISIBLE) {
			FjParamsDb.Agencies agencies = getAgencies(true);
			if(agencies.names.size() > 0) {
				titles.add(agenciesButton.getText().toString());
			}
		}

		return titles;
	}

	/**
	 * Negative input maps to 4; analytics and a save happen only when the value differs from the
	 * number parsed from the text.
	 */
	public void setMaxChanges(int maxChanges) {
		if(maxChanges < 0)
			maxChanges = 4;

		if(getMaxChanges(false) != maxChanges) {
			appController.analyticsTracker.logAction(getAnalyticScreenName(), getAnalyticScreenName(), "OnTap:Action", "SetMaxTransfers");
			this.maxChangesValue.setText(String.valueOf(maxChanges));
			saveSettings();
		}
	}

	/**
	 * Only toggles visibility; it neither saves nor updates anyExtSettingVisible.
	 */
	public void setWalkingBeginningEndVisibility(boolean visible) {
		walkingBeginningEndCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Compared without regard to visibility; analytics and the save happen only on a real change.
	 */
	public void setDirectJourneysOnly(boolean isDirectOnly) {
		if(isDirectJourneysOnly(false) != isDirectOnly) {

			appController.analyticsTracker.logAction(getAnalyticScreenName(), getAnalyticScreenName(), "OnTap:Action", "SetDirectConnection");

			this.directJourneysCheckBox.setChecked(isDirectOnly);
			saveSettings();
		}
	}

	/**
	 * The comparison goes through isWalkingBeginningEndChecked(false). When the box is GONE and
	 * flagNotSet() is true, that getter already returns true, so setting true leaves the box
	 * untouched and saves nothing.
	 */
	public void setWalkingBeginningEndChecked(boolean isChecked) {
		if(isWalkingBeginningEndChecked(false) != isChecked) {
			this.walkingBeginningEndCheckBox.setChecked(isChecked);
			saveSettings();
		}
	}

	public void setMinInterchangeTime(int minInterchangeTime) {
		applyMinInterchangeTime(minInterchangeTime, /* shortLabel*/ false);
	}

	/**
	 * Re-renders when either the minutes or the label length change, but saves only when the
	 * minutes change. Negative minutes show the std text in the chosen length; other values use
	 * the minute plural. Example: -1 already stored and shortLabel switching to true swaps to the
	 * short std text without saving, while 10 shows the plural for 10 and saves. Analytics is
	 * logged on every re-render.
	 */
	public final void applyMinInterchangeTime(int minInterchangeTime, boolean shortLabel) {
		final boolean dataChanged = (this.minInterchangeTime != minInterchangeTime);
		if(dataChanged || this.minInterchangeShortLabel != shortLabel) {
			// Analytical data tracking
			this.appController.analyticsTracker.logAction(getAnalyticScreenName(), getAnalyticScreenName(), "OnTap:Action", "SetMinimalTransferTime");

			this.minInterchangeTime = minInterchangeTime;
			this.minInterchangeShortLabel = shortLabel;
			this.minInterchangeValue.setText(minInterchangeTime < 0 ? getResources().getString(shortLabel ? R.string.fj_param_min_interchange_time_std_short : R.string.fj_param_min_interchange_time_std_long) : getResources().getQuantityString(
					R.plurals.minute_short, minInterchangeTime, minInterchangeTime));
			if(dataChanged)
				saveSettings();
		}
	}

	public void setNoReservationRequiredChecked(boolean isNoReservationRequired) {
		if(isNoReservationChecked(false) != isNoReservationRequired) {
			this.noReservationCheckBox.setChecked(isNoReservationRequired);
			saveSettings();
		}
	}

	public void setBarrierlessJourneysChecked(boolean isChecked) {
		if(isBarrierlessChecked(false) != isChecked) {
			this.barrierlessCheckBox.setChecked(isChecked);
			saveSettings();
		}
	}

	public void setLowFloorVehiclesChecked(boolean isChecked) {
		if(isLowFloorChecked(false) != isChecked) {
			this.lowFloorCheckBox.setChecked(isChecked);
			saveSettings();
		}
	}

	public void setBikesChecked(boolean isChecked) {
		if(isBikesChecked(false) != isChecked) {
			this.bikesCheckBox.setChecked(isChecked);
			saveSettings();
		}
	}

	public void setChildrenChecked(boolean isChecked) {
		if(isChildrenChecked(false) != isChecked) {
			this.childrenCheckBox.setChecked(isChecked);
			saveSettings();
		}
	}

	/**
	 * Parcelable snapshot of the panel for instance state; maxChanges holds the parsed number
	 * rather than the value text.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		public final String optCombId;
		public final boolean open;
		public final CrwsPlaces.CrwsObjectName via;
		public final int maxChanges;
		public final boolean popupMaxChangesShown;
		public final int minInterchangeTime;
		public final boolean popupMinInterchangeTimeShown;
		public final ImmutableList vehicles;
		public final FjParamsDb.Agencies agencies;
		public final boolean anyExtSettingVisible;

		public SavedState(String optCombId, boolean open, CrwsPlaces.CrwsObjectName via, int maxChanges, boolean popupMaxChangesShown, int minInterchangeTime, boolean popupMinInterchangeTimeShown, ImmutableList vehicles, FjParamsDb.Agencies agencies, boolean anyExtSettingVisible) {
			this.optCombId = optCombId;
			this.open = open;
			this.via = via;
			this.maxChanges = maxChanges;
			this.popupMaxChangesShown = popupMaxChangesShown;
			this.minInterchangeTime = minInterchangeTime;
			this.popupMinInterchangeTimeShown = popupMinInterchangeTimeShown;
			this.vehicles = vehicles;
			// Null agencies are replaced, so readers of the snapshot never see null.
			this.agencies = agencies != null ? agencies : new FjParamsDb.Agencies(ImmutableList.of(), false);
			this.anyExtSettingVisible = anyExtSettingVisible;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeOpt(this.optCombId);
			out.write(this.open);
			out.write(this.via, flags);
			out.write(this.maxChanges);
			out.write(this.popupMaxChangesShown);
			out.write(this.minInterchangeTime);
			out.write(this.popupMinInterchangeTimeShown);
			out.write(this.vehicles, flags);
			out.write(this.anyExtSettingVisible);
			out.write(this.agencies, flags);
		}

		/**
		 * Used by readers to recreate a SavedState from the parcel stream.
		 */
		public static final ApiCreator CREATOR = new SavedStateCreator();

		public SavedState(ParcelReader in) {
			this.optCombId = in.readOptString();
			this.open = in.readBoolean();
			this.via = (CrwsPlaces.CrwsObjectName)in.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			this.maxChanges = in.readInt();
			this.popupMaxChangesShown = in.readBoolean();
			this.minInterchangeTime = in.readInt();
			this.popupMinInterchangeTimeShown = in.readBoolean();
			this.vehicles = in.readImmutableList(FjParamsDb.Vehicle.CREATOR);
			this.anyExtSettingVisible = in.readBoolean();
			this.agencies = (FjParamsDb.Agencies)in.readObject(FjParamsDb.Agencies.CREATOR);
		}
	}

	/**
	 * getMaxChanges(false) parses the value text, so the saved count is what the row shows, even
	 * when the row is hidden.
	 */
	public final ApiBase.IApiParcelable saveState() {
		return new SavedState(this.timetableId, this.open, this.via, getMaxChanges(false), this.popupMaxChangesShown, this.minInterchangeTime, this.popupMinInterchangeTimeShown, this.vehicles, this.agencies, this.anyExtSettingVisible);
	}

	/**
	 * state must be a SavedState. The restorer runs as one batch, so the restored values are saved
	 * once. Popups that were open are reopened through runnables posted to the views, which run
	 * later on the UI thread rather than during this call.
	 */
	public final void restoreState(ApiBase.IApiParcelable state) {
		final SavedState savedState = (SavedState)state;

		saveWhenFinishedIfNeeded(new SavedStateRestorer(this, savedState));

		if(savedState.popupMaxChangesShown) {
			maxChangesRoot.post(new WindowTokenRunnable(this, 0));
		}
		if(savedState.popupMinInterchangeTimeShown) {
			minInterchangeRoot.post(new WindowTokenRunnable(this, 1));
		}
	}

	/**
	 * Offers the titles 0 through 10, eleven items, anchored at the value text;
	 * popupMaxChangesShown marks it open for restoreState.
	 */
	public static void showMaxChangesPopup(final FjParamExtParams view) {
		final PopupMenu menu = new PopupMenu(view.maxChangesRoot.getContext(), view.maxChangesValue);
		final Menu menuInt = menu.getMenu();
		for(int i = 0; i <= 10; ++i) {
			menuInt.add(String.valueOf(i));
		}
		menu.setOnMenuItemClickListener(new MaxChangesMenuListener(view));
		menu.setOnDismissListener(new ParamExtMenuDismissListener(view));
		menu.show();
		view.popupMaxChangesShown = true;
	}

	public static void showMinInterchangePopup(final FjParamExtParams fjParamExtParams) {
		final PopupMenu minInterchangePopup = new PopupMenu(fjParamExtParams.minInterchangeRoot.getContext(),fjParamExtParams.minInterchangeValue);
		final Menu minInterchangePopupMenu = minInterchangePopup.getMenu();

		// Item ids carry the value: 1000 for the standard entry, otherwise the minute count itself
		// (0 to 5, 10, 20, 30 and 60), so the id alone identifies the chosen time.
		minInterchangePopupMenu.add(0, 1000, 0, fjParamExtParams.getResources().getString(R.string.fj_param_min_interchange_time_std_long));

		final Resources res = fjParamExtParams.getResources();
		for(int i = 0; i <= 5; ++i) {
			minInterchangePopupMenu.add(0, i, 0, res.getQuantityString(R.plurals.minute_short, i, i));
		}
		minInterchangePopupMenu.add(0, 10, 0, res.getQuantityString(R.plurals.minute_short, 10, 10));
		minInterchangePopupMenu.add(0, 20, 0, res.getQuantityString(R.plurals.minute_short, 20, 20));
		minInterchangePopupMenu.add(0, 30, 0, res.getQuantityString(R.plurals.minute_short, 30, 30));
		minInterchangePopupMenu.add(0, 60, 0, res.getQuantityString(R.plurals.minute_short, 60, 60));

		minInterchangePopup.setOnMenuItemClickListener(new ParamExtMenuListener(fjParamExtParams));
		minInterchangePopup.setOnDismissListener(new ParamExtPopupDismissListener(fjParamExtParams));
		minInterchangePopup.show();
		// Recorded so that restoreState reopens this popup.
		fjParamExtParams.popupMinInterchangeTimeShown = true;
	}
}

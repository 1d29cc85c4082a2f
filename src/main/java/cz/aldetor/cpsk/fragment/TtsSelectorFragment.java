/*
 * A drop-down timetable selector. Opening the list rebuilds its items from the loaded data file,
 * using the current location and saved combinations, grouped into primary, last-cities and rest
 * sections with separators. Picking a timetable stores its type and id in the session settings and
 * closes the list. The slide animation, root, shadow and host scroll view are kept in step; the
 * host view is hidden while the list is open. Analytics logging waits for the resumed state
 * through runOnResume, and list visibility plus the first visible position survive recreation
 * through SavedState.
 */
package cz.aldetor.cpsk.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtLists;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.view.CustomListView;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import basefragment.BackHandler;
import app.location.PlayServicesCallback;
import app.location.LocationService2;
import app.favorites.SessionPrefs;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Timetable selector shown as a drop-down list.
 */
public class TtsSelectorFragment extends BackHandler implements
		OnItemClickListener {

	/**
	 * Saved visibility state and scroll position.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		/**
		 * Fields are written as two ints in the order visibilityState, then scrollPosition.
		 */
		public static final ApiCreator CREATOR = new TtsSelectorSavedStateCreator();

		/**
		 * 0 means the button is shown and the list hidden, 1 means the root is hidden, and 2 means
		 * the list is open, as computed in onSaveInstanceState and restored in onViewCreated.
		 */
		public final int visibilityState;

		public final int scrollPosition;

		public SavedState(int visibilityState, int scrollPosition) {
			this.visibilityState = visibilityState;
			this.scrollPosition = scrollPosition;
		}

		@Override
		public void save(ApiDataOutput apiParcel, int flags) {
			apiParcel.write(visibilityState);
			apiParcel.write(scrollPosition);
		}

		/**
		 * Reads in the same order that save writes.
		 */
		public SavedState(ParcelReader apiParcel) {
			visibilityState = apiParcel.readInt();
			scrollPosition = apiParcel.readInt();
		}
	}

	/**
	 * Timetable item in the list.
	 */
	public static class ItemTt extends ListItem {
		/**
		 * buildItems tags each item with the section it came from.
		 */
		public static final int TT_SECTION_LAST_CITIES = 1;
		public static final int TT_SECTION_PRIMARY = 0;
		public static final int TT_SECTION_REST = 2;

		public final CppDataFileClasses.CppTtInfo ttInfo;

		public final int ttSection;

		public ItemTt(CppDataFileClasses.CppTtInfo ttInfo, int ttSection) {
			this.ttInfo = ttInfo;
			this.ttSection = ttSection;
		}

		@Override
		public int getItemType() {
			return TYPE_TT;
		}
	}

	/**
	 * Section separator.
	 */
	public static class ItemSeparator extends ListItem {
		@Override
		public int getItemType() {
			return TYPE_SEPARATOR;
		}
	}

	public static final int INITIAL_STATE = 0;

	/**
	 * Root container of the selector.
	 */
	public View rootView;

	/**
	 * Button that toggles the list.
	 */
	public TextView ttsButton;

	/**
	 * Expand/collapse arrow icon.
	 */
	public ImageView iconView;

	/**
	 * Shadow below the selector root.
	 */
	public View shadowView;

	/**
	 * List of timetables.
	 */
	public CustomListView listView;

	/**
	 * Divider above the list.
	 */
	public View dividerView;

	/**
	 * Reference to app controller.
	 */
	public AppSession controller;

	/**
	 * Adapter.
	 */
	public TtsSelectorAdapter adapter;

	/**
	 * Provides the current location.
	 */
	public LocationService2 locationProvider;

	public AnimatorSet animatorSet;

	/**
	 * Running list slide animation.
	 */
	public ObjectAnimator slideAnimator;

	/**
	 * Resolved primary color attribute.
	 */
	public TypedValue typedValue;

	/**
	 * Items shown in the list.
	 */
	public ImmutableList ttItems;

	public String lastTtId;

	/**
	 * Registered in onStart through checkAndRefresh and removed in onStop, together with
	 * statusHelper.
	 */
	public final TtsSelectorListener lifecycleHelper;

	public final TtsSelectorHolder statusHelper;

	/**
	 * True from onResume until onPause.
	 */
	public boolean resumed;

	/**
	 * Actions waiting for the next onResume.
	 */
	public final ArrayList<Runnable> onResumeActions = new ArrayList<>();

	/**
	 * Construct instance.
	 */
	public TtsSelectorFragment() {
		// ttItems stays empty until buildItems first runs when the list is opened.
		ttItems = ImmutableList.of();
		lastTtId = "";
		lifecycleHelper = new TtsSelectorListener(this);
		statusHelper = new TtsSelectorHolder(this);
	}

	@Override
	public final boolean onBackPressed() {
		// Back closes an open list with animation and consumes the event; otherwise it is left
		// unhandled.
		if (listView.getVisibility() == View.VISIBLE) {
			setPanelVisible(false, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the parent fragment, or the activity if there is no parent
	 *         fragment
	 */
	public final ScrollViewProvider getHostProvider() {
		// Whichever host is chosen must implement ScrollViewProvider, or the cast throws.
		return (ScrollViewProvider) (getParentFragment() != null ? getParentFragment()
				: getActivity());
	}

	/**
	 * Shows or hides the timetable list.
	 * 
	 * @param visible
	 *            whether the list should be shown
	 * @param xKey
	 *            whether the change is animated
	 */
	public final void setPanelVisible(boolean visible, boolean xKey) {
		// Any running slide is ended first, which also fires its end listener, so two slides never
		// overlap on the list.
		Animator animator = slideAnimator;
		if (animator != null) {
			animator.end();
			slideAnimator = null;
		}
		// The list opens only when it is not visible and closes only when it is, so a repeated
		// call with the same value only ends the animator.
		if (visible && listView.getVisibility() != View.VISIBLE) {
			LocPoint locPoint = locationProvider.getLocPoint(getActivity());
			CppDataFileClasses.CppDataFile cppDataFile = controller
					.getCppManager().getDataFile();
			// Without a loaded data file, the previous items stay in place and the list still
			// opens.
			if (cppDataFile != null) {
				SessionPrefs settings = controller.getSettings();
				ImmutableList combinations;
				// The combinations reference is read while holding the settings monitor.
				synchronized (settings) {
					combinations = settings.combinations;
				}
				buildItems(cppDataFile.createTtLists(locPoint, combinations));
				adapter.notifyDataSetChanged();
			}
			rootView.setVisibility(View.VISIBLE);
			rootView.setTranslationY(0);
			shadowView.setTranslationY(0);
			listView.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
			if (!resumed) {
				// Report the screen once the fragment is resumed
				runOnResume(new FragmentActionRunnable(this, 5));
			} else {
				controller.analyticsTracker.logScreenView(getActivity(), "TimetableSelect");
			}
			// Without animation, the list is placed at once, the host scroll view is hidden and
			// the arrow flips. With animation, that work goes to GlobalLayoutHandler action 9 on
			// the list's next pre-draw, once the list is measured.
			if (!xKey) {
				listView.setTranslationY(0);
				getHostProvider().getScrollView().setVisibility(View.GONE);
				iconView.setImageResource(R.drawable.dd_arrow_up);
			} else {
				display.DisplayUtils.runOnPreDraw(listView, new GlobalLayoutHandler(this, 9)::onGlobalLayout);
			}
		} else if (!visible && listView.getVisibility() == View.VISIBLE) {
			// The host scroll view reappears as soon as closing starts, before the list slides
			// away.
			getHostProvider().getScrollView().setVisibility(View.VISIBLE);
			if (!xKey) {
				listView.setVisibility(View.GONE);
				dividerView.setVisibility(View.GONE);
				iconView.setImageResource(R.drawable.dd_arrow_down);
				listView.setSelectionFromTop(0, 0);
			} else {
				// The list slides up by its own height: a 600 px list animates translationY from
				// its current value to -600 over 250 ms, and SlideEndListener action 12 handles
				// the end.
				final int padding = listView.getHeight();
				slideAnimator = ObjectAnimator.ofFloat(listView,
						View.TRANSLATION_Y, -padding);
				slideAnimator.setDuration(250L);
				slideAnimator
						.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(
								this, 12));
				slideAnimator.start();
				// Both closing branches reset the selection to the top, so the next open starts at
				// the first item.
				listView.setSelectionFromTop(0, 0);
			}
		}
	}

	/**
	 * Builds the list items from the given timetable lists.
	 * 
	 * @param ttLists
	 *            timetable lists
	 */
	public final void buildItems(CppDataFileClasses.CppTtLists ttLists) {
		// Separators are added only when primary items exist. Primary 2, last cities 1 and rest 3
		// gives 8 items, with a separator before each later section. Primary 0, last cities 1 and
		// rest 3 gives 4 items with no separator.
		ImmutableList.Builder builder = ImmutableList.builder();
		UnmodifiableListIterator iterator = ttLists.ttInfosPrimary.listIterator(0);
		while (iterator.hasNext()) {
			CppDataFileClasses.CppTtInfo ttInfo = (CppDataFileClasses.CppTtInfo) iterator.next();
			builder.add(new ItemTt(
					ttInfo, ItemTt.TT_SECTION_PRIMARY));
		}
		if (ttLists.ttInfosLastCities.size() > 0) {
			if (ttLists.ttInfosPrimary.size() > 0) {
				builder.add(new ItemSeparator());
			}
			iterator = ttLists.ttInfosLastCities.listIterator(0);
			while (iterator.hasNext()) {
				CppDataFileClasses.CppTtInfo ttInfo = (CppDataFileClasses.CppTtInfo) iterator
						.next();
				builder.add(new ItemTt(
						ttInfo, ItemTt.TT_SECTION_LAST_CITIES));
			}
		}
		if (ttLists.ttInfosRest.size() > 0) {
			if (ttLists.ttInfosPrimary.size() > 0) {
				builder.add(new ItemSeparator());
			}
			iterator = ttLists.ttInfosRest.listIterator(0);
			while (iterator.hasNext()) {
				CppDataFileClasses.CppTtInfo ttInfo = (CppDataFileClasses.CppTtInfo) iterator
						.next();
				builder.add(new ItemTt(
						ttInfo, ItemTt.TT_SECTION_REST));
			}
		}
		// ttItems is replaced as a whole; the caller then notifies the adapter, as setPanelVisible
		// does.
		ttItems = builder.build();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.tts_selector_fragment,
				container, false);
		// Only looks up views; the adapter, listeners and state restore are set up in
		// onViewCreated.
		rootView = result.findViewById(R.id.root_tts);
		ttsButton = (TextView) result.findViewById(R.id.btn_tts);
		iconView = (ImageView) result.findViewById(R.id.icon_tts);
		shadowView = result.findViewById(R.id.shadow_tts);
		listView = ((CustomListView) result.findViewById(R.id.list_tts));
		dividerView = result.findViewById(R.id.divider_tts);
		return result;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		((BaseActivity) getActivity()).listeners
				.remove(this);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions include header views, so the header count is subtracted before indexing
		// the adapter. Taps on separators do nothing.
		ListItem listItem = adapter.getItem(position
				- listView.getHeaderViewsCount());
		if (listItem.getItemType() == ListItem.TYPE_TT) {
			ItemTt item = (ItemTt) listItem;
			SessionPrefs settings = controller.getSettings();
			String ttId = item.ttInfo.getId();
			// The selection is stored before the list closes with animation, and the chosen id is
			// then logged.
			settings.setCombinationId(item.ttInfo.getType(),
					ttId);
			setPanelVisible(false, true);
			controller.analyticsTracker.logActionWithValue(
					"TimetableSelect", "TimetableSelect", "OnTap:Action",
					"TimetableSelect", -1L, item.ttInfo.getId());
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// visibilityState is 2 when the list is shown, otherwise 0 if the button is visible, else
		// 1. scrollPosition is the list's first visible position.
		SavedState savedState = new SavedState(
				listView.getVisibility() == View.VISIBLE ? 2
						: ttsButton.getVisibility() == View.VISIBLE ? 0 : 1,
				listView.getFirstVisiblePosition());
		outState.putParcelable(
				"TtsSelectorFragment", savedState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Register listeners
		FragmentActivity activity = getActivity();
		// Listeners are added on every start and removed in onStop, so they are active only while
		// the fragment is started.
		lifecycleHelper.checkAndRefresh(
				activity, true);
		statusHelper.register(getActivity());
	}

	/**
	 * Runs the action now when resumed, else on the next onResume.
	 */
	public final void runOnResume(Runnable action) {
		if (resumed) {
			action.run();
		} else {
			onResumeActions.add(action);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		// Queued actions run oldest first. The resumed check stops the draining if an action leads
		// to onPause, leaving the rest for the next resume.
		while (resumed && !onResumeActions.isEmpty()) {
			onResumeActions.remove(0).run();
		}
	}

	@Override
	public final void onPause() {
		// The flag is cleared before super.onPause, so actions passed to runOnResume from now on
		// wait for the next resume.
		resumed = false;
		super.onPause();
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Remove listeners
		lifecycleHelper.unregister(getActivity());
		statusHelper.unregister(getActivity());
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		animatorSet = null;
		slideAnimator = null;
		// These collaborators are set up here rather than in the constructor because they need the
		// attached activity.
		controller = BaseTaskHost.instance;
		locationProvider = ((BaseActivity) (PlayServicesCallback) getActivity())
				.getPlayServicesFragment();
		adapter = new TtsSelectorAdapter(this, getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		int iconSizeEmpty = getResources().getDimensionPixelOffset(
				R.dimen.line_height_normal);
		int iconSizeExpanded = getResources().getDimensionPixelOffset(
				R.dimen.line_height_large);
		typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.primary_color,
				typedValue, true);
		// The normal and large line heights are passed to ByteGrid, which becomes the host scroll
		// view's scroll listener.
		getHostProvider().getScrollView().setOnScrollChangedListener(
				new ByteGrid(iconSizeEmpty, iconSizeExpanded, 0, this));
		ttsButton.setOnClickListener(new com.google.android.material.datepicker.ViewClickListener(
				this, 13));
		// Register as a listener of the activity (remove a previous registration first)
		ArrayList listeners = ((BaseActivity) getActivity()).listeners;
		// Removing first keeps a single entry for this fragment when the view is recreated.
		listeners.remove(this);
		listeners.add(this);
		if (savedInstanceState != null) {
			// The bundle must hold the state saved under the same key; if it is absent, savedState
			// is null and reading visibilityState throws NullPointerException.
			SavedState savedState = (SavedState) savedInstanceState
					.getParcelable("TtsSelectorFragment");
			switch (savedState.visibilityState) {
			case 0:
				rootView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				dividerView.setVisibility(View.GONE);
				rootView.setTranslationY(0);
				shadowView.setTranslationY(0);
				break;
			case 1:
				rootView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				dividerView.setVisibility(View.GONE);
				rootView.setTranslationY(0);
				// State 1 hides the root and shifts the shadow up by the large line height.
				shadowView.setTranslationY(-iconSizeExpanded);
				break;
			case 2:
				// State 2 reopens the list without animation, then posts FragmentActionRunnable2
				// action 0 with the saved state so it runs after this pass.
				setPanelVisible(true, false);
				// Restore the scroll position once the list is shown
				listView.post(new FragmentActionRunnable2(
						0, this, savedState));
				break;
			}
		}
	}

}

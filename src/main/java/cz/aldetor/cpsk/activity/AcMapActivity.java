/*
 * Shows a map on which the user picks a stop or a point for the origin or destination given in the
 * launch intent. onCreate reads the parameter, starts a location task and creates the map
 * fragment; onMapReady wires the map listeners. Camera changes at zoom 13 or more query offline
 * map objects, which are drawn as pins and, from zoom 15, as text labels. Taps, long presses,
 * marker clicks and suggestion task results all end in setSelectedPoint, which replaces the single
 * flag marker and calls updateCard to show, fill or hide the bottom card. The map stays null until
 * onMapReady, so the methods that use it check it first.
 */
package cz.aldetor.cpsk.activity;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.callback.CallbackDispatcher;
import app.connect.ConnectionRunnable;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import display.DisplayUtils;
import app.location.CallbackDecider;
import app.location.LocationTaskInfo;
import util.LanguageCodeUtil;
import app.ui.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.MapPinFactory;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcAlgId;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsParam;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcMapGetObjectsResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcMapObject;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcMapObjectsParam;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcSuggestion;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsAutocomplete;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Shared state: flagMarker holds the current selection; myLocationAccuracy tells whether that
 * selection is the user's own position; zoom mirrors the camera and drives the marker visibility
 * thresholds.
 */
public class AcMapActivity extends BaseActivityWithActionBar
	implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, TaskCompletionListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, CallbackDecider {
	/**
	 * Passed as the first argument to createMarkerOptions for the flag and as the flags of the
	 * offline suggestion query.
	 */
	public static final int DEFAULT_FLAGS = 0;
	/**
	 * Launch parameters read from the intent extra keyed by this class's name. save and the
	 * ParcelReader constructor must keep the same field order (algId, isFrom, isForDepartures,
	 * hint, defMask, canShowMyLoc), which differs from the declaration order.
	 */
	public static class AcMapActivityParam extends ApiBase.ApiParcelable {
		/**
		 * Shown as the action bar title.
		 */
		public final String hint;
		public final CppAcAlgClasses.CppAcAlgId algId;
		public final boolean isFrom;
		public final boolean isForDepartures;
		/**
		 * Name mask of the initially chosen place, parsed for its list id, region and name by the
		 * suggestion handlers; a "#loc:" prefix gets special handling.
		 */
		public final String defMask;
		/**
		 * When set, together with isFrom and not isForDepartures, a tap near the user's own
		 * position selects "my location".
		 */
		public final boolean canShowMyLoc;
		public AcMapActivityParam(CppAcAlgClasses.CppAcAlgId algId, boolean isFrom, boolean isForDepartures,
				String hint, String defMask, boolean canShowMyLoc) {
			this.algId = algId;
			this.isFrom = isFrom;
			this.isForDepartures = isForDepartures;
			this.hint = hint;
			this.defMask = defMask;
			this.canShowMyLoc = canShowMyLoc;
		}
		public static final ApiCreator CREATOR = new AcMapActivityParamCreator();
		@Override public void save(ApiDataOutput dest, int flags) {
			dest.write(algId, flags);
			dest.write(isFrom);
			dest.write(isForDepartures);
			dest.write(hint);
			dest.write(defMask);
			dest.write(canShowMyLoc);
		}
		/**
		 * Reads the fields in exactly the order save writes them; changing one side alone
		 * misaligns every later field.
		 */
		public AcMapActivityParam(ParcelReader src) {
			algId = (CppAcAlgClasses.CppAcAlgId)src.readObject(CppAcAlgClasses.CppAcAlgId.CREATOR);
			isFrom = src.readBoolean();
			isForDepartures = src.readBoolean();
			hint = src.readString();
			defMask = src.readString();
			canShowMyLoc = src.readBoolean();
		}
	}

	/**
	 * Bundles the launch parameter with a chosen name and coordinates. Serialized in the order
	 * param, name, lat, lng; the reader below must match it.
	 */
	public static class AcMapActivityResult extends ApiBase.ApiParcelable {
		public final AcMapActivityParam param;
		public final CrwsPlaces.CrwsObjectName name;
		public final double lat;
		public final double lng;
		public AcMapActivityResult(AcMapActivityParam param, CrwsPlaces.CrwsObjectName name, double lat, double lng) {
			this.param = param;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}
		public static final ApiCreator CREATOR = new AcMapActivityResultCreator();
		@Override public void save(ApiDataOutput dest, int flags) {
			dest.write(param, flags);
			dest.write(name, flags);
			dest.write(lat);
			dest.write(lng);
		}
		public AcMapActivityResult(ParcelReader src) {
			param = (AcMapActivityParam)src.readObject(AcMapActivityParam.CREATOR);
			name = (CrwsPlaces.CrwsObjectName)src.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			lat = src.readDouble();
			lng = src.readDouble();
		}
	}

	/**
	 * One object from the offline map query after near-duplicates are merged. equals and hashCode
	 * cover all three fields, so plainItems and labelItems recognise an object already drawn when
	 * a later query returns it again.
	 */
	public static class AcMapItem extends ApiBase.ApiParcelable {
		public final String name;
		public final LocPoint locPoint;
		public final boolean isFromCity;
		public AcMapItem(String name, LocPoint locPoint, boolean isFromCity) {
			this.name = name;
			this.locPoint = locPoint;
			this.isFromCity = isFromCity;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			AcMapItem acMapItem = (AcMapItem)o;

			if (isFromCity != acMapItem.isFromCity)
				return false;
			if (name != null ? !name.equals(acMapItem.name) : acMapItem.name != null)
				return false;
			return locPoint != null ? locPoint.equals(acMapItem.locPoint) : acMapItem.locPoint == null;

		}
		@Override
		public int hashCode() {
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + (locPoint != null ? locPoint.hashCode() : 0);
			result = 31 * result + (isFromCity ? 1 : 0);
			return result;
		}

		public static final ApiCreator CREATOR = new AcMapItemCreator();
		@Override public void save(ApiDataOutput dest, int flags) {
			dest.write(name);
			dest.write(locPoint, flags);
			dest.write(isFromCity);
		}

		/**
		 * Mirrors save: name, then locPoint, then isFromCity.
		 */
		public AcMapItem(ParcelReader src) {
			name = src.readString();
			locPoint = (LocPoint)src.readObject(LocPoint.CREATOR);
			isFromCity = src.readBoolean();
		}
	}

	/**
	 * Snapshot written by onSaveInstanceState and read back in onCreate. With no flag its title is
	 * absent and both coordinates are 0, which setSelectedPoint treats as no selection.
	 */
	public static class SavedState  extends ApiBase.ApiParcelable {
		public final String flagTitle;
		public final double flagLatitude;
		public final double flagLongitude;
		public final float currentZoom;
		public final double cameraLatitude;
		public final double cameraLongitude;
		/**
		 * Kept so a my-location selection and its accuracy text survive the activity being
		 * recreated.
		 */
		public final int myLocationAccuracy;
		public SavedState(String flagTitle, double flagLatitude, double flagLongitude, float currentZoom, double cameraLatitude, double cameraLongitude, int myLocationAccuracy) {
			this.flagTitle = flagTitle;
			this.flagLatitude = flagLatitude;
			this.flagLongitude = flagLongitude;
			this.currentZoom = currentZoom;
			this.cameraLatitude = cameraLatitude;
			this.cameraLongitude = cameraLongitude;
			this.myLocationAccuracy = myLocationAccuracy;
		}
		public static final ApiCreator CREATOR = new AcMapSavedStateCreator();
		@Override public void save(ApiDataOutput dest, int flags) {
			// The title is written as optional because no flag may exist; the reader uses
			// readOptString to match.
			dest.writeOpt(flagTitle);
			dest.write(flagLatitude);
			dest.write(flagLongitude);
			dest.write(currentZoom);
			dest.write(cameraLatitude);
			dest.write(cameraLongitude);
			dest.write(myLocationAccuracy);
		}
		public SavedState(ParcelReader src) {
			flagTitle = src.readOptString();
			flagLatitude = src.readDouble();
			flagLongitude = src.readDouble();
			currentZoom = src.readFloat();
			cameraLatitude = src.readDouble();
			cameraLongitude = src.readDouble();
			myLocationAccuracy = src.readInt();
		}
	}

	public interface IMarkerId extends ApiBase.IApiParcelable {}

	public View rootContent;
	public View rootCard;
	public ImageView iconCircle;
	public TextView stopText;
	public SwipeRefreshLayout swipeRefresh;
	public View mapScrim;
	public AppSession dataManager;
	public GoogleMap map;
	public MapPinFactory markerIconFactory;
	public AcMapActivityParam param;
	/**
	 * The single selection marker, null when nothing is selected. A title starting with the
	 * my-location string marks a selection of the user's own position.
	 */
	public Marker flagMarker;
	/**
	 * Template reused for every flag marker. Its position and title carry the restored selection
	 * from onCreate to onMapReady, where it is rebuilt with the pin icon.
	 */
	public MarkerOptions flagOptions;
	public int markerColor;
	/**
	 * Target of the default camera animation. Starts invalid and is filled from the location
	 * service in onCreate and decideCallback.
	 */
	public LocPoint cameraPoint = LocPoint.INVALID;
	/**
	 * Last known camera zoom, updated in onCameraChange; 13 and 15 are the thresholds for pins and
	 * labels.
	 */
	public float zoom;
	/**
	 * Extra space kept between the card and a recentred marker: smallOffset below zoom 15,
	 * largeOffset from zoom 15 so the marker's label also clears the card.
	 */
	public int smallOffset;
	public int largeOffset;
	/**
	 * When true, centerMarkerInView applies its camera move at once; otherwise it waits for the
	 * next global layout of rootContent.
	 */
	public boolean mapLayoutReady;
	public boolean restoredFromState;
	/**
	 * Label text size, padding and vertical anchor in pixels, computed once in onCreate and used
	 * to draw label bitmaps.
	 */
	public float labelTextSize;
	public float labelAnchorY;
	public int labelPadding;
	public boolean myLocationEnabled;
	/**
	 * -1 when the selection is not the user's own position; 999999 shows the my-location title
	 * without a figure; any other value is the accuracy in metres, shown as "(± n m)".
	 */
	public int myLocationAccuracy = -1;

	/**
	 * plainItems and labelItems record which objects already have a pin or a label, so repeated
	 * queries add no duplicate markers; plainMarkers and labelMarkers hold those markers so their
	 * visibility can be switched when the zoom crosses 13 or 15.
	 */
	public final HashSet<AcMapItem> plainItems = new HashSet<>();
	public final HashSet<Marker> plainMarkers = new HashSet<>();
	public final HashSet<Marker> labelMarkers = new HashSet<>();
	public final HashSet<AcMapItem> labelItems = new HashSet<>();
	/**
	 * Warning shown when zoomed out too far; tooMuchShown limits it to once per activity instance,
	 * and it is cancelled when the zoom rises back to 13.
	 */
	public Toast toast2;
	public boolean tooMuchShown = false;
	/**
	 * Set whenever this code starts a camera animation; the zoom warning is only shown after that.
	 */
	public boolean cameraMoved = false;
	public LocBounds visibleBounds;
	/**
	 * Timetable info for the parameter's timetable, null when the data file is missing; its type
	 * picks the default zoom.
	 */
	public CppDataFileClasses.CppTtInfo ttInfo;
	/**
	 * Slide-out animation of the card, kept so a later updateCard can end it before changing the
	 * card.
	 */
	public ObjectAnimator cardAnimator;
	private static final String GET_LOC_ID_SUGGESTIONS = "GET_LOC_ID_SUGGESTIONS";
	public final int maxIntervalMs = 5000;
	public final int minIntervalMs = 1000;

	/**
	 * Created in onCreate; onPause removes deferredUpdate from it.
	 */
	public Handler handler;

	public final View.OnClickListener chooseClickListener = new AcMapDoneClickListener(this);

	public final com.google.android.material.datepicker.ViewClickListener cardClickListener = new com.google.android.material.datepicker.ViewClickListener(this, 3);

	@Override public final String getScreenName() {
		return "MapStopSelect";
	}

	/**
	 * Run on every onResume and removed from the handler on onPause, so it does not run while
	 * paused.
	 */
	public final Runnable deferredUpdate = new ConnectionRunnable(this, 18);

	/**
	 * Returns the map's own location only when the map is ready and my-location mode is on. A
	 * RuntimeException clears myLocationEnabled, so later calls return null without asking the map
	 * again.
	 */
	public final Location getLastLocation() {
		Location lastLocation;
		if (map != null && myLocationEnabled) {
			try {
				lastLocation = map.getMyLocation();
			} catch (RuntimeException e) {
				myLocationEnabled = false;
				lastLocation = null;
			}
		} else
			lastLocation = null;
		return lastLocation;
	}

	/**
	 * Builds the screen in order: views and listeners, the launch parameter (finishing at once
	 * without it), pixel sizes, the timetable info and zoom, the location task and restored state,
	 * and finally the map fragment, whose onMapReady arrives later.
	 */
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SupportMapFragment mapFragment;
		setContentView(R.layout.ac_map_activity);

		Toolbar actionBar = this.actionBar;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		actionBar.setNavigationContentDescription(R.string.main_activity_navigate_up);

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		rootContent = findViewById(R.id.root_content);
		rootCard = findViewById(R.id.root_card);
		iconCircle = (ImageView)findViewById(R.id.icon_circle);
		stopText = (TextView)findViewById(R.id.txt_stop);
		mapScrim = findViewById(R.id.v_map_scrim);
		Button chooseButton = (Button)findViewById(R.id.btn_choose);
		applyPaddingInsets(rootCard);

		chooseButton.setOnClickListener(chooseClickListener);
		rootCard.setOnClickListener(cardClickListener);

		dataManager = BaseTaskHost.instance;
		// The extra is keyed by this class's name; without it the activity cannot work, so it
		// finishes after the views are bound but before anything reads param.
		param = getIntent().getParcelableExtra(AcMapActivity.class.getName());

		markerIconFactory = dataManager.getMapPins();

		if (param == null) {
			finish();
			return;
		}
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(param.hint);

		// These sizes are converted as scaled pixels, so they follow the user's font scale; the
		// results feed the label bitmaps and the card offsets.
		final float labelTextSizeDP = 15.0f;
		labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			labelTextSizeDP, getResources().getDisplayMetrics()
		);

		final float labelAnchorOffsetDP = -0.25f;
		labelAnchorY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			labelAnchorOffsetDP, getResources().getDisplayMetrics()
		);

		final int minLabelPaddingDP = 15;
		labelPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			minLabelPaddingDP, getResources().getDisplayMetrics()
		);

		final int smallCardOffsetDP = 8;
		smallOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			smallCardOffsetDP, getResources().getDisplayMetrics());

		final int largeCardOffsetDP = 45;
		largeOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			largeCardOffsetDP, getResources().getDisplayMetrics());

		// Origin pins are green and destination pins red; the same choice frames the labels.
		markerColor = param.isFrom ?
			getResources().getColor(R.color.green_1) :
			getResources().getColor(R.color.red_1);

		setForegroundVisible(true);
		swipeRefresh.setEnabled(false);

		// Reset before registering the layout listener, so centerMarkerInView defers its camera
		// move until layout has happened.
		mapLayoutReady = false;
		DisplayUtils.runOnGlobalLayout(
			rootContent,
			new AcMapLayoutListener(this, 0)
		);

		CppDataFileClasses.CppDataFile ttInfos = dataManager.getCppManager().getDataFile();
		// Without a data file ttInfo stays null, and getDefaultZoom then returns 13.5.
		ttInfo = ttInfos == null ? null : ttInfos.getTtInfo(param.algId.getTtId());

		// Set before the saved state may override it with the zoom the user last had.
		zoom = getDefaultZoom();
		// A fresh start takes the camera point from the location service, which may still be
		// invalid, and puts the flag template at 0,0 without a title, which counts as no
		// selection. Both branches start the same location task.
		if (savedInstanceState == null) {
			getPlayServicesFragment().startTask(this, GET_LOC_ID_SUGGESTIONS, null, 1, 0L, 1000000000L, 1E06F, false);
			cameraPoint = getPlayServicesFragment().getLocPoint(this);
			flagOptions = new MarkerOptions().position(new LatLng(0, 0));
		} else {
			getPlayServicesFragment().startTask(this, GET_LOC_ID_SUGGESTIONS, null, 1, 0L, 1000000000L, 1E06F, false);
			SavedState params = savedInstanceState.getParcelable(AcMapActivity.class.getName());
			flagOptions = new MarkerOptions().position(new LatLng(params.flagLatitude, params.flagLongitude))
				.title(params.flagTitle);
			cameraPoint = new LocPoint(params.cameraLatitude, params.cameraLongitude);
			zoom = params.currentZoom;
			myLocationAccuracy = params.myLocationAccuracy;
			// Makes onMapReady redraw the restored flag through setSelectedPoint.
			restoredFromState = true;
		}

		// A new map fragment replaces the container's content on every creation; getMapAsync leads
		// to onMapReady.
		mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.mapAc, mapFragment);
		transaction.commit();
		mapFragment.getMapAsync(this);

		handler = new Handler();

		// Runs before the map exists, so with no flag and myLocationAccuracy -1 the card is simply
		// hidden without animation.
		updateCard(false);
	}

	/**
	 * Saves the flag's title and position, the camera target and the tracked zoom. Without a flag
	 * or map the coordinates are stored as 0,0.
	 */
	@Override public final void onSaveInstanceState(Bundle dest) {
		super.onSaveInstanceState(dest);
		String titlesID = flagMarker != null ? flagMarker.getTitle() : null;
		LatLng position = flagMarker != null ? flagMarker.getPosition() : null;
		if (position == null)
			position = new LatLng(0, 0);
		LatLng camera = map != null && map.getCameraPosition() != null ? map.getCameraPosition().target : new LatLng(0, 0);
		SavedState params = new SavedState(
			titlesID,
			position.latitude,
			position.longitude,
			zoom,
			camera.latitude,
			camera.longitude,
			myLocationAccuracy
		);
		dest.putParcelable(AcMapActivity.class.getName(), params);
	}

	/**
	 * Timetables of type 4 open at 15.5, all others at 13.5. Both are at least 13, so landing at
	 * the default zoom loads map objects, and 15.5 also shows labels.
	 */
	public final float getDefaultZoom() {
		return ttInfo != null && ttInfo.getType() == 4 ? 15.5f : 13.5f;
	}

	@Override public final void onPause() {
		super.onPause();
		handler.removeCallbacks(deferredUpdate);
	}

	@Override public final void onResume() {
		super.onResume();
		deferredUpdate.run();
	}

	/**
	 * The map has been created: listeners are attached, my-location mode is tried, and the
	 * suggestion lookup is deferred to the next layout of rootContent.
	 */
	@Override public final void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnMapLoadedCallback(new CallbackDispatcher(AcMapActivity.this, 16));

		int pinColor = param.isFrom ? 4 : 5;

		// Rebuilds the template with the factory's pin icon, pin colour 4 for origin or 5 for
		// destination, while keeping the position and title set in onCreate.
		flagOptions = markerIconFactory.createMarkerOptions(DEFAULT_FLAGS, pinColor).position(flagOptions.getPosition()).title(flagOptions.getTitle());
		if (!dataManager.isDaytime()) {
			LanguageCodeUtil.applyNightMapStyle(map, this);
		}

		// Starts at zoom 6; onCameraChange skips the too-many warning at an integer zoom of 6 so
		// this starting view does not trigger it.
		map.moveCamera(CameraUpdateFactory.zoomTo(6.0f));

		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		map.setOnMapLongClickListener(this);
		map.setOnCameraChangeListener(this);
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(true);
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		map.setOnMyLocationChangeListener(new MyLocationListener(this, map));
		// Enabling my-location mode throws SecurityException without location permission;
		// myLocationEnabled then stays false and getLastLocation returns null.
		try {
			map.setMyLocationEnabled(true);
			myLocationEnabled = true;
		} catch (SecurityException ignore) {
			myLocationEnabled = false;
		}
		map.setOnMyLocationButtonClickListener(new AcMapMyLocationClickListener(this, map));
		DisplayUtils.runOnGlobalLayout(
			rootContent,
			new AcMapSuggestionsLayoutListener(this)
		);
		// Re-adds the flag for a restored selection now that markers can be drawn.
		if (restoredFromState)
			setSelectedPoint(flagOptions.getPosition(), flagOptions.getTitle());
	}

	/**
	 * Stores each reported location point as the camera target and returns 2 to the caller every
	 * time.
	 */
	@Override public final int decideCallback(LocationTaskInfo taskInfo, int requestObjID) {
		cameraPoint = taskInfo.getLocation().point;
		return 2;
	}

	/**
	 * Chooses one of three card states: a visible flag with myLocationAccuracy -1 shows the stop
	 * name; otherwise, without a my-location selection or without permission, the card is hidden;
	 * otherwise it shows the my-location title and makes sure a flag exists.
	 */
	public final void updateCard(boolean animated) {
		// end() jumps a running slide-out to its final value and fires its end listener before the
		// card is set up again.
		if (cardAnimator != null) {
			cardAnimator.end();
			cardAnimator = null;
		}

		if (flagMarker != null && flagMarker.isVisible() && myLocationAccuracy == -1) {
			final String name = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(flagMarker.getTitle());
			stopText.setText(name);

			iconCircle.setImageResource(
				param.isFrom ?
					R.drawable.ic_circle_from :
					R.drawable.ic_circle_to
			);

			// A slide-out leaves the card shifted down, so the offset is reset before it is shown.
			rootCard.setTranslationY(0);
			if (rootCard.getVisibility() != View.VISIBLE) {
				rootCard.setVisibility(View.VISIBLE);
				if (animated)
					DisplayUtils.runOnGlobalLayout(
						rootCard,
						new AcMapLayoutListener(this, 1)
					);
				// The marker is only recentred when the card was hidden, since a newly shown card
				// may cover it.
				centerMarkerInView(flagMarker);
			}
		} else {
			if (myLocationAccuracy == -1 || !getPlayServicesFragment().checkLocationPermission(this, false)) {
				if (!animated) {
					rootCard.setVisibility(View.GONE);
				} else {
					cardAnimator = ObjectAnimator.ofFloat(
						rootCard, View.TRANSLATION_Y, rootCard.getHeight());
					cardAnimator.setDuration(250);
					cardAnimator.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 2));
					cardAnimator.start();
				}
			} else {
				final Resources resources = getResources();
				// For example accuracy 20 gives the my-location string followed by " (±20 m)",
				// while 999999 gives the string alone.
				final String title = myLocationAccuracy == 999999 ? resources.getString(R.string.fj_param_my_location) : resources.getString(R.string.fj_param_my_location) + " (±" + myLocationAccuracy + " m)";
				stopText.setText(title);

				rootCard.setTranslationY(0);
				final Location lastLocation = getLastLocation();
				// A flag is added at the current fix only when none exists yet and a fix is
				// available.
				if (flagMarker == null && lastLocation != null) {
					flagOptions = flagOptions.position(
						new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).title(stopText.getText().toString());
					flagMarker = map.addMarker(flagOptions);
				}

				if (rootCard.getVisibility() != View.VISIBLE) {
					rootCard.setVisibility(View.VISIBLE);
					if (animated) DisplayUtils.runOnGlobalLayout(
						rootCard,
						new AcMapLayoutListener(this, 2)
					);
					centerMarkerInView(flagMarker);
				}

			}
		}
	}

	/**
	 * Clears any selection, then checks whether the tap hit the user's own position. That test
	 * runs only with location permission, a known fix, and an origin search for a journey that
	 * allows my location.
	 */
	@Override public final void onMapClick(LatLng latLng) {
		myLocationAccuracy = -1;
		if (flagMarker != null) {
			flagMarker.remove();
			flagMarker = null;
		}

		final Location location = getLastLocation();
		if (!getPlayServicesFragment().checkLocationPermission(this, false) || !(param.isFrom && !param.isForDepartures && param.canShowMyLoc) || location == null) {
			setSelectedPoint(null, null);
		} else {
			final Projection prj = map.getProjection();
			final Point p = prj.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			final Point pc = prj.toScreenLocation(latLng);
			// Half-width of the hit square in pixels, grown with zoom: at zoom 15 a tap within 45
			// px of the position on each axis counts.
			final float thresh = zoom * 3;
			if (pc.x > p.x - thresh && pc.x < p.x + thresh && pc.y > p.y - thresh && pc.y < p.y + thresh) {
				myLocationAccuracy = (int)location.getAccuracy();
				// This call runs updateCard, which may already add the flag at the current fix, so
				// the next check moves that flag instead of adding a second one.
				setSelectedPoint(null, null);
				if (flagMarker != null && flagMarker.isVisible()) {
					flagMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
				} else {
					flagOptions = flagOptions.position(new LatLng(location.getLatitude(), location.getLongitude())).title(stopText.getText().toString());
					flagMarker = map.addMarker(flagOptions);
				}

				updateCard(true);
			} else
				setSelectedPoint(null, null);
		}
	}

	@Override public final void onMapLongClick(LatLng latLng) {
		// A long press picks the stop nearest to it, for departures as for journeys. An earlier
		// point lookup is cancelled so only the latest press fills the selection.
		myLocationAccuracy = -1;
		getTaskFragment().cancelTask(
			"TASK_GET_SUGG_FROM_POINT_ONLINE", null);
		// The spinner is turned off when the point lookup reports back in onTaskCompleted.
		swipeRefresh.setRefreshing(true);
		CrwsAutocomplete.CrwsPointToGlobalListItemParam param = new CrwsAutocomplete.CrwsPointToGlobalListItemParam(
			this.param.algId.getTtId(), 0, latLng.latitude, latLng.longitude);
		getTaskFragment().executeTask(
			"TASK_GET_SUGG_FROM_POINT_ONLINE", param, null, true, null);
	}

	/**
	 * Does nothing until both a valid camera point and the map exist; otherwise it animates there
	 * over 500 ms and marks that the camera was moved.
	 */
	public final void animateToCameraPoint(float targetZoom) {

		if (cameraPoint.isValid() && map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPoint.latitude, cameraPoint.longitude), targetZoom), 500, null);
			cameraMoved = true;
		}
	}

	public final void loadDefaultStation() {
		CppDataFileClasses.CppDataFile ttInfos = dataManager.getCppManager().getDataFile();

		// The point counts as in bounds when the timetable has no info or no valid bounds. If it
		// has bounds, the data file must exist and contain the point.
		boolean inBounds = !(ttInfo != null && ttInfo.getLocBound().isValid() && (ttInfos == null || !ttInfos.ttContainsLocPoint(ttInfo, cameraPoint)));
		// Own position is used only for an origin or a departures search. Otherwise the offline
		// query asks for up to 10 suggestions with mask " ", with list id 2 for departures origin,
		// 0 for journey origin and 1 for destination.
		if (cameraPoint.isValid() && inBounds && (param.isFrom || param.isForDepartures)) {
			animateToCameraPoint(getDefaultZoom());
		} else {
			getTaskFragment().cancelTask(
				"TASK_GET_MOST_USED_STATION_OFFLINE", null);
			CppAcAlgClasses.CppAcGetSuggestionsParam param = new CppAcAlgClasses.CppAcGetSuggestionsParam(
				this.param.algId, " ", this.param.isFrom ? (this.param.isForDepartures ? 2 : 0) : 1, LocPoint.INVALID, 10, "", "", DEFAULT_FLAGS);
			getTaskFragment().executeTask(
				"TASK_GET_MOST_USED_STATION_OFFLINE", param, null, true, null);
		}
	}

	/**
	 * Requires a non-null mask. Both suggestion tasks are cancelled first, so only the latest
	 * search can answer. A mask shorter than 3 characters, such as "ab", falls back to
	 * loadDefaultStation.
	 */
	public final void loadSuggestions(int listId, String mask) {
		getTaskFragment().cancelTask("TASK_GET_SUGG_OFFLINE", null);
		getTaskFragment().cancelTask("TASK_GET_SUGG_ONLINE", null);
		swipeRefresh.setRefreshing(true);

		String fixedMask = mask;
		if (fixedMask.length() >= 3) {

			int listIdFixed = listId;
			// Every '#' is removed, so "#loc:abc" is searched as "loc:abc".
			if (fixedMask.startsWith("#loc:"))
				fixedMask = fixedMask.replace("#", "");

			// List id 0 becomes 3 for a departures search.
			if (listIdFixed == 0 && param.isForDepartures)
				listIdFixed = 3;

			CrwsAutocomplete.CrwsSearchTimetableObjectParam param = new CrwsAutocomplete.CrwsSearchTimetableObjectParam(
				this.param.algId.getTtId(),
				listIdFixed,
				fixedMask,
				508,
				256469,
				10);
			getTaskFragment().executeTask("TASK_GET_SUGG_ONLINE", param, null, true, null);

		} else
			loadDefaultStation();
	}

	/**
	 * Dispatches on the task tag; tags not listed here are ignored.
	 */
	@Override public final void onTaskCompleted(String taskTag, TaskResult result, Bundle notificationInformation) {
		if (taskTag.equals("TASK_GET_MAP_OBJECTS_OFFLINE")) {
			CppAcAlgClasses.CppAcMapGetObjectsResult res = result.isValidResult() ? (CppAcAlgClasses.CppAcMapGetObjectsResult)result : null;
			if (res == null)
				return;
			// Merges near-duplicates: objects with a zero point are skipped, and points within
			// 0.0003 degrees (straight-line distance on latitude and longitude) count as the same
			// place.
			ArrayList<AcMapItem> items = new ArrayList<>();
			UnmodifiableListIterator mapObjectIt = res.getObjects().listIterator(0);
			while (mapObjectIt.hasNext()) {
				CppAcAlgClasses.CppAcMapObject sugs = (CppAcAlgClasses.CppAcMapObject)mapObjectIt.next();
				boolean shouldAdd = !sugs.getLocPoint().isZero();
				if (shouldAdd) {
					Iterator<AcMapItem> itemIt = items.iterator();
					while (itemIt.hasNext()) {
						AcMapItem acMapItem = itemIt.next();
						double locPointDistance = Math.hypot(
							sugs.getLocPoint().latitude - acMapItem.locPoint.latitude,
							sugs.getLocPoint().longitude - acMapItem.locPoint.longitude
						);
						// A non-city object next to an existing item is dropped; a city object
						// removes nearby non-city items and is kept. For example a stop at
						// 50.0000, 14.0000 followed by a city at 50.0002, 14.0001 (distance about
						// 0.00022) leaves only the city.
						if (locPointDistance <= 0.0003f) {
							if (!sugs.isFromCity()) {
								shouldAdd = false;
								break;
							}
							if (!acMapItem.isFromCity)
								itemIt.remove();
						}
					}
					if (shouldAdd)
						items.add(new AcMapItem(CrwsPlaces.CrwsObjectName.createCompoundName(
							sugs.getName(),
							sugs.getCountry().isEmpty() ? null : sugs.getCountry(),
							!AppUtils.hasBit16(sugs.getFlags()) || sugs.getDistrict().isEmpty() ? null : sugs.getDistrict(),
							String.valueOf(sugs.getListId())
						), sugs.getLocPoint(), sugs.isFromCity()));
				}
			}
			ImmutableList objectsToShow = ImmutableList.copyOf(items);
			// Labels are added only if the zoom at the time the result arrives is 15 or more.
			boolean hasToShowLabels = zoom >= 15.0f;
			if (map != null) {
				UnmodifiableListIterator objectsIt = objectsToShow.listIterator(0);
				while (objectsIt.hasNext()) {
					AcMapItem object = (AcMapItem)objectsIt.next();
					// Markers are added only for objects not yet drawn; equal items from earlier
					// queries are skipped.
					if (!plainItems.contains(object)) {
						Marker marker = map.addMarker(markerIconFactory.createMarkerOptions(markerColor, 0)
							.position(object.locPoint.latLng)
							.title(object.name));
						plainItems.add(object);
						plainMarkers.add(marker);
					}
					if (hasToShowLabels && !labelItems.contains(object)) {
						GoogleMap map = this.map;
						String name = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(object.name);
						MarkerOptions options = new MarkerOptions();
						if (name != null) {
							int color = (param.isFrom ? getResources().getColor(R.color.green_1) : getResources().getColor(R.color.red_1));
							Paint markerTextFill = new Paint();
							markerTextFill.setColor(Color.WHITE);
							markerTextFill.setStyle(Paint.Style.FILL_AND_STROKE);
							Paint markerTextBg = new Paint();
							markerTextBg.setColor(color);
							markerTextBg.setStyle(Paint.Style.FILL_AND_STROKE);
							Rect bounds = new Rect();
							Paint textPaint = new Paint();
							textPaint.setColor(Color.BLACK);
							textPaint.setTypeface(Typeface.DEFAULT);
							textPaint.setAntiAlias(true);
							textPaint.setTextSize(AcMapActivity.this.labelTextSize);
							// The label bitmap is the text size plus labelPadding: a white fill, a
							// coloured frame inset 3 px, a white inner fill inset 6 px, and the
							// text centred. For example text 100x20 px with padding 40 gives a
							// 140x60 bitmap with the text at x 20 and baseline 38.
							textPaint.getTextBounds(name, 0, name.length(), bounds);
							int height = bounds.height();
							int width = bounds.width();
							int size1 = width + AcMapActivity.this.labelPadding;
							int size2 = height + AcMapActivity.this.labelPadding;
							Bitmap image = Bitmap.createBitmap(size1, size2, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(image);
							canvas.drawRect(0, size2, size1, 0, markerTextFill);
							canvas.drawRect(1 + 2, size2 - 1 - 2, size1 - 1 - 2, 1 + 2, markerTextBg);
							canvas.drawRect(1 + 5, size2 - 1 - 5, size1 - 1 - 5, 1 + 5, markerTextFill);
							canvas.drawText(
								name,
								(size1 - width) / 2,
								size2 - ((size2 - height) / 2) - 2,
								textPaint
							);
							options.icon(BitmapDescriptorFactory.fromBitmap(image));
							options.anchor(0.5f, AcMapActivity.this.labelAnchorY);
						}
						final Marker marker = map.addMarker(options
							.position(object.locPoint.latLng)
							.title(object.name));
						labelItems.add(object);
						labelMarkers.add(marker);
					}
				}
			}
			// Re-applies a normal flag so it is removed and re-added after the new pins; with a
			// my-location flag, setSelectedPoint(null, null) keeps that flag and only refreshes
			// the card.
			Marker theFlagMarker = flagMarker != null && !flagMarker.getTitle().startsWith(getResources().getString(R.string.fj_param_my_location)) ? flagMarker : null;
			if (theFlagMarker != null)
				setSelectedPoint(theFlagMarker.getPosition(), theFlagMarker.getTitle());
			else
				setSelectedPoint(null, null);
		} else if (taskTag.equals("TASK_GET_SUGG_OFFLINE")) {
			// A failed offline lookup falls back to the online search with the mask's list id and
			// its name with country and region shortcuts.
			if (!result.isValidResult()) {
				String nameWithCountryAndRegionShortcuts = CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(param.defMask);
				loadSuggestions(CrwsPlaces.CrwsObjectName.getListId(param.defMask), nameWithCountryAndRegionShortcuts);
				return;
			}
			CppAcAlgClasses.CppAcGetSuggestionsResult res = (CppAcAlgClasses.CppAcGetSuggestionsResult)result;
			CppAcAlgClasses.CppAcSuggestion selectedSuggestion = null;
			ArrayList<CppAcAlgClasses.CppAcSuggestion> suggestions = new ArrayList<>();
			UnmodifiableListIterator suggestionIt = res.getSuggestions().listIterator(0);
			while (suggestionIt.hasNext()) {
				CppAcAlgClasses.CppAcSuggestion suggestion = (CppAcAlgClasses.CppAcSuggestion)suggestionIt.next();
				// Keeps suggestions with a non-zero point whose list id matches the mask's, or all
				// of them when the mask's list id is 0.
				if (suggestion.getLocPoint() != null && !suggestion.getLocPoint().isZero() && (suggestion.getListId() == CrwsPlaces.CrwsObjectName.getListId(param.defMask) || CrwsPlaces.CrwsObjectName.getListId(param.defMask) == 0))
					suggestions.add(suggestion);
			}
			if (suggestions.size() > 0) {
				Iterator<CppAcAlgClasses.CppAcSuggestion> it = suggestions.iterator();
				CppAcAlgClasses.CppAcSuggestion tmp = null;
				while (it.hasNext()) {
					CppAcAlgClasses.CppAcSuggestion candidate = it.next();
					// Prefers a suggestion whose name matches the mask's name ignoring case and
					// whose region shortcuts equal the mask's region; otherwise the first kept
					// one.
					if (candidate.getName().toLowerCase(Locale.getDefault()).equals(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(param.defMask).toLowerCase(Locale.getDefault())) &&
						CrwsPlaces.CrwsObjectName.createCountryAndRegionShortcuts(getBaseContext(), candidate.getFlags(), candidate.getCountry(), candidate.getDistrict()).equals(
							CrwsPlaces.CrwsObjectName.getRegion(param.defMask))) {
						tmp = candidate;
						break;
					}
				}
				selectedSuggestion = tmp;
				if (selectedSuggestion == null && suggestions.size() > 0)
					selectedSuggestion = suggestions.get(0);
			}

			if (selectedSuggestion != null) {
				setSelectedPoint(selectedSuggestion.getLocPoint().latLng, CrwsPlaces.CrwsObjectName.createCompoundName(
					selectedSuggestion.getName(),
					selectedSuggestion.getCountry().isEmpty() ? null : selectedSuggestion.getCountry(),
					!AppUtils.hasBit16(selectedSuggestion.getFlags()) || selectedSuggestion.getDistrict().isEmpty() ? null : selectedSuggestion.getDistrict(),
					String.valueOf(selectedSuggestion.getListId())));
			}

			// The online search also runs when the camera could not be moved, which happens with
			// no map and neither valid bounds nor a valid point.
			if (selectedSuggestion == null || !moveCameraToSuggestion(selectedSuggestion)) {
				String nameWithCountryAndRegionShortcuts = CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(param.defMask);
				loadSuggestions(CrwsPlaces.CrwsObjectName.getListId(param.defMask), nameWithCountryAndRegionShortcuts);
			}
		} else if (taskTag.equals("TASK_GET_SUGG_ONLINE")) {
			// On failure the spinner stops, the error is shown and the camera goes to the default
			// place.
			if (!result.isValidResult()) {
				swipeRefresh.setRefreshing(false);
				showTextToast(result.getError().getMsg(dataManager), Toast.LENGTH_SHORT);
				loadDefaultStation();
				return;
			}
			CrwsAutocomplete.CrwsSearchTimetableObjectResult res = (CrwsAutocomplete.CrwsSearchTimetableObjectResult)result;

			CrwsPlaces.CrwsTimetableObjectInfo suggestion = null;
			UnmodifiableListIterator suggestionIt = res.getItems().listIterator(0);
			while (suggestionIt.hasNext()) {
				CrwsPlaces.CrwsTimetableObjectInfo tmp = (CrwsPlaces.CrwsTimetableObjectInfo)suggestionIt.next();
				// Prefers the item whose name equals the mask that was searched; otherwise the
				// first item.
				if (tmp.getItem().getName().equals(((CrwsAutocomplete.CrwsSearchTimetableObjectParam)res.getParam()).getMask())) {
					suggestion = tmp;
					break;
				}
			}
			if (suggestion == null && res.getItems().size() > 0)
				suggestion = (CrwsPlaces.CrwsTimetableObjectInfo)res.getItems().get(0);

			if (suggestion != null && !suggestion.hasValidTimetableCoor() && !suggestion.getItem().hasValidCoor())
				suggestion = null;

			if (suggestion != null) {
				// The timetable coordinate is used unless it is 0 or NaN, in which case the item's
				// own coordinate is used.
				double lat = suggestion.getCoorX() == 0 || Double.isNaN(suggestion.getCoorX()) ? suggestion.getItem().getCoorX() : suggestion.getCoorX();
				double lng = suggestion.getCoorY() == 0 || Double.isNaN(suggestion.getCoorY()) ? suggestion.getItem().getCoorY() : suggestion.getCoorY();
				LatLng selectedPoint = new LatLng(lat, lng);
				// The my-location title is used only when the mask starts with "#loc:" and the
				// found item's name itself starts with "loc:"; every other case gets a compound
				// name with the list id.
				String title = param.defMask.startsWith("#loc:") ? "#" + suggestion.getItem().getName() : "";
				if (title.startsWith("#loc:")) {
					final Resources resources = getResources();
					final String name = resources.getString(R.string.fj_param_my_location);
					String myLocTitle = myLocationAccuracy == -1 ? name : name + " (±" + myLocationAccuracy + " m)";
					setSelectedPoint(selectedPoint, myLocTitle);
				} else {
					setSelectedPoint(selectedPoint, CrwsPlaces.CrwsObjectName.createCompoundName(
						suggestion.getItem().getName(),
						null,
						null,
						String.valueOf(suggestion.getItem().getListId())
					));
				}
			}

			// Without usable coordinates or a map, the camera falls back to the default place and
			// a toast names the place that was not found.
			if (suggestion == null || (!suggestion.hasValidTimetableCoor() && !suggestion.getItem().hasValidCoor()) || map == null) {
				loadDefaultStation();
				makeToastWithText(this, getBaseContext().getString(R.string.acmap_object_position_not_found,
					CrwsPlaces.CrwsObjectName.getNameWithoutRegion(param.defMask)), Toast.LENGTH_LONG).show();
				return;
			}

			double lat = suggestion.getCoorX() == 0 || Double.isNaN(suggestion.getCoorX()) ? suggestion.getItem().getCoorX() : suggestion.getCoorX();
			double lng = suggestion.getCoorY() == 0 || Double.isNaN(suggestion.getCoorY()) ? suggestion.getItem().getCoorY() : suggestion.getCoorY();
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), getDefaultZoom()), 500, null);
			cameraMoved = true;
		} else if (taskTag.equals("TASK_GET_MOST_USED_STATION_OFFLINE")) {
			// On failure the camera goes to the known position instead.
			if (!result.isValidResult()) {
				animateToCameraPoint(getDefaultZoom());
				return;
			}
			CppAcAlgClasses.CppAcGetSuggestionsResult res = (CppAcAlgClasses.CppAcGetSuggestionsResult)result;
			CppAcAlgClasses.CppAcSuggestion suggestion = null;
			UnmodifiableListIterator suggestionIt = res.getSuggestions().listIterator(0);
			while (suggestionIt.hasNext()) {
				CppAcAlgClasses.CppAcSuggestion tmp  = (CppAcAlgClasses.CppAcSuggestion)suggestionIt.next();
				// Takes the first suggestion with a valid point; with none, moveCameraToSuggestion
				// gets null, returns false and the camera goes to the known position.
				if (tmp.getLocPoint().isValid()) {
					suggestion = tmp;
					break;
				}
			}

			boolean moved = moveCameraToSuggestion(suggestion);
			if (!moved)
				animateToCameraPoint(getDefaultZoom());
		} else if (taskTag.equals("TASK_GET_SUGG_FROM_POINT_ONLINE")) {
			if (result.isValidResult()) {
				CrwsPlaces.CrwsGlobalListItemInfo item = ((CrwsAutocomplete.CrwsPointToGlobalListItemResult)result).getItem();
				// A missing item means no stop was found near the press; the spinner is stopped in
				// every case.
				if (item != null)
					setSelectedPoint(new LatLng(item.getCoorX(), item.getCoorY()),
						CrwsPlaces.CrwsObjectName.createCompoundName(item.getName(), null, null, String.valueOf(item.getListId())));
				else
					makeToastWithResId(this, R.string.acmap_no_stops_found, Toast.LENGTH_LONG).show();
			} else
				showTextToast(result.getError().getMsg(dataManager), Toast.LENGTH_SHORT);
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Only registered in onMapReady, so the map is set here. Updates zoom, reloads objects at zoom
	 * 13 or more, and switches pin and label visibility only when the zoom crosses 13 or 15.
	 */
	@Override public final void onCameraChange(CameraPosition pos) {
		final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		visibleBounds = new LocBounds(bounds);
		float prevZoom = zoom;
		zoom = pos.zoom;

		// The earlier object query is cancelled first, so a finished stale query does not add
		// markers for an old view.
		if (zoom >= 13.0f) {
			getTaskFragment().cancelTask(
				"TASK_GET_MAP_OBJECTS_OFFLINE", null);
			// visible area extended by its own size on every side
			final LocPoint southWest = visibleBounds.southWest;
			final LocPoint northEast = visibleBounds.northEast;
			// For example visible latitudes 50.00 to 50.02 give a query from 49.98 to 50.04, three
			// times the height; longitude is widened the same way.
			final LocBounds overflowBounds = new LocBounds(
				new LocPoint(southWest.latitude - (northEast.latitude - southWest.latitude) * 1.0,
					southWest.longitude - (northEast.longitude - southWest.longitude) * 1.0),
				new LocPoint((northEast.latitude - southWest.latitude) * 1.0 + northEast.latitude,
					(northEast.longitude - southWest.longitude) * 1.0 + northEast.longitude));
			final CppAcAlgClasses.CppAcMapObjectsParam mapObjectsParam = new CppAcAlgClasses.CppAcMapObjectsParam(param.algId, 2, overflowBounds);
			getTaskFragment().executeTask(
				"TASK_GET_MAP_OBJECTS_OFFLINE", mapObjectsParam, null, true, null);
		}

		// Warns once when zoomed out below 13 after this code has moved the camera, except at the
		// starting integer zoom of 6.
		if (zoom < 13.0f && !tooMuchShown && cameraMoved && (int) map.getCameraPosition().zoom != 6) {
			toast2 = makeToastWithResId(this, R.string.acmap_too_much_sugs, Toast.LENGTH_LONG);
			toast2.show();
			tooMuchShown = true;
		}

		// Example: zooming from 14 to 12.5 hides the pins, while labels stay hidden because the
		// previous zoom was already below 15.
		if (zoom < 13.0f && prevZoom >= 13.0f)
			for (Marker marker : plainMarkers)
				marker.setVisible(false);

		if (zoom < 15.0f && prevZoom >= 15.0f)
			for (Marker marker : labelMarkers)
				marker.setVisible(false);

		if (zoom >= 13.0f && prevZoom < 13.0f)	{
			for (Marker marker : plainMarkers)
				marker.setVisible(true);

			if (toast2 != null) {
				toast2.cancel();
				toast2 = null;
			}
		}

		if (zoom >= 15.0f && prevZoom < 15.0f)
			for (Marker marker : labelMarkers)
				marker.setVisible(true);

	}

	/**
	 * Fits the suggestion's valid bounds with 30 px padding, or else centres its valid non-zero
	 * point at the default zoom, animating for 500 ms. Returns true only when an animation was
	 * started, so null or a missing map gives false.
	 */
	public final boolean moveCameraToSuggestion(CppAcAlgClasses.CppAcSuggestion selectedSuggestion) {
		final int padding = 30;
		final int duration = 500;

		if (selectedSuggestion != null) {
			if (selectedSuggestion.getLocBounds().isValid() && map != null) {
				LatLngBounds latLngBounds = selectedSuggestion.getLocBounds().toLatLngBounds();
				LocBounds bounds = new LocBounds(latLngBounds, 0);
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), padding), duration, null);

				cameraMoved = true;
				return true;
			}
			if (selectedSuggestion.getLocPoint().isValid() && !selectedSuggestion.getLocPoint().isZero()) {
				if (map != null) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedSuggestion.getLocPoint().latLng, getDefaultZoom()), duration, null);
					cameraMoved = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the camera when the flag would sit behind the card. The y of the visible region's
	 * southwest corner is the map's bottom edge, and the gap from the marker to it is compared
	 * with the card height, plus largeOffset from zoom 15.
	 */
	public final void centerMarkerInView(Marker flagMarker) {
		if (flagMarker == null)
			return;
		if (map == null)
			return;

		final Point screenBottomRight = map.getProjection().toScreenLocation(
			map.getProjection().getVisibleRegion().latLngBounds.southwest);

		LatLng flagMarkerPoint = flagMarker.getPosition();
		Point markerScreenPoint = map.getProjection().toScreenLocation(flagMarkerPoint);

		int screenMarkerDistance = screenBottomRight.y - markerScreenPoint.y;
		boolean markerIsUnderPopup = (zoom >= 15.0f ? screenMarkerDistance <= rootCard.getHeight() + largeOffset : screenMarkerDistance <= rootCard.getHeight());
		if (!markerIsUnderPopup)
			return;

		// Example: card 200 px, map 1000 px, marker 150 px above the bottom, zoom 14, smallOffset
		// 24 px; the new centre is 200-150+500+24 = 574 px, so the view shifts up 74 px and the
		// marker ends 224 px above the bottom, just over the card.
		Point newCameraPoint = new Point(
			rootContent.getWidth() / 2,
			zoom >= 15.0f ?
				rootCard.getHeight() - screenMarkerDistance + rootContent.getHeight() / 2 + largeOffset :
				rootCard.getHeight() - screenMarkerDistance + rootContent.getHeight() / 2 + smallOffset);
		LatLng latLng = map.getProjection().fromScreenLocation(newCameraPoint);
		LatLng position = new LatLng(latLng.latitude, latLng.longitude);
		LatLng target = position;
		MapCameraLayoutListener listener = new MapCameraLayoutListener(this, target);

		// The camera move needs final view sizes, so before the first layout it is deferred to the
		// next global layout.
		if (mapLayoutReady)
			listener.onGlobalLayout();
		else
			DisplayUtils.runOnGlobalLayout(
				rootContent,
				listener
			);
	}

	/**
	 * Ignores markers without a title and the my-location flag; returning true consumes the click,
	 * so the map's default marker handling does not run.
	 */
	@Override public final boolean onMarkerClick(Marker marker) {
		if (marker.getTitle() != null && !marker.getTitle().startsWith(getResources().getString(R.string.fj_param_my_location))) {
			myLocationAccuracy = -1;
			setSelectedPoint(marker.getPosition(), marker.getTitle());
		}
		return true;
	}

	/**
	 * Central selection update. A point without a name is named by its coordinates, e.g. 50.087,
	 * 14.421 becomes "loc: 50.087000 14.421000". A null point or 0,0 means no selection.
	 */
	public final void setSelectedPoint(LatLng selectedPoint, String selectedPointName) {
		boolean selected = true;
		if (selectedPointName == null)
			if (selectedPoint == null)
				selected = false;
			else
				selectedPointName = String.format(Locale.ENGLISH, "loc: %.06f %.06f", selectedPoint.latitude, selectedPoint.longitude);

		if (selectedPoint == null || (selectedPoint.latitude == 0 && selectedPoint.longitude == 0)) {
			selected = false;
			selectedPoint = cameraPoint != null ? cameraPoint.latLng : new LatLng(0, 0);
		}

		// The old flag is removed unless it is a my-location flag and no new name was given, which
		// lets a refresh with null arguments keep it.
		if (flagMarker != null && (flagMarker.getTitle() == null || !flagMarker.getTitle().startsWith(getResources().getString(R.string.fj_param_my_location)) || selectedPointName != null)) {
			flagMarker.remove();
			flagMarker = null;
		}

		if (selected && map != null) {
			// A my-location name only sets the accuracy marker 999999; the flag itself is then
			// added by updateCard at the current fix.
			if (selectedPointName.startsWith(getResources().getString(R.string.fj_param_my_location)))
				myLocationAccuracy = 999999;
			else {
				flagOptions = flagOptions.position(selectedPoint).title(selectedPointName);
				flagMarker = map.addMarker(flagOptions);
			}
		}

		// Always refreshes the card with animation, even when nothing was selected.
		updateCard(true);
	}
}

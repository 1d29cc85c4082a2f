/*
 * Lets the user pick places on a train for one basket order and returns the choice to the calling
 * screen. The launching intent carries a PlacesActivityParam, and its train schema (or one
 * restored from SavedState) is drawn by showTrainSchema. showTrainSchema fills the shared
 * vehicleBgSchemas list, seeds selectedPlaces, picks the vehicle to open, and wires up the
 * ViewPager; when there are several vehicles it also shows a horizontal RecyclerView strip. The
 * window ignores touches from onCreate until showTrainSchema finishes. The use action submits the
 * places through the TASK_SET_TRAIN_PLACES task, and onTaskCompleted returns the basket info with
 * RESULT_OK or reports the error.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.circlegate.roboto.RobotoButton;

import app.connect.ConnectionRunnable;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.adapter.DelegatingAdapter;
import app.ranges2.ProducerUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.dialog.ChapsDialogFragment;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsGetTrainSchema1Result;
import cz.aldetor.cpsk.esws.EswsBasket.EswsGetTrainSchemaInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetTrainPlacesParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetTrainPlacesResult;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout;
import cz.aldetor.cpsk.view.ActionButton;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.google.common.collect.ImmutableList;

/**
 * Task results arrive in onTaskCompleted and are told apart by their tag string.
 */
public class PlacesBgActivity extends BaseActivityWithActionBar implements TaskCompletionListener {
    /**
     * Self-reference, used as the Context when inflating the measuring item and building the
     * layout manager.
     */
    public PlacesBgActivity activity;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Launch arguments, read in onCreate from the intent extra keyed by this activity's class
     * name.
     */
    public static class PlacesActivityParam extends ApiBase.ApiParcelable {
        public static final ApiCreator CREATOR = new PlacesActivityParamCreator2();

        public final String sessionId;
        public final String basketId;
        public final int orderId;
        public final boolean isReturn;
        public final String defaultClass;
        public final int vehicleCount;
        /**
         * Number of places the user must choose; it also sizes every BoundedList2 created for
         * selectedPlaces.
         */
        public final int placeCount;
        public final EswsBasket.EswsGetTrainSchemaInfo initialTrainSchema;

        /**
         * Fields are read in exactly the order save writes them; changing the order on only one
         * side shifts every later field.
         */
        public PlacesActivityParam(ParcelReader reader) {
            sessionId = reader.readString();
            basketId = reader.readString();
            orderId = reader.readInt();
            isReturn = reader.readBoolean();
            defaultClass = reader.readString();
            vehicleCount = reader.readInt();
            placeCount = reader.readInt();
            initialTrainSchema = (EswsBasket.EswsGetTrainSchemaInfo) reader.readObject(EswsBasket.EswsGetTrainSchemaInfo.CREATOR);
        }

        public PlacesActivityParam(String sessionId, String basketId, int orderId, boolean isReturn, String defaultClass, int vehicleCount, int placeCount, EswsBasket.EswsGetTrainSchemaInfo initialTrainSchema) {
            this.sessionId = sessionId;
            this.basketId = basketId;
            this.orderId = orderId;
            this.isReturn = isReturn;
            this.defaultClass = defaultClass;
            this.vehicleCount = vehicleCount;
            this.placeCount = placeCount;
            this.initialTrainSchema = initialTrainSchema;
        }

        @Override
        public final void save(ApiDataOutput output, int flags) {
            output.write(sessionId);
            output.write(basketId);
            output.write(orderId);
            output.write(isReturn);
            output.write(defaultClass);
            output.write(vehicleCount);
            output.write(placeCount);
            output.write(initialTrainSchema, flags);
        }
    }

    /**
     * State kept across recreation, written by onSaveInstanceState only when both a schema and a
     * selection exist.
     */
    public static class SavedState extends ApiBase.ApiParcelable {
        public static final ApiCreator CREATOR = new PlacesBgSavedStateCreator();

        public final EswsBasket.EswsGetTrainSchemaInfo trainSchema;
        public final ImmutableList selectedPlaces;
        public final int vehiclePosition;
        public final int previousVehicle;

        /**
         * Read order mirrors save: schema, selected places, current page, then strip position.
         */
        public SavedState(ParcelReader reader) {
            trainSchema = (EswsBasket.EswsGetTrainSchemaInfo) reader.readObject(EswsBasket.EswsGetTrainSchemaInfo.CREATOR);
            selectedPlaces = reader.readImmutableList(EswsBasket.EswsBasketOffersPlacesDescInfo.CREATOR);
            vehiclePosition = reader.readInt();
            previousVehicle = reader.readInt();
        }

        public SavedState(EswsBasket.EswsGetTrainSchemaInfo trainSchema, ImmutableList selectedPlaces, int vehiclePosition, int previousVehicle) {
            this.trainSchema = trainSchema;
            this.selectedPlaces = selectedPlaces;
            this.vehiclePosition = vehiclePosition;
            this.previousVehicle = previousVehicle;
        }

        @Override
        public void save(ApiDataOutput output, int flags) {
            output.write(trainSchema, flags);
            output.write(selectedPlaces, flags);
            output.write(vehiclePosition);
            output.write(previousVehicle);
        }
    }

    /**
     * The same string is used as the category of the analytics action logged when places are
     * applied.
     */
    @Override
    public final String getScreenName() {
        return "ChoosePlaces";
    }

    public PlacesActivityParam params;
    public MenuItem useMenuItem;

    public ViewPager viewPager;
    public PlacesBgAdapter vehicleAdapter;
    public PlacesBgPagerAdapter pagerAdapter;
    public EswsBasket.EswsGetTrainSchemaInfo trainSchema;
    public PaddedLinearLayout gridLayout;
    /**
     * Bounded by params.placeCount. It stays null until onCreate restores it or showTrainSchema
     * seeds it from the schema's own place list.
     */
    public BoundedList2 selectedPlaces;
    public AppSession appState3;
    public DialogsFragment dialogFragment;
    public ArrayList vehicleBgSchemas;
    public RecyclerView recyclerView;
    public View horPlaceView;
    /**
     * Width and screen width are set only when the schema has more than one vehicle, so they stay
     * 0 otherwise.
     */
    public int itemWidth;
    public int screenWidth;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A value of -1 means no vehicle has been chosen yet; showTrainSchema replaces -1 in
     * vehiclePosition with a computed index.
     */
    public int pendingVehicle = -1;
    public int previousVehicle = -1;
    public int vehiclePosition = -1;
    public View horBackground;
    public View horShadow;

    /**
     * The offset places the item's left edge half an item left of screen centre. For example, with
     * a screen 1080 wide and items 245 wide, the offset is 540 - 122 = 418.
     */
    public final void scrollToVehicle(final int position) {

        ((LinearLayoutManager)recyclerView.getLayoutManager()).setSmoothScrollbarEnabled(true);

        // Center the selected item.
        int p = (screenWidth/ 2 - itemWidth / 2);
        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, p);
    }

    /**
     * Called once the schema is known and gridLayout has a size. vehSchemas aliases the
     * vehicleBgSchemas field, so it also sees the vehicles appended below.
     */
    public final void showTrainSchema(EswsBasket.EswsGetTrainSchemaInfo trainSchema) {

        gridLayout.setVisibility(View.VISIBLE);

        ArrayList vehSchemas = this.vehicleBgSchemas;

        // On a fresh start the schema's place list is the initial selection; a selection restored
        // in onCreate is kept instead.
        if (selectedPlaces == null) {
            selectedPlaces = new BoundedList2(params.placeCount, 0);
            selectedPlaces.addAll(trainSchema.getPlaceDescs());
        }

        // A null or empty vehicle list skips all setup, but touches are still re-enabled at the
        // end.
        if (trainSchema.getVehicleBgSchema() != null && !trainSchema.getVehicleBgSchema().isEmpty()) {

            // Single vehicle
            if (trainSchema.getVehicleBgSchema().size() == 1) {
                this.vehicleBgSchemas.add(trainSchema.getVehicleBgSchema().get(0));
            }
            // Many vehicles, show a horizontal recycler view
            else {
                this.vehicleBgSchemas.addAll(trainSchema.getVehicleBgSchema());

                // Show stuff to the user
                recyclerView.setVisibility(View.VISIBLE);
                horBackground.setVisibility(View.VISIBLE);
                horShadow.setVisibility(View.VISIBLE);
                horPlaceView.setVisibility(View.VISIBLE);

                ArrayList vehSchemasLocal = this.vehicleBgSchemas;

                // Inflated only to read the button's font, text size and paddings for measuring;
                // it is never attached to the screen.
                RelativeLayout item = (RelativeLayout)LayoutInflater.from(activity)
                        .inflate(R.layout.places_horizontal_recycleview_item, null, false);

                RobotoButton btn = (RobotoButton)item.findViewById(R.id.btn_vehicle_number);

                // Measure the longest vehicle label to size the list items.
                String longestString = "";
                int maxLenth = 0;
                EswsBasket.EswsBasketOffersVehicleBgSchemaInfo vInfo;

                // The longest label is picked by character count, not by drawn width, and on ties
                // the first one wins.
                for (int i=0; i < vehSchemasLocal.size(); i++) {
                    vInfo = (EswsBasket.EswsBasketOffersVehicleBgSchemaInfo)vehSchemasLocal.get(i);
                    String text = this.getResources().getString(R.string.places_horizontal_list_item)
                            .replace("^d^", vInfo.getNum());

                    if (maxLenth < text.length()) {
                        maxLenth = text.length();
                        longestString = text;
                    }
                }

                Rect bounds = new Rect();
                Paint textPaint = new Paint();
                textPaint.setTypeface(btn.getTypeface());
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(btn.getTextSize());
                // maxLenth equals longestString's length, so the whole label is measured.
                textPaint.getTextBounds(longestString,0,maxLenth,bounds);

                int w = bounds.width();

                // Each button padding is counted twice, plus the item's own padding on both sides.
                int padding = 2 * btn.getPaddingLeft() + w;
                padding += 2 * btn.getPaddingRight();
                padding += item.getPaddingLeft();
                padding += item.getPaddingRight();
                itemWidth = padding;

                // Next, the width is stretched so the screen holds a whole number of items plus
                // 0.4 of another. For example, on a 1080 screen with a 250 item, integer division
                // gives 4, 1080 / 4.4 = 245.45, and the item width becomes 245.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                // Stretch items so that a partial item stays visible at the edge.
                itemWidth = (int)(screenWidth / (Math.floor(screenWidth / itemWidth) + 0.4));

                // Get all the vehicles which have already selected places.
                Set<Integer> vehiclePosSet = new HashSet<>();

                // Collects the index of every vehicle holding at least one selected place; the set
                // absorbs repeats.
                for (int i=0; i < this.vehicleBgSchemas.size(); i++) {
                    vInfo = (EswsBasket.EswsBasketOffersVehicleBgSchemaInfo)this.vehicleBgSchemas.get(i);

                    Iterator<EswsBasket.EswsBasketOffersPlacesDescInfo> iter = vInfo.getPlaceDescs().listIterator(0);
                    while (iter.hasNext()) {
                        EswsBasket.EswsBasketOffersPlacesDescInfo selPlaceInfo = iter.next();
                        if (selectedPlaces.contains(selPlaceInfo)) {
                            vehiclePosSet.add(i);
                        }
                    }
                }

                // Runs only when the selection spans two or more vehicles; the runnable fires 500
                // ms later on this thread's looper.
                if (vehiclePosSet.size() > 1) {
                    new Handler().postDelayed(new ConnectionRunnable(this, 21), 500);
                }
            }

            // A position restored from SavedState is kept; only the unset value -1 triggers a
            // choice.
            if (vehiclePosition == -1) {
                if (!selectedPlaces.isEmpty()) {
                    // Open the vehicle of the first selected place.
                    EswsBasket.EswsBasketOffersPlacesDescInfo firstPlace = (EswsBasket.EswsBasketOffersPlacesDescInfo)selectedPlaces.get(0);
                    // Finds the index in vehSchemas matching the first selected place's vehicle
                    // number and place number.
                    PlacesBgActivity.this.vehiclePosition = ProducerUtils.indexOfItemWithValue(vehSchemas,
                            new VehicleInfoExtractor(2),
                            new VehicleInfoExtractor(3),
                            new PlaceNumExtractor(1),
                            firstPlace.getVehicleNum(), firstPlace.getNum());

                    // previousVehicle mirrors the chosen page so onCreate can scroll the strip to
                    // it.
                    this.previousVehicle = PlacesBgActivity.this.vehiclePosition;
                }
                else {
                    // Pick the vehicle with the most available places.
                    int largestIndex = 0;
                    int largest = 0;

                    // Available places are those whose flags are not 1. With counts [3, 7, 7] the
                    // result is index 1, because the strict comparison keeps the earlier of tied
                    // vehicles; if every count is 0, index 0 is used.
                    for (int i = 0; i < vehSchemas.size(); i++) {
                        EswsBasket.EswsBasketOffersVehicleBgSchemaInfo vInfo = (EswsBasket.EswsBasketOffersVehicleBgSchemaInfo)vehSchemas.get(i);

                        int availablePlaces = 0;

                        Iterator<EswsBasket.EswsBasketOffersPlacesDescInfo> it = vInfo.getPlaceDescs().listIterator(0);
                        while (it.hasNext()) {
                            EswsBasket.EswsBasketOffersPlacesDescInfo pd = it.next();

                            if (pd.getFlags() != 1)
                                availablePlaces++;
                        }

                        if (availablePlaces > largest) {
                            largest = availablePlaces;
                            largestIndex = i;
                        }
                    }

                    PlacesBgActivity.this.vehiclePosition = largestIndex;
                    this.previousVehicle = PlacesBgActivity.this.vehiclePosition;
                }
            }

            // The adapter already holds this same list, so the refresh only needs to redraw the
            // newly appended vehicles.
            vehicleAdapter.items = this.vehicleBgSchemas;
            vehicleAdapter.notifyDataSetChanged();
            // The pager adapter is built after the selection and the vehicle list are ready,
            // because it receives this activity.
            pagerAdapter = new PlacesBgPagerAdapter(PlacesBgActivity.this, this);

            viewPager.setAdapter(pagerAdapter);
            // A new listener is added on each call of this method.
            viewPager.addOnPageChangeListener(new PlacesBgPageListener(this));
        }
        // Lifts the touch block set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        setTitle(this.getResources().getString(R.string.title_activity_places));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Block touches until the train schema is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The parameters are always required: placeCount is read both here and when the schema is
        // shown.
        params = (PlacesActivityParam)getIntent().getParcelableExtra(PlacesBgActivity.class.getName());

        activity = this;

        // Shared session state, used for analytics, error text and the retryCount check in
        // onResume.
        appState3 = BaseTaskHost.instance;
        dialogFragment = getDialogsFragment();

        vehicleBgSchemas = new ArrayList();

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        horPlaceView = findViewById(R.id.view_hor_place);
        horBackground = findViewById(R.id.hor_lv_background);
        horShadow = findViewById(R.id.hor_lv_shadow);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        gridLayout = (PaddedLinearLayout)findViewById(R.id.gridLinLayout);
        // Pull-to-refresh is disabled; the layout only shows progress through setRefreshing while
        // places are being submitted.
        swipeRefreshLayout.setEnabled(false);
        this.applyPaddingInsets(swipeRefreshLayout);

        vehicleAdapter = new PlacesBgAdapter(this, vehicleBgSchemas, new DelegatingAdapter(this, 5));
        recyclerView.setAdapter(vehicleAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        // In landscape the pager never draws an overscroll edge effect.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Restores only when the saved state has both a schema and a selection, matching the
        // condition under which onSaveInstanceState writes it.
        if (savedInstanceState != null && savedInstanceState.getParcelable(PlacesBgActivity.class.getName()) != null &&
                ((SavedState)savedInstanceState.getParcelable(PlacesBgActivity.class.getName())).trainSchema != null &&
                ((SavedState)savedInstanceState.getParcelable(PlacesBgActivity.class.getName())).selectedPlaces != null) {
            SavedState state = (SavedState)savedInstanceState.getParcelable(PlacesBgActivity.class.getName());
            trainSchema = state.trainSchema;

            // Rebuilt as a fresh BoundedList2 bounded by the current params.placeCount.
            selectedPlaces = new BoundedList2(params.placeCount, 0);
            selectedPlaces.addAll(state.selectedPlaces);
            vehiclePosition = state.vehiclePosition;
            previousVehicle = state.previousVehicle;
        }
        else {
            // Fresh start: selectedPlaces stays null, so showTrainSchema takes the schema's places
            // as the selection. If this schema is also null, the window stays untouchable until a
            // TASK_GET_TRAIN_SCHEMA result arrives.
            trainSchema = params.initialTrainSchema;
        }

        // Keeps one page on each side of the current vehicle alive.
        viewPager.setOffscreenPageLimit(1);

        // Show the vehicles once the schema is known.
        if (trainSchema != null) {
            // A width of 0 means gridLayout has not been laid out yet, so showing is deferred to
            // the layout listener.
            if (gridLayout.getWidth() == 0) {
                // Check when gridLayout is loaded. Then we need to calculate sizes of some stuff.
                gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GlobalLayoutHandler(this, 2));
            }
            else {
                showTrainSchema(trainSchema);
                viewPager.setCurrentItem(vehiclePosition);

                // previousVehicle is not -1 when a position was restored or showTrainSchema chose
                // one.
                if (previousVehicle != -1) {
                    scrollToVehicle(previousVehicle);
                }
            }
        }
    }

    /**
     * Inflates the menu, sets up the custom vertical-line action view, tints its icon, and keeps
     * the use item in a field.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.places_activity_menu, menu);

        // Set up the custom action view.
        ActionButton vLine = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
        vLine.setMenuData(menu, R.id.vert_line);

        // Set the correct colors of icons.
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
        DrawableCompat.setTint(drawable, this.getResources().getColor(R.color.primary_normal_inactive));
        menu.findItem(R.id.vert_line).setIcon(drawable);

        useMenuItem = menu.findItem(R.id.use);

        return true;
    }

    /**
     * Pages are released and adapters detached only if showTrainSchema built a pager adapter.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (pagerAdapter != null) {
            PlacesBgViews[] pages = pagerAdapter.pages;

            if (pages != null && pages.length > 0) {
                for (PlacesBgViews view : pages) {
                    pagerAdapter.releasePage(view);
                }
            }

            viewPager.setAdapter(null);
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.use:
                // Submission needs either every place listed in the schema or exactly placeCount
                // places. For example, with placeCount 2 and 3 listed places, a selection of 2
                // passes and a selection of 1 shows the error dialog.
                if (trainSchema.getPlaceDescs().size() == selectedPlaces.size() || selectedPlaces.size() == params.placeCount) {
                    // Cancels any pending schema load or earlier submit so that only this submit
                    // reports back.
                    getTaskFragment().cancelTask("TASK_GET_TRAIN_SCHEMA", null);
                    getTaskFragment().cancelTask("TASK_SET_TRAIN_PLACES", null);

                    ArrayList<Integer> places = new ArrayList<Integer>();

                    Iterator<EswsBasket.EswsBasketOffersPlacesDescInfo> iterator = selectedPlaces.iterator();
                    while (iterator.hasNext()) {
                        EswsBasket.EswsBasketOffersPlacesDescInfo select = iterator.next();
                        places.add(select.getNum());
                    }

                    // All places are sent with the vehicle number of the first selected place. An
                    // empty schema class falls back to the launch default.
                    EswsBasket.EswsSetTrainPlacesParam setParam = new EswsBasket.EswsSetTrainPlacesParam(
                            params.sessionId,
                            params.basketId,
                            params.orderId,
                            params.isReturn,
                            trainSchema.getClassTrainSchema().isEmpty() ? params.defaultClass : trainSchema.getClassTrainSchema(),
                            ((EswsBasket.EswsBasketOffersPlacesDescInfo)selectedPlaces.get(0)).getVehicleNum(),
                            ImmutableList.copyOf(places),
                            trainSchema.getPassengers(),
                            3);

                    // The spinner stays on until TASK_SET_TRAIN_PLACES completes.
                    swipeRefreshLayout.setRefreshing(true);

                    getTaskFragment().executeTask("TASK_SET_TRAIN_PLACES",
                            setParam,
                            null, true, null);

                    appState3.analyticsTracker.logAction("ChoosePlaces", "ChoosePlaces", "OnTap:Action", "Apply");
                }
                else {
                    dialogFragment.showFragment(DialogsFragment.ErrorMsgDialog.newInstance(
                            this.getString(R.string.places_need_all_places),
                            false,
                            CustomApplication.getTextPrimaryColor(),
                            CustomApplication.getDialogButtonColor(),
                            CustomApplication.getDialogBackgroundColor(),
                            CustomApplication.getSecondaryColor()));

                    return true;
                }

                return true;

            // After going back, the home case breaks out and still returns the superclass result.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A retryCount of 0 in the shared session makes the app restart when this screen resumes.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (appState3.retryCount == 0)
            restartApp();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selection is copied into an ImmutableList so that SavedState can write it.
        if (trainSchema != null && selectedPlaces != null) {
            outState.putParcelable(PlacesBgActivity.class.getName(),
                    new SavedState(trainSchema, ImmutableList.copyOf(selectedPlaces), vehiclePosition, previousVehicle));
        }
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult result, Bundle callbackParam) {
        if (tag.equals("TASK_GET_TRAIN_SCHEMA")) {
            // A failed schema load closes the screen with RESULT_CANCELED, and the error_dialog
            // extra is set to true.
            if (!result.isValidResult()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("error_dialog", true);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                return;
            }

            // A valid schema result is cast to the schema result type and its info becomes the
            // current schema.
            trainSchema = ((EswsBasket.EswsGetTrainSchema1Result)result).getInfo();

            if (trainSchema != null) {
                showTrainSchema(trainSchema);

                // Moves the pager to the vehicle that showTrainSchema chose or that was restored.
                viewPager.setOffscreenPageLimit(1);
                viewPager.setCurrentItem(vehiclePosition);
            }
        }
        else if (tag.equals("TASK_SET_TRAIN_PLACES")) {
            // On success the updated basket info goes back to the caller under basketInfo with
            // RESULT_OK, and the screen is left through onBackPressed.
            if (result.isValidResult()) {
                EswsBasket.EswsSetTrainPlacesResult setPlacesResult = (EswsBasket.EswsSetTrainPlacesResult)result;

                Intent returnIntent = new Intent();
                returnIntent.putExtra("basketInfo", setPlacesResult.getInfo());
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
            }
            else {
                // On failure the screen stays open and the spinner stops, so the user can change
                // places and submit again.
                this.showTextToast(result.getError().getMsg(appState3), 0);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}

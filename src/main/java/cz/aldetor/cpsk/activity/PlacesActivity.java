/*
 * Lets the user review train seat assignments and submit them. The schema of the vehicles and
 * places arrives in the intent parameter or in the saved instance state. showTrainSchema seeds the
 * selected places, fills the vehicle list, sizes the horizontal vehicle strip when there is more
 * than one vehicle, and attaches the pager and its listeners. Touches are blocked from onCreate
 * until showTrainSchema finishes. If the grid has no width yet, showing is deferred to a layout
 * listener. The "use" action sends the selected place numbers as "TASK_SET_TRAIN_PLACES"; on
 * success the screen returns RESULT_OK and goes back. vehiclePosition, previousVehicle and
 * selectedPlaces survive recreation through SavedState.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.circlegate.roboto.RobotoButton;

import app.callback.CallbackDispatcher;
import app.container.ApiCreator;
import app.container.ParcelReader;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.ranges2.ProducerUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.dialog.ChapsDialogFragment;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout;
import cz.aldetor.cpsk.view.ActionButton;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

public class PlacesActivity extends BaseActivityWithActionBar implements TaskCompletionListener
{
	/**
	 * Passed in the intent extra keyed by this class's name. save() must write fields in the order
	 * the ParcelReader constructor reads them.
	 */
	public static class PlacesActivityParam extends ApiParcelable
	{
		@SuppressWarnings("unused")
		public static final ApiCreator<PlacesActivityParam> CREATOR = new PlacesActivityParamCreator();

		public final String orderId;
		public final String token;
		public final int basketType;
		public final boolean isFromBasket;
		public final EswsBasket.EswsGetTrainSchemaInfo trainSchema;

		public PlacesActivityParam(String orderId, String token, int basketType, boolean isFromBasket, EswsBasket.EswsGetTrainSchemaInfo trainSchema)
		{
			this.orderId = orderId;
			this.token = token;
			this.basketType = basketType;
			this.isFromBasket = isFromBasket;
			this.trainSchema = trainSchema;
		}

		public PlacesActivityParam(ParcelReader data)
		{
			this.orderId = data.readString();
			this.token = data.readString();
			this.basketType = data.readInt();
			this.isFromBasket = data.readBoolean();
			this.trainSchema = (EswsBasket.EswsGetTrainSchemaInfo)data.readObject(EswsBasket.EswsGetTrainSchemaInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput data, int flags)
		{
			data.write(orderId);
			data.write(token);
			data.write(basketType);
			data.write(isFromBasket);
			data.write(trainSchema, flags);
		}
	}

	/**
	 * Restores the screen after recreation. save() writes trainSchema, selectedPlaces,
	 * vehiclePosition and previousVehicle, and the ParcelReader constructor reads them back in
	 * that same order, so the two must change together.
	 */
	public static class SavedState extends ApiParcelable
	{
		//instance fields
		public final EswsBasket.EswsGetTrainSchemaInfo trainSchema;
		public final ImmutableList<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces;
		public final int vehiclePosition;
		public final int previousVehicle;

		public SavedState(EswsBasket.EswsGetTrainSchemaInfo trainSchema, ImmutableList<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces, int vehiclePosition, int previousVehicle)
		{
			this.trainSchema = trainSchema;
			this.selectedPlaces = selectedPlaces;
			this.vehiclePosition = vehiclePosition;
			this.previousVehicle = previousVehicle;
		}


		@Override
		public void save(ApiDataOutput data, int flags)
		{
			data.write(trainSchema, flags);
			data.write(selectedPlaces, flags);
			data.write(vehiclePosition);
			data.write(previousVehicle);
		}

		// ------------------------------  Parcelable  ------------------------------

		@SuppressWarnings("unused")
		public static final ApiCreator<SavedState> CREATOR = new PlacesSavedStateCreator();

		public SavedState(ParcelReader data)
		{
			this.trainSchema = (EswsBasket.EswsGetTrainSchemaInfo)data.readObject(EswsBasket.EswsGetTrainSchemaInfo.CREATOR);
			this.selectedPlaces = data.readImmutableList(EswsBasket.EswsBasketOffersPlacesDescInfo.CREATOR);
			this.vehiclePosition = data.readInt();
			this.previousVehicle = data.readInt();
		}
	}

	@Override
	public String getScreenName() {return "ChoosePlaces";}

	public SwipeRefreshLayout swipeRefresh;
	public PaddedLinearLayout gridLayout;
	public RecyclerView recyclerView;
	public ViewPager viewPager;
	public View horPlaceView;
	public View horBackground;
	public View horShadow;

	//general
	public EswsBasket.EswsGetTrainSchemaInfo trainSchema;
	public PlacesActivityParam params;
	public PlacesHorizontalAdapter vehicleAdapter;
	public AppSession app;
	public DialogsFragment dialogs;

	/**
	 * -1 means no vehicle is chosen yet. showTrainSchema then derives the vehicle from the first
	 * selected place, and the "use" action refuses to submit while it is still -1.
	 */
	public int vehiclePosition = -1;
	public int previousVehicle = -1;
	public int unusedCount;
	/**
	 * Filled only by showTrainSchema and shared by reference with vehicleAdapter.
	 */
	public ArrayList<EswsBasket.EswsBasketOffersVehicleSchemaInfo> vehicles; //schemes of all vehicles
	public BoundedList<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces;
	public int screenWidth;
	public int itemWidth;

	public MenuItem useMenuItem;

	/**
	 * Requires the vehicles, vehicleAdapter, recyclerView and viewPager fields set up in onCreate.
	 * Vehicles are appended to the existing list, which is not cleared first.
	 */
	public void showTrainSchema(EswsBasket.EswsGetTrainSchemaInfo trainSchema)
	{
		gridLayout.setVisibility(View.VISIBLE);

		// On a fresh start every place description in the schema becomes a selected place. After a
		// restore, the list was already filled from SavedState and is left as it is.
		if (selectedPlaces == null)
		{
			selectedPlaces = new BoundedList<>(trainSchema.getPlaceDescs().size());
			for (UnmodifiableListIterator<EswsBasket.EswsBasketOffersPlacesDescInfo> it = trainSchema.getPlaceDescs().listIterator(0); it.hasNext();)
			{
				EswsBasket.EswsBasketOffersPlacesDescInfo desc = it.next();
				selectedPlaces.add(desc);
			}
		}


		if (trainSchema.getVehicleSchema() != null && !trainSchema.getVehicleSchema().isEmpty())
		{
			// With a single vehicle the horizontal strip stays hidden, and itemWidth and
			// screenWidth stay 0.
			if (trainSchema.getVehicleSchema().size() == 1)
			{
				vehicles.add(trainSchema.getVehicleSchema().get(0));
			}
			else
			{
				for (int i = 0; i < trainSchema.getVehicleSchema().size(); i++)
				{
					vehicles.add(trainSchema.getVehicleSchema().get(i));
				}
				//horizontal view
				recyclerView.setVisibility(View.VISIBLE);

				horBackground.setVisibility(View.VISIBLE);
				horShadow.setVisibility(View.VISIBLE);
				horPlaceView.setVisibility(View.VISIBLE);
				//measure string
				ArrayList<EswsBasket.EswsBasketOffersVehicleSchemaInfo> vc = vehicles;
				RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.places_horizontal_recycleview_item, null, false);
				RobotoButton button = rl.findViewById(R.id.btn_vehicle_number);
				EswsBasket.EswsBasketOffersVehicleSchemaInfo item;
				String dum = "";
				int maxLen = 0;
				// Finds the longest label after "^d^" is replaced by each vehicle number. On equal
				// lengths the first one is kept. That string is then measured with the button's
				// typeface and text size.
				for (int i = 0; i < vc.size(); i++)
				{
					item = vc.get(i);
					String text = getResources().getString(R.string.places_horizontal_list_item).replace("^d^", item.getNum());
					if (maxLen < text.length())
					{
						maxLen = text.length();
						dum = text;
					}
				}
				Rect bounds = new Rect();
				Paint textPaint = new Paint();
				textPaint.setTypeface(button.getTypeface());
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(button.getTextSize());
				textPaint.getTextBounds(dum , 0, maxLen, bounds);
				//width of box is width of text + 2x padding of button + 2x padding of layout
				itemWidth = bounds.width() + 2*button.getPaddingLeft() + 2*button.getPaddingRight() + rl.getPaddingLeft() + rl.getPaddingRight();
				//get screen width
				Display display = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				screenWidth = point.x;
				// Shrinks items so the strip shows a whole number of items plus 0.4 of another.
				// Example: screen 1080 and measured item 250 give 1080/250 = 4 by integer
				// division, then 1080 / 4.4, so itemWidth becomes 245.
				itemWidth = (int) ((double)screenWidth / (Math.floor(screenWidth / itemWidth) + 0.4));
			}

			// Only on a fresh start: the first selected place's vehicle number and place number
			// are looked up in the vehicle list. The index found becomes both the current and the
			// previous vehicle.
			if (vehiclePosition == -1)
			{
				ArrayList<EswsBasket.EswsBasketOffersVehicleSchemaInfo>
						v = vehicles;
				EswsBasket.EswsBasketOffersPlacesDescInfo
						pi = selectedPlaces.get(0);
				previousVehicle = vehiclePosition = ProducerUtils.indexOfItemWithValue(
						v,
						new VehicleInfoExtractor(0),
						new VehicleInfoExtractor(1),
						new PlaceNumExtractor(0),
						pi.getVehicleNum(),
						pi.getNum());
			}

			// The adapter gets the same vehicle list, and notifyDataSetChanged redraws the strip.
			PlacesHorizontalAdapter veh = vehicleAdapter;
			veh.items = vehicles;
			veh.notifyDataSetChanged();

			viewPager.setAdapter(new VehicleSchemaPagerAdapter(this, this));

			viewPager.addOnPageChangeListener(new PlacesPageChangeListener(this, trainSchema));
		}
		// touches are accepted again once the schema is shown
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * The offset centres the item. Example: screen 1080 and item 245 give 540 − 122 = 418 px from
	 * the start edge.
	 */
	public void scrollToVehicle(int vehiclePosition)
	{
		((LinearLayoutManager) recyclerView.getLayoutManager()).setSmoothScrollbarEnabled(true);
		((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(vehiclePosition, (screenWidth / 2) - (itemWidth / 2));
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setContentView(R.layout.activity_places);
		setTitle(getResources().getString(R.string.title_activity_places));

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// block touches until the schema is shown
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		// Read from the extra keyed by this class's name. The fresh-start path below reads
		// trainSchema from it without a null check.
		params = getIntent().getParcelableExtra(PlacesActivity.class.getName());
		app = BaseTaskHost.instance;
		dialogs = getDialogsFragment();

		vehicles = new ArrayList<>();

		viewPager = findViewById(R.id.viewpager);
		recyclerView = findViewById(R.id.recyclerview);

		horPlaceView = findViewById(R.id.view_hor_place);
		horBackground = findViewById(R.id.hor_lv_background);
		horShadow = findViewById(R.id.hor_lv_shadow);
		swipeRefresh = findViewById(R.id.swipe_refresh_layout);
		gridLayout = findViewById(R.id.gridLinLayout);
		swipeRefresh.setEnabled(false);
		applyPaddingInsets(swipeRefresh);

		// The dispatcher is created with this activity and the value 18.
		vehicleAdapter = new PlacesHorizontalAdapter(this, this.vehicles, new CallbackDispatcher(this, 18));
		recyclerView.setAdapter(vehicleAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Restores only when a SavedState exists with both trainSchema and selectedPlaces.
		// Otherwise it starts from the intent parameters.
		if (bundle != null && bundle.getParcelable(PlacesActivity.class.getName()) != null && ((SavedState)bundle.getParcelable(PlacesActivity.class.getName())).trainSchema != null && ((SavedState)bundle.getParcelable(PlacesActivity.class.getName())).selectedPlaces != null)
		{
			SavedState savedState = bundle.getParcelable(PlacesActivity.class.getName());
			trainSchema = savedState.trainSchema;
			// The list is sized from the schema's place count but filled from the saved selection.
			selectedPlaces = new BoundedList<>(trainSchema.getPlaceDescs().size());
			for (UnmodifiableListIterator<EswsBasket.EswsBasketOffersPlacesDescInfo> it = savedState.selectedPlaces.listIterator(0); it.hasNext(); )
			{
				EswsBasket.EswsBasketOffersPlacesDescInfo desc = it.next();
				selectedPlaces.add(desc);
			}

			vehiclePosition = savedState.vehiclePosition;
			previousVehicle = savedState.previousVehicle;

			if (trainSchema != null)
			{
				// A width of 0 means layout has not happened yet. The listener's argument is 0 on
				// this restore path and 1 on the fresh path below.
				if (gridLayout.getWidth() != 0)
				{
					showTrainSchema(trainSchema);
					viewPager.setCurrentItem(previousVehicle);
					scrollToVehicle(previousVehicle);
				}
				else
				{
					gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new PlacesLayoutListener(this, 0));
				}
			}
		}
		else
		{
			trainSchema = params.trainSchema;

			// With no schema the caller receives RESULT_CANCELED and an "error_dialog" extra set
			// to true.
			if (trainSchema == null)
			{
				Intent intent = new Intent();
				intent.putExtra("error_dialog", true);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			else
			{
				if (gridLayout.getWidth() != 0)
				{
					showTrainSchema(trainSchema);
					// The pager keeps as many pages offscreen as there are vehicles.
					viewPager.setOffscreenPageLimit(trainSchema.getVehicleSchema().size());
					viewPager.setCurrentItem(vehiclePosition);
				}
				else
				{
					gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new PlacesLayoutListener(this, 1));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.places_activity_menu, menu);

		((ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line))).setMenuData(menu, R.id.vert_line);
		// The vertical line icon is tinted with the inactive primary colour; the "use" item is
		// kept for later access.
		Drawable vertLine = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
		DrawableCompat.setTint(vertLine, getResources().getColor(R.color.primary_normal_inactive));
		menu.findItem(R.id.vert_line).setIcon(vertLine);

		this.useMenuItem = menu.findItem(R.id.use);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.use:
			{
				// Submits only when a vehicle is chosen and the selection count equals the
				// schema's place count. Otherwise it shows the "all places needed" error dialog.
				if (vehiclePosition > -1 && trainSchema.getPlaceDescs().size() == selectedPlaces.size())
				{
					getTaskFragment().cancelTask("TASK_SET_TRAIN_PLACES",
							null);

					// Place numbers are sent in the order they appear in selectedPlaces, together
					// with the number of the current vehicle.
					ArrayList<Integer> places = new ArrayList<>();
					Iterator<EswsBasket.EswsBasketOffersPlacesDescInfo> it = selectedPlaces.iterator();
					while (it.hasNext()) places.add(it.next().getNum());

					EswsBasket.EswsSetTrainPlacesParam param = new EswsBasket.EswsSetTrainPlacesParam(
							params.orderId,
							params.token,
							params.basketType,
							params.isFromBasket,
							null,
							vehicles.get(vehiclePosition).getNum(),
							ImmutableList.copyOf(places),
							null,
							1);
					swipeRefresh.setRefreshing(true);
					getTaskFragment().executeTask("TASK_SET_TRAIN_PLACES",
							param,
							null,
							true,
							null);
					app.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Action", "Apply");
				}
				else
				{
					dialogs.showFragment(DialogsFragment.ErrorMsgDialog.newInstance(getString(R.string.places_need_all_places), false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor()));
				}
				return true;
			}

			default: break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// restartApp runs whenever retryCount is 0, whatever state the screen is in.
		if (app.retryCount == 0)
		{
			restartApp();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Nothing is saved until both the schema and the selection exist, which matches the check
		// onCreate makes on restore.
		if (trainSchema != null && selectedPlaces != null)
		{
			SavedState savedState = new SavedState(trainSchema, ImmutableList.copyOf(selectedPlaces), vehiclePosition, previousVehicle);
			bundle.putParcelable(PlacesActivity.class.getName(), savedState);
		}
	}

	@Override
	public void onTaskCompleted(String tag, TaskResult taskResult, Bundle bundle)
	{
		// The spinner is stopped for every tag before the tag is checked.
		swipeRefresh.setRefreshing(false);

		if (tag.equals("TASK_SET_TRAIN_PLACES"))
		{
			if (taskResult.isValidResult())
			{
				EswsBasket.EswsSetTrainPlacesResult result = (EswsBasket.EswsSetTrainPlacesResult) taskResult;

				// An empty result intent with RESULT_OK is set before going back, so the caller
				// learns that the places were accepted.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				onBackPressed();
			}
			else
			{
				showTextToast(taskResult.getError().getMsg(app), Toast.LENGTH_SHORT);
			}
			return;
		}
	}
}

/*
 * Lets the user pick a stop or place by typing a mask and choosing from a list of suggestions,
 * then returns the choice to the caller as an AcActivityResult. Each text change starts the
 * offline suggestion task. Its result is mixed with matching favorites, history and watched
 * journeys and becomes the new list in items. If that list is shorter than maxItems, a second
 * request runs: the most-used offline query when the mask is empty, or the online autocomplete
 * otherwise, and its results are appended after the current items. The fields items, maxItems and
 * myLocation are shared by every step, and SavedState carries the mask, list, scroll position and
 * pending-task flags across recreation.
 */
package cz.aldetor.cpsk.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcAlgId;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsParam;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcSuggestion;
import cz.aldetor.cpsk.crws.CrwsAutocomplete;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import app.favorites.SessionPrefs;
import app.location.CallbackDecider;
import app.location.LocationTaskInfo;
import app.log.ParcelableResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import app.util3.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.google.common.collect.ImmutableList;

public class AcActivity extends BaseActivityWithActionBar implements TaskCompletionListener,
    AdapterView.OnItemClickListener, CallbackDecider {
  public static final int DEFAULT_FLAG = 0;

  /**
   * Snapshot written by onSaveInstanceState and read back in onCreate; the reader constructor must
   * read the fields in exactly the order save writes them.
   */
  public static class SavedState extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new AcActivityStateCreator();
    public final String mask;
    public final ImmutableList items;
    public final int scrollPosition;
    public final boolean hasPendingTaskOffline;
    public final boolean hasPendingTaskOnline;

    public SavedState(String mask, ImmutableList items, int scrollPosition, boolean hasPendingTaskOffline,
                      boolean hasPendingTaskOnline) {
      this.mask = mask;
      this.items = items;
      this.scrollPosition = scrollPosition;
      this.hasPendingTaskOffline = hasPendingTaskOffline;
      this.hasPendingTaskOnline = hasPendingTaskOnline;
    }

    /**
     * Reads in the same order as save below: mask, items, scrollPosition, then the offline and
     * online pending flags.
     */
    public SavedState(ParcelReader reader) {
      mask = reader.readString();
      items = reader.readImmutableList(AcItem.CREATOR);
      scrollPosition = reader.readInt();
      hasPendingTaskOffline = reader.readBoolean();
      hasPendingTaskOnline = reader.readBoolean();
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
      dest.write(mask);
      dest.write(items, flags);
      dest.write(scrollPosition);
      dest.write(hasPendingTaskOffline);
      dest.write(hasPendingTaskOnline);
    }
  }

  /**
   * One row of the suggestion list. Only name is public; the other fields are read through the
   * static getters. Rows built from saved journeys carry lat and lng of 0, which onItemClick
   * treats as having no coordinates.
   */
  public static class AcItem extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new AcItemCreator();
    public final String name;
    private final double lat;
    private final double lng;
    private final String type;
    private final int imgId;
    private final String trCategory;
    private final ImmutableList trTypeId;
    private final String region;
    private final int listId;
    private final int suggestionType;
    private final int iconId;

    public AcItem(String name, double lat, double lng, String type, int imgId, String trCategory,
                  ImmutableList trTypeId, String region, int listId, int suggestionType, int iconId) {
      this.name = name;
      this.lat = lat;
      this.lng = lng;
      this.type = type;
      this.imgId = imgId;
      this.trCategory = trCategory;
      this.trTypeId = trTypeId;
      this.region = region;
      this.listId = listId;
      this.suggestionType = suggestionType;
      this.iconId = iconId;
    }

    /**
     * Must mirror save below field for field; trTypeId is paired as readIntegers with
     * writeIntegers.
     */
    public AcItem(ParcelReader reader) {
      name = reader.readString();
      lat = reader.readDouble();
      lng = reader.readDouble();
      type = reader.readString();
      imgId = reader.readInt();
      trCategory = reader.readString();
      trTypeId = reader.readIntegers();
      region = reader.readString();
      listId = reader.readInt();
      suggestionType = reader.readInt();
      iconId = reader.readInt();
    }

    public static int getIconId(AcItem item) {
      return item.iconId;
    }

    public static int getImgId(AcItem item) {
      return item.imgId;
    }

    public static double getLat(AcItem item) {
      return item.lat;
    }

    public static double getLng(AcItem item) {
      return item.lng;
    }

    public static String getRegion(AcItem item) {
      return item.region;
    }

    public static int getSuggestionType(AcItem item) {
      return item.suggestionType;
    }

    public static String getTrCategory(AcItem item) {
      return item.trCategory;
    }

    public static ImmutableList getTrTypeId(AcItem item) {
      return item.trTypeId;
    }

    public static String getType(AcItem item) {
      return item.type;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
      dest.write(name);
      dest.write(lat);
      dest.write(lng);
      dest.write(type);
      dest.write(imgId);
      dest.write(trCategory);
      dest.writeIntegers(trTypeId);
      dest.write(region);
      dest.write(listId);
      dest.write(suggestionType);
      dest.write(iconId);
    }
  }

  /**
   * Input of the screen, read from the intent extra in onCreate and handed back inside
   * AcActivityResult. isFrom and isForDepartures choose the direction code sent to the tasks,
   * which local stores are searched, and whether the my-location row and location requests are
   * used.
   */
  public static class AcActivityParam extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new AcParamCreator();
    public final CppAcAlgClasses.CppAcAlgId algId;
    public final boolean isFrom;
    public final boolean isForDepartures;
    public final String hint;
    public final String defMask;
    public final String from;
    public final ApiBase.IApiParcelable optData;
    public final boolean canShowMyLoc;
    public final String toastText;

    /**
     * Optional data can be transferred between caller and callee.
     */
    public AcActivityParam(CppAcAlgClasses.CppAcAlgId algId, boolean isFrom, boolean isForDepartures, String hint,
                           String defMask, String from, ApiBase.IApiParcelable optData, boolean canShowMyLoc,
                           String toastText) {
      this.algId = algId;
      this.isFrom = isFrom;
      this.isForDepartures = isForDepartures;
      this.hint = hint;
      this.defMask = defMask;
      this.from = from;
      this.optData = optData;
      this.canShowMyLoc = canShowMyLoc;
      this.toastText = toastText;
    }

    public AcActivityParam(ParcelReader reader) {
      algId = (CppAcAlgClasses.CppAcAlgId) reader.readObject(CppAcAlgClasses.CppAcAlgId.CREATOR);
      isFrom = reader.readBoolean();
      isForDepartures = reader.readBoolean();
      hint = reader.readString();
      defMask = reader.readString();
      from = reader.readString();
      // optData may be absent, so it goes through the optional, name-tagged read that pairs with
      // writeOptWithName in save.
      optData = reader.readOptParcelableWithName();
      canShowMyLoc = reader.readBoolean();
      toastText = reader.readString();
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
      dest.write(algId, flags);
      dest.write(isFrom);
      dest.write(isForDepartures);
      dest.write(hint);
      dest.write(defMask);
      dest.write(from);
      dest.writeOptWithName(optData, flags);
      dest.write(canShowMyLoc);
      dest.write(toastText);
    }
  }

  /**
   * Built in onItemClick from the tapped row. isFromNearbyObject is true only when the screen
   * picks a start (isFrom) and the row's suggestionType is 2.
   */
  public static class AcActivityResult extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new AcActivityResultCreator();
    public final AcActivityParam param;
    public final CrwsPlaces.CrwsObjectName name;
    public final double lat;
    public final double lng;
    public final boolean isFromNearbyObject;

    public AcActivityResult(AcActivityParam param, CrwsPlaces.CrwsObjectName name, double lat, double lng,
                            boolean isFromNearbyObject) {
      this.param = param;
      this.name = name;
      this.lat = lat;
      this.lng = lng;
      this.isFromNearbyObject = isFromNearbyObject;
    }

    public AcActivityResult(ParcelReader reader) {
      param = (AcActivityParam) reader.readObject(AcActivityParam.CREATOR);
      name = (CrwsPlaces.CrwsObjectName) reader.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
      lat = reader.readDouble();
      lng = reader.readDouble();
      isFromNearbyObject = reader.readBoolean();
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
      dest.write(param, flags);
      dest.write(name, flags);
      dest.write(lat);
      dest.write(lng);
      dest.write(isFromNearbyObject);
    }
  }

  public final int refreshDelay = 5000;

  public AppSession dataSource;
  public SwipeRefreshLayout refreshLayout;
  public EditText searchEdit;
  public CustomListView listView;
  public AcListAdapter adapter;
  public AcActivityParam activityParam;
  /**
   * The list currently shown, replaced by each offline result and extended by online and most-used
   * results. It starts empty so size checks work before the first result.
   */
  public ImmutableList items = ImmutableList.of();
  /**
   * Cap enforced by addItem and sent to every task as the number of results wanted.
   */
  public int maxItems = 10;
  public MenuItem clearMenuItem;
  public TypedValue backgroundColorValue;
  public TypedValue primaryColorValue;
  /**
   * Starts invalid and is updated in onCreate and by decideCallback. The offline request sends it,
   * and the online request appends it to the mask when valid.
   */
  public LocPoint myLocation = LocPoint.INVALID;
  public Handler handler;
  /**
   * Started from onResume and removed from the handler in onPause, both under the same conditions.
   */
  public final AcRefreshRunnable myLocationTask = new AcRefreshRunnable(this);

  /**
   * Parallel to suggestionIconIds: the type id at index i selects the icon at index i, and both
   * arrays hold 24 entries. iconForItem scans this array in order, so the first listed id that the
   * item carries wins.
   */
  public final int[] suggestionTypeIds = {302, 300, 306, 301, 303, 307, 100, 304, 308, 309, 310, 311, 305, 312, 152,
      153, 314, 315, 317, 319, 200, 201, 202, 321};

  public final int[] suggestionIconIds = {2131165635, 2131165642, 2131165643, 2131165630, 2131165631, 2131165637,
      2131165641, 2131165630, 2131165630, 2131165642, 2131165630, 2131165630, 2131165630, 2131165630, 2131165641,
      2131165641, 2131165630, 2131165641, 2131165642, 2131165630, 2131165630, 2131165630, 2131165630,
      R.drawable.ic_whisperer_drt};

  /**
   * Maps an imgId to a drawable. Values 5 to 9 share one drawable, and any value without a case,
   * such as 10, gets the default.
   */
  public static int getIconResource(int imgId) {
    switch (imgId) {
      case 1:
        return 2131165633;
      case 2:
        return 2131165627;
      case 3:
        return 2131165629;
      case 4:
        return 2131165630;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        return 2131165635;
      case 11:
        return 2131165637;
      case 12:
        return 2131165638;
      case 13:
        return 2131165639;
      case 14:
        return 2131165641;
      case 15:
        return 2131165642;
      case 16:
        return 2131165643;
      case 17:
        return 2131165631;
      case 18:
        return 2131165640;
      case 21:
        return R.drawable.ic_whisperer_drt;
      default:
        return 2131165636;
    }
  }

  @Override
  public final String getScreenName() {
    return "StopSelect";
  }

  /**
   * Every hint gets the same width, whatever its id.
   */
  @Override
  public final int getHintWidthDp(int hintId) {
    return 60;
  }

  /**
   * Dismissing a hint opens the help screen for the given topic key.
   */
  @Override
  public final void onHintHidden(int hintId) {
    startActivity(HelpActivity.createIntent(this, "tipyatriky"));
  }

  /**
   * Appends the listed timetable objects in order until the list holds maxItems. They have no
   * coordinates (0, 0), and the caller decides suggestionType; the calls in onTaskCompleted pass 4
   * for favorites and watched journeys and 5 for history.
   */
  public final void addFromTimetableObjects(ArrayList dataList, int suggestionType, ArrayList items,
                                            HashSet uniqueItems) {
    for (CrwsPlaces.CrwsTimetableObjectInfo data : (ArrayList<CrwsPlaces.CrwsTimetableObjectInfo>) dataList) {
      if (items.size() >= maxItems) {
        break;
      }
      addItem(items, uniqueItems, data.getItem().getName(), 0, 0, data.getType(),
          CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, data.getItem().getListId(), data), data.getTrCategory(),
          data.getTrTypeId(), CrwsPlaces.CrwsObjectName.getRegion(data.getItem().getName()),
          data.getItem().getListId(), suggestionType, data.getIconId());
    }
  }

  /**
   * Fills rows for an empty mask from whole journey records of the same timetable (combId equal to
   * the algorithm's timetable id). The first pass runs only when a start is set; it adds the
   * destinations of journeys that began at that start, so those come first. The second pass adds
   * each journey's start, via and destination, and stops once maxItems is reached. addItem also
   * enforces the cap and drops repeated names.
   */
  public final void addFromFjParams(ArrayList dataList, int suggestionType, ArrayList items, HashSet uniqueItems) {
    if (!TextUtils.isEmpty(activityParam.from)) {
      for (FjParamsDb.FjParam data : (ArrayList<FjParamsDb.FjParam>) dataList) {
        if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
          if (AppUtils.objectsEqual(data.from.getItem().getName(), activityParam.from)) {
            CrwsPlaces.CrwsTimetableObjectInfo to = data.to;
            addItem(items, uniqueItems, to.getItem().getName(), 0, 0, to.getType(),
                CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, to.getItem().getListId(), to), to.getTrCategory(),
                to.getTrTypeId(), CrwsPlaces.CrwsObjectName.getRegion(to.getItem().getName()),
                to.getItem().getListId(), suggestionType, to.getIconId());
          }
        }
      }
    }
    for (FjParamsDb.FjParam data : (ArrayList<FjParamsDb.FjParam>) dataList) {
      if (items.size() >= maxItems) {
        break;
      }
      FjParamsDb.FjExtParam extParam = data.extParam;
      if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
        CrwsPlaces.CrwsTimetableObjectInfo from = data.from;
        addItem(items, uniqueItems, from.getItem().getName(), 0, 0, from.getType(),
            CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, from.getItem().getListId(), from), from.getTrCategory(),
            from.getTrTypeId(), CrwsPlaces.CrwsObjectName.getRegion(from.getItem().getName()),
            from.getItem().getListId(), suggestionType, from.getIconId());
        // A via stop is listed only when it has a non-empty name.
        if (!TextUtils.isEmpty(extParam.via.getItem().getName())) {
          CrwsPlaces.CrwsTimetableObjectInfo fromTrain = extParam.via;
          addItem(items, uniqueItems, fromTrain.getItem().getName(), 0, 0, fromTrain.getType(),
              CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, fromTrain.getItem().getListId(), fromTrain),
              fromTrain.getTrCategory(), fromTrain.getTrTypeId(),
              CrwsPlaces.CrwsObjectName.getRegion(fromTrain.getItem().getName()),
              fromTrain.getItem().getListId(), suggestionType, fromTrain.getIconId());
        }
        CrwsPlaces.CrwsTimetableObjectInfo to = data.to;
        addItem(items, uniqueItems, to.getItem().getName(), 0, 0, to.getType(),
            CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, to.getItem().getListId(), to), to.getTrCategory(),
            to.getTrTypeId(), CrwsPlaces.CrwsObjectName.getRegion(to.getItem().getName()),
            to.getItem().getListId(), suggestionType, to.getIconId());
      }
    }
  }

  /**
   * Adds a row only if the list is below maxItems, its lowercase name has not been seen, and the
   * name does not begin with "#loc:", the coordinate form onItemClick produces. For example, after
   * "Central" is added, "CENTRAL" is rejected because both lowercase to "central".
   */
  public final void addItem(ArrayList itemList, HashSet uniqueItems, String name, double lat, double lng,
                            String type, int imgId, String categories, ImmutableList trTypeId, String region,
                            int listId, int suggestionType, int iconId) {
    if (itemList.size() < maxItems && !uniqueItems.contains(name.toLowerCase()) && !name.startsWith("#loc:")) {
      itemList.add(new AcItem(name, lat, lng, type, imgId, categories, trTypeId, region, listId, suggestionType,
          iconId));
      uniqueItems.add(name.toLowerCase());
    }
  }

  /**
   * Builds the my-location label from the resource string plus the accuracy cut to whole metres.
   * An accuracy of 12.7 gives "(±12 m)". The row has imgId and iconId of -1 and suggestionType 0,
   * and its coordinates come from the last location.
   */
  public final void addMyLocation(ArrayList itemList, HashSet uniqueItems) {
    String myLocPrecise = getResources().getString(R.string.fj_param_my_location) + " (\u00b1"
        + (int) getPlayServicesFragment().getLastLocation(this).accuracy + " m)";
    addItem(itemList, uniqueItems, myLocPrecise, getPlayServicesFragment().getLastLocation(this).point.latitude,
        getPlayServicesFragment().getLastLocation(this).point.longitude, "", -1, "", ImmutableList.of(), "", 0, 0,
        -1);
  }

  @Override
  public final int decideCallback(LocationTaskInfo info, int flags) {
    // Keeps the point delivered by the location task so later requests use it.
    myLocation = info.getLocation().point;
    return 2;
  }

  /**
   * Offers an initials shortcut when the typed text looks like a multi-word name. Both the text
   * and each item name are accent-stripped and split on runs of whitespace, comma, dot, slash,
   * semicolon or hyphen. The shortcut is offered when there is more than one typed word, the first
   * typed word has at least 4 characters, and it equals the first word of some listed item,
   * ignoring case.
   */
  public final void showHintIfNeeded() {
    String currentText = searchEdit.getText().toString();
    currentText = AppUtils.stripAccents(currentText);
    String[] currentWords = currentText.split("[\\s\\t,./;-]+");
    ArrayList stationWords = new ArrayList();
    for (Iterator it = items.iterator(); it.hasNext(); ) {
      AcItem item = (AcItem) it.next();
      String stationName = AppUtils.stripAccents(item.name);
      String[] stationNameWords = stationName.split("[\\s\\t,./;-]+");
      // Only the first word of each item name is compared.
      stationWords.add(stationNameWords[0].toLowerCase());
    }
    if (currentWords.length > 1 && stationWords.contains(currentWords[0].toLowerCase())
        && currentWords[0].length() >= 4) {
      // Suggest the abbreviated form made of the first letters of the typed words
      String hintWords = "";
      // The initials keep the typed case. Typing "Central north" with "Central Station" in the
      // list gives "C", a non-breaking space, "n", and a non-breaking space before the trim below.
      for (String word : currentWords) {
        if (!word.isEmpty()) {
          hintWords = hintWords + word.substring(0, 1) + "\u00A0";
        }
      }
      // Drops the trailing non-breaking space. hintWords cannot be empty here because the first
      // word passed the length check of at least 4.
      hintWords = hintWords.substring(0, hintWords.length() - 1);
      // The "^s^" placeholder in the resource string receives the initials.
      String hintText = getResources().getString(R.string.maybe_can_write).replace("^s^", hintWords) + " " +
          getResources().getString(R.string.click_for_tips);
      showHint(1, hintText, false, false, false, false);
    } else {
      hideHint();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_activity);
    // The search field is inflated into the action bar with its themed context, so it follows the
    // action bar theme.
    LayoutInflater inflater = LayoutInflater.from(getSupportActionBar().getThemedContext());
    inflater.inflate(R.layout.ac_edit_text, actionBar);
    listView = (CustomListView) findViewById(R.id.list);
    searchEdit = (EditText) actionBar.findViewById(R.id.edit_text);
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    refreshLayout.setEnabled(false);
    // The list's own padding is captured before the insets listener is installed, so the listener
    // can apply insets on top of it.
    int paddingLeftValue = listView.getPaddingLeft();
    int paddingTopValue = listView.getPaddingTop();
    int paddingRightValue = listView.getPaddingRight();
    int paddingBottomValue = listView.getPaddingBottom();
    ViewCompat.setOnApplyWindowInsetsListener(listView, new InsetsPaddingListener(
        paddingLeftValue, paddingTopValue, paddingRightValue, paddingBottomValue, 0));
    ViewCompat.requestApplyInsets(listView);
    // Lets rows scroll into the padded area instead of being cut off at the padding edge.
    listView.setClipToPadding(false);

    dataSource = BaseTaskHost.instance;
    activityParam = (AcActivityParam) getIntent().getParcelableExtra("cz.aldetor.cpsk.activity.AcActivity");
    // Without a parameter the screen has nothing to search, so it closes before any other setup.
    if (activityParam == null) {
      finish();
      return;
    }
    // A location task is started only when the screen picks a start point.
    if (activityParam.isFrom) {
      getPlayServicesFragment().startTask(this, "GET_LOC_ID_SUGGESTIONS", null,
          1, 0L, 1000000000L, 1000000.0f, false);
    }

    backgroundColorValue = new TypedValue();
    primaryColorValue = new TypedValue();
    getTheme().resolveAttribute(R.attr.background_color, backgroundColorValue, true);
    getTheme().resolveAttribute(R.attr.primary_color, primaryColorValue, true);
    adapter = new AcListAdapter(this, listView);
    adapter.showEmpty = false;
    myLocation = getPlayServicesFragment().getLocPoint(this);

    boolean requestOffline = false;
    boolean requestOnline = false;
    // After recreation, the mask and list come back from SavedState. A pending task is
    // re-requested only if it was running at save time and the task fragment no longer holds it.
    if (savedInstanceState != null) {
      SavedState savedState = (SavedState) savedInstanceState.getParcelable("cz.aldetor.cpsk.activity.AcActivity");
      // The text watcher is added further down, so setting the text here does not start a request;
      // requests are made explicitly after the listeners are set.
      this.searchEdit.setText(savedState.mask);
      this.items = savedState.items;
      requestOffline = (savedState.hasPendingTaskOffline && !getTaskFragment().containsTask(
          "TASK_GET_SUGGS_OFFLINE", null));
      requestOnline = (savedState.hasPendingTaskOnline && !getTaskFragment().containsTask(
          "TASK_GET_SUGGS_ONLINE", null));
      // Posted so the scroll position is restored after the list has been laid out.
      listView.post(new AcScrollRestoreRunnable(this, savedState));
    } else {
      this.searchEdit.setText(activityParam.defMask);
      // Puts the cursor at the end of the default mask.
      this.searchEdit.setSelection(activityParam.defMask.length());
      // Show the keyboard once the edit text is ready
      searchEdit.postDelayed(() -> {
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
      }, 100L);
      // A fresh start always runs the offline query for the default mask.
      requestOffline = true;
    }

    actionBar.setNavigationIcon(2131165320);
    actionBar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    searchEdit.setHint(activityParam.hint);
    initHintViews();
    // Each edit refreshes the hint, shows the clear item for non-empty text and hides it for empty
    // text, then restarts the offline query. clearMenuItem is null until onCreateOptionsMenu runs,
    // hence the null checks.
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        showHintIfNeeded();
        if (s.length() > 0) {
          if (clearMenuItem != null && !clearMenuItem.isVisible()) {
            clearMenuItem.setVisible(true);
            invalidateOptionsMenu();
          }
        } else {
          if (clearMenuItem != null && clearMenuItem.isVisible()) {
            clearMenuItem.setVisible(false);
            invalidateOptionsMenu();
          }
        }
        requestSuggestionsOffline(s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    searchEdit.setOnEditorActionListener(new AcEditorActionListener(this));
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    // The offline request takes priority because its completion chains to the online request when
    // the list is short; online alone is re-run only when just that task was pending.
    if (requestOffline) {
      requestSuggestionsOffline(searchEdit.getText().toString());
    } else {
      if (requestOnline) {
        requestSuggestionsOnline(searchEdit.getText().toString());
      }
    }
    handler = new Handler();
    // Backing out leaves the result as cancelled; onItemClick stores a result through
    // ParcelableResult before finishing.
    setResult(FragmentActivity.RESULT_CANCELED);
    if (!TextUtils.isEmpty(activityParam.toastText)) {
      showTextToast(activityParam.toastText, Toast.LENGTH_LONG);
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.ac_activity_menu, menu);
    clearMenuItem = menu.findItem(R.id.clear);
    // The clear item starts visible only when text is already present, for example after
    // restoration.
    clearMenuItem.setVisible(searchEdit.getText().length() > 0);
    return true;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    dataSource.analyticsTracker.logAction("StopSelect", "StopSelect", "OnTap:Action", "Autocomplete");

    requestLocationIfNeeded();
    // Header rows shift list positions, so the header count is subtracted to get the adapter
    // index.
    position = position - listView.getHeaderViewsCount();
    AcItem item = (AcItem) adapter.getItem(position);
    String name = item.name;
    // The user's own location is passed on as rounded coordinates
    if ((AcItem.getLat(item) != 0) && (AcItem.getLng(item) != 0)) {
      if (name.startsWith(getResources().getString(R.string.fj_param_my_location))) {
        double lat = Math.round(AcItem.getLat(item) * 1000000) / 1000000.0;
        double lng = Math.round(AcItem.getLng(item) * 1000000) / 1000000.0;
        name = "#loc: " + lat + " " + lng;
      }
    }
    ParcelableResult.setParcelableResult(this, new AcActivityResult(activityParam,
        new CrwsPlaces.CrwsObjectName(name, false), AcItem.getLat(item), AcItem.getLng(item),
        activityParam.isFrom && AcItem.getSuggestionType(item) == 2));
    finish();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.clear) {
      searchEdit.setText("");
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Removes the refresh runnable only under the same conditions in which onResume started it.
    if (!activityParam.isForDepartures) {
      if (activityParam.isFrom && activityParam.canShowMyLoc) {
        handler.removeCallbacks(myLocationTask);
      }
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (!activityParam.isForDepartures) {
      if (activityParam.isFrom && activityParam.canShowMyLoc) {
        myLocationTask.run();
      }
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending flags come from the task fragment at save time; onCreate uses them to decide
    // what to re-request.
    outState.putParcelable("cz.aldetor.cpsk.activity.AcActivity", new SavedState(searchEdit.getText().toString(),
        items, listView.getFirstVisiblePosition(), getTaskFragment().containsTask("TASK_GET_SUGGS_OFFLINE", null),
        getTaskFragment().containsTask("TASK_GET_SUGGS_ONLINE", null)));
  }

  @Override
  public final void onTaskCompleted(String id, TaskResult result, Bundle extras) {
    // Offline result: a new list is built from scratch. It starts with the my-location row when
    // picking a start with empty text and a valid last location.
    if (id.equals("TASK_GET_SUGGS_OFFLINE")) {
      ArrayList newItems = new ArrayList();
      HashSet uniqueItems = new HashSet();
      if (result.isValidResult()) {
        CppAcAlgClasses.CppAcGetSuggestionsResult params = (CppAcAlgClasses.CppAcGetSuggestionsResult) result;
        params.getSuggestions().size();
        // Set the first time a suggestion of another type appears, so the local matches are
        // inserted only once, even when the mask is empty.
        boolean inputEnabled = false;
        if (!activityParam.isForDepartures) {
          if (activityParam.isFrom && activityParam.canShowMyLoc && searchEdit.getText().length() == 0 &&
              getPlayServicesFragment().getLastLocation(this).point.isValid()) {
            addMyLocation(newItems, uniqueItems);
          }
        }
        for (Object suggestionEntry : params.getSuggestions()) {
          CppAcAlgClasses.CppAcSuggestion item = (CppAcAlgClasses.CppAcSuggestion) suggestionEntry;
          int type = item.getType();
          // Matching saved journeys and departures go before the first suggestion that is not a station or region
          if (type != 2 && type != 1 && !inputEnabled) {
            String queryMask = searchEdit.getText().toString();
            // Local matches are added only for a non-empty mask and when the previously shown list
            // (items, not newItems) was below maxItems.
            if (queryMask != null && !queryMask.isEmpty() && items.size() < maxItems) {
              items.size();
              // Stops any in-flight suggestion task so it cannot overwrite the list being built.
              cancelPendingTasks();
              // The normalized mask holds only lowercase letters, digits and single spaces, so it
              // can be embedded in the patterns used by the find methods.
              queryMask = normalize(queryMask);
              if (!activityParam.isForDepartures) {
                ArrayList fjParams = findFjMatches(queryMask, dataSource.getSyncManager().getFavorites());
                fjParams.size();
                ArrayList fjParamsHist = findFjMatches(queryMask, dataSource.getSyncManager().getHistory());
                fjParamsHist.size();
                WatchedJourneysDb journeyStore = dataSource.getJourneyStore();
                ImmutableList watchedParams;
                // The watched journeys are copied under the store's lock, and matching then runs
                // on the snapshot outside it.
                synchronized (journeyStore) {
                  ArrayList fjParamList = new ArrayList();
                  for (Object journey : journeyStore.getItems()) {
                    fjParamList.add(((WatchedJourneysDb.WatchedJourney) journey).getFjParam());
                  }
                  watchedParams = ImmutableList.copyOf(fjParamList);
                }
                ArrayList journeyParams = findFjMatches(queryMask, watchedParams);
                journeyParams.size();
                addFromTimetableObjects(fjParams, 4, newItems, uniqueItems);
                addFromTimetableObjects(fjParamsHist, 5, newItems, uniqueItems);
                addFromTimetableObjects(journeyParams, 4, newItems, uniqueItems);
              } else {
                ArrayList fdParams = findFdMatches(queryMask, dataSource.getDbHelper().getFavorites());
                fdParams.size();
                ArrayList fdParamsHist = findFdMatches(queryMask, dataSource.getDbHelper().getHistory());
                fdParamsHist.size();
                addFromTimetableObjects(fdParams, 4, newItems, uniqueItems);
                addFromTimetableObjects(fdParamsHist, 5, newItems, uniqueItems);
              }
              newItems.size();
            }
            inputEnabled = true;
          }
          int imgId = CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, item.getListId(), null);
          Context baseContext = getBaseContext();
          String country = app.ui.AppUtils.describeLocation(item.getFlags(), baseContext, imgId);
          // Bit 2 of the flags, together with a non-empty city, appends the city in parentheses,
          // for example "Name (City)".
          if ((item.getFlags() & 2) != 0 && !item.getCity().isEmpty()) {
            country = country + " (" + item.getCity() + ")";
          }
          // The country is passed only when non-empty, the district only when hasBit16 holds and
          // it is non-empty; the list id goes in as text.
          String compoundName = CrwsPlaces.CrwsObjectName.createCompoundName(item.getName(),
              !item.getCountry().isEmpty() ? item.getCountry() : null,
              app.ui.AppUtils.hasBit16(item.getFlags()) && !item.getDistrict().isEmpty()
                  ? item.getDistrict() : null,
              String.valueOf(item.getListId()));
          // Offline rows keep the suggestion's own type as suggestionType, so onItemClick can
          // later check for type 2; iconId is -1.
          addItem(newItems, uniqueItems, compoundName, item.getLocPoint().latitude, item.getLocPoint().longitude, country, imgId,
              app.ui.AppUtils.describeCategories(getBaseContext(), item.getFlags()),
              ImmutableList.copyOf(app.ui.AppUtils.toTypeCodes(item.getTrTypeIdFlags())),
              CrwsPlaces.CrwsObjectName.createCountryAndRegionShortcuts(getBaseContext(), item.getFlags(),
                  item.getCountry(), item.getDistrict()),
              item.getListId(), item.getType(), -1);
        }
        // With an empty mask and room left, whole saved records fill the list without pattern
        // matching.
        if (params.getParam().getMask().isEmpty() && newItems.size() < maxItems) {
          ArrayList paramRecs;
          ArrayList paramSRecs;
          if (!activityParam.isForDepartures) {
            paramRecs = new ArrayList(dataSource.getSyncManager().getFavorites());
            paramSRecs = new ArrayList(dataSource.getSyncManager().getHistory());
            ArrayList paramSavedRecs = new ArrayList();
            for (Object journey : dataSource.getJourneyStore().getItems()) {
              paramSavedRecs.add(((WatchedJourneysDb.WatchedJourney) journey).getFjParam());
            }
            addFromFjParams(paramRecs, 4, newItems, uniqueItems);
            addFromFjParams(paramSRecs, 5, newItems, uniqueItems);
            addFromFjParams(paramSavedRecs, 4, newItems, uniqueItems);
          } else {
            paramRecs = new ArrayList(dataSource.getDbHelper().getFavorites());
            paramSRecs = new ArrayList(dataSource.getDbHelper().getHistory());
            // Departure records contribute only their start stop: favorites tagged 4, history
            // tagged 5.
            for (FdParamsDb.FdParam data : (ArrayList<FdParamsDb.FdParam>) paramRecs) {
              if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
                CrwsPlaces.CrwsTimetableObjectInfo from = data.from;
                addItem(newItems, uniqueItems, from.getItem().getName(), 0, 0, from.getType(),
                    CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, from.getItem().getListId(), from),
                    from.getTrCategory(), from.getTrTypeId(),
                    CrwsPlaces.CrwsObjectName.getRegion(from.getItem().getName()),
                    from.getItem().getListId(), 4, from.getIconId());
              }
            }
            for (FdParamsDb.FdParam data : (ArrayList<FdParamsDb.FdParam>) paramSRecs) {
              if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
                CrwsPlaces.CrwsTimetableObjectInfo from = data.from;
                addItem(newItems, uniqueItems, from.getItem().getName(), 0, 0, from.getType(),
                    CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, from.getItem().getListId(), from),
                    from.getTrCategory(), from.getTrTypeId(),
                    CrwsPlaces.CrwsObjectName.getRegion(from.getItem().getName()),
                    from.getItem().getListId(), 5, from.getIconId());
              }
            }
          }
        }
        // The offline suggestions are the list for the current mask: they replace the one shown
        // (a longer mask gives a shorter list).
        adapter.addItems(newItems);
        items = ImmutableList.copyOf(newItems);
        // With a short list, an empty mask asks for most-used suggestions and any other mask goes
        // online. A full list only refreshes the hint.
        if (items.size() < maxItems) {
          if (TextUtils.isEmpty(params.getParam().getMask())) {
            cancelPendingTasks();
            // The mask is a single space. The direction code is 2 for a departures start, 0 for
            // another start, and 1 otherwise, matching requestSuggestionsOffline.
            CppAcAlgClasses.CppAcGetSuggestionsParam param = new CppAcAlgClasses.CppAcGetSuggestionsParam(
                activityParam.algId, " ",
                (activityParam.isFrom ? (activityParam.isForDepartures ? 2 : 0) : 1), LocPoint.INVALID, maxItems,
                "", "", 0);
            getTaskFragment().executeTask("TASK_GET_MOST_USED_SUGGS_OFFLINE", param, null, true, null);
          } else {
            requestSuggestionsOnline(params.getParam().getMask());
          }
        } else {
          showHintIfNeeded();
        }
      } else {
        // A failed offline query leaves the current list as is and shows the error as a short
        // toast.
        showTextToast(result.getError().getMsg(dataSource), Toast.LENGTH_SHORT);
      }
    } else if (id.equals("TASK_GET_SUGGS_ONLINE")) {
      if (result.isValidResult()) {
        CrwsAutocomplete.CrwsSearchTimetableObjectResult autocompleteResult =
            (CrwsAutocomplete.CrwsSearchTimetableObjectResult) result;
        // Online results are appended after the current items. The dedup set is seeded with the
        // names already shown, so repeats are dropped, and addItem still caps the total at
        // maxItems.
        ArrayList newItems = new ArrayList(items);
        HashSet uniqueItems = new HashSet();
        for (AcItem oldItem : (ArrayList<AcItem>) newItems) {
          uniqueItems.add(oldItem.name.toLowerCase());
        }
        for (Object entry : autocompleteResult.getItems()) {
          CrwsPlaces.CrwsTimetableObjectInfo data = (CrwsPlaces.CrwsTimetableObjectInfo) entry;
          String compoundName = CrwsPlaces.CrwsObjectName.createCompoundName(data.getItem().getName(), null, null,
              String.valueOf(data.getItem().getListId()));
          // Coordinates come from getCoorX and getCoorY as lat and lng. Online rows use
          // suggestionType 0 and take imgId from the object rather than from a list id.
          addItem(newItems, uniqueItems, compoundName, data.getCoorX(), data.getCoorY(), data.getType(),
              CrwsPlaces.CrwsTimetableObjectInfo.getImgId(false, 0, data), data.getTrCategory(), data.getTrTypeId(),
              CrwsPlaces.CrwsObjectName.getRegion(compoundName), data.getItem().getListId(), 0,
              data.getIconId());
        }
        // Only the new tail goes to the adapter; with 6 shown items and 4 accepted, that is
        // subList(6, 10).
        adapter.addItems(newItems.subList(items.size(), newItems.size()));
        items = ImmutableList.copyOf(newItems);
      } else {
        // On failure the adapter shows its error state and the list is kept.
        adapter.showError(true);
      }
      showHintIfNeeded();
      // Stops the refresh indicator whatever the outcome.
      refreshLayout.setRefreshing(false);
    } else if (id.equals("TASK_GET_MOST_USED_SUGGS_OFFLINE")) {
      if (result.isValidResult()) {
        CppAcAlgClasses.CppAcGetSuggestionsResult params = (CppAcAlgClasses.CppAcGetSuggestionsResult) result;
        // Same append pattern as the online branch: existing names seed the dedup set, and only
        // the new tail reaches the adapter.
        ArrayList newItems = new ArrayList(items);
        HashSet uniqueItems = new HashSet();
        for (AcItem oldItem : (ArrayList<AcItem>) newItems) {
          uniqueItems.add(oldItem.name.toLowerCase());
        }
        for (Object suggestionEntry : params.getSuggestions()) {
          CppAcAlgClasses.CppAcSuggestion cppAcSuggestion = (CppAcAlgClasses.CppAcSuggestion) suggestionEntry;
          int imgId = CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, cppAcSuggestion.getListId(), null);
          Context baseContext = getBaseContext();
          String country = app.ui.AppUtils.describeLocation(cppAcSuggestion.getFlags(), baseContext, imgId);
          if ((cppAcSuggestion.getFlags() & 2) != 0 && !cppAcSuggestion.getCity().isEmpty()) {
            country = country + " (" + cppAcSuggestion.getCity() + ")";
          }
          String compoundName = CrwsPlaces.CrwsObjectName.createCompoundName(cppAcSuggestion.getName(),
              !cppAcSuggestion.getCountry().isEmpty() ? cppAcSuggestion.getCountry() : null,
              app.ui.AppUtils.hasBit16(cppAcSuggestion.getFlags()) && !cppAcSuggestion.getDistrict().isEmpty()
                  ? cppAcSuggestion.getDistrict() : null,
              String.valueOf(cppAcSuggestion.getListId()));
          addItem(newItems, uniqueItems, compoundName, cppAcSuggestion.getLocPoint().latitude,
              cppAcSuggestion.getLocPoint().longitude, country, imgId,
              app.ui.AppUtils.describeCategories(getBaseContext(), cppAcSuggestion.getFlags()),
              ImmutableList.copyOf(app.ui.AppUtils.toTypeCodes(cppAcSuggestion.getTrTypeIdFlags())),
              CrwsPlaces.CrwsObjectName.createCountryAndRegionShortcuts(getBaseContext(),
                  cppAcSuggestion.getFlags(), cppAcSuggestion.getCountry(), cppAcSuggestion.getDistrict()),
              cppAcSuggestion.getListId(), cppAcSuggestion.getType(), -1);
        }
        adapter.addItems(newItems.subList(items.size(), newItems.size()));
        items = ImmutableList.copyOf(newItems);
      }
      showHintIfNeeded();
    }
  }

  /**
   * Cancels all three suggestion tasks, so starting any request leaves only that one in flight.
   */
  public final void cancelPendingTasks() {
    getTaskFragment().cancelTask("TASK_GET_SUGGS_OFFLINE", null);
    getTaskFragment().cancelTask("TASK_GET_SUGGS_ONLINE", null);
    getTaskFragment().cancelTask("TASK_GET_MOST_USED_SUGGS_OFFLINE", null);
  }

  /**
   * Matches the start stops of departure records from the same timetable against three
   * case-insensitive patterns. With mask "ce st", exactMatch is "ce st.*", startMatch is "ce.*
   * st.*" and middleMatch is ".* ce st.*". So "central station" matches through startMatch, and
   * "old station" would match mask "station" through middleMatch.
   */
  public final ArrayList findFdMatches(String queryMask, ImmutableList dataList) {
    ArrayList resultList = new ArrayList();
    Pattern exactMatch = Pattern.compile(queryMask + ".*", Pattern.CASE_INSENSITIVE);
    Pattern startMatch = Pattern.compile(queryMask.replace(" ", ".* ") + ".*", Pattern.CASE_INSENSITIVE);
    Pattern middleMatch = Pattern.compile(".* " + queryMask + ".*", Pattern.CASE_INSENSITIVE);
    for (Object entry : dataList) {
      FdParamsDb.FdParam data = (FdParamsDb.FdParam) entry;
      if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
        normalize(data.from.getItem().getName());
        addMatchingInfo(data.from, exactMatch, startMatch, middleMatch, resultList);
      }
    }
    resultList.size();
    return resultList;
  }

  /**
   * Same matching as findFdMatches, applied to journey records. The first pass, run only when a
   * start is set, collects destinations of journeys that began there; the second pass collects
   * each start, non-empty via and destination. The result can hold repeats, and addItem removes
   * them later.
   */
  public final ArrayList findFjMatches(String queryMask, ImmutableList dataList) {
    ArrayList resultList = new ArrayList();
    Pattern exactMatch = Pattern.compile(queryMask + ".*", Pattern.CASE_INSENSITIVE);
    Pattern startMatch = Pattern.compile(queryMask.replace(" ", ".* ") + ".*", Pattern.CASE_INSENSITIVE);
    Pattern middleMatch = Pattern.compile(".* " + queryMask + ".*", Pattern.CASE_INSENSITIVE);
    if (!TextUtils.isEmpty(activityParam.from)) {
      for (Object entry : dataList) {
        FjParamsDb.FjParam data = (FjParamsDb.FjParam) entry;
        if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
          if (AppUtils.objectsEqual(data.from.getItem().getName(), activityParam.from)) {
            addMatchingInfo(data.to, exactMatch, startMatch, middleMatch, resultList);
          }
        }
      }
    }
    for (Object entry : dataList) {
      FjParamsDb.FjParam data = (FjParamsDb.FjParam) entry;
      FjParamsDb.FjExtParam extParam = data.extParam;
      if (AppUtils.equalsIgnoreCaseSafe(data.combId, activityParam.algId.getTtId())) {
        normalize(data.from.getItem().getName());
        addMatchingInfo(data.from, exactMatch, startMatch, middleMatch, resultList);
        if (!TextUtils.isEmpty(extParam.via.getItem().getName())) {
          addMatchingInfo(extParam.via, exactMatch, startMatch, middleMatch, resultList);
        }
        addMatchingInfo(data.to, exactMatch, startMatch, middleMatch, resultList);
      }
    }
    resultList.size();
    return resultList;
  }

  /**
   * The stored name is normalized like the mask, so accents, punctuation and case do not affect
   * the match.
   */
  public static void addMatchingInfo(CrwsPlaces.CrwsTimetableObjectInfo data, Pattern exactMatch, Pattern startMatch,
                                     Pattern middleMatch, ArrayList itemList) {
    data.getItem().getName();
    String name = normalize(data.getItem().getName());
    Matcher exactMatcher = exactMatch.matcher(name);
    Matcher startMatcher = startMatch.matcher(name);
    Matcher middleMatcher = middleMatch.matcher(name);
    if (exactMatcher.matches() || startMatcher.matches() || middleMatcher.matches()) {
      itemList.add(data);
    }
  }

  /**
   * Lowercases, strips accents, turns each character that is not a letter or digit into a space,
   * then trims and collapses runs of spaces. "Main St.-North, 2" becomes "main st north 2".
   */
  public static String normalize(String text) {
    text = AppUtils.stripAccents(text.toLowerCase());
    text = text.replaceAll("[^a-zA-Z0-9]", " ").trim().replaceAll(" +", " ");
    return text;
  }

  /**
   * Cancels pending tasks first, so a fast typist only gets the result for the latest mask.
   */
  public final void requestSuggestionsOffline(String mask) {
    cancelPendingTasks();
    CppAcAlgClasses.CppAcGetSuggestionsParam param = new CppAcAlgClasses.CppAcGetSuggestionsParam(
        activityParam.algId, mask, (activityParam.isFrom ? (activityParam.isForDepartures ? 2 : 0) : 1),
        myLocation, maxItems, "", "", 0);
    getTaskFragment().executeTask("TASK_GET_SUGGS_OFFLINE", param, null, true, null);
  }

  public final void requestSuggestionsOnline(String mask) {
    cancelPendingTasks();
    // A mask that already contains ';' is treated as carrying coordinates, so the current location
    // is not appended.
    boolean hasLatLon = mask.contains(";");
    // With a valid location, "§loc: " plus the latitude and longitude separated by "; " is
    // appended to the mask.
    if (myLocation != null && !myLocation.equals(LocPoint.INVALID) && !hasLatLon) {
      mask = mask + "\u00a7loc: " + LocPoint.formatCoordinate(myLocation.getLatitude()) + "; "
          + LocPoint.formatCoordinate(myLocation.getLongitude());
    }
    // The length check runs after the location is appended, so a 2-letter mask is still sent when
    // a location is known but dropped when none is. Earlier tasks were already cancelled above.
    if (mask.length() < 3) {
      return;
    }
    // The mode argument is 3 for departures and 0 otherwise; the result count is maxItems.
    CrwsAutocomplete.CrwsSearchTimetableObjectParam param = new CrwsAutocomplete.CrwsSearchTimetableObjectParam(
        activityParam.algId.getTtId(), activityParam.isForDepartures ? 3 : 0,
        mask, 508, 256469, this.maxItems);
    getTaskFragment().executeTask("TASK_GET_SUGGS_ONLINE", param, null, true, null);
  }

  /**
   * Picks the row icon from imgId, using a mapping separate from getIconResource. Case 5 looks
   * through the item's transport type ids with suggestionTypeIds: for trTypeId [300, 302] the
   * outer loop hits 302 first, at index 0, so suggestionIconIds[0] is returned. Without a match it
   * falls back to the same drawable as case 4.
   */
  public final int iconForItem(AcItem result) {
    switch (AcItem.getImgId(result)) {
      case 110:
        return 2131165629;
      case 1:
        return 2131165639;
      case 2:
        return 2131165640;
      case 3:
        return 2131165641;
      case 4:
        return 2131165630;
      case 5:
        if (AcItem.getTrTypeId(result) != null && !AcItem.getTrTypeId(result).isEmpty()) {
          for (int i = 0; i < suggestionTypeIds.length; i++) {
            for (int j = 0; j < AcItem.getTrTypeId(result).size(); j++) {
              if (suggestionTypeIds[i] == ((Integer) AcItem.getTrTypeId(result).get(j)).intValue()) {
                return suggestionIconIds[i];
              }
            }
          }
        }
        return 2131165630;
      case 6:
        return 2131165633;
      case 7:
        return 2131165634;
      case 8:
        return 2131165627;
      case 9:
        return 2131165628;
      case 10:
        return 2131165638;
      default:
        return 2131165636;
    }
  }

  /**
   * Runs only on start selection. Location is considered on through LocationManager on API 28 and
   * above, and through the LOCATION_MODE setting below that. If location is off or fine-location
   * permission is missing, countS in the settings is incremented and saved right away.
   */
  public final void requestLocationIfNeeded() {
    if (activityParam.isFrom) {
      boolean locationEnabled = false;
      if (Build.VERSION.SDK_INT >= 28) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationEnabled = manager.isLocationEnabled();
      } else {
        locationEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
      }
      if (!locationEnabled || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        SessionPrefs pref = dataSource.getSettings();
        pref.countS++;
        pref.save();
      }
    }
  }
}

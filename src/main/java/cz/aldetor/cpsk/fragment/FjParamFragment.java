package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.fragment.MainFragment;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb.FjParam;
import cz.aldetor.cpsk.dialog.WaitingForLocationDialog;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.view.CustomScrollView;

/**
 * The journey search form of the Journeys tab: From and To places, over the favourites and
 * history of past searches. The places can be names typed or picked, or the phone's location
 * ("My location"), which MainActivity keeps up to date while the form is shown.
 */
public class FjParamFragment extends MainFragment
{
	public static final String PROGRESS_KEY = "FjParamFragment.PROGRESS";

	public AppSession appContext;
	public Context context;

	public CustomScrollView scrollView;
	public Button fromView;
	public Button toView;
	public View searchButton;
	public ViewGroup favHistGroup;
	public View favItemsHeader;
	public RecyclerView favoritesList;

	public WaitingForLocationDialog locationDialog;
	public String combId;

	public CrwsObjectName from = CrwsObjectName.DEFAULT;
	public CrwsObjectName to = CrwsObjectName.DEFAULT;
	public boolean fromIsLocation;
	public boolean toIsLocation;
	public double currentLat;
	public double currentLng;

	/** A search waiting for the view, with the param it runs (from a launcher shortcut). */
	public boolean pendingSearch;
	public FjParam restoredParam;
	/** Names set while the fragment was not added, applied when its view is made. */
	public boolean pendingClear;
	public String pendingDescription;
	/** Keeps the form as it is on the next start, for a shortcut that reopens the last search. */
	public boolean skipReload;
	public boolean backTicketMode;

	/**
	 * With dontAskForIntentFromShortcut false, a new fragment asks MainActivity to handle the
	 * shortcut that opened it, as FdParamFragment does.
	 */
	public static FjParamFragment newInstance(boolean dontAskForIntentFromShortcut)
	{
		Bundle args = new Bundle();
		args.putBoolean("dontAskForIntentFromShortcut", dontAskForIntentFromShortcut);
		FjParamFragment fragment = new FjParamFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public String getEventCategory()
	{
		return "Journeys";
	}

	@Override
	public String getScreenTag()
	{
		return "Journeys";
	}

	@Override
	public int getTitleRes()
	{
		return R.string.title_journeys;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = BaseTaskHost.instance;
		backTicketMode = getArguments() != null && !getArguments().getBoolean("dontAskForIntentFromShortcut", true);
		if (savedInstanceState != null)
		{
			SavedState state = savedInstanceState.getParcelable(SavedState.class.getName());
			if (state != null)
			{
				from = state.from;
				to = state.to;
				fromIsLocation = state.fromIsLocation;
				toIsLocation = state.toIsLocation;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fj_param_fragment, container, false);
		scrollView = (CustomScrollView) view.findViewById(R.id.scroll_view);
		fromView = (Button) view.findViewById(R.id.btn_from);
		toView = (Button) view.findViewById(R.id.btn_to);
		searchButton = view.findViewById(R.id.btn_search);
		favHistGroup = (ViewGroup) view.findViewById(R.id.root_fav_hist);
		favItemsHeader = view.findViewById(R.id.txt_fav_items);
		favoritesList = (RecyclerView) view.findViewById(R.id.rv_fj_favorites);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = getContext();
		if (combId == null && appContext != null)
			combId = appContext.getSettings().combId;
		if (pendingClear)
		{
			pendingClear = false;
			resetFormWithNames(from, to, pendingDescription);
		}
		else if (pendingSearch && restoredParam != null)
			resetFormWithNames(new CrwsObjectName(restoredParam.getFrom3().getName(), false), new CrwsObjectName(restoredParam.getTo2().getName(), false), null);
		else
			updateNames();
		pendingSearch = false;
		// A fragment opened by a launcher shortcut lets MainActivity apply the shortcut's extras.
		if (!getArguments().getBoolean("dontAskForIntentFromShortcut", true) && getActivity() instanceof MainActivity)
		{
			try
			{
				((MainActivity) getActivity()).handleShortcutIntent();
			}
			catch (org.json.JSONException e)
			{
				// A malformed shortcut parameter leaves the form as it is
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(SavedState.class.getName(), new SavedState(from, to, fromIsLocation, toIsLocation));
	}

	/**
	 * Fills the form with new places and forgets any location choice.
	 */
	public void resetFormWithNames(CrwsObjectName from, CrwsObjectName to, String description)
	{
		this.from = from != null ? from : CrwsObjectName.DEFAULT;
		this.to = to != null ? to : CrwsObjectName.DEFAULT;
		fromIsLocation = false;
		toIsLocation = false;
		pendingDescription = description;
		updateNames();
		if (scrollView != null)
			scrollView.post(new app.connect.DelayedTabSelect(this, 0, 10));
	}

	public String getFromText()
	{
		return fromView != null ? fromView.getText().toString() : (from != null ? from.getName() : "");
	}

	public void setFromName(boolean isLocation, CrwsObjectName name, boolean swap)
	{
		fromIsLocation = isLocation;
		from = name;
		updateNames();
	}

	public void setToName(boolean isLocation, CrwsObjectName name)
	{
		toIsLocation = isLocation;
		to = name;
		updateNames();
	}

	/**
	 * Shows the stored places in the From and To buttons; an empty place shows the hint.
	 */
	public final void updateNames()
	{
		if (fromView != null)
			fromView.setText(from == null || TextUtils.isEmpty(from.getName()) ? getString(R.string.fj_param_from) : from.getName());
		if (toView != null)
			toView.setText(to == null || TextUtils.isEmpty(to.getName()) ? getString(R.string.fj_param_to) : to.getName());
	}

	/**
	 * Called when the saved searches changed elsewhere (migration, server prefs).
	 */
	public void refreshHistory()
	{
		if (favoritesList != null && favoritesList.getAdapter() != null)
			favoritesList.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Called when the passengers changed on the server; the form shows them through its
	 * passenger line, built again here.
	 */
	public void refreshPassengers()
	{
		updateNames();
	}

	/**
	 * The form as it was when the state was saved.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator CREATOR = new FjParamSavedStateCreator();

		public final CrwsObjectName from;
		public final CrwsObjectName to;
		public final boolean fromIsLocation;
		public final boolean toIsLocation;

		public SavedState(CrwsObjectName from, CrwsObjectName to, boolean fromIsLocation, boolean toIsLocation)
		{
			this.from = from;
			this.to = to;
			this.fromIsLocation = fromIsLocation;
			this.toIsLocation = toIsLocation;
		}

		public SavedState(ParcelReader in)
		{
			from = (CrwsObjectName) in.readObject(CrwsObjectName.CREATOR);
			to = (CrwsObjectName) in.readObject(CrwsObjectName.CREATOR);
			fromIsLocation = in.readBoolean();
			toIsLocation = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(from, flags);
			out.write(to, flags);
			out.write(fromIsLocation);
			out.write(toIsLocation);
		}
	}

	/**
	 * What the place autocomplete was opened for: the field (0 From, 1 To, 2 Via) and its text.
	 */
	public static class AcActivityData extends ApiParcelable
	{
		public static final ApiCreator CREATOR = new AcActivityDataCreator2();

		public final int field;
		public final String text;

		public AcActivityData(int field, String text)
		{
			this.field = field;
			this.text = text;
		}

		public AcActivityData(ParcelReader in)
		{
			field = in.readInt();
			text = in.readOptString();
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(field);
			out.writeOpt(text);
		}
	}
}

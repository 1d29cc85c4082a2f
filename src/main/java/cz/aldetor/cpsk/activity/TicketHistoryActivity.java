/*
 * Shows the user's ticket history as a list of journey rows, with a collapsible header that shows
 * the logged-in user or a login prompt. On first creation it shows the tickets stored in the local
 * history database, then refreshes from the server through the task "TASK_GET_TICKET_HISTORY".
 * Pulling down loads older tickets through "TASK_GET_OLDER_TICKETS". Both results arrive in
 * onTaskCompleted, which replaces or prepends to the shared `tickets` list. It rebuilds rows with
 * buildItems, which merges tickets sharing a connection, reference time and class into one row,
 * and hands them to the adapter. buildItems fills rowCount, todayPosition and ticketIdPosition,
 * and showItems reads them to pick where to scroll. On recreation, scroll position and the last
 * refreshed user id go into the Bundle, while the tickets are parked in AppSession.
 */
package cz.aldetor.cpsk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.circlegate.roboto.RobotoTextView;
import com.google.a.b.m;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.helpers.TimeFormatUtils;
import display.DisplayUtils;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.db.TicketsHistoryDb;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetTicketHistoryParam;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetTicketHistoryResult;
import cz.aldetor.cpsk.lib.adapter.base.LoadMoreAdapter;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataReader;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataWriter;
import cz.aldetor.cpsk.lib.base.DataChangeReceivers;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskInterfaces.TaskListener;
import cz.aldetor.cpsk.lib.task.TaskInterfaces.TaskResult;
import cz.aldetor.cpsk.lib.utils.ViewUtils;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.lib.view.PaddedListView;
import cz.aldetor.cpsk.lib.view.ScrollListeners;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements TaskListener so the task fragment delivers the results of both history tasks to
 * onTaskCompleted, including results of tasks started before a recreation.
 */
public class TicketHistoryActivity extends BaseActivityWithActionBar implements TaskListener {
    /**
     * Bundle key for SavedState; the class name keeps it from clashing with keys the base activity
     * may write.
     */
    protected static final String SAVED_STATE_KEY = TicketHistoryActivity.class.getName();

	private CustomListView ticketList;
	private RobotoTextView nameText, mailText, noHistoryText;
	private View rootHeader, shadowView, fakeBarView;

	private AppSession appState;

	private SwipeRefreshLayout swipeRefreshLayout;

	private TicketListAdapter ticketAdapter;

	/**
	 * Refreshed from the refresh layout on every global layout pass, together with
	 * scrollThreshold.
	 */
	int progressBarHeight;

    /**
     * Distance the header and its shadow slide up when hidden; restore and scroll-to-row code also
     * subtract it from row offsets.
     */
    int lineHeight;
    private Animator headerAnimator;
    private boolean headerAnimEnabled = true;
    /**
     * Offset of the first visible row that switches the header: below it the header hides, above
     * it (on row 0) it returns. It stays 0 until the first layout pass has run.
     */
    int scrollThreshold;
	/**
	 * Elapsed-realtime stamp of the last scroll that moved the list away from its top;
	 * canStartAnim blocks the pull animation for 400 ms after it.
	 */
	private long lastScrollTimeMs;
    /**
     * Set when the user taps the refresh menu item; onTaskCompleted reads it to choose between
     * showing a -3 error toast and showing the last update time.
     */
    private boolean mActualizeRequested = false;
    /**
     * User id the shown tickets were fetched for, or "anonymous"; written when a history task
     * completes and restored from SavedState, and compared in onResume to detect a login change.
     */
    private String lastRefreshUserId = "";

    /**
     * Ordered ticket list that row clicks and the shortcut search through to find the index passed
     * to TicketDetailActivity; it is also cached in AppSession for recreation and the detail
     * screen.
     */
    m<EswsBasketTicketsInfo> tickets = m.g();
	/**
	 * Row index of the first row whose last train passes the time check in buildItems; -1 when no
	 * row did. It is reset only when a row is found.
	 */
	private int todayPosition = -1;
	/**
	 * Ticket id from the intent; showItems scrolls to its row once and then clears it, and
	 * recreation clears it so the jump is not repeated.
	 */
	private String ticketIdToOpen;
	/**
	 * Row of ticketIdToOpen as found by buildItems; showItems treats 0 as nothing to scroll to.
	 */
	private int ticketIdPosition = 0;
	private boolean fromPaymentOrRefund;
	private boolean fromShortcut;
	/**
	 * Running row number used by buildItems to fill todayPosition and ticketIdPosition; merged
	 * tickets do not advance it.
	 */
	private int rowCount = 0;

    /**
     * The two extras are read back in onCreate; the "fromShortcut" extra also read there is not
     * set here, so it defaults to false for intents built by this method.
     */
    public static Intent newIntent(Context context, boolean fromPaymentOrRefund, String ticketId) {
        return new Intent(context, TicketHistoryActivity.class)
                .putExtra("fromPaymentOrRefund", fromPaymentOrRefund)
                .putExtra("ticketId", ticketId);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_history);

		setTitle(getResources().getString(R.string.title_activity_tickets));

		if (c() != null) {

			c().b(true);
			c().c(true);
		}
		appState = AppSession.getInstance();

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		// When true, the back button leads to the search screen instead of the previous activity,
		// and the first load does not scroll to today.
		fromPaymentOrRefund = getIntent().getBooleanExtra("fromPaymentOrRefund", false);
		ticketIdToOpen = getIntent().getStringExtra("ticketId");
		// Only honoured on the first-creation path, where showItems is called with skipShortCuts
		// true and may open today's ticket directly.
		fromShortcut = getIntent().getBooleanExtra("fromShortcut", false);

		headerAnimator = null;
        rootHeader = findViewById(R.id.root_header);
        shadowView = findViewById(R.id.shadow_tts);
		fakeBarView = findViewById(R.id.ll_fake_bar);

        nameText = (RobotoTextView) findViewById(R.id.tv_name);
        mailText = (RobotoTextView) findViewById(R.id.tv_mail);
		ticketList = (PaddedListView) findViewById(R.id.list);
		noHistoryText = (RobotoTextView) findViewById(R.id.tv_no_history);

		ticketAdapter = new TicketListAdapter(ticketList);
		ticketList.setAdapter(ticketAdapter);

        // Fetched before the layout listener and scroll listener are installed, because both
        // hide/show animations and restore offsets use it.
        lineHeight = getResources().getDimensionPixelOffset(R.dimen.line_height_large);

        // Recomputed on each global layout pass because the progress bar height is read from the
        // laid-out refresh layout; for example a 48 px bar plus a 4 px tiny margin gives a
        // threshold of 52 px.
        ViewUtils.addOnGlobalLayoutListener(swipeRefreshLayout, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollThreshold = swipeRefreshLayout.getmProgressBarHeight() + getResources().getDimensionPixelOffset(R.dimen.margin_vert_tiny);
                progressBarHeight = swipeRefreshLayout.getmProgressBarHeight();
            }
        });

        ticketList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                           @Override
                                           public void onScrollStateChanged(AbsListView view, int scrollState) {
                                           }

                                           @Override
                                           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                               // Hides the header once the first row's offset drops
                                               // below the threshold, but only if the header is
                                               // visible, no header animation is running, the list
                                               // has rows and hiding is not suppressed during a
                                               // restore; the fake bar disappears at once while
                                               // header and shadow slide up by lineHeight over 120
                                               // ms.
                                               if (ticketList.getFirstVisiblePositionOffset() < scrollThreshold &&
                                                       rootHeader.getVisibility() == View.VISIBLE && headerAnimator == null && ticketList.getCount() > 0 && headerAnimEnabled) {
                                                   AnimatorSet set = new AnimatorSet();
                                                   set.playTogether(
                                                           ObjectAnimator.ofFloat(rootHeader, View.TRANSLATION_Y, -lineHeight),
                                                           ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, -lineHeight)
                                                   );
                                                   fakeBarView.setVisibility(View.GONE);
                                                   set.setDuration(120);
                                                   set.addListener(new AnimatorListenerAdapter() {
                                                       @Override
                                                       public void onAnimationEnd(Animator animation) {
                                                           super.onAnimationEnd(animation);
                                                           // Views become GONE only after the slide, so the
                                                           // show branch below, which requires GONE, cannot
                                                           // start until this hide has finished.
                                                           rootHeader.setVisibility(View.GONE);
                                                           shadowView.setVisibility(View.GONE);
                                                           headerAnimator = null;
                                                       }
                                                   });
                                                   // Stored before start so the many onScroll calls
                                                   // that follow during the same gesture see a running
                                                   // animation and do nothing.
                                                   headerAnimator = set;
                                                   set.start();

                                               } else if (firstVisibleItem == 0 &&
                                                       ticketList.getFirstVisiblePositionOffset() > scrollThreshold && rootHeader.getVisibility() == View.GONE && headerAnimator == null) {
                                                   if (headerAnimator != null) {
                                                       headerAnimator.end();
                                                       headerAnimator = null;
                                                   }
                                                   // Reached only when the list sits at row 0 with an
                                                   // offset above the threshold and the header is fully
                                                   // hidden; the views are made visible first so the
                                                   // slide from -lineHeight back to 0 is seen.
                                                   rootHeader.setVisibility(View.VISIBLE);
                                                   shadowView.setVisibility(View.VISIBLE);
                                                   fakeBarView.setVisibility(View.VISIBLE);
                                                   AnimatorSet set = new AnimatorSet();
                                                   set.playTogether(
                                                           ObjectAnimator.ofFloat(rootHeader, View.TRANSLATION_Y, 0),
                                                           ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, 0)
                                                   );
                                                   set.setDuration(120);
                                                   set.addListener(new AnimatorListenerAdapter() {
                                                       @Override
                                                       public void onAnimationEnd(Animator animation) {
                                                           super.onAnimationEnd(animation);
                                                           // Clearing the animator lets the next hide start;
                                                           // without it the header would stay shown for good.
                                                           headerAnimator = null;
                                                       }
                                                   });
                                                   headerAnimator = set;
                                                   set.start();
                                               }
                                           }
                                       }
        );

		// Tapping the header opens login or logout, depending on whether a user is logged in,
		// under request code 9801; onActivityResult refreshes everything when that screen returns
		// RESULT_OK.
		rootHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appState.getCommonDb().getLoggedUser() == null) {
					startActivityForResult(LoginActivity.createIntent(appState.getContext(), appState.getLoginFlags() != 0), 9801);
				} else {
					startActivityForResult(LogoutActivity.createIntent(appState.getContext(), appState.getLoginFlags() != 0), 9801);
				}
			}
		});

		initBaseViews();

		appState.setPendingMessage((String) null);

		lastScrollTimeMs = 0;

		// Scrolls count as "away from top" when the list has passed row 0 or row 0 has moved more
		// than 8 dp above the top; at a density of 2 this is -16 px, so an offset of -20 counts
		// and -10 does not.
		final int minOffset = DisplayUtils.dpToPx(this, -8.0F);
		ticketList.setOnScrollChangedListener(new ScrollListeners.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int newFirstVisPos, int newFirstVisPosOffset, int oldFirstVisPos, int oldFirstVisPos2) {
				if (ticketList.getFirstVisiblePosition() > 0 || ticketList.getFirstVisiblePositionOffset() < minOffset) {
					lastScrollTimeMs = SystemClock.elapsedRealtime();
				}
			}
		});

		// A pull loads older tickets rather than repeating the full refresh; when the adapter will
		// not load, the spinner is stopped by hand and a toast says there are no earlier tickets.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
                // Cleared before trying so a previous failed load does not block this attempt.
                ticketAdapter.setLoadFailed(false);
				if (!ticketAdapter.tryLoadPrevious()) {
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(TicketHistoryActivity.this, R.string.tickets_history_no_prev_tickets, Toast.LENGTH_SHORT).show();
				} else {
                    appState.getAnalytics().sendEvent(getScreenName(), getScreenName(), "Swipe", "", 1);
				}
			}
		});
		swipeRefreshLayout.setOnCanStartAnimListener(new SwipeRefreshLayout.OnCanStartAnimListener() {
			@Override
			public boolean canStartAnim() {
				// For example a last scroll at 10 000 ms and now 10 300 ms gives 300, so the pull
				// animation is refused; at 10 401 ms it is allowed. Math.abs keeps the check
				// working while lastScrollTimeMs is still 0.
				return Math.abs(SystemClock.elapsedRealtime() - lastScrollTimeMs) > 400;
			}
		});

		// After recreation the older-tickets task may still be running in the task fragment, so
		// the spinner is restored to match it.
		swipeRefreshLayout.setRefreshing(getTaskFragment().containsTask("TASK_GET_OLDER_TICKETS", null));

		// First creation shows the locally stored tickets at once, then always starts a server
		// refresh; this is the only call that passes skipShortCuts true.
		if (savedInstanceState == null) {
			if (appState.getTicketHistoryDb().getHistories().size() > 0) {
                noHistoryText.setVisibility(View.GONE);
				List<EswsBasketTicketsInfo> ticketsList = new ArrayList<>();
				Iterator<TicketsHistoryDb.TicketHistory> iterator = appState.getTicketHistoryDb().getHistories().b();
		        while (iterator.hasNext())
		        {
		        	ticketsList.add(iterator.next().getTicket());
		        }
				tickets = m.a(ticketsList);
				showItems(buildItems(tickets, false), !fromPaymentOrRefund, true);
			}
		    refreshAll();

		} else {
            // The Bundle always holds this entry because onSaveInstanceState writes it on every
            // save, so the value is used without a null check.
            final SavedState parcelable = savedInstanceState.getParcelable(SAVED_STATE_KEY);
			ticketIdToOpen = null;
			updateUserInfo();

			// Tickets come from the AppSession cache written in onSaveInstanceState; an empty or
			// missing cache leaves the list at its initial value.
			if (appState.getCachedTickets() != null && !appState.getCachedTickets().isEmpty()) {
                tickets = appState.getCachedTickets();
			}

            lastRefreshUserId = parcelable.lastRefreshUserId;

			if (tickets.size() > 0 ) {
				showItems(buildItems(tickets, false), false, false);

				// Header animation stays off until the posted restore has run, so the scroll that
				// setSelectionFromTop causes does not hide or show the header.
				headerAnimEnabled = false;
				ticketList.post(new Runnable() {
					@Override
					public void run() {
						ticketList.setSelectionFromTop(parcelable.firstVisiblePosition, parcelable.firstVisiblePositionOffset - lineHeight);
						headerAnimEnabled = true;
					}
				});

				// Show header
				if (parcelable.firstVisiblePosition == 0 && parcelable.firstVisiblePositionOffset <= lineHeight + 1 &&
						parcelable.firstVisiblePositionOffset >= scrollThreshold) {
					// The header is shown only when the saved scroll sat on row 0 with an offset
					// between the threshold and lineHeight + 1, that is, when the header was
					// visible at save time.
					rootHeader.setVisibility(View.VISIBLE);
					shadowView.setVisibility(View.VISIBLE);
					fakeBarView.setVisibility(View.VISIBLE);
				}

            } else {
				// With no tickets to restore, the header, fake bar and "no actual tickets" message
				// are shown so the screen is not blank.
				rootHeader.setVisibility(View.VISIBLE);
				shadowView.setVisibility(View.VISIBLE);
				fakeBarView.setVisibility(View.VISIBLE);
				noHistoryText.setVisibility(View.VISIBLE);
				noHistoryText.setText(getString(R.string.tickets_history_no_actual));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 9801 is the login/logout screen opened from the header.
		if (requestCode == 9801 && resultCode == RESULT_OK) {
			refreshAll();
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tickets go to AppSession rather than the Bundle, so SavedState only carries the
        // scroll position and the user id.
        appState.setCachedTickets(tickets);
        outState.putParcelable(SAVED_STATE_KEY, new SavedState(ticketList.getFirstVisiblePosition(), ticketList.getFirstVisiblePositionOffset(), lastRefreshUserId));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While resumed, data-change notifications redraw the rows; onPause unregisters the
        // listener.
        dataChangeListener.register(this, true);

		// Skipped while a history load is in flight, because its completion rewrites
		// lastRefreshUserId and updates the list for the current user.
		if (!getTaskFragment().containsTask("TASK_GET_TICKET_HISTORY", null)) {

			/*
			 * The tickets were loaded as anonymous, but a user is logged in now,
			 * so refresh to obtain the tickets of the logged user
			 */
			if (appState.getCommonDb().getLoggedUser() != null && lastRefreshUserId.equals("anonymous")) {
				refreshAll();
				return;
			}

			/*
			 * The tickets were loaded for a user who is logged out now, so refresh
			 */
			else if (appState.getCommonDb().getLoggedUser() == null && lastRefreshUserId != null && !lastRefreshUserId.equals("anonymous")) {
				refreshAll();
				return;
			}

			/*
			 * If the user has changed, the tickets may not be correct. Thus, we must start a refresh.
			 */
			else if (appState.getCommonDb().getLoggedUser() != null && lastRefreshUserId != null && !appState.getCommonDb().getLoggedUser().getId().equals(lastRefreshUserId)) {
				refreshAll();
				return;
			}
		}
        // Reached when no refresh was started; refreshAll calls updateUserInfo itself, which is
        // why each branch above returns early.
        updateUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataChangeListener.unregister(this);
    }

    /**
     * Removes the top margin that showCheckHint adds, putting the header back in its normal place.
     */
    @Override
	public void onHintHidden(int id) {
		// hide message
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootHeader.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
	}

    @Override
    public void onHintClosed(int id) {
        // hide message
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootHeader.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
    }

	/**
	 * Pushes the header down by lineHeight to make room for the hint, but only when the common
	 * database still allows hint 256; onHintHidden and onHintClosed undo the margin.
	 */
	public void showCheckHint() {
		if (appState.getCommonDb().shouldShowHint(256)) {
			// show message
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootHeader.getLayoutParams();
			lp.setMargins(0, lineHeight, 0, 0);
			showHint(256, getResources().getString(R.string.code_for_check_hint));
		}
	}

    /**
     * Created with the activity before onCreate runs; it reads ticketAdapter only when notified,
     * by which time onCreate has set it.
     */
    private final DataChangeReceivers.DataChangeReceiver dataChangeListener = new DataChangeReceivers.DataChangeReceiver() {
        @Override
        public void onDataChanged() {
            ticketAdapter.notifyDataSetChanged();
        }
    };

	/**
	 * Updates the header first so the user shown matches the account the reload below requests
	 * tickets for.
	 */
	public void refreshAll() {
			updateUserInfo();
			loadTicketHistory();
	}

	/**
	 * With no logged user the header shows the login prompt and hides the e-mail line; otherwise
	 * it shows the full name and e-mail.
	 */
	public void updateUserInfo() {
		if (appState.getCommonDb().getLoggedUser() == null) {
			nameText.setText(R.string.login_normal);
			mailText.setVisibility(View.GONE);
		} else {
			nameText.setText(appState.getCommonDb().getLoggedUser().getFirstName() + " " + appState.getCommonDb().getLoggedUser().getLastName());
			mailText.setText(appState.getCommonDb().getLoggedUser().getEmailText(this));
			mailText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels both history tasks first, so an older-tickets result cannot land on top of a full
	 * reload. The user id sent, or "anonymous", is the same value onTaskCompleted stores in
	 * lastRefreshUserId.
	 */
	public void loadTicketHistory() {
		swipeRefreshLayout.setEnabled(true);
		// Swipe is re-enabled here because an empty older-tickets result disables it.
		swipeRefreshLayout.setRefreshing(true);
		cancelTasks();
		EswsGetTicketHistoryParam param = new EswsGetTicketHistoryParam(
                appState.getCommonDb().getLoggedUser() != null ? appState.getCommonDb().getLoggedUser().getId() : "anonymous",
				appState.getClientId(),
				10000,
				3,
				new org.b.a.c_2(System.currentTimeMillis()).f(1),
				0,
				false,
				true,
				true,
				true
		);
		// The result comes back through onTaskCompleted under the same task name.
		getTaskFragment().executeTask("TASK_GET_TICKET_HISTORY", param, null, true, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ticket_history_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.actualize) {
            // Tells onTaskCompleted that the user asked for this refresh explicitly, which changes
            // how a -3 error is reported.
            mActualizeRequested = true;
			refreshAll();
            appState.getAnalytics().sendEvent(getScreenName(), getScreenName(), "OnTap:Action", "Refresh", 0);
			return true;
		} else if (itemId == android.R.id.home) {
			onBackPressed();
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// After a payment or refund, back goes to SearchActivity; CLEAR_TOP with SINGLE_TOP
		// finishes the activities above an existing search screen and reuses it instead of
		// returning to the purchase screens.
		if (fromPaymentOrRefund) {
			Intent intent = new Intent(appState.getContext(), SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onTaskCompleted(String taskName, TaskResult result, Bundle userParam) {
		// Either task's completion ends the spinner, whether or not it succeeded.
		swipeRefreshLayout.setRefreshing(false);
		if (taskName.equals("TASK_GET_TICKET_HISTORY")) {
			if (!mActualizeRequested) {
				rootHeader.setVisibility(View.VISIBLE);
				shadowView.setVisibility(View.VISIBLE);
				fakeBarView.setVisibility(View.VISIBLE);
                mActualizeRequested = false;
            }

            // Recorded even when the load failed, so onResume compares future logins against the
            // user of this attempt.
            lastRefreshUserId = appState.getCommonDb().getLoggedUser() != null ? appState.getCommonDb().getLoggedUser().getId() : "anonymous";

			// On success the update time is saved, tickets are replaced wholesale, rows are
			// rebuilt with scrolling to today, and the local history database is rewritten to
			// mirror the server list.
			if (result.isValidResult()) {

				appState.getCommonDb().setTicketHistoryUpdateTime(System.currentTimeMillis());
				Toast.makeText(appState.getContext(), getResources().getString(R.string.tickets_history_actualize_info) + " " + getResources().getString(R.string.tickets_history_actualize_now), Toast.LENGTH_LONG).show();

				final EswsGetTicketHistoryResult data = (EswsGetTicketHistoryResult)result;
				tickets = m.a(data.getInfo().getTickets());

				// An empty server list clears the adapter and resets the header translation to 0,
				// because a hide animation may have left it at -lineHeight.
				if (tickets.size() == 0) {
					ticketAdapter.clearItems();
					ticketAdapter.notifyDataSetChanged();
					noHistoryText.setVisibility(View.VISIBLE);
					noHistoryText.setText(getString(R.string.tickets_history_no_actual));
					rootHeader.setVisibility(View.VISIBLE);
					shadowView.setVisibility(View.VISIBLE);
					fakeBarView.setVisibility(View.VISIBLE);
					rootHeader.setTranslationY(0);
					shadowView.setTranslationY(0);
				} else {
					noHistoryText.setVisibility(View.GONE);
                    showItems(buildItems(data.getInfo().getTickets(), false), true, false);
					// Cleared and refilled in server order; the next fresh onCreate reads this
					// back before its own refresh.
					appState.getTicketHistoryDb().clear();
                    Iterator<EswsBasketTicketsInfo> iterator = data.getInfo().getTickets().b();
                    while (iterator.hasNext())
					{
						EswsBasketTicketsInfo ticket = iterator.next();
						appState.getTicketHistoryDb().addTicket(new TicketsHistoryDb.TicketHistory(ticket));
					}
				}
			} else {
				// On failure the local database is used only if nothing is loaded yet; tickets
				// already shown are kept unchanged.
				if (appState.getTicketHistoryDb().getHistories().size() > 0 && tickets.size() == 0) {
					noHistoryText.setVisibility(View.GONE);
					List<EswsBasketTicketsInfo> ticketsList = new ArrayList<>();
					Iterator<TicketsHistoryDb.TicketHistory> iterator = appState.getTicketHistoryDb().getHistories().b();
			        while (iterator.hasNext())
			        {
			        	ticketsList.add(iterator.next().getTicket());
			        }
					tickets = m.a(ticketsList);
                    showItems(buildItems(tickets, false), true, false);
				} else if (tickets.size() == 0) {
					noHistoryText.setVisibility(View.VISIBLE);
					noHistoryText.setText(getString(R.string.tickets_history_no_actual));
					rootHeader.setVisibility(View.VISIBLE);
					shadowView.setVisibility(View.VISIBLE);
					fakeBarView.setVisibility(View.VISIBLE);
					rootHeader.setTranslationY(0);
					shadowView.setTranslationY(0);
				}
			}

			// For error -3, an explicit refresh shows the error itself; otherwise the last
			// successful update time is shown, unless it is 0, meaning it was never recorded.
			if (result.getError().getId() == -3) {
                if (mActualizeRequested) {
					result.getError().showToast(appState);
                } else {
                    long _time = appState.getCommonDb().getTicketHistoryUpdateTime();
                    if (_time != 0) {
                        Toast.makeText(appState.getContext(), getResources().getString(R.string.tickets_history_actualize_info) + " " + TimeFormatUtils.formatDateTime(appState.getContext(), new org.b.a.c_2(_time).g(1)), Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else if (taskName.equals("TASK_GET_OLDER_TICKETS")) {
			if (result.isValidResult()) {
				// Hidden because the list now has rows above the current position; headerAnimator
				// is dropped so later scrolls can animate again.
				rootHeader.setVisibility(View.GONE);
				shadowView.setVisibility(View.GONE);
				fakeBarView.setVisibility(View.GONE);
                headerAnimator = null;

    			noHistoryText.setVisibility(View.GONE);
                final EswsGetTicketHistoryResult data = (EswsGetTicketHistoryResult) result;
                // Both values come from the Bundle built in onLoadPrevious, so they describe the
                // list as it was when the request was made.
                final boolean isFirstScroll = userParam.getBoolean("isFirstScroll");
                final int actualTicketsCount = userParam.getInt("actualTicketsCount");
				// On a first scroll the response holds the already-shown tickets after the older
				// ones. For example, with 8 returned and 5 shown, tickets takes the part with
				// bounds 3 and 8, and the part with bounds 0 and 3 becomes the older tickets
				// below.
				if (isFirstScroll) {
					tickets = ((m<EswsBasketTicketsInfo>) data.getInfo().getTickets().B_()).a(data.getInfo().getTickets().size() - actualTicketsCount, data.getInfo().getTickets().size());
					ticketAdapter.notifyDataSetChanged();
				}
				m<EswsBasketTicketsInfo> responseTickets;
				if (isFirstScroll) {
					responseTickets = ((m<EswsBasketTicketsInfo>) data.getInfo().getTickets().B_()).a(0, data.getInfo().getTickets().size() - actualTicketsCount);
				} else {
					responseTickets = ((m<EswsBasketTicketsInfo>) data.getInfo().getTickets().B_());
				}

				// No older tickets: with nothing at all the "no history" message and header
				// appear; otherwise swipe is disabled and a toast is shown; either way the adapter
				// stops offering earlier rows.
				if (responseTickets.size() == 0) {
					if (tickets.size() == 0) {
						noHistoryText.setVisibility(View.VISIBLE);
						noHistoryText.setText(getString(R.string.tickets_history_no_history));
						rootHeader.setVisibility(View.VISIBLE);
						shadowView.setVisibility(View.VISIBLE);
						fakeBarView.setVisibility(View.VISIBLE);
					}
					if (tickets.size() != 0) {
						swipeRefreshLayout.setEnabled(false);
						Toast.makeText(this, R.string.tickets_history_no_prev_tickets, Toast.LENGTH_SHORT).show();
					}
					ticketAdapter.setNoMorePrevious(true);
                } else {
                    // Older rows go above the existing ones, and tickets is rebuilt with the older
                    // tickets placed before the existing ones in the same way; rowCount is reset
                    // for the next full build.
                    setItemsOrEmpty(buildItems(responseTickets, true));
                    rowCount = 0;
					List<EswsBasketTicketsInfo> ticketsList = new ArrayList<>();
					for (EswsBasketTicketsInfo _ticket : responseTickets) {
						ticketsList.add(_ticket);
					}
					Iterator<EswsBasketTicketsInfo> iterator = tickets.b();
			        while (iterator.hasNext())
			        {
			        	EswsBasketTicketsInfo oldTicket = iterator.next();
			        	ticketsList.add(oldTicket);
			        }
					tickets = m.a(ticketsList);
				}
			} else {
				// A failed load also stops further earlier loads and shows the task's error toast.
				ticketAdapter.setNoMorePrevious(true);
				result.getError().showToast(appState);
			}
		}
	}

	/**
	 * Makes one row per ticket leg unless the leg matches an existing row on aux description,
	 * reference time, class, vehicles and direction; a match is added to that row's join list
	 * instead. It also sets todayPosition and ticketIdPosition from rowCount. Any exception is
	 * printed and the rows built so far are returned.
	 */
	private List<ItemBase> buildItems(m<EswsBasketTicketsInfo> allTickets, boolean fromLoadMore) {
        List<ItemBase> items = new ArrayList<>();
		try {
            boolean todayNotFound = true;
            boolean idNotFound = true;

			Iterator<EswsBasketTicketsInfo> allIterator = allTickets.b();
            EswsBasketTicketsThereAndBackInfo conn = null;
            while (allIterator.hasNext())
            {
                EswsBasketTicketsInfo ticket = allIterator.next();
				boolean isThere = false;
				if (ticket != null) {
					// Direction 3 tickets carry a separate back leg that isBack selects; every
					// other direction value uses the there leg and is treated as an outward leg
					// for joining.
					if (ticket.getDirection() == 3) {
						if (ticket.isBack()) {
							conn = ticket.getBack();
						} else {
							conn = ticket.getThere();
							isThere = true;
						}
					} else {
						if (ticket.getDirection() == 0) {
							conn = ticket.getThere();
						} else if (ticket.getDirection() == 1) {
							conn = ticket.getThere();
						} else if (ticket.getDirection() == 2) {
							conn = ticket.getThere();
						} else {
							conn = ticket.getThere();
						}
						isThere = true;
					}
				}

				// Filled in basket order, each entry looked up in the connection's own train list
				// through getConnIndex.
				List<CrwsConnectionTrainInfo> trains = new ArrayList<>();

				if (conn != null && conn.getTrains() != null) {
					List<CrwsConnectionTrainInfo> trainsInsideConn = conn.getConn().getTrains();
					if (trainsInsideConn == null || trainsInsideConn.isEmpty()) {
						// A connection without trains yields no row and does not advance rowCount,
						// so it cannot become today's or the opened ticket's row.
						continue;
					}
					Iterator<EswsBasketTicketsTrainsInfo> iterator = conn.getTrains().b();
					while (iterator.hasNext()) {
						trains.add(trainsInsideConn.get(iterator.next().getConnIndex()));
					}

			// An outward leg may join a row through either that row's there or back leg; a back
			// leg is compared only with the row's back leg. Each matching row receives the ticket.
			boolean hasJoined = false;
					for (ItemBase item : items) {
						if (isThere) {
							if (conn.getConn().getAuxDesc().equals(item.ticket.getThere().getConn().getAuxDesc()) &&
                                    ticket.getRefTime().equals(item.ticket.getRefTime()) && ticket.getClassTicketInfo() != null &&
                                    ticket.getClassTicketInfo().equals(item.ticket.getClassTicketInfo()) &&
                                    trainsCompatible(conn.getTrains(), item.ticket.getThere().getTrains()) && canJoinItem(ticket, item)) {
								item.shouldJoin = true;
								item.listOfTicketsToJoin.add(ticket);
								hasJoined = true;
                            } else if (conn.getConn().getAuxDesc().equals(item.ticket.getBack().getConn().getAuxDesc()) &&
                                    ticket.getRefTime().equals(item.ticket.getRefTime()) && ticket.getClassTicketInfo() != null &&
                                    ticket.getClassTicketInfo().equals(item.ticket.getClassTicketInfo()) &&
                                    trainsCompatible(conn.getTrains(), item.ticket.getBack().getTrains()) && canJoinItem(ticket, item)) {
								item.shouldJoin = true;
								item.listOfTicketsToJoin.add(ticket);
								hasJoined = true;
							}
                    } else {
							if (conn.getConn().getAuxDesc().equals(item.ticket.getBack().getConn().getAuxDesc()) &&
                                    ticket.getRefTime().equals(item.ticket.getRefTime()) && ticket.getClassTicketInfo() != null &&
                                    ticket.getClassTicketInfo().equals(item.ticket.getClassTicketInfo()) &&
                                    trainsCompatible(conn.getTrains(), item.ticket.getBack().getTrains()) && canJoinItem(ticket, item)) {
								item.shouldJoin = true;
								item.listOfTicketsToJoin.add(ticket);
								hasJoined = true;
							}
						}
					}

					// FIND THE POINTER OF TODAY and TICKET DETAIL
					if (ticket.getId() != null && ticket.getId().equals(ticketIdToOpen) && idNotFound) {
						// A joined ticket did not advance rowCount, so rowCount - 1 is used; with
						// three rows numbered so far that gives 2 instead of 3.
						ticketIdPosition = (hasJoined) ? (rowCount - 1) : rowCount;
						idNotFound = false;
					}
					CrwsConnectionTrainInfo lastTrain = null;
					if (!trains.isEmpty()) {
						lastTrain = trains.get(trains.size() - 1);
						// Only the first row that passes this check sets todayPosition; later
						// passing rows leave it unchanged.
						if (lastTrain.getDateTime2().c(new org.b.a.c_2().g(10)) && todayNotFound) {
							todayPosition = rowCount;
							todayNotFound = false;
						}
					}
					// rowCount counts rows across calls. showItems and the older-tickets load reset
					// it to 0 after rendering, so the next full build numbers rows from the top.
					if (!hasJoined) {
						rowCount++;
					}

					if (!hasJoined) {
                        // The new row's join list starts with its own ticket, so later matches
                        // accumulate next to it.
                        List<EswsBasketTicketsInfo> listOfTicketsToJoin = new ArrayList<>();
                        listOfTicketsToJoin.add(ticket);
                        items.add(new ItemBase(ticket, trains, createJourneyCallbacks(), false, fromLoadMore, listOfTicketsToJoin));
                    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Within each row, refunded and refund-in-progress tickets are moved after the others.
		for (ItemBase item : items) {
			item.listOfTicketsToJoin = sortRefundedLast(item.listOfTicketsToJoin);
		}
		return items;
	}

    /**
     * Vehicles conflict only when both sides at the same index are non-empty and differ, so a
     * blank vehicle matches anything; for example "" against "X" is compatible. trains2 must have
     * at least as many entries as trains1.
     */
    private boolean trainsCompatible(m<EswsBasketTicketsTrainsInfo> trains1, m<EswsBasketTicketsTrainsInfo> trains2) {
		for (int i = 0; i < trains1.size(); i++) {
			if (trains1.get(i).getVehicle() != null && !"".equals(trains1.get(i).getVehicle()) &&
					trains2.get(i).getVehicle() != null && !"".equals(trains2.get(i).getVehicle()) &&
					!trains1.get(i).getVehicle().equals(trains2.get(i).getVehicle())) {
				return false;
			}
		}
		return true;
	}

    /**
     * A stable split: active tickets keep their order ahead of refunded ones, which also keep
     * theirs. Tracing [R1, A, R2, B] gives [R1], then [A, R1], [A, R1, R2], and finally [A, B, R1,
     * R2]. An empty input returns a new empty list.
     */
    private List<EswsBasketTicketsInfo> sortRefundedLast(List<EswsBasketTicketsInfo> tickets) {
        ArrayList<EswsBasketTicketsInfo> result = new ArrayList<>();
		if (!tickets.isEmpty()) {
			int idx = -1;
			for (int i = 0; i < tickets.size(); i++) {
				EswsBasketTicketsInfo item = tickets.get(i);
				if (tickets.get(i).isRefunded() || tickets.get(i).isRefundInProgress()) {
					result.add(result.size(), item);
				} else {
					idx = -1;
					// Finds the first refunded entry so the active ticket is inserted just before
					// it, or at the end when there is none.
					for (int j = 0; j < result.size(); j++) {
						if (result.get(j).isRefunded() || result.get(j).isRefundInProgress()) {
							idx = j;
							break;
						}
					}
					idx = (idx == -1) ? result.size() : idx;
					result.add(idx, item);
				}
			}
		}
		return result;
	}

	/**
	 * A direction-3 ticket pairs with any direction except 0 on the other side; otherwise
	 * directions must be equal. So 3 with 1 gives true, 3 with 0 false, and 1 with 2 false.
	 */
	private boolean canJoinItem(EswsBasketTicketsInfo ticket, ItemBase item) {
		if (ticket.getDirection() == 3 &&
				item.ticket.getDirection() != 0) {
			return true;
		}
		if (item.ticket.getDirection() == 3 &&
				ticket.getDirection() != 0) {
			return true;
		}
		return ticket.getDirection() == item.ticket.getDirection();
	}

	/**
	 * Replaces all adapter rows, may show the check hint, and resets rowCount. When scrolling is
	 * requested it jumps to the opened ticket, or to today when there is none. The scroll is
	 * posted so it runs after the list has laid out the new rows.
	 */
	private void showItems(List<ItemBase> items, boolean scrollToToday, boolean skipShortCuts) {
		ticketAdapter.clearItems();
		ticketAdapter.setItems(items, 1);
        if (!items.isEmpty() && items.get(items.size() - 1).ticket.getRefTime().r()) {
			showCheckHint();
		}
		rowCount = 0;
		if (todayPosition != -1 && scrollToToday && ticketIdToOpen == null) {
            headerAnimEnabled = true;
			ticketList.post(new Runnable() {
				@Override
                public void run() {
                    headerAnimator = null;
				ticketList.setSelectionFromTop(todayPosition, (todayPosition > 0) ? -lineHeight : 0);
				}
			});

		}
		if (ticketIdToOpen != null && ticketIdPosition != 0 && scrollToToday) {
            headerAnimEnabled = true;
			// Cleared so the jump to the intent's ticket happens only once, even if rows are
			// rebuilt later.
			ticketIdToOpen = null;
			ticketList.post(new Runnable() {
				@Override
                public void run() {
                    headerAnimator = null;
				ticketList.setSelectionFromTop(ticketIdPosition, (ticketIdPosition > 0) ? -lineHeight : 0);
				}
			});
		}
		// From a shortcut, only on the first-creation path, today's ticket is opened directly when
		// its reference time passes the check. It is matched in tickets by id, back flag and
		// reference time, the same way a row tap is matched.
		if (skipShortCuts && fromShortcut && todayPosition != -1 && items.get(todayPosition).ticket.getRefTime().a(new org.b.a.c_2().c(1))) {
			fromShortcut = false;
			for (int idx = 0; idx <= tickets.size() - 1; idx++) {
				if (tickets.get(idx).getId().equals(items.get(todayPosition).ticket.getId()) &&
						tickets.get(idx).isBack() == items.get(todayPosition).ticket.isBack() &&
                        tickets.get(idx).getRefTime().equals(items.get(todayPosition).ticket.getRefTime())) {
					openTicketDetail(idx);
					break;
				}
			}
            return;
		}
	}

    /**
     * An empty prepend disables the pull and marks the adapter as having no more earlier rows;
     * otherwise that mark is lifted and the rows are inserted at the start.
     */
    private void setItemsOrEmpty(List<ItemBase> items) {
		if (items == null || items.isEmpty()) {
			swipeRefreshLayout.setEnabled(false);
			Toast.makeText(this, R.string.tickets_history_no_prev_tickets, Toast.LENGTH_SHORT).show();
			ticketAdapter.setNoMorePrevious(true);
        } else {
			ticketAdapter.setNoMorePrevious(false);
			ticketAdapter.addItemsToStart(items);
		}
    }

	private FjResultJourney.JourneyCallbacks createJourneyCallbacks() {
		return new FjResultJourney.JourneyCallbacks() {

			@Override
			public void onTicketClick(EswsBasketTicketsInfo ticket) {
				// The detail screen is opened with the ticket's index in tickets, not its row
				// index, since merged rows hold several tickets; the first match on id, back flag
				// and reference time wins.
				for (int idx = 0; idx <= tickets.size() - 1; idx++) {
					if (tickets.get(idx).getId().equals(ticket.getId()) &&
							tickets.get(idx).isBack() == ticket.isBack() &&
                            tickets.get(idx).getRefTime().equals(ticket.getRefTime())) {
						openTicketDetail(idx);
						break;
					}
				}
			}

			@Override
			public void onConnectionClick(CrwsConnectionInfo conn) {

				// Without a non-empty combination id the connection detail cannot be opened, so an
				// error toast is shown instead.
				if (conn != null && conn.getCombId() != null && conn.getCombId().length() > 0) {
					startActivity(FjDetailActivity.intentForConnection(appState.getContext(), conn, true));
				} else {
					Toast.makeText(appState.getContext(), getString(R.string.tickets_summary_journey_detail_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFooterClick() {
			}
		};
	}

	public void openTicketDetail(int position) {
		// Cached first so TicketDetailActivity can find the ticket in AppSession by the position
		// it is given.
		appState.setCachedTickets(tickets);
		startActivity(TicketDetailActivity.createIntent(appState.getContext(), position));
    }

    /**
     * Cancels both tasks so at most one history request is pending at a time.
     */
    public void cancelTasks() {
		getTaskFragment().cancelTask("TASK_GET_TICKET_HISTORY", null);
		getTaskFragment().cancelTask("TASK_GET_OLDER_TICKETS", null);
    }

	@Override
	public String getScreenName() {
        return "Tickets";
    }

	/**
	 * One list row: the first ticket that created it, its trains, click callbacks and every ticket
	 * merged into it. shouldJoin is set once another ticket has been merged.
	 */
	private static class ItemBase
	{
		public final EswsBasketTicketsInfo ticket;
		public final List<CrwsConnectionTrainInfo> trains;
		public final FjResultJourney.JourneyCallbacks callbacks;
		public boolean shouldJoin;
		public boolean fromLoadMore;
        public List<EswsBasketTicketsInfo> listOfTicketsToJoin;

        public ItemBase(EswsBasketTicketsInfo ticket, List<CrwsConnectionTrainInfo> trains, FjResultJourney.JourneyCallbacks callbacks,
                        boolean shouldJoin, boolean fromLoadMore, List<EswsBasketTicketsInfo> listOfTicketsToJoin)
		{
			this.ticket = ticket;
			this.trains = trains;
			this.callbacks = callbacks;
			this.shouldJoin = shouldJoin;
			this.fromLoadMore = fromLoadMore;
			this.listOfTicketsToJoin = listOfTicketsToJoin;
		}
	}

	private class TicketListAdapter extends LoadMoreAdapter<ItemBase>
	{
		public TicketListAdapter(CustomListView customListView)
		{
			super(customListView, getString(R.string.loading), getString(R.string.tickets_history_no_prev_tickets), getString(R.string.tickets_history_no_next_tickets));
		}

		@Override
		protected View getItemView(int index, View v, ViewGroup group)
		{
			// Every row in this adapter is an ItemBase, so a null item is treated as unsupported
			// and throws.
			ItemBase item = (ItemBase) getItem(index);
			if (item == null)
			{
				throw new Exceptions.NotImplementedException();
			} else {
				// A new view is built for every row instead of reusing the recycled view v.
				FjResultJourney journeyView = new FjResultJourney(TicketHistoryActivity.this);

                journeyView.setViewCache(new FjResultJourney.FjResultJourneyViewCache(appState, TicketHistoryActivity.this));
				FjResultJourney.JourneyCallbacks callbacks = item.callbacks;
				List<CrwsConnectionTrainInfo> trains = item.trains;
				EswsBasketTicketsInfo ticket = item.ticket;
				boolean shouldJoin = item.shouldJoin;
				boolean fromLoadMore = item.fromLoadMore;
                List<EswsBasketTicketsInfo> listOfTicketsToJoin = item.listOfTicketsToJoin;
				// True only for the outward leg of a direction-3 ticket.
				boolean isFromShortcut = ticket.getDirection() == 3 &&
						!ticket.isBack();

				// The fourth argument is true only for the final row of a list that was not built
				// from an older-tickets load.
				journeyView.bindTicket(	ticket,
								trains,
								callbacks,
								fromLoadMore == false && index == getCount() - 1,
								false,
								shouldJoin,
								listOfTicketsToJoin,
								isFromShortcut,
								null);
				return journeyView;
            }
        }

        /**
         * Does nothing if an older-tickets task is already running, and returns true either way.
         * When the first ticket's reference time passes the check, it requests 3 tickets before
         * that ticket. Otherwise it is a first scroll that asks for tickets.size() + 3 (8 with 5
         * shown), starting from the last ticket's time or now, and onTaskCompleted splits the
         * shown part off.
         */
        @Override
        protected boolean onLoadPrevious()
		{
			if (!getTaskFragment().containsTask("TASK_GET_OLDER_TICKETS", null))
			{
				swipeRefreshLayout.setRefreshing(true);
				cancelTasks();
				boolean isFirstScroll = false;

				org.b.a.c_2 datumDO = new org.b.a.c_2();
				if (tickets.size() > 0 && tickets.get(0).getRefTime().a(new org.b.a.c_2().f(1))) {
                    isFirstScroll = false;
                } else {
					datumDO = (tickets.size() > 0) ? tickets.get(tickets.size() - 1).getRefTime() : new org.b.a.c_2();
					isFirstScroll = true;
				}

                final EswsCustomer.EswsGetTicketHistoryParam param = new EswsCustomer.EswsGetTicketHistoryParam(
                        appState.getCommonDb().getLoggedUser() != null ? appState.getCommonDb().getLoggedUser().getId() : "anonymous",
						appState.getClientId(),
						isFirstScroll ? tickets.size() + 3 : 3,
						24,
						isFirstScroll ? datumDO : new org.b.a.c_2((tickets.size() != 0) ? tickets.get(0).getRefTime().g(1) : System.currentTimeMillis()),
						0,
						true,
						true,
						true,
						isFirstScroll
				);

				Bundle userParam = new Bundle();
				userParam.putBoolean("isFirstScroll", isFirstScroll);
				// Stored with the request so the split in onTaskCompleted uses the count from the
				// time of the request.
				userParam.putInt("actualTicketsCount", tickets.size());
                getTaskFragment().executeTask("TASK_GET_OLDER_TICKETS", param, userParam, true, null);
				appState.getAnalytics().sendEvent(getScreenName(), getScreenName(), "Swipe", "PreviousTickets", 0);
			}
            return true;
        }
	}

    /**
     * Written in save and read back by the reader constructor in the same field order; the two
     * must stay in step or the fields would be read back into the wrong places.
     */
    private static class SavedState extends ApiBase.ApiModel {
        public final int firstVisiblePosition;
        public final int firstVisiblePositionOffset;
        public final String lastRefreshUserId;

        public SavedState(int firstVisiblePosition, int firstVisiblePositionOffset, String lastRefreshUserId) {
            this.firstVisiblePosition = firstVisiblePosition;
            this.firstVisiblePositionOffset = firstVisiblePositionOffset;
            this.lastRefreshUserId = lastRefreshUserId;
        }

        public SavedState(ApiDataReader dataReader) {
            firstVisiblePosition = dataReader.readInt();
            firstVisiblePositionOffset = dataReader.readInt();
            lastRefreshUserId = dataReader.readString();
        }

        @Override
        public void save(ApiDataWriter dataWriter, int flags) {
            dataWriter.write(firstVisiblePosition);
            dataWriter.write(firstVisiblePositionOffset);
            dataWriter.write(lastRefreshUserId);
        }

        /**
         * Used by the ApiModel machinery to rebuild a SavedState from the Bundle through the
         * reader constructor.
         */
        public final static ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState create(ApiDataReader dataReader) {
                return new SavedState(dataReader);
            }
        };
    }
}

/*
 * Lets the user choose how many dogs or bikes to add to a basket. The server computes the count
 * and price after each change, and the choice is committed from the menu. The mode depends on
 * whether the parcelled DogsAndBikesActivityParam carries dog info. onCreate reads that param from
 * the intent or from SavedState and then starts a compute task. Every compute or set request
 * blocks window touch and shows the spinner; onTaskCompleted lifts the block, writes the computed
 * info back into activityParam and redraws through updateViews. A successful set returns the
 * basket info to the caller as an OK result and closes the screen.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.log.CommonUtils;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.dialog.DogsAndBikesDialogHost;
import cz.aldetor.cpsk.dialog.InfoDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBikesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsComputeBikesParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsComputeBikesResult;
import cz.aldetor.cpsk.esws.EswsBasket.EswsComputeDogsParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsComputeDogsResult;
import cz.aldetor.cpsk.esws.EswsBasket.EswsDogsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetBikesParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetBikesResult;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetDogsParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetDogsResult;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.ActionButton;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the screen for getting and setting dogs and bikes.
 */
public class DogsAndBikesActivity extends BaseActivityWithActionBar implements TaskCompletionListener,
                                                                               DogsAndBikesDialogHost {
    /**
     * Task tags. onTaskCompleted dispatches on them, and onBackPressed cancels each one by the
     * same tag.
     */
    private static final String TASK_COMPUTE_DOGS = "TASK_COMPUTE_DOGS";
    private static final String TASK_SET_DOGS = "TASK_SET_DOGS";
    private static final String TASK_COMPUTE_BIKES = "TASK_COMPUTE_BIKES";
    private static final String TASK_SET_BIKES = "TASK_SET_BIKES";

    /**
     * Bound in onCreate. Pull-to-refresh is switched off there, so this view serves only as the
     * busy indicator through setRefreshing.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView subtitleView;
    public ImageView dogIcon;
    public ImageView bikeIcon;
    public LinearLayout minusLayout;
    public ImageView minusIcon;
    public LinearLayout plusLayout;
    public ImageView plusIcon;
    public TextView countView;
    public TextView priceView;
    public CheckBox reservationCheckBox;
    public TextView reservationInfoView;
    /**
     * Set in onCreateOptionsMenu. The bikes compute error branch in onTaskCompleted reads it to
     * disable committing.
     */
    public MenuItem useMenuItem;

    // Remember chosen count
    public int count = 1;

    /**
     * Holds the mode, the basket ids and the latest server-computed dog or bike info. Compute
     * results replace the info, and onSaveInstanceState persists the whole object.
     */
    public DogsAndBikesActivityParam activityParam;
    /**
     * Taken from BaseTaskHost.instance at the end of onCreate and used to turn task errors into
     * messages in onTaskCompleted.
     */
    public AppSession commonSettings;

    @Override
    public final String getScreenName() {
        // The mode follows isDogTransport, so the screen name depends only on whether dog info is
        // present.
        return activityParam.isDogTransport() ? "DogTransport" :
                "BikeTransport";
    }

    /**
     * This activity requires {@link DogsAndBikesActivity.DogsAndBikesActivityParam}.
     */
    public static Intent createIntent(Context context, DogsAndBikesActivityParam activityParam) {
        // The extra key is the class name, and onCreate reads the param back with that key when
        // there is no saved state.
        return new Intent(context, DogsAndBikesActivity.class)
            .putExtra(DogsAndBikesActivity.class.getName(), activityParam);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dogs_and_bikes);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // A fresh start takes the param from the intent. A recreation takes it from SavedState,
        // which holds the info updated by earlier compute results rather than the original intent
        // value.
        if (savedInstanceState == null) {
            activityParam = getIntent().getParcelableExtra(DogsAndBikesActivity.class.getName());
        } else {
            SavedState savedState = savedInstanceState.getParcelable("cz.aldetor.cpsk.activity.DogsAndBikesActivity");
            activityParam = savedState.activityParam;
        }
        setTitle(getResources()
                .getString(activityParam.isDogTransport() ? R.string.dog_and_bike_transport_title_dog
                        : R.string.dog_and_bike_transport_title_bike));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        subtitleView = (TextView) findViewById(R.id.tv_subtitle);

        dogIcon = (ImageView) findViewById(R.id.iv_dog_icon);
        bikeIcon = (ImageView) findViewById(R.id.iv_bike_icon);

        minusLayout = (LinearLayout) findViewById(R.id.ll_minus);
        minusIcon = (ImageView) findViewById(R.id.iv_minus_icon);
        plusLayout = (LinearLayout) findViewById(R.id.ll_plus);
        plusIcon = (ImageView) findViewById(R.id.iv_plus_icon);

        countView = (TextView) findViewById(R.id.tv_dogs_bikes_count);
        priceView = (TextView) findViewById(R.id.tv_dogs_bikes_price);

        reservationCheckBox = (CheckBox) findViewById(R.id.cb_place_for_bike);
        reservationInfoView = (TextView) findViewById(R.id.tv_reservation_info);

        // Refreshing is driven only from code, so the user cannot trigger a reload by pulling.
        swipeRefreshLayout.setEnabled(false);
        //noinspection ConstantConditions
        applyPaddingInsets(findViewById(R.id.swipe_refresh_layout));

        subtitleView.setText(getResources()
                .getString(activityParam.isDogTransport() ? R.string.dog_and_bike_transport_subtitle_dog
                        : R.string.dog_and_bike_transport_subtitle_bike));

        dogIcon.setVisibility(activityParam.isDogTransport() ? View.VISIBLE : View.GONE);
        bikeIcon.setVisibility(!activityParam.isDogTransport() ? View.VISIBLE : View.GONE);

        // On a fresh start whose param count is 0, count keeps its default of 1, so the first
        // compute asks for one item. For example, such a dogs start sends
        // {"dogsRequest":{"count":1}}. After a recreation the stored count is taken as is, even
        // when it is 0.
        if (activityParam.getCount() > 0 || savedInstanceState != null) {
            count = activityParam.getCount();
        }
        // Starts a compute in the matching mode. The result reaches onTaskCompleted, which fills
        // the views; until then the buttons keep their layout state.
        if (activityParam.isDogTransport()) {
            computeDogs();
        } else {
            computeBikes();
        }

        // The second argument tells DogsAndBikesCounterClickListener which button was pressed: 0
        // for minus, 1 for plus.
        minusLayout.setOnClickListener(new DogsAndBikesCounterClickListener(this, 0));
        plusLayout.setOnClickListener(new DogsAndBikesCounterClickListener(this, 1));

        // When the caller reports that the last bike reservation was made without a place, the
        // checkbox starts unchecked. Its checked state later decides the reservation type sent and
        // the flag returned to the caller.
        if (activityParam.lastBikeReservationWithoutPlace) {
            reservationCheckBox.setChecked(false);
        }

        // Assigned only after the first compute is started; it is read in onTaskCompleted when the
        // result arrives.
        commonSettings = BaseTaskHost.instance;
    }

    /**
     * Builds {"dogsRequest":{"count":count}} and runs the compute task for the session and basket
     * in activityParam. The window stays untouchable and the spinner visible until
     * onTaskCompleted.
     */
    public final void computeDogs() {
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject dogsRequest = new JSONObject();
            dogsRequest.put("count", count);
            requestJson.put("dogsRequest", dogsRequest);
        } catch (JSONException e) {
            swipeRefreshLayout.setRefreshing(false);
            CommonUtils.reportErrorWithCause("DogsAndBikesActivity", "Failed to create compute dogs request", e);
        }
        EswsBasket.EswsComputeDogsParam computeDogsParam =
                new EswsBasket.EswsComputeDogsParam(activityParam.sessionId, activityParam.basketId,
                        requestJson.toString());

        // Passing false sets FLAG_NOT_TOUCHABLE, which blocks input until onTaskCompleted calls
        // setTouchBlocked(true).
        setTouchBlocked(false);
        swipeRefreshLayout.setRefreshing(true);
        getTaskFragment().executeTask(TASK_COMPUTE_DOGS, computeDogsParam, null, true, null);
    }

    /**
     * Same shape as computeDogs, but it builds a "bikesRequest" and runs TASK_COMPUTE_BIKES. No
     * reservation type is sent when computing.
     */
    public final void computeBikes() {
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject bikesRequest = new JSONObject();
            bikesRequest.put("count", count);
            requestJson.put("bikesRequest", bikesRequest);
        } catch (JSONException e) {
            swipeRefreshLayout.setRefreshing(false);
            CommonUtils.reportErrorWithCause("DogsAndBikesActivity", "Failed to create compute bikes request", e);
        }
        EswsBasket.EswsComputeBikesParam computeDogsParam =
                new EswsBasket.EswsComputeBikesParam(activityParam.sessionId, activityParam.basketId,
                        requestJson.toString());

        setTouchBlocked(false);
        swipeRefreshLayout.setRefreshing(true);
        getTaskFragment().executeTask(TASK_COMPUTE_BIKES, computeDogsParam, null, true, null);
    }

    /**
     * When clearBlock is true, FLAG_NOT_TOUCHABLE is removed and the window takes touches again.
     * When it is false, the flag is set and the whole window ignores touches while a task runs.
     */
    public final void setTouchBlocked(boolean clearBlock) {
        if (clearBlock) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dogs_and_bikes_activity_menu, menu);
        //noinspection ConstantConditions
        ((ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line)))
                .setMenuData(menu, R.id.vert_line);
        //noinspection ConstantConditions,deprecation
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
        // The vertical line icon is wrapped first so that DrawableCompat can tint it with the
        // inactive primary colour on every API level.
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.primary_normal_inactive));
        menu.findItem(R.id.vert_line).setIcon(drawable);
        // Kept so that a bikes compute error can later disable committing.
        useMenuItem = menu.findItem(R.id.use);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // This case uses break rather than return, so home also reaches
                // super.onOptionsItemSelected. onBackPressed also cancels all pending tasks.
                break;
            // Commits the chosen count through the set task of the current mode. A valid result
            // closes the screen with RESULT_OK.
            case R.id.use:
                if (activityParam.isDogTransport()) {
                    JSONObject requestJson = new JSONObject();
                    try {
                        JSONObject dogsRequest = new JSONObject();
                        dogsRequest.put("count", count);
                        requestJson.put("dogsRequest", dogsRequest);
                    } catch (JSONException e) {
                        swipeRefreshLayout.setRefreshing(false);
                        CommonUtils
                                .reportErrorWithCause("DogsAndBikesActivity", "Failed to create set dogs request", e);
                    }
                    EswsBasket.EswsSetDogsParam setDogsParam =
                            new EswsBasket.EswsSetDogsParam(activityParam.sessionId, activityParam.basketId,
                                    requestJson.toString());

                    setTouchBlocked(false);
                    swipeRefreshLayout.setRefreshing(true);
                    getTaskFragment().executeTask(TASK_SET_DOGS, setDogsParam, null, true, null);
                } else {
                    JSONObject requestJson = new JSONObject();
                    try {
                        JSONObject bikesRequest = new JSONObject();
                        bikesRequest.put("count", count);
                        // reservationType is 0 when reservation types are disabled. Otherwise it
                        // is 2 if the place checkbox is checked and 1 if not. For example, with
                        // types enabled, the box unchecked and count 2, the request is
                        // {"bikesRequest":{"count":2,"reservationType":1}}.
                        int reservationTypeId = 0;
                        if (activityParam.bikesInfo.isReservationTypeEnabled()) {
                            if (reservationCheckBox.isChecked()) {
                                reservationTypeId = 2;
                            } else {
                                reservationTypeId = 1;
                            }
                        }
                        bikesRequest.put("reservationType", reservationTypeId);
                        requestJson.put("bikesRequest", bikesRequest);
                    } catch (JSONException e) {
                        swipeRefreshLayout.setRefreshing(false);
                        CommonUtils
                                .reportErrorWithCause("DogsAndBikesActivity", "Failed to create set bikes request", e);
                    }

                    EswsBasket.EswsSetBikesParam setBikesParam =
                            new EswsBasket.EswsSetBikesParam(activityParam.sessionId, activityParam.basketId,
                                    requestJson.toString());

                    setTouchBlocked(false);
                    swipeRefreshLayout.setRefreshing(true);
                    getTaskFragment().executeTask(TASK_SET_BIKES, setBikesParam, null, true, null);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the counter from activityParam. A non-null message comes from an error with id 5114
     * after a compute: it locks both buttons, replaces the price with the message and hides the
     * reservation info.
     */
    public final void updateViews(String valueCounterErrorMessage) {
        // Minus is enabled only when there is no error and the current count is above 0. Plus is
        // enabled only when the count is below the max count. For example, a bike count of 3 with
        // a max of 3 leaves plus disabled, on the disabled background with a grey icon, while
        // minus stays white on the raised background.
        minusLayout.setEnabled(valueCounterErrorMessage == null && activityParam.canDecrease());
        minusLayout.setBackgroundResource(valueCounterErrorMessage == null && activityParam.canDecrease() ? R
                .drawable.btn_raised_primary : R.drawable.btn_disable);
        minusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                valueCounterErrorMessage == null && activityParam.canDecrease() ? R.color.white : R.color.grey)));
        plusLayout.setEnabled(valueCounterErrorMessage == null && activityParam.canIncrease());
        plusLayout.setBackgroundResource(valueCounterErrorMessage == null && activityParam.canIncrease() ? R
                .drawable.btn_raised_primary : R.drawable.btn_disable);
        plusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                valueCounterErrorMessage == null && activityParam.canIncrease() ? R.color.white : R.color.grey)));

        // Shows the server's count from activityParam, not the count field.
        countView.setText(String.valueOf(activityParam.getCount()));
        // The text is chosen in this order: the error message first; then, for bikes only, the
        // partial text when the info is partial; otherwise the price of the current mode formatted
        // in activityParam.currency.
        priceView.setText(valueCounterErrorMessage != null ? valueCounterErrorMessage :
                !activityParam.isDogTransport() && activityParam.bikesInfo.isPartial() ?
                        getString(R.string.dog_and_bike_is_partial) :
                        AppUtils
                                .formatPrice(activityParam.isDogTransport() ? activityParam.dogsInfo.getPrice()
                                        : activityParam.bikesInfo.getPrice(), activityParam.currency, -1, this, true));
        reservationInfoView.setVisibility(valueCounterErrorMessage != null ? View.GONE : View.VISIBLE);
        // Dogs never show the checkbox. Bikes show it, together with the reservation text, only
        // when reservation types are enabled, and fall back to the plain bike info text otherwise.
        if (activityParam.isDogTransport()) {
            reservationCheckBox.setVisibility(View.GONE);
            reservationInfoView.setText(getString(R.string.dog_and_bike_transport_info_dog));
        } else {
            reservationCheckBox.setVisibility(activityParam.bikesInfo.isReservationTypeEnabled() ?
                    View.VISIBLE : View.GONE);
            reservationInfoView.setText(getString(activityParam.bikesInfo.isReservationTypeEnabled() ?
                    R.string.dog_and_bike_transport_reservation_bike :
                    R.string.dog_and_bike_transport_info_bike));
        }
    }

    @Override
    public final void onTaskCompleted(String taskTag, TaskResult taskResultTask, Bundle bundle) {
        // Every completion first restores touch and stops the spinner, whatever the tag or
        // outcome.
        setTouchBlocked(true);
        swipeRefreshLayout.setRefreshing(false);
        if (taskTag.equals(TASK_COMPUTE_DOGS)) {
            if (taskResultTask.isValidResult()) {
                EswsBasket.EswsComputeDogsResult computeDogsResult =
                        (EswsBasket.EswsComputeDogsResult) taskResultTask;
                // The dog info is replaced with a clone that carries the server's computed count,
                // price and partial flag. From then on getCount, canIncrease and canDecrease
                // reflect the server values.
                activityParam.dogsInfo = activityParam.dogsInfo.cloneWithComputedValues(
                        computeDogsResult.getInfo().getCount(),
                        computeDogsResult.getInfo().getPrice(), computeDogsResult.getInfo().isPartial());
                updateViews(null);
            } else {
                // For error id 5114, a non-cancelable info dialog shows the message, touch on the
                // activity window is blocked again and the counter is locked. Any other error only
                // shows a toast and leaves the views unchanged.
                if (taskResultTask.getError().getId() == 5114) {
                    DialogFragment dialogFragment =
                            InfoDialog.newInstance(getString(R.string.error_dialog_title),
                                    taskResultTask.getError().getMsg(commonSettings).toString(), true);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(dialogFragment, InfoDialog.INFO_DIALOG_TAG);
                    // commitAllowingStateLoss does not throw if the completion arrives after the
                    // activity has saved its state.
                    transaction.commitAllowingStateLoss();
                    dialogFragment.setCancelable(false);
                    setTouchBlocked(false);
                    updateViews(taskResultTask.getError().getMsg(commonSettings).toString());
                } else {
                    showTextToast(taskResultTask.getError().getMsg(commonSettings), 0);
                }
            }
        } else if (taskTag.equals(TASK_SET_DOGS)) {
            if (taskResultTask.isValidResult()) {
                EswsBasket.EswsSetDogsResult setDogsResult = (EswsBasket.EswsSetDogsResult) taskResultTask;
                Intent intent = new Intent();
                // Returns the new basket info. For dogs, the bike reservation flag is passed
                // through unchanged from the incoming param.
                intent.putExtra("basketInfo", setDogsResult.getInfo());
                intent.putExtra("lastBikeReservationWithoutPlace",
                        activityParam.lastBikeReservationWithoutPlace);
                setResult(RESULT_OK, intent);

                // Closes the screen; the onBackPressed override also cancels any remaining tasks.
                onBackPressed();
            } else {
                showTextToast(taskResultTask.getError().getMsg(commonSettings), 0);
            }
        } else if (taskTag.equals(TASK_COMPUTE_BIKES)) {
            if (taskResultTask.isValidResult()) {
                EswsBasket.EswsComputeBikesResult eswsComputeBikesResult =
                        (EswsBasket.EswsComputeBikesResult) taskResultTask;
                // Same replacement as for dogs: the bike info takes the server's count, price and
                // partial flag.
                activityParam.bikesInfo = activityParam.bikesInfo.cloneWithComputedValues(
                        eswsComputeBikesResult.getInfo().getCount(),
                        eswsComputeBikesResult.getInfo().getPrice(),
                        eswsComputeBikesResult.getInfo().isPartial());
                updateViews(null);
            } else {
                // For bikes, error id 5114 locks the counter with the message and disables the use
                // item. No dialog is shown, and touch stays restored.
                if (taskResultTask.getError().getId() == 5114) {
                    updateViews(taskResultTask.getError().getMsg(commonSettings).toString());
                    useMenuItem.setEnabled(false);
                } else {
                    showTextToast(taskResultTask.getError().getMsg(commonSettings), 0);
                }
            }
        } else if (taskTag.equals(TASK_SET_BIKES)) {
            if (taskResultTask.isValidResult()) {
                EswsBasket.EswsSetBikesResult eswsSetBikesResult =
                        (EswsBasket.EswsSetBikesResult) taskResultTask;
                Intent intent = new Intent();
                intent.putExtra("basketInfo", eswsSetBikesResult.getInfo());
                // The flag is true when the place checkbox was unchecked. A later launch that
                // receives true in its param starts with the box unchecked.
                intent.putExtra("lastBikeReservationWithoutPlace",
                        !reservationCheckBox.isChecked());
                setResult(RESULT_OK, intent);

                onBackPressed();
            } else {
                showTextToast(taskResultTask.getError().getMsg(commonSettings), 0);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so a recreation gets back the mode, the ids
        // and the last computed info.
        outState.putParcelable("cz.aldetor.cpsk.activity.DogsAndBikesActivity", new SavedState(activityParam));
    }

    @Override
    public final void onBackPressed() {
        // After the default back handling, all four tags are cancelled by name.
        super.onBackPressed();
        getTaskFragment().cancelTask(TASK_COMPUTE_DOGS, null);
        getTaskFragment().cancelTask(TASK_SET_DOGS, null);
        getTaskFragment().cancelTask(TASK_COMPUTE_BIKES, null);
        getTaskFragment().cancelTask(TASK_SET_BIKES, null);
    }

    /**
     * Parameters of the {@link DogsAndBikesActivity}.
     */
    public static class DogsAndBikesActivityParam extends ApiBase.ApiParcelable {
        /**
         * A non-null dogsInfo selects dog mode; otherwise the bike methods read bikesInfo.
         */
        public DogsAndBikesActivityParam(EswsBasket.EswsDogsInfo dogsInfo, EswsBasket.EswsBikesInfo bikesInfo,
                                         String sessionId, String basketId, int currency,
                                         boolean lastBikeReservationWithoutPlace) {
            this.dogsInfo = dogsInfo;
            this.bikesInfo = bikesInfo;
            this.sessionId = sessionId;
            this.basketId = basketId;
            this.currency = currency;
            this.lastBikeReservationWithoutPlace = lastBikeReservationWithoutPlace;
        }

        public final boolean isDogTransport() {
            return dogsInfo != null;
        }

        /**
         * True when the current count of the active mode is above 0.
         */
        public final boolean canDecrease() {
            return (isDogTransport() && dogsInfo.getCount() > 0) ||
                    (!isDogTransport() && bikesInfo.getCount() > 0);
        }

        public final int getCount() {
            if (isDogTransport()) {
                return dogsInfo.getCount();
            } else {
                return bikesInfo.getCount();
            }
        }

        /**
         * True when the current count is below the max count of the active mode. For example, 1
         * dog with a max of 2 returns true, and 2 with a max of 2 returns false.
         */
        public final boolean canIncrease() {
            return (isDogTransport() && dogsInfo.getCount() < dogsInfo.getMaxCount()) ||
                    (!isDogTransport() && bikesInfo.getCount() < bikesInfo.getMaxCount());
        }


        /**
         * Rebuilds the param through the ParcelReader constructor, which must read the fields in
         * the order save writes them.
         */
        public static final ApiCreator CREATOR =
                new ApiCreator() {
                    @Override
                    public ApiBase.ApiParcelable read(ParcelReader in) {
                        return new DogsAndBikesActivityParam(in);
                    }

                    @Override
                    public Object[] newArray(int size) {
                        return new DogsAndBikesActivityParam[size];
                    }
                };

        @Override
        public final void save(ApiDataOutput out, int flags) {
            // The write order must match the ParcelReader constructor: optional dogs info,
            // optional bikes info, session id, basket id, currency, flag. The optional writes let
            // either info be null.
            out.writeOpt(dogsInfo, flags);
            out.writeOpt(bikesInfo, flags);
            out.write(sessionId);
            out.write(basketId);
            out.write(currency);
            out.write(lastBikeReservationWithoutPlace);
        }


        /**
         * Reads the fields back in the exact order that save writes them.
         */
        public DogsAndBikesActivityParam(ParcelReader in) {
            dogsInfo = (EswsBasket.EswsDogsInfo) in.readOptObject(EswsBasket.EswsDogsInfo.CREATOR);
            bikesInfo = (EswsBasket.EswsBikesInfo) in.readOptObject(EswsBasket.EswsBikesInfo.CREATOR);
            sessionId = in.readString();
            basketId = in.readString();
            currency = in.readInt();
            lastBikeReservationWithoutPlace = in.readBoolean();
        }

        /**
         * Only the two info fields are mutable, because onTaskCompleted replaces them with
         * computed clones. The ids, currency and flag stay as they were passed in.
         */
        public EswsBasket.EswsDogsInfo dogsInfo;
        public EswsBasket.EswsBikesInfo bikesInfo;
        public final String sessionId;
        public final String basketId;
        public final int currency;
        public final boolean lastBikeReservationWithoutPlace;
    }

    /**
     * Parcelable containing {@link DogsAndBikesActivity.DogsAndBikesActivityParam} for
     * activity.
     */
    public static class SavedState extends ApiBase.ApiParcelable {
        /**
         * Wraps the activity param so onSaveInstanceState can store it as one parcelable.
         */
        public final DogsAndBikesActivityParam activityParam;

        public SavedState(DogsAndBikesActivityParam activityParam) {
            this.activityParam = activityParam;
        }

        public static final ApiCreator CREATOR =
                new ApiCreator() {
                    public ApiBase.ApiParcelable read(ParcelReader in) {
                        return new SavedState(in);
                    }

                    @Override
                    public Object[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        @Override
        public void save(ApiDataOutput out, int flags) {
            // Unlike the optional writes inside the param, this is a required write, and the
            // reader expects the param to be present.
            out.write(activityParam, flags);
        }

        public SavedState(ParcelReader in) {
            // Reads the param through its CREATOR, so the layout follows
            // DogsAndBikesActivityParam.save.
            activityParam = (DogsAndBikesActivityParam) in.readObject(DogsAndBikesActivityParam.CREATOR);
        }
    }
}

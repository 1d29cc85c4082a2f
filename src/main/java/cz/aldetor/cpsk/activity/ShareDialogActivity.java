/*
 * Builds and shows a grid of apps that can receive shared text, an optional stream URI and an
 * optional calendar event. When a link is given, it also shows a copy-link action. onCreate reads
 * the ShareDialogActivityParam from the intent and starts the TASK_GET_ITEMS task with a
 * GetItemsParam. That task's createResultUncached queries the package manager for calendar, SMS,
 * e-mail and generic send targets, wraps each target in an Item holding an explicit intent, and
 * merges the groups through addItems. onTaskCompleted then either fills the items field and
 * refreshes the adapter, or shows a toast and closes the screen when nothing usable came back.
 */
package cz.aldetor.cpsk.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.log.CommonUtils;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.Task;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskBase;
import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.joda.time.DateTime;

/**
 * Share dialog.
 * <p/>
 * Intent params:
 * - ShareDialogActivityParam under the key "ShareDialogActivity"
 */
public class ShareDialogActivity extends BaseActivity implements TaskCompletionListener {

    @Override
    public final String getScreenName() {
        return "Share";
    }

    @Override
    public final boolean hasTopInset() {
        return false;
    }

    @Override
    public final boolean hasSideInsets() {
        return false;
    }

    /**
     * Created in onCreate and told to refresh with notifyDataSetChanged once the loaded items are
     * in place.
     */
    public ShareItemAdapter adapter;
    /**
     * Read from the intent extra in onCreate and may be null when the extra is missing, which the
     * copy-link check guards against.
     */
    public ShareDialogActivityParam param;

    /**
     * One share target. Its label and icon are loaded from the package manager once, in the
     * constructor, and in every caller here the intent it holds names an explicit component.
     */
    public static class Item implements Comparable<Item> {
        private final Drawable icon;
        private final CharSequence name;
        private final Intent intent;

        public Item(PackageManager packageManager, ResolveInfo resolveInfo, Intent intent) {
            this.intent = intent;
            name = resolveInfo.loadLabel(packageManager);
            icon = resolveInfo.loadIcon(packageManager);
        }

        /**
         * Orders by the label's plain string with String.compareTo, so sorting is case-sensitive
         * and by code point: "Zoom" sorts before "alpha" because uppercase letters come first.
         */
        @Override
        public int compareTo(Item another) {
            return name.toString().compareTo(another.name.toString());
        }

        public Drawable getIcon() {
            return icon;
        }

        public Intent getIntent() {
            return intent;
        }

        public CharSequence getName() {
            return name;
        }
    }

    /**
     * Parametry pro share dialog
     */
    public static class ShareDialogActivityParam extends ApiBase.ApiParcelable {
        public final String subject;
        public final String text;
        public final CalendarData calendar;
        public final String description;
        public final String streamUri;
        public final String link;

        public ShareDialogActivityParam(String subject, String text, CalendarData calendar, String description, String streamUri, String link) {
            this.subject = subject;
            this.text = text;
            this.calendar = calendar;
            this.description = description;
            this.streamUri = streamUri;
            this.link = link;
        }

        /**
         * The write order must match the read order of the ParcelReader constructor below, field
         * for field. calendar, streamUri and link go through the optional writers, so they may be
         * null, and their readers must stay the optional ones too.
         */
        @Override
        public final void save(ApiDataOutput out, int flags) {
            out.write(subject);
            out.write(text);
            out.writeOpt(calendar, flags);
            out.write(description);
            out.writeOpt(streamUri);
            out.writeOpt(link);
        }

        public static final ApiCreator CREATOR = new ShareDialogParamCreator();

        public ShareDialogActivityParam(ParcelReader in) {
            subject = in.readString();
            text = in.readString();
            calendar = (CalendarData) in.readOptObject(CalendarData.CREATOR);
            description = in.readString();
            streamUri = in.readOptString();
            link = in.readOptString();
        }
    }

    /**
     * Parametry pro zachyceni Intent do kalendare
     */
    public static class CalendarData extends ApiBase.ApiParcelable {
        public final String title;
        public final String eventDescription;
        public final DateTime beginTime;
        public final DateTime endTime;

        public CalendarData(String title, String description, DateTime beginTime, DateTime endTime) {
            this.title = title;
            this.eventDescription = description;
            this.beginTime = beginTime;
            this.endTime = endTime;
        }

        /**
         * Written in the same order the ParcelReader constructor reads: title, description, begin,
         * end. None of them uses the optional writer.
         */
        @Override
        public final void save(ApiDataOutput out, int flags) {
            out.write(title);
            out.write(eventDescription);
            out.write(beginTime);
            out.write(endTime);
        }

        public static final ApiCreator CREATOR = new ShareDialogCalendarDataCreator();

        public CalendarData(ParcelReader in) {
            title = in.readString();
            eventDescription = in.readString();
            beginTime = in.readDateTime();
            endTime = in.readDateTime();
        }
    }

    /**
     * Parameters for task to get data for activity
     */
    public static class GetItemsParam extends TaskBase {
        /**
         * Holds the whole activity parameter, which may be null when the activity started without
         * the extra. In that case createResultUncached throws on its first read and returns
         * ERR_UNKNOWN_ERROR.
         */
        private final ShareDialogActivityParam activityParam;

        public GetItemsParam(ShareDialogActivityParam activityParam) {
            this.activityParam = activityParam;
        }

        /**
         * Appends input items to result while skipping duplicates, using two sets shared across
         * all calls of one load. An item is dropped if its flattened component was already taken.
         * With uniquePackages true, its package is also recorded; with it false, an item is
         * dropped when its package was recorded earlier. Example: an SMS pass adds com.x/.Compose
         * and records com.x; a later pass with false skips com.x/.Share but keeps both com.y/.A
         * and com.y/.B.
         */
        private static void addItems(List<Item> input, List<Item> result, HashSet<String> componentNames,
                                     HashSet<String> packageNames, boolean uniquePackages) {
            for (Item item : input) {
                // Items without a component cannot be keyed, so they are skipped; every loader
                // here sets one.
                if (item.getIntent().getComponent() == null) {
                    continue;
                }
                String shortComponent = item.getIntent().getComponent().flattenToShortString();
                if (!componentNames.contains(shortComponent) &&
                        (uniquePackages || !packageNames.contains(item.getIntent().getComponent().getPackageName()))) {
                    result.add(item);
                    componentNames.add(shortComponent);
                    if (uniquePackages) {
                        packageNames.add(item.getIntent().getComponent().getPackageName());
                    }
                }
            }
        }

        /**
         * Import položky do Intentů umožňujících zachycení události do kalendáře
         */
        private static List<Item> loadItemsCalendar(Context context, CalendarData calendarData) {
            context.getResources();

            String title = calendarData.title;
            String description = calendarData.eventDescription;
            DateTime beginDateTime = calendarData.beginTime;
            DateTime endDateTime = calendarData.endTime;

            // Resolves to activities that accept an event item for editing, prefilled with the
            // title, description and times set below.
            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra(Events.TITLE, title);
            calendarIntent.putExtra(Events.DESCRIPTION, description);

            // Both dates start as the current time and keep it if parsing fails, so the calendar
            // then opens at the moment of the call rather than crashing. If only the end fails,
            // the parsed begin is kept and the end is now.
            Date beginDate = new Date();
            Date endDate = new Date();
            // The DateTimes are printed with CrwsFormats.DATE_TIME_FORMAT and reparsed in the
            // Prague zone to get epoch milliseconds. That format must therefore print text the
            // "dd.MM.yyyy HH:mm" pattern can parse, and any precision finer than minutes is lost.
            String beginDateTimeString = CrwsFormats.DATE_TIME_FORMAT.print(beginDateTime);
            String endDateTimeString = CrwsFormats.DATE_TIME_FORMAT.print(endDateTime);
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
            try {
                beginDate = dateFormat.parse(beginDateTimeString);
                endDate = dateFormat.parse(endDateTimeString);
            } catch (ParseException e) {
                CommonUtils.reportErrorWithCause("e", "Failed to parse calendar dates", e);
            }

            // beginTime and endTime are the extra names CalendarContract uses for an event's start
            // and end, given in epoch milliseconds.
            calendarIntent.putExtra("beginTime", beginDate.getTime());
            calendarIntent.putExtra("endTime", endDate.getTime());
            calendarIntent.putExtra("allDay", false);

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resPackages = packageManager.queryIntentActivities(calendarIntent, 0);

            List<Item> result = new ArrayList<>();
            // Each matching activity gets its own copy of the intent, made explicit by package and
            // class, so the chosen app opens directly and copies do not share extras.
            for (ResolveInfo resolveInfo : resPackages) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                    Intent sendIntent = new Intent(calendarIntent);
                    sendIntent.setPackage(resolveInfo.activityInfo.packageName);
                    sendIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    Item item = new Item(packageManager, resolveInfo, sendIntent);

                    result.add(item);
                }
            }
            Collections.sort(result);
            return result;
        }

        /**
         * Importation mail item to Intents to send mail
         */
        private static List<Item> loadItemsMail(Context context, String subject, String text, List<ResolveInfo> resolveInfos, String streamUri) {
            // The mailto query only serves to learn which packages are mail clients. The intents
            // offered go to those packages' send activities taken from resolveInfos.
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "example@example.com", null));

            // načtení mail klientů
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> mails = packageManager.queryIntentActivities(mailIntent, 0);
            packageManager = context.getPackageManager();

            // Holds package names, not components, and these are matched against resolveInfos
            // below.
            HashSet<String> mailComponents = new HashSet<>();
            for (ResolveInfo resolveInfo : mails) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.name != null) {
                    mailComponents.add(resolveInfo.activityInfo.packageName);
                }
            }

            List<Item> result = new ArrayList<>();

            // add intents for e-mail
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is the HTML text turned into styled text by TrainTextFormatter, so mail
            // apps get formatting, unlike the plain string in the generic send intent.
            emailIntent.putExtra(Intent.EXTRA_TEXT, TrainTextFormatter.htmlToSpanned(context, text));
            if (streamUri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(streamUri));
            }

            // Only send-capable activities belonging to a mail client become items. An app with
            // several such activities gives several items, each with its own explicit component.
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.name != null) {
                    if (mailComponents.contains(resolveInfo.activityInfo.packageName)) {
                        ComponentName componentName = new ComponentName(
                                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                        Intent sendIntent = new Intent(emailIntent);
                        sendIntent.setComponent(componentName);
                        Item item = new Item(packageManager, resolveInfo, sendIntent);

                        result.add(item);
                    }
                }
            }
            Collections.sort(result);
            return result;
        }

        private static List<Item> loadItemsShare(Context context, Intent sendIntent, List<ResolveInfo> resPackagesSupportingShare) {
            PackageManager packageManager = context.getPackageManager();

            List<Item> result = new ArrayList<>();
            for (ResolveInfo resolveInfo : resPackagesSupportingShare) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                    Intent sendIntentClone = new Intent(sendIntent);
                    sendIntentClone.setPackage(resolveInfo.activityInfo.packageName);
                    sendIntentClone.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    Item item = new Item(packageManager, resolveInfo, sendIntentClone);

                    result.add(item);
                }
            }
            Collections.sort(result);
            return result;
        }

        private static List<Item> loadItemsSms(Context context, String textString, List<ResolveInfo> resolveInfos, String streamUri) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The smsto query only finds which packages handle SMS; its sms_body extra plays no
            // part in resolving.
            i.setData(Uri.parse("smsto:"));
            i.putExtra("sms_body", textString);

            // načtení sms klientů
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> smsPackages = packageManager.queryIntentActivities(i, 0);

            HashSet<String> smsComponents = new HashSet<>();
            for (ResolveInfo resolveInfo : smsPackages) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.name != null) {
                    ComponentName smsName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    smsComponents.add(smsName.getPackageName());
                }
            }

            List<Item> result = new ArrayList<>();
            packageManager = context.getPackageManager();

            // add intents for text messages
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType((streamUri != null) ? "image/*" : "text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, textString);
            if (streamUri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(streamUri));
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.name != null) {
                    if (smsComponents.contains(resolveInfo.activityInfo.packageName)) {
                        ComponentName componentName = new ComponentName(
                                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                        Intent sendIntent = new Intent(emailIntent);
                        sendIntent.setComponent(componentName);
                        Item item = new Item(packageManager, resolveInfo, sendIntent);

                        result.add(item);
                    }
                }
            }

            Collections.sort(result);
            return result;
        }

        @Override
        public String getSerialExecutionKey(Task2 task) {
            return "";
        }

        @Override
        public GetItemsResult createErrorResult(Task2 task, TaskContext context, TaskErrors.ITaskError error) {
            return new GetItemsResult(this, error, null);
        }

        /**
         * Runs the four loaders in a fixed order (calendar, SMS, e-mail, generic share) and merges
         * them through addItems. This order decides which intent wins for an activity found by
         * more than one loader. Example: an app that is both an SMS and a mail client appears
         * once, carrying the SMS intent without a subject, because its component is already taken
         * when the mail pass runs. Within each group, items keep their loader's alphabetical
         * order.
         */
        @Override
        public GetItemsResult createResultUncached(Task2 taskBase, TaskContext context) {
            try {
                // The task host is expected to be a BaseTaskHost; otherwise the cast throws and
                // the catch below returns ERR_UNKNOWN_ERROR.
                Context appContext = ((BaseTaskHost) taskBase).context;
                String textString = activityParam.text;

                // SMS gets the text with accents stripped and without the footer, while e-mail and
                // generic share get textSendString.
                String smsText = AppUtils.stripAccents(textString);

                // Example: the text "Train 5" becomes "Train 5", a blank line, then the footer
                // resource with every ^app_name^ replaced by the app's name.
                String textSendString = textString + "\n\n" + appContext.getString(R.string.share_def_text_footer)
                        .replace("^app_name^", appContext.getString(R.string.app_name));

                String subject = activityParam.subject;

                List<Item> implicitIntents = new ArrayList<>();

                /*
                 * Add intents for common chooser adapter
                 */

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textSendString);
                if (activityParam.streamUri != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(activityParam.streamUri));
                }
                PackageManager packageManager = appContext.getPackageManager();
                // One query serves three loaders: SMS and e-mail filter these results by package,
                // and the generic share list uses all of them.
                List<ResolveInfo> resPackagesSupportingShare = packageManager.queryIntentActivities(sendIntent, 0);

                HashSet<String> componentNames = new HashSet<>();
                HashSet<String> packageNames = new HashSet<>();

                /*
                 * Import calendar items
                 */
                if (activityParam.calendar != null) {
                    List<Item> calendarItems = loadItemsCalendar(appContext, activityParam.calendar);
                    addItems(calendarItems, implicitIntents, componentNames, packageNames, true);
                }

                /*
                 * import SMS items
                 */
                List<Item> smsIntents = loadItemsSms(appContext, smsText, resPackagesSupportingShare, activityParam.streamUri);
                addItems(smsIntents, implicitIntents, componentNames, packageNames, true);

                /*
                 * Import e-mail items
                 */
                List<Item> emailIntents = loadItemsMail(appContext, subject, textSendString, resPackagesSupportingShare, activityParam.streamUri);
                addItems(emailIntents, implicitIntents, componentNames, packageNames, true);

                /*
                 * Import Share items
                 */
                List<Item> shareIntents = loadItemsShare(appContext, sendIntent, resPackagesSupportingShare);
                // Passing false drops generic share targets from any package already offered as a
                // calendar, SMS or mail item.
                addItems(shareIntents, implicitIntents, componentNames, packageNames, false);

                // copyOf freezes the merged list, so the result cannot change after it is handed
                // to the activity.
                return new GetItemsResult(this, TaskErrors.BaseError.ERR_OK, ImmutableList.copyOf(implicitIntents));
            } catch (Exception e) {
                // Any failure yields null items with an error, which the activity handles the same
                // way as an empty list.
                CommonUtils.reportErrorWithCause("e", "Failed to load share items", e);
                return new GetItemsResult(this, TaskErrors.BaseError.ERR_UNKNOWN_ERROR, null);
            }
        }
    }

    /**
     * Výsledek tasku GetItemsParam
     */
    public static class GetItemsResult extends TaskCommon.TaskResult<GetItemsParam> {

        /**
         * Null for error results, so onTaskCompleted reads it only after isValidResult passes.
         */
        private final ImmutableList<Item> items;

        public GetItemsResult(GetItemsParam param, TaskErrors.ITaskError error, ImmutableList<Item> items) {
            super(param, error);
            this.items = items;
        }

        public ImmutableList<Item> getItems() {
            return items;
        }
    }

    /**
     * Starts empty so it is never null before loading finishes; onTaskCompleted replaces it.
     */
    public ImmutableList<Item> items = ImmutableList.of();
    public View progressBar;
    public GridView gridView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // uses it.
        setTheme(BaseTaskHost.instance.getThemeResId(true));
        setContentView(R.layout.share_dialog_activity);
        applyPaddingInsets(findViewById(R.id.root_layout));
        applyTopInsetToSpacer(findViewById(R.id.status_bar_spacer));

        setTitle(getResources().getString(R.string.share));

        progressBar = findViewById(R.id.progress_bar);
        gridView = findViewById(R.id.grid_view);

        LinearLayout copyLinkLayout = findViewById(R.id.copy_link_action);

        param = getIntent().getParcelableExtra("ShareDialogActivity");

        adapter = new ShareItemAdapter(this);

        // The copy-link row appears only when a non-empty link was passed. Tapping it puts the
        // link on the clipboard with the subject as the clip label, shows a toast and closes the
        // dialog.
        if (param != null && !TextUtils.isEmpty(param.link)) {
            copyLinkLayout.setVisibility(View.VISIBLE);
            copyLinkLayout.setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(param.subject, param.link);
                clipboard.setPrimaryClip(clip);
                makeToastWithResId(ShareDialogActivity.this, R.string.link_copied, Toast.LENGTH_LONG).show();
                finish();
            });
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ShareItemClickListener(this));

        // The load starts only if the task fragment does not already hold it, so recreating the
        // activity does not start a second one. The progress bar stays visible until
        // onTaskCompleted swaps it for the grid.
        if (!getTaskFragment().containsTask("TASK_GET_ITEMS", null)) {
            progressBar.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            getTaskFragment().executeTask("TASK_GET_ITEMS",
                    new GetItemsParam(param), null, true, null);
        }
    }

    @Override
    public final void onTaskCompleted(String taskID, TaskResult result, Bundle savedState) {
        switch (taskID) {
            case "TASK_GET_ITEMS": {
                GetItemsResult getItemsResult = (GetItemsResult) result;
                if (getItemsResult.isValidResult()) {

                    if (!getItemsResult.getItems().isEmpty()) {
                        progressBar.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        items = getItemsResult.getItems();
                        adapter.notifyDataSetChanged();
                    } else {
                        makeToastWithResId(this, R.string.share_no_apps, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    makeToastWithResId(this, R.string.share_no_apps, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            default:
                throw new Exceptions.NotImplementedException();
        }
    }
}

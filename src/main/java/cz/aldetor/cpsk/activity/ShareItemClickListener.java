/*
 * Handles a pick in the share dialog list. It starts the chosen item's intent, logs the share with
 * the dialog's param description and the item's name, then finishes the dialog activity.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.AdapterView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.common.AppSession;

public final class ShareItemClickListener implements AdapterView.OnItemClickListener {
    public final ShareDialogActivity shareActivity;

    public ShareItemClickListener(ShareDialogActivity shareActivity) {
        this.shareActivity = shareActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        final ShareDialogActivity.Item item = shareActivity.adapter.getItem(position);
        shareActivity.startActivity(item.getIntent());

        // reading a static field makes sure AppSession is initialized
        int state = AppSession.OFFLINE_FEATURES_MODE;
        // The item name is converted with toString because getName is not used as a String
        // directly.
        BaseTaskHost.instance.analyticsTracker.logActionWithValue("Share", "Share",
                "OnTap:Share", shareActivity.param.description, -1L, item.getName().toString());

        // The dialog activity finishes last, after the intent has been dispatched and the event
        // logged.
        shareActivity.finish();
    }
}

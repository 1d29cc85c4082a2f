/*
 * Explains why notification permission is needed and offers a way to open the settings or close
 * the dialog. The shared dialog_common_info layout shows the rationale message.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class NotificationRationaleDialog extends b {

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.fj_detail_post_notification_rationale_title);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_info, null, false);
		((TextView) contentView.findViewById(R.id.tv_msg)).setText(R.string.fj_detail_post_notification_rationale_message);
		builder.d(contentView);
		// The settings label gets index 0, which opens the app's notification settings.
		builder.b(R.string.fj_detail_post_notification_rationale_settings, new NotificationRationaleClickListener(this, 0));
		// The close label gets index 1, which only dismisses.
		builder.a(R.string.fj_detail_post_notification_rationale_close, new NotificationRationaleClickListener(this, 1));
		return builder;
	}
}

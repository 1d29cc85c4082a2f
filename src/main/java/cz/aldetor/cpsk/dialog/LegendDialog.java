/*
 * Shows a legend of timetable symbols and recommended-coach colors. The caller wraps the legend
 * entries and an optional set of color ints in a parcelable LegendDialogParam, which newInstance
 * puts in the arguments. build reads it back and inflates one row per legend entry, then one
 * tinted icon row per color, all into root_content. Each legend row's caption is either
 * timetable-font text wrapped in a ttfont span or plain text. The caption is styled by the entry's
 * platform flag.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import app.log.DialogArgs;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsFixedCodeInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsLegend;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import java.util.HashSet;
import java.util.Set;
import com.google.common.collect.ImmutableList;

public class LegendDialog extends b {

	public static final String TAG = LegendDialog.class.getName();

	/**
	 * Parcelable argument for the dialog. recommendedCoaches may be null, which means no coach
	 * rows are shown.
	 */
	public static class LegendDialogParam extends ApiParcelable {

		public static final ApiCreator<LegendDialogParam> CREATOR = new LegendDialogParamCreator();
		public final ImmutableList<CrwsLegend> legends;
		public final Set<Integer> recommendedCoaches;

		/**
		 * Keeps the passed references as they are, without copying.
		 */
		public LegendDialogParam(ImmutableList<CrwsLegend> legends, HashSet<Integer> recommendedCoaches) {
			this.legends = legends;
			this.recommendedCoaches = recommendedCoaches;
		}

		/**
		 * The read order, legends first and then the optional integers, must match the write order
		 * in save.
		 */
		public LegendDialogParam(ParcelReader src) {
			legends = src.readImmutableList(CrwsLegend.CREATOR);
			ImmutableList<Integer> list = src.readOptIntegers();
			// A null list stays null. Otherwise the values become a set, so duplicates collapse
			// and the iteration order is not the list order.
			recommendedCoaches = list != null ? new HashSet<Integer>(list) : null;
		}

		@Override
		public final void save(ApiDataOutput out, int typeFlags) {
			out.write(legends, typeFlags);
			// Written as an optional list of integers so that a null set survives the round trip.
			out.writeOptIntegers(recommendedCoaches);
		}
	}

	/**
	 * Callers must create the dialog through this method, because build reads the param from the
	 * arguments under DialogArgs.ARG_KEY.
	 */
	public static LegendDialog newInstance(LegendDialogParam param) {
		LegendDialog dialog = new LegendDialog();
		Bundle args = new Bundle();
		args.putParcelable(DialogArgs.ARG_KEY, param);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {
		// If the param is missing, this is null and the legend loop below fails.
		LegendDialogParam param = getArguments().getParcelable(DialogArgs.ARG_KEY);
		builder.c(R.string.legend);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();
		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "Legend");
		// The OK action only dismisses.
		builder.b(android.R.string.ok, v -> dismiss());
		LayoutInflater inflater = getLayoutInflater(savedInstanceState);
		View contentView = inflater.inflate(R.layout.legend_dialog, null, false);
		ViewGroup rootView = contentView.findViewById(R.id.root_content);
		LinearLayout llGridRecommendedCoaches = contentView.findViewById(R.id.ll_recommended_coaches);
		Context context = contentView.getContext();

		// Rows are added in the order of param.legends.
		for (CrwsLegend legend : param.legends) {
			// Timetable-font text wins over plain text. It is encoded and wrapped in a ttfont span
			// so that htmlToSpanned renders it in that font.
			String text = !TextUtils.isEmpty(legend.getTtText())
					? "<span class=\"ttfont\">" + TrainTextFormatter.encodeTtFont(legend.getTtText()) + "</span>"
					: legend.getText();
			// The platform flag controls both the status color passed to applyStatusColor and the
			// caption size: text_body_2 when true, text_subhead_large otherwise.
			boolean info = legend.getIsPlatform();
			// The row is inflated with rootView as its parent but not attached, so the parent's
			// layout params apply. It is then added explicitly below.
			View item = inflater.inflate(R.layout.legend_dialog_row, rootView, false);
			((TextView) item.findViewById(R.id.txt_caption))
					.setText(TrainTextFormatter.htmlToSpanned(context,
							TrainTextFormatter.applyStatusColor(text, info, CrwsFixedCodeInfo.isNad(legend.getTtText()))));

			((TextView) item.findViewById(R.id.txt_caption))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(info ? R.dimen.text_body_2 : R.dimen.text_subhead_large));

			// This timetable font symbol is described by the shopping cart text instead of its description
			if (!TextUtils.isEmpty(legend.getTtText()) && legend.getTtText().charAt(0) == '\u011b') {
				((TextView) item.findViewById(R.id.txt_value)).setText(getResources().getString(R.string.shopping_cart_text));
			} else {
				((TextView) item.findViewById(R.id.txt_value)).setText(legend.getDesc());
			}
			rootView.addView(item);
		}
		if (param.recommendedCoaches != null) {
			// Each value is a color int used directly as the tint of the coach icon. The order
			// follows HashSet iteration.
			for (int color : param.recommendedCoaches) {
				View item = inflater.inflate(R.layout.legend_dialog_recommended_coach_row, rootView, false);
				((ImageView) item.findViewById(R.id.iv_recommended_coach)).setImageTintList(ColorStateList.valueOf(color));
				rootView.addView(item);
			}
		}
		builder.d(contentView);
		return builder;
	}
}

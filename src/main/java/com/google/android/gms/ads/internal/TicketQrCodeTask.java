package com.google.android.gms.ads.internal;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ticket.listeners.TicketRecord;
import app.util.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;

import java.nio.charset.StandardCharsets;

/**
 * Renders the QR code of a regional ticket off the main thread and shows it in its view. The kind
 * picks the view: 2 DÚK (a TicketRecord of time, ticket number and ETD), 3 ID-ESKA, 4 IDPK, 5 IDSOK
 * and 6 IDZK (the ticket's binary data, then the key of the current time slot, if any).
 */
public final class TicketQrCodeTask extends AsyncTask<Object, Void, Bitmap>
{
	private final Object view;
	private final int kind;

	public TicketQrCodeTask(Object view, int kind)
	{
		this.view = view;
		this.kind = kind;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		if (kind == 2)
		{
			TicketRecord record = (TicketRecord) params[0];
			DukTicketDetailView duk = (DukTicketDetailView) view;
			// The DÚK code carries the ETD, keyed by the time key of the slot the record's time falls in.
			String key = duk.ticket != null ? duk.ticket.getKeyForTimestamp(record.timeMillis) : "";
			return AppUtils.decodeBitmapWithKey(key.isEmpty() ? null : key, duk.visualizationSize,
					record.subtitle.getBytes(StandardCharsets.ISO_8859_1));
		}
		byte[] data = (byte[]) params[0];
		String key = params.length > 1 ? (String) params[1] : null;
		return AppUtils.decodeBitmapWithKey(key == null || key.isEmpty() ? null : key, size(), data);
	}

	private int size()
	{
		switch (kind)
		{
			case 3:
				return ((IdeskaTicketDetailView) view).visualizationSize;
			case 4:
				return ((IdpkTicketDetailView) view).mQrSize;
			case 5:
				return ((IdsOkTicketDetailView) view).visualizationSize;
			default:
				return ((IdzkTicketDetailView) view).qrSize;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (kind == 2)
		{
			DukTicketDetailView duk = (DukTicketDetailView) view;
			if (bitmap == null)
			{
				duk.showError(R.string.tickets_inspection_qr_code_generation_error, duk.tidText.getText().toString());
				return;
			}
			duk.errorLayout.setVisibility(View.GONE);
			duk.qrCodeImage.setImageBitmap(bitmap);
			return;
		}
		ImageView image;
		TextView missing;
		switch (kind)
		{
			case 3:
				image = ((IdeskaTicketDetailView) view).qrCode;
				missing = ((IdeskaTicketDetailView) view).qrMissing;
				break;
			case 4:
				image = ((IdpkTicketDetailView) view).mQrView;
				missing = ((IdpkTicketDetailView) view).mQrMissing;
				break;
			case 5:
				image = ((IdsOkTicketDetailView) view).qrImage;
				missing = ((IdsOkTicketDetailView) view).qrMissingView;
				break;
			default:
				image = ((IdzkTicketDetailView) view).qrCodeView;
				missing = ((IdzkTicketDetailView) view).qrMissingView;
				break;
		}
		// Without a code the placeholder stays; INVISIBLE keeps the image's space in the layout.
		missing.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
		image.setImageBitmap(bitmap);
		image.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);
	}
}

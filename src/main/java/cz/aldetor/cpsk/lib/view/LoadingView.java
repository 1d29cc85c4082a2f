package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * Footer row of a loading list (layout adapter_loading_view): a progress wheel and a text, each
 * shown only while it has something to show.
 */
public class LoadingView extends LinearLayout
{
	private ProgressBar progressBar;
	private TextView textView;

	public LoadingView(Context context)
	{
		super(context);
	}

	public LoadingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		textView = (TextView) findViewById(R.id.tv_loading);
	}

	public TextView getTextView()
	{
		return textView;
	}

	public void setProgresBarVisible(boolean visible)
	{
		progressBar.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setText(CharSequence text)
	{
		textView.setText(text);
		textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}
}

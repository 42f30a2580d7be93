/*
 * An AlertDialog with a progress bar that accepts settings before its views exist. Once onCreate
 * has inflated the layout, each setter applies to the bar; before that, it stores the value in a
 * pending field that onCreate replays. With style 1 it inflates a horizontal layout whose number
 * and percent labels are refreshed through a Handler message; any other style inflates a spinner
 * layout with its own message view. createAndShow sets title, message, indeterminate flag,
 * cancelability and cancel listener, then shows the dialog.
 */
package com.zenrotro.belnevia.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrotro.belnevia.R;

import java.text.NumberFormat;

public class ProbeProgressDialog extends AlertDialog
{
	private ProgressBar progressBar;
	private int progressValue;
	private int secondaryProgressValue;
	private int maxValue;

	private Handler updateHandler;

	private String progressFormat;
	private NumberFormat percentFormat;
	private TextView numberView;
	private TextView percentView;
	
	private TextView messageView;
	
	private Drawable progressDrawable;
	private Drawable indeterminateDrawable;
	private boolean indeterminate;
	private CharSequence pendingMessage;
	private int pendingIncrement;
	private int pendingSecondaryIncrement;
	
	// 1 shows a horizontal bar with number and percent, any other value a spinner
	private int style = 0;
	
	public ProbeProgressDialog(Context context)
	{
		super(context);
		initFormats();
	}

	private void initFormats()
	{
		// The number label reads current/max, and the percent has no fraction digits, so 37 of 120
		// shows as 31%.
		progressFormat = "%1d/%2d";
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		if (style == 1)
		{
			// The handler uses the looper of the thread running onCreate, and each message reads
			// progress and max from the bar itself rather than from the cached fields.
			updateHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					int progress = progressBar.getProgress();
					int max = progressBar.getMax();
					if (progressFormat != null)
					{
						numberView.setText(String.format(progressFormat, progress, max));
					}
					else
						numberView.setText("");
					
					if (percentFormat != null)
					{
						// Divides as doubles: progress 25 of max 100 gives 0.25, which shows as
						// 25% in an English locale and is bolded over its whole length.
						double percent = (double) progress / (double) max;
						SpannableString tmp = new SpannableString(percentFormat.format(percent));
						tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						percentView.setText(tmp);
					}
					else
						percentView.setText("");
				}
			};
			View view = inflater.inflate(R.layout.alert_dialog_progress, null);
			progressBar = view.findViewById(R.id.progress);
			numberView = view.findViewById(R.id.progress_number);
			percentView = view.findViewById(R.id.progress_percent);
			setView(view);
		}
		else
		{
			View view = inflater.inflate(R.layout.progress_dialog, null);
			progressBar = view.findViewById(R.id.progress);
			messageView = view.findViewById(R.id.message);
			setView(view);
		}
		
		// Max is replayed before progress so that a stored progress above the default maximum of
		// 100 is not clamped; stored values of zero or less are not applied.
		if (maxValue > 0)
			setMax(maxValue);
		if (progressValue > 0)
			setProgress(progressValue);
		if (secondaryProgressValue > 0)
			setSecondaryProgress(secondaryProgressValue);
		if (pendingIncrement > 0)
			incrementProgressBy(pendingIncrement);
		if (pendingSecondaryIncrement > 0)
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		if (progressDrawable != null)
			setProgressDrawable(progressDrawable);
		if (indeterminateDrawable != null)
			setIndeterminateDrawable(indeterminateDrawable);
		if (pendingMessage != null)
			setMessage(pendingMessage);
		// The indeterminate flag is always replayed, even when it is false, and then one label
		// refresh is queued.
		setIndeterminate(indeterminate);
		notifyProgressChanged();
		// AlertDialog builds its layout in super.onCreate, so setView must already have been
		// called.
		super.onCreate(savedInstanceState);
	}
	
	public static ProbeProgressDialog createAndShow(Context context, CharSequence title, CharSequence message,
										  boolean indeterminate, boolean cancelable,
										  DialogInterface.OnCancelListener cancelListener)
	{
		ProbeProgressDialog dialog = new ProbeProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// show runs onCreate, which replays the values set just above into the new views.
		dialog.show();
		return dialog;
	}
	
	private void notifyProgressChanged()
	{
		if (style == 1)
		{
			// No message is sent if a refresh is already queued, so several quick updates lead to
			// one label redraw; before onCreate the handler is null and nothing is sent.
			if (updateHandler != null && !updateHandler.hasMessages(0))
				updateHandler.sendEmptyMessage(0);
		}
	}
	
	public void incrementProgressBy(int diff)
	{
		// Before onCreate increments add up: calls with 3 and then 4 are replayed as a single
		// increment of 7.
		if (progressBar != null)
		{
			progressBar.incrementProgressBy(diff);
			notifyProgressChanged();
		}
		else
			pendingIncrement += diff;
	}
	
	public void incrementSecondaryProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementSecondaryProgressBy(diff);
			notifyProgressChanged();
		}
		else
			pendingSecondaryIncrement += diff;
	}
	
	public void setIndeterminate(boolean indeterminate)
	{
		// Unlike the numeric setters, the drawable and indeterminate setters do not queue a label
		// refresh.
		if (progressBar != null)
			progressBar.setIndeterminate(indeterminate);
		else
			this.indeterminate = indeterminate;
	}

	public void setIndeterminateDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setIndeterminateDrawable(d);
		else
			this.indeterminateDrawable = d;
	}
	
	public void setMax(int max)
	{
		if (progressBar != null)
		{
			progressBar.setMax(max);
			notifyProgressChanged();
		}
		else
			this.maxValue = max;
	}
	
	public void setProgress(int val)
	{
		if (progressBar != null)
		{
			progressBar.setProgress(val);
			notifyProgressChanged();
		}
		else
			progressValue = val;
	}
	
	public void setProgressDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setProgressDrawable(d);
		else
			this.progressDrawable = d;
	}
	
	public void setSecondaryProgress(int val)
	{
		if (progressBar != null)
		{
			progressBar.setSecondaryProgress(val);
			notifyProgressChanged();
		}
		else
			this.secondaryProgressValue = val;
	}
	
	@Override
	public void setMessage(CharSequence message)
	{
		if (progressBar != null)
		{
			// In style 1 the text goes to AlertDialog's own message area, otherwise to the spinner
			// layout's text view; before onCreate it waits in pendingMessage.
			if (style == 1)
				super.setMessage(message);
			else
				messageView.setText(message);
		}
		else
			pendingMessage = message;
	}
}

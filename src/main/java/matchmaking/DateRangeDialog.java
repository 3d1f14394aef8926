/*
 * Asks the user to confirm a requested appointment time range. Before the dialog is created, the
 * caller supplies a start/end pair through setDates and listeners through the setters.
 * onCreateDialog inflates the layout, and bindViews fills in the summary text and wires the two
 * buttons. Confirm dismisses the dialog and then notifies the confirm listener, while cancel only
 * dismisses. Every dismissal reaches the dismiss listener through onDismiss.
 */
package matchmaking;

import app.util.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateRangeDialog extends DialogFragment {
	
	public interface DateConfirmListener {
		void onConfirm();
	}
	
	public interface DateDismissListener {
		void onDismiss();
	}
	
	private DateConfirmListener confirmListener;
	private DateDismissListener dismissListener;
	/**
	 * Expects the start at index 0 and the end at index 1; read only when the dialog is built.
	 */
	private Date[] dates;
	
	/**
	 * Weekday name in the device locale, evaluated in UTC and shared by all instances.
	 */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
	static {
		dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private void bindViews(View view) {
		TextView datesView = (TextView)view.findViewById(R.id.slots_list);
		// Without two non-null dates the summary text stays as the layout defines it, but the
		// buttons are still wired.
		if (dates != null && dates.length > 1 && dates[0] != null && dates[1] != null) {
			// Example: for a range starting on a Monday, the text is the confirm prompt and a
			// newline, then "Monday, ", the formatted start date and time, " - " and the end time.
			datesView.setText(getString(R.string.appointment_request_confirm) + "\n"
					+ dayFormat.format(dates[0]) + ", "
					+ AppUtils.formatDateTimeSimple(dates[0]) 
					+ " - " 
					+ AppUtils.formatTime(dates[1])
			);			
		}
		Button cancelBn = (Button)view.findViewById(R.id.slots_list_cancel);
		Button confirmBn = (Button)view.findViewById(R.id.slots_list_confirm);
		cancelBn.setOnClickListener(v -> onCancelClick(v));
		confirmBn.setOnClickListener(v -> onConfirmClick(v));
	}
	
	private void onCancelClick(View v) {
        Dialog dialog = getDialog();
        dialog.dismiss();
    }
	
	/**
	 * Dismissing also triggers onDismiss, so the dismiss listener hears about confirmed dialogs
	 * too.
	 */
	private void onConfirmClick(View v) {
		Dialog dialog = getDialog();
		dialog.dismiss();
		if (confirmListener != null) {
			confirmListener.onConfirm();
		}
	}
	
	public void setDates(Date[] dates) {
		this.dates = dates;
	}
	
	public void setConfirmListener(DateConfirmListener listener) {
		this.confirmListener = listener;
	}
	
	public void setDismissListener(DateDismissListener listener) {
		this.dismissListener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because a plain Dialog hosts the view.
		View view = layoutInflater.inflate(R.layout.date_range_dialog, null);
		bindViews(view);		
		Dialog dialog = new Dialog(getContext());
		dialog.setContentView(view);
		return dialog;
	}

}

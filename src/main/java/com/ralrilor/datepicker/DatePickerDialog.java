/*
 * Builds its content in code: a vertical layout with a DatePicker and an OK button. Only OK
 * reports a date, to the listener from setOnOKClickListener; closing the dialog any other way
 * reports nothing.
 */
package com.ralrilor.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

// 选择日期的对话框：日期选择器 + 确定按钮
public class DatePickerDialog extends Dialog {

	private DatePicker datePicker;

	private OnOKClickListener onOKClickListener;

	public interface OnOKClickListener {
		/**
		 * @param month 从0开始，与Calendar.MONTH一致
		 */
		public void onOKClick(int year, int month, int day);
	}

	public DatePickerDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		layout.addView(datePicker);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker keeps its values after dismiss, so reading them afterwards still
				// gives the chosen date.
				dismiss();
				// With no listener set, OK only closes the dialog.
				if (onOKClickListener != null) {
					onOKClickListener.onOKClick(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth());
				}
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	public void setOnOKClickListener(OnOKClickListener onOKClickListener) {
		this.onOKClickListener = onOKClickListener;
	}
}

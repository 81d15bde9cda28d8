/*
 * Provides a filter row with a label and two text fields that hold an optional start and end date.
 * Tapping either field opens a DatePickerFragment seeded with that field's current date. Picking a
 * date stores it and shows it formatted, while the dialog's Clear button resets that side to null.
 * `setConditionValue` later copies both dates, nulls included, into a DateRangeCondition.
 */
package com.welvinia.magicpro.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.data.filters.Condition;
import com.welvinia.magicpro.data.filters.DateRangeCondition;

import java.util.Calendar;
import java.util.Date;

public class DateRangeFilterInput extends FilterInput {
	protected String label = "";
	protected Date minValue = null;
	protected Date maxValue = null;
	protected TextView labelTextView = null;
	protected EditText minEditText = null;
	protected EditText maxEditText = null;

	public DateRangeFilterInput(String name, final AppCompatActivity context, int conditionId) {
		super(name, context, R.layout.date_range_filter);
		// Set again after super, because the three-argument FilterInput constructor always stores
		// EMPTY_CONDITION_ID.
		this.conditionId = conditionId;
		labelTextView = (TextView)view.findViewById(R.id.labelTextView);
		minEditText = (EditText)view.findViewById(R.id.minEditText);
		maxEditText = (EditText)view.findViewById(R.id.maxEditText);

		minEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment fragment = new DatePickerFragment();
				// A null minValue makes the picker open on today's date.
				fragment.setDefaultDate(minValue);
				fragment.setListener(new DatePickerListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// getInstance starts from the current time and set(year, month, day)
						// leaves the hour, minute and second untouched, so the stored Date carries
						// the time of day at which it was picked; monthOfYear is zero-based, as
						// Calendar expects.
						Calendar date = Calendar.getInstance();
						date.set(year, monthOfYear, dayOfMonth);
						setMinValue(date.getTime());
					}
					@Override
					public void onCancel() {}
					@Override
					public void onClear() {
						setMinValue(null);
					}
				});
				fragment.show(context.getSupportFragmentManager(), "datePicker");
			}
		});
		maxEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment fragment = new DatePickerFragment();
				fragment.setDefaultDate(maxValue);
				fragment.setListener(new DatePickerListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar date = Calendar.getInstance();
						date.set(year, monthOfYear, dayOfMonth);
						setMaxValue(date.getTime());
					}
					@Override
					public void onCancel() {}
					@Override
					public void onClear() {
						setMaxValue(null);
					}
				});
				fragment.show(context.getSupportFragmentManager(), "datePicker");
			}
		});
	}
	public DateRangeFilterInput(String name, final AppCompatActivity context) {
		this(name, context, FilterInput.EMPTY_CONDITION_ID);
	}
	public Date getMinValue() {
		return minValue;
	}
	public Date getMaxValue() {
		return maxValue;
	}
	public DateRangeFilterInput setLabel(String label) {
		this.label = label;
		labelTextView.setText(label);
		return this;
	}
	public DateRangeFilterInput setMinValue(Date value) {
		minValue = value;
		// The field text always mirrors the stored value, whether it was set from code or from the
		// picker.
		minEditText.setText(value == null ? "" : Util.formatDate(value));
		return this;
	}
	public DateRangeFilterInput setMaxValue(Date value) {
		maxValue = value;
		maxEditText.setText(value == null ? "" : Util.formatDate(value));
		return this;
	}

	@Override
	public void setConditionValue(Condition condition) {
		// Any other condition type throws here; a null condition throws a NullPointerException
		// while the message is built from condition.getClass.
		if (!(condition instanceof DateRangeCondition)) {
			throw new RuntimeException(String.format("Unable to set condition from filter input: %s -> %s", this.getClass().toString(), condition.getClass().toString()));
		}

		((DateRangeCondition)condition).setMinValue(minValue).setMaxValue(maxValue);
	}

	/**
	 * listener and defaultDate live only in fields, so if the system recreates this fragment both
	 * are null: it opens on today, and picks, clears and cancels reach nobody.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		DatePickerListener listener = null;
		Date defaultDate = null;

		public void setListener(DatePickerListener listener) {
			this.listener = listener;
		}

		public void setDefaultDate(Date value) {
			this.defaultDate = value;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the default date if one was given, otherwise the current date
			final Calendar date = Calendar.getInstance();
			if (defaultDate != null) {
				date.setTime(defaultDate);
			}
			int year = date.get(Calendar.YEAR);
			int month = date.get(Calendar.MONTH);
			int day = date.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

			// The neutral button is the only path to onClear; a picked date arrives through
			// onDateSet and a dismissal through onCancel.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClear();
					}
				}
			});

			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (listener != null) {
				listener.onDateSet(view, year, month, day);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	/**
	 * The three callbacks match the three ways the dialog ends: a picked date, the Clear button or
	 * cancellation.
	 */
	abstract protected class DatePickerListener {
		public abstract void onDateSet(DatePicker view, int year, int month, int day);
		public abstract void onClear();
		public abstract void onCancel();
	}
}

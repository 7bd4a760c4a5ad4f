/*
 * Keeps its own copy of the selected year, zero-based month and day, and reports each date change
 * to an optional callback. The starting date is either the one given or today. The constructor
 * registers the widget as its own change listener. setDate moves the widget without notifying the
 * callback, while user edits reach it through onDateChanged. The min and max setters turn a date
 * into local-time milliseconds at midnight.
 */
package org.melravio.plugins.control;

import android.content.Context;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.melravio.plugins.CallbackHandler;

public class UIXDatePicker extends DatePicker
    implements DatePicker.OnDateChangedListener
{
	private static final String TAG = "UIXDatePicker";

	private int m_year;
	private int m_month;
	private int m_day;

	private CallbackHandler m_onDateChangedCallback;

	public UIXDatePicker(Context context, int year, int month, int day)
	{
		super(context);

		// If any one of the three values is -1, all three are replaced by today's date. For
		// example, (2020, -1, 5) becomes today's year, month and day.
		if (year == -1 || month == -1 || day == -1)
		{
			Calendar c = Calendar.getInstance();
			m_year = c.get(Calendar.YEAR);
			m_month = c.get(Calendar.MONTH);
			m_day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			m_year = year;
			m_month = month;
			m_day = day;
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		setLayoutParams(lp);

		// Passing this as the listener routes every later change through onDateChanged, so the
		// fields must be filled before this call.
		init(m_year, m_month, m_day, this);
		// By default show spinners
		setCalendarViewShown(false);
	}

	/**
	 * Show or hide the calendar.
	 *
	 * Otherwise show the spinners.
	 *
	 * @param show Show the calendar if {@code true} otherwise show spinners
	 */
	public void showCalendar(final boolean show)
	{
		Log.d(TAG, "showCalendar " + show);

		if (show)
		{
			setCalendarViewShown(true);
			setSpinnersShown(false);
			// Calendar starts at 1 January 1970
			setMinDate(1970, 0, 1);
		}
		else
		{
			setCalendarViewShown(false);
			setSpinnersShown(true);
		}
	}

	public void setOnDateChangedCallback(final CallbackHandler callback)
	{
		Log.d(TAG, "setOnDateChangedCallback");

		m_onDateChangedCallback = callback;
	}

	public void setDate(int year, int month, int day)
	{
		Log.d(TAG, "setDate " + year + ", " + month + ", " + day);

		if (year == -1 || month == -1 || day == -1)
		{
			Calendar c = Calendar.getInstance();
			m_year = c.get(Calendar.YEAR);
			m_month = c.get(Calendar.MONTH);
			m_day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			m_year = year;
			m_month = month;
			m_day = day;
		}

		// Don't fire the callback for a programmatic change
		CallbackHandler callback = m_onDateChangedCallback;
		// If updateDate notifies the listener, onDateChanged still updates the fields but finds no
		// callback to call. The saved callback is put back afterwards.
		m_onDateChangedCallback = null;
		updateDate(m_year, m_month, m_day);
		m_onDateChangedCallback = callback;
	}

	public void setMinDate(int year, int month, int day)
	{
		Log.d(TAG, "setMinDate " + year + ", " + month + ", " + day);

		// A -1 in any value leaves the current bound unchanged.
		if (year != -1 && month != -1 && day != -1)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, 0, 0, 0);

			setMinDate(calendar.getTimeInMillis());
		}
	}

	public void setMaxDate(int year, int month, int day)
	{
		Log.d(TAG, "setMaxDate " + year + ", " + month + ", " + day);

		if (year != -1 && month != -1 && day != -1)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, 0, 0, 0);

			setMaxDate(calendar.getTimeInMillis());
		}
	}

	// OnDateChangedListener Implementation
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		m_year = year;
		m_month = month;
		m_day = day;

		// A change made before any callback is set still updates the stored fields.
		if (m_onDateChangedCallback != null ) {
			m_onDateChangedCallback.call(m_year, m_month, m_day);
		}
	}


}

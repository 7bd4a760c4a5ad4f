package org.melravio.plugins.control;

import android.content.Context;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.melravio.plugins.CallbackHandler;

/**
 * A DatePicker that listens to its own changes. It keeps the last picked date in m_year, m_month
 * and m_day and passes it on to a script callback.
 */
public class UIXDatePicker extends DatePicker implements DatePicker.OnDateChangedListener {
    private final static String TAG = "UIXDatePicker";

    private CallbackHandler m_onDateChangedCallback;
    private int m_year;
    private int m_month;
    private int m_day;

    /**
     * Initialises the DatePicker.
     */
    public UIXDatePicker(Context context, int year, int month, int day) {
        super(context);

        // If any one of the three parts is -1, the whole date becomes today. A partial date such
        // as (2020, -1, 5) is never mixed with today's month.
        if(year == -1 || month == -1 || day == -1) {
            // use today's date
            Calendar c = Calendar.getInstance();
            m_year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (0 = January), which is the month numbering the picker
            // expects.
            m_month = c.get(Calendar.MONTH);
            m_day = c.get(Calendar.DAY_OF_MONTH);
        }
        else {
            m_year = year;
            m_month = month;
            m_day = day;
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        // set the current date...
        init(m_year, m_month, m_day, this);

        // default to just the spinners
        setCalendarViewShown(false);
    }

    /**
     * @method Show or hide the date picker calendar.
     * @param show (Boolean) - true: show calendar, false: hide calendar.
     */
    public void showCalendar(boolean show) {
        Log.d(TAG, "showCalendar " + show);
        if (show) {
            setCalendarViewShown(true);
            setSpinnersShown(false);
            // Switching to the calendar always sets the minimum date to 1 January 1970, replacing
            // any earlier setMinDate value. Switching back to the spinners leaves that minimum in
            // place.
            setMinDate(1970, 0, 1);
        } else {
            setCalendarViewShown(false);
            setSpinnersShown(true);
        }
    }

    /**
     * @method Register callback for set date.
     * @param callback (Function) - user function that should be called when the
     *                 date picker sets a date.
     * @descr OnDateChangedCallback(year, month, dayOfMonth)
     *        <br>
     * - year (Number) - the year that was set. <br>
     * - month (Number) - the month that was set (zero based. 0 = JAN, etc). <br>
     * - dayOfMonth (Number) - the day that was set. <br>
     */
    public void setOnDateChangedCallback(CallbackHandler callback) {
        Log.d(TAG, "setOnDateChangedCallback");
        m_onDateChangedCallback = callback;
    }

    /**
     * @method Sets the date of this DatePicker.
     * @param year (Number) - The year (-1 for current year).
     * @param month (Number) - The month, zero-based to be consistent with the
     *              Java Calendar.MONTH (0 = JAN, etc) (-1 for current month).
     * @param day (Number) - The day to set (-1 for current day of month).
     */
    public void setDate(int year, int month, int day) {
        Log.d(TAG, "setDate " + year + ", " + month + ", " + day);

        // As in the constructor, a -1 in any part replaces all three parts with today's date.
        if(year == -1 || month == -1 || day == -1) {
            // use today's date
            Calendar c = Calendar.getInstance();
            m_year = c.get(Calendar.YEAR);
            m_month = c.get(Calendar.MONTH);
            m_day = c.get(Calendar.DAY_OF_MONTH);
        }
        else {
            m_year = year;
            m_month = month;
            m_day = day;
        }

        updateDate(m_year, m_month, m_day);
    }

    /**
     * @method Set different from default minimum date of the date picker.
     * @param year (Number) - The year (-1 leaves the minimum date unchanged).
     * @param month (Number) - The month, zero-based (0 = JAN, etc).
     * @param day (Number) - The day of month.
     */
    public void setMinDate(int year, int month, int day) {
        Log.d(TAG, "setMinDate " + year + ", " + month + ", " + day);
        // All three parts must be given. A -1 in any one of them leaves the current bound as it
        // was.
        if(year != -1 && month != -1 && day != -1) {
            Calendar calendar = Calendar.getInstance();
            // Hours, minutes and seconds are zeroed so the bound falls at the start of that day in
            // local time.
            calendar.set(year, month, day, 0, 0, 0);
            setMinDate(calendar.getTimeInMillis());
        }
    }

    /**
     * @method Set different from default maximum date of the date picker.
     * @param year (Number) - The year (-1 leaves the maximum date unchanged).
     * @param month (Number) - The month, zero-based (0 = JAN, etc).
     * @param day (Number) - The day of month.
     */
    public void setMaxDate(int year, int month, int day) {
        Log.d(TAG, "setMaxDate " + year + ", " + month + ", " + day);
        if(year != -1 && month != -1 && day != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            setMaxDate(calendar.getTimeInMillis());
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        m_year = year;
        m_month = month;
        m_day = day;

        // notify any event listener...
        if(m_onDateChangedCallback != null) {
            // The month is passed zero-based, so March arrives as 2.
            m_onDateChangedCallback.call(m_year, m_month, m_day);
        }
    }
}

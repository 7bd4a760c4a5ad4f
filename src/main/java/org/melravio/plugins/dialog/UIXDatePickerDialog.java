package org.melravio.plugins.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.List;

import org.melravio.plugins.CallbackHandler;

/**
 * Wraps a DatePickerDialog rather than extending it. The Ok callback runs from onDateSet, which
 * the dialog calls when its set button is pressed.
 */
public class UIXDatePickerDialog implements DatePickerDialog.OnDateSetListener {
    private final static String TAG = "UIXDatePickerDialog";

    private DatePickerDialog m_datePickerDialog;

    private CallbackHandler m_onOkCallback;

    private int m_year;
    private int m_month;
    private int m_day;

    public UIXDatePickerDialog(Context context, String title, int year, int month, int day) {
        // If any one of the three parts is -1, all three become today's date.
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

        // create the date picker dialog with the desired date...
        m_datePickerDialog = new DatePickerDialog(context, this, m_year, m_month, m_day);
        // The title is set here, and showCalendar(false) then leaves only the spinners visible.
        m_datePickerDialog.setTitle(title);

        // default to just the spinners
        showCalendar(false);
    }

    /**
     * @method Set the date picker dialog title.
     * @param title (String) - the title text.
     */
    public void setTitle(String title) {
        m_datePickerDialog.setTitle(title);
    }

    /**
     * @method Optional display descriptions.
     * @param options (Array) - (Optional) String containing keywords describing
     * display options.
     * @descr notitle - hide the dialog title.
     *        calendar - use the calendar rather than the spinners.
     */
    public void setOptions(List<String> options) {
        Log.d(TAG, "setOptions");
        if(options.indexOf("notitle") != -1) {
            m_datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_datePickerDialog.setTitle("");
        }
        // Without "calendar", the spinner layout chosen in the constructor stays.
        if(options.indexOf("calendar") != -1) {
            showCalendar(true);
        }
    }

    /**
     * @method Show or hide the date picker calendar.
     * @param show (Boolean) - true: show calendar, false: hide calendar.
     */
    public void showCalendar(boolean show) {
        Log.d(TAG, "showCalendar " + show);

        // If the dialog returns no picker, the display mode is left unchanged.
        DatePicker picker = m_datePickerDialog.getDatePicker();
        if(picker != null) {
            // Showing the calendar always replaces any earlier minimum date. Call setMinDate after
            // this to use a different lower bound.
            if(show) {
                picker.setCalendarViewShown(true);
                picker.setSpinnersShown(false);

                // set the lowest date as 1/1/1970
                setMinDate(1970, 0, 1);
            }
            else {
                picker.setCalendarViewShown(false);
                picker.setSpinnersShown(true);
            }
        }
    }

    /**
     * @method Register callback for OK events.
     * @param callback (Function) - user function that should be called when the
     *        "Ok" button is pressed.
     * @descr <br>
     * <br>
     * ```
     * <br>
     * OkCallback(year, month, dayOfMonth)
     * <br>```
     * <br>
     * - year (Number) - the year that was set. <br>
     * - month (Number) - the month that was set (zero based. 0 = JAN, etc). <br>
     * - day (Number) - the day that was set. <br>
     */
    public void setOnOkCallback(CallbackHandler callback) {
        Log.d(TAG, "setOnOkCallback");
        m_onOkCallback = callback;
    }

    /**
     *  @method opens the datepicker dialog.
     */
    public void show() {
        Log.d(TAG, "show");
        m_datePickerDialog.show();
    }

    /**
     *  @method Hides the datepicker dialog.
     */
    public void hide() {
        Log.d(TAG, "hide");
        m_datePickerDialog.hide();
    }


    /**
     *  @method Closes the datepicker dialog.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss");
        m_datePickerDialog.dismiss();
    }

    /**
     * @method Sets the date.
     * @param year (Number) - year (-1 for current year).
     * @param month (Number) - month, zero-based to be consistent with the Java
     *              Calendar.MONTH (0 = JAN, etc) (-1 for current month).
     * @param day (Number) - day of month (-1 for current day of month).
     */
    public void setDate(int year, int month, int day) {
        Log.d(TAG, "setDate " + year + ", " + month + ", " + day);

        // A -1 in any part replaces all three parts with today's date.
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

        m_datePickerDialog.updateDate(m_year, m_month, m_day);
    }

    /**
     * @method Set different from default minimum date of the date picker.
     * @param year (Number) - The year (-1 leaves the minimum date unchanged).
     * @param month (Number) - The month, zero-based (0 = JAN, etc).
     * @param day (Number) - The day of month.
     */
    public void setMinDate(int year, int month, int day) {
        Log.d(TAG, "setMinDate " + year + ", " + month + ", " + day);
        DatePicker picker = m_datePickerDialog.getDatePicker();
        if(picker != null) {
            // All three parts must be given. A -1 in any one of them leaves the current bound as
            // it was.
            if(year != -1 && month != -1 && day != -1) {
                Calendar calendar = Calendar.getInstance();
                // Hours, minutes and seconds are zeroed so the bound falls at the start of that
                // day in local time.
                calendar.set(year, month, day, 0, 0, 0);
                picker.setMinDate(calendar.getTimeInMillis());
            }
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

        DatePicker picker = m_datePickerDialog.getDatePicker();
        if(picker != null) {
            if(year != -1 && month != -1 && day != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, 0, 0, 0);
                picker.setMaxDate(calendar.getTimeInMillis());
            }
        }
    }

    /**
     * method OnDateSetListener callback.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        m_year = year;
        m_month = month;
        m_day = day;

        // notify any event listener...
        if(m_onOkCallback != null) {
            // The month comes from the picker zero-based, so December is passed as 11.
            m_onOkCallback.call(m_year, m_month, m_day);
        }
    }
}

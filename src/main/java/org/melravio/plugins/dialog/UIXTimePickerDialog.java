package org.melravio.plugins.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.melravio.plugins.CallbackHandler;

/**
 * Wraps a TimePickerDialog rather than extending it. The Ok callback runs from onTimeSet, which
 * the dialog calls when its set button is pressed.
 */
public class UIXTimePickerDialog implements TimePickerDialog.OnTimeSetListener {
    private final static String TAG = "UIXTimePickerDialog";

    private TimePickerDialog m_timePickerDialog;

    private CallbackHandler m_onOkCallback;

    private int m_hour;
    private int m_minute;

    public UIXTimePickerDialog(Context context, String title, int hour, int minute, boolean is24) {
        setNow(hour, minute);

        m_timePickerDialog = new TimePickerDialog(context, this, m_hour, m_minute, is24);
        m_timePickerDialog.setTitle(title);
    }

    // A -1 in either part means the current time for both parts.
    private void setNow(int hour, int minute) {
        if(hour == -1 || minute == -1) {
            Calendar c = Calendar.getInstance();
            m_hour = c.get(Calendar.HOUR_OF_DAY);
            m_minute = c.get(Calendar.MINUTE);
        }
        else {
            m_hour = hour;
            m_minute = minute;
        }
    }

    public void setTitle(String title) {
        m_timePickerDialog.setTitle(title);
    }

    /**
     * @method Optional display descriptions.
     * @descr notitle - hide the dialog title. "24hour" is taken at construction.
     */
    public void setOptions(List<String> options) {
        Log.d(TAG, "setOptions");
        if(options.indexOf("notitle") != -1) {
            m_timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_timePickerDialog.setTitle("");
        }
    }

    /**
     * @method Register callback for OK events: OkCallback(hour, minute).
     */
    public void setOnOkCallback(CallbackHandler callback) {
        Log.d(TAG, "setOnOkCallback");
        m_onOkCallback = callback;
    }

    public void show() {
        Log.d(TAG, "show");
        m_timePickerDialog.show();
    }

    public void hide() {
        Log.d(TAG, "hide");
        m_timePickerDialog.hide();
    }

    public void dismiss() {
        Log.d(TAG, "dismiss");
        m_timePickerDialog.dismiss();
    }

    /**
     * @method Sets the time, -1 in either part for now.
     */
    public void setTime(int hour, int minute) {
        Log.d(TAG, "setTime " + hour + ", " + minute);
        setNow(hour, minute);
        m_timePickerDialog.updateTime(m_hour, m_minute);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        m_hour = hour;
        m_minute = minute;

        if(m_onOkCallback != null) {
            m_onOkCallback.call(m_hour, m_minute);
        }
    }
}

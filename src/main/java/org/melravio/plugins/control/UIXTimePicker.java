package org.melravio.plugins.control;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

import org.melravio.plugins.CallbackHandler;

/**
 * Time picker that passes user changes on to a script callback as hour, minute. The shown time is
 * mirrored in m_hour and m_minute.
 */
public class UIXTimePicker extends TimePicker
    implements TimePicker.OnTimeChangedListener
{
	private static final String TAG = "UIXTimePicker";

	private int m_hour;
	private int m_minute;

	private CallbackHandler m_onTimeChangedCallback;

	public UIXTimePicker(Context context, int hour, int minute, boolean is24)
	{
		super(context);

		setIs24HourView(is24);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		setLayoutParams(lp);

		setTime(hour, minute);
		setOnTimeChangedListener(this);
	}

	public void setOnTimeChangedCallback(final CallbackHandler callback)
	{
		Log.d(TAG, "setOnTimeChangedCallback");

		m_onTimeChangedCallback = callback;
	}

	public void setTime(int hour, int minute)
	{
		Log.d(TAG, "setTime " + hour + ", " + minute);

		// A -1 in either part means now for both parts.
		if (hour == -1 || minute == -1)
		{
			Calendar c = Calendar.getInstance();
			m_hour = c.get(Calendar.HOUR_OF_DAY);
			m_minute = c.get(Calendar.MINUTE);
		}
		else
		{
			m_hour = hour;
			m_minute = minute;
		}

		// Don't fire the callback for a programmatic change. setHour fires onTimeChanged, which
		// overwrites m_minute, so both values are taken first.
		int newHour = m_hour;
		int newMinute = m_minute;
		CallbackHandler callback = m_onTimeChangedCallback;
		m_onTimeChangedCallback = null;
		setHour(newHour);
		setMinute(newMinute);
		m_onTimeChangedCallback = callback;
	}

	// OnTimeChangedListener Implementation
	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute)
	{
		m_hour = hour;
		m_minute = minute;

		if (m_onTimeChangedCallback != null)
		{
			m_onTimeChangedCallback.call(m_hour, m_minute);
		}
	}
}

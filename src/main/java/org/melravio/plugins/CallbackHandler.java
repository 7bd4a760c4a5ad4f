package org.melravio.plugins;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Calls one script function through the host's CallScript(Bundle) method: cmd is the function
 * name and the arguments go out as p1, p2, ... in order.
 */
public class CallbackHandler
{
	private static final String TAG = "CallbackHandler";

	private final Method m_callscript;
	private final Object m_parent;
	private final String m_callback;

	public CallbackHandler(Method callscript, Object parent, String callback)
	{
		m_callscript = callscript;
		m_parent = parent;
		m_callback = callback;
	}

	public void call(Object... args)
	{
		Bundle b = new Bundle();
		b.putString("cmd", m_callback);
		for (int i = 0; i < args.length; i++)
		{
			b.putString("p" + (i + 1), String.valueOf(args[i]));
		}

		try
		{
			m_callscript.invoke(m_parent, b);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to call script function!", e);
		}
	}
}

/*
 * A plugin object that a host app drives by reflection. Init looks up the host's CallScript,
 * ExecScript and Exec methods and registers a broadcast receiver. The host then calls CallPlugin
 * and CreateObject with Bundles of "cmd"/"type" and "p1".."p6" values. Created TerminalView
 * objects are kept in mTermViews and found by tag. Session messages go out through Exec to the
 * service named by SetServiceID, and text coming back by broadcast is forwarded into the matching
 * view's JavaScript.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class IcodeTerminal
{
	public static String TAG = "IcodeTerminal";
	public static float VERSION = 1.0f;

	private Method m_exec;
	private Method m_execscript;
	private Method m_callscript;
	private Object m_parent;
	private Context m_ctx;
	private String plgDir;
	private boolean DEBUG = false;
	
	/**
	 * Holds the string "false" when there is no error; CallPlugin resets it before each command,
	 * CreateObject stores the exception text on failure, and the "getError" command reads it.
	 */
	private String sError = "false";
	
	/**
	 * Terminal views created by CreateObject, searched in order by getTerminal and removed by
	 * DestroyTerminal.
	 */
	ArrayList<TerminalView> mTermViews = new ArrayList<TerminalView>();
	private final BroadcastReceiver m_appReceiver = new CommandReceiver();
	
	private String mSvc;
	
	/**
	 * Handles broadcasts carrying "Cmd", "Tag" and "Data" extras; only "WriteToTerminal" is acted
	 * on, and only when a view with that tag exists.
	 */
	class CommandReceiver extends BroadcastReceiver
    {
      	@Override
      	public void onReceive(Context ctx, Intent i)
      	{
      		i.getAction();
      		String command = i.getExtras().getString("Cmd");
      		String sTag = i.getExtras().getString("Tag");
      		String snd = i.getExtras().getString("Data");
      		
      		if(command.equals("WriteToTerminal"))
      		{
      			if(snd == null) return;
      			// Data is parsed and re-serialised so the script receives a JSON literal; if the
      			// text does not parse, the message is dropped.
      			Object parsed = JSONValue.parse(snd);
      			if(parsed == null) return;
      			if(getTerminal(sTag) != null) getTerminal(sTag).runJs("OnTermAppend(" + JSONValue.toJSONString(parsed) + ");");
      		}  		
      	}
    }

	public IcodeTerminal()
	{
		if(DEBUG) Log.d(TAG, "Creating plugin object");
	}

	public void Init(Context ctx, Object parent)
	{
		// When the host package name lacks "com.evderia.", debugging is forced on and Init throws
		// unless the first Google account on the device matches one fixed name; with no accounts
		// the empty string is compared, so it throws.
		if(ctx.getPackageName().contains("com.evderia.") != true)
  	  	{
  			//FORCE DEBUGGING!
  			DEBUG = true;
  			
  	  		String idToMatch = "user@mail.example";
  	  	
  	  		AccountManager manager = AccountManager.get(ctx); 
  	  		Account[] accounts = manager.getAccountsByType("com.google"); 
  	  		String possibleEmail = ""; 
  		
  	  		if(accounts.length > 0) possibleEmail = accounts[0].name; 

  	  		if(possibleEmail.equals(idToMatch) != true)
  	  		{
  	  			throw new RuntimeException("Unauthorised use of plugin");
  	  		}
  	  	}

		try
		{
			if(DEBUG) Log.d(TAG, "Initialising plugin object");

			m_parent = parent;
			m_ctx = ctx;
			
			if(DEBUG) Log.d(TAG, "Getting CallScript method");

			// Each lookup throws if the host lacks a method with that exact signature; the catch
			// below then leaves the remaining fields unset.
			m_callscript = m_parent.getClass().getMethod("CallScript", Bundle.class, String.class);
			m_execscript = m_parent.getClass().getMethod("ExecScript", String.class);
			m_exec = m_parent.getClass().getMethod("Exec", String.class, String.class);

			// plgDir is a folder path under the app's private "Plugins" directory.
			File pluginsFolder = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
      		plgDir = pluginsFolder.getAbsolutePath() + "/icodeterminal";
      		
      		IntentFilter filter = new IntentFilter("Icode-Go_TERMINAL");
			m_ctx.registerReceiver(m_appReceiver, filter);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Failed to Initialise plugin!", e);
		}
	}

	/**
	 * Call once per Init; a receiver that was never registered makes unregisterReceiver throw,
	 * which is caught here.
	 */
	public void Release()
	{
		try
		{
			m_ctx.unregisterReceiver(m_appReceiver);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Failed to release plugin!", e);
		}
	}
	
	private static boolean isBlank(String value)
	{
		return (null == value || value.trim().length() == 0);
	}
	
	public void ExecScript(String script)
	{
		if(IcodeTerminal.isBlank(script) == true) return;
		
		try
		{
			m_execscript.invoke(m_parent, script);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Failed to execute script!", e);
		}
	}
	
	/**
	 * Returns null for an empty function name or when the host call fails; the failure is shown in
	 * a dialog only in debug mode.
	 */
	public String Exec(String function, String message)
	{
		String result = null;
		if(function.isEmpty()) return result;

		try
		{
			result = (String)m_exec.invoke(m_parent, function, message);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Failed to execute DS function!", e);
			showAlert("Failed to execute DS function!\n\n" + e);
		}

		return result;
	}

	class DismissClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			dialog.dismiss();						
		}
	}

	/**
	 * Needs m_ctx from Init; with DEBUG off nothing is shown.
	 */
	public void showAlert(String message)
	{
		if(DEBUG == false) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setMessage("icodeterminal plugin:\n\n" + message);
		builder.setPositiveButton("OK", new DismissClickListener());
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void SetError(String err)
	{
		sError = err;
	}
	
	private void CallScript(Bundle b)
	{	
		CallScript(b, null);
	}

	private void CallScript(Bundle b, String call)
	{	
		try
		{
			m_callscript.invoke(m_parent, b, call);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Failed to call script function!", e);
		}
	}
	
	public String CallPlugin(Bundle data)
	{
		return CallPlugin(data, null);
	}
	
	/**
	 * Every command except "getError" clears sError first, so an error is visible only until the
	 * next command; rst is non-null only for "getError".
	 */
	public String CallPlugin(Bundle data, Object object)
	{
		String rst = null;
		String cmd = data.getString("cmd");
		
		try
		{
			if(cmd.equals("getError"))
			{
				rst = sError;
			}
			else
			{
				//Reset error state before running the command
				sError = "false";
				
				if(cmd.equals("SetServiceID"))
				{
					mSvc = data.getString("p1");
				}
				else if (cmd.equals("Execute"))
				{
					((TerminalView) object).runJs(data.getString("p1"));
				}
				else if (cmd.equals("WriteToSession"))
				{
					writeToSession(data.getString("p1"), data.getString("p2"), true);
				} 
				else if (cmd.equals("DestroyTerminal"))
				{
					// Only the first view with this tag is removed and destroyed; an unknown tag
					// does nothing.
					String tag = data.getString("p1");
					if(getTerminal(tag) != null) {
						TerminalView tv = getTerminal(tag);
						mTermViews.remove(tv);
						tv.destroy();
					}						
				}
			}
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Plugin command failed!", e);
		}

		return rst;
	}

	/**
	 * For "CreateTerminalView", p1 and p2 give width and height and p3 to p6 are passed to the
	 * TerminalView constructor; any other type returns null.
	 */
	public Object CreateObject(Bundle data)
	{
		Object r = null;
		String type = data.getString("type");

		try
		{
			if(type.equals("CreateTerminalView"))
			{
				float w = data.getFloat("p1");
				float h = data.getFloat("p2");

				TerminalView tv = new TerminalView(m_ctx, data.getString("p3"), data.getString("p4"), data.getString("p5"), this, data.getString("p6")); 
				r = tv;

				//Add TV to list of valid views
				mTermViews.add(tv);

				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// A value of -1 or less keeps WRAP_CONTENT; otherwise the float is cut to an int,
				// for example 300.7 becomes 300.
				if(w > -1) lp.width = (int)w;
				if(h > -1) lp.height = (int)h;
				tv.setLayoutParams(lp);

				if(DEBUG) Log.i(TAG, "TerminalView Created");
			}
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "Plugin command failed!", e);
			sError = "" + e;
			r = null;
		}

		return r;
	}	
	
	public void startNewSession(String tag, String homeDir, String initCmd)
	{
		// The JSON is built by string concatenation, so the values go in without escaping.
		String msg = "{\"action\":\"startNewSession\",\"tag\":\"" + tag
				+ "\",\"home\":\"" + homeDir
				+ "\",\"init\":\"" + initCmd + "\"}";
		Exec(mSvc, "Svc.SendMsg(\f" + msg);
	}
	
	/**
	 * With toBytes set, text is sent as a JSON array of UTF-8 byte values; if that step throws, it
	 * falls through to sending the text as a JSON string.
	 */
	public void writeToSession(String tag, String msg, boolean toBytes)
	{
		if(toBytes)
		{
			//Encode data as a byte array.
			byte[] data;
			
			try
			{
				data = msg.getBytes("UTF-8");
				String dd = "[";
				// Java bytes are signed, so "hi" gives [104,105] while "é" gives [-61,-87].
				for(int i = 0; i < data.length; ++i) dd += (i > 0 ? "," : "") + data[i];
				dd += "]";

				//Send to DS
				String dsmsg = "{\"action\":\"writeToSession\",\"tag\":\"" + tag + "\",\"data\":" + dd + "}";
				Exec(mSvc, "Svc.SendMsg(\f" + dsmsg);

				return;
			}
			catch (UnsupportedEncodingException e)
			{
				
			}
			catch (Exception e)
			{
				
			}
		}

		//Plain string fallback
		JSONObject ds_init = new JSONObject();

		// JSONObject handles the escaping of msg here; if writing fails, an empty message is still
		// sent.
		ds_init.put("action", "writeToSession");
		ds_init.put("tag", tag);
		ds_init.put("data", msg);

		String dsmsg = "";
		
		try 
		{
			StringWriter out = new StringWriter();
			ds_init.writeJSONString(out);
			dsmsg = out.toString();
		} 
		catch (Exception e)
		{
			
		}
		
		Exec(mSvc, "Svc.SendMsg(\f" + dsmsg);	
	}
	
	public void updateSessionSize(String tag, int cols, int rows)
	{
		String msg = "{\"action\":\"updateSessionSize\",\"tag\":\"" + tag
				+ "\",\"cols\":" + cols
				+ ",\"rows\":" + rows + "}";
		Exec(mSvc, "Svc.SendMsg(\f" + msg);	
	}
	
	/**
	 * Linear scan that returns the first view whose tag equals the argument, skips views whose tag
	 * is null, and returns null when nothing matches.
	 */
	private TerminalView getTerminal(String tag)
	{
		TerminalView rt = null;
		
		if(mTermViews.size() == 0) return null;
				
		//Return cached TV		
		for(int i = 0; i < mTermViews.size(); ++i)
		{
			rt = mTermViews.get(i);
			String t = rt.getTag();
			if(t == null) continue;
			if(t.equals(tag) == true)
			{
				return rt;
			}
		}
		
		return null;
	}
}

/*
 * Plugin object driven by a host app. Init must run first: it binds the host's CallScript,
 * ExecScript and Exec methods by reflection. CallPlugin then dispatches bundle commands to minify
 * JS, CSS or HTML. JS and CSS are minified file to file with streams, while HTML is read and
 * written through host Exec commands and compressed with HtmlCompressor using the two adapter
 * compressors. Async variants run the same work on a new thread and then call back into the host
 * script, and errors from every path land in the shared sError, which the host fetches with the
 * getError command.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;
import com.evderia.css.CssMin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.inconspicuous.jsmin.JSMin;

public class IcgMinify
{
	// Class vars
	public static float VERSION = 1.0f;
	public static String TAG = "IcgMinify";
	private boolean DEBUG = false;
	/**
	 * Holds the last error text or "false". Worker threads and the adapters write it and getError
	 * reads it, hence volatile.
	 */
	private volatile String sError = "false";

	// Reflection method variables
	private Object m_parent;
	private Context m_ctx;
	/**
	 * These are set in Init and stay null if lookup fails. Every invoke below then throws inside
	 * its own try and is swallowed.
	 */
	private Method m_callscript;
	private Method m_execscript;
	private Method m_exec;

	public IcgMinify()
	{
		// Log something
		if (DEBUG)
			Log.d(TAG, "Creating plugin object");
	}

	public void Init(Context p_ctx, Object p_parent)
	{

		String PACKAGE_NAME = p_ctx.getPackageName();

		// Under any other package, debug logging is turned on and use is gated on the device's
		// first Google account.
		if (!PACKAGE_NAME.equals("com.evderia.icodego"))
		{

			// Not running inside the host app: enable debug logging
			DEBUG = true;

			// Outside the host app only one account may use the plugin
			Account[] accounts = AccountManager.get(p_ctx).getAccountsByType("com.google");
			String possibleEmail = "";
			// Only the first account is checked. With no account the default cannot match, so Init
			// throws before any handle is bound.
			if(accounts.length > 0)
				possibleEmail = accounts[0].name;

			if (!possibleEmail.equals("owner@mail.example"))
			{
				throw new RuntimeException("Unauthorised use of plugin");
			}

		}

		try
		{

			if (DEBUG)
				Log.d(TAG, "Initialising plugin object");

			// initialise reflection stuff
			m_parent = p_parent;
			m_ctx = p_ctx;

			// Get the parent's script methods
			m_callscript = p_parent.getClass().getMethod("CallScript", new Class[]
			{ Bundle.class, String.class });
			m_execscript = p_parent.getClass().getMethod("ExecScript", new Class[]
			{ String.class });
			m_exec = p_parent.getClass().getMethod("Exec", new Class[]
			{ String.class, String.class });

			if (DEBUG)
				Log.d(TAG, "Getting CallScript method");

		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "Failed to Initialise plugin!", e);
		}

	}

	/**
	 * Returns the host's String result, or null for a blank command or for any failure, including
	 * an unbound handle.
	 */
	public String Exec(String cmd, String arg)
	{

		String rtn = null;

		if (isBlank(cmd))
			return rtn;

		try
		{
			rtn = (String) m_exec.invoke(m_parent, cmd, arg);
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "Failed to execute DS function!", e);
		}

		return rtn;
	}

	public void ExecScript(String cmd)
	{
		try
		{
			m_execscript.invoke(m_parent, cmd);
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "Failed to execute script!", e);
		}
	}
	
	public void SetError(String s)
	{
		sError = s;
	}

	/**
	 * Passes null as the second argument. The async tasks use this to send their result bundle.
	 */
	private void CallScript(Bundle b)
	{
		CallScript(b, null);
	}

	/**
	 * For example, null, "" and "  " are blank, but " x " is not.
	 */
	public static boolean isBlank(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	private void CallScript(Bundle b, String s)
	{
		try
		{
			// Invoke the plugin call script method
			m_callscript.invoke(m_parent, b, s);
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "Failed to call script function!", e);
		}
	}

	/**
	 * Sync commands return "true" or "false" for JS and CSS, or the compressed HTML. Async and
	 * unrecognised commands return null, and their outcome is read later through getError.
	 */
	public String CallPlugin(Bundle b)
	{

		String cmd = b.getString("cmd");
		String rtnVar = null;

		// getError does not clear the error, so repeated calls see the same text until another
		// command runs.
		if (cmd.equals("getError"))
		{
			return sError;
		}
		else
		{
			// Clearing here means a later getError reports this command's failure rather than an
			// older one.
			sError = "false";
		}

		try
		{
			if (cmd.equals("MinifyCSS"))
				rtnVar = MinifyCss(b);
			else if (cmd.equals("MinifyCSSAsync"))
				MinifyCssAsync(b);
			else if (cmd.equals("MinifyJS"))
				rtnVar = MinifyJs(b);
			else if (cmd.equals("MinifyJSAsync"))
				MinifyJsAsync(b);
			else if (cmd.equals("MinifyHTML"))
				rtnVar = MinifyHtml(b);
			else if (cmd.equals("MinifyHTMLAsync"))
				MinifyHtmlAsync(b);
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "Plugin command failed!", e);
		}

		return rtnVar;

	}

	private String MinifyJs(Bundle b)
	{
		// p1 is the source path and p2 the destination path.
		String f1 = b.getString("p1");
		String f2 = b.getString("p2");
		return MinifyJs_(f1, f2);
	}

	private void MinifyJsAsync(Bundle b)
	{
		// Returns at once; the thread reports back through the host script rather than through a
		// return value.
		MinifyJsTask mjs = new MinifyJsTask(b);
		new Thread(mjs).start();
	}

	private String MinifyJs_(String f1, String f2)
	{
		// The input opens first, so a missing source leaves the destination untouched. Once
		// opened, the destination is truncated even if JSMin then fails.
		try (FileInputStream in = new FileInputStream(f1); FileOutputStream out = new FileOutputStream(f2))
		{
			new JSMin(in, out).jsmin();
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "JSMin Failed", e);
			SetError("" + e);
			return "false";
		}
		
		return "true";
	}

	private String MinifyCss(Bundle b)
	{
		String f1 = b.getString("p1");
		String f2 = b.getString("p2");
		return MinifyCss_(f1, f2);
	}

	private void MinifyCssAsync(Bundle b)
	{
		MinifyCssTask mcss = new MinifyCssTask(b);
		new Thread(mcss).start();
	}

	private String MinifyCss_(String f1, String f2)
	{
		// Same shape as MinifyJs_ but with CssMin: it returns "true" on success, or "false" with
		// the exception text in sError.
		try (FileInputStream in = new FileInputStream(f1); FileOutputStream out = new FileOutputStream(f2))
		{
			new CssMin(in, out).minify();
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.e(TAG, "CSSMin Failed", e);
			SetError("" + e);
			return "false";
		}
		
		return "true";
	}

	private String MinifyHtml(Bundle b)
	{
		String f1 = b.getString("p1");
		String f2 = b.getString("p2");
		return MinifyHtml_(f1, f2);
	}

	private void MinifyHtmlAsync(Bundle b)
	{
		MinifyHtmlTask mhtml = new MinifyHtmlTask(b);
		new Thread(mhtml).start();
	}

	/**
	 * Unlike the JS and CSS paths, files go through host Exec commands and the result is the
	 * compressed HTML itself rather than "true".
	 */
	private String MinifyHtml_(String f1, String f2)
	{

		String data;
		
		try {
			
			// Passing this lets inline style and script failures be recorded in sError while the
			// HTML compression carries on.
			IcgCssCompressor cssCompressor = new IcgCssCompressor(this);
			IcgJsCompressor jsCompressor = new IcgJsCompressor(this);
			
			// Arguments of the host command are separated by form feeds
			data = Exec("#", "App.ReadFile(\f" + f1 + "\f" + null);
			
			HtmlCompressor compressor = new HtmlCompressor();
			
			compressor.setEnabled(true);
			
			compressor.setRemoveComments(true);
            compressor.setRemoveMultiSpaces(true);
            compressor.setRemoveIntertagSpaces(true);
            compressor.setRemoveQuotes(true);
            compressor.setSimpleDoctype(true);
            compressor.setRemoveScriptAttributes(true);
            compressor.setRemoveStyleAttributes(true);
            compressor.setRemoveLinkAttributes(true);
            compressor.setRemoveFormAttributes(true);
            compressor.setRemoveInputAttributes(true);
            compressor.setSimpleBooleanAttributes(true);
            compressor.setRemoveJavaScriptProtocol(true);
            compressor.setRemoveHttpProtocol(true);
            compressor.setRemoveHttpsProtocol(true);
            compressor.setPreserveLineBreaks(false);
            compressor.setRemoveSurroundingSpaces("br,p");
            
            // Inline style and script contents are routed through the two adapters created above.
            compressor.setCompressCss(true);
            compressor.setCssCompressor(cssCompressor);

            compressor.setCompressJavaScript(true);
            compressor.setJavaScriptCompressor(jsCompressor);

            data = compressor.compress(data);
            
            // With a blank destination nothing is written, but the compressed HTML is still
            // returned.
            if (!isBlank(f2))
            	Exec("#", "App.WriteFile(\f" + f2 + "\f" + data + "\f" + null + "\f" + null);
            
		} catch (Exception e) {
			// On failure the exception is stored in sError and no HTML is returned.
			SetError("" + e);
			data = null;
		}

		return data;
	}

	/**
	 * Runs MinifyCss_ on its own thread, then calls the host script with a bundle whose cmd is the
	 * caller's p3 value. The "true" or "false" result is dropped, so the script must ask getError
	 * for the outcome.
	 */
	class MinifyCssTask implements Runnable
	{

		private Bundle bundle;

		MinifyCssTask(Bundle b)
		{
			this.bundle = b;
		}

		@Override
		public void run()
		{
			try
			{
				String f1 = this.bundle.getString("p1");
				String f2 = this.bundle.getString("p2");

				MinifyCss_(f1, f2);

				Bundle bResult = new Bundle();
				String extra = this.bundle.getString("p3");

				bResult.putString("cmd", extra);

				CallScript(bResult);
			}
			catch (Exception e)
			{
				// Anything thrown while building or sending the callback is stored for getError.
				sError = "" + e;
			}
		}
	}

	/**
	 * Same flow as MinifyCssTask, using MinifyJs_.
	 */
	class MinifyJsTask implements Runnable
	{
		private Bundle bundle;

		MinifyJsTask(Bundle b)
		{
			this.bundle = b;
		}

		@Override
		public void run()
		{
			try
			{
				String f1 = this.bundle.getString("p1");
				String f2 = this.bundle.getString("p2");

				MinifyJs_(f1, f2);

				Bundle bResult = new Bundle();
				String extra = this.bundle.getString("p3");

				bResult.putString("cmd", extra);

				CallScript(bResult);
			}
			catch (Exception e)
			{
				sError = "" + e;
			}
		}
	}
	
	/**
	 * Same flow, using MinifyHtml_. The compressed string is dropped, so output reaches the caller
	 * only through the p2 file.
	 */
	class MinifyHtmlTask implements Runnable
	{
		private Bundle bundle;

		MinifyHtmlTask(Bundle b)
		{
			this.bundle = b;
		}

		@Override
		public void run()
		{
			try
			{
				String f1 = this.bundle.getString("p1");
				String f2 = this.bundle.getString("p2");

				MinifyHtml_(f1, f2);

				Bundle bResult = new Bundle();
				String extra = this.bundle.getString("p3");

				bResult.putString("cmd", extra);

				CallScript(bResult);
			}
			catch (Exception e)
			{
				sError = "" + e;
			}
		}
	}
	
	/**
	 * Holds nothing to free. Worker threads that have already started keep running.
	 */
	public void Release()
	{
		// Nothing to release
	}
}

/*
 * Implements a plugin for a script host: the host passes a Bundle whose "cmd" entry picks an
 * action, and CallPlugin dispatches it to shell execution, file search, view layout, shortcut
 * creation, account choice or version lookup. Init must run first, because it stores the context
 * and activity and finds the host's script methods by reflection. Synchronous actions return a
 * string. Threaded shell actions and the account picker answer later by invoking the host's
 * CallScript with a Bundle whose "cmd" names the script callback and whose "p1" holds the result.
 * The last failure text is kept in sError for "getError".
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class IcodeTools
{
	public static float VERSION = 1.0f;
	public static String TAG = "IcodeTools";
	private String plgDir = null;
	private boolean DEBUG = false;

	private String m_ActCallback, sExtra1, sExtra2, sExtra3, sExtra4;

	private Object m_parent;
	private Activity m_act;
	private Context m_ctx;
	private Method m_callscript;
	private Method m_execscript;
	private Method m_exec;
	private String sError = "false";

	public IcodeTools() { if ( DEBUG ) Log.d(TAG, "Creating plugin object"); }

	public void Init(Context ctx, Object parent)
	{
		// In a package whose name lacks the prefix, debug logging and alerts are turned on. The
		// plugin then works only when the first Google account matches one fixed name; with no
		// accounts the name is empty, and Init throws a RuntimeException.
		if ( !ctx.getPackageName().contains("com.evderia.") )
		{ // used in a non-approved app, only allow to work for the dev...
			DEBUG = true;

			Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
			String theAccount = "";
			if ( accounts.length > 0 ) theAccount = accounts[0].name;

			if ( !theAccount.equals("owner@mail.example") ) throw new RuntimeException("Unauthorised use of plugin");
		}

		try {
			if ( DEBUG ) Log.d(TAG, "Initialising plugin object");

			m_parent = parent;
			m_ctx = ctx;
			// ctx must be an Activity. A failed cast or a missing host method is caught below and
			// leaves the later fields null, so calls that use them fail inside their own catch
			// blocks.
			m_act = (Activity)ctx;

			if ( DEBUG ) Log.d(TAG, "Getting CallScript method");
			// Parameter types must match exactly: CallScript(Bundle, String), ExecScript(String)
			// and Exec(String, String).
			m_callscript = parent.getClass().getMethod("CallScript", new Class[] { Class.forName("android.os.Bundle"), Class.forName("java.lang.String") } );
			m_execscript = parent.getClass().getMethod("ExecScript", new Class[] { Class.forName("java.lang.String") } );
			m_exec = parent.getClass().getMethod("Exec", new Class[] { Class.forName("java.lang.String"), Class.forName("java.lang.String") } );
	
			File f = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
			plgDir = f.getAbsolutePath() + "/icodetools";

		} catch ( Exception e ) {
			if ( DEBUG ) Log.e(TAG, "Failed to Initialise plugin!", e);
		}
	}

	public void ExecScript(String script) { 
		try { m_execscript.invoke(m_parent, script); }
		catch ( Exception e ) { if ( DEBUG ) Log.e(TAG, "Failed to execute script!", e); }
	}

	private void SetError(String error)
	{
		sError = error;
	}

	private void CallScript(Bundle params)
	{
		CallScript(params, null);
	}

	/**
	 * The one-argument form passes a null callBack; invocation failures are swallowed and logged
	 * only in debug mode.
	 */
	private void CallScript(Bundle params, String callBack)
	{
		try { m_callscript.invoke(m_parent, params, callBack); }
		catch ( Exception e ) { if ( DEBUG ) Log.e(TAG, "Failed to call script function!", e); }
	}

	public String CallPlugin(Bundle params)
	{ return CallPlugin(params, null); }

	/**
	 * Alerts appear only when DEBUG is true, which Init sets only outside the approved package
	 * prefix; otherwise the message is dropped.
	 */
	private void showAlert(String s)
	{ if ( !DEBUG ) { if ( DEBUG ) Log.e(TAG, s); return; }
		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setMessage("icodego plugin:\n\n" + s);
		builder.setPositiveButton("OK", new DismissOnClickListener());
		builder.create().show();
	}

	class DismissOnClickListener implements android.content.DialogInterface.OnClickListener
	{
		public void onClick(android.content.DialogInterface dialog, int id)
		{ dialog.dismiss(); }
	}

	/**
	 * target is whatever view the host supplies and is cast as each command needs. A null or
	 * unknown "cmd" returns null; any exception is caught here, shown through showAlert, and also
	 * returns null.
	 */
	public String CallPlugin(Bundle params, Object target)
	{ String rv = null;

		String command = params.getString("cmd");
	
      try {
			if ( command.equals("getError") ) {
				// getError returns before the reset below, so it reports the failure of the
				// previous command.
				return sError;
			}

			// Every other command clears the error first, so "false" means the last command
			// recorded no failure.
			sError = "false";

			if ( command.equals("saveFileThenShell") ) {
				saveFileThenShell(params);
			} else if ( command.equals("ListViewSetFadeOff") ) {
				ListView lv = (ListView)target;
				lv.setScrollbarFadingEnabled(false);
				lv.setVerticalScrollBarEnabled(true);
				lv.setVerticalFadingEdgeEnabled(false);
				// Keeps the vertical scrollbar shown, with fading turned off and a 50000 ms fade
				// duration.
				lv.setScrollBarFadeDuration(50000);
			} else if ( command.equals("runInShell") ) {
				runCommandInShell(params);
			} else if ( command.equals("runInShellResult")) {
				rv = runCommandResult(params);
			} else if ( command.equals("ChooseAccount") ) {
				chooseAccount(params);
			} else if ( command.equals("CreateTerminalShortcut") ) {
				rv = CreateTerminalShortcut(params);
			} else if ( command.equals("UpdateView") ) {
				rv = LayoutNow((View)target);
			} else if ( command.equals("GetAppVersion") ) {
				rv = getAppVersion(params);
			} else if ( command.equals("FindInFile")) {
				rv = findInFile(params);
			}
		}
		catch ( Exception e ) { 
			showAlert("" + e);
			if ( DEBUG ) { Log.e(TAG, "Plugin command failed!", e); }
		}

		return rv;
	}

	public Object CreateObject(Bundle params)
	{
		params.getString("type");
		return null;
	}


	/**
	 * Returns "versionName:versionCode" for the package named in p1, e.g. "1.2:12"; an unknown
	 * package keeps both defaults and gives ":0".
	 */
	private String getAppVersion(Bundle params)
	{
		PackageManager pm = m_ctx.getPackageManager();
		String id = params.getString("p1");
		
		String ver = "";
		int ver_code = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(id, 0);
			ver = pi.versionName;
			ver_code = pi.versionCode;
		}
		catch ( Exception ex ) {}

		ver += ":";
		ver += ver_code;
		
		return ver;
	}

	private String findInFile(Bundle params)
	{
		String sFindData = params.getString("p2");
		int idx = (int)params.getFloat("p3");
		String sMarker = params.getString("p4");
		String find = "";
		boolean bIgnoreCase = params.getBoolean("p5");

		try {
			FileReader fr = new FileReader(params.getString("p1"));
			BufferedReader br = new BufferedReader(fr);

			int subIdx = 0;
			String l = null;
			int count = 0;
			while ( (l = br.readLine()) != null ) {
				count++;
				// Locale.ROOT makes case folding the same whatever the device locale.
				if ( ((bIgnoreCase) && (l.toLowerCase(Locale.ROOT).contains(sFindData.toLowerCase(Locale.ROOT)))) || 
					  ((!bIgnoreCase) && (l.contains(sFindData))) ) {
					subIdx++;
					find += "" + idx + "~" + count + "~" + sMarker + "~" + Base64.encodeToString(l.getBytes("UTF-8"), Base64.NO_WRAP) + "*";
				}
			}
			br.close();

			// drop the trailing separator
			if ( subIdx > 0 ) find = find.substring(0, find.length()-1);
		} catch (IOException ex) {
			// An unreadable file is only logged and yields an empty string; other exceptions, such
			// as a null search text, reach CallPlugin.
			if ( DEBUG ) { Log.e(TAG, ex.toString()); }
		}

		return find;
	}

	/**
	 * Writes data to file, replacing any content, and then runs cmd through sh -c, so the command
	 * can use the file just written. Only standard output reaches the callback; standard error and
	 * the exit status are dropped.
	 */
	class SaveFileShellRunnable implements Runnable
	{
		private final String file, data, cmd, jsCb;
		public void run()
		{ String outPut = null;
			try {
				File myFile = new File(file);
				BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
				writer.write(data);
				writer.close();

				ExecHelper eh = ExecHelper.execUsingShell(cmd);
				outPut = eh.getOutput();
			}

			catch ( Exception ex ) {
				// On failure p1 stays null but the callback still fires, so the script has to ask
				// getError.
				SetError("" + ex);
			}

			Bundle ad = new Bundle();
			ad.putString("cmd", jsCb);
			ad.putString("p1", outPut);
			CallScript(ad);
		}

		SaveFileShellRunnable(String file, String data, String cmd, String jsCb)
		{
			this.file = file;
			this.data = data;
			this.cmd = cmd;
			this.jsCb = jsCb;
		}
	}

	/**
	 * Takes p1 as the command, p2 as the callback name, p3 as the file path and p4 as the content;
	 * it returns at once while a new thread does the work.
	 */
	private void saveFileThenShell(Bundle params)
	{
		String cmd = params.getString("p1"), jsCb = params.getString("p2");
		String inputFile = params.getString("p3"), data = params.getString("p4");

		SaveFileShellRunnable r = new SaveFileShellRunnable(inputFile, data, cmd, jsCb);
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Runs cmd on a worker thread and passes its standard output to the jsCb script callback, with
	 * the same failure handling as SaveFileShellRunnable.
	 */
	class ShellCommandRunnable implements Runnable
	{
		private final String cmd, jsCb;
		public void run()
		{ String outPut = null;
			try {
				ExecHelper eh = ExecHelper.execUsingShell(cmd);
				outPut = eh.getOutput();
			}

			catch ( Exception ex ) {
				SetError("" + ex);
			}

			Bundle ad = new Bundle();
			ad.putString("cmd", jsCb);
			ad.putString("p1", outPut);
			CallScript(ad);
		}

		ShellCommandRunnable(String cmd, String jsCb)
		{
			this.cmd = cmd;
			this.jsCb = jsCb;
		}
	}

	private void runCommandInShell(Bundle params)
	{
		String cmd = params.getString("p1"), jsCb = params.getString("p2");
		ShellCommandRunnable r = new ShellCommandRunnable(cmd, jsCb);
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Blocks the caller's thread until the shell command exits, then returns its standard output,
	 * or null with the error recorded.
	 */
	private String runCommandResult(Bundle params)
	{ String rv = null;
		try {
			String cmd = params.getString("p1");
			ExecHelper eh = ExecHelper.execUsingShell(cmd);
			rv = eh.getOutput();
		} catch ( Exception ex ) { SetError("" + ex); }
		return rv;
	}

	/**
	 * Forces an immediate re-measure and re-layout at the view's current size and position instead
	 * of waiting for the next layout pass.
	 */
	private String LayoutNow(View target)
	{
		target.invalidate();
		target.requestLayout();
		target.measure(View.MeasureSpec.makeMeasureSpec(target.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(target.getMeasuredHeight(),View.MeasureSpec.EXACTLY));
		target.layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
		return "true";
	}

	public String CreateTerminalShortcut(Bundle params)
	{ 
		String sIcon = params.getString("p1");

		Intent shortcutIntent = new Intent("com.evderia.icgterm.OPEN_NEW_WINDOW");
		shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// p1 is an image file path; decodeFile returns null when the file cannot be decoded.
		Bitmap icon = BitmapFactory.decodeFile(sIcon);
		CreateShortcut(shortcutIntent, "Icode-Terminal", icon, "Launch Icode-Terminal");

		return "true";
	}

	public void CreateShortcut(Intent shortcutIntent, String lbl, Bitmap icon, String longLbl)
	{ Intent addIntent;

		// Before API 26 the launcher's install broadcast is used with a 140x140 icon. From API 26
		// on, ShortcutManager asks to pin the shortcut, and the fixed id "terminal-shortcut" makes
		// repeated requests name the same shortcut.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
			addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, lbl);
			Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, 140, 140, true);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIcon);
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			m_ctx.sendBroadcast(addIntent);
			return;
		}

		ShortcutManager smgr = m_ctx.getSystemService(ShortcutManager.class);
		ShortcutInfo si = new ShortcutInfo.Builder(m_ctx, "terminal-shortcut")
										  .setShortLabel(lbl)
										  .setLongLabel(longLbl)
										  .setIcon(Icon.createWithBitmap(icon))
										  .setIntent(shortcutIntent)
										  .build();
		smgr.requestPinShortcut(si, null);
		return;
	}

	public void Release() {}

	/**
	 * Stores the callback name p1 and the extras p2 to p5, then opens the Google account picker
	 * under request code 101. A second call before the result arrives overwrites the stored
	 * values.
	 */
	public void chooseAccount(Bundle params) { 
	String account_type[] = new String[1];
		account_type[0] = "com.google";

		m_ActCallback = params.getString("p1");
		sExtra1 = params.getString("p2");
		sExtra2 = params.getString("p3");
		sExtra3 = params.getString("p4");
		sExtra4 = params.getString("p5");

		Intent intent = AccountManager.newChooseAccountIntent(null, null, account_type, false, null, null, null, null);
		m_act.startActivityForResult(intent, 101);
	}

	/**
	 * The host must forward activity results here. For request 101 the callback receives the
	 * chosen account name in p1, or an empty string when the picker was not confirmed, and the
	 * stored extras in p2 to p5; other request codes are ignored.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{ String acctName = "";
		switch ( requestCode )
		{
			case 101: if ( resultCode == Activity.RESULT_OK ) acctName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				Bundle ad = new Bundle();
				ad.putString("cmd", m_ActCallback);
				ad.putString("p1", acctName);
				ad.putString("p2", sExtra1);
				ad.putString("p3", sExtra2);
				ad.putString("p4", sExtra3);
				ad.putString("p5", sExtra4);
				CallScript(ad);
		}
	}

}

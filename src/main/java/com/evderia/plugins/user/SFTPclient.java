/*
 * Runs an SSH/SFTP client for a host app that drives it through CallPlugin bundles, where "cmd"
 * picks the action and "p1".."p7" carry its arguments. Init must run first, because it binds by
 * reflection the host methods that later script callbacks and log writes go through. Connects and
 * transfers run on new threads and report back through the shared sResponse and sError strings,
 * which the host polls with getResponse and getError. A single JSch Session is shared by the
 * commands, and getSession rebuilds it from the stored connection fields whenever a probe of it
 * fails.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

public class SFTPclient  {
	public static String TAG = "SFTPclient";
	private Object m_parent;
	private Method m_callscript;
	private Method m_execscript;
	private Method m_exec;
	private Context m_ctx;
	public static float VERSION = 1.0f;
	/**
	 * Shared by the caller thread and the worker threads; makeSession and getSession are
	 * synchronized on this object while they replace it.
	 */
	private Session session = null;
	private String sClient = null;
	private String sPassword = null;
	private String sHost = null;
	private String sHostKey = null;
	private String sKey = null;
	/**
	 * Matched by substring: "Key" adds an identity, "phrase" makes sPassword the key's passphrase,
	 * and "word" sets a password, so "Password" uses only the password.
	 */
	private String sType = "Password";
	private int iPort = 22;
	/**
	 * Both values are in milliseconds and keep their defaults until SetServerTimeout (seconds) or
	 * SetServerKeepAlive (minutes) replaces them.
	 */
	private int iTimeout = 15000;
	private int iKeepAlive = 60000;
	private JSch jsch;
	private String plgDir;
	private SshUtils ssh = new SshUtils(this);
	/**
	 * The text "false" means nothing is pending; CallPlugin resets both strings to it.
	 */
	private String sError = "false";
	private String sResponse = "false";
	private String sTheme = "Dark";
	private String sButtonTextColor = "#FFFFFFFF";
	private String sButtonBackColor = "#FF0099CC";
	
	/**
	 * Holds the callback of the latest transfer request; each task copies these values when it is
	 * built, so a later request does not change an earlier one's callback.
	 */
	private String m_Callback = null;
	private String m_CallbackArg1 = null;
	private String m_CallbackArg2 = null;
	private String sLogFile = null;
	/**
	 * Set true only by Init, when the package name lacks the expected prefix; it gates every
	 * logcat line.
	 */
	private boolean DEBUG = false;
	public boolean bLog = false;
	public boolean bAlt = false;
	
	public SFTPclient() {
		if (DEBUG) Log.d(TAG, "Creating plugin object");
	}
	
	/**
	 * When the package name lacks the prefix, it reads the first Google account and throws unless
	 * that account's name matches a fixed one. If a reflective lookup fails, the failure is only
	 * logged and the method fields stay null; the wrappers then catch the NullPointerException
	 * from invoke.
	 */
	public void Init(Context context, Object parent) {
		if(!context.getPackageName().contains("com.evderia.")) {
			DEBUG = true;
			Account account = null;
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length > 0) { 
			    account = accounts[0];
			}

			String name = "";
			if(account!=null) {
			    name = account.name;
			}

			if(!name.equals("plugin.owner@mail.example")) {
				throw new RuntimeException("Unauthorised use of plugin");
			}
		}
	
		try {
			if (DEBUG) Log.d(TAG, "Initialising plugin object");
			m_parent = parent;
			m_ctx = context;
			File fp = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
			plgDir = fp.getAbsolutePath() + "/sftpclient";
			if (DEBUG) Log.d(TAG, "Getting CallScript method");
			m_callscript = parent.getClass().getMethod("CallScript", new Class[] {
				    Bundle.class, String.class });
			m_execscript = parent.getClass().getMethod("ExecScript", new Class[] {
				    String.class });
			m_exec = parent.getClass().getMethod("Exec", new Class[] {
				    String.class, String.class });
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "Failed to Initialise plugin!", ex);
		}
	}
	
	/**
	 * Returns null without calling the host when the script name is blank, and also when the
	 * reflective call throws.
	 */
	public String Exec(String scriptName, String arg1) {
		String sRet = null;
		if(isBlank(scriptName)) return sRet;
		
		try { 
			sRet = (String) m_exec.invoke(m_parent, scriptName, arg1);
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "Failed to execute DS function!", ex);
		}
		return sRet;
	}
	
	public void ExecScript(String script) {
		try { 
			m_execscript.invoke(m_parent, script);
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "Failed to execute script!", ex);
		}
	}
	
	/**
	 * Whitespace counts as blank, so "  " gives true, like null and "".
	 */
	public static boolean isBlank(final String string) {
		  return string == null || string.trim().length() == 0;
	}
	
	private void SetError(String error) {
		sError = error;
	}
	
	private void SetResponse(String response) {
		sResponse = response;
	}
	
	/**
	 * Passes a null script name to the host's CallScript.
	 */
	private void CallScript(Bundle bun) {
		CallScript(bun, null);
	}
	private void CallScript(Bundle bun, String scriptName) {
		try { 
			m_callscript.invoke(m_parent, bun, scriptName);
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "Failed to call script function!", ex);
		}
	}
	
	public String CallPlugin(Bundle bun) {
		return CallPlugin(bun, null);
	}
	
	/**
	 * getResponse leaves both pending values in place, getError clears only the response, and any
	 * other command clears both before it runs. The host therefore has to read a result before it
	 * sends anything else. A null cmd, an unknown cmd or a thrown exception returns null, and a
	 * thrown exception is also stored in sError.
	 */
	public String CallPlugin(Bundle bun, Object opt) {
		String sCmd = bun.getString("cmd");
		String sRet = null;
		
		try {
			if(sCmd.equals("getResponse")) {
				sRet = sResponse;
			} else {
				// Any other command clears the pending response
				sResponse = "false";
				if(sCmd.equals("getError")) {
					sRet = sError;
				} else {
					// Any command other than getError clears the pending error
					sError = "false";
					// Returns null at once. The outcome arrives later through getResponse as
					// "connected", "nothing", "unknownhost", "aborted" or "[-key-]" followed by a
					// key.
					if(sCmd.equals("ConnectAsync")) {
						connect_async(bun);
					} else if(sCmd.equals("Disconnect")) {
						sRet = disconnect();
					} else if(sCmd.equals("IsConnected")) {
						sRet = is_connected();
					} else if(sCmd.equals("DoCommand")) {
						sRet = returnCommand(bun);
					} else if(sCmd.equals("DownloadFile")) {
						downloadFile(bun);
					} else if(sCmd.equals("UploadFile")) {
						uploadFile(bun);	
					} else if(sCmd.equals("GetVersion")) {
						sRet = GetVersion(bun);
					} else if(sCmd.equals("SetServerTimeout")) {
						SetServerTimeout(bun);
					} else if(sCmd.equals("SetServerKeepAlive")) {
						SetServerKeepAlive(bun);
					} else if(sCmd.equals("SetTheme")) {
						SetTheme(bun);
					} else if(sCmd.equals("SetLogFile")) {
						sLogFile = bun.getString("p1");
					} else if(sCmd.equals("UseAltTransfer")) {
						bAlt = bun.getBoolean("p1");
						
						addLogLine("SFTP", "Alternative Transfer: " + bAlt);
					} else if(sCmd.equals("Exists")) {
						// Goes through getSession, so this check may build a new session first.
						sRet = ssh.sftp_Exists(getSession(),bun.getString("p1"));
					}
				}
			}
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "Plugin command failed!", ex);
			SetError("" + ex);
		} 

		return sRet;
	}
	
	/**
	 * Reads "type" but always returns null.
	 */
	public Object CreateObject(Bundle bun) {
		Object oRet = null;
		
		bun.getString("type");
		
		return oRet;
	}
	
	private String GetVersion(Bundle bun) {
		if (DEBUG) Log.d(TAG, "Got GetVersion");
		return Float.toString(VERSION);
	}
	
	private void SetTheme(Bundle bun) {
		sTheme = bun.getString("p1");
		sButtonBackColor = bun.getString("p2");
		sButtonTextColor = bun.getString("p3");
	}
	
	private void SetServerTimeout(Bundle bun) {
		if (DEBUG) Log.d(TAG, "Got SetTimeout");
		
		// A value that is not a number throws NumberFormatException, which CallPlugin stores in
		// sError, and the old timeout is kept; "30" gives 30000.
		int iSecs = Integer.parseInt(bun.getString("p1"));
		
		iTimeout = iSecs*1000; //Convert seconds to milliseconds
	}
	
	private void SetServerKeepAlive(Bundle bun) {
		if (DEBUG) Log.d(TAG, "Got KeepAlive");
		
		int iMins = Integer.parseInt(bun.getString("p1"));
		
		// "2" gives 120000. Values above 35791 minutes overflow int.
		iKeepAlive = iMins*60*1000; //Convert minutes to milliseconds
	}
	
	/**
	 * Runs the callback that a transfer was started with, so each transfer answers its own
	 * caller; a transfer without a callback does nothing.
	 */
	private void doneCallback(String callback, String callbackArg1, String callbackArg2) {
		if(callback != null) {
			Bundle cBun = new Bundle();
			
			cBun.putString("cmd", callback);
			cBun.putString("p1", callbackArg1);
			cBun.putString("p2", callbackArg2);
			
			CallScript(cBun);
		}
	}
	
	/**
	 * With no session, disconnect throws NullPointerException, which is caught, so the method
	 * returns "false" and sets the error. On success it resets every connection field to its
	 * default.
	 */
	private String disconnect() {
		String sRet = "false";
		try {
			session.disconnect();
			
			session = null;
			sClient = null;
			sPassword = null;
			sHostKey = null;
			sKey = null;
			sType = "Password";
			sHost = null;
			iPort = 22;
			sRet = "true";
		} catch (Exception ex) {
			SetError("" + ex);
		}
		return sRet;
	}
	
	/**
	 * Because it uses getSession, a failed probe makes this call try to connect again with the
	 * stored details.
	 */
	private String is_connected() {
		String sRet = "false";
		try {
			if(getSession().isConnected()) sRet = "true";
		} catch (Exception ex) {
			SetError("" + ex);
		}
		return sRet;
	}
	
	/**
	 * makeSession sets "nothing" itself on failure and "unknownhost" on a host key failure, so on
	 * those paths this task sets no response.
	 */
	class ConnectTask implements Runnable {
		@Override
		public void run() {
			try {
				session = makeSession();
				
				if(session != null && session.isConnected()) {
					SetResponse("connected");
				}
			} catch(Exception ex) {
				addLogLine("ERROR", "" + ex);
				SetError("" + ex);
				SetResponse("nothing");
			}		
		}
	}
		
	/**
	 * "p4" must parse as an int. "p6" is read only when the type contains "Key", and "p7" is the
	 * trusted host key. When the details match a live session it reports "connected" at once;
	 * otherwise it drops the old session. Either way it stores the new details and starts a
	 * ConnectTask, which builds a fresh session.
	 */
	private void connect_async(Bundle bun) {
		//If connect details are different from the current ones, disconnect
		String csClient = bun.getString("p1");
		String csPassword = bun.getString("p2");
		String csHost = bun.getString("p3");
		int ciPort = Integer.parseInt(bun.getString("p4"));
		String csType = bun.getString("p5");
		String csHostKey = bun.getString("p7");
		String csKey = null;
		
		if(csType.contains("Key")) {
			csKey = bun.getString("p6");
		}
		
		if((sClient == csClient) && (sPassword == csPassword) && (sHost == csHost) && (sType == csType) && (sKey == csKey) && (session != null)) {
			try {
				if(getSession().isConnected()) {
					SetResponse("connected");
				}		
			} catch (Exception ex) {
				addLogLine("ERROR", "" + ex);
			}
		} else {
			if(session != null) {
				session.disconnect();
				session = null;
			}
		}
		
		sClient = csClient;
		sPassword = csPassword;
		sHost = csHost;
		iPort = ciPort;
		sType = csType;
		sKey = csKey;
		sHostKey = csHostKey;
		
		ConnectTask task = new ConnectTask();
		(new Thread(task)).start();
	}
	
	/**
	 * The steps run in order: choose the logger, then set known hosts and identities on a new
	 * JSch, then configure the session and connect. Any failure leaves session null and returns
	 * null.
	 */
	private synchronized Session makeSession() {		
		try {
			if(!isBlank(sLogFile)) {
				JSch.setLogger(new MyLogger());
				bLog = true;
			} else {
				JSch.setLogger(null);
				bLog = false;
			}
			
			jsch = new JSch();
			
			// This seeds known hosts with the single line "host ssh-rsa key", the host written
			// "[host]:port" off port 22 as JSch looks it up. A server key that does not match it
			// fails the connect.
			if(!isBlank(sHostKey)) {
				String knownHosts = "";
				knownHosts += (iPort == 22 ? sHost : "[" + sHost + "]:" + iPort) + " " + "ssh-rsa" + " " + sHostKey;
				jsch.setKnownHosts(new ByteArrayInputStream(knownHosts.getBytes()));
			}
			
			if(sType.contains("Key")) {
				if(sType.contains("phrase")) {
					// The identity is named after the user name; for the passphrase type, the
					// password bytes unlock the key.
					jsch.addIdentity(sClient, sKey.getBytes(), null, sPassword.getBytes());
				} else {
					jsch.addIdentity(sClient, sKey.getBytes(), null, new byte[0]);
				}
			}
		
			session = jsch.getSession(sClient,sHost,iPort);
			
			Properties config = new Properties();
			// Authentication is tried in this order: public key, keyboard-interactive, then
			// password.
			config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
			session.setConfig(config);
			
			if(sType.contains("word")) {
				session.setPassword(sPassword);
			}
			
			session.setServerAliveInterval(iKeepAlive);
			// JSch drops the connection after five keep-alive probes in a row get no answer.
			session.setServerAliveCountMax(5);
			
			session.setTimeout(iTimeout);
			// With no UserInfo nothing can prompt, so an unknown or changed host key fails the
			// connect and reaches the catch below.
			session.setUserInfo(null);
			
			session.connect();
		} catch(JSchException ex) {
			// Only an unknown or changed host key asks the user to trust it; any other failure,
			// such as a refused login or an unreachable host, is an error.
			if(!("" + ex).contains("HostKey")) {
				addLogLine("ERROR","" + ex);
				SetError("" + ex);
				session = null;
				SetResponse("nothing");
				return session;
			}
			// session still holds the object created before connect, so the key the server offered
			// can be read from it here. The dialog needs the UI thread, and m_ctx must be an
			// Activity for the cast to work.
			String key = session.getHostKey().getKey();
			session = null;
			
			SetResponse("unknownhost");
			((Activity)m_ctx).runOnUiThread(new HostUnknownHandler(ex,key));
		} catch (Exception ex) {
			addLogLine("ERROR","" + ex);
			SetError("" + ex);
			session = null;
			SetResponse("nothing");
		}
		
		return session;
	}
	
	// Probes the session with a no-op command and rebuilds it if that fails
	private synchronized Session getSession() throws Exception{
		try {
			ChannelExec testExec = (ChannelExec) session.openChannel("exec");
			testExec.setCommand("true");
			testExec.connect();
			testExec.disconnect();
		} catch (Throwable e) {
			if(session != null) session.disconnect();
			session = makeSession();
		}
		
		return session;
	}
	
	/**
	 * The field initializers run on the thread that builds the task, right after downloadFile sets
	 * the callback fields.
	 */
	class DownloadTask implements Runnable {
		private final String workDir,src,dst;
		private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;
		
		DownloadTask(String sWD, String sSrc, String sDst) {
			workDir = sWD;
			src = sSrc;
			dst = sDst;
		}
		
		@Override
		public void run() {
			try {
				String sRet = "false";
				
				if(bAlt) {
					sRet = ssh.alt_sftp_download(getSession(), workDir, src, dst);
				} else {
					// A result other than "true" is stored as the error text. The callback runs
					// whether or not the transfer succeeds.
					sRet = ssh.sftp_download(getSession(), workDir, src, dst);
				}
				
				if(sRet != "true") {
					SetError(sRet);
				}
			} catch(Exception ex) {
				addLogLine("ERROR", "" + ex);
				SetError("" + ex);
			}
			
			doneCallback(callback, callbackArg1, callbackArg2);
		}
	}
	
	/**
	 * p1, p2 and p3 reach SshUtils in that order as workDir, src and dst; p4 to p6 are the
	 * callback name and its two arguments.
	 */
	private void downloadFile(Bundle bun) {
		String sWD, sSrc, sDst;
		
		sWD = bun.getString("p1");
		sSrc = bun.getString("p2");
		sDst = bun.getString("p3");
		m_Callback = bun.getString("p4");
		m_CallbackArg1 = bun.getString("p5");
		m_CallbackArg2 = bun.getString("p6");
		
		DownloadTask task = new DownloadTask(sWD, sSrc, sDst);
		(new Thread(task)).start();
	}
	
	class UploadTask implements Runnable {
		private final String workDir,dst,src;
		private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;
		
		UploadTask(String sWD, String sDST, String sScr) {
			workDir = sWD;
			src = sScr;
			dst = sDST;
		}
		
		@Override
		public void run() {
			try {
				String sRet = "false";
				
				if(bAlt) {
					sRet = ssh.alt_sftp_upload(getSession(), workDir, dst, src);
				} else {
					sRet = ssh.sftp_upload(getSession(), workDir, dst, src);
				}
				if(sRet != "true") {
					SetError(sRet);
				}
			} catch (Exception ex) {
				addLogLine("ERROR", "" + ex);
				SetError("" + ex);
			}
			
			doneCallback(callback, callbackArg1, callbackArg2);
		}
	}
	
	/**
	 * Unlike a download, p2 is the destination and p3 the source.
	 */
	private void uploadFile(Bundle bun) {
		String sWD, sSrc, sDst;
		
		sWD = bun.getString("p1");
		sDst = bun.getString("p2");
		sSrc = bun.getString("p3");
		m_Callback = bun.getString("p4");
		m_CallbackArg1 = bun.getString("p5");
		m_CallbackArg2 = bun.getString("p6");
		
		UploadTask task = new UploadTask(sWD, sDst, sSrc);
		(new Thread(task)).start();
	}
	
	/**
	 * Output containing "Failed:" is treated as an error: "Failed: x" moves to sError and the
	 * method returns null.
	 */
	private String returnCommand(Bundle bun) {
		String sRet = null;
		
		String sCMD = bun.getString("p1");
		
		try {
			sRet = ssh.ssh_command(getSession(), sCMD);
		} catch (Exception ex) {
			addLogLine("ERROR", "" + ex);
			SetError("" + ex);
		}
		
		if(sRet != null && sRet.contains("Failed:")) {
			SetError(sRet);
			sRet = null;
		}
		
		return sRet;
	}
	
	/**
	 * Carries the exception text and the offered key to the UI thread.
	 */
	class HostUnknownHandler implements Runnable {
        private final JSchException exception;
        private final String key;
        
        @Override
        public void run() {
            handleHostUnknown("" + exception, key);
        }
             
        HostUnknownHandler(JSchException ex,String k) {
            exception = ex;
            key = k;
        }
    }
	
	/**
	 * Theme "Light" gives black text on white; any other value gives white text on dark grey. The
	 * dialog's panels are looked up by internal android ids after show(), since those views exist
	 * only once the dialog is shown.
	 */
	private void handleHostUnknown(String msg, String key) {		
		String tcText,bgColor;
		
		if(sTheme.equals("Light")) {
			tcText = "#ff000000";
			bgColor = "#ffffffff";
		} else {
			tcText = "#ffffffff";
			bgColor = "#ff1e1e1e";
		}
		
		AlertDialog.Builder ad = new AlertDialog.Builder(m_ctx);
	    String title = "Unknown Host Key!";
	    String message = sHost + " is unknown.\n\nDetails:\n" + msg.replace("com.jcraft.jsch.JSchException: UnknownHostKey: ", "") + "\n\nDo you want to 'trust' this Host Key and Connect?";
	    
	    // A changed key gets its own title and text in place of the unknown-host message.
	    if(msg.contains("HostKey has been changed")) {
	    	title = "Host Key has changed!";
	    	message = sHost + "'s Host Key has changed.\n\nThe server's Host Key has changed since your last connection. This is most likely due to changes made on the server, but it is recommended you check with the system administrator if you don't know why the Key has changed.\n\nDo you want to 'trust' this new Host key and Connect?";
	    }
	    
	    ad.setTitle(title);
	    ad.setMessage(message);
	    ad.setPositiveButton("Trust and Connect", new TrustHostKeyListener(key));
	    ad.setNegativeButton("Cancel", new CancelListener());
	    
	    AlertDialog aDialog = ad.create();
	    aDialog.show();

	    // A malformed colour string from SetTheme makes parseColor throw IllegalArgumentException.
	    int color = Color.parseColor(bgColor);
	    int color2 = Color.parseColor(tcText);
	    
	    View top = aDialog.findViewById(m_ctx.getResources().getIdentifier("topPanel", "id", "android"));
	    View title_panel = aDialog.findViewById(m_ctx.getResources().getIdentifier("contentPanel", "id", "android"));
	    View bottom = aDialog.findViewById(m_ctx.getResources().getIdentifier("buttonPanel", "id", "android"));
	    
	    top.setBackgroundDrawable(new ColorDrawable(color));
	    title_panel.setBackgroundDrawable(new ColorDrawable(color));
	    bottom.setBackgroundDrawable(new ColorDrawable(color));

	    TextView alertTitle = (TextView) aDialog.findViewById(m_ctx.getResources().getIdentifier("android:id/alertTitle", null, null));
	    alertTitle.setTextColor(color2);
	    
	    View titleDivider = aDialog.findViewById(m_ctx.getResources().getIdentifier("android:id/titleDivider", null, null));
        // Some layouts have no title divider, hence the null check.
        if(titleDivider != null) titleDivider.setBackgroundColor(Color.parseColor(sButtonBackColor));

	    TextView messageText = (TextView) aDialog.findViewById(android.R.id.message);
	    messageText.setTextColor(Color.parseColor(tcText));

	    Button btnNegative = aDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setBackgroundColor(Color.parseColor(sButtonBackColor));
        btnNegative.setTextColor(Color.parseColor(sButtonTextColor));
        btnNegative.invalidate();

        Button btnPositive = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setBackgroundColor(Color.parseColor(sButtonBackColor));
        btnPositive.setTextColor(Color.parseColor(sButtonTextColor));
        btnPositive.invalidate();
	}
	
	/**
	 * Leaves "aborted" as the pending response, so the host sees that the user refused the key.
	 */
	class CancelListener implements DialogInterface.OnClickListener {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	       SetResponse("aborted");
	       dialog.dismiss();
	    }     
	}
	
	/**
	 * A later ConnectAsync that passes this key as p7 writes it into known hosts, so that connect
	 * can pass the host key check.
	 */
	class TrustHostKeyListener implements DialogInterface.OnClickListener {
	    private final String key;
	    
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		   // The caller reads the key back from the response to trust it
		   SetResponse("[-key-]" + key);
	       dialog.dismiss();
	    }
	      
	    TrustHostKeyListener(String k) {
	    	key = k;
	    }
	}
	
	/**
	 * Set as JSch's global logger only while a log file is set; the table maps each level number
	 * to its line prefix.
	 */
	public class MyLogger implements Logger{
		Hashtable name=new Hashtable();
		
		public MyLogger(){
			initNames();
		}

		private void initNames(){
			// DEBUG here resolves to the level constant inherited from Logger, not to the outer
			// boolean.
			name.put(DEBUG, "DEBUG: ");
			name.put(INFO, "INFO: ");
			name.put(WARN, "WARN: ");
			name.put(ERROR, "ERROR: ");
			name.put(FATAL, "FATAL: ");
		}

		@Override
		public boolean isEnabled(int level){
			// Accepts every level, so all JSch messages reach log.
			return true;
		}

		@Override
		public void log(int level, String message){
			if(!isBlank(sLogFile)) {
				String data = "";
				data += name.get(level) + message + "\n";
				
				// Builds a host call with form-feed separated arguments: the file, the data,
				// "Append" and the literal text "null".
				String sWriteFile = "App.WriteFile(\f" + sLogFile + "\f" + data + "\fAppend\f" + null;
				Exec("#", sWriteFile);
			}
		}
	}
	
	/**
	 * Writes nothing unless a log file is set; addLogLine("ERROR", "x") appends "ERROR: x" and a
	 * newline.
	 */
	public void addLogLine(String type, String data){
		if(!isBlank(sLogFile)) {
			String line = "";
			line += type + ": " + data + "\n";
			
			String sWriteFile = "App.WriteFile(\f" + sLogFile + "\f" + line + "\fAppend\f" + null;
			Exec("#", sWriteFile);
		}
	}

	public void Release() {
	
	}
}

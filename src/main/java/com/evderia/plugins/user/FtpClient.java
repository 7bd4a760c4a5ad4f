/*
 * Bridges a script host to an FTP server through the ftp4j client. The host calls CallPlugin with
 * a Bundle whose "cmd" string picks an action and whose p1 to p6 strings carry its arguments;
 * every action works on the single shared FTPClient and answers with a string, mostly "true" or
 * "false", or a JavaScript-style array of objects for listings. Failures are recorded in sError
 * and read back with the getError command, and the outcome of ConnectAsync lands in sResponse,
 * read with getResponse. Init must run first, since it stores the host and looks up its CallScript
 * and ExecScript methods by reflection. Async connects and transfers run on new threads that share
 * the same client and status fields with the caller's thread.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPReply;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class FtpClient is a simple interface for the ftp4j library 
 */
public class FtpClient {
	
/**
 * DEBUG: enables logging; it is switched on automatically when the plugin runs outside the com.evderia. packages
 * VERSION: reported to scripts by the GetVersion command.    
 */
	public static String TAG="FTP2client";
	/**
	 * Reported through Float.toString, so a value of 1 reaches scripts as "1.0".
	 */
	public static float VERSION=1;
	
////////////////////////////////////////////////////////////
//// FOR INTERNAL USE ONLY
//// INTERNAL VARIABLES
////////////////////////////////////////////////////////////
	private String m_OnDirectoryResponse;
	private String m_OnMyReply;
	private String m_OnServerResponse;
	/**
	 * Script host object on which the reflected CallScript and ExecScript methods are invoked.
	 */
	private Object m_parent;
	/**
	 * Null until Init succeeds; invoking through a null Method throws NullPointerException, which
	 * the callers catch.
	 */
	private Method m_callscript;
	private Method m_execscript;
	private Context m_ctx;
	private String plgDir;
	/**
	 * Read and close timeout handed to the ftp4j connector; a new value only takes effect on the
	 * next connect.
	 */
	private int iTimeout=15;
	/**
	 * Milliseconds between automatic NOOPs once logged in; 0 turns them off.
	 */
	private int iKeepAlive=0;
	/**
	 * Volatile because worker threads write these while CallPlugin reads them on the caller's
	 * thread; "false" means nothing has been recorded.
	 */
	private volatile String sError="false";
	private volatile String sResponse="false";
/**
 * There are two management methods supported:
 * Synchronous calls return values 
 * Asynchronous transfers report completion through a script callback
 */
	private String m_Callback=null;
	private String m_CallbackArg1=null;
	private String m_CallbackArg2=null;
	/**
	 * Switched on only by Init, so the constructor's log line never prints.
	 */
	private boolean DEBUG=false;
	/**
	 * One client for all commands and worker threads; a second connect first tears down the
	 * existing session.
	 */
	FTPClient ftp=new FTPClient();	
//// END INTERNAL VARIABLES


////////////////////////////////////////////////////////////
//// FOR INTERNAL USE ONLY
//// GENERAL PLUGIN INTERFACE METHODS
////////////////////////////////////////////////////////////
/**
 * Instantiates a new ftp ftpClient.
 */
	public FtpClient() {
		if(DEBUG) { Log.d(TAG, "Creating plugin object"); }
 	}

/**
 * Initialises the plugin.
 * Required plugin method
 * @param ctx the reference to the android.content.Context for the application
 * @param parent the script host object exposing CallScript and ExecScript 
 */
	public void Init(Context ctx, Object parent) {
		// Only host packages outside the com.evderia. prefix go through the account check, and
		// only they get logging.
		if (!ctx.getPackageName().contains("com.evderia.")) {
			DEBUG = true;	
			// The first Google account on the device is compared with a fixed name; a device with
			// no account compares an empty string.
			Account[] accounts = 	AccountManager.get(ctx).getAccountsByType("com.google");			
			String sGmail = "";
			if(accounts.length > 0) {
				sGmail = accounts[0].name;
			}
			if(!sGmail.equals("owner@mail.example") ) {
				// Throwing here ends Init before any host reference or reflected method is stored.
				throw new RuntimeException("Unauthorised use of plugin");
			}
		}

		try { 			
			if(DEBUG) { Log.d(TAG,"Initialising plugin object"); }					
			m_parent = parent;
			m_ctx = ctx;
			plgDir="/data/data/"+ctx.getPackageName()+"/app_Plugins/ftpclient";
			
			if(DEBUG) { Log.d(TAG,"Getting CallScript method"); }					
			// getMethod needs a public CallScript taking exactly (Bundle, String) on the host's
			// class, or it throws NoSuchMethodException.
			m_callscript = parent.getClass().getMethod("CallScript", new Class[] { 
					Class.forName("android.os.Bundle"), 
					Class.forName("java.lang.String") 
			});
			
			m_execscript = parent.getClass().getMethod("ExecScript", new Class[] { 
					Class.forName("java.lang.String") 
			});			
		} catch(Exception e) {			
			// All lookup failures are swallowed, leaving the Method fields null, which later makes
			// ExecScript and CallScript quietly do nothing.
			if(DEBUG) { Log.e(TAG,"Failed to Initialise plugin!", e); }
		}
		
	}

	public void logout() {
		// Keep-alive is stopped first so no automatic NOOP is sent alongside QUIT.
		ftp.setAutoNoopTimeout(0);
		// executeCommand returns null when QUIT is refused or throws; only then is ftp4j's own
		// logout tried. A successful QUIT skips the rest.
		if (executeCommand("QUIT") == null) {
			try {
				ftp.logout();
			} catch(Exception e) {
			} finally {
				if (!ftp.isPassive()) {
					disconnect();
				}
			}
		}
	}

	public void disconnect() {
		ftp.setAutoNoopTimeout(0);
		try {
			// The false argument closes the connection without sending QUIT; any error is ignored.
			ftp.disconnect(false);
		} catch(Exception e) {
		}
	}

	public void Release() {
		try {
			if (ftp.isConnected()) {
				disconnect();
			}
		} catch(Exception e) {
		}
	}
	
/**
 * Exec script.
 *
 * @param script the script
 * 
 * Executes JavaScript code 
 * 
 */
	public void ExecScript(String script) {
		try {
			// Script text is handed to the host unchanged; failures are logged only in debug mode.
			m_execscript.invoke(m_parent, script);			
		} catch(Exception e) {			
			if(DEBUG) { Log.e(TAG,"Failed to execute script!",e); }
		}
	}	
	
/**
 * Call script.
 *
 * @param bundle the bundle
 * 
 * Calls a name function in the given JavaScript
 * 
 */
	private void CallScript(Bundle bundle) {		
		CallScript(bundle,null);
	}	
	
/**
 * Call script.
 *
 * @param bundle the bundle
 * @param strClass the strclass
 * 
 * Calls a name function in the given JavaScript
 * 
 */
	private void CallScript(Bundle bundle, String strClass) {
		try {
			// A null class name is passed through as-is by the one-argument overload.
			m_callscript.invoke(m_parent, bundle,strClass);
		} catch(Exception e) {			
			if(DEBUG) {Log.e(TAG,"Failed to call script function!",e); }
		}		
	}
	
/**
 * Call plugin. Takes no extra parameter
 *
 * @param bundle the bundle
 * @return the string
 * 
 * Calls this plugin from the JavaScript
 * 
 */
	public String CallPlugin(Bundle bundle)
	{				
		return CallPlugin(bundle,null);
	}
	
/**
 * Call plugin: executes the method requested by JavaScript
 *
 * @param bundle the bundle
 * @param extra the extra
 * @return the string
 * 
 */
	public String CallPlugin(Bundle bundle,Object extra)
	{				
		// A missing "cmd" makes cmd.equals throw; the catch below then returns null.
		String cmd=bundle.getString("cmd");
		String res = null;
		try {
			// getResponse reads sResponse without clearing anything; every other command resets
			// sResponse, and every command except getResponse and getError also resets sError. So
			// getError must be asked right after the failing call, and asking getError after
			// ConnectAsync wipes its pending response.
			if (cmd.equals("getResponse")) {
				res=sResponse;
			} else {
				sResponse="false";
				if (cmd.equals("getError")) {
					res=sError;
				} else {
					sError="false";
					if (cmd.equals("Signature")) {
						try {
						PackageInfo pinfo = m_ctx.getPackageManager().getPackageInfo(m_ctx.getPackageName(),PackageManager.GET_SIGNATURES);
						Signature[] signatures = pinfo.signatures;
						// Answers with the hash code of the first signing certificate as a decimal
						// string, or "0" if the package cannot be found.
						res=""+Integer.toString(signatures[0].hashCode());
						} catch (PackageManager.NameNotFoundException e) {
							res="0";
						};
					} else 						
					if (cmd.equals("Connect")) {
								res=ConnectFtp(bundle);
					} else 		
					if (cmd.equals("ConnectAsync")) {
						// The async commands return null at once; connect status arrives via
						// getResponse, transfer completion via the script callback.
						ConnectFtpAsync(bundle);
					} else 					
					if (cmd.equals("Disconnect")) {
								res=DisconnectFtp(bundle);
					} else 	
					if (cmd.equals("isConnected")) {
						res=String.valueOf(ftp.isConnected());
					} else 						
					if (cmd.equals("GetVersion")) {
						res=GetVersion(bundle);
					} else 					
					if (cmd.equals("GetDirList")) {
								res=getDirListing(bundle);
					} else 	
					if (cmd.equals("directoryExists")) {
								res=doesExist(bundle,"dir");
					} else 						
					if (cmd.equals("DownloadFile")) {
								res=TransferFile(bundle,"down");
					} else 	
					if (cmd.equals("UploadFile")) {
								res=TransferFile(bundle,"up");
					} else 	
					if (cmd.equals("DownloadFileAsync")) {
								TransferFileAsync(bundle,"down");
					} else 	
					if (cmd.equals("UploadFileAsync")) {
								TransferFileAsync(bundle,"up");
					} else 					
					if (cmd.equals("fileExists")) {
								res=doesExist(bundle,"file");
					} else 	
					if (cmd.equals("GetDetails")) {
							res=getFileDetails(bundle);
					} else 
					if (cmd.equals("GetDirDetails")) {
						res=getDirDetails(bundle);
					} else
				    if (cmd.equals("RenameFile")) {
							res=ServerActions("renameFile",bundle);
					} else  
					if (cmd.equals("DeleteFile")) {
							res=ServerActions("deleteFile",bundle);
					} else
					if (cmd.equals("ChangeDir")) {
							res=ServerActions("changeDir",bundle);
					} else
					if (cmd.equals("CreateDir")) {
							res=ServerActions("createDir",bundle);
					} else
					if (cmd.equals("RemoveDir")) {
							res=ServerActions("removeDir",bundle);
					} else
					if (cmd.equals("forceRemoveDir")) {
						res=ForceDeleteDirectory(bundle);
					} else
					if (cmd.equals("SetServerTimeout")) {
						SetServerTimeout(bundle);							
					} else
					if (cmd.equals("SetServerKeepAlive")) {
						SetServerKeepAlive(bundle);
					}						
			 }
			}
		} catch(Exception e) {	
			// Anything escaping a handler, such as a NumberFormatException from a numeric
			// argument, ends up here and yields null instead of "false".
			if(DEBUG) { Log.e(TAG,"Plugin command failed!", e); }
		}
		return res;
	}
//// END PLUGIN INTERFACE

//// Misc Commands


/**
 * Creates the object.
 *
 * @param bundle the bundle
 * @return the object
 * 
 * null for this plugin
 * 
 */
	public Object CreateObject(Bundle bundle)
	{		
		Object obj = null;
		// The "type" key is read and ignored; the result is always null.
		bundle.getString("type");		
		return obj;
	}
	
	
	private String GetVersion(Bundle bundle) {
		if(DEBUG) { Log.d(TAG,"Got GetVersion"); }
		return Float.toString(VERSION);
	}
	
	private void SetServerTimeout(Bundle bundle) {
		if(DEBUG) { Log.d(TAG,"Got SetTimeout"); }			
		// A non-numeric p1 throws before assignment, so the old timeout is kept.
		iTimeout=Integer.parseInt(bundle.getString("p1"));
	}		
	
	private void SetServerKeepAlive(Bundle bundle) {
		if(DEBUG) { Log.d(TAG,"Got KeepAlive"); }	
		// Example: p1 "5" gives 5*60*1000 = 300000 ms. Very large minute counts overflow int.
		iKeepAlive=(Integer.parseInt(bundle.getString("p1"))*60)*1000; // minutes to mS
	}		
	
	private String DisconnectFtp(Bundle bundle) {
		String res;
	 	try {
	 		// Runs logout, then disconnect; the second call is harmless after a completed logout
	 		// because disconnect swallows its errors.
	 		logout();
	 		disconnect();
	 		res="true";	
	 		
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false";
		}
		return res;
	}
	
	private String ConnectFtp(Bundle bundle) {
		String strUser=bundle.getString("p1");
		String strPassword=bundle.getString("p2");
		String strServerName=bundle.getString("p3");
		// The port is parsed outside the try, so a bad p4 escapes to CallPlugin and returns null
		// with no error recorded.
		int iPort=Integer.parseInt(bundle.getString("p4"));

		String res;
	 	try {
	 		 if(ftp.isConnected()) {	// already connected?
	 			 // Drops any current session so the shared client can be reconfigured and
	 			 // reconnected.
	 			 DisconnectFtp(bundle);
	 		 }

	 		// A synchronous connect is plain FTP, whatever mode the last ConnectAsync used.
	 		ftp.setSecurity(FTPClient.SECURITY_FTP);
	 		FTPConnector con=ftp.getConnector();
	 		con.setCloseTimeout(iTimeout);
	 		con.setReadTimeout(iTimeout);
	 		// Data connections use the address the server suggests in its passive reply.
	 		con.setUseSuggestedAddressForDataConnections(true);
	 		
			if(DEBUG) { Log.d(TAG,"Connecting FTP"); }	
	 		ftp.connect(strServerName, iPort);
	 		ftp.login(strUser, strPassword);
	 		// Passive mode and keep-alive are set only after a successful login.
	 		ftp.setPassive(true);
	 		ftp.setAutoNoopTimeout(iKeepAlive);
	 		// Success sets no response and clears nothing beyond what CallPlugin already reset.
	 		res="true";
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false";
				  disconnect();	// a refused login leaves no open session
		}
		return res;
	}	
	
	private void ConnectFtpAsync(Bundle bundle) {		
		String strUser=bundle.getString("p1");
		String strPassword=bundle.getString("p2");
		String strServerName=bundle.getString("p3");
		// Port parsing happens on the caller's thread, so a bad p4 fails before any thread starts
		// and nothing reaches sResponse.
		int iPort=Integer.parseInt(bundle.getString("p4"));
		String strSecure=bundle.getString("p5");
		
	    // The Bundle is kept only so DisconnectFtp can be called with it from the worker thread.
	    Runnable connectTask = new ConnectTask(bundle,strSecure,strServerName, iPort, strUser, strPassword);
	    Thread ConnectThread = new Thread(connectTask);		
	    ConnectThread.start();
	}
	
	/**
	 * Worker that performs one connect and reports it through sResponse instead of a return value.
	 */
	class ConnectTask implements Runnable {
	    private final Bundle bundle;
	    private final String security;
		private final String server;
		private final int port;
		private final String user;
		private final String pass;

		ConnectTask(Bundle bundle,String security,String server, int port, String user, String pass) {	    
		       this.bundle = bundle;
		       this.security = security;
		       this.server = server;
		       this.port = port;
		       this.user = user;		       
		       this.pass = pass;
		   }

		@Override
	    public void run() {
		    	String res="";
			 	try {
			 		 if(ftp.isConnected()) {	// already connected?
			 			 DisconnectFtp(bundle);
			 		 }
	
			 		FTPConnector con=ftp.getConnector();
			 		con.setCloseTimeout(iTimeout);
			 		con.setReadTimeout(iTimeout);
			 		con.setUseSuggestedAddressForDataConnections(true);
			 		// Sets back the same connector object whose timeouts were just changed.
			 		ftp.setConnector(con);
			 		
			 		// security
			 		if (security.equals("ftps")) {
			 			ftp.setSecurity(FTPClient.SECURITY_FTPS);
			 		} else
			 		if(security.equals("ftpes")) {
			 			ftp.setSecurity(FTPClient.SECURITY_FTPES);
			 		} else {
			 			ftp.setSecurity(FTPClient.SECURITY_FTP);
			 		}
			 		
					if(DEBUG) { Log.d(TAG,"Connecting FTP"); }	
			 		ftp.connect(server, port);
			 		ftp.login(user, pass);
			 		ftp.setPassive(true);
			 		ftp.setAutoNoopTimeout(iKeepAlive);
			 		// Scripts poll getResponse and see "connected" once login and setup have
			 		// finished.
			 		res="connected";
			 		SetResponse(res);
				} catch(Exception e) {			
						  SetError("Error: "+ e);		
						  // The error text goes into both fields, so a getResponse poll sees the
						  // failure without calling getError.
						  SetResponse("Error: "+ e);
						  disconnect();	// a refused login leaves no open session
				}
		}		
	}

	
	private void SetResponse(String response) {
		sResponse=response;		
	}
	
	private void SetError(String error) {
		sError=error;
	}

	private static String jsString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String[] executeCommand(String cmd) {
		String[] res = null; 
	    try {
	       // Sends the raw command line and waits for the server's reply.
	       FTPReply reply = ftp.sendCustomCommand(cmd);

	            // A non-success reply and a thrown exception both give null; only the exception
	            // records an error.
	            if (!reply.isSuccessCode()) {
	            	reply.toString();
	            	res = null;
	            } else {
	            	// On success the reply's message lines are returned as an array.
	            	res = reply.getMessages();
	            }


	    } catch (Exception e) {
	    	  SetError(""+e);	    	  
	    }

	    return res;
	}

	/**
	 * Shared by the commands that need a session; the "false" it returns is passed straight back
	 * to scripts.
	 */
	private  String notConnected() {
		SetError("Error: Not Connected");
		return "false";
	}
	
	private String getFileDetails(Bundle bundle) {
		String strFile=bundle.getString("p1");

		String res;
	 	try {
	 		if(!ftp.isConnected()) {
	 			return notConnected();
	 		} else {
	 			// The path is listed with LIST, and each entry becomes an object with name, type,
	 			// size, timestamp and datetime.
	 			return returnFileDetails(ftp.list(strFile));
	 		}          	
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false";
		}
		return res;		
	}
	
	private String getDirDetails(Bundle bundle) {
		String path=bundle.getString("p1");
		String name=bundle.getString("p2");
		String res;
	 	try {
	 		if(!ftp.isConnected()) {
	 			return notConnected();
	 		} else {
	 			// Lists the parent path and looks for an exact, case-sensitive name match.
	 			FTPFile files[] =ftp.list(path);
	 			for (int i=0; i< files.length; i++) {
	 				FTPFile f = files[i];
	 				if (f.getName().equals(name)) {
	 					int iType = f.getType();
	 					// A directory is reported as Directory and every other ftp4j type as File.
	 					String type=(iType==FTPFile.TYPE_DIRECTORY) ? "Directory" : "File";
	 					StringBuffer buf_out=new StringBuffer("");
	 					buf_out.append("[");
	 										buf_out.append("{");
	 					buf_out.append("name:\"" + jsString(f.getName()) + "\",");
	 					buf_out.append("type:\"" + type + "\",");
	 							 						
	 					buf_out.append("size:" + f.getSize() + ",");
	 					// Unlike returnFileDetails this gives only the Date.toString timestamp,
	 					// with no datetime field.
	 					buf_out.append("timestamp:\"" + f.getModifiedDate() + "\"");
	 					buf_out.append("}");
	 					buf_out.append("]");
	 					return buf_out.toString();

	 				}
	 			}
	 			// No matching entry gives "false" without setting an error.
	 			return "false";
           }          	
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false";
		}
		return res;		
	}

	
	
	private String getDirListing(Bundle bundle) {
		String strPath=bundle.getString("p1");

		String res;
	 	try {
	 		if(!ftp.isConnected()) {
	 			return notConnected();
	 		} else {
	 			FTPFile[] files=ftp.list(strPath);	 			
				// An empty listing is reported as one "." Directory entry with no size or dates
				// rather than as "false".
				if (files.length==0) {
					StringBuffer buf_out=new StringBuffer("");
					buf_out.append("[");   		         
					buf_out.append("{");
					buf_out.append("name:\".\",");
					buf_out.append("type:\"Directory\"");
					buf_out.append("}");
					buf_out.append("]");
					return buf_out.toString();					
				} else {
					return returnFileDetails(files);	 			
				}
	 		}	 			
	 		
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false";
		}
		return res;		
	}	
	
	private String returnFileDetails(FTPFile[] files) {			
		DateFormat dateFormat;
		Date d;
        // Formats in the device's default time zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		int iCount=0;
  		StringBuffer buf_out=new StringBuffer("");
  		String res;
  		for (int n=0; n< files.length; n++) {
			  FTPFile f=files[n];  		
             // iCount opens the bracket before the first entry and puts a comma before every later
             // one; no entries means no brackets at all.
             if (iCount==0) {
            	 buf_out.append("[");   		         
             }
 	         iCount+=1;
 	         if (iCount>1) {
 	        	 buf_out.append(",");
 	         }   
            	 
	         
 	         buf_out.append("{");
	         int iType = f.getType();
	         // Set type
	         String type=(iType==FTPFile.TYPE_DIRECTORY) ? "Directory" : "File";
	          
	         buf_out.append("name:\"" + jsString(f.getName()) + "\",");
	         buf_out.append("type:\"" + type + "\",");
	         buf_out.append("size:" + f.getSize() + ",");
	         // timestamp holds Date.toString output, while datetime below holds the same instant
	         // as yyyy-MM-dd HH:mm:ss.
	         buf_out.append("timestamp:\"" + f.getModifiedDate() + "\",");
	          
	         d=f.getModifiedDate();  	
	         buf_out.append("datetime:\"" + dateFormat.format(d) + "\"");
	         
	         buf_out.append("}");      			          
		    } 
  		if (iCount>0) {
  			buf_out.append("]");
  			
  			res=buf_out.toString();
  		} else {
  			// An empty array gives "false", which only getFileDetails can reach since
  			// getDirListing handles empty listings itself.
  			res="false";
  		}
  		return res;
	}
	
	private String doesExist(Bundle bundle,String param) {
		String strTarget=bundle.getString("p1");
		// Stays "false" on a miss and on any exception.
		String res="false";		
	 	try {
	 		if(!ftp.isConnected()) {
	 			return notConnected();
	 		} else {
		 		if(param.equals("dir")) {	 		
		 			if ( checkDirectoryExists(strTarget))  {
		 				res="true";	 			   	
		 		   }
		 		} else {	 			
		 			if ( checkFileExists(strTarget))  {
		 				res="true";	 			   	
		 		   }	 			
		 		}
	 		}
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
		}
		return res;		
	}	
	
	private boolean checkDirectoryExists(String target) throws IOException {
		String strCurPath;
		try {
			 // The working directory is saved so the probe below can put it back.
			 strCurPath=ftp.currentDirectory();		
		} catch(Exception e) {			
			  SetError(""+ e);
			  return false;
		}
		
		boolean bReturn=true;
		try {			
			// A directory counts as existing if the server lets the client change into it.
			ftp.changeDirectory(target);	
		} catch(Exception e){  
			 bReturn=false;
		}
			
		try {
			 // A failed restore is ignored, which would leave the client inside the probed
			 // directory.
			 ftp.changeDirectory(strCurPath);
		} catch(Exception e){
			
		}
		return bReturn;
	}
	
	private boolean checkFileExists(String target) throws IOException {
		boolean bReturn=true;
		try {		
			// A file counts as existing if the server answers MDTM for it; servers that refuse
			// MDTM for the path report false and set an error.
			ftp.modifiedDate(target);
		} catch(Exception e){  
			SetError(""+ e);
			bReturn=false;
		}			
		return bReturn;
	}
	
	private  String TransferFile(Bundle bundle,String type) {		
		String strLocal= "";
		String strRemote="";
		// Argument order depends on direction: upload takes p1 local and p2 remote, download takes
		// p1 remote and p2 local.
		if (type.equals("up")) {
			strLocal=bundle.getString("p1");  
			strRemote=bundle.getString("p2");  
		} else {
			strRemote=bundle.getString("p1");  
			strLocal=bundle.getString("p2");
		}  

		// "ASCII" selects text mode; any other value selects binary.
		String strXfType=bundle.getString("p3");
		String res;
		
	 	try {
		 	if(!ftp.isConnected()) {
		 		return notConnected();
		 	} else {
		 		boolean bRes=true; 		
		 		if (type.equals("up")) {
		 			bRes=uploadSingleFile(strLocal, strRemote,strXfType);
		 		} else {
		 			bRes=downloadSingleFile(strRemote,strLocal,strXfType);		 			
		 		}
		 		if (bRes) {
		 			res= "true";
		 		} else {
		 			res= "false";
		 		}
		 	}
			
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false"; 
		}	
		return res;				
	}
	
	
	/**
	 * Fires once after every async transfer, success or failure, with the callback that the
	 * transfer was started with.
	 */
	private void doneCallback(String callback, String callbackArg1, String callbackArg2) {
		// A null callback name means no script is called.
		if (callback!=null) {
			Bundle bundle = new Bundle();			
			bundle.putString("cmd",callback);
			bundle.putString("p1",callbackArg1);
			bundle.putString("p2",callbackArg2);
			// The callback name is sent as "cmd", with p1 and p2 as its arguments.
			CallScript(bundle);
		}
	}
	
	private  void TransferFileAsync(Bundle bundle,String type) {

		// Unlike TransferFile, p1 is always local and p2 always remote, whichever the direction.
		String strLocal=bundle.getString("p1");
		String strRemote=bundle.getString("p2");
		String strXfType=bundle.getString("p3");
		// Each transfer task keeps the callback it was started with. When not connected, no
		// thread starts and no callback fires.
		m_Callback=bundle.getString("p4");   // callback signal
		m_CallbackArg1=bundle.getString("p5");   // callback arg1
		m_CallbackArg2=bundle.getString("p6");   // callback arg2

		if(!ftp.isConnected()) {
			// The error is set but CallPlugin still returns null for this command.
			notConnected();			
		} else {
		  Runnable xfer = new TransferTask(type,strLocal, strRemote, strXfType);
		  Thread T1 = new Thread(xfer);
		  T1.start();
		}
	}
	
	class TransferTask implements Runnable {
		private final String direction;
		private final String localpath;
		private final String remotepath;
		private final String mode;
		/**
		 * Field initializers run at construction, copying the callback fields as they stand when
		 * the task is created.
		 */
		private final String callback=m_Callback, callbackArg1=m_CallbackArg1, callbackArg2=m_CallbackArg2;
		TransferTask(String dir, String local,String remote,String mode) {	    
		       this.direction = dir;
		       this.localpath = local;
		       this.remotepath = remote;
		       this.mode = mode;
		 }		
		@Override
		public void run() {
			// Both helpers catch their own failures and return false, so the result is dropped
			// here and scripts learn of failures only through getError.
			try {				
				if (direction.equals("up")) {		 			
		 			 uploadSingleFile(localpath, remotepath,mode);		 		
		 		} else {
		 			 downloadSingleFile(remotepath,localpath,mode);		 			
		 		} 			
			} catch(Exception e) {			
			  SetError("Error: "+ e);		
			} 
			doneCallback(callback, callbackArg1, callbackArg2);
		}
	}

	private boolean uploadSingleFile(String local,String remote,final String mode) {
		try {
			File upfile = new File(local);
			boolean bRes=true;
			// Text mode only for exactly "ASCII"; a null mode throws and the upload returns false.
			if(!mode.equals("ASCII")) {
				 ftp.setType(FTPClient.TYPE_BINARY);
			} else {
				 ftp.setType(FTPClient.TYPE_TEXTUAL);
			}
			// The remote argument is a directory: the client changes into it, uploads the file
			// under its local name, and stays there afterwards.
			ftp.changeDirectory(remote);
			ftp.upload(upfile);
			return bRes;
		} catch(Exception e) {			
					SetError(""+ e);	    	  
		} 		
		return false;		
	}		
	
	private boolean downloadSingleFile(String remote, String local,final String mode) {
		try {
			File down = new File(local);
			boolean bRes=true;
			// mkdirs creates every missing level. A bare file name has no parent, so the
			// resulting exception is caught and the download returns false.
			File dir = down.getParentFile(); if( !dir.exists()) dir.mkdirs();
			if( !mode.equals("ASCII") ) {
				 ftp.setType(FTPClient.TYPE_BINARY);
			} else {
				 ftp.setType(FTPClient.TYPE_TEXTUAL);
			}
			// The remote name is resolved against the client's current working directory unless it
			// is absolute.
			ftp.download(remote, down);
			return bRes;
		} catch(Exception e) {			
					SetError(""+ e);	    	  
		} 		
		return false;
		
	}	

	private String ForceDeleteDirectory(Bundle bundle) {
    	String target="";
		String res;
	 	try {
		 	if(!ftp.isConnected()) {
		 		return notConnected();
		 	} else {		 	
		 		target=bundle.getString("p1");
	            // Starts recursion with an empty child name so the top directory itself is listed
	            // first.
	            removeDirectory(target, "");
	            // Returns "true" even when some deletions inside failed, since removeDirectory
	            // swallows them.
	            return "true";
		 	}
			
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false"; 
		}	
		return res;
    }

	/**
	 * Deletes a directory tree depth-first: files in a level are deleted, subdirectories are
	 * emptied by recursion, then the level's own directory is removed.
	 */
	public void removeDirectory(String parentDir, String currentDir) throws IOException {
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
		// Example: parentDir "/a" and currentDir "b" give dirToList "/a/b".
		dirToList += "/"+currentDir;
		}
		try {
	        FTPFile[] subFiles = ftp.list(dirToList);
            if (subFiles != null && subFiles.length > 0) {
                for (FTPFile aFile : subFiles) {
                    String currentFileName = aFile.getName();
                    if (currentFileName.equals(".") || currentFileName.equals("..")) {
                         // skip parent directory and the directory itself, otherwise you will end up in recursion
                    	continue;
                    }
                    // Equal to dirToList plus the name; for "/a", "b" and "c.txt" it is
                    // "/a/b/c.txt".
                    String filePath = parentDir + "/"+ currentDir + "/" + currentFileName;
                    if (currentDir.equals("")) {
                        filePath = parentDir + "/" + currentFileName;
                    }
                    if (aFile.getType()==FTPFile.TYPE_DIRECTORY) {
                    	// The recursion gets dirToList as its parent, so each call's path is one
                    	// level deeper.
                    	removeDirectory(dirToList,currentFileName);
                    } else {
                    	try {
                    		ftp.deleteFile(filePath);
                    	} catch(Exception e) {
                            
                    	}
                    }
                }
            }		
	    } catch(Exception e) {			
				  // If a level cannot be listed, the error is recorded and that directory is left
				  // in place.
				  SetError(""+ e);					
				  return;
	    }
		try {
	        // Removal fails silently if anything inside survived.
	        ftp.deleteDirectory(dirToList);
	    } catch(Exception e) {	
	    }
    }

 	private String ServerActions(String cmd,Bundle bundle) {
    	// p1 is the target path; only renameFile also reads p2 as the new name.
    	String strDir=bundle.getString("p1"); 
    	String strNewDir="";
		String res;
	 	try {
		 	if(!ftp.isConnected()) {
		 		return notConnected();
		 	} else {
		 		if (cmd.equals("changeDir")) {
		 			ftp.changeDirectory(strDir);
		 		} else 
	 			if (cmd.equals("createDir")) {
		 			ftp.createDirectory(strDir);
		 		} else 
	 			if (cmd.equals("renameFile")) {
		 			strNewDir=bundle.getString("p2");
		 			ftp.rename(strDir, strNewDir);
		 		} else
		 		if (cmd.equals("deleteFile")) {
			 			ftp.deleteFile(strDir);
			    } else 		
                if (cmd.equals("removeDir")) {
                	ftp.deleteDirectory(strDir);
                } else 			
		 		if (cmd.equals("currentDir")) {
		 			// This branch returns the current directory path in place of "true".
		 			return ftp.currentDirectory();			 			
				}

		 		return "true";
		 	}
			
		} catch(Exception e) {			
				  SetError("Error: "+ e);					
				  res="false"; 
		}	
		return res;    	
    }

}

/*
 * Bridges a script host to archive operations. The host calls CallPlugin with a Bundle whose "cmd"
 * names an action and whose "p1" to "p4" carry its arguments. Queries such as listing entries or
 * checking for a folder run at once and return a string. Zipping, unzipping and 7z extraction
 * start a worker thread and return null. Workers report back by invoking the host's CallScript
 * reflectively, naming the script functions registered earlier through OnProgress and OnDone, and
 * they store any failure in sError for a later getError command. Init must run before any other
 * call, since it sets the host reference and the directory that holds the native 7z library.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.hzy.lib7z.IExtractCallback;
import com.hzy.lib7z.Z7Extractor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zipper {
	/**
	 * The host object and its reflected CallScript(Bundle) method, through which every progress
	 * and done callback is delivered.
	 */
	private Object m_parent;
	private Context m_ctx;
	private Method m_callscript;
	private Method m_execscript;
	/**
	 * Names of host script functions, sent as the "cmd" of the callback Bundle. A null name means
	 * no callback is sent, and doneCallback clears both names after each operation.
	 */
	private String m_OnProgress;
	private String m_OnDone;
	
	/**
	 * The last percent reported, so repeated equal percents from polling send only one progress
	 * callback.
	 */
	private int lastProgress = 0;
	
	private String plgDir;
	public static String TAG = "Zipper";
	public static float VERSION = 1.0f;
	
	private boolean DEBUG = false;
	/**
	 * Holds "false" when the last command succeeded, otherwise a message; getError returns it as
	 * is.
	 */
	private String sError = "false";
	
	/**
	 * Set once the native 7z library is loaded on the first CallPlugin, so System.load runs only
	 * once per object.
	 */
	private boolean bLibLoaded = false;
	
	public Zipper() {
		if(DEBUG) Log.d(TAG, "Creating plugin object");
	}
	
	public void Init(Context ctx, Object parent) {
		final String pkg = ctx.getPackageName();
		// Outside the named host package, debug logging is switched on and use is allowed only
		// when the first account of the listed type matches the fixed name. With no such account
		// the name is empty and the check fails.
		if(pkg.equals("com.evderia.icodego") == false) {
			DEBUG = true;
			Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
			String email = accounts.length > 0 ? accounts[0].name : "";
			if(email.equals("plugin.owner@mail.example") == false){
				throw new RuntimeException("Unauthorised use of plugin");
			}
		}
		
		try {
			if(DEBUG) Log.d(TAG, "Initialising plugin object");
			m_parent = parent;
			m_ctx = ctx;
			
			if(DEBUG) Log.d(TAG, "Getting CallScript method");
			// The host must expose a public CallScript(Bundle). If the lookup fails, the exception
			// is only logged and later callbacks fail inside CallScript's own catch.
			m_callscript = m_parent.getClass().getMethod("CallScript", Bundle.class);
			
			File pluginDir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
			// The native library is loaded from this zipper subfolder of the app's private Plugins
			// directory.
			plgDir = pluginDir.getAbsolutePath() + "/zipper";			
		} catch (Exception e) {
			if(DEBUG) Log.e(TAG, "Failed to Initialise plugin!", e);
		}
	}
		
	/**
	 * Any exception from the reflective call is swallowed and is logged only when DEBUG is on.
	 */
	public void ExecScript(String scr) {
		try{
			m_execscript.invoke(m_parent, scr);
		}catch(Exception e) {
			if(DEBUG) Log.e(TAG, "Failed to execute script!", e);
		}
	}	
	
	/**
	 * Called from worker threads. Example: polls giving 10, 10, 25 send two callbacks, with p1
	 * "10" then "25" and p2 the archive path.
	 */
	public void showProgress(int percent, String src) {
		if(m_OnProgress != null) {
			if(percent != lastProgress) {
				Bundle cmd = new Bundle();
				cmd.putString("cmd", m_OnProgress);
				cmd.putString("p1", percent + "");
				cmd.putString("p2", src);
				CallScript(cmd);
				
				lastProgress = percent;
			}
		}
	}
	
	/**
	 * Fires the done function at most once per registration. It then clears both callback names
	 * and the progress memory, so a script must register OnProgress and OnDone again before its
	 * next operation.
	 */
	public void doneCallback() {
		if(m_OnDone != null) {
			Bundle cmd = new Bundle();
			cmd.putString("cmd", m_OnDone);
			CallScript(cmd);
			
			m_OnDone = null;
			m_OnProgress = null;
			lastProgress = 0;
		}
	}
	
	private void CallScript(Bundle data) {
		try{
			m_callscript.invoke(m_parent, data);
		}catch(Exception e) {
			if(DEBUG) Log.e(TAG, "Failed to call script function!", e);
		}
	}
	
	/**
	 * Returns a string only for getError, FolderExist, ListFilesInZip and IsValid; every other
	 * command returns null. Any command other than getError first resets the error to "false", so
	 * getError reflects the most recent command plus anything its worker sets afterwards.
	 */
	public String CallPlugin(Bundle data) {
		if(bLibLoaded == false)
		{
			String soPath = plgDir + "/libun7zip.so";
			// System.load needs an absolute path. If the file is absent it throws outside the try
			// below, so the error propagates to the host.
			System.load(soPath);
			bLibLoaded = true;
		}
		String cmd = data.getString("cmd");
		String result = null;		
			
		try{
			if(cmd.equals("getError")) {
				result = sError;
			}else {
				SetError("false");
				if(cmd.equals("OnProgress")) {
					SetOnProgress(data);
				}
				else if(cmd.equals("Extract")) {
					ExtractZip(data);
				}
				else if(cmd.equals("FolderZip")) {
					FolderZip(data);
				}
				else if(cmd.equals("UnzipFolder")) {
					ExtractFolderZip(data);
				}
				else if(cmd.equals("OnDone")) {
					SetOnDone(data);
				}
				else if(cmd.equals("FolderExist")) {
					result = folderExist(data);
				}
				else if(cmd.equals("ListFilesInZip")) {
					result = listFilesInZip(data);
				}
				else if(cmd.equals("IsValid")) {
					result = isValid(data);
				}
				else if(cmd.equals("Extract7Zip")) {
					Extract7Zip(data);
				}
			}
		}catch(Exception e) {
			if(DEBUG) Log.e(TAG, "Plugin command failed!", e);
		}
				
		return result;
	}
	
	private void SetError(String err) {
		sError = err;
	}
	
	private void SetOnProgress(Bundle info) {	
		if(DEBUG) Log.d(TAG, "Got SetOnProgress");
		m_OnProgress = info.getString("p1");
	}
	
	private void SetOnDone(Bundle info) {	
		if(DEBUG) Log.d(TAG, "Got SetOnDone");
		m_OnDone = info.getString("p1");
	}
	
	private void ExtractZip(Bundle info) {
		lastProgress = 0;
		String src = info.getString("p1");
		String dst = info.getString("p2");
		String pwd = info.getString("p3");
		
		try{
			// ZipIt only starts a thread, so this catch sees just failures to start it. Archive
			// errors arrive later through sError and the done callback.
			ZipIt(src, dst, pwd, "UnzipAll", null, null);			
		} catch(Exception e) {
			SetError("Zip Failed: " + e);
			doneCallback();
		}
	}
	
	private void ExtractFolderZip(Bundle info) {
		lastProgress = 0;
		String src = info.getString("p1");
		String dst = info.getString("p2");
		String pwd = info.getString("p3");
		String folder = info.getString("p4");
		
		try{
			ZipIt(src, dst, pwd, "FolderUnzip", folder, null);			
		} catch(Exception e) {
			SetError("Zip Failed: " + e);
			doneCallback();
		}
	}
	
	/**
	 * Here p1 is the archive file to write and p2 the folder added into it. p3 is passed in the
	 * password slot, which the ZipFolder branch does not read, and p4 may contain "NoBaseDir".
	 */
	private void FolderZip(Bundle info) {
		lastProgress = 0;
		String src = info.getString("p1");
		String dst = info.getString("p2");
		String dstName = info.getString("p3");
		String options = info.getString("p4");
		
		try{
			ZipIt(src, dst, dstName, "ZipFolder", null, options);			
		} catch(Exception e) {
			SetError("Zip Failed: " + e);
			doneCallback();
		}
	}
	
	/**
	 * Returns "true" only if zip4j judges the file a valid archive. On a ZipException the message
	 * goes to sError and "false" is returned.
	 */
	private String isValid(Bundle data) {
		String result = "false";
		String src = data.getString("p1");
		
		try {
			ZipFile zipFile = new ZipFile(src); 
			if(zipFile.isValidZipFile()) {
				result = "true";				
			}
		} catch (ZipException e) {
			SetError(e + "");
		}
	
		return result;
	}
		
	/**
	 * Puts a comma after each entry name, so entries a.txt and docs/ give "a.txt,docs/,". An
	 * archive with no entries gives an empty string, and on error the names gathered so far are
	 * returned with the message in sError.
	 */
	private String listFilesInZip(Bundle data) {
		String src = data.getString("p1");
		String pwd = data.getString("p2");
		StringBuilder sb = new StringBuilder("");
		
		try {
			ZipFile zipFile = new ZipFile(src); 
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(pwd);
			}
			List fileHeaders = zipFile.getFileHeaders();

			for (int i = 0 ; i < fileHeaders.size() ; i++) {
				FileHeader fileHeader = (FileHeader)fileHeaders.get(i);
				String fileName = fileHeader.getFileName();
				sb.append(fileName + ",");
			}

		} catch (ZipException e) {
			e.printStackTrace();
			SetError(e + "");
		}
		
		return sb.toString();
	}
	
	private String folderExist(Bundle data) {
		String result = "false";
		String src = data.getString("p1");
		String folder = data.getString("p2");
		String pwd = data.getString("p3");
		
		try {
			ZipFile zipFile = new ZipFile(src);
			if(zipFile.isEncrypted()) {
				zipFile.setPassword(pwd);
			}
			// Directory entries carry a trailing slash, so folder "img" is looked up as "img/". An
			// archive lacking that explicit entry reports "false" even if files sit under that
			// path.
			FileHeader header = zipFile.getFileHeader(folder + "/");
			if(header != null && header.isDirectory()) {
				result = "true";
			}
		} catch (ZipException e) {
			SetError(e + "");
		}
		
		return result;
	}	
	
	/**
	 * Packs the parameters into a ZipTask whose thread does the work, so the caller returns at
	 * once.
	 */
	public void ZipIt(String subjectToZip, final String targetPath, final String zipPassword, final String operationType, final String folderName, final String options){
	    ZipTask zt = new ZipTask(subjectToZip, operationType, options, targetPath, zipPassword, folderName);
	    new Thread(zt).start();
	}
	
	private void Extract7Zip(Bundle info) {
		lastProgress = 0;
		String src = info.getString("p1");
		String dst = info.getString("p2");
		
		try{
			un7zip(src, dst);
		} catch(Exception e) {
			SetError("7Zip Failed: " + e);
			doneCallback();
		}
	}
	
	public void un7zip(String subjectToZip, final String targetPath){
	    Un7zipTask zt = new Un7zipTask(subjectToZip, targetPath);
	    new Thread(zt).start();
	}	
	
	/**
	 * Runs one archive action off the calling thread. The action string chooses the branch, src is
	 * always the archive file, and dst is either the folder to add or the extraction target.
	 */
	class ZipTask implements Runnable {
		private final String src;
		private final String action;
		private final String options;
		private final String dst;
		private final String pwd;
		private final String file;
 
		ZipTask(final String subjectToZip, final String operationType, final String options, final String targetPath, final String zipPassword, final String folderName) {
 	       this.src = subjectToZip;
 	       this.action = operationType;
 	       this.options = options;
 	       this.dst = targetPath;
 	       this.pwd = zipPassword;
 	       this.file = folderName;
 	    }
 
	    /**
	     * With setRunInThread(true), zip4j runs addFolder and extractAll in its own thread and
	     * returns. The loop below polls the ProgressMonitor until its state leaves BUSY, then maps
	     * the result to the done callback and sError.
	     */
	    @Override
	    public void run() {
	    	try {
				ZipFile zipFile = new ZipFile(src);
				zipFile.setRunInThread(true);
				if(action == "ZipFolder") {
					ZipParameters parameters = new ZipParameters();
					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); 
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

					if(options != null && options.contains("NoBaseDir")) {
						// This overrides the default behaviour for Zips
						parameters.setIncludeRootFolder(false);
					}

					zipFile.addFolder(dst, parameters);
				}
			
				if(action == "UnzipAll") {
					if (zipFile.isEncrypted()) {
						zipFile.setPassword(pwd);
					}
					// Checks every entry name before extracting anything, so an archive holding a
					// name such as ../x is refused and nothing is written.
					if (!entriesWithin(zipFile, dst)) {
						throw new ZipException("Archive entry resolves outside target folder");
					}
					zipFile.extractAll(dst);
				}
				
				if(action == "FolderUnzip") {
					if (zipFile.isEncrypted()) {
						zipFile.setPassword(pwd);
					}
					FileHeader fileHeader = zipFile.getFileHeader(file + "/");
					if (fileHeader == null) {
						throw new ZipException("No folder " + file + " in the archive");
					}
					if (fileHeader.isDirectory()) {
						File createFolder = new File(dst, fileHeader.getFileName() );
						createFolder.mkdirs();
						// Extracts every entry under the folder, one after another
						zipFile.setRunInThread(false);
						for (Object header : zipFile.getFileHeaders()) {
							// A prefix match on the folder's entry name: "img/" selects "img/" and
							// "img/a.png" but not "images/b.png".
							if (((FileHeader)header).getFileName().startsWith(fileHeader.getFileName()))
								zipFile.extractFile((FileHeader)header, dst);
						}
					}
				}
							
				ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

				while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
					showProgress(progressMonitor.getPercentDone(), src);					
					// A pause between polls: a tight loop may never see the state change
					try { Thread.sleep(5); } catch (InterruptedException e) { break; }
				}

				if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {
					doneCallback();
				}

				if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
					if(progressMonitor.getException() != null) {
						SetError(progressMonitor.getException() + "");
					}
					else {
						SetError("An error occurred without any exception");
					}
					doneCallback();
				}
			} catch (ZipException e) {
				SetError(e + "");
				doneCallback();
			}	    	
	    }

	    /**
	     * Resolves each entry against dir with getCanonicalPath, which collapses .. and symlinks,
	     * and requires the result to be dir itself or inside it. Example: with dir /data/out,
	     * entry a/b resolves to /data/out/a/b and passes, while ../x resolves to /data/x and
	     * fails. A null dir or a null header list passes.
	     */
	    private boolean entriesWithin(ZipFile zipFile, String dir) throws ZipException {
	    	if (dir == null) {
	    		return true;
	    	}
	    	try {
	    		String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
	    		String base = new File(prefix).getCanonicalPath();
	    		List headers = zipFile.getFileHeaders();
	    		if (headers == null) {
	    			return true;
	    		}
	    		for (int i = 0; i < headers.size(); i++) {
	    			String path = new File(prefix + ((FileHeader)headers.get(i)).getFileName()).getCanonicalPath();
	    			// The separator is appended before comparing, so /data/outside is not taken as
	    			// lying inside /data/out.
	    			if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
	    				return false;
	    			}
	    		}
	    	} catch (IOException e) {
	    		// I/O errors are wrapped as a ZipException so that run() reports them through
	    		// sError and the done callback.
	    		throw new ZipException(e.toString());
	    	}
	    	return true;
	    }
	}
	
	/**
	 * Extracts a 7z archive through the native library loaded in CallPlugin, with progress counted
	 * in files rather than bytes.
	 */
	class Un7zipTask implements Runnable {
		private final String src;
		private final String dst;
 
		Un7zipTask(final String subjectToZip, final String targetPath) {
 	       this.src = subjectToZip;
 	       this.dst = targetPath;
 	    }
 
	    @Override
	    public void run() {
	    	try {			
				// Failures reported through the callback's onError are handled there; only
				// exceptions thrown out of extractFile reach this catch.
				Z7Extractor.extractFile(src, dst, new ExtractProgressCallback(src));
			} catch (Exception e) {
				SetError(e + "");
				doneCallback();
			}
	    }
	    
	    class ExtractProgressCallback implements IExtractCallback {
	    	private final String src;
	    	
	    	int filesDone;
	    	int fileCount;
	    	float prog;
	    	
	    	ExtractProgressCallback(final String src) {
	    		this.src = src;
	    		filesDone=0;
	    		fileCount=0;
	    		prog=0;
	    	}
	    	
	    	public void onStart() 
	    	{
	    		
	    	}
	    	
	    	public void onGetFileNum(int fileNum)
	    	{
	    		fileCount = fileNum;
	    	}
	    	
	    	/**
	    	 * Called once per extracted file. The percent is computed in integer arithmetic before
	    	 * the float store, so 1 of 3 files gives 33 and 3 of 3 gives 100.
	    	 */
	    	public void onProgress(String name, long size)    
	    	{
	    		filesDone++;
	    		prog = filesDone * 100 / fileCount;
	    		showProgress(Math.round(prog), src);
	    	}
	    	
	    	/**
	    	 * Ends the operation the same way a ZipTask failure does: the message goes to sError
	    	 * and the done callback fires.
	    	 */
	    	public void onError(int errorCode, String message)
	    	{
	    		SetError(message);
	    		doneCallback();
	    	}
	    	
	    	public void onSucceed()
	    	{	    		
	    		doneCallback();
	    	}
	    }
	}
	
	public void Release() {
	
	}
}

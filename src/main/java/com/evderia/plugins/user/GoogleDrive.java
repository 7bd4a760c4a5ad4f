/*
 * Connects a host script engine to a Drive client object (gdcs). Init finds the host's CallScript,
 * ExecScript and Exec methods by reflection, so Init must run before anything calls back into the
 * host. CallPlugin reads a command name from the Bundle key "cmd", with arguments in "p1" to "p6",
 * and sends it to a handler that mostly forwards to gdcs. Quick commands return their result
 * directly. List, upload, download and update commands run on new threads and leave their outcome
 * in sResponse and sError, which scripts read back with getResponse and getError. Transfers finish
 * by naming a script function for CallScript to run. Tokens, client settings and callback names
 * are fields shared by all these paths.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class GoogleDrive {
    public static String TAG = "GoogleDrive";
    public static float VERSION = 1.0f;
    private Activity m_act;
    private Context m_ctx;
    private Object m_parent;
    private String plgDir;
    /**
     * Set by Init from the parent's class. They stay null if Init failed or never ran; invoke on a
     * null Method then throws NullPointerException, which each caller's catch block absorbs.
     */
    private Method m_exec = null;
    private Method m_execscript = null;
    private Method m_callscript = null;
    /**
     * Script function names for authorizedCallback and refreshedCallback; null means that callback
     * is skipped.
     */
    private String m_AuthCallback = null;
    private String m_RefreshedCallback = null;
    /**
     * Staging fields written by downloadFile, uploadFile and updateFile just before each task is
     * built; the task copies them at construction.
     */
    private String m_Callback = null;
    private String m_CallbackArg1 = null;
    private String m_CallbackArg2 = null;
    private boolean DEBUG = false;
    /**
     * Set through SetAccessToken and SetRefreshToken, read back by GetAccessToken and
     * GetRefreshToken, and passed to the authorized callback as p1 and p2.
     */
    public String ACCESS_TOKEN = null;
    public String REFRESH_TOKEN = null;
    /**
     * The deprecated Date constructor counts the year from 1900 and the month from zero, so this
     * is 18 March 1975: a token held without a known time counts as old and is refreshed. This
     * value only stands until a token is set.
     */
    public long TOKEN_TIME = new Date(75, Calendar.MARCH, 18).getTime();
    public String APP_SECRET = null;
    public String GUSER = null;
    public String CLIENT_ID = null;
    /**
     * Built during field initialisation, before the constructor body and Init run, and handed this
     * instance.
     */
    private DriveClientService gdcs = new DriveClientService(this);
    /**
     * "false" means nothing recorded. CallPlugin resets both fields for every command except the
     * two getters. Async threads write them later, so getResponse right after an async command may
     * still return "false".
     */
    public String sError = "false";
    private String sResponse = "false";

    class DismissClickListener implements DialogInterface.OnClickListener {
        DismissClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    public GoogleDrive() {
        if (this.DEBUG) {
            Log.d(TAG, "Creating plugin object");
        }
    }

    public void Release() {
    }

    /**
     * Must be called before CallPlugin uses anything that reaches the host, since the reflective
     * method fields are filled only here.
     */
    public void Init(Context ctx, Object parent) {
        String str3;
        // Outside the maker's own packages, only one specific Google account may use the plugin
        if (!ctx.getPackageName().contains("com.evderia.")) {
            this.DEBUG = true;
            AccountManager accountManager = AccountManager.get(ctx);
            Account[] accountsByType = accountManager.getAccountsByType("com.google");
            // With no Google account on the device, str3 is empty, so the check below throws.
            if (accountsByType.length > 0) {
                str3 = accountsByType[0].name;
            } else {
                str3 = "";
            }
            if (!str3.equals("plugin.owner@mail.example")) {
                throw new RuntimeException("Unauthorised use of plugin");
            }
        }
        try {
            if (this.DEBUG) {
                Log.d(TAG, "Initialising plugin object");
            }
            this.m_parent = parent;
            this.m_ctx = ctx;
            // ctx must be an Activity. A ClassCastException is caught below, leaving m_parent and
            // m_ctx set but all three host methods null.
            this.m_act = (Activity) ctx;
            // getMethod matches only public methods with exactly these parameter types. A missing
            // one throws NoSuchMethodException, which stops the remaining lookups and leaves those
            // fields null.
            this.m_callscript = parent.getClass().getMethod("CallScript", Bundle.class, String.class);
            this.m_execscript = parent.getClass().getMethod("ExecScript", String.class);
            this.m_exec = parent.getClass().getMethod("Exec", String.class, String.class);
            this.plgDir = "/data/data/" + ctx.getPackageName() + "/app_Plugins/googledrive";
        } catch (Exception e) {
            if (this.DEBUG) {
                Log.e(TAG, "Failed to Initialise plugin!", e);
            }
        }
    }

    /**
     * A blank cmd returns null without calling the host. Otherwise the host's String result is
     * returned; on failure the result is null and showAlert is called.
     */
    public String Exec(String cmd, String args) {
        String sRet = null;
        if (isBlank(cmd)) {
            return null;
        }
        try {
            sRet = (String) this.m_exec.invoke(this.m_parent, cmd, args);
            return sRet;
        } catch (Exception e) {
            if (this.DEBUG) {
                Log.e(TAG, "Failed to execute DS function!", e);
            }
            showAlert("Failed to execute DS function!\n\n" + e);
            return sRet;
        }
    }

    public void ExecScript(String script) {
        try {
            this.m_execscript.invoke(this.m_parent, script);
        } catch (Exception e) {
            if (this.DEBUG) {
                Log.e(TAG, "Failed to execute script!", e);
            }
        }
    }

    private void SetError(String pErr) {
        this.sError = pErr;
    }

    private void SetResponse(String pErr) {
        this.sResponse = pErr;
    }

    /**
     * Whitespace-only input counts as blank, so "  " returns true, like null or "".
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private void CallScript(Bundle bdl) {
        CallScript(bdl, null);
    }

    /**
     * The bundle's "cmd" names the script function and p1/p2 carry its arguments. retval is passed
     * through as the second argument, and a failure is only logged when DEBUG is set.
     */
    private void CallScript(Bundle bdl, String retval) {
        try {
            this.m_callscript.invoke(this.m_parent, bdl, retval);
        } catch (Exception e) {
            if (this.DEBUG) {
                Log.e(TAG, "Failed to call script function!", e);
            }
        }
    }

    public void authorizedCallback() {
        if (this.m_AuthCallback != null) {
            // Passes both current tokens, so the script gets whatever values are set when this
            // runs.
            Bundle cbbdl = new Bundle();
            cbbdl.putString("cmd", this.m_AuthCallback);
            cbbdl.putString("p1", this.ACCESS_TOKEN);
            cbbdl.putString("p2", this.REFRESH_TOKEN);
            CallScript(cbbdl);
        }
    }

    public void refreshedCallback() {
        if (this.m_RefreshedCallback != null) {
            Bundle cbbdl = new Bundle();
            cbbdl.putString("cmd", this.m_RefreshedCallback);
            CallScript(cbbdl);
        }
    }

    public String CallPlugin(Bundle bdl) {
        return CallPlugin(bdl, null);
    }

    /**
     * A null "cmd" throws NullPointerException at the first equals. That is caught below, so
     * sError is set and null is returned. An unknown command returns null after the status fields
     * are reset.
     */
    public String CallPlugin(Bundle bdl, Object payload) {
        String sRet = null;
        String cmd = bdl.getString("cmd");
        try {
            if (cmd.equals("getError")) {
                return this.sError;
            }
            if (cmd.equals("getResponse")) {
                return this.sResponse;
            }
            // Resetting here means a later getError reports only this command's failure. For
            // example, a failed Delete followed by a successful Rename leaves sError as "false".
            this.sError = "false";
            this.sResponse = "false";
            if (cmd.equals("GetFileList")) {
                sRet = getFileList(bdl);
            } else if (cmd.equals("GetFileListAsync")) {
                // Async and transfer commands return null at once; their results arrive later in
                // sResponse or sError.
                getFileListAsync(bdl);
            } else if (cmd.equals("GetFileListQuery")) {
                sRet = getFileListQuery(bdl);
            } else if (cmd.equals("GetFileListQueryAsync")) {
                getFileListQueryAsync(bdl);
            } else if (cmd.equals("RefreshToken")) {
                // String concatenation turns the boolean into "true" or "false".
                sRet = "" + refreshToken();
            } else if (cmd.equals("GetAccessToken")) {
                sRet = this.ACCESS_TOKEN;
            } else if (cmd.equals("GetUser")) {
                sRet = getUser();
            } else if (cmd.equals("GetTokenInfo")) {
                sRet = getTokenInfo();
            } else if (cmd.equals("GetRefreshToken")) {
                sRet = this.REFRESH_TOKEN;
            } else if (cmd.equals("SetAccessToken")) {
                sRet = SetAccessToken(bdl);
            } else if (cmd.equals("SetRefreshToken")) {
                sRet = SetRefreshToken(bdl);
            } else if (cmd.equals("SetOnAuthorized")) {
                SetOnAuthorized(bdl);
            } else if (cmd.equals("SetOnRefreshed")) {
                SetOnRefreshed(bdl);
            } else if (cmd.equals("SetClientID")) {
                sRet = setClientID(bdl);
            } else if (cmd.equals("SetAppSecret")) {
                sRet = setAppSecret(bdl);
            } else if (cmd.equals("HandleOnAuthCallback")) {
                sRet = handleAuthCb(bdl);
            } else if (cmd.equals("GoogleOauthUri")) {
                sRet = GoogleAuthUrl(bdl);
            } else if (cmd.equals("DownloadFile")) {
                downloadFile(bdl);
            } else if (cmd.equals("UploadFile")) {
                uploadFile(bdl);
            } else if (cmd.equals("UpdateFile")) {
                updateFile(bdl);
            } else if (cmd.equals("Delete")) {
                sRet = Delete(bdl);
            } else if (cmd.equals("MakeFolder")) {
                sRet = createFolder(bdl);
            } else if (cmd.equals("GetMetaData")) {
                sRet = returnMetadata(bdl);
            } else if (cmd.equals("Rename")) {
                sRet = Rename(bdl);
            }
        } catch (Exception e) {
            if (this.DEBUG) {
                Log.e(TAG, "Plugin command failed!", e);
            }
            // Any exception not handled inside a handler ends up here as its toString text, and
            // sRet keeps whatever value it had.
            this.sError = "" + e;
        }
        return sRet;
    }

    /**
     * Builds and shows a dialog only when DEBUG is true; otherwise it returns without logging
     * anything.
     */
    public void showAlert(String sMsg) {
        if (!this.DEBUG) {
            if (this.DEBUG) {
                Log.e(TAG, sMsg);
                return;
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_ctx);
        builder.setMessage(TAG + ":\n\n" + sMsg);
        builder.setPositiveButton("OK", new DismissClickListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Always returns null, whatever "type" holds.
     */
    public Object CreateObject(Bundle bdl) {
        bdl.getString("type");
        return null;
    }

    private String setClientID(Bundle jsb) {
        this.CLIENT_ID = jsb.getString("p1");
        return null;
    }

    private String setAppSecret(Bundle jsb) {
        this.APP_SECRET = jsb.getString("p1");
        return null;
    }

    private void SetOnRefreshed(Bundle jsb) {
        this.m_RefreshedCallback = jsb.getString("p1");
    }

    private void SetOnAuthorized(Bundle jsb) {
        this.m_AuthCallback = jsb.getString("p1");
    }

    private String SetRefreshToken(Bundle jsb) {
        this.REFRESH_TOKEN = jsb.getString("p1");
        // getBoolean returns false for a missing "p2", so no refresh happens and null is returned.
        // When p2 is true, gdcs.refreshToken is called directly, skipping the blank-token check in
        // refreshToken.
        return !jsb.getBoolean("p2") ? null : "" + this.gdcs.refreshToken();
    }

    private String SetAccessToken(Bundle jsb) {
        this.ACCESS_TOKEN = jsb.getString("p1");
        return "true";
    }

    private String getTokenInfo() {
        String sRet;
        // Sets sError directly instead of throwing, so CallPlugin's catch never sees this case.
        if (isBlank(this.ACCESS_TOKEN)) {
            this.sError = "No Access Token Set";
            sRet = null;
        } else {
            sRet = this.gdcs.getTokenInfo();
        }
        return sRet;
    }

    private boolean refreshToken() {
        boolean sRet = false;
        if (isBlank(this.REFRESH_TOKEN)) {
            this.sError = "No Refresh Token Set";
        } else {
            sRet = this.gdcs.refreshToken();
        }
        return sRet;
    }

    /**
     * Overwrites CLIENT_ID and APP_SECRET from p1 and p2 before building the URL, replacing any
     * values set earlier by SetClientID or SetAppSecret.
     */
    private String GoogleAuthUrl(Bundle jsb) {
        this.CLIENT_ID = jsb.getString("p1");
        this.APP_SECRET = jsb.getString("p2");
        return this.gdcs.AuthUrl();
    }

    /**
     * Catches the exception itself and returns "false" rather than null, with sError holding the
     * exception text.
     */
    private String handleAuthCb(Bundle jsb) {
        try {
            return this.gdcs.handleAuthCallback(jsb);
        } catch (Exception e) {
            this.sError = "" + e;
            return "false";
        }
    }

    private String getFileList(Bundle jsb) {
        String fId = jsb.getString("p1");
        // The path "/" is mapped to the id "root". A missing p1 throws NullPointerException, which
        // CallPlugin's catch records.
        if (fId.equals("/")) {
            fId = "root";
        }
        return this.gdcs.getFileList(fId);
    }

    /**
     * Runs on its own thread, so the list goes into sResponse through SetResponse instead of being
     * returned.
     */
    class FileListTask implements Runnable {
        private final String fId;

        FileListTask(String thisFId) {
            this.fId = thisFId;
        }

        @Override
        public void run() {
            try {
                SetResponse(gdcs.getFileList(this.fId));
            } catch (Exception e) {
                SetError("" + e);
            }
        }
    }

    private void getFileListAsync(Bundle jsb) {
        String fId = jsb.getString("p1");
        if (fId.equals("/")) {
            fId = "root";
        }
        // CallPlugin's reset runs before this thread starts, so the thread's later writes are not
        // cleared by the same command.
        new Thread(new FileListTask(fId)).start();
    }

    private String getFileListQuery(Bundle jsb) {
        String q = jsb.getString("p1");
        // The query text is passed through unchanged, without the "/" to "root" mapping used for
        // folder ids.
        return this.gdcs.getFileListQuery(q);
    }

    class FileListQueryTask implements Runnable {
        private final String q;

        FileListQueryTask(String thisq) {
            this.q = thisq;
        }

        @Override
        public void run() {
            try {
                SetResponse(gdcs.getFileListQuery(this.q));
            } catch (Exception e) {
                SetError("" + e);
            }
        }
    }

    private void getFileListQueryAsync(Bundle jsb) {
        String q = jsb.getString("p1");
        new Thread(new FileListQueryTask(q)).start();
    }

    private String getUser() {
        // A non-blank GUSER is returned without asking gdcs; otherwise the service's answer is
        // returned.
        return !isBlank(this.GUSER) ? this.GUSER : this.gdcs.getUser();
    }

    /**
     * p1 is the Drive file id and p2 the output path. The constructor takes them as src and dst in
     * that order.
     */
    private void downloadFile(Bundle jsb) {
        String driveId = jsb.getString("p1");
        String output = jsb.getString("p2");
        // Each transfer task keeps the callback name and arguments it was started with.
        this.m_Callback = jsb.getString("p3");
        this.m_CallbackArg1 = jsb.getString("p4");
        this.m_CallbackArg2 = jsb.getString("p5");
        new Thread(new DownloadTask(driveId, output)).start();
    }

    class DownloadTask implements Runnable {
        private final String dst;
        private final String src;
        /**
         * Field initialisers run inside the constructor, on the calling thread, before start. A
         * later transfer that overwrites m_Callback therefore does not change this task's
         * callback.
         */
        private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;

        DownloadTask(String thisSrc, String thisDst) {
            this.src = thisSrc;
            this.dst = thisDst;
        }

        @Override
        public void run() {
            try {
                String dUrl = gdcs.getFileDownloadUrl(this.src);
                // A blank download URL skips the fetch without recording an error, but the
                // callback below still runs.
                if (!isBlank(dUrl)) {
                    String response = gdcs.getFile(dUrl, this.dst);
                    if (response != "true") {
                        SetError(response);
                    }
                }
            } catch (Exception e) {
                SetError("" + e);
            }
            // Runs after both success and failure, on the worker thread, so the script must check
            // getError to tell them apart.
            doneCallback(this.callback, this.callbackArg1, this.callbackArg2);
        }
    }

    private void uploadFile(Bundle jsb) {
        String fId = jsb.getString("p1");
        String fName = jsb.getString("p2");
        String src = jsb.getString("p3");
        this.m_Callback = jsb.getString("p4");
        this.m_CallbackArg1 = jsb.getString("p5");
        this.m_CallbackArg2 = jsb.getString("p6");
        new Thread(new UploadTask(fId, fName, src)).start();
    }

    class UploadTask implements Runnable {
        private final String fId;
        private final String name;
        private final String src;
        private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;

        UploadTask(String thisfId, String thisName, String thisSrc) {
            this.fId = thisfId;
            this.name = thisName;
            this.src = thisSrc;
        }

        @Override
        public void run() {
            try {
                // A reply containing "Failed:" anywhere is stored as both response and error. A
                // null reply throws at contains, and the exception text becomes the error.
                String sRet = gdcs.putFile(this.fId, this.name, this.src);
                SetResponse(sRet);
                if (sRet.contains("Failed:")) {
                    SetError(sRet);
                }
            } catch (Exception e) {
                SetError("" + e);
            }
            doneCallback(this.callback, this.callbackArg1, this.callbackArg2);
        }
    }

    /**
     * p1 is the id of the file to update and p2 the local source; p3 to p5 give the callback and
     * its two arguments.
     */
    private void updateFile(Bundle jsb) {
        String fId = jsb.getString("p1");
        String src = jsb.getString("p2");
        this.m_Callback = jsb.getString("p3");
        this.m_CallbackArg1 = jsb.getString("p4");
        this.m_CallbackArg2 = jsb.getString("p5");
        new Thread(new UpdateTask(fId, src)).start();
    }

    class UpdateTask implements Runnable {
        private final String fId;
        private final String src;
        private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;

        UpdateTask(String thisfId, String thisSrc) {
            this.fId = thisfId;
            this.src = thisSrc;
        }

        @Override
        public void run() {
            try {
                // Follows the same reply handling as UploadTask, keeping the raw reply in
                // sResponse whether or not it failed.
                String sRet = gdcs.updateFile(this.fId, this.src);
                SetResponse(sRet);
                if (sRet.contains("Failed:")) {
                    SetError(sRet);
                }
            } catch (Exception e) {
                SetError("" + e);
            }
            doneCallback(this.callback, this.callbackArg1, this.callbackArg2);
        }
    }

    /**
     * Runs the callback that a transfer was started with, once, when that transfer ends.
     */
    private void doneCallback(String callback, String callbackArg1, String callbackArg2) {
        // With no callback name staged, the transfer ends silently and the outcome is available
        // only through getResponse and getError.
        if (callback != null) {
            Bundle cbbdl = new Bundle();
            cbbdl.putString("cmd", callback);
            cbbdl.putString("p1", callbackArg1);
            cbbdl.putString("p2", callbackArg2);
            CallScript(cbbdl);
        }
    }

    private String Delete(Bundle jsb) {
        String fpath = jsb.getString("p1");
        try {
            // A "Failed:" reply or an exception returns null, with sError recording it.
            String response = this.gdcs.delete(fpath);
            SetResponse(response);
            if (response.contains("Failed:")) {
                SetError(response);
                return null;
            }
        } catch (Exception e) {
            SetError("" + e);
            return null;
        }
        // On success the caller gets "true", while the raw service reply stays in sResponse.
        return "true";
    }

    private String Rename(Bundle jsb) {
        String dUri = jsb.getString("p1");
        String newName = jsb.getString("p2");
        try {
            String response = this.gdcs.rename(dUri, newName);
            SetResponse(response);
            // A "Failed:" reply returns null, like an exception, and keeps the reply text in both
            // sResponse and sError.
            if (response.contains("Failed:")) {
                SetError(response);
                return null;
            }
        } catch (Exception e) {
            SetError("" + e);
            return null;
        }
        return "true";
    }

    /**
     * Unlike Delete and Rename, failure returns "false" rather than null. p1 is the parent id and
     * p2 the new folder's name.
     */
    private String createFolder(Bundle jsb) {
        String fId = jsb.getString("p1");
        String folderName = jsb.getString("p2");
        try {
            String response = this.gdcs.createFolder(fId, folderName);
            SetResponse(response);
            if (response.contains("Failed:")) {
                SetError(response);
                return "false";
            }
        } catch (Exception e) {
            SetError("" + e);
            return "false";
        }
        return "true";
    }

    private String returnMetadata(Bundle jsb) {
        String fId = jsb.getString("p1");
        String sRet = null;
        try {
            sRet = this.gdcs.getMetaData(fId);
        } catch (Exception e) {
            SetError("" + e);
        }
        // An exception leaves sRet null, so this returns null with sError already set. A "Failed:"
        // reply also returns null but with the reply as the error.
        if (sRet != null && sRet.contains("Failed:")) {
            SetError(sRet);
            return null;
        }
        return sRet;
    }
}

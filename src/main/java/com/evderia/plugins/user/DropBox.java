/*
 * Connects a script host to a Dropbox client service. Init looks up the host's CallScript and
 * ExecScript methods by reflection, and the host then sends commands to CallPlugin as Bundles with
 * a "cmd" key and string parameters p1 to p5. CallPlugin sends each command to a private helper
 * that calls DropboxClientService. A result comes back either as the return string or through the
 * shared sError and sResponse fields, which the script reads later with getError and getResponse.
 * Transfers and async listings run on new threads and report back by calling a named script
 * function, and a JavaScript interface on a WebView passes a page's token to the script's auth
 * callback.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class DropBox
{
    /**
     * Holds the last token given to SetAccessToken, which also hands it to the client service at
     * once, so both stay in step until ClearAccessToken resets them.
     */
    private String ACCESS_TOKEN = null;
    private String APP_SECRET = null;
    private String CLIENT_ID = null;

    /**
     * VERSION is returned by GetVersion through Float.toString, so 1.5f reaches the script as the
     * text "1.5".
     */
    public static String TAG = "DropBox";
    public static float  VERSION = 1.5f;

    /**
     * plgDir is built in Init from the package name, and getPlgDir returns it as it stands.
     */
    private String        plgDir;
    /**
     * m_parent is the host object passed to Init, and both Method fields are looked up on its
     * runtime class and invoked on it.
     */
    private Object        m_parent;
    private Context       m_ctx;
    private Method        m_callscript;
    private Method        m_execscript;

    /**
     * Gates all logging in this class, and only the package check in Init switches it on.
     */
    private boolean DEBUG = false;

    /**
     * One service instance is shared by calls on the caller's thread and by every background task,
     * and ClearAccessToken replaces it with a fresh instance.
     */
    private DropboxClientService dbcs = new DropboxClientService();
    /**
     * Name of the script function that setDropBoxToken calls, and while it is null, tokens sent
     * from the page are dropped.
     */
    private String m_AuthCallback = null;

    /**
     * Both hold the text "false" when nothing is recorded, and every command other than getError
     * and getResponse resets them to that, so the script must read them before it sends its next
     * command; background threads can also write them after their command has returned.
     */
    private String sError = "false";
    private String sResponse = "false";

    /**
     * The next three fields are set by downloadFile and uploadFile just before a task is built,
     * and each task copies them into its own final fields, so a later transfer can't change the
     * callback of one that has already started.
     */
    private String m_Callback = null;
    private String m_CallbackArg1 = null;
    private String m_CallbackArg2 = null;

    public DropBox()
    {
        if (DEBUG)
        {
          Log.d(TAG, "Creating plugin object");
        }
    }

    /**
     * The account check runs outside the try block, so its RuntimeException reaches the caller and
     * leaves the host, context and reflected methods unset.
     */
    public void Init(Context ctx, Object parent)
    {
        // install check
        // Outside the com.evderia. packages the plugin only runs for one Google account.
        if (!ctx.getPackageName().contains("com.evderia."))
        {
           // Logging is switched on only when the package name lacks that prefix.
           DEBUG = true;
           AccountManager amanager = AccountManager.get(ctx);
           Account[] accounts = amanager.getAccountsByType("com.google");
           // With no Google account the name is "", which fails the comparison and leads to the
           // throw.
           String sEmail = (accounts.length > 0) ? (accounts[0]).name : "";
           if (!sEmail.equals("owner@example.com")) throw new java.lang.RuntimeException("Unauthorised use of plugin");
        }

        try
        {
           if (DEBUG) Log.d(TAG, "Initialising plugin object");

           m_parent = parent;
           m_ctx = ctx;

           // Only the path text is built here, so package com.evderia.app gives
           // "/data/data/com.evderia.app/app_Plugins/dropbox"; nothing is created on disk.
           plgDir = "/data/data/" + ctx.getPackageName() + "/app_Plugins/dropbox";

           if (DEBUG) Log.d(TAG, "Getting CallScript method");

           // getMethod finds only public methods, so the host must declare public
           // CallScript(Bundle, String) and ExecScript(String); if the first lookup fails, the
           // second is skipped, both fields stay null and every later invoke fails inside its own
           // catch.
           m_callscript = parent.getClass().getMethod("CallScript", new Class[] {Class.forName("android.os.Bundle"), Class.forName("java.lang.String")});
           m_execscript = parent.getClass().getMethod("ExecScript", new Class[] {Class.forName("java.lang.String")});
        }
        catch(java.lang.Exception e)
        {
           if(DEBUG) Log.e(TAG, "Failed to Initialise plugin!",e);
        }
    }

    /**
     * Passes script text straight to the host, and any failure, including a missing ExecScript
     * method, is swallowed and logged only when DEBUG is on.
     */
    public void ExecScript(String script)
    {
        try
        {
           m_execscript.invoke(m_parent, new Object[] {script});
        }
        catch(java.lang.Exception e)
        {
           if(DEBUG) Log.e(TAG, "Failed to execute script!",e);
        }
    }

    private void SetError(String e)
    {
        sError = e;
    }

    private void SetResponse(String r)
    {
        sResponse = r;
    }

    /**
     * Sends no callbackFunction name to the host.
     */
    private void CallScript(Bundle data)
    {
        CallScript(data,null);
    }

    /**
     * Any failure is swallowed, whether the lookup in Init failed or the host's method threw,
     * which invoke wraps in InvocationTargetException.
     */
    private void CallScript(Bundle data, String callbackFunction)
    {
        try
        {
           m_callscript.invoke(m_parent, new Object[] {data, callbackFunction});
        }
        catch(java.lang.Exception e)
        {
           if(DEBUG) Log.e(TAG, "Failed to call script function!",e);
        }
    }

    /**
     * Passes a null parent, so GetUrl, GetPreviousUrl and SetJSinterface throw
     * NullPointerException, and the catch below turns that into error text.
     */
    public String CallPlugin(Bundle bundle) { return CallPlugin(bundle,null); }

    // parent is the WebView used by the page related commands
    public String CallPlugin(Bundle bundle, Object parent)
    {
        // A missing "cmd" key makes the first equals throw, and the catch reports that as an
        // error; an unknown command still resets sError and sResponse and then returns null.
        String sCmd = bundle.getString("cmd");
        String sRet = null;

        try
        {
           if(sCmd.equals("getError"))
           {
              // ----------------------------------------
              // Function  : getError
              //
              // Returns   : String
              //
              // Desc      : Gets most recent error
              // ----------------------------------------
              sRet = sError;
           }
           else
           {
              // getResponse keeps a pending error for getError
              if(sCmd.equals("getResponse"))
              {
                 // ----------------------------------------
                 // Function  : getResponse
                 //
                 // Returns   : String
                 //
                 // Desc      : Gets back response returned after Async command
                 // ----------------------------------------
                 sRet = sResponse;
              }
              else
              {
                 // Reset error/response fields for the following commands
                 sError = "false";
                 sResponse = "false";
                 if (sCmd.equals("GetFileList"))
                 {
                    // ----------------------------------------
                    // Function  : GetFileList(p1)
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns listing of Dropbox folder specified by p1
                    //
                    // Params    : p1 = dropbox path of folder
                    // ----------------------------------------
                    sRet = returnFileList(bundle);
                 }
                 else if (sCmd.equals("GetFileListAsync"))
                 {
                    // ----------------------------------------
                    // Function  : GetFileListAsync(p1)
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Lists the Dropbox folder specified by p1 in the background,
                    //             the listing is then available through getResponse
                    //
                    // Params    : p1 = dropbox path of folder
                    // ----------------------------------------
                    getFileListAsync(bundle);
                 }
                 else if (sCmd.equals("GetMetaData"))
                 {
                    // ----------------------------------------
                    // Function  : GetMetaData(p1)
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns metadata of a Dropbox file or folder specified by p1
                    //
                    // Params    : p1 = dropbox path of folder
                    // ----------------------------------------
                    sRet = returnMetadata(bundle);
                 }
                 else if (sCmd.equals("GetUrl"))
                 {
                    // ----------------------------------------
                    // Function  : GetUrl()
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns url of current webview page
                    //
                    // Params    : NONE
                    // ----------------------------------------
                    sRet = returnUrl(parent);
                 }
                 else if (sCmd.equals("SetClientID"))
                 {
                    // ----------------------------------------
                    // Function  : SetClientID(p1)
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Sets the client ID for the project
                    //
                    // Params    : p1 = dropbox client ID
                    // ----------------------------------------
                    sRet = setClientID(bundle);
                 }
                 else if (sCmd.equals("SetAppSecret"))
                 {
                    // ----------------------------------------
                    // Function  : SetAppSecret(p1)
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Sets the App Secret for the project
                    //
                    // Params    : p1 = dropbox App Secret
                    // ----------------------------------------
                    sRet = setAppSecret(bundle);
                 }
                 else if (sCmd.equals("SetAuthCallback"))
                 {
                    // ----------------------------------------
                    // Function  : SetAuthCallback(p1)
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Sets the name of the DropBox token authorised callback
                    //
                    // Params    : p1 = callback function name
                    // ----------------------------------------
                    sRet = setAuthCallback(bundle);
                 }
                 else if (sCmd.equals("SetAccessToken"))
                 {
                    // ----------------------------------------
                    // Function  : SetAccessToken(p1)
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Sets the access token
                    //
                    // Params    : p1 = access token
                    // ----------------------------------------
                    sRet = setAccessToken(bundle);
                 }
                 else if (sCmd.equals("ClearAccessToken"))
                 {
                    // ----------------------------------------
                    // Function  : ClearAccessToken()
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Clears any access token and resets to null
                    //
                    // Params    : NONE
                    // ----------------------------------------
                    sRet = clearAccessToken();
                 }
                 else if (sCmd.equals("GetPreviousUrl"))
                 {
                    // ----------------------------------------
                    // Function  : GetPreviousUrl()
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns url of previous webview page
                    //
                    // Params    : NONE
                    // ----------------------------------------
                    sRet = returnPreviousUrl(parent);
                 }
                 else if (sCmd.equals("SetJSinterface"))
                 {
                    // ----------------------------------------
                    // Function  : SetJSinterface()
                    //
                    // Returns   : NULL
                    //
                    // Desc      : Adds a JavaScript interface to webview parent
                    //
                    // Params    : NONE
                    // ----------------------------------------
                    sRet = addJSinterface(parent);
                 }
                 else if (sCmd.equals("getPlgDir"))
                 {
                    // ----------------------------------------
                    // Function  : getPlgDir
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns android dir for this plugin
                    // ----------------------------------------
                    sRet = plgDir;
                 }
                 else if(sCmd.equals("GetVersion"))
                 {
                    // ----------------------------------------
                    // Function  : GetVersion
                    //
                    // Returns   : String
                    //
                    // Desc      : Returns version string
                    // ----------------------------------------
                    sRet = GetVersion(bundle);
                 }
                 else if (sCmd.equals("MakeFolder"))
                 {
                    // Create new folder at specified path
                    // Returns true, or null if the service reports a failure
                    // e.g. createFolder("/mynotes")
                    sRet = createFolder(bundle);
                 }
                 else if (sCmd.equals("DownloadFile"))
                 {
                    // Downloads file from path specified in p1 and saves to local path specified by p2
                    // Calls callback function specified by p3 upon completion with parameters specified in p4 and p5
                    downloadFile(bundle);
                 }
                 else if (sCmd.equals("UploadFile"))
                 {
                    // Uploads file from path specified in p2 to path specified by p1
                    // Calls callback function specified by p3 upon completion with parameters specified in p4 and p5
                    uploadFile(bundle);
                 }
                 else if (sCmd.equals("Delete"))
                 {
                    // Delete folder or file specified by path (p1)
                    sRet = Delete(bundle);
                 }
                 else if (sCmd.equals("Move"))
                 {
                    // Move folder or file specified by path (p1) to p2
                    sRet = Move(bundle);
                 }
              }
           }
        }
        catch (Exception e)
        {
           // Any exception a helper doesn't handle is both stored as the error and returned, e.g.
           // a parent that isn't a WebView yields the ClassCastException's toString text.
           if (DEBUG) Log.e(TAG, "Plugin command failed!", e);
           SetError(e + "");
           sRet = e + "";
        }

        return sRet;
    }

    public Object CreateObject(Bundle dat)
    {
        Object newobj = null;
        dat.getString("type");

        return newobj;
    }

    public void Release()
    {
    }

    /**
     * Each setter returns null, so CallPlugin returns null for these commands.
     */
    private String setClientID(Bundle bundle)
    {
      CLIENT_ID = bundle.getString("p1");
      return null;
    }

    private String setAppSecret(Bundle bundle)
    {
      APP_SECRET = bundle.getString("p1");
      return null;
    }

    private String setAuthCallback(Bundle bundle)
    {
      m_AuthCallback = bundle.getString("p1");
      return null;
    }

    private String setAccessToken(Bundle bundle)
    {
      ACCESS_TOKEN = bundle.getString("p1");
      // The service gets the token straight away, so the next Dropbox call already uses it.
      dbcs.setToken(ACCESS_TOKEN);
      return null;
    }

    private String clearAccessToken()
    {
      ACCESS_TOKEN = null;
      // A fresh service takes the place of the old one instead of having its token cleared, so
      // later calls run with no token until SetAccessToken is sent again.
      dbcs = new DropboxClientService();
      return null;
    }

    /**
     * Any result containing "Failed:" counts as failure, and sResponse is set before the check, so
     * getResponse still returns the failure text; a null result throws at contains and ends in the
     * catch.
     */
    private String createFolder(Bundle bundle)
    {
      String path = bundle.getString("p1");
      try
      {
         String result = dbcs.createFolder(path);
         SetResponse(result);
         if(result.contains("Failed:"))
         {
            SetError(result);
            return null;
         }
      }
      catch (Exception e)
      {
         SetError(e + "");
         return null;
      }

      return "true";
    }

    /**
     * Follows the createFolder pattern: "true" on success, or null with the text in sError and the
     * service's own text in sResponse.
     */
    private String Delete(Bundle bundle)
    {
      String path = bundle.getString("p1");
      try
      {
         String result = dbcs.delete(path);
         SetResponse(result);
         if(result.contains("Failed:"))
         {
            SetError(result);
            return null;
         }
      }
      catch (Exception e)
      {
         SetError(e + "");
         return null;
      }

      return "true";
    }

    /**
     * p1 is the current Dropbox path and p2 the destination, with the same success and failure
     * handling as createFolder.
     */
    private String Move(Bundle bundle)
    {
      String path = bundle.getString("p1");
      String path2 = bundle.getString("p2");
      try
      {
         String result = dbcs.move(path,path2);
         SetResponse(result);
         if(result.contains("Failed:"))
         {
            SetError(result);
            return null;
         }
      }
      catch (Exception e)
      {
         SetError(e + "");
         return null;
      }

      return "true";
    }

    /**
     * Returns at once, so CallPlugin returns null, and the script learns that the transfer has
     * ended only through the p3 callback.
     */
    private void downloadFile(Bundle bundle)
    {
      String src = bundle.getString("p1");
      String dst = bundle.getString("p2");
      m_Callback = bundle.getString("p3");
      m_CallbackArg1 = bundle.getString("p4");
      m_CallbackArg2 = bundle.getString("p5");
      // The callback fields must be set before this line, because the task's field initialisers
      // copy them during construction.
      Runnable runnable = new DownloadFileTask(src, dst);
      Thread thread = new Thread(runnable);
      thread.start();
    }

    class DownloadFileTask implements Runnable
    {
       private final String src, dst;
       /**
        * These initialisers run while the task is built, in the caller's thread, and record the
        * callback that was current at that time.
        */
       private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;
       DownloadFileTask(String path, String dir)
       {
         src = path;
         dst = dir;
       }

       public void run()
       {
         try
         {
            // Unlike the upload, the download never sets sResponse, so the callback can only use
            // getError to see the outcome.
            String result = dbcs.getFile(src, dst);
            if (result != "true")
            {
               SetError(result);
            }
         }
         catch (Exception e)
         {
            SetError(e + "");
         }
         // The callback runs on the worker thread after success and after failure alike, so it
         // should read getError before sending any command that would reset it.
         doneCallback(callback, callbackArg1, callbackArg2);
       }
    }

    /**
     * p1 is the Dropbox destination path and p2 the local source file, the reverse of the
     * download's order.
     */
    private void uploadFile(Bundle bundle)
    {
      String path = bundle.getString("p1");
      String src = bundle.getString("p2");
      m_Callback = bundle.getString("p3");
      m_CallbackArg1 = bundle.getString("p4");
      m_CallbackArg2 = bundle.getString("p5");
      Runnable runnable = new UploadFileTask(path, src);
      Thread thread = new Thread(runnable);
      thread.start();
    }

    class UploadFileTask implements Runnable
    {
       private final String path, src;
       private final String callback = m_Callback, callbackArg1 = m_CallbackArg1, callbackArg2 = m_CallbackArg2;
       UploadFileTask(String path, String src)
       {
         this.path = path;
         this.src = src;
       }

       public void run()
       {
         try
         {
            String result = dbcs.putFile(path, src);
            // sResponse is set even when the text reports a failure, so after the callback
            // getResponse holds the service's text either way.
            SetResponse(result);
            if(result.contains("Failed:"))
            {
               SetError(result);
            }
         }
         catch (Exception e)
         {
            SetError(e + "");
         }
         doneCallback(callback, callbackArg1, callbackArg2);
       }
    }

    // Each transfer runs the callback that it was started with
    private void doneCallback(String callback, String callbackArg1, String callbackArg2)
    {
       // A null callback name means the transfer ends without any notice to the script.
       if (callback != null)
       {
          // Bundle up our return params and run callback
          Bundle cbdata = new Bundle();
          cbdata.putString("cmd", callback);
          cbdata.putString("p1", callbackArg1);
          cbdata.putString("p2", callbackArg2);
          // The callback gets its name as "cmd" and the two stored arguments as p1 and p2, the
          // same layout CallPlugin expects.
          CallScript(cbdata);
       }
    }

    /**
     * Returns null at once, and until the thread finishes, getResponse returns "false" because
     * dispatch reset it, so the script has to poll.
     */
    private void getFileListAsync(Bundle bundle)
    {
      String path = bundle.getString("p1");
      Runnable runnable = new ListFolderTask(path);
      Thread thread = new Thread(runnable);
      thread.start();
    }

    class ListFolderTask implements Runnable
    {
       private final String path;
       ListFolderTask(String path)
       {
         this.path = path;
       }

       public void run()
       {
         try
         {
           String result = dbcs.listFolder(path);
           if (result.contains("Failed:"))
           {
             // On a "Failed:" result the same text goes to both sError and sResponse, but an
             // exception sets only sError and leaves sResponse at "false".
             SetError(result);
           }
           SetResponse(result);
         }
         catch (Exception e)
         {
           SetError(e + "");
         }
       }
    }

    /**
     * Runs on the caller's thread and returns the listing without touching sResponse; null is
     * returned either when the call threw, with the exception in sError, or when the text contains
     * "Failed:".
     */
    private String returnFileList(Bundle bundle)
    {
      String result = null;
      String path = bundle.getString("p1");
      try
      {
        result = dbcs.listFolder(path);
      }
      catch (Exception e)
      {
        SetError(e + "");
      }
      if(result != null && result.contains("Failed:"))
      {
        SetError(result);
        return null;
      }
      return result;
    }

    /**
     * Handles errors the same way as returnFileList, only for a single entry's metadata.
     */
    private String returnMetadata(Bundle bundle)
    {
      String result = null;
      String path = bundle.getString("p1");
      try
      {
        result = dbcs.getMetadata(path);
      }
      catch (Exception e)
      {
        SetError(e + "");
      }
      if(result != null && result.contains("Failed:"))
      {
        SetError(result);
        return null;
      }
      return result;
    }

    /**
     * Ignores its Bundle and returns the fixed VERSION text.
     */
    private String GetVersion(Bundle data)
    {
       if(DEBUG) Log.d(TAG, "Got GetVersion");
       return Float.toString(VERSION);
    }

    private String returnUrl(Object parent)
    {
      String result = null;
      // A parent that isn't a WebView throws ClassCastException here, which CallPlugin reports as
      // the error.
      WebView currentPage = (WebView) parent;
      result = currentPage.getUrl();
      return result;
    }

    private String returnPreviousUrl(Object parent)
    {
      String result = "";
      WebView currentPage = (WebView) parent;
      // Works on a copy of the history, so pages loaded later don't change the result.
      WebBackForwardList backForwardList = currentPage.copyBackForwardList();
      // An index of 0, or -1 for an empty history, returns "", while e.g. current index 2 returns
      // the URL of item 1.
      if(backForwardList.getCurrentIndex() > 0)
      {
        result = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
        return result;
      }
      return result;
    }

    private String addJSinterface(Object parent)
    {
      WebView currentPage = (WebView) parent;
      // The page reaches the object as ICGinterface.setDropBoxToken(token), and by WebView's rules
      // it is only visible to JavaScript after the page next loads.
      currentPage.addJavascriptInterface(new MyJSInterface(m_ctx), "ICGinterface");
      return null;
    }

    /**
     * Reads m_AuthCallback each time it is called, so a callback set after SetJSinterface still
     * takes effect.
     */
    public class MyJSInterface{
      Context context;
      MyJSInterface(Context c){
          context = c;
      }
      /**
       * Only annotated methods can be called from page JavaScript, and this one doesn't store the
       * token or pass it to the service; the script's callback must send SetAccessToken itself.
       */
      @JavascriptInterface
      public void setDropBoxToken(String token)
      {
        if (m_AuthCallback != null)
        {
          // Bundle up our return params and run callback
          Bundle cbdata = new Bundle();
          cbdata.putString("cmd", m_AuthCallback);
          // The token reaches the callback as p1, with no p2.
          cbdata.putString("p1", token);
          CallScript(cbdata);
        }
      }
    }

  }

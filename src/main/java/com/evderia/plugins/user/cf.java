/*
 * Implements a plugin object that a host scripting runtime drives by string commands. Init checks
 * who is running it, keeps the host context, and looks up the host's CallScript, ExecScript and
 * Exec methods by reflection. CallPlugin then sends each Bundle's "cmd" to a helper, which reads
 * its arguments from keys p1 to p4. Helpers read device and package facts, lock orientation, start
 * other apps' activities, style views passed in by the host, and download URLs on background
 * threads that call back into the host when done. Results are strings, or null for commands that
 * only act; failures are kept in errorText for a later "getError". Init must run before
 * CallPlugin, because it sets ctx and the plugin folder from which the first CallPlugin loads the
 * native library.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.khandelwal.library.drawable.BorderDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;

public class cf {
	public static float VERSION = 3;
	public static String TAG = "CFutils";

	/**
	 * Host object whose methods are invoked through the three Method handles below; set in Init.
	 */
	private Object parent;
	private Context ctx;
	/**
	 * Holds "false" after a command that reported no error, otherwise exception text; CallPlugin
	 * resets it for every command except getError, and download threads and sendWebKey write it
	 * through setError.
	 */
	private String errorText = "false";
	/**
	 * onDoneCommand and output pass values to the next downloader: the fetch helpers set them just
	 * before constructing one, and its field initializers copy them.
	 */
	private String onDoneCommand = null;
	private String output = null;
	/**
	 * Starts true; only the signature branch of Init can clear it, after which CallPlugin returns
	 * null for every command.
	 */
	private boolean signatureValid = true;
	/**
	 * Set only by Init's first branch; gates logging and the error dialog.
	 */
	private boolean DEBUG = false;
	private String pluginDir;
	private Method execScriptMethod;
	private Method callScriptMethod;
	private Method execMethod;
	/**
	 * Makes System.load run at most once per plugin object.
	 */
	private boolean bLibLoaded = false;

	/**
	 * Joined with a literal suffix in Init to form the expected signature hash string.
	 */
	private String signaturePrefix = "277"; //277
	private String signatureMiddle = "940"; //940
	private String windowServiceName = "window";
	private String evalEngineName = "eval";

	public cf() {
		if (DEBUG)
			Log.d(TAG, "Creating plugin object");
	}

	/**
	 * The branch depends on the host package name. Without "sampledev" in it, the first Google
	 * account on the device must match a fixed name, or a RuntimeException stops startup.
	 * Otherwise the signing certificate hash is compared and a mismatch only clears
	 * signatureValid. After the check the host references are stored. If any reflective lookup
	 * throws, its text goes into errorText and the assignments after the failing step are skipped,
	 * so pluginDir and later handles keep their earlier values.
	 */
	public void Init(Context ctx, Object instance) {
		if (!ctx.getPackageName().contains("sampledev")) { //Force debug on for apps from other packages
			DEBUG = true;
			AccountManager manager = AccountManager.get(ctx);
			final String[] allowedAccounts = new String[]{"com.google"};
			// Only the first account of this type is checked; with no accounts the name is empty,
			// which cannot match, so startup throws.
			Account[] accounts = manager.getAccountsByType(allowedAccounts[0]);
			String emailAddress = accounts.length > 0 ? accounts[0].name : "";
			if (!emailAddress.equals("developer@mail.example")) {
				throw new RuntimeException("Unauthorised use of plugin");
			}
		} else //Check signature
		{
			try {
				PackageManager pm = ctx.getPackageManager();
				PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
				// Decimal string of the first signature's hashCode; the Signature command returns
				// the same value, which helps check what the comparison expects.
				String sig = Integer.toString(info.signatures[0].hashCode());
				signatureValid = sig.equals(signaturePrefix + signatureMiddle + "194");
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Unauthorised use of plugin");
			}
		}
		try {
			if (DEBUG)
				Log.d(TAG, "Initialising plugin object");
			parent = instance;
			this.ctx = ctx;
			if (DEBUG)
				Log.d(TAG, "Getting CallScript method");
			// getMethod needs public methods with exactly these parameter types on the host's
			// runtime class or its superclasses; a missing one throws NoSuchMethodException into
			// the catch.
			callScriptMethod = instance.getClass().getMethod("CallScript", new Class[]{Class.forName("android.os.Bundle"), Class.forName("java.lang.String")});
			execScriptMethod = instance.getClass().getMethod("ExecScript", new Class[]{Class.forName("java.lang.String")});
			execMethod = instance.getClass().getMethod("Exec", new Class[]{Class.forName("java.lang.String"), Class.forName("java.lang.String")});
			// getDir creates "Plugins" if absent; the "cf" subfolder under it holds the native
			// library and is what GetPlgFldr returns.
			File f = ctx.getDir("Plugins", Context.MODE_PRIVATE);
			pluginDir = f.getAbsolutePath() + "/cf";
			return;
		} catch (Exception e) {
			errorText = e + "";
		}
	}

	/**
	 * Implemented in the library that CallPlugin loads; ShowSplash runs the string it returns as
	 * host script.
	 */
	public native String startupJNI();

	/**
	 * Passes a null view, so view-based commands fail here and end in CallPlugin's catch with a
	 * null result.
	 */
	public String CallPlugin(Bundle args) {
		return CallPlugin(args, null);
	}

	/**
	 * Order of steps: load the native library once, read "cmd", stop on a failed signature check,
	 * then dispatch. A command with no matching branch returns null and leaves errorText at
	 * "false".
	 */
	public String CallPlugin(Bundle args, Object view) {
		String ret = null;

		// Runs before the signature check, so the library is loaded even when every command is
		// refused; System.load needs the absolute path that pluginDir supplies.
		if (!bLibLoaded) {
			System.load(pluginDir + "/cf-jni.lib");
			bLibLoaded = true;
		}

		// A Bundle without "cmd" gives null here; the NullPointerException from the first equals
		// is inside the try and becomes a null result.
		String cmd = args.getString("cmd");

		if (!signatureValid)
			return null;

		try {
			// Returns before the reset below, so the caller reads the error left by the previous
			// command.
			if (cmd.equals("getError")) {
				ret = errorText;
				return ret;
			} else
				errorText = "false";
			if (cmd.equals("GetPlgFldr")) {
				ret = pluginDir;
			} else if (cmd.equals("LockOrientation")) {
				ret = lockOrientation();
			} else if (cmd.equals("UnlockOrientation")) {
				ret = unlockOrientation();
			} else if (cmd.equals("GetPicSize")) {
				ret = getPicSize(args);
			} else if (cmd.equals("GetAppVersion")) {
				ret = getAppVersion(args);
			} else if (cmd.equals("GetArch")) {
				ret = getArch(false);
			} else if (cmd.equals("GetArchRaw")) {
				ret = getArch(true);
			} else if (cmd.equals("GetFullArch")) {
				ret = getFullArch(args);
			} else if (cmd.equals("GetCPUinfo")) {
				ret = CpuUtils.cpuArch("Full");
			} else if (cmd.equals("GetCPUtype")) {
				ret = CpuUtils.cpuArch("Normal");
			} else if (cmd.equals("GetCPUextended")) {
				ret = CpuUtils.cpuArch("Extended");
			} else if (cmd.equals("OpenSecureSettings")) {
				ret = openSecureSettings();
			} else if (cmd.equals("InstallApk")) {
				ret = installApk(args);
			} else if (cmd.equals("IsNonPlayAllowed")) {
				ret = isNonPlayAllowed();
			} else if (cmd.equals("GetSDcard")) {
				ret = getExtSdCardPaths();
			} else if (cmd.equals("GetKeyboard")) {
				ret = getKeyboard();
			} else if (cmd.equals("OpenApp")) {
				ret = openApp(args);
			} else if (cmd.equals("VideoIntent")) {
				ret = videoIntent(args);
			} else if (cmd.equals("SL4Aintent")) {
				ret = launchSl4aScript(args);
			} else if (cmd.equals("SL4Ainterpreter")) {
				ret = launchSl4aInterpreter(args);
			} else if (cmd.equals("Signature")) {
				// Same hash that Init compares, or "0" when the package lookup fails.
				try {
					PackageManager pm = ctx.getPackageManager();
					PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
					Signature[] sig = info.signatures;
					ret = Integer.toString(sig[0].hashCode()) + "";
				} catch (PackageManager.NameNotFoundException e) {
					ret = "0";
				}
			} else if (cmd.equals("ShowSplash")) {
				// execScript ignores a blank string; ret stays null for this command.
				execScript(startupJNI());
			} else if (cmd.equals("SetMarquee")) {
				ret = setMarquee(args, view);
			} else if (cmd.equals("HideScrollBar")) {
				ret = hideScrollBar(view);
			}  else if (cmd.equals("SetLVScrollBarColor")) {
				ret = setListViewScrollBarColor(args, view);
			} else if (cmd.equals("SetSVScrollBarColor")) {
				ret = setScrollViewScrollBarColor(args, view);
			}  else if (cmd.equals("SendWebKey")) {
				ret = sendWebKey(args, view);
			} else if (cmd.equals("WebInvalidate")) {
				ret = webInvalidate(view);
			} else if (cmd.equals("GetType")) {
				ret = getObjectType(view);
			} else if (cmd.equals("RoundCorners")) {
				ret = roundCorners(args, view, false);
			} else if (cmd.equals("RoundCornersOutline")) {
				ret = roundCorners(args, view, true);
			} else if (cmd.equals("OutlineBackground")) {
				ret = outlineBackground(args, view);
			} else if (cmd.equals("RadioGroup")) {
				ret = buildRadioGroup(args, view);
			} else if (cmd.equals("RadioCheckedText")) {
				// radioText and radioIndex are filled by buildRadioGroup and then kept current by
				// RadioCheckListener.
				ret = radioText;
			} else if (cmd.equals("RadioCheckedIndex")) {
				ret = radioIndex + "";
			} else if (cmd.equals("TextViewStyle")) {
				ret = setTextViewStyle(args, view);
			} else if (cmd.equals("TextViewAlpha")) {
				ret = setTextViewAlpha(args, view);
			} else if (cmd.equals("FetchUrl")) {
				ret = fetchUrl(args);
			} else if (cmd.equals("FetchImage")) {
				ret = fetchImageUrl(args);
			} else if (cmd.equals("LaunchApp")) {
				ret = launchApp(args);
			} else if (cmd.equals("GetEncoding")) {
				ret = EncodingDetector.getEncoding(args);
			} else if (cmd.equals("GetEncodingFromData")) {
				ret = EncodingDetector.getEncodingFromData(args);
			} else if (cmd.equals("GetSupportedEncodings")) {
				ret = EncodingDetector.getAllEncodings();
			} else if (cmd.equals("ReadFileGuessEncoding")) {
				ret = FileUtils.readEncodedFileToString(args, "Guess");
			} else if (cmd.equals("ReadFileWithEncoding")) {
				ret = FileUtils.readEncodedFileToString(args, "With");
			} else if (cmd.equals("WriteFileWithEncoding")) {
				ret = FileUtils.writeEncodedFile(args);
			} else if (cmd.equals("CanReadFrom")) {
				ret = FileUtils.readPermFor(args);
			} else if (cmd.equals("CanWriteTo")) {
				ret = FileUtils.writePermFor(args);
			} else if (cmd.equals("GetPublicPath")) {
				ret = getPublicPath();
			}
		} catch (Exception e) {
			if (DEBUG)
				Log.e(TAG, "Plugin command failed!", e);
			ret = null;
			showDebugError(e + "");
		}
		return ret;
	}

	/**
	 * Shown only when DEBUG is on; AlertDialog needs ctx to be a context that can show windows.
	 */
	private void showDebugError(String txt) {
		if (DEBUG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("cfutils plugin:\n\n" + txt);
			builder.setPositiveButton("OK", new DialogDismissListener());
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	class DialogDismissListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}

	/**
	 * Takes the public DCIM folder and deletes "DCIM" from its path to reach the storage root,
	 * e.g. /storage/emulated/0/DCIM becomes /storage/emulated/0/ with the trailing slash kept.
	 */
	public String getPublicPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath().replace(Environment.DIRECTORY_DCIM, "");
	}

	/**
	 * Fixes the screen in whatever orientation it shows now by combining the configuration
	 * orientation with the display rotation. Example: landscape at ROTATION_270 gives reverse
	 * landscape; portrait at ROTATION_180 gives reverse portrait. ctx must be an Activity, or the
	 * cast throws into CallPlugin's catch.
	 */
	public String lockOrientation() {
		Activity activity = ((Activity) ctx);
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int rotation = display.getRotation();
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		// Used unchanged when the configuration is neither landscape nor portrait.
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		switch (currentOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// Rotations 0 and 90 both count as plain landscape, which covers devices whose
				// natural orientation is landscape (0) and those where it is portrait (90).
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				// Likewise 0 covers natural-portrait devices and 270 covers natural-landscape
				// ones.
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		activity.setRequestedOrientation(screenOrientation);
		return null;
	}


	public String unlockOrientation() {
		Activity activity = ((Activity) ctx);
		// USER hands orientation back to the sensor and the user's rotation setting.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		return null;
	}

	/**
	 * Returns "versionName:versionCode" for package p1, e.g. "1.2:12". An unknown package gives
	 * ":0", because the exception is swallowed and the defaults stay.
	 */
	private String getAppVersion(Bundle args) {
		String appname = args.getString("p1");
		String version = "";
		int verCode = 0;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(appname, 0);
			verCode = pInfo.versionCode;
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		String finalVersion = version + ":" + verCode;
		return finalVersion;
	}

	private String getObjectType(Object view) {
		// Fully qualified runtime class name, e.g. android.widget.TextView; a null view throws
		// into CallPlugin's catch.
		return view.getClass().getName();
	}

	/**
	 * p1 is a script path, sent to the SL4A launcher as an absolute path.
	 */
	private String launchSl4aScript(Bundle args) {
		String scriptPath = args.getString("p1");
		File f = new File(scriptPath);
		Intent i = buildScriptIntent(f);
		ctx.startActivity(i);
		return null;
	}

	private String launchSl4aInterpreter(Bundle args) {
		String interpreter = args.getString("p1");
		Intent i = buildInterpreterIntent(interpreter);
		ctx.startActivity(i);
		return null;
	}


	/**
	 * Builds an intent targeting the SL4A service.
	 */
	public static Intent buildServiceIntent()
	{
		// Only the component is set; no action or extras are added.
		Intent i = new Intent();
		i.setComponent(Constants.SL4A_SERVICE_COMPONENT_NAME);
		return i;
	}

	/**
	 * The action and extra keys follow the SL4A launcher's intent protocol; the interpreter is
	 * named by p1 in launchSl4aInterpreter.
	 */
	public static Intent buildInterpreterIntent(String interpreterName) {
		ComponentName component = Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME;
		Intent i = new Intent();
		i.setComponent(component);
		i.setAction("com.googlecode.android_scripting.action.LAUNCH_INTERPRETER");
		i.putExtra("com.googlecode.android_scripting.extra.INTERPRETER_NAME", interpreterName);
		return i;
	}

	/**
	 * p1 is parsed as an int alpha (0 to 255) and applied to every state of the text colour list,
	 * e.g. "128" makes the text about half transparent; a non-number throws NumberFormatException.
	 */
	private String setTextViewAlpha(Bundle args, Object view) {
		TextView textView = (TextView) view;
		int alpha = Integer.parseInt(args.getString("p1"));
		textView.setTextColor(textView.getTextColors().withAlpha(alpha));
		return null;
	}

	/**
	 * Only the exact value "Bold" gives bold; any other value, "Italic" included, sets the normal
	 * style on the default typeface.
	 */
	private String setTextViewStyle(Bundle args, Object view) {
		TextView textView = (TextView) view;
		String style = args.getString("p1");
		int bold = 0;
		if (style.equals("Bold"))
			bold = Typeface.BOLD;
		textView.setTypeface(null, bold);
		return null;
	}

	private String videoIntent(Bundle args) {
		String url = args.getString("p1");
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		// The MIME type is always video/mp4, whatever the URL, so only apps that accept that type
		// are offered.
		i.setDataAndType(Uri.parse(url), "video/mp4");
		ctx.startActivity(i);
		return null;
	}

	/**
	 * Selection of the most recently built group; all groups built by this object share these two
	 * fields.
	 */
	private String radioText = "";
	private int radioIndex = -1;

	/**
	 * p1 holds comma-separated labels, p2 the text size in dp, p3 a colour for Color.parseColor
	 * (e.g. "#FF0000"), and p4 the index to preselect, sent as a float. Example: "A,B,C" with p4 =
	 * 1 checks B and sets radioText "B" and radioIndex 1. A p4 that matches no index, such as -1,
	 * checks nothing and leaves "" and -1.
	 */
	private String buildRadioGroup(Bundle args, Object view) {
		String labels = args.getString("p1");
		String[] items = labels.split(",");
		float size = args.getFloat("p2");
		String color = args.getString("p3");
		float checked = args.getFloat("p4");
		LinearLayout container = (LinearLayout) view;
		RadioGroup group = new RadioGroup(ctx);
		radioText = "";
		radioIndex = -1;
		for (int i = 0; i < items.length; i++) {
			RadioButton radio = new RadioButton(ctx);
			radio.setText(items[i]);
			radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			radio.setTextColor(Color.parseColor(color));
			radio.setTypeface(null, Typeface.BOLD);
			// Float compared with int, so only a whole-number p4 can match.
			if (checked == i) {
				radio.setChecked(true);
				radioText = items[i];
				radioIndex = i;
			}
			// Each button's id equals its index, which lets the listener store the checked id as
			// the index.
			radio.setId(i);
			group.addView(radio);
		}
		// Attached only after preselection, so the setChecked call above does not fire it; that is
		// why the loop sets the state itself.
		group.setOnCheckedChangeListener(new RadioCheckListener(group));
		container.addView(group);
		return null;
	}

	class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
		private RadioGroup radioGrp;

		RadioCheckListener(RadioGroup group) {
			radioGrp = group;
		}

		/**
		 * Reads the group's checked id and looks up that button to store its label and index.
		 */
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int checked = radioGrp.getCheckedRadioButtonId();
			RadioButton radioBtn = (RadioButton) group.findViewById(checked);
			radioText = radioBtn.getText().toString();
			radioIndex = checked;
		}
	}

	public String getFullArch(Bundle args) {
		return CpuUtils.cpuArch("Extended");
	}

	public String getArch(Boolean raw) {
		if (raw)
			return CpuUtils.cpuArch("Full");
		else
			return CpuUtils.cpuArch("Normal");
	}

	/**
	 * Returns "width,height", e.g. "1920,1080"; "0,0" when decoding throws.
	 */
	public String getPicSize(Bundle args) {
		String filepath = args.getString("p1");
		int[] bounds = picSize(filepath);
		return bounds[0] + "," + bounds[1];
	}

	public int[] picSize(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the header, so no pixel memory is allocated for large images.
		options.inJustDecodeBounds = true;
		//Returns null, sizes are in the options variable
		int width = 0;
		int height = 0;
		try {
			BitmapFactory.decodeFile(new File(filePath).getAbsolutePath(), options);
			//If Width or height are 0 OR -1, cannot be read
			width = options.outWidth;
			height = options.outHeight;
		} catch (Exception e) {
			errorText = e + "";
		}
		return new int[]{width, height};
	}

	/**
	 * The marquee scrolls only when all three hold: MARQUEE ellipsizing, the view selected, and
	 * single-line mode.
	 */
	private String setMarquee(Bundle args, Object view) {
		String text = args.getString("p1");
		TextView txt = (TextView) view;
		txt.setText(text);
		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txt.setSelected(true);
		txt.setSingleLine(true);
		return null;
	}

	/**
	 * Runs a script file by path; the overload below sends inline script text under a different
	 * extra with the same action.
	 */
	public static Intent buildScriptIntent(File script)
	{
		ComponentName component = Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME;
		Intent i = new Intent();
		i.setComponent(component);
		i.setAction("com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT");
		i.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", script.getAbsolutePath());
		return i;
	}

	public static Intent buildScriptIntent(String content)
	{
		ComponentName component = Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME;
		Intent i = new Intent();
		i.setComponent(component);
		i.setAction("com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT");
		i.putExtra("com.googlecode.android_scripting.extra.SCRIPT_CONTENT", content);
		return i;
	}

	private String webInvalidate(Object view) {
		WebView wv = (WebView) view;
		wv.invalidate();
		return null;
	}

	/**
	 * Key names are resolved by reflection on KeyEvent constants: p1 "ENTER" becomes
	 * KEYCODE_ENTER, and p2 "SHIFT_ON" becomes META_SHIFT_ON, or "None" for no modifier. An
	 * unknown name throws NoSuchFieldException, which is stored with setError and returns null, so
	 * getError reports it instead of CallPlugin's catch.
	 */
	private String sendWebKey(Bundle args, Object view) {
		int keyCode = 0;
		long eventTime = SystemClock.uptimeMillis();
		int metaState = 0;
		String metaCode = args.getString("p2");
		if (!metaCode.equals("None")) {
			metaCode = "META_" + metaCode;
			try {
				metaState = KeyEvent.class.getField(metaCode).getInt(null);
			} catch (Exception e) {
				setError(e + "");
				return null;
			}
		}
		String tmpCode = "KEYCODE_" + args.getString("p1");
		WebView wv = (WebView) view;
		try {
			keyCode = KeyEvent.class.getField(tmpCode).getInt(null);
			// An input connection on the WebView with fullEditor true delivers the events to it.
			BaseInputConnection inputConnection = new BaseInputConnection(wv, true);

			// Only the down event carries the timestamp and meta state; the up event uses the
			// short constructor, which has neither.
			inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
			inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			return null;
		} catch (Exception e) {
			setError(e + "");
			return null;
		}
	}

	public Object CreateObject(final Bundle args) {
		String type = args.getString("type");
		Object obj = null;
		return obj;
	}

	/**
	 * p1 and p2 are fill and line colours, p3 the line width in dp, and p4 a string whose
	 * substrings pick the sides, e.g. "LeftBottom". The width is converted to px and truncated:
	 * 1.5 dp at density 2 gives 3 px. Any existing background is replaced.
	 */
	private String outlineBackground(Bundle args, Object view) {
		String tmpFillCol = args.getString("p1");
		String tmpLineCol = args.getString("p2");
		int fillCol = Color.parseColor(tmpFillCol);
		int lineCol = Color.parseColor(tmpLineCol);
		float lineWid = pxFromDp(ctx, args.getFloat("p3"));
		String borderSides = args.getString("p4");

		GradientDrawable border = new GradientDrawable();
		border.setColor(fillCol);
		BorderDrawable points = new BorderDrawable(border);
		if (borderSides.contains("Left"))
			points.setLeftBorder((int) lineWid, lineCol);
		if (borderSides.contains("Top"))
			points.setTopBorder((int) lineWid, lineCol);
		if (borderSides.contains("Right"))
			points.setRightBorder((int) lineWid, lineCol);
		if (borderSides.contains("Bottom"))
			points.setBottomBorder((int) lineWid, lineCol);
		((LinearLayout) view).setBackgroundDrawable(points);
		return null;
	}

	/**
	 * p2 is the corner radius in dp, rounded to whole px: 8 dp at density 2.75 gives 22 px. With
	 * outline, p3 (a width in dp) and p4 (a colour) add a stroke converted the same way.
	 */
	private String roundCorners(Bundle args, Object view, Boolean outline) {
		String tmpFillCol = args.getString("p1");

		int fillCol = Color.parseColor(tmpFillCol);
		float cornerRadius = Math.round(pxFromDp(ctx, args.getFloat("p2")));
		GradientDrawable border = new GradientDrawable();
		border.setColor(fillCol); //inner
		border.setGradientType(GradientDrawable.RECTANGLE);
		border.setCornerRadius(cornerRadius);
		if (outline) {
			float strokeWidth = args.getFloat("p3");
			String strokeCol = args.getString("p4");
			int colour = Color.parseColor(strokeCol);
			int wid = Math.round(pxFromDp(ctx, strokeWidth));
			border.setStroke(wid, colour); //outline
		}
		((LinearLayout) view).setBackgroundDrawable(border);
		return null;
	}

	public void Release() {

	}

	public String openSecureSettings() {
		// Opens the system security settings screen; returns null.
		Intent i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		ctx.startActivity(i);
		return null;
	}

	public String installApk(Bundle args) {
		String path = args.getString("p1");
		String filename = args.getString("p2");
		File file = new File(path, filename);
		// Builds a file URI from directory p1 and name p2 and offers it with the package-archive
		// MIME type to the installer.
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ctx.startActivity(promptInstall);

		return null;
	}

	public String isNonPlayAllowed() {
		try {
			// "true" only when the setting equals 1; null if reading it throws.
			boolean enabled = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
			return enabled + "";
		} catch (Exception e) {
			return null;
		}
	}

	public String getKeyboard() {
		String result = null;
		try {
			// Component string of the default input method, or null if reading fails.
			result = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Runs code through the host's ExecScript; blank code is ignored, and failures are only logged
	 * in DEBUG and never reported to the caller.
	 */
	public void execScript(String code) {
		if (DEBUG)
			Log.d(TAG, "execscript, code:" + code);
		if (isBlank(code))
			return;
		try {
			execScriptMethod.invoke(parent, new Object[]{code});
		} catch (Exception e) {
			if (DEBUG)
				Log.e(TAG, "Failed to execute script!", e);
		}
	}

	/**
	 * Returns the host Exec result as a string, or null when either argument is blank or the call
	 * throws, a non-String result included.
	 */
	public String exec(String id, String code) {
		String data = null;
		if (isBlank(id) || isBlank(code))
			return null;
		try {
			if (DEBUG) {
				Log.d(TAG, "Exec: " + "id:" + id + ", code:" + code);
			}
			data = (String) execMethod.invoke(parent, new Object[]{id, code});
		} catch (Exception e) {
			if (DEBUG)
				Log.e(TAG, "Failed to execute DS function!", e);
		}
		if (isBlank(data)) {
			if (DEBUG)
				Log.e(TAG, "blank:" + "id:" + id + ", code:" + code.replace("\f", "~"));
		}
		return data;
	}

	public static boolean isBlank(String s) {
		// Whitespace-only strings count as blank, like null.
		return ((s == null) || (s.trim().length() == 0));
	}

	public void setError(String err) {
		errorText = err;
	}

	private void callScript(Bundle data) {
		callScript(data, null);
	}

	/**
	 * Invokes the host's CallScript with the Bundle and script text; failures are swallowed apart
	 * from a DEBUG log.
	 */
	private void callScript(Bundle data, String js) {
		try {
			callScriptMethod.invoke(parent, new Object[]{data, js});
		} catch (Exception e) {
			if (DEBUG)
				Log.e(TAG, "Failed to call script function!", e);
		}
	}

	public static float pxFromDp(final Context context, final float dp) {
		// Multiplies by display density, e.g. 10 dp at density 3 gives 30 px; dpFromPx divides by
		// the same factor.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	private String launchApp(Bundle args) {
		String url;
		url = args.getString("p1");
		// getLaunchIntentForPackage returns null when package p1 has no launcher activity; on
		// success p1 is returned unchanged.
		Intent i = ctx.getPackageManager().getLaunchIntentForPackage(url);
		ctx.startActivity(i);
		return url;
	}

	public String openApp(Bundle args) {
		String pkg_url = args.getString("p1");

		if (pkg_url.equals("rate"))
			pkg_url = ctx.getPackageName();
		else if (pkg_url.contains("rate_"))
			pkg_url = "com.sampledev.icode" + pkg_url.replace("rate_", "");

		String webUrl = "https://play.google.com/store/apps/details?id=" + pkg_url;
		String marketUrl = "market://details?id=" + pkg_url;

		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		// Lists every handler of the market URI; the loop picks the Play Store's activity so that
		// no other market app handles it.
		List<ResolveInfo> availableApps = ctx.getPackageManager().queryIntentActivities(i, 0);
		boolean playStoreFound = false;

		for (ResolveInfo ri : availableApps) {
			if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ActivityInfo ai = ri.activityInfo;
				ComponentName cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
				// NEW_TASK and CLEAR_TOP open the store in its own task and bring it to the front
				// instead of stacking a second copy.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setComponent(cn);
				ctx.startActivity(i);
				playStoreFound = true;
				break;
			}
		}
		if (!playStoreFound) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webUrl));
			ctx.startActivity(intent);
		}
		
		return pkg_url;
	}

	// Each fetch calls back with the command and output that it was started with
	public void runCallback(String doneCommand, String doneOutput) {
		if (doneCommand != null) {
			Bundle tmp = new Bundle();
			tmp.putString("cmd", doneCommand);
			tmp.putString("p1", doneOutput);
			callScript(tmp);
		}
	}

	/**
	 * Argument order differs from fetchUrl: p2 is the destination path and p3 the done command.
	 */
	private String fetchImageUrl(Bundle args) {
		String url = args.getString("p1");
		String outputFilePath = args.getString("p2");
		// Must be set before the downloader is constructed, because its field initializers copy
		// these fields.
		onDoneCommand = args.getString("p3");
		output = outputFilePath;
		fetchImageFromURL(url, outputFilePath);
		return null;
	}

	private void fetchImageFromURL(String url, String outputFilePath) {
		ImageFileDownloader page = new ImageFileDownloader(url, outputFilePath);
		Thread htmlPageThread = new Thread(page);
		htmlPageThread.start();
	}


	/**
	 * Here p2 is the done command and p3 the destination path.
	 */
	private String fetchUrl(Bundle args) {
		String url = args.getString("p1");
		onDoneCommand = args.getString("p2");
		String outputFilePath = args.getString("p3");
		output = outputFilePath;
		fetchHtmlUrl(url, outputFilePath);
		return null;
	}

	private void fetchHtmlUrl(String url, String outputFilePath) {
		HtmlPageFetcher page = new HtmlPageFetcher(url, outputFilePath);
		Thread htmlPageThread = new Thread(page);
		htmlPageThread.start();
	}

	class ImageFileDownloader implements Runnable {
		private final String sourceUrl;
		private final String destPath;
		/**
		 * Initializers run during construction, keeping this download's callback values even when
		 * a later fetch overwrites the outer fields.
		 */
		private final String doneCommand = onDoneCommand, doneOutput = output;

		ImageFileDownloader(String sourceUrl, String destPath) {
			this.sourceUrl = sourceUrl;
			this.destPath = destPath;
		}

		/**
		 * Copies the response byte by byte through buffered streams, creating or truncating
		 * destPath; try-with-resources closes both. The callback runs after failures too, so the
		 * host must call getError to tell success from failure.
		 */
		public void run() {
			try (InputStream in = new BufferedInputStream(new URL(sourceUrl).openStream());
					OutputStream out = new BufferedOutputStream(new FileOutputStream(destPath))) {
				int i = 0;
				while ((i = in.read()) != -1) {
					out.write(i);
				}
			} catch (Exception e) {
				setError(e + "");
			}
			runCallback(doneCommand, doneOutput);
		}
	}

	class HtmlPageFetcher implements Runnable {
		private final String sourceUrl;
		private final String destPath;
		private final String doneCommand = onDoneCommand, doneOutput = output;

		HtmlPageFetcher(String sourceUrl, String destPath) {
			this.sourceUrl = sourceUrl;
			this.destPath = destPath;
		}

		/**
		 * Reads the page as lines in the encoding that EncodingDetector finds for the URL, joins
		 * them with "\n", and writes them back in that same encoding. The callback runs in every
		 * case.
		 */
		public void run() {
			try {
				URL url = new URL(sourceUrl);
				URLConnection connection = null;
				String encoding = null;
				Boolean error = false;
				try {
					connection = url.openConnection();
					encoding = EncodingDetector.findEncodingURL(sourceUrl);
				} catch (UnknownHostException e) {
					setError("That URL is not valid.");
					error = true;
				}
				if (connection != null) {
					StringBuffer output = new StringBuffer();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding))) {
						String str;
						while ((str = in.readLine()) != null) {
							output.append(str + "\n");
						}
					}
					// Drops the "\n" added after the last line, e.g. "a\nb\n" becomes "a\nb".
					if (output.length() > 1)
						output.setLength(output.length() - 1);
					String data = output.toString();
					// A page with this error-redirect marker counts as an invalid URL and nothing
					// is written.
					if (data.contains("http://www.search-error.com/index.php?origURL=")) {
						setError("That URL is not valid.");
						error = true;
					}
					if (!error) {
						try {
							// The stream is closed in finally, so a failed write does not leave it
							// open.
							FileOutputStream fos = new FileOutputStream(destPath);
							try {
								//The actual encoding is sent here
								fos.write(data.getBytes(Charset.forName(encoding)));
							} finally {
								fos.close();
							}
						} catch (Exception e) {
							setError(e + "");
						}
					}
				}
			} catch (Exception e) {
				setError(e + "");
			}
			runCallback(doneCommand, doneOutput);
		}
	}

	/**
	 * On KitKat and later, scans the app-specific external folders, skips the primary one, and for
	 * the first whose path contains /Android/data/<package> returns "filesPath:cardRoot" in
	 * canonical form. Example: /storage/ABCD-1234/Android/data/<package>/files/external gives the
	 * root /storage/ABCD-1234. Returns "" when no such volume exists; older versions use
	 * FileUtils.getSDcard.
	 */
	private String getExtSdCardPaths() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] files = ctx.getApplicationContext().getExternalFilesDirs("external");
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];
				// getExternalFilesDirs gives null for volumes that are not available, hence the
				// null check.
				if (file != null && !file.equals(ctx.getApplicationContext().getExternalFilesDir("external"))) {
					int index = file.getAbsolutePath().lastIndexOf("/Android/data/" + ctx.getPackageName());
					if (index > -1) {
						String filesPath = file.getAbsolutePath();
						String cardRoot = file.getAbsolutePath().substring(0, index);
						try {
							// If canonicalizing fails, the absolute path is kept.
							filesPath = new File(filesPath).getCanonicalPath();
						} catch (IOException e) {
						}
						try {
							cardRoot = new File(cardRoot).getCanonicalPath();
						} catch (IOException e) {
						}
						return filesPath + ":" + cardRoot;
					}
				}
			}
			return "";
		} else {
			return FileUtils.getSDcard();
		}
	}

	public static String hideScrollBar(Object view) {
		// Expects a HorizontalScrollView whose first child is a ScrollView, and hides both bars;
		// any other layout throws ClassCastException into CallPlugin's catch.
		HorizontalScrollView scroller = (HorizontalScrollView) view;
		ScrollView bottomScr = (ScrollView) scroller.getChildAt(0);
		bottomScr.setVerticalScrollBarEnabled(false);
		scroller.setHorizontalScrollBarEnabled(false);
		return null;
	}

	public String setListViewScrollBarColor(Bundle args, Object view) {
		// p1 is the thumb border colour, p2 its width in dp, and p3 the fill colour.
		String borderColor = args.getString("p1");
		float pixels = args.getFloat("p2");
		String backColor = args.getString("p3");
		ListView listview = (ListView) view;
		setScrollBarColor(listview, backColor, pixels, borderColor, ctx);
		return null;
	}

	public String setScrollViewScrollBarColor(Bundle args, Object view) {
		String borderColor = args.getString("p1");
		float pixels = args.getFloat("p2");
		String backColor = args.getString("p3");
		ScrollView sv;
		// Tries a HorizontalScrollView wrapping a ScrollView first; if the casts fail, the view
		// itself is treated as the ScrollView.
		try {
			HorizontalScrollView hsv = (HorizontalScrollView) view;
			sv = (ScrollView) hsv.getChildAt(0);
		} catch (Exception e) {
			sv = (ScrollView) view;
		}
		setScrollBarColor(sv, backColor, pixels, borderColor, ctx);
		return null;
	}

	/**
	 * Reaches through View's private mScrollCache field to its scrollBar and invokes
	 * setVerticalThumbDrawable with a rounded rectangle. When any field or method is missing or
	 * holds null on a platform version, the exception is swallowed and the thumb stays unchanged.
	 */
	public static void setScrollBarColor(View view, String backColor, float pixels, String borderColor, Context ctx) {
		try {
			Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
			scrollCacheField.setAccessible(true);
			Object scrollCache = scrollCacheField.get(view);
			Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
			scrollBarField.setAccessible(true);
			Object scrollBar = scrollBarField.get(scrollCache);
			Method verticalThumbDrawableMethod = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable",
					Drawable.class);//vertical
			verticalThumbDrawableMethod.setAccessible(true);
			GradientDrawable scrollBarChange = new GradientDrawable();
			scrollBarChange.setGradientType(GradientDrawable.RECTANGLE);
			// The radius is 2 raw pixels, not converted from dp, unlike the stroke width.
			scrollBarChange.setCornerRadius(2);
			scrollBarChange.setColor(Color.parseColor(backColor)); //inner
			int wid = Math.round(pxFromDp(ctx, pixels));
			scrollBarChange.setStroke(wid, Color.parseColor(borderColor)); //outline
			verticalThumbDrawableMethod.invoke(scrollBar, scrollBarChange);
		} catch (Exception e) {
		}
	}
}

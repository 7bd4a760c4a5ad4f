package com.evderia.plugins.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Customized WebView class to handle interfacing with the Javascript terminal,
 * including onscreen alerts, keyboard input handling, and etc.
 */
public class TerminalView extends WebView {
	private static final int EXECUTE_JS = 194;

	public IcodeTerminal mParent;
	private TerminalView mTermView;
	private String mTag;
	private String sHomeDir;
	private String sInitCmd;
	private Context m_ctx;
	
	/* Performance-enchanced evaluation with processor bypass */
	private Object webViewCore; /*
								 * Instance of android.webkit.WebViewCore, for
								 * access to a Message for EVENT_EXECUTE_JS
								 */
	private Method sendMessageMethod; /* Method to send a message to the
										 * WebViewCore */
	private boolean hasIntercepted = false;
	private boolean initFailed = false;
	/**
	 * Finds the engine's internal message sender through reflection, for SDK levels below 19 only.
	 * hasIntercepted ends true only when sendMessageMethod was found. initFailed is set only when
	 * a lookup throws, so a null webViewCore leaves it false and runJs retries on the next call.
	 */
	private void initReflection() {
		final Class<?> WebViewClass = WebView.class;
		/* Without a provider, mWebViewCore is looked up on the WebView itself */
		Object mProvider = this;
		Class<?> mProviderClass = WebViewClass;
		// If mProvider cannot be read, the error is swallowed and mWebViewCore is then looked up
		// on the WebView class against this view.
		try {
			Field mProviderField = WebViewClass.getDeclaredField("mProvider");
			mProviderField.setAccessible(true);
			mProvider = mProviderField.get(this);
			mProviderClass = mProvider.getClass();
		} catch (Throwable ex) {
			/* Keep whatever was found so far */
		}
		try {
			Field mWebViewCoreField = mProviderClass
					.getDeclaredField("mWebViewCore");
			mWebViewCoreField.setAccessible(true);
			webViewCore = mWebViewCoreField.get(mProvider);

			if (webViewCore != null) {
				Class<?> webViewCoreClass = webViewCore.getClass();
				sendMessageMethod = webViewCoreClass.getDeclaredMethod(
						"sendMessage", Message.class);
				sendMessageMethod.setAccessible(true);
			}
			hasIntercepted = true;
		} catch (Throwable ex) {
			hasIntercepted = false;
			initFailed = true;
		} finally {
			// A null webViewCore skips the method lookup without throwing, so this clears
			// hasIntercepted and runJs falls back to loadUrl.
			if(sendMessageMethod == null) hasIntercepted = false;
		}
	}
	final Handler handler = new Handler();

	/**
	 * Construct a new TerminalView instance.
	 * 
	 * @param ctx
	 *            The {@link Context} for the TerminalView.
	 * @param homeDir
	 *            The default home path for the terminal.
	 * @param initialCmd
	 *            The initial command string to be sent to the terminal.
	 * @param tag
	 *            Identification tag for the linked terminal session.
	 * @param parent
	 *            Reference to the plugin container.
	 * @param htmlData
	 *            The string data for the HTML terminal.
	 */
	public TerminalView(Context ctx, String homeDir, String initialCmd,
			String tag, IcodeTerminal parent, String htmlData) {
		super(ctx);
		m_ctx = ctx;
		mParent = parent;
		mTermView = this;
		mTag = tag;

		sHomeDir = homeDir;
		sInitCmd = initialCmd;
		clearCache(true);
		clearHistory();

		/* Disable scrollbars */
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		WebSettings settings = getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setBuiltInZoomControls(false);
		getSettings().setDisplayZoomControls(false);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// A scale of 1 together with the wide viewport and overview mode makes the page fit the
		// view width.
		setInitialScale(1);
		settings.setSupportZoom(false);
		setFocusable(true);

		getSettings().setTextZoom(100);

		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Below SDK 19, rendering uses a software layer at high render priority.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setLongClickable(true);
		setOnLongClickListener(new LongClickListener());

		setWebChromeClient(new TerminalClient());

		settings.setJavaScriptEnabled(true);
		addJavascriptInterface(new TerminalInternal(), "ICGinternal");
		// Must match the SDK check in runJs, which takes this path only below 19.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) initReflection();
		// Loaded after addJavascriptInterface, so the page can reach ICGinternal while it loads.
		this.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
	}
	
	/**
	 * Since KitKat (4.4+), there is now an easier way to evaluate JS in the
	 * WebView. Reserve our rickety, unstable hack for devices older
	 * than Android 4.4.
	 */
	public void runJs(String script) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(script, null);
		} else {
			// Retries on every call until either the method is found or a lookup has thrown once.
			if(sendMessageMethod == null && !initFailed) initReflection();
			if (!hasIntercepted)
				loadUrl("javascript:" + script);
			else if (sendMessageMethod != null) {
				// EXECUTE_JS becomes the Message's what field and the script its obj. An exception
				// from invoke is swallowed, and that script does not run.
				Message m = Message.obtain(null, EXECUTE_JS, script);
				try {
					sendMessageMethod.invoke(webViewCore, m);
				} catch (Throwable e) {
				}
			}
		
		}
	}

	/**
	 * Override the onCreateInputConnection method so that a single-character
	 * delete is sent as a delete key event.
	 */
	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With TYPE_NULL, the keyboard is asked to send key events, not composed text.
        outAttrs.inputType = InputType.TYPE_NULL;
        return new DeleteInputConnection(this, false);
    }
	
	class DeleteInputConnection extends BaseInputConnection {
	    DeleteInputConnection(View targetView, boolean p_fullEditor) {
	        super(targetView, p_fullEditor);
	    }
	    @Override
	    public boolean deleteSurroundingText (int leftLength, int rightLength) {
	        // Only a single backspace with nothing to the right becomes a DEL down/up pair. The
	        // result is true only if both are sent. If the down event fails, && skips the up
	        // event.
	        if ((leftLength == 1) && (rightLength == 0)) {
	            return sendKeyEvent(
	                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && 
	                            sendKeyEvent(
	                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	        }
	        else {
	            return super.deleteSurroundingText(leftLength, rightLength);
	        }
	    }
	}
	
	/**
	 * Override keyboard input behavior. Multiple-character key events are
	 * written straight to the terminal session.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Multi-character events go to the session in one write, with the flag true. This branch
		// returns false even after writing.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			mParent.writeToSession(mTag, event.getCharacters(), true);
		} else {
			return super.dispatchKeyEvent(event);
		}
		return false;
	}

	/**
	 * Show an onscreen alert to the user.
	 * 
	 * @param msg
	 *            The alert message to be displayed.
	 */
	public void showAlert(String msg) {
		mParent.showAlert(msg);
	}

	/**
	 * An internal class used by WebView for JavaScript interfacing.
	 */
	public class TerminalInternal {
		// Required for invalidating the WebView.
		private Handler handler = new Handler();
		private Runnable mInvalidater = new InvalidateRunnable();

		/**
		 * Force a WebView redraw.
		 * 
		 * @param time
		 *            Delay in milliseconds before the redraw.
		 */
		@JavascriptInterface
		public void trigger(int time) {
			// Each call posts mInvalidater again, so rapid calls queue several redraws.
			handler.postDelayed(mInvalidater, time);
		}

		/*
		 * ==========================================================
		 * =========================================================
		 * ===================== =-=-=-==-=-=-=-=-=-= JAVASCRIPT HOOKS =-=-=-=-
		 * ==================== =
		 * =========================================================
		 * =========================================================
		 */

		/**
		 * Write raw input to Terminal session.
		 * 
		 * @param txt
		 *            The raw input.
		 */
		@JavascriptInterface
		public void writeToTermSession(String txt) {
			/* Send string input to the terminal session */
			mParent.writeToSession(mTag, txt, false);
		}

		/**
		 * Set the initial command and directory for the terminal session.
		 * Executed upon JavaScript init completion.
		 * 
		 * @param netcols
		 *            The initial column count for teletype.
		 * @param netrows
		 *            The initial row count for teletype.
		 */
		@JavascriptInterface
		public void termInitialized(int netcols, int netrows) {
			// The session must exist before its size is set, so start comes first.
			mParent.startNewSession(mTag, sHomeDir, sInitCmd);
			mParent.updateSessionSize(mTag, netcols, netrows);
		}

		/**
		 * Update the cols/rows.
		 * 
		 * @param ncols
		 *            The new column count.
		 * @param nrows
		 *            The new row count.
		 */
		@JavascriptInterface
		public void updateSize(int ncols, int nrows) {
			mParent.updateSessionSize(mTag, ncols, nrows);
		}

		/**
		 * A {@link Runnable} to handle invalidating the view.
		 */
		class InvalidateRunnable implements Runnable {
			@Override
			public void run() {
				invalidate();
			}
		}
	}

	class LongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			// A long press runs this script through the parent. Returning true consumes the press.
			mParent.ExecScript("term_OnLongTouch();");
			return true;
		}
	}

	private class TerminalClient extends WebChromeClient {
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			/* Handle plugin prompts such as inputs */
			if (message.contains("#")) {
				result.confirm(mParent.Exec(message,
						defaultValue));
			}
			/* Handle any sort of utility prompts, including getting initial cols/rows */
			else {
				final int color = Color.parseColor("#ff1e1e1e");
				final int fgcolor = Color.parseColor("#ffffffff");
				final EditText input = new EditText(m_ctx);

				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setText(defaultValue);
				input.setTextColor(fgcolor);
				input.setBackgroundDrawable(new ColorDrawable(color));
				input.setShadowLayer(0, 0, 0, 0);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						m_ctx);
				builder.setView(input);

				builder.setMessage(message);
				/* Ok button */
				builder.setPositiveButton(android.R.string.ok,
						new ConfirmClickListener(result, input));
				/* Cancel button */
				builder.setNegativeButton(android.R.string.cancel,
						new CancelClickListener(result));
				/* Back key or a touch outside */
				builder.setOnCancelListener(new CancelClickListener(result));

				AlertDialog dialog = builder.create();

				Window window = dialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(color));
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setDimAmount(.6f);

				// The dialog's inner views and buttons are looked up only after show(), because
				// AlertDialog builds them when it is first shown.
				dialog.show();

				// These framework ids are resolved by name at run time, so they depend on the
				// platform's alert layout.
				View layoutTopPanel = dialog
						.findViewById(m_ctx.getResources()
								.getIdentifier("topPanel", "id", "android"));
				View layoutContentPanel = dialog
						.findViewById(m_ctx.getResources()
								.getIdentifier("contentPanel", "id", "android"));
				View layoutButtonPanel = dialog
						.findViewById(m_ctx.getResources()
								.getIdentifier("buttonPanel", "id", "android"));

				layoutTopPanel.setBackgroundDrawable(new ColorDrawable(color));
				layoutContentPanel
						.setBackgroundDrawable(new ColorDrawable(color));
				layoutButtonPanel
						.setBackgroundDrawable(new ColorDrawable(color));

				TextView title = (TextView) dialog
						.findViewById(m_ctx.getResources()
								.getIdentifier("android:id/alertTitle", null,
										null));
				title.setTextColor(fgcolor);

				View alertTitleDivider = dialog
						.findViewById(m_ctx.getResources()
								.getIdentifier("android:id/titleDivider",
										null, null));
				if (alertTitleDivider != null)
					alertTitleDivider.setBackgroundColor(Color
							.parseColor("#0099cc"));

				TextView message2 = (TextView) dialog
						.findViewById(android.R.id.message);
				message2.setTextColor(Color.parseColor("#ffffffff"));

				/* Style the cancel button. */
				Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setBackgroundColor(Color.parseColor("#0099cc"));
				btnNegative.setTextColor(Color.parseColor("#ffffff"));
				btnNegative.invalidate();

				/* Style the ok button. */
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setBackgroundColor(Color.parseColor("#0099cc"));
				btnPositive.setTextColor(Color.parseColor("#ffffff"));
				btnPositive.invalidate();
			}
			
			// True tells the WebView the prompt is handled here. The result is settled either by
			// the confirm above or by a button listener.
			return true;
		}
		
		/**
	     * Listen to console messages and show them as onscreen alerts.
	     */
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	    	mParent.showAlert(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
	    	return super.onConsoleMessage(cm);
	    }

		class CancelClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
			private final JsPromptResult result;

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				result.cancel();
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}

			CancelClickListener(JsPromptResult result) {
				this.result = result;
			}
		}

		class ConfirmClickListener implements DialogInterface.OnClickListener {
			private final JsPromptResult result;
			private final EditText input;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm(input.getText().toString());
			}

			ConfirmClickListener(JsPromptResult result, EditText input) {
				this.result = result;
				this.input = input;
			}
		}
	}
	
	/**
	 * Overrides View.getTag to return the session tag string, not any tag object set on the view.
	 */
	@Override
	public String getTag() {
		return mTag;
	}
}

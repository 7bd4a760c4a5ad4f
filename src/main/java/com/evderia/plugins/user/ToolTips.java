/*
 * Bridges a host script runtime to SimpleTooltip popups. The host calls Init, then sends command
 * bundles whose "cmd" key (CallPlugin) or "type" key (CreateObject) picks an action. Init finds
 * the host's CallScript and ExecScript methods by reflection, and tooltip show and dismiss events
 * go back through CallScript as bundles that name a script callback. SetAnchor and SetContentView
 * store the anchor view and content layout that a later CreateObject reads, so they must come
 * first. Only one tooltip is held; creating another dismisses the one showing, and creation
 * failures are kept in sError for the getError command.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class ToolTips
{	
	public static String TAG = "ToolTips";
	/**
	 * GetVersion returns this as text, so 1.2f comes back as "1.2".
	 */
	public static float VERSION = 1.2f;

	/**
	 * Every log call checks this flag, and it starts true.
	 */
	private boolean DEBUG = true;
	/**
	 * Holds the text of the last creation failure, or "false" when there is none. Any CallPlugin
	 * command other than getError resets it, so the error must be read right after the failing
	 * call.
	 */
	private String sError = "false";
	/**
	 * Both handles are null until Init resolves them; calls made before that fail inside their
	 * catch blocks and are only logged.
	 */
	private Method m_callscript;
	private Method m_execscript;
	private Context m_ctx;
	private Object m_parent;
	
	private LinearLayout v_layout;
	private View v_anchor;
	/**
	 * The single current tooltip, null until the first creation. The dismiss and visibility checks
	 * report "false" when it is missing.
	 */
	private SimpleTooltip tooltip;

	public ToolTips()
	{
		if ( DEBUG ) Log.d( TAG, "Creating plugin object" );
	}

	/**
	 * Records the host and its context, then looks up public CallScript(Bundle, String) and
	 * ExecScript(String) on the host's class. If the first lookup fails, the second is skipped,
	 * and the error is only logged.
	 */
	public void Init( Context ctx, Object parent )
	{
		// When the package name lacks this prefix, use is allowed only if the first Google account
		// matches a fixed name. With no Google account the name stays empty and the check fails.
		// The exception is thrown before any field is set and reaches the host.
		if ( !ctx.getPackageName().contains( "com.evderia." ) ) 
		{
			DEBUG = true;

			AccountManager accountManager = AccountManager.get(ctx);
	        String accName = "";
	        Account[] allAccounts = accountManager.getAccountsByType("com.google");
	        // Only the first Google account is checked
	        for (Account account : allAccounts) {
	            accName = account.name;
	            break;
	        }
	        if (!accName.equals("owner@mail.example"))
			{
				throw new RuntimeException( "Unauthorised use of plugin" );
			}
		}

		try
		{
			if ( DEBUG ) Log.d( TAG, "Initialising plugin object" );

			// Set passed in parameters as global variables
			m_parent = parent;
			m_ctx = ctx;

			if ( DEBUG ) Log.d( TAG, "Getting CallScript method" );

			//Find the CallScript method
			m_callscript = parent.getClass().getMethod( "CallScript", new Class[]{ 
				Bundle.class,
				String.class
			} );

			m_execscript = parent.getClass().getMethod( "ExecScript", new Class[]{ 
				String.class
			} );
		} 
		catch ( Exception e)
		{
			if ( DEBUG ) Log.e( TAG, "Failed to Initialise plugin!", e );
		}
	}

	public void ExecScript( String scriptname )
	{
		try
		{
			// Runs the named script through the host; errors are logged, not rethrown.
			m_execscript.invoke( m_parent, scriptname ) ;
		}
		catch ( Exception e)
		{
			if ( DEBUG ) Log.e( TAG, "Failed to execute script!", e );
		}
	}

	//Calls script method
	private void CallScript( Bundle Data )
	{
		CallScript( Data, null );
	}

	/**
	 * The one-argument form passes null as the second argument to the host's CallScript.
	 */
	private void CallScript( Bundle Data, String ObjectDelete )
	{
		try
		{
			m_callscript.invoke( m_parent, Data, ObjectDelete ) ;
		}
		catch ( Exception e)
		{
			if ( DEBUG ) Log.e( TAG, "Failed to call script function!", e );
		}
	}

	public String CallPlugin( Bundle Data )
	{
		return CallPlugin( Data, null );
	}

	/**
	 * Unknown commands and any exception both give null. The object argument is the view or layout
	 * that SetAnchor, SetContentView and GetType act on.
	 */
	public String CallPlugin ( Bundle Data, Object object )
	{
		String retval = null;
		String command = Data.getString( "cmd" );  // Get Command from script

		try
		{	
			// getError is handled before the reset below, so the stored error can be read once it
			// exists.
			if ( command.equals( "getError" ) ) 
			{
				retval = sError;
				return retval;  // Return error and get out
			}
			sError = "false";  // Reset error

			if ( command.equals( "GetVersion" ) ) 
			{
				retval = GetVersion( Data ); 
			}
			else if ( command.equals( "SetAnchor" ) ) 
			{
				retval = setAnchorView( Data, object ); 
			}
			else if ( command.equals( "SetContentView" ) ) 
			{
				retval = setContentView( object ); 
			}
			else if ( command.equals( "GetType" ) ) 
			{
				retval = getObjectType( object ); 
			}
			else if ( command.equals( "DismissTooltip" ) ) 
			{
				retval = dismissTooltip(); 
			}
			else if ( command.equals( "IsTooltipVisible" ) ) 
			{
				retval = isTooltipVisible(); 
			}
		} 
		catch (Exception e)
		{
			if ( DEBUG ) Log.e( TAG, "Plugin command failed!", e );
		}

		return retval;
	}

	private String getObjectType( Object object )
	{
		// Returns the fully qualified class name, for example "android.widget.TextView".
		return object.getClass().getName();
	}

	/**
	 * "ToolTip" builds the text form and "ToolTipWithContent" builds the content form. Any other
	 * type does nothing. CreateToolTip returns null, so the result here is null in every case; the
	 * shown tooltip lives in the tooltip field.
	 */
	public Object CreateObject( Bundle Data )
	{
		String objtype = Data.getString( "type" );
		Object tt = null;
		try
		{	
			if ( objtype.equals( "ToolTip" ) ) 
			{
				tt = CreateToolTip( Data, false );
			}
			else if ( objtype.equals( "ToolTipWithContent" ) ) 
			{
				tt = CreateToolTip( Data, true );
			}
		} 
		catch (Exception e)
		{
			if ( DEBUG ) Log.e( TAG, "Plugin command failed!", e );
			// Errors are stored for getError here and when a tooltip cannot be created.
			sError = e + "";
		}

		return tt;
	}

	/**
	 * Returns "true" only when a tooltip was showing and this call dismissed it.
	 */
	private String dismissTooltip()
	{
		try 
		{
			if (tooltip.isShowing()) 
			{
				tooltip.dismiss();
				return "true";
			}
			else return "false";
		} catch (Exception e) {
			return "false";
		}
	}
	
	private String isTooltipVisible()
	{
		try 
		{
			if (tooltip.isShowing()) 
			{
				return "true";
			} else return "false";
		} catch (Exception e) {
			return "false";
		}
	}
	
	private String setAnchorView( Bundle Data, Object object )
	{
		String retval = null;
		// The script-side type name, such as "Text" or "Image".
		String objType = Data.getString( "p1" );
		
		// The branch is chosen by either an instanceof match or the "p1" name. The cast still
		// needs the object to be that view type. If nothing matches, the result is null and the
		// anchor is unchanged.
		// A check box is also a text view, so it is tested first.
		if (object instanceof CheckBox || objType.equals("CheckBox"))
		{
			v_anchor = (CheckBox) object;
			retval = "CheckBox";
		}
		else if (object instanceof TextView || objType.equals("Text"))
		{
			v_anchor = (TextView) object;
			retval = "TextView";
		}
		else if (object instanceof ImageView || objType.equals("Image"))
		{
			v_anchor = (ImageView) object;
			retval = "ImageView";
		}
		else if (object instanceof ScrollView || objType.equals("Scroller"))
		{
			v_anchor = (ScrollView) object;
			retval = "ScrollView";
		}
		// For example, a Button is a TextView subclass, so it passes the second test and comes
		// back as "TextView".
		return retval;
	}

	private String setContentView( Object object )
	{
		// A non-LinearLayout throws ClassCastException here. CallPlugin catches it and returns
		// null, and the stored layout stays unchanged.
		v_layout = (LinearLayout) object;
		return "true";
	}

	/**
	 * Reads the settings as a JSON object from "p1". A gravity of "start", "end", "top" or
	 * "center" maps to that Gravity value, and anything else, such as "left", becomes BOTTOM.
	 * Integer sizes are widened to float for the builder.
	 */
	private Object CreateToolTip( Bundle Data, boolean hasContent )
	{
		try
		{	
			JSONObject jo = new JSONObject( Data.getString( "p1" ) );
			
			// common features
			String gravity = jo.getString( "gravity" );
			boolean overlay = jo.getBoolean( "overlay" );
			boolean animate = jo.getBoolean( "animate" );
			boolean dismissInside = jo.getBoolean( "inside" );
			boolean dismissOutside = jo.getBoolean( "outside" );
			boolean modal = jo.getBoolean( "modal" );
			boolean focusable = jo.getBoolean( "focusable" );
			boolean showArrow = jo.getBoolean( "arrow" );
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException otherwise, which aborts creation.
			int bgcolour = Color.parseColor( jo.getString( "color1" ) );
			float overlayOffset = (float)jo.getInt( "offset" );
			float margin = (float)jo.getInt( "margin" );
			float padding = (float)jo.getInt( "padding" );
			String showCallback = jo.getString( "callback1" );
			String dismissCallback = jo.getString( "callback2" );
		
			// differing features
			int grav = 0;
			// A local copy of the anchor, so the center case can swap it without touching
			// v_anchor.
			View anchor = v_anchor;
			if ( gravity.equals( "start" ) ) grav = Gravity.START;
			else if ( gravity.equals( "end" ) ) grav = Gravity.END;
			else if ( gravity.equals( "top" ) ) grav = Gravity.TOP;
			else if ( gravity.equals( "center" ) ) 
			{
				grav = Gravity.CENTER;
				// A centered tooltip is anchored on the root view; the stored anchor stays.
				anchor = v_anchor.getRootView();
			}
			else grav = Gravity.BOTTOM; // default
		
			try
			{	
				// On the first creation the field is null. The NullPointerException is swallowed,
				// so creation goes on.
				if (tooltip.isShowing())
				{
					tooltip.dismiss();
				}
			}
			catch (Exception e) { /* Do nothing if not showing */	}
		
			// The content form uses the anchor and layout set by SetAnchor and SetContentView. The
			// text form also needs text, color2, radius, textSize, maxSize and animDur. A missing
			// key or bad colour aborts creation, and the failure is kept for getError.
			if ( hasContent )
			{
				// Show and dismiss events call the script callbacks named in callback1 and
				// callback2.
				tooltip = new SimpleTooltip.Builder( m_ctx )
					.anchorView( anchor )
					.backgroundColor( bgcolour )
					.contentView( v_layout, 0)
					.arrowColor( bgcolour )
					.dismissOnInsideTouch( dismissInside )
					.dismissOnOutsideTouch( dismissOutside )
					.gravity( grav )
					.modal( modal )
					.animated( animate )
					.transparentOverlay( overlay )
					.overlayOffset( overlayOffset )
					.margin( margin )
					.padding( padding )
					.focusable( focusable )
					.showArrow( showArrow )
					.onShowListener( new ContentShowListener( showCallback ) )
					.onDismissListener( new ContentDismissListener( dismissCallback ) )
					.build();
				tooltip.show();
			}
			else
			{
				String text = jo.getString( "text" );
				int textcolour = Color.parseColor( jo.getString( "color2" ) );
				float radius = jo.getInt( "radius" );
				float textsize = jo.getInt( "textSize" );
				int maxsize = jo.getInt( "maxSize" );
				int duration = jo.getInt( "animDur" );
			
				tooltip = new SimpleTooltip.Builder( m_ctx )
					.anchorView( anchor )
					.text( text )
					.textColor( textcolour )
					.textSize( textsize )
					.dismissOnInsideTouch( dismissInside )
					.dismissOnOutsideTouch( dismissOutside )
					.backgroundColor( bgcolour )
					.radius( radius )
					.arrowColor( bgcolour )
					.modal( modal )
					.gravity( grav )
					.animated( animate )
					.transparentOverlay( overlay )
					.overlayOffset( overlayOffset )
					.margin( margin )
					.padding( padding )
					.maxWidth( maxsize )
					.animationDuration( duration )
					.onShowListener( new TextShowListener( showCallback ) )
					.onDismissListener( new TextDismissListener( dismissCallback ) )
					.showArrow( showArrow )
					.build();
				tooltip.show();
			}
		
		}
		catch ( Exception e ) { if ( DEBUG ) Log.e( TAG, e.toString() ); sError = e + ""; }
    		
    	// The built tooltip is not returned; callers reach it through the tooltip field.
    	return null;
	}
	
	/**
	 * Multiplies by screen density and truncates toward zero. At density 1.5, 3 dp gives 4.5,
	 * which becomes 4. Needs Init first for m_ctx.
	 */
	public int dp2px(int dp) 
	{
		return (int) ( m_ctx.getResources().getDisplayMetrics().density * dp );
	}	
	
	/*
	** 
	** plugin specific routines below
	** 
	*/

	// define internal classes referred to by the code
	// for receiving tooltip show and dismiss callbacks to the script
	class ContentShowListener implements SimpleTooltip.OnShowListener {
		/**
		 * The script callback name. The literal string "null" means no callback is sent.
		 */
		private final String callback1;
		@Override
		public void onShow( SimpleTooltip tooltip ) {
			if (!callback1.equals("null")) tooltipDoCallback( callback1);
		}
		ContentShowListener( String c1 ) {
			callback1 = c1;
		}
	}
	
	class ContentDismissListener implements SimpleTooltip.OnDismissListener {
		private final String callback2;
		@Override
        public void onDismiss( SimpleTooltip tooltip ) {
			if (!callback2.equals("null")) tooltipDoCallback( callback2);
		}
		ContentDismissListener( String c2 ) {
			callback2 = c2;
		}
	}
	
	class TextShowListener implements SimpleTooltip.OnShowListener {
		private final String callback1;
		@Override
		public void onShow( SimpleTooltip tooltip ) {
			if (!callback1.equals("null")) tooltipDoCallback( callback1);
		}
		TextShowListener( String c1 ) {
			 callback1 = c1;
		}
	}
	
	class TextDismissListener implements SimpleTooltip.OnDismissListener {
		private final String callback2;
		@Override
        public void onDismiss( SimpleTooltip tooltip ) {
			if (!callback2.equals("null")) tooltipDoCallback( callback2);
		}
		TextDismissListener( String c2 ) {
			callback2 = c2;
		}
	}
	
	/**
	 * Wraps the callback name as "cmd" in a new bundle and passes it to the host's CallScript with
	 * a null second argument.
	 */
	public void tooltipDoCallback( String callback )
	{
		Bundle retval = new Bundle();
		retval.putString( "cmd", callback );
		CallScript( retval );
	}

	// standard plugin methods
	public void Release()
	{
	}
	
	private String GetVersion( Bundle Data )
	{
		if ( DEBUG ) Log.d( TAG, "Got GetVersion" );		
		return Float.toString( VERSION );
	}
}

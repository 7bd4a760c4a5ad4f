/*
 * Exposes animated GIF views and zoomable picture views to a host scripting runtime through a
 * reflective bridge. Init must run first: it checks the caller, stores the host object and
 * context, looks up the host's CallScript method, and records a plugin directory and a CPU
 * architecture string. CreateObject loads a native library from that directory once and then
 * builds a view by type name. CallPlugin then drives an existing view by command string, and the
 * inner listeners send click and animation-complete events back to the script. Most failures are
 * caught and kept in sError, which the script reads with the getError command.
 */
package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifViewer
{
	public static String TAG = "GifViewer";
	public static float VERSION = 1.3f;

	private Object m_parent = null;
	private Context m_ctx = null;
	private Method m_callscript = null;
	/**
	 * Holds the last error text, or "false" when the previous command raised none.
	 */
	private String sError = "false";
	private String plgDir;
	private boolean libLoaded = false;
	private String cpuArch;
	/**
	 * Gates all logging; Init switches it on for callers outside the expected package.
	 */
	private Boolean DEBUG = new Boolean(false);

	public GifViewer()
	{
		if( DEBUG ) Log.d( TAG, "Creating plugin object" );
	}

	public void Init( Context owner, Object parent )
	{
// Check calling application
		String pkg = owner.getPackageName();
		// For any other host package, Init goes on only if the first account of the fixed type has
		// the fixed name. With no accounts the name is empty and the check throws; this happens
		// outside the try block, so the exception reaches Init's caller.
		if( !pkg.equals("com.evderia.icodego"))
		{
			DEBUG = new Boolean(true);
			AccountManager am = AccountManager.get( owner );
			Account accounts[] = am.getAccountsByType( "com.google" );

			String accountName = (accounts.length > 0) ? accounts[0].name : "";

			if( !accountName.equals("plugin.owner@mail.example"))
				throw new RuntimeException( "Unauthorised use of plugin" );
		}

		try
		{
			if( DEBUG ) Log.d( TAG, "Initialising plugin object" );

			m_parent = parent;
			m_ctx = owner;

// Create reference for finding a script function..
			if( DEBUG ) Log.d( TAG, "Getting CallScript method" );
			// Looked up by its exact signature (Bundle, String). If the host lacks it, the
			// exception is logged and m_callscript stays null, so later callbacks fail inside
			// CallScript's catch.
			m_callscript = m_parent.getClass().getMethod("CallScript", Bundle.class, String.class);

// Get plugin lib directory
			File dir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
			// CreateObject later loads the native library from this directory.
			plgDir = dir.getAbsolutePath() + new String(new char[]{47,103,105,102,118,105,101,119,101,114});

// Work out cpu arch for loading correct binaries
			String arch = "arm";
			String on = System.getProperty("os.arch");

			// Only the first three characters are compared, and arm is the default. For example,
			// "aarch64" gives the prefix "aar", which matches neither test, so the result is
			// "arm"; it contains "64", so it becomes "arm64".
			String sub = on.substring(0, 3).toLowerCase();
			if(sub.equals(new String(new char[]{109,105,112})))
				arch = "mips";
			else if(sub.equals(new String(new char[]{120,56,54})))
				arch = "x86";

			if(on.contains("64"))
				arch = arch + "64";
			cpuArch = arch;
		}
		catch(Exception e)
		{
			if( DEBUG ) Log.e( TAG, "Failed to Initialise plugin!", e );
		}
	}

//called by the script listeners
	private void CallScript(Bundle what)
	{
		// The script receives a null error argument for listener events.
		CallScript(what, null);
	}

//calls the script function through the parent
	private void CallScript(Bundle what, String err)
	{
		try
		{
			// Any failure of the reflective call is swallowed; the script gets no report of it.
			m_callscript.invoke(m_parent, what, err);
		}
		catch(Exception e)
		{
			if( DEBUG ) Log.e( TAG, "Failed to call script function!", e );
		}
	}
	
	public String CallPlugin( Bundle what )
	{
		return CallPlugin( what, null );
	}

//Bundle contains the cmd and params, obj is the involved object if applicable
//e.g. CallPlugin( Bundle("touch","myfunc"), btn_instance );
	public String CallPlugin( Bundle what, Object obj )
	{
		// A missing cmd gives null here. The NullPointerException from the first comparison is
		// caught below and stored in sError, and the method returns null.
		String cmd = what.getString("cmd");

		try
		{
//Check for getting an error message from the plugin
			if( cmd.equals("getError") ) return sError;
			// This reset comes after the getError check, so getError reports only the most recent
			// other command.
			sError = "false";

//Check for plugin specific commands
			if( cmd.equals("getPlgDir") ) return plgDir;
			if( cmd.equals("getArch") ) return cpuArch;
			if( cmd.equals("GetVersion") )
			{
				String s = what.getString("p1");
				String ver = Float.toString(VERSION);
				// With p1 "full" the method returns a multi-line banner; any other value returns
				// only the number, such as "1.3". A missing p1 throws and returns null.
				if( s.equals("full") )
				{
					ver = "GifViewer MelraVio Plugin\nv" + ver;
					ver = ver + " - 2017 by Alex Sample";
				}
				return ver;
			}

			// View commands need a target. It must be a GifImageView, or the cast fails and the
			// error goes to sError.
			if( obj == null ) return null;
			GifImageView v = (GifImageView) obj;
			GifDrawable drawable = (GifDrawable) v.getDrawable();

//Change the displayed gif
			if( cmd.equals( new String( new char[]{102,105,108,101}) ) )
			{
				String path = what.getString("p1");
				try
				{
					// The replaced drawable is not reused below, so the stale local is harmless in
					// this branch.
					v.setImageDrawable(new GifDrawable(path));
				}
				catch (IOException e)
				{
			        sError = e + "";
			        return null;
			    }
			}
			else if( cmd.equals( new String(new char[]{115,116,111,112}) ) )
				drawable.stop();
			else if( cmd.equals( new String(new char[]{112,97,117,115,101}) ) )
				drawable.pause();
			else if( cmd.equals( new String(new char[]{112,108,97,121}) ) )
				{drawable.stop(); drawable.start();}
			else if( cmd.equals( new String(new char[]{114,101,115,101,116}) ) )
				{drawable.stop(); drawable.reset();}
//Info commands
			else if( cmd.equals( new String(new char[]{105,110,102,111}) ) )
				return drawable.toString();
			else if( cmd.equals( new String(new char[]{99,117,114,114,101,110,116}) ) )
				return drawable.getCurrentPosition() + "";
			else if( cmd.equals( new String(new char[]{100,117,114,97,116,105,111,110}) ) )
				return drawable.getDuration() + "";
			else if( cmd.equals( new String(new char[]{114,117,110,110,105,110,103}) ) )
			{
				// The running state is returned as a string, because the bridge passes only
				// strings.
				if( drawable.isRunning() ) return "true"; else return "false";
			}
			else if( cmd.equals( new String(new char[]{116,111,117,99,104}) ) )
			{
				String cb = what.getString("p1");
				// The click listener stores the script callback name from p1.
				v.setOnClickListener( new ScriptClickListener(cb) );
			}
			else if( cmd.equals( new String(new char[]{115,112,101,101,100}) ) )
			{
				// Bundle.getFloat returns 0 when p1 is absent.
				float f = what.getFloat("p1");
				drawable.setSpeed(f);
			}
			else if( cmd.equals( new String(new char[]{115,101,101,107,97,98,108,101}) ) )
			{
				// Reports the drawable as seekable only when it can seek both backward and
				// forward.
				if( drawable.canSeekBackward() && drawable.canSeekForward() ) return "true"; else return "false";
			}
			else if( cmd.equals( new String(new char[]{115,101,101,107}) ) )
			{
				int to = what.getInt("p1");
				// Bundle.getInt returns 0 when p1 is absent, which seeks to the start.
				drawable.seekTo(to);
			}
			else if( cmd.equals( new String(new char[]{108,105,115,116,101,110,101,114}) ) )
			{
				String cb = what.getString("p1");
				// Listeners are added, not replaced, so repeated calls register callbacks that all
				// fire.
				drawable.addAnimationListener( new ScriptAnimationListener(cb) );
			}
		}
		catch (Exception e)
		{
			sError = e + "";
		}

		// Action commands return null on success as well as on failure; callers tell the two apart
		// with getError.
		return null;
	}

//create the required view and return it
	public Object CreateObject( Bundle what )
	{
		// The library loads at most once per plugin object, from the path under plgDir, so Init
		// must have run. If the load throws, the error is not caught here and libLoaded stays
		// false.
		if( !libLoaded )
		{
			System.load( plgDir + new String( new char[]{47,108,105,98,112,108,95,100,114,111,105,100,115,111,110,114,111,105,100,115,95,103,105,102,46,115,111}) );
			libLoaded = true;
		}

		String type = what.getString("type");
		Object result = null;

		try
		{
			// An unknown type returns null without setting sError.
			if( type.equals("GifImage") )
				result = CreateGifImage( what );
			else if( type.equals("TouchImageView") )
				result = CreateTouchImageView( what, "Normal" );
			else if( type.equals("AnimatedTouchImageView") )
				result = CreateTouchImageView( what, "Animated" );
		}
		catch(Exception e)
		{
			if( DEBUG ) Log.e( TAG, "Plugin command failed!", e );
			sError = e + "";
		}

		return result;
	}

	private Object CreateGifImage( Bundle what )
	{
		String path = what.getString("p1");
		float width = what.getFloat("p2");
		float height = what.getFloat("p3");

		GifImageView gif = new GifImageView(m_ctx);
		Object result = gif;

		try
		{
			gif.setImageDrawable(new GifDrawable(path));
		}
		catch (IOException e)
		{
	        sError = e + "";
	        return null;
	    }

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A value of -1 keeps wrap_content; other values are truncated, so 200.7 becomes 200
		// pixels. A missing p2 reads as 0, which gives zero width.
		if(width > -1) params.width = (int) width;
		if(height > -1) params.height = (int) height;
		gif.setLayoutParams( params );

		return result;
	}

//Helper function for CreateTouchImageView
//returns the picture's width and height, if an error occurs they are 0
	public int[] picSize( String path )
	{
		int iw = 0;
		int ih = 0;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			File file = new File( path );
			// This decodes only the image bounds. On a decode failure BitmapFactory sets both
			// outputs to -1 instead of throwing.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			iw = options.outWidth;
			ih = options.outHeight;
		}
		catch(Exception e)
		{
			sError = e + "";
		}

		return new int[] {iw, ih};
	}

//TouchImageView is for touch capable pictures/gifs (pinch / zoom / pan)
//mode can be "Normal" for a bitmap picture or "Animated" for a gif
	private Object CreateTouchImageView( Bundle what, String mode )
	{
		String path = what.getString("p1");
		float width = what.getFloat("p2");
		float height = what.getFloat("p3");
		TouchImageView picture = new TouchImageView(m_ctx);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(width > -1) params.width = (int) width;
		if(height > -1) params.height = (int) height;

		picture.setLayoutParams( params );

		if(width > -1 && height > -1)
		{
//return width / height as array of values pos 0, 1
			int[] sizes = picSize( path );
				// The image is shown unscaled and centered only when it is strictly smaller than
				// the view in both dimensions. For example, a 100x80 image in a 200x200 view is
				// centered, while a 250x80 image keeps the default scale type.
				if(sizes[0] < (int)width && sizes[1] < (int)height)
					picture.setScaleType(ImageView.ScaleType.CENTER);
		}


		try
		{
			File imgFile = new File(path);
			if(mode.equals("Animated"))
				picture.setImageDrawable(new GifDrawable(imgFile));
			else
			{
				// decodeFile returns null for an unreadable file, which leaves the view with an
				// empty drawable.
				Bitmap photo = BitmapFactory.decodeFile( imgFile.getAbsolutePath() );
				picture.setImageDrawable(new BitmapDrawable(m_ctx.getResources(), photo));
			}
		}
		catch (Exception e)
		{
			// The error is recorded, but the view is still returned, possibly without an image.
			sError = e + "";
		}

		return picture;
	}

	/**
	 * Release does nothing; views and listeners are not torn down here.
	 */
	public void Release()
	{
	}

// The onclick listener implementation
	class ScriptClickListener implements View.OnClickListener
	{
		private String name = "";
		ScriptClickListener(String n){ name = n; }

		@Override
		public void onClick(View v)
		{
			Bundle what=new Bundle();
			// The callback name travels as cmd, so the host learns which script function to run.
			what.putString("cmd", name);
			CallScript(what);
		}
	}

// Modified animation listener just for onComplete
	class ScriptAnimationListener implements AnimationListener
	{
		private String name = "";
		ScriptAnimationListener(String n){ name = n; }

		@Override
		public void onAnimationCompleted(int loopNumber)
		{
			Bundle what = new Bundle();
			what.putString("cmd", name);
			CallScript(what);
		}
	}
}

package com.evderia.plugins.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.evderia.java.awt.image.BufferedImage;
import com.evderia.javax.imageio.ImageIO;

import java.lang.reflect.Method;

public class ImageUtility 
{
	private String sError;

	public static float VERSION = 1.0f;
	public static String TAG = "ImageUtility";
	
	private boolean DEBUG = false;
	private Context m_ctx;
	private Object m_parent;
	//---------------------------
	//Plugin methods
	private Method m_callscript;
	private Method m_execscript;
	//---------------------------
	//Callbacks
	private String m_OnMyReply;
	//---------------------------
	
	public ImageUtility()
	{
		if(DEBUG)
			Log.d(TAG, "Creating plugin object");
	}
	
	public void Init(Context ctx, Object obj)
	{
		// Host apps outside this package prefix turn on debug logging and must have the expected
		// account first among the device's Google accounts, or Init throws.
		if(!ctx.getPackageName().contains("com.evderia."))
		{
			DEBUG = true;

			String LOCAL_UUID = "plugin.owner@mail.example";

	          AccountManager am = AccountManager.get(ctx);
	          Account[] accounts = am.getAccountsByType("com.google");
	          Account account;
	          // Starts empty, so a device with no Google accounts fails the check.
	          String gid = "";
	          if (accounts.length > 0) {
	                  account = accounts[0];
	                  gid = account.name;
	          }
				if(!gid.equals(LOCAL_UUID))
					throw new RuntimeException("Unauthorised use of plugin");
		}

		try
		{
			if(DEBUG)
				Log.d(TAG, "Initialising plugin object");
			
			m_parent = obj;
			m_ctx = ctx;

			//Cache methods if needed
			if(DEBUG)
				Log.d(TAG, "Getting CallScript method");
			// Looked up by reflection so any host with CallScript(Bundle, String) and
			// ExecScript(String) works. If either is missing, the fields stay null.
			m_callscript = m_parent.getClass().getMethod("CallScript", new Class[]{
					Bundle.class,
					String.class
				});
			m_execscript = m_parent.getClass().getMethod("ExecScript", new Class[]{
					String.class
				});
		}
		catch(Exception ex)
		{
			if(DEBUG)
				Log.e(TAG, "Failed to Initialise plugin!", ex);
		}
	}
	
	public void ExecScript(String js)
	{
		try
		{
			// Needs a successful Init first, or m_execscript is null and the call ends in the
			// catch.
			m_execscript.invoke(m_parent, js);
		}
		catch(Exception ex)
		{
			if(DEBUG)
				Log.e(TAG, "Failed to execute script!", ex);
		}
	}
	
	
	
	public void Release()
	{
		//Code goes here to release the plugin correctly
	}

	private void SetError(String s){

		sError = s;
	}
	
	public String CallPlugin(Bundle b){
		
		return CallPlugin(b, null);
	}
	
	public String CallPlugin(Bundle b, Object obj)
	{		
		String cmd = b.getString("cmd");
		String ret = null;
		
		
		try{
			
			if(cmd.equals("getError")){
				
				ret = sError;
			}
			else{
				
				// Every command except getError first resets the error to "false", so getError
				// reports only the last command's outcome.
				sError = "false";
				
				if(cmd.equals("Base64toImageView"))
					ret = base64toImageView(b, obj);
				else if(cmd.equals("ChangePNGcolor"))
					ret = pngChangeColor(b);
			}
		}
		catch(Exception ex)
		{
			if(DEBUG){
				Log.e(TAG, "Plugin command failed!", ex);
			}
		}
		

		// Null for unknown commands, for Base64toImageView, and when a command throws.
		return ret;
	}
	
	
	public Object CreateObject(Bundle b){
		String type = b.getString("type");
		
		Object myobject = null;
		
		
		
		return myobject;
	}
	
	
	private String base64toImageView(Bundle b, Object obj){

		ImageView iv = (ImageView) obj;
		String base64Content = b.getString("p1");
		String imageDataBytes = null; 
		String ret = null;
		
		try{
			
			// Strips a data URI prefix such as "data:image/png;base64," by keeping what follows
			// the first comma.
			if(base64Content.contains(",")){
				imageDataBytes = base64Content.substring(base64Content.indexOf(",")+1);
			}
			else{
				
				imageDataBytes = base64Content;
			}
			
			byte[] decodedImage = Base64.decode(imageDataBytes, Base64.DEFAULT);
			// Any exception from decoding or setting the view is kept in sError for getError.
			iv.setImageBitmap(BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length));	
		}
		catch(Exception ex){
						
			sError = ex + "";
			
		}
		
		
		return ret;
	}
	
	
	
	/**
	 * p1 is the source PNG path, p2 the output path, p3 the colour to replace and p4 the new
	 * colour. Returns "true" or "false".
	 */
	public String pngChangeColor(Bundle b){
		
		String returnVal = null;
		
		String png = b.getString("p1");
		String outputpath = b.getString("p2");
		String colorfrom = b.getString("p3");
		String colorto = b.getString("p4");
		
		
		
		
		try{

			changePNGColor(png, outputpath, colorfrom, colorto);
			returnVal = "true";
		
		}
		catch(Exception ex){

			SetError(ex + "");
			returnVal = "false";
		}
		
		return returnVal;
	}

	
    public void changePNGColor(String srcPNGFilePath, String destPNGFilePath, 
    		String cFromStr, String cToStr) throws Exception {
      
		// parseColor takes forms like "#RRGGBB" and throws on unknown text, which pngChangeColor
		// reports as "false".
		int colorFrom = Color.parseColor(cFromStr);
		int rF = Color.red(colorFrom);
		int gF = Color.green(colorFrom);
		int bF = Color.blue(colorFrom);
        
		int colorTo = Color.parseColor(cToStr);
		int rT = Color.red(colorTo);
		int gT = Color.green(colorTo);
		int bT = Color.blue(colorTo);
      
        BufferedImage bufFrom = ImageIO.read(srcPNGFilePath);
      
        // create a blank, ARGB, BufferedImage of the same width and height
        BufferedImage bufdest = new BufferedImage(bufFrom.getWidth(), bufFrom.getHeight(), BufferedImage.TYPE_INT_ARGB);
        
        for( int w=0 ; w<bufFrom.getWidth() ; w++ )
        {
            for( int h=0 ; h<bufFrom.getHeight() ; h++ )
            {
                int pixel = bufFrom.getRGB( w, h );
                // Get the rgba components of the pixel
                
                int a = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // Matches on RGB only and keeps the pixel's alpha, e.g. 0x80FF0000 with red to
                // blue becomes 0x800000FF.
                if( rF == r && gF == g && bF == b ){
                	
                    // We have a pixel whose colour components exactly match the selected replacement colour
                    // Replace it with the required colour
                    // NB we need to preserve the alpha value
                    bufdest.setRGB( w, h, Color.argb(a, rT, gT, bT) );
                }
                else{
                    // This pixel does not match r,g,b
                    // But will still have it in the destination image
                    bufdest.setRGB( w, h, pixel );
                }
            }
        }
        
       
        ImageIO.write(bufdest, destPNGFilePath);
    }
	
}

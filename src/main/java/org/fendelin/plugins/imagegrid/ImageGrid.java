/*
 * Wraps the Universal Image Loader library so a host script can show and cache images in
 * ImageViews. Init must run first: it stores the context and looks up the parent's public
 * CallScript(Bundle) method by reflection. InitImageLoader then builds the loader configuration
 * and display options from that context. DisplayImage, RemoveFromCache and ClearCache all use
 * m_imageLoader, so they need InitImageLoader to have run. Errors in Init are logged rather than
 * thrown, which leaves fields unset.
 */
package org.fendelin.plugins.imagegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.reflect.Method;

public class ImageGrid {
	public static String TAG="ImageGrid";
	public static float VERSION = 1.0f;
	
	private Object m_parent;
	private Context m_ctx;
	private Method m_callscript;
	private String m_OnMyReply;
	
    private ImageLoader m_imageLoader;
    private DisplayImageOptions m_displayOptions;
    
	
	public ImageGrid() {
		Log.d(TAG, "Creating plugin object");
	}

	
	public void Init(Context ctx, Object parent) {
		try {
			Log.d(TAG, "Initialising plugin object");
			//store objects
			m_ctx=ctx;
			m_parent=parent;
			
			//load callscript function
	    	Log.d(TAG, "Getting CallScript method");
	    	// getMethod finds only public methods; if the parent has no matching one, the
	    	// exception is logged and m_callscript stays null.
	    	m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);
			
		} catch(Exception e) {
    		Log.e(TAG, "Failed to Initialise plugin!", e);
		}
	}

	
	public String CallPlugin(Bundle b) {
		return null;
	}
	
	
	//Call script function
    private void CallScript(Bundle b) {
    	try {
    		m_callscript.invoke(m_parent,b);
    	} catch(Exception e) {
    		Log.e(TAG, "Failed to call script function!", e);
    	}
    }	

	public void InitImageLoader(Integer colWidth, Integer colHeight, Integer cacheSize)
	{
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(m_ctx);
		config.threadPriority(Thread.NORM_PRIORITY);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// Sets the disk cache limit, in bytes.
		config.diskCacheSize(cacheSize);
		// Images are scaled down to the column size before being written to disk, with no bitmap
		// processor applied.
		config.diskCacheExtraOptions(colWidth, colHeight, null);
		config.memoryCacheExtraOptions(colWidth, colHeight);
		// A last-in-first-out queue loads the most recently requested images first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
	    m_imageLoader = ImageLoader.getInstance();
		m_imageLoader.init(config.build());

    	// This drawable is shown as a placeholder while each image loads.
    	int imgLoading = GetResId(m_ctx,"drawable/black");
        m_displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(imgLoading)
                	.cacheInMemory(true)
                	.cacheOnDisk(true)
                	.bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
	}
	
	
	//Look up a resource id, falling back to the free app's package name
	public static int GetResId(Context ctx, String res)
	{
	    String pName = ctx.getPackageName();
	    // Any package name that does not contain the fixed name is replaced by it, so the lookup
	    // goes to that package's resources.
	    if(pName.indexOf("com.smartphoneremote.androidscriptfree") == -1)
	    pName = "com.smartphoneremote.androidscriptfree";
	    
	    // Builds a qualified name, so "drawable/black" becomes "<package>:drawable/black";
	    // getIdentifier returns 0 when nothing matches.
	    int id = ctx.getResources().getIdentifier(pName + ":" + res, null, null);
	    Log.d(TAG,"GetResId("+res+") -> "+id);
	    return id;
	}
	
	
	public void DisplayImage(String fileName, ImageView imageView) {
		m_imageLoader.displayImage(fileName, imageView,m_displayOptions);
	}
	
	public void RemoveFromCache(String fileName) {
		// Removes the entry for this name from both the disk cache and the memory cache, so a
		// later DisplayImage has to load it again.
		DiskCacheUtils.removeFromCache(fileName, m_imageLoader.getDiskCache());
		MemoryCacheUtils.removeFromCache(fileName, m_imageLoader.getMemoryCache());
	}

	public void ClearCache() {
		m_imageLoader.getDiskCache().clear();
		m_imageLoader.getMemoryCache().clear();
	}
	
}

package com.evderia.java.awt;

import android.graphics.Bitmap;

public abstract class Image {

	public static final String SCALE_DEFAULT	= null;
	public static final String SCALE_REPLICATE	= null;
	public static final String SCALE_SMOOTH		= null;
	
	/**
	 * Subclasses supply the backing bitmap, and the default size getters below read its
	 * dimensions.
	 */
	public abstract Bitmap getBitmap();
	
	public int getWidth(){
		return getBitmap().getWidth();
	}
	
	public int getHeight(){
		return getBitmap().getHeight();
	}
	
	/**
	 * The argument is ignored, so this returns the same width as getWidth().
	 */
	public int getWidth(Object obj){
		return getWidth();
	}
	
	public int getHeight(Object obj){
		return getHeight();
	}
	
	public Image getScaledInstance(int w, int h, String method){
		//TODO: Scaling
		return this;
	}
	
	
}

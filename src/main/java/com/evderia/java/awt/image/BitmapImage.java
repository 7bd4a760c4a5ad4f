package com.evderia.java.awt.image;

import android.graphics.Bitmap;

import com.evderia.java.awt.Image;

public class BitmapImage extends Image {

	private Bitmap bitmap;
	
	/**
	 * Keeps the given bitmap as is, so later changes to it show through this image.
	 */
	public BitmapImage(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public int getWidth(){
		return bitmap.getWidth();
	}
	
	public int getHeight(){
		return bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}

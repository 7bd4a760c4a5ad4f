package com.evderia.javax.imageio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evderia.java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageIO {

	/**
	 * Returns null when the file cannot be opened or decoded, and the stream is decoded whatever
	 * the file type.
	 */
	public static BufferedImage read(String path){
		
		//TODO: read filetype
		
		Bitmap bitmap;
		
		File file = new File(path);
		FileInputStream fis;
		
		
		try {
			fis = new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
		
		
		// Decode before closing, because the stream must stay open while BitmapFactory reads it.
		bitmap = BitmapFactory.decodeStream(fis);
		
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap == null ? null : new BufferedImage(bitmap);

	}
	
	/**
	 * Always writes PNG at quality 100. A null image writes nothing; a file that cannot be
	 * opened or written throws.
	 */
	public static void write(BufferedImage image, String path) throws IOException {
		
		
		if(image != null){
			FileOutputStream fos = null;
			
			try {
				fos = new FileOutputStream(path);
				if (!image.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					throw new IOException("Cannot write " + path);
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}

package com.evderia.java.awt.image;

import android.graphics.Bitmap;

import com.evderia.java.awt.Image;

import java.io.OutputStream;

public class BufferedImage extends Image {
    public static final String TYPE_INT_ARGB = null;
    private Bitmap bitmap;

    /**
     * The image type argument is not used, and every instance is a mutable ARGB_8888 bitmap of the
     * given size.
     */
    public BufferedImage(int width, int height, String imageType){
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Copies into a mutable ARGB_8888 bitmap so setRGB can write pixels without touching the
     * source.
     */
    public BufferedImage(Bitmap bitmap){
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
    }


    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A null matrix takes the region unscaled, and the constructor then copies the result again.
     */
    public BufferedImage getSubimage(int x, int y, int width, int height) {
        return new BufferedImage(Bitmap.createBitmap(bitmap,x,y,width,height,null,false));
    }

    /**
     * Returns the packed ARGB int, e.g. opaque red as 0xFFFF0000.
     */
    public int getRGB(int x, int y) {
        return bitmap.getPixel(x,y);
    }

    public void setRGB(int x, int y, int color) {
        bitmap.setPixel(x, y, color);
    }

    @Override
    public int getWidth(){
        return bitmap.getWidth();
    }

    @Override
    public int getHeight(){
        return bitmap.getHeight();
    }

    public boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream){
        return bitmap.compress(format, quality, stream);
    }
}
